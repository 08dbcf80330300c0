package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Private chat, SMS and calls, group chat. */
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

	@Test
	public void longWordAfterTheSenderFitsTheView() throws Exception {
		Peer bob = new Peer(server, "bob", "bob1");
		Client c = Client.signIn(server, "alice", "alice1");
		StringBuilder word = new StringBuilder();
		while (word.length() < 120) word.append("abcdefghij");
		bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").putShort(6, 1).put(8, word.toString()));
		assertTrue(Emulator.waitFor(() -> !((java.util.Vector<?>) Client.field(c.tab("bob"), ChatView.class, "lines")).isEmpty(), 5000));
		ContactInfo first = (ContactInfo) ((java.util.Vector<?>) Client.field(c.tab("bob"), ChatView.class, "lines")).elementAt(0);
		int viewWidth = (Integer) Client.field(null, ChatView.class, "viewWidth");
		assertTrue(first.unread + ChatCanvas.measureGraphics.getFont().stringWidth(first.body) <= viewWidth - 17);
	}

	@Test
	public void smsReachesTheNumbersOwner() throws Exception {
		Peer bob = new Peer(server, "bob", "bob1");
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Send SMS");
		c.type("call me", "Continue");
		c.type("61400000002", "Continue");
		c.waitIdle();
		Packet sms = bob.await(500);
		assertEquals(2, sms.b(1).intValue());
		assertEquals("call me", sms.str(8));
	}

	@Test
	public void callIsConfirmedThenConnected() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Make Call");
		c.waitScreen(17);
		c.fill("Destination Number", "61400000002");
		c.pick("Call Now");
		c.waitState(22);
		assertTrue(c.menuText().startsWith("Call 61400000002 from 61400000001?"));
		c.soft("Continue");
		c.waitState(20);
		assertTrue(c.menuText().startsWith("Your call is being connected."));
	}

	@Test
	public void callWithoutDestinationIsRefused() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Make Call");
		c.waitScreen(17);
		c.pick("Call Now");
		assertEquals("Destination Number is required.", c.menuText());
	}

	@Test
	public void groupChatInviteTalkAddAndClose() throws Exception {
		Peer bob = new Peer(server, "bob", "bob1");
		Peer carol = new Peer(server, "carol", "carol1");
		Client c = Client.signIn(server, "alice", "alice1");
		c.row("bob");
		c.key(Client.FIRE);
		c.waitScreen(6);
		c.menu("Invite User");
		c.waitState(32);
		c.choose("carol");
		assertTrue(Emulator.waitFor(() -> c.tab("groupchat1") != null, 10000));
		assertEquals(2, c.tab("groupchat1").alignment);
		c.waitIdle();
		c.soft("Write");
		c.type("hi both", "Send");
		for (Peer p : new Peer[] {bob, carol}) {
			Packet line = p.await(500);
			while (!"hi both".equals(line.str(8))) line = p.await(500);
			assertEquals(2, line.b(3).intValue());
		}
		c.menu("Add to Contact List");
		c.waitState(35);
		c.choose("bob");
		c.waitScreen(4);
		assertEquals("bob", c.canvas.form.getItemText(1));
		c.soft("Back");
		c.waitScreen(6);
		c.menu("Close Chat");
		c.waitIdle();
		assertFalse(server.groupChats.get("groupchat1").contains("alice"));
		assertTrue(Emulator.waitFor(() -> c.tab("groupchat1") == null, 5000));
		c.waitScreen(10);
		c.tabs().removeSelected(); // on the Contacts tab nothing is removed
		c.waitScreen(10);
	}
}
