package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Groups: add (408), rename (410), delete (409; only an empty one). */
public class GroupsTest extends ServerCase {

	@Test
	public void addRenameDeleteGroup() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.row("Friends");
		phone.menu("Delete Group");
		phone.waitAt(10, 21);
		assertTrue(phone.dialogText().contains("Group must be empty."));
		phone.command("Back");
		phone.waitAt(10, 2);
		phone.choose("Add Group");
		phone.type("Family");
		phone.waitAt(10, 0);
		assertNotNull(Phone.rosterRow("Family"));
		phone.row("Family");
		phone.menu("Rename Group");
		phone.type("Kin");
		phone.waitAt(10, 0);
		assertNotNull(Phone.rosterRow("Kin"));
		assertEquals(3, server.account("alice").groups.size());
		assertEquals("Kin", server.account("alice").groups.get(2).name);
		phone.row("Kin");
		phone.menu("Delete Group");
		phone.waitAt(10, 22);
		phone.command("Continue");
		phone.waitAt(10, 0);
		assertNull(Phone.rosterRow("Kin"));
		assertEquals(2, server.account("alice").groups.size());
	}
}
