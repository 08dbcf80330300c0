package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GroupTest {

    // Add (408 -> 401), rename (410), delete (409) a group; a group with contacts stays.
    @Test
    public void addRenameDelete() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Add Group");
        c.type("Family");
        c.waitSub(0);
        assertTrue(Client.row("Family") > 0);
        c.menuOn("Family");
        c.choose("Rename Group");
        c.type("Kin");
        c.waitSub(0);
        assertTrue(Client.row("Kin") > 0);
        assertEquals("Kin", c.server.account("alice").groups.get(2).name);
        c.menuOn("Friends");
        c.choose("Delete Group");
        c.waitSub(21);
        assertEquals(" Group must be empty.", c.dialogText());
        c.command(c.canvas.cmdBack);
        c.command(c.canvas.cmdBack);
        c.menuOn("Kin");
        c.choose("Delete Group");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(0);
        assertEquals(-1, Client.row("Kin"));
        assertEquals(2, c.server.account("alice").groups.size());
    }
}
