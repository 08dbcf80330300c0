package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Group chat: invite (751/750), talk (500 type 2), add a member to contacts (754/755), close (753). */
public class GroupChatTest extends ServerCase {

	@Test
	public void inviteTalkAndClose() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		Peer bob = new Peer(server.getTcpPort(), "bob", "bob1");
		Peer carol = new Peer(server.getTcpPort(), "carol", "carol1");
		assertTrue(Emulator.waitFor(() -> Phone.rosterRow("bob").channel == 1 && Phone.rosterRow("carol").channel == 1, Phone.WAIT));
		phone.row("bob");
		phone.fire();
		phone.waitAt(6, 0);
		phone.command("Menu");
		phone.choose("Invite User");
		phone.waitAt(6, 32);
		phone.choose("carol");
		phone.waitAt(6, 0);
		String id = phone.selectedTab().sender;
		assertEquals(2, phone.selectedTab().kind);
		assertTrue(server.groupChats.get(id).contains("carol"));
		phone.command("Write");
		phone.type("hi all");
		assertEquals(id, bob.awaitMessage("hi all").str(4));
		assertEquals(id, carol.awaitMessage("hi all").str(4));
		phone.command("Menu");
		phone.choose("Add to Contact List");
		phone.waitAt(6, 35);
		phone.choose("bob");
		phone.waitAt(4, 0);
		assertEquals("bob", phone.screen.currentForm.getItemText(1));
		phone.command("Back");
		phone.waitAt(6, 0);
		carol.send(new Packet(753, 0).put(1, id));
		assertTrue(Emulator.waitFor(() -> !server.groupChats.get(id).contains("carol"), Phone.WAIT));
		phone.command("Menu");
		phone.choose("Add to Contact List");
		phone.waitAt(6, 35); // bob is the one other member left
		phone.choose("bob");
		phone.waitAt(4, 0);
		phone.command("Back");
		phone.waitAt(6, 0);
		phone.command("Menu");
		phone.choose("Close Chat");
		phone.waitAt(10, 0);
		assertNull(phone.tab(id));
		assertTrue(Emulator.waitFor(() -> !server.groupChats.get(id).contains("alice"), Phone.WAIT));
		phone.tabs().removeSelected(); // on the Contacts tab nothing is removed
		phone.waitAt(10, 0);
	}
}
