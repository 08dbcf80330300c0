package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.Packet;

/** Jobs 7, 8 and 10: private chat, SMS and calls, group chat. */
public class ChatTest extends G1Test {

	@Test
	public void privateChatSendsAndReceives() throws Exception {
		Peer bob = new Peer(server, "bob", "bob1");
		Client c = Client.signIn(server, "alice", "alice1");
		c.row("bob");
		c.key(Client.FIRE);
		c.waitScreen(6);
		c.soft("Write");
		c.type("hello bob", "Send");
		assertEquals("hello bob", bob.await(500).str(8));
		assertEquals("alice", server.delivered.get(0).from);
		bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, "hi alice"));
		assertTrue(c.waitText("bob", "hi alice"));
	}
}
