package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.Account;

/** Contacts: add by username (405), edit details (407), move to group (411), delete (406). */
public class ContactsTest extends ServerCase {

	@Test
	public void addEditMoveDelete() throws Exception {
		server.addAccount("erin", "erin1", "61400000005", true);
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Add Contact");
		phone.waitAt(3, 0);
		phone.press("mig33");
		phone.waitAt(4, 0);
		phone.press("Continue");
		phone.waitAt(4, 21);
		assertTrue(phone.dialogText().contains("mig33 Username is required."));
		phone.command("Back");
		phone.enter("mig33 Username", "Erin");
		phone.press("Continue");
		phone.waitAt(4, 8);
		phone.choose("Work");
		phone.waitAt(10, 0);
		Account alice = server.account("alice");
		Account.Contact erin = alice.contactFor("erin");
		assertEquals(alice.groups.get(1).id, erin.groupId);
		assertNotNull(Phone.rosterRow("erin"));
		phone.row("erin");
		phone.menu("View Details");
		phone.waitAt(9, 0);
		phone.enter("Display Name", "Erin E");
		phone.press("Update");
		phone.waitAt(10, 0);
		assertEquals("Erin E", erin.displayName);
		assertNotNull(Phone.rosterRow("Erin E"));
		phone.row("Erin E");
		phone.menu("Move to Group");
		phone.choose("Friends");
		phone.waitAt(10, 0);
		assertEquals(alice.groups.get(0).id, erin.groupId);
		assertEquals(alice.groups.get(0).id, Phone.rosterRow("Erin E").status);
		phone.row("Erin E");
		phone.menu("Delete Contact");
		phone.waitAt(10, 22);
		phone.command("Continue");
		phone.waitAt(10, 0);
		assertNull(Phone.rosterRow("Erin E"));
		assertNull(alice.contactFor("erin"));
	}
}
