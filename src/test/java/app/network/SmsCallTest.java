package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** Send SMS (500 network 2) and Make Call (800, two steps) on an activated account. */
public class SmsCallTest {

	private ChatServer server;
	private Client c;
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		bob = new Peer(server, "bob", "bob1");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		server.stop();
	}

	@Test
	public void sendSmsAndMakeCall() throws Exception {
		c.row("Friends");
		c.menu("Send SMS");
		c.type("see you at 8");
		c.type("61400000002");
		c.waitFor(() -> server.delivered.size() == 1 && c.canvas.menuState == 0);
		assertEquals("alice -> bob (type 1, net 2): see you at 8", server.delivered.get(0).toString());

		c.menu("Make Call");
		assertEquals(17, ChatCanvas.currentScreen);
		c.focus("Call Now");
		c.fire();
		assertTrue(c.dialog(21).contains("Destination Number is required."));
		c.soft("Back");
		c.fill("Destination Number", "61400000002");
		c.focus("Call Now");
		c.fire();
		assertTrue(c.dialog(22).contains("Call 61400000002 from 61400000001?"));
		c.soft("Continue");
		assertTrue(c.dialog(20).contains("Your call is being connected."));
	}
}
