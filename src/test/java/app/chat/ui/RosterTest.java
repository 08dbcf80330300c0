package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;

/** Roster, own presence, contacts and groups, signed in as alice. */
public class RosterTest {
	private Client c;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
		c.signIn("alice", "alice1");
	}

	@After
	public void tearDown() throws Exception {
		c.stop();
	}

	private ProfileData item(String name) {
		return ContactList2.getItem(c.row(name));
	}

	@Test
	public void rosterMovesCollapsesAndShowsOthersPresence() throws Exception {
		c.key(55); // 7: last row
		assertEquals(ContactList2.getCount() - 1, ContactList2.getSelected());
		c.select("Friends");
		c.fire(); // a group's first row: Collapse
		assertTrue(item("Friends").enabled);
		c.fire();
		assertFalse(item("Friends").enabled);
		assertEquals(99, item("bob").rank);
		Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
		assertTrue(c.waitFor(() -> item("bob").rank == 1));
		bob.close();
	}

	@Test
	public void setPresenceAway() throws Exception {
		Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
		c.press("Menu");
		c.choose("Set Presence");
		c.choose("Away");
		c.waitScreen(10);
		assertEquals(Account.AWAY, c.server.account("alice").presence);
		assertTrue(c.waitFor(() -> bob.find(404) != null && bob.find(404).b(2) == Account.AWAY));
		bob.close();
	}

	@Test
	public void addContactByUsernameIntoAChosenGroup() throws Exception {
		c.server.addAccount("dave", "dave1", "61400000004", true);
		c.press("Menu");
		c.choose("Add Contact");
		c.waitScreen(3);
		c.fire(); // the first button: a contact of this network
		c.waitScreen(4);
		c.button("Continue");
		assertTrue(c.waitDialog(21).endsWith(" Username is required."));
		c.press("Back");
		c.key(Client.UP);
		c.key(Client.UP);
		assertEquals(0, c.canvas.currentForm.getItemType(c.canvas.currentForm.selected));
		c.fire(); // Edit the username box
		c.type("dave");
		c.button("Continue");
		c.waitDialog(8);
		c.key(Client.DOWN);
		c.press("Finish");
		c.waitScreen(10);
		assertTrue(c.row("dave") > 0);
		Account.Contact dave = c.server.account("alice").contactFor("dave");
		assertEquals("Work", c.server.account("alice").group(dave.groupId).name);
		assertEquals(dave.groupId, item("dave").count);
	}

	@Test
	public void addContactByMobile() throws Exception {
		c.press("Menu");
		c.choose("Add Contact");
		c.waitScreen(3);
		c.button("Mobile Number");
		c.type("61400000009");
		c.type("Mum");
		c.waitDialog(8);
		c.press("Finish");
		c.waitScreen(10);
		assertEquals("61400000009", item("Mum").subject);
	}

	@Test
	public void viewDetailsUpdatesMovesAndDeletesAContact() throws Exception {
		c.select("bob");
		c.press("Menu");
		c.choose("View Details");
		c.waitScreen(9);
		c.edit("Display Name", "Bobby");
		c.button("Update");
		c.waitScreen(10);
		assertEquals("Bobby", c.server.account("alice").contactFor("bob").displayName);
		c.select("Bobby");
		c.press("Menu");
		c.choose("Move to Group");
		c.key(Client.DOWN);
		c.press("Finish");
		c.waitScreen(10);
		assertEquals("Work", c.server.account("alice").group(c.server.account("alice").contactFor("bob").groupId).name);
		c.select("Bobby");
		c.press("Menu");
		c.choose("Delete Contact");
		c.waitDialog(22);
		c.press("Continue");
		c.waitScreen(10);
		assertEquals(-1, c.row("Bobby"));
		assertEquals(null, c.server.account("alice").contactFor("bob"));
	}

	@Test
	public void addRenameAndDeleteAGroup() throws Exception {
		c.press("Menu");
		c.choose("Add Group");
		c.type("Family");
		c.waitScreen(10);
		assertTrue(c.row("Family") > 0);
		c.select("Family");
		c.press("Menu");
		c.choose("Rename Group");
		c.type("Relatives");
		c.waitScreen(10);
		assertTrue(c.row("Relatives") > 0);
		assertEquals("Relatives", c.server.account("alice").groups.get(2).name);
		c.select("Relatives");
		c.press("Menu");
		c.choose("Delete Group");
		c.waitDialog(22);
		c.press("Continue");
		c.waitScreen(10);
		assertEquals(-1, c.row("Relatives"));
		assertEquals(2, c.server.account("alice").groups.size());
	}
}
