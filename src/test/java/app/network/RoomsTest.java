package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;
import stubserver.Packet;

/** Chat rooms: list, search, join, talk, list users, private chat, create, kick, leave. */
public class RoomsTest {

	private ChatServer server;
	private Client c;
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		server.addRoom("Lobby", 25);
		server.addRoom("Music", 25);
		bob = new Peer(server, "bob", "bob1");
		bob.request(new Packet(703, 0).put(1, "Lobby"), 1);
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() throws Exception {
		bob.close();
		server.stop();
	}

	@Test
	public void roomsFromListToLeave() throws Exception {
		openRooms();
		c.choose("Search");
		assertEquals(34, ChatCanvas.currentScreen);
		c.fill("Room Name", "mus");
		c.focus("Search");
		c.fire();
		c.waitFor(() -> c.canvas.menuState == 7);
		assertEquals("Music", c.canvas.currentMenu.getText(0));
		c.soft("Back");
		c.waitFor(() -> c.canvas.menuState == 7);
		c.choose("More Rooms");
		c.waitFor(() -> c.canvas.menuState == 7 && c.canvas.currentMenu.title.startsWith("Chat Rooms (1/1)"));
		c.choose("Lobby");
		c.waitFor(() -> ChatCanvas.currentScreen == 6 && c.canvas.menuState == 0);
		assertTrue(c.tab().contains("Welcome to Lobby"));

		c.soft("Write");
		c.type("hello room");
		c.waitFor(() -> server.delivered.size() == 1);
		assertEquals("alice -> Lobby:bob (type 3, net 1): hello room", server.delivered.get(0).toString());

		c.menu("List Users");
		c.waitFor(() -> c.canvas.menuState == 33);
		assertEquals("bob", c.canvas.currentMenu.getText(0));
		c.soft("Back");
		assertEquals(29, c.canvas.menuState);
		c.choose("Private Chat");
		c.waitFor(() -> c.canvas.menuState == 31);
		c.choose("bob");
		assertEquals("bob", c.tabs().getEntry(c.tabs().selected).getText());
		c.key(Client.LEFT);
		c.menu("Leave Room");
		c.waitFor(() -> c.canvas.menuState == 0 && c.tabs().getEntry(0).getText() != null);
		assertFalse(server.rooms.get("lobby").members.contains("alice"));

		c.key(Client.LEFT);
		openRooms();
		c.choose("Create Room");
		assertEquals(11, ChatCanvas.currentScreen);
		c.fill("New room name", "Chess");
		c.focus("Create");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 6 && c.tab().contains("Welcome to Chess"));
		bob.request(new Packet(703, 0).put(1, "Chess"), 1);
		c.menu("Kick User");
		c.waitFor(() -> c.canvas.menuState == 30);
		c.choose("bob");
		c.waitFor(() -> c.canvas.menuState == 0);
		assertFalse(server.rooms.get("chess").members.contains("bob"));
	}

	private void openRooms() throws Exception {
		c.row("Chat Rooms");
		c.fire();
		c.waitFor(() -> c.canvas.menuState == 7);
	}
}
