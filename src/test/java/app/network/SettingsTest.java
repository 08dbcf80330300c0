package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** Settings: save password and sound (stored), the current connection, about. */
public class SettingsTest {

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
	public void toggleSettingsAndReadAbout() throws Exception {
		c.menu("Settings");
		TextMenu settings = c.menu();
		assertEquals("Current Conn.", settings.getText(3));
		assertEquals(2, settings.isSelectable(3) ? 2 : 1);

		c.choose("Save Password");
		assertEquals(0, ChatCanvas.readSetting(1));
		c.choose("Sound");
		assertEquals(2, ChatCanvas.readSetting(2));
		c.choose("Sound");
		assertEquals(1, ChatCanvas.readSetting(2));

		c.choose("About " + c.brand());
		assertEquals(1, ChatCanvas.currentScreen);
		assertTrue(c.canvas.overlayForm.getLabel(0).startsWith("Ver: 1.0"));
		c.soft("Close");
		assertEquals(3, c.canvas.menuState);
	}
}
