package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.Account;

public class ContactTest {

    // Add a user of the own network (405, group chosen), edit the details (407), move to
    // another group (411), delete (406).
    @Test
    public void addEditMoveDelete() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.server.addAccount("dave", "dave1", "61400000004", true);
        Account alice = c.server.account("alice");
        c.menuOn("Chat Rooms");
        c.choose("Add Contact");
        c.waitScreen(3);
        c.fire();
        c.waitScreen(4);
        c.button("Continue");
        c.waitSub(21);
        assertTrue(c.dialogText().endsWith(" is required."));
        c.command(c.canvas.cmdBack);
        c.firstField("dave");
        c.button("Continue");
        c.waitSub(8);
        c.choose("Friends");
        c.waitSub(0);
        assertTrue(Client.row("dave") > Client.row("Friends"));
        assertEquals("dave", alice.contactFor("dave").username);

        c.menuOn("dave");
        c.choose("View Details");
        c.waitScreen(9);
        c.field("Display Name", "Dave D");
        c.field("Mobile Number", "61400000004");
        c.button("Update");
        c.waitScreen(10);
        assertTrue(Client.row("Dave D") > 0);
        assertEquals("61400000004", alice.contactFor("dave").mobile);

        c.menuOn("Dave D");
        c.choose("Move to Group");
        c.choose("Work");
        c.waitSub(0);
        assertEquals(alice.groups.get(1).id, alice.contactFor("dave").groupId);
        assertTrue(Client.row("Dave D") > Client.row("Work"));

        c.menuOn("Dave D");
        c.choose("Delete Contact");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(0);
        assertEquals(-1, Client.row("Dave D"));
        assertNull(alice.contactFor("dave"));
    }

    // A contact by mobile number: display name, then number.
    @Test
    public void addByMobileNumber() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Add Contact");
        c.button("Mobile Number");
        c.type("Mum");
        c.type("61400000005");
        c.waitSub(8);
        c.choose("Work");
        c.waitSub(0);
        assertTrue(Client.row("Mum") > Client.row("Work"));
        assertEquals("61400000005", c.server.account("alice").contacts.get(2).mobile);
    }
}
