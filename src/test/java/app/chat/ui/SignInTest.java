package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;

public class SignInTest {
	private Client c;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
	}

	@After
	public void tearDown() throws Exception {
		c.stop();
	}

	@Test
	public void signInDownloadsTheRoster() throws Exception {
		c.signIn("alice", "alice1");
		assertTrue(c.row("Friends") > 0);
		assertTrue(c.row("bob") > 0);
		assertTrue(c.row("Work") > 0);
		assertEquals("61400000001", MainCanvas.originNumber);
	}
}
