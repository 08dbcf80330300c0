package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;

/** The first start asks for the connection type; Manual tests and saves server and port. */
public class ConnectionTypeTest {

	private ChatServer server;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		server = new ChatServer(0, -1);
		server.start();
	}

	@Test
	public void manualServerIsTestedAndSaved() throws Exception {
		Phone phone = new Phone();
		phone.waitAt(42, 0);
		phone.press("Manual");
		phone.waitAt(13, 0);
		phone.enter("Server", "127.0.0.1");
		phone.enter("Port", "");
		phone.press("Connect");
		phone.waitAt(13, 21);
		assertTrue(phone.dialogText().contains("Port is required."));
		phone.command("Back");
		phone.enter("Port", String.valueOf(server.getTcpPort()));
		phone.press("Connect");
		phone.waitAt(43, 0);
		assertEquals("127.0.0.1", MessengerScreen.readServerSetting(1));
		assertEquals(String.valueOf(server.getTcpPort()), MessengerScreen.readServerSetting(2));
		assertEquals(2, MessengerScreen.readSetting(10));
		phone.press("Login");
		phone.waitAt(15, 0);
	}

	@Test
	public void tcpKeepsTheSavedServer() throws Exception {
		Emulator.manualServer(server.getTcpPort());
		Phone phone = new Phone();
		phone.waitAt(42, 0);
		phone.press("TCP");
		phone.waitAt(43, 0);
		assertEquals("127.0.0.1", MessengerScreen.readServerSetting(1));
		assertEquals(String.valueOf(server.getTcpPort()), MessengerScreen.readServerSetting(2));
	}
}
