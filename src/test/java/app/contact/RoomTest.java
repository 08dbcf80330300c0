package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.Packet;

public class RoomTest {


    // Rooms list (700/701/702), More Rooms, join (703), talk (500 type 3), list users (707),
    // leave (704).
    @Test
    public void listJoinTalkListUsersLeave() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        bob.send(new Packet(703, 0).put(1, "Lobby"));
        c.menuOn("Chat Rooms");
        c.choose("Open Chat Rooms");
        c.waitSub(7);
        c.choose("More Rooms");
        c.waitSub(7);
        assertEquals("Chat Rooms (1/1)", c.canvas.currentMenu.title);
        c.choose("Lobby");
        c.waitScreen(6);
        c.fire();
        c.type("hi room");
        assertTrue(bob.gotMessage("hi room"));
        c.command(c.canvas.cmdMenu);
        c.choose("List Users");
        c.waitSub(33);
        assertEquals(2, c.canvas.currentMenu.getItemCount());
        c.command(c.canvas.cmdBack);
        // Private Chat lists the room's users; choosing one opens a private tab
        c.choose("Private Chat");
        c.waitSub(31);
        c.choose("bob");
        assertEquals("bob", c.canvas.activeDialog() == null ? Client.tabName(c) : null);
        c.key(javax.microedition.lcdui.Canvas.LEFT);
        c.command(c.canvas.cmdMenu);
        c.choose("Leave Room");
        c.waitScreen(10);
        assertFalse(c.server.rooms.get("lobby").members.contains("alice"));
        // the room joined is offered first next time
        c.menuOn("Chat Rooms");
        c.choose("Open Chat Rooms");
        c.waitSub(7);
        assertEquals("Lobby", c.canvas.currentMenu.getItemText(0));
    }

    // Search (form 34), pages (Next), create (705) and kick (706) as the room's admin.
    @Test
    public void searchPageCreateAndKick() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        for (int i = 1; i <= 4; i++) c.server.addRoom("Music" + i, 25);
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        c.menuOn("Chat Rooms");
        c.choose("Open Chat Rooms");
        c.waitSub(7);
        c.choose("Search");
        c.waitScreen(34);
        c.field("Room Name", "Mus");
        c.button("Search");
        c.waitSub(7);
        assertEquals("Chat Rooms (1/1)", c.canvas.currentMenu.title);
        assertEquals(5, c.canvas.currentMenu.getItemCount());
        c.choose("Music");
        c.waitScreen(6);
        c.command(c.canvas.cmdMenu);
        c.choose("Leave Room");
        c.waitScreen(10);
        c.menuOn("Chat Rooms");
        c.choose("Open Chat Rooms");
        c.waitSub(7);
        c.choose("More Rooms");
        c.waitSub(7);
        c.choose("Next");
        c.waitSub(7);
        assertEquals("Chat Rooms (2/2)", c.canvas.currentMenu.title);
        c.command(c.canvas.cmdBack);
        c.choose("Create Room");
        c.waitScreen(11);
        c.field("New room name", "Den");
        c.button("Create");
        c.waitScreen(6);
        bob.send(new Packet(703, 0).put(1, "Den"));
        bob.expect(1);
        c.command(c.canvas.cmdMenu);
        c.choose("Kick User");
        c.waitSub(30);
        c.choose("bob");
        c.waitSub(0);
        assertFalse(c.server.rooms.get("den").members.contains("bob"));
    }
}
