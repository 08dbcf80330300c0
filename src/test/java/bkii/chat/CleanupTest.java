package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import harness.Emulator;

/** Group 0 signs in, exits and is started again in the same VM: its cleanups put the static state back. */
public class CleanupTest extends ServerCase {

	@Test
	public void startedAgainAfterSignInStartsClean() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		assertTrue(MessengerScreen.authenticated);
		assertEquals("session/tcp", GatewayConnection.gatewayPath);
		phone.menu("Exit");
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(Emulator.waitFor(() -> destroyed.getBoolean(phone.main), Phone.WAIT));
		Phone again = new Phone();
		assertFalse(MessengerScreen.authenticated);
		assertNull(MessengerScreen.originNumber);
		assertNull(GatewayConnection.gatewayPath);
		assertTrue(ContactList2.getGroups().isEmpty());
		again.waitAt(15, 0);
		again.press("Login");
		again.waitAt(10, 0);
		assertEquals("bob", Phone.rosterRow("bob").email);
	}
}
