package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

public class RosterTest {

    // Move, collapse and expand a group, page to the end and back; others' presence (404).
    @Test
    public void rosterMovesCollapsesAndShowsPresence() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Friends");
        c.choose("Collapse");
        assertEquals(1, ContactTree.getItem(Client.row("bob")).flags);
        c.key(Canvas.DOWN);
        assertEquals("Work", Client.rowName());
        c.menuOn("Work");
        c.command(c.canvas.cmdBack);
        c.menuOn("Friends");
        c.choose("Expand");
        assertEquals(0, ContactTree.getItem(Client.row("bob")).flags);
        synchronized (c.paintLock) { c.canvas.handleKey(Canvas.KEY_NUM7); }
        assertEquals("carol", Client.rowName());
        synchronized (c.paintLock) { c.canvas.handleKey(Canvas.KEY_NUM1); }
        assertEquals("Chat Rooms", Client.rowName());
        assertEquals(Account.OFFLINE, ContactTree.getItem(Client.row("bob")).gender);
        new Client.Peer(c.server, "bob", "bob1");
        assertTrue(Emulator.waitFor(() -> ContactTree.getItem(Client.row("bob")).gender == Account.ONLINE, Client.WAIT));
        c.paint();
    }

    // Set Presence (600) is told to the contacts who list this account.
    @Test
    public void setPresenceAway() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        c.menuOn("Chat Rooms");
        c.choose("Set Presence");
        c.choose("Away");
        c.waitSub(0);
        assertEquals(Account.AWAY, c.server.account("alice").presence);
        assertEquals(Integer.valueOf(Account.AWAY), bob.expect(404).b(2));
    }
}
