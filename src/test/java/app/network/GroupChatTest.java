package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/** A private chat turned group chat: invite (751/750), invite more (752), add a member (754/755), close (753). */
public class GroupChatTest {

	private ChatServer server;
	private Client c;
	private Peer bob, carol, dave;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		server.addAccount("dave", "dave1", "61400000004", true);
		server.addContact(server.account("alice"), "carol", null);
		server.addContact(server.account("alice"), "dave", null);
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
	public void groupChatFromInviteToClose() throws Exception {
		c.row("bob");
		c.waitFor(() -> ContactTree.getItem(ContactTree.getFocusIndex()).type == 1);
		c.fire();
		c.menu("Invite User");
		assertEquals(32, c.canvas.menuState);
		c.choose("carol");
		c.waitFor(() -> c.tabs().getEntry(0).maxLines == 2 && c.canvas.menuState == 0);
		String id = c.tabs().getEntry(0).title;
		assertTrue(server.groupChats.get(id).contains("carol"));

		c.soft("Write");
		c.type("hi all");
		c.waitFor(() -> server.delivered.size() == 2);
		assertEquals("alice -> " + id + ":bob (type 2, net 1): hi all", server.delivered.get(0).toString());

		c.menu("Invite User");
		c.choose("dave");
		c.waitFor(() -> server.groupChats.get(id).contains("dave") && c.canvas.menuState == 0);

		c.menu("Add to Contact List");
		c.waitFor(() -> c.canvas.menuState == 35);
		c.choose("carol");
		assertEquals(4, ChatCanvas.currentScreen);
		assertEquals("carol", c.canvas.form.getText(c.canvas.form.selectedIndex));
		c.soft("Back");
		assertEquals(6, ChatCanvas.currentScreen);

		c.menu("Close Chat");
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && !server.groupChats.get(id).contains("alice"));
	}
}
