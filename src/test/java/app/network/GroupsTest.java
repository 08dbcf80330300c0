package app.network;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Groups: add (408), rename (410), delete (409). */
public class GroupsTest {

	private ChatServer server;
	private Client c;
	private Account alice;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		alice = server.account("alice");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addRenameDeleteGroup() throws Exception {
		c.menu("Add Group");
		c.type("Work");
		c.waitFor(() -> ContactTree.getGroups().size() == 2 && c.canvas.menuState == 0);
		assertEquals("Work", alice.groups.get(1).name);

		c.row("Work");
		c.menu("Rename Group");
		c.type("Office");
		c.waitFor(() -> c.canvas.menuState == 0);
		c.row("Office");
		assertEquals("Office", alice.groups.get(1).name);

		c.menu("Delete Group");
		c.soft("Continue");
		c.waitFor(() -> ContactTree.getGroups().size() == 1 && c.canvas.menuState == 0);
		assertEquals(1, alice.groups.size());
	}
}
