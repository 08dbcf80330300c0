package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;
import stubserver.Packet;

/** Contact requests (push 412): allow (413), reject (414); block (417), blocked list (415/416), unblock. */
public class RequestsTest {

	private ChatServer server;
	private Client c;
	private Peer bob, carol, dave;
	private Account alice;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		alice = server.account("alice");
		server.addAccount("dave", "dave1", "61400000004", true);
		bob = new Peer(server, "bob", "bob1");
		carol = new Peer(server, "carol", "carol1");
		dave = new Peer(server, "dave", "dave1");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		carol.close();
		dave.close();
		server.stop();
	}

	@Test
	public void allowRejectBlockUnblock() throws Exception {
		carol.request(new Packet(405, 0).put(12, "alice"), 402);
		c.waitFor(() -> ChatCanvas.currentScreen == 8);
		FormScreen f = c.canvas.overlayForm; // "Share my mobile number with carol" wraps; both rows follow the tick
		for (int i = 0; i < 20 && !(f.getItemType(f.selectedIndex) == 6 && f.getText(f.selectedIndex).equals("Share Mobile")); i++) c.key(Client.DOWN);
		c.fire();
		c.focus("Allow");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		assertTrue(alice.contactFor("carol").shareMobile);
		c.row("carol");

		dave.request(new Packet(405, 0).put(12, "alice"), 402);
		c.waitFor(() -> ChatCanvas.currentScreen == 8);
		c.focus("Reject");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		assertNull(alice.contactFor("dave"));
		assertFalse(alice.pendingRequests.contains("dave"));

		c.row("bob");
		c.waitFor(() -> ContactTree.getItem(ContactTree.getFocusIndex()).type == 1);
		c.fire();
		c.menu("Block User");
		c.soft("Continue");
		c.waitFor(() -> alice.blocked.contains("bob") && c.canvas.menuState == 0);

		c.key(Client.LEFT);
		c.menu("Settings");
		c.choose("Blocked Users");
		c.waitFor(() -> c.canvas.menuState == 34);
		assertEquals("bob", c.canvas.currentMenu.getText(0));
		c.soft("Unblock");
		c.waitFor(() -> !alice.blocked.contains("bob"));
		assertTrue(alice.blocked.isEmpty());
	}
}
