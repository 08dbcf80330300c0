package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Contact requests, blocking. */
public class RequestsTest extends G1Test {

	@Test
	public void allowAddsTheRequesterBack() throws Exception {
		server.addAccount("dave", "dave1", "61400000004", true);
		Client c = Client.signIn(server, "alice", "alice1");
		Peer dave = new Peer(server, "dave", "dave1");
		dave.send(new Packet(405, 0).putInt(2, -1).put(12, "alice"));
		c.waitScreenPainting(8);
		c.check("Share Mobile"); // the option wraps onto two rows; both follow the tick
		c.pick("Allow");
		c.choose("Work");
		c.waitScreen(10);
		c.waitIdle();
		assertTrue(server.account("alice").contactFor("dave").shareMobile);
		c.row("dave");
		assertTrue(c.canvas.contactRequests.isEmpty());
	}

	@Test
	public void rejectLeavesTheRosterAsItWas() throws Exception {
		server.addAccount("dave", "dave1", "61400000004", true);
		Client c = Client.signIn(server, "alice", "alice1");
		Peer dave = new Peer(server, "dave", "dave1");
		dave.send(new Packet(405, 0).putInt(2, -1).put(12, "alice"));
		c.waitScreenPainting(8);
		c.pick("Reject");
		c.waitScreen(10);
		c.waitIdle();
		assertNull(server.account("alice").contactFor("dave"));
		assertFalse(server.account("alice").pendingRequests.contains("dave"));
	}

	@Test
	public void blockListAndUnblock() throws Exception {
		new Peer(server, "bob", "bob1");
		Client c = Client.signIn(server, "alice", "alice1");
		c.row("bob");
		c.key(Client.FIRE);
		c.waitScreen(6);
		c.menu("Block User");
		c.soft("Continue");
		c.waitIdle();
		assertTrue(server.account("alice").blocked.contains("bob"));
		c.key(Client.LEFT);
		c.waitScreen(10);
		c.menu("Settings");
		c.choose("Blocked Users");
		c.waitState(34);
		assertEquals("bob", c.menuText());
		c.soft("Unblock");
		c.waitIdle();
		assertTrue(Emulator.waitFor(() -> server.account("alice").blocked.isEmpty(), 5000));
	}
}
