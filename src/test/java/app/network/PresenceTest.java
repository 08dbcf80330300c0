package app.network;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Set own presence (600). */
public class PresenceTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void setPresenceAway() throws Exception {
		c.menu("Set Presence");
		c.choose("Away");
		c.waitFor(() -> server.account("alice").presence == Account.AWAY && c.canvas.menuState == 0);
		assertEquals(10, ChatCanvas.currentScreen);
	}
}
