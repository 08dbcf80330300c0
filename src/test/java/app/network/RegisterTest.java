package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;

/** Registration (100), then forgot details (904) from the login form. */
public class RegisterTest {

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
	public void registerThenAskForForgottenDetails() throws Exception {
		c.focus("TCP");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 43);
		c.focus("Registration");
		c.fire();
		assertEquals(30, ChatCanvas.currentScreen);
		c.fill("Password", "dave1");
		c.fill("Mobile Number", "61400000009");
		c.focus("Submit");
		c.fire();
		assertTrue(c.dialog(21).contains("Username is required."));
		c.soft("Back");
		c.fill("Username", "dave");
		terms();
		c.focus("Submit");
		c.fire();
		assertTrue(c.dialog(21).contains("You must agree to the terms and conditions."));
		assertNull(server.account("dave"));
		c.soft("Back");
		terms();
		c.focus("Submit");
		c.fire();
		assertTrue(c.dialog(20).contains("Registration successful."));
		assertNotNull(server.account("dave"));
		assertEquals("dave", SessionThread.savedSignIn[0]);
		c.soft("Continue");
		assertEquals(15, ChatCanvas.currentScreen);

		c.focus("Forgot Details");
		c.fire();
		assertEquals(14, ChatCanvas.currentScreen);
		c.fill("Mobile Number", "61400000009");
		c.focus("Continue");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 15 && c.canvas.menuState == 0);
	}

	/** Toggles the terms box, which wraps onto several rows. */
	private void terms() {
		FormScreen f = c.canvas.form;
		for (int i = 0; i < 40 && !(f.getItemType(f.selectedIndex) == 6 && f.getText(f.selectedIndex).equals("TC")); i++) c.key(i < 20 ? Client.DOWN : Client.UP);
		c.fire();
	}
}
