package bkii.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Contact requests (push 412): allow sharing the mobile number (413), reject (414); block (417), blocked list (415/416), unblock. */
public class RequestsTest extends ServerCase {

	@Test
	public void allowRejectBlockUnblock() throws Exception {
		server.addAccount("erin", "erin1", "61400000005", true);
		server.addAccount("frank", "frank1", "61400000006", true);
		Phone phone = signedIn("alice", "alice1");
		new Peer(server.getTcpPort(), "erin", "erin1").send(new Packet(405, 0).put(12, "alice"));
		phone.waitAt(8, 0);
		phone.press("Share Mobile");
		phone.press("Allow");
		phone.waitAt(8, 8);
		phone.choose("Friends");
		phone.waitAt(10, 0);
		assertNotNull(Phone.rosterRow("erin"));
		assertTrue(server.account("alice").contactFor("erin").shareMobile);
		new Peer(server.getTcpPort(), "frank", "frank1").send(new Packet(405, 0).put(12, "alice"));
		phone.waitAt(8, 0);
		phone.press("Reject");
		phone.waitAt(10, 0);
		assertTrue(server.account("alice").pendingRequests.isEmpty());
		new Peer(server.getTcpPort(), "bob", "bob1");
		assertTrue(Emulator.waitFor(() -> Phone.rosterRow("bob").channel == 1, Phone.WAIT));
		phone.row("bob");
		phone.fire();
		phone.waitAt(6, 0);
		phone.command("Menu");
		phone.choose("Block User");
		phone.waitAt(6, 22);
		phone.command("Continue");
		phone.waitAt(6, 0);
		assertTrue(server.account("alice").blocked.contains("bob"));
		phone.key(Phone.LEFT);
		phone.row("bob");
		phone.menu("Settings");
		phone.choose("Blocked Users");
		phone.waitAt(10, 34);
		phone.command("Unblock");
		phone.waitAt(10, 0);
		assertTrue(server.account("alice").blocked.isEmpty());
	}
}
