package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Chat rooms. */
public class RoomsTest extends G1Test {

	/** Opens the room list from the Chat Rooms row. */
	private static void listRooms(Client c) throws Exception {
		c.row("Chat Rooms");
		c.key(Client.FIRE); // main menu, on Open Chat Rooms
		c.waitState(7);
	}

	@Test
	public void searchJoinTalkListAndLeave() throws Exception {
		Peer bob = new Peer(server, "bob", "bob1");
		bob.send(new Packet(703, 0).put(1, "Music"));
		Client c = Client.signIn(server, "alice", "alice1");
		listRooms(c);
		c.choose("Search");
		c.waitScreen(34);
		c.fill("Room Name", "mus");
		c.pick("Search");
		c.waitState(7);
		c.choose("Music");
		assertTrue(c.waitText("Music", "Welcome to Music."));
		c.waitScreen(6);
		c.soft("Write");
		c.type("hi room", "Send");
		Packet line = bob.await(500);
		while (!"hi room".equals(line.str(8))) line = bob.await(500);
		assertEquals(3, line.b(3).intValue());
		c.menu("List Users");
		c.waitState(33);
		assertTrue(c.menuText().contains("bob"));
		c.soft("Back"); // back to the room's menu
		c.choose("Leave Room");
		c.waitIdle();
		assertFalse(server.rooms.get("music").members.contains("alice"));
		assertTrue(Emulator.waitFor(() -> c.tab("Music") == null, 5000));
	}

	@Test
	public void createRoomKickAndPrivateChat() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		listRooms(c);
		c.choose("Create Room");
		c.waitScreen(11);
		c.fill("New room name", "Den");
		c.pick("Create");
		assertTrue(c.waitText("Den", "Welcome to Den."));
		Peer bob = new Peer(server, "bob", "bob1");
		bob.send(new Packet(703, 0).put(1, "Den"));
		assertTrue(c.waitText("Den", "bob has entered the room."));
		c.waitScreen(6);
		c.menu("Private Chat");
		c.waitState(31);
		c.choose("bob");
		assertNotNull(c.tab("bob"));
		c.key(Client.LEFT);
		c.menu("Kick User");
		c.waitState(30);
		c.choose("bob");
		c.waitIdle();
		assertFalse(server.rooms.get("den").members.contains("bob"));
	}

	@Test
	public void moreRoomsThenSearchWithoutNameIsRefused() throws Exception {
		for (int i = 0; i < 5; i++) server.addRoom("Room" + i, 25);
		Client c = Client.signIn(server, "alice", "alice1");
		listRooms(c);
		c.choose("More Rooms");
		c.waitState(7);
		assertTrue(c.menuText().contains("Lobby"));
		c.choose("Next");
		c.waitState(7);
		assertTrue(c.menuText().contains("Room4"));
		c.soft("Back");
		c.waitState(7);
		c.choose("Search");
		c.waitScreen(34);
		c.pick("Search");
		assertEquals("Room Name is required.", c.menuText());
	}
}
