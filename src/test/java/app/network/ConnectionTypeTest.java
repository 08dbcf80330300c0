package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** The first start's connection type, Manual server and port. */
public class ConnectionTypeTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void manualServerAndPortAreTestedAndSaved() throws Exception {
		assertEquals(42, ChatCanvas.currentScreen);
		c.focus("Manual");
		c.fire();
		assertEquals(13, ChatCanvas.currentScreen);
		c.fill("Server", "127.0.0.1");
		c.fill("Port", "");
		c.focus("Connect");
		c.fire();
		assertTrue(c.dialog(21).contains("Port is required."));
		c.soft("Back");
		c.fill("Port", String.valueOf(server.getTcpPort()));
		c.focus("Connect");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 43);
		assertEquals("2", text("TCP"));
		assertEquals("127.0.0.1", text("Server"));
		assertEquals(String.valueOf(server.getTcpPort()), text("Port"));
	}

	@Test
	public void manualAfterTheDefaultGatewayFailed() throws Exception {
		c.focus("TCP"); // no server saved: the built-in gateway, which can't be reached here
		c.fire();
		c.dialog(21, 60000); // a slow name lookup may come first
		c.soft("Back");
		c.focus("Manual");
		c.fire();
		c.fill("Server", "127.0.0.1");
		c.fill("Port", String.valueOf(server.getTcpPort()));
		c.focus("Connect");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 43);
	}

	private static String text(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new String(rs.getRecord(1));
		} finally {
			rs.closeRecordStore();
		}
	}
}
