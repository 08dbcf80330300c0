package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

public class GroupChatTest {

    // Invite a third user from a private chat (751 -> 750), talk in the group chat,
    // list its members to add one (754/755), close it (753).
    @Test
    public void inviteTalkAddAndClose() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        Client.Peer carol = new Client.Peer(c.server, "carol", "carol1");
        assertTrue(Emulator.waitFor(() -> ContactTree.getItem(Client.row("carol")).gender == Account.ONLINE, Client.WAIT));
        for (int i = 0; i < 10 && !"bob".equals(Client.rowName()); i++) c.key(Canvas.DOWN);
        c.fire();
        c.command(c.canvas.cmdMenu);
        c.choose("Invite User");
        c.choose("carol");
        c.waitSub(0);
        assertTrue(Emulator.waitFor(() -> c.canvas.activeDialog() == null && !c.server.groupChats.isEmpty(), Client.WAIT));
        assertTrue(Emulator.waitFor(() -> c.server.groupChats.values().iterator().next().size() == 3, Client.WAIT));
        c.fire();
        c.type("hi both");
        assertTrue(carol.gotMessage("hi both"));
        assertTrue(bob.gotMessage("hi both"));
        c.command(c.canvas.cmdMenu);
        c.choose("Add to Contact List");
        c.waitSub(35);
        c.choose("carol");
        c.waitScreen(4);
        assertEquals("carol", c.form().getText(1));
        c.command(c.canvas.cmdBack);
        c.waitScreen(6);
        c.command(c.canvas.cmdMenu);
        c.choose("Close Chat");
        c.waitScreen(10);
        assertEquals(2, c.server.groupChats.values().iterator().next().size());
        c.canvas.panel.removeSelected(); // on the Contacts tab nothing is removed
        c.waitScreen(10);
    }
}
