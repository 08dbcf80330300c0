package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Private chat, sent (500) and received (push 500) in tabs; an unread tab blinks. */
public class ChatTest extends ServerCase {

	@Test
	public void sendAndReceiveInTabs() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		Peer bob = new Peer(server.getTcpPort(), "bob", "bob1");
		assertTrue(Emulator.waitFor(() -> Phone.rosterRow("bob").type == 1, Phone.WAIT));
		phone.row("bob");
		phone.fire();
		phone.waitAt(6, 0);
		assertEquals("bob", phone.selectedTab().getText());
		phone.command("Write");
		phone.type("hello bob");
		assertEquals("alice", bob.awaitMessage("hello bob").str(2));
		bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, "hi alice"));
		assertTrue(Emulator.waitFor(() -> Phone.lines(phone.tab("bob")).contains("hi alice"), Phone.WAIT));
		Peer carol = new Peer(server.getTcpPort(), "carol", "carol1");
		carol.send(new Packet(500, 0).putByte(1, 1).put(2, "carol").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, "psst"));
		assertTrue(Emulator.waitFor(() -> phone.tab("carol") != null, Phone.WAIT));
		assertTrue(phone.tab("carol").bold);
		assertTrue(phone.screen.blinking);
		assertEquals("bob", phone.selectedTab().getText());
	}
}
