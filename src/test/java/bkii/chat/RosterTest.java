package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** The roster: move, page, collapse and expand a group, show offline contacts; presence pushes (404). */
public class RosterTest extends ServerCase {

	@Test
	public void moveCollapseAndSeePresence() throws Exception {
		Phone phone = phone("alice", "alice1");
		phone.waitAt(15, 0);
		phone.press("Show offline contacts");
		phone.press("Login");
		phone.waitAt(10, 0);
		assertTrue(MessengerScreen.showOffline);
		assertEquals(1, MessengerScreen.readSetting(6));
		assertEquals(0, ContactList2.getSelectedIndex());
		phone.key(Phone.DOWN);
		assertEquals("Friends", ContactList2.getItem(ContactList2.getSelectedIndex()).nickname);
		phone.key(Canvas.KEY_NUM7);
		assertEquals("carol", ContactList2.getItem(ContactList2.getSelectedIndex()).title);
		phone.key(Canvas.KEY_NUM1);
		assertEquals(0, ContactList2.getSelectedIndex());
		phone.row("Friends");
		phone.menu("Collapse");
		phone.waitAt(10, 0);
		assertTrue(Phone.rosterRow("Friends").enabled);
		assertEquals(1, Phone.rosterRow("bob").mode);
		phone.menu("Expand");
		assertFalse(Phone.rosterRow("Friends").enabled);
		assertEquals(0, Phone.rosterRow("bob").mode);
		assertEquals(99, Phone.rosterRow("bob").channel);
		Peer bob = new Peer(server.getTcpPort(), "bob", "bob1");
		assertTrue(Emulator.waitFor(() -> Phone.rosterRow("bob").channel == 1, Phone.WAIT));
		phone.row("bob");
		phone.fire();
		phone.waitAt(6, 0);
		phone.key(Phone.LEFT);
		phone.waitAt(10, 0);
		bob.send(new Packet(600, 0).putByte(1, 4));
		assertTrue(Emulator.waitFor(() -> Phone.rosterRow("bob").channel == 4, Phone.WAIT));
		assertTrue(Phone.lines(phone.tab("bob")).contains("bob is away"));
		assertTrue(phone.tab("bob").bold);
	}
}
