package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Packet;

/** Private chat, SMS, call, group chat, requests and blocking, as alice with bob online. */
public class ChatTest {
	private Client c;
	private Client.Peer bob;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
		c.signIn("alice", "alice1");
		bob = new Client.Peer(c.server, "bob", "bob1");
		assertTrue(c.waitFor(() -> ContactList2.getItem(c.row("bob")).rank == 1));
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		c.stop();
	}

	private void openChatWithBob() throws Exception {
		c.select("bob");
		c.fire(); // a contact's first row: Chat
		c.waitScreen(6);
	}

	private boolean delivered(String to, String text) {
		synchronized (c.server.delivered) {
			for (stubserver.ChatServer.Delivery d : c.server.delivered) if (d.to.equals(to) && d.text.equals(text)) return true;
		}
		return false;
	}

	@Test
	public void privateChatSendsReceivesAndFlagsUnread() throws Exception {
		openChatWithBob();
		c.press("Write");
		c.type("hello bob");
		assertTrue(c.waitFor(() -> delivered("bob", "hello bob")));
		bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, "hi alice"));
		assertTrue(c.waitFor(() -> c.lines(0).contains("hi alice")));
		c.key(Client.LEFT);
		assertEquals(10, MainCanvas.currentScreen);
		bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, "still there?"));
		assertTrue(c.waitFor(() -> c.tabs().getEntry(0).highlighted && c.canvas.animating));
		c.key(Client.RIGHT);
		assertEquals(6, MainCanvas.currentScreen);
		assertTrue(!c.tabs().getEntry(0).highlighted);
	}

	@Test
	public void smsAndCallNeedTwoStepsAndReachTheServer() throws Exception {
		c.press("Menu");
		c.choose("Send SMS");
		c.type("see you at 5");
		c.type("61400000002");
		assertTrue(c.waitFor(() -> bob.find(500) != null));
		assertEquals("see you at 5", bob.find(500).str(8));
		assertEquals(Integer.valueOf(2), bob.find(500).b(1));
		c.waitScreen(10);
		c.press("Menu");
		c.choose("Make Call");
		c.waitScreen(17);
		c.button("Call Now");
		assertEquals("Destination Number is required.", c.waitDialog(21));
		c.press("Back");
		c.edit("Destination Number", "61400000002");
		c.button("Call Now");
		assertTrue(c.waitDialog(22).startsWith("Call 61400000002 from 61400000001?"));
		c.press("Continue");
		assertTrue(c.waitDialog(20).startsWith("Your call is being connected."));
		c.press("Continue");
		c.waitScreen(10);
	}

	@Test
	public void groupChatInvitesTalksAndCloses() throws Exception {
		Client.Peer carol = new Client.Peer(c.server, "carol", "carol1");
		assertTrue(c.waitFor(() -> ContactList2.getItem(c.row("carol")).rank == 1));
		openChatWithBob();
		c.press("Menu");
		c.choose("Invite User");
		c.choose("carol");
		assertTrue(c.waitFor(() -> c.tabs().getEntry(0).status == 2 && c.canvas.uiState == 0));
		String id = c.tabs().getEntry(0).author;
		assertTrue(c.server.groupChats.get(id).contains("carol"));
		c.press("Write");
		c.type("hi both");
		assertTrue(c.waitFor(() -> delivered(id + ":bob", "hi both") && delivered(id + ":carol", "hi both")));
		c.press("Menu");
		c.choose("Close Chat");
		c.waitScreen(10);
		assertTrue(!c.server.groupChats.get(id).contains("alice"));
		c.tabs().removeSelected(); // on the Contacts tab nothing is removed
		c.waitScreen(10);
		carol.close();
	}

	@Test
	public void contactRequestAllowedAndBlockUnblock() throws Exception {
		c.server.addAccount("dave", "dave1", "61400000004", true);
		Client.Peer dave = new Client.Peer(c.server, "dave", "dave1");
		dave.send(new Packet(405, 0).put(3, "alice").put(12, "alice"));
		assertTrue(c.waitFor(() -> MainCanvas.currentScreen == 8)); // the request pops up when the list is painted
		FormScreen f = c.canvas.popupForm; // "Share my mobile number with dave" wraps; both rows follow the tick
		for (int i = 0; i < 20 && !(f.getItemType(f.selected) == 6 && f.getItemText(f.selected).equals("Share Mobile")); i++) c.key(Client.DOWN);
		c.fire();
		c.button("Allow");
		c.waitDialog(8);
		c.press("Finish");
		c.waitScreen(10);
		assertTrue(c.row("dave") > 0);
		assertTrue(c.server.account("alice").contactFor("dave").shareMobile);
		openChatWithBob();
		c.press("Menu");
		c.choose("Block User");
		c.waitDialog(22);
		c.press("Continue");
		assertTrue(c.waitFor(() -> c.server.account("alice").blocked.contains("bob") && c.canvas.uiState == 0));
		c.key(Client.LEFT);
		c.press("Menu");
		c.choose("Settings");
		c.choose("Blocked Users");
		assertEquals("bob", c.waitDialog(34));
		c.press("Unblock");
		assertTrue(c.waitFor(() -> c.server.account("alice").blocked.isEmpty() && c.canvas.uiState == 0));
		dave.close();
	}
}
