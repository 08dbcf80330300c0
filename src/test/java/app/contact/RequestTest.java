package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emulator;
import stubserver.ChatServer;
import stubserver.Packet;

public class RequestTest {

    // An incoming request (412) opens the request form: Allow (413) adds the user to the
    // group chosen, Reject (414) drops the next one.
    @Test
    public void allowAndReject() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.server.addAccount("dave", "dave1", "61400000004", true);
        c.server.addAccount("erin", "erin1", "61400000005", true);
        new Client.Peer(c.server, "dave", "dave1").send(new Packet(405, 0).put(12, "alice"));
        assertTrue(Emulator.waitFor(() -> !c.canvas.pendingRequests.isEmpty(), Client.WAIT));
        c.paint();
        assertEquals(8, ChatCanvas.screenId);
        c.button("Allow");
        c.choose("Work");
        c.waitSub(0);
        assertTrue(Client.row("dave") > Client.row("Work"));
        assertEquals("dave", c.server.account("alice").contactFor("dave").username);
        new Client.Peer(c.server, "erin", "erin1").send(new Packet(405, 0).put(12, "alice"));
        assertTrue(Emulator.waitFor(() -> !c.canvas.pendingRequests.isEmpty(), Client.WAIT));
        c.paint();
        c.button("Reject");
        c.waitSub(0);
        c.waitScreen(10);
        assertTrue(c.canvas.pendingRequests.isEmpty());
        assertTrue(c.server.account("alice").pendingRequests.isEmpty());
    }

    // A request from a user already listed (carol, in Work) is allowed: the server answers with
    // the listed contact, whose old row is replaced without counting it twice in its group.
    @Test
    public void allowListedUser() throws Exception {
        ChatServer server = Client.server();
        server.account("alice").pendingRequests.add("carol");
        Client c = Client.signedIn(server, "alice", "alice1");
        assertTrue(Emulator.waitFor(() -> !c.canvas.pendingRequests.isEmpty(), Client.WAIT));
        c.paint();
        c.button("Allow");
        c.choose("Work");
        c.waitSub(0);
        assertEquals(1, ContactTree.getItem(Client.row("Work")).depth);
    }

    // Block a user from the chat (417), see the blocked-user list (415/416), unblock.
    @Test
    public void blockListUnblock() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        for (int i = 0; i < 10 && !"bob".equals(Client.rowName()); i++) c.key(Canvas.DOWN);
        c.fire();
        c.command(c.canvas.cmdMenu);
        c.choose("Block User");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(0);
        assertTrue(c.server.account("alice").blocked.contains("bob"));
        c.key(Canvas.LEFT);
        c.menuOn("Chat Rooms");
        c.choose("Settings");
        c.choose("Blocked Users");
        c.waitSub(34);
        assertEquals("bob", c.canvas.currentMenu.getItemText(0));
        c.fire();
        c.waitSub(0);
        assertTrue(c.server.account("alice").blocked.isEmpty());
    }
}
