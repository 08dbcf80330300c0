package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;

/** Private chat in a tab: send (500), receive (push 500), the unread mark and its sound setting. */
public class ChatTest {

	private ChatServer server;
	private Client c;
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server).signIn("alice", "alice1");
		bob = new Peer(server, "bob", "bob1");
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		server.stop();
	}

	@Test
	public void chatWithBob() throws Exception {
		c.row("bob");
		c.waitFor(() -> ContactTree.getItem(ContactTree.getFocusIndex()).type == 1);
		c.fire();
		assertEquals(6, ChatCanvas.currentScreen);
		c.soft("Write");
		c.type("hello bob");
		c.waitFor(() -> server.delivered.size() == 1);
		assertEquals("alice -> bob (type 1, net 1): hello bob", server.delivered.get(0).toString());
		assertTrue(c.tab().contains("hello bob"));

		c.key(Client.LEFT);
		assertEquals(10, ChatCanvas.currentScreen);
		bob.say("alice", "hi alice");
		c.waitFor(() -> c.tab(0).contains("hi alice"));
		assertTrue(c.tabs().getEntry(0).autoScroll);
		assertTrue(c.canvas.busy);
		c.key(Client.RIGHT);
		assertEquals(6, ChatCanvas.currentScreen);
		assertTrue(!c.tabs().getEntry(0).autoScroll);
		assertEquals(1, ChatCanvas.readSetting(2));
	}
}
