package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** A help text (7 → 6), a server notice (push 5), and a lost connection back to sign-in. */
public class HelpNoticeLostTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		server.help.put(4, "Enter the number to call.\n\nWe ring you first.");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void helpNoticeAndLostConnection() throws Exception {
		c.menu("Make Call");
		c.focus("Help?");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 18);
		assertEquals("Enter the number to call.", c.canvas.overlayForm.getLabel(0));
		c.soft("Close");
		assertEquals(17, ChatCanvas.currentScreen);
		c.soft("Back");
		c.soft("Back");
		assertEquals(0, c.canvas.menuState);

		server.notice("The server restarts at 5.");
		assertTrue(c.dialog(20).contains("The server restarts at 5."));
		c.soft("Continue");
		assertEquals(0, c.canvas.menuState);

		server.stop();
		assertTrue(c.dialog(21).contains("Connection to server is lost."));
		c.soft("Back");
		assertEquals(15, ChatCanvas.currentScreen);
	}
}
