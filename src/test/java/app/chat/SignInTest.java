package app.chat;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;

public class SignInTest {
	private ChatServer server;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		server = Client.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signInShowsTheRoster() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		assertEquals(10, ChatCanvas.currentScreen);
	}
}
