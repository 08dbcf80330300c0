package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;
import stubserver.Packet;

/** The roster: move, page, collapse and expand a group, show offline contacts, others' presence (404). */
public class RosterTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		for (int i = 1; i <= 14; i++) server.addContact(server.account("alice"), "user" + (i < 10 ? "0" : "") + i, null);
		Emulator.manualServer(server.getTcpPort());
		Client.savedSignIn("alice", "alice1");
		c = new Client(server).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void browseTheRosterAndSeePresence() throws Exception {
		c.focus("Show offline contacts");
		c.fire();
		c.focus("Login");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		assertTrue(ChatCanvas.showOfflineContacts);
		assertEquals(1, ChatCanvas.readSetting(6));

		c.row("bob");
		c.key(Client.DOWN);
		assertEquals("user01", focused().name);
		c.key(Canvas.KEY_NUM3);
		c.key(Canvas.KEY_NUM3);
		assertTrue(ContactTree.getFocusIndex() > 5);
		c.key(Canvas.KEY_NUM9);
		assertEquals("user14", focused().name);
		c.key(Canvas.KEY_NUM7);
		assertEquals(0, ContactTree.getFocusIndex());

		c.row("Friends");
		c.menu("Collapse");
		c.key(Client.DOWN);
		assertEquals(3, focused().state);
		c.key(Client.UP);
		c.menu("Expand");
		c.key(Client.DOWN);
		assertEquals("bob", focused().name);

		Peer bob = new Peer(server, "bob", "bob1");
		c.waitFor(() -> focused().type == 1);
		bob.request(new Packet(600, 0).putByte(1, 4), 1);
		c.waitFor(() -> focused().type == 4);
		bob.close();
		c.waitFor(() -> focused().type == 99);
	}

	private static UserInfo focused() {
		return ContactTree.getItem(ContactTree.getFocusIndex());
	}
}
