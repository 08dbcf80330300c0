package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/**
 * Chat rooms: list (700/701/702), search, create (705), join (703), talk (500 type 3),
 * list users and kick (707/708/706), private chat, leave (704).
 */
public class RoomsTest extends ServerCase {

	@Test
	public void roomsFromListToLeave() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		Peer bob = new Peer(server.getTcpPort(), "bob", "bob1");
		phone.fire();
		phone.waitAt(10, 7);
		phone.choose("More Rooms");
		phone.waitAt(10, 7);
		assertEquals("Chat Rooms (1/1)", phone.dialog().title);
		phone.command("Back");
		phone.waitAt(10, 7);
		phone.choose("Search");
		phone.waitAt(34, 0);
		phone.enter("Room Name", "mus");
		phone.press("Search");
		phone.waitAt(10, 7);
		phone.choose("Music");
		phone.waitAt(6, 0);
		assertEquals("Music", phone.selectedTab().sender);
		assertTrue(Emulator.waitFor(() -> Phone.lines(phone.selectedTab()).contains("Welcome to Music."), Phone.WAIT));
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT);
		phone.waitAt(10, 0);
		phone.fire();
		phone.waitAt(10, 7);
		phone.choose("Create Room");
		phone.waitAt(11, 0);
		phone.enter("New room name", "Teahouse");
		phone.press("Create");
		phone.waitAt(6, 0);
		assertTrue(server.rooms.get("teahouse").admins.contains("alice"));
		bob.send(new Packet(703, 0).put(1, "Teahouse"));
		phone.command("Write");
		phone.type("hello room");
		assertEquals("Teahouse", bob.awaitMessage("hello room").str(4));
		phone.command("Menu");
		phone.choose("List Users");
		phone.waitAt(6, 33);
		assertEquals("alice", phone.dialog().getItemText(0));
		assertEquals("(Admin)", phone.hint("alice"));
		phone.command("Back");
		phone.choose("Kick User");
		phone.waitAt(6, 30);
		phone.choose("bob");
		phone.waitAt(6, 0);
		assertFalse(server.rooms.get("teahouse").members.contains("bob"));
		phone.command("Menu");
		phone.choose("Private Chat");
		phone.waitAt(6, 31);
		phone.choose("alice");
		phone.waitAt(6, 0);
		assertEquals("alice", phone.selectedTab().getText());
		phone.key(Phone.LEFT);
		assertEquals("Teahouse", phone.selectedTab().sender);
		phone.command("Menu");
		phone.choose("Leave Room");
		phone.waitAt(6, 0);
		assertNull(phone.tab("Teahouse"));
		assertFalse(server.rooms.get("teahouse").members.contains("alice"));
	}
}
