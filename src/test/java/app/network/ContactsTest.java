package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Contacts: add by username, mobile and IM id (405), edit details (407), move (411), delete (406). */
public class ContactsTest {

	private ChatServer server;
	private Client c;
	private Account alice;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		alice = server.account("alice");
		server.addContact(alice, "zed", "Work");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addEditMoveDelete() throws Exception {
		c.menu("Add Contact");
		assertEquals(3, ChatCanvas.currentScreen);
		c.focus(c.brand());
		c.fire();
		assertEquals(4, ChatCanvas.currentScreen);
		c.focus("Continue");
		c.fire();
		assertTrue(c.dialog(21).contains(c.brand() + " Username is required."));
		c.soft("Back");
		c.fill(c.brand() + " Username", "carol");
		c.focus("Continue");
		c.fire();
		assertEquals(8, c.canvas.menuState);
		c.choose("Friends");
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0 && alice.contactFor("carol") != null);
		c.row("carol");

		c.menu("Add Contact");
		c.focus("Mobile Number");
		c.fire();
		c.type("61400000077");
		c.type("Mum");
		c.choose("Friends");
		c.waitFor(() -> c.canvas.menuState == 0);
		c.row("Mum");
		assertEquals("61400000077", contact("Mum").mobile);

		c.menu("Add Contact");
		c.focus("MSN");
		c.fire();
		c.type("pal@msn.example");
		c.waitFor(() -> contact("pal@msn.example") != null && c.canvas.menuState == 0);

		c.row("carol");
		c.menu("View Details");
		assertEquals(9, ChatCanvas.currentScreen);
		c.fill("Display Name", "Caroline");
		c.focus("Update");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0);
		c.row("Caroline");
		assertEquals("Caroline", alice.contactFor("carol").displayName);

		c.menu("Move to Group");
		c.choose("Work");
		c.waitFor(() -> c.canvas.menuState == 0);
		assertEquals(alice.groups.get(1).id, alice.contactFor("carol").groupId);

		c.row("Mum");
		c.menu("Delete Contact");
		c.soft("Continue");
		c.waitFor(() -> c.canvas.menuState == 0);
		assertNull(contact("Mum"));
		assertNotNull(contact("Caroline"));
	}

	private Account.Contact contact(String name) {
		for (Account.Contact x : alice.contacts) if (name.equals(x.displayName)) return x;
		return null;
	}
}
