package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Packet;

/** Chat rooms, as alice with bob online. */
public class RoomTest {
	private Client c;
	private Client.Peer bob;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
		c.signIn("alice", "alice1");
		bob = new Client.Peer(c.server, "bob", "bob1");
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		c.stop();
	}

	private void openRooms() throws Exception {
		c.key(49); // the first row: Chat Rooms
		c.press("Menu");
		c.choose("Open Chat Rooms");
		c.waitDialog(7);
	}

	@Test
	public void listPagesJoinTalkListUsersAndLeave() throws Exception {
		for (int i = 1; i <= 4; i++) c.server.addRoom("Room" + i, 10);
		bob.send(new Packet(703, 0).put(1, "Lobby"));
		openRooms();
		c.choose("More Rooms");
		assertTrue(c.waitFor(() -> c.canvas.uiState == 7 && "Chat Rooms (1/2)".equals(c.canvas.activeScreen.title)));
		c.choose("Next");
		assertTrue(c.waitFor(() -> c.canvas.uiState == 7 && "Chat Rooms (2/2)".equals(c.canvas.activeScreen.title)));
		c.choose("Previous");
		assertTrue(c.waitFor(() -> c.canvas.uiState == 7 && "Chat Rooms (1/2)".equals(c.canvas.activeScreen.title)));
		c.choose("Lobby");
		c.waitScreen(6);
		assertEquals("Lobby", c.tabs().getEntry(0).author);
		assertTrue(c.lines(0).contains("Welcome to Lobby."));
		c.press("Write");
		c.type("hello room");
		assertTrue(c.waitFor(() -> bob.got(500, "hello room")));
		c.press("Menu");
		c.choose("List Users");
		assertEquals("bob alice", c.waitDialog(33));
		c.press("Back");
		c.choose("Leave Room");
		c.waitScreen(10);
		assertTrue(!c.server.rooms.get("lobby").members.contains("alice"));
	}

	@Test
	public void searchCreateKickAndPrivateChat() throws Exception {
		openRooms();
		c.choose("Search");
		c.waitScreen(34);
		c.button("Search");
		assertEquals("Room Name is required.", c.waitDialog(21));
		c.press("Back");
		c.edit("Room Name", "nothing");
		c.button("Search");
		assertEquals("No chat rooms found.", c.waitDialog(21));
		c.press("Back");
		c.choose("Create Room");
		c.waitScreen(11);
		c.edit("New room name", "Chess");
		c.button("Create");
		c.waitScreen(6);
		assertTrue(c.server.rooms.get("chess").admins.contains("alice"));
		bob.send(new Packet(703, 0).put(1, "Chess"));
		assertTrue(c.waitFor(() -> c.lines(0).contains("bob has entered the room.")));
		c.press("Menu");
		c.choose("Private Chat");
		c.waitDialog(31);
		c.choose("bob");
		c.waitScreen(6);
		assertEquals(1, c.tabs().selected);
		c.key(Client.LEFT);
		c.press("Menu");
		c.choose("Kick User");
		c.waitDialog(30);
		c.choose("bob");
		assertTrue(c.waitFor(() -> c.canvas.uiState == 0 && !c.server.rooms.get("chess").members.contains("bob")));
	}
}
