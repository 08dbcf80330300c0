package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** Rule: Send SMS and Make Call need an activated account; both lead to the activation form instead. */
public class GatesTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server).signInTo("carol", "carol1", 41);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void smsAndCallNeedActivation() throws Exception {
		c.focus("Remind me later");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);

		c.menu("Make Call");
		assertTrue(c.dialog(22).contains("You need to authenticate your account first."));
		c.soft("Back");
		c.soft("Back");
		c.menu("Send SMS");
		assertTrue(c.dialog(22).contains("You need to authenticate your account first."));
		c.soft("Continue");
		assertEquals(41, ChatCanvas.currentScreen);
		assertTrue(server.delivered.isEmpty());
	}
}
