package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Rule: a wrong password is refused by the server's challenge check, and the client stays on Login. */
public class LoginFailureTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		harness.Emulator.manualServer(server.getTcpPort());
		Client.savedSignIn("alice", "wrong");
		c = new Client(server).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		c.focus("Login");
		c.fire();
		assertTrue(c.dialog(21).contains("Invalid username or password."));
		assertNotEquals(Account.ONLINE, server.account("alice").presence);
		c.soft("Back");
		assertEquals(15, ChatCanvas.currentScreen);
		assertEquals(0, c.canvas.menuState);
	}
}
