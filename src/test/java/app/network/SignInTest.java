package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.Account;
import stubserver.ChatServer;

/** Sign in from the connection test through the login form to the roster. */
public class SignInTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		Emulator.manualServer(server.getTcpPort());
		c = new Client(server).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signInShowsTheRoster() throws Exception {
		c.focus("TCP");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 43);
		c.focus("Login");
		c.fire();
		assertEquals(15, ChatCanvas.currentScreen);
		c.fill("Username", "alice");
		c.focus("Login");
		c.fire();
		assertTrue(c.dialog(21).contains("Password is required."));
		c.soft("Back");
		c.fill("Password", "alice1");
		c.focus("Login");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		assertEquals(Account.ONLINE, server.account("alice").presence);
		c.row("Friends");
		assertEquals("alice", SessionThread.savedSignIn[0]);
		assertEquals("alice1", SessionThread.savedSignIn[1]);
	}
}
