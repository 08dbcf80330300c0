package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

/** Contacts and groups. */
public class ContactsTest extends G1Test {

	@Test
	public void addContactByUsernameStoresIt() throws Exception {
		server.addAccount("dave", "dave1", "61400000004", true);
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Add Contact");
		c.pick("mig33");
		c.waitScreen(4);
		c.fill("mig33 Username", "Dave");
		c.pick("Continue");
		c.choose("Work");
		c.waitIdle();
		Account.Contact dave = server.account("alice").contactFor("dave");
		assertNotNull(dave);
		assertEquals("Work", server.account("alice").group(dave.groupId).name);
		c.row("dave");
	}

	@Test
	public void addContactWithoutUsernameIsRefused() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Add Contact");
		c.pick("mig33");
		c.waitScreen(4);
		c.pick("Continue");
		assertEquals(21, c.canvas.screenState);
		assertEquals("mig33 Username is required.", c.menuText());
	}

	@Test
	public void addContactByMobileAndByImId() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Add Contact");
		c.pick("Mobile Number");
		c.type("61400000009", "Continue");
		c.type("Eve", "Continue");
		c.choose("Friends");
		c.waitIdle();
		c.row("Eve");
		c.menu("Add Contact");
		c.pick("MSN");
		c.type("frank@msn.example", "Continue");
		c.waitIdle();
		boolean mobile = false, msn = false;
		for (Account.Contact k : server.account("alice").contacts) {
			mobile |= "Eve".equals(k.displayName) && "61400000009".equals(k.mobile);
			msn |= k.imIds.containsValue("frank@msn.example");
		}
		assertTrue(mobile && msn);
	}

	@Test
	public void editMoveAndDeleteContact() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		Account alice = server.account("alice");
		c.row("carol");
		c.menu("View Details");
		c.waitScreen(9);
		c.fill("Display Name", "Carol C");
		c.pick("Update");
		c.waitIdle();
		assertEquals("Carol C", alice.contactFor("carol").displayName);
		c.row("Carol C");
		c.menu("Move to Group");
		c.choose("Friends");
		c.waitIdle();
		assertEquals("Friends", alice.group(alice.contactFor("carol").groupId).name);
		c.row("bob");
		c.menu("Delete Contact");
		c.soft("Continue");
		c.waitIdle();
		assertNull(alice.contactFor("bob"));
	}

	@Test
	public void addRenameAndDeleteGroup() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		Account alice = server.account("alice");
		c.menu("Add Group");
		c.type("Family", "Continue");
		c.waitIdle();
		c.row("Family");
		assertEquals(3, alice.groups.size());
		c.menu("Rename Group");
		c.type("Kin", "Continue");
		c.waitIdle();
		c.row("Kin");
		assertEquals("Kin", alice.groups.get(2).name);
		c.menu("Delete Group");
		c.soft("Continue");
		c.waitIdle();
		assertTrue(Emulator.waitFor(() -> alice.groups.size() == 2, 5000));
	}
}
