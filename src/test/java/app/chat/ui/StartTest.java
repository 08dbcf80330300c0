package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;

/** The connection type on first start. */
public class StartTest {
	private Client c;

	@Before
	public void setUp() throws Exception {
		c = Client.start(false);
	}

	@After
	public void tearDown() throws Exception {
		c.stop();
	}

	@Test
	public void firstStartShowsTheChooserAndManualSavesTheServer() throws Exception {
		assertEquals(42, MainCanvas.currentScreen);
		assertTrue(Emulator.current(c.main) == c.canvas);
		c.button("Manual");
		c.waitScreen(13);
		c.edit("Server", "127.0.0.1");
		c.edit("Port", String.valueOf(c.server.getTcpPort()));
		c.button("Connect");
		c.waitScreen(43);
		assertEquals("127.0.0.1", MainCanvas.readServerSetting(1));
		assertEquals(String.valueOf(c.server.getTcpPort()), MainCanvas.readServerSetting(2));
		assertEquals(2, MainCanvas.readSetting(10));
	}

	@Test
	public void manualWithoutServerIsRefused() throws Exception {
		c.button("Manual");
		c.waitScreen(13);
		c.edit("Server", "");
		c.button("Connect");
		assertEquals("Server is required.", c.waitDialog(21));
		c.press("Back");
		assertEquals(13, MainCanvas.currentScreen);
	}

	@Test
	public void manualAfterTheDefaultGatewayFailed() throws Exception {
		c.button("TCP"); // no server saved: the built-in gateway, which can't be reached here
		assertTrue(Emulator.waitFor(() -> c.canvas.uiState == 21, 60000)); // a slow name lookup may come first
		c.press("Back");
		c.button("Manual");
		c.waitScreen(13);
		c.edit("Server", "127.0.0.1");
		c.edit("Port", String.valueOf(c.server.getTcpPort()));
		c.button("Connect");
		c.waitScreen(43);
	}
}
