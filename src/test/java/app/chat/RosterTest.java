package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Sign-in, the roster, own presence, contacts and groups. */
public class RosterTest extends G1Test {

	@Test
	public void signInShowsTheRosterAndOthersPresence() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.row("bob");
		assertEquals(99, ContactList2.getItem(ContactList2.getSelectedIndex()).kind);
		new Peer(server, "bob", "bob1");
		assertTrue(Emulator.waitFor(() -> ContactList2.getItem(ContactList2.indexOfContact(4)).kind == 1, 10000));
	}

	@Test
	public void groupCollapsesAndExpands() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.row("Friends");
		c.key(Client.FIRE); // the group's menu opens on Collapse and acts on it
		c.key(Client.DOWN);
		assertEquals("Work", c.rowName());
		c.key(Client.UP);
		c.key(Client.FIRE);
		c.key(Client.DOWN);
		assertEquals("bob", c.rowName());
	}

	@Test
	public void setPresenceReachesTheServer() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Set Presence");
		c.choose("Away");
		c.waitIdle();
		assertEquals(4, server.account("alice").presence);
	}
}
