package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** An account not yet activated signs in to the activation form: resend code, enter code. */
public class ActivationTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server);
		c.signInTo("carol", "carol1", 41);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void resendThenEnterTheCode() throws Exception {
		c.focus("Resend Code");
		c.fire();
		assertEquals(40, ChatCanvas.currentScreen);
		c.focus("Continue");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 41 && c.canvas.menuState == 0);

		c.focus("Enter Code");
		c.fire();
		c.type("0000");
		assertTrue(c.dialog(21).contains("not correct"));
		c.soft("Back");
		c.focus("Enter Code");
		c.fire();
		c.type(server.account("carol").activationCode);
		assertTrue(c.dialog(20).contains("activated"));
		assertTrue(server.account("carol").activated);
		c.soft("Continue");
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		assertTrue(ChatCanvas.authenticated);
	}
}
