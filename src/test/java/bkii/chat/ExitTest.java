package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

/** Exit signs out (300) and ends the MIDlet. */
public class ExitTest extends ServerCase {

	@Test
	public void exitSignsOutAndQuits() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Exit");
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(Emulator.waitFor(() -> destroyed.getBoolean(phone.main), Phone.WAIT));
		assertEquals(Account.OFFLINE, server.account("alice").presence);
	}
}
