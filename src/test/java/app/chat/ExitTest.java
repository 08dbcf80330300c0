package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import harness.Emulator;
import stubserver.Account;

/** Exit signs out and ends the MIDlet, once: the connection it leaves is closed. */
public class ExitTest extends G1Test {

	@Test
	public void exitSignsOutAndQuits() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		// The emulator is told when the MIDlet calls notifyDestroyed; note it on the way through.
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final AtomicInteger destroyed = new AtomicInteger();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
			if (m.getName().equals("notifyDestroyed")) {
				destroyed.incrementAndGet();
				return null;
			}
			return m.invoke(emulator, args);
		}));
		try {
			c.menu("Exit");
			assertTrue(Emulator.waitFor(() -> destroyed.get() > 0, 10000));
			assertEquals(Account.OFFLINE, server.account("alice").presence);
			// a read failing on a connection left open would take the exit's pending 300 for its reply again
			server.stop();
			assertFalse(Emulator.waitFor(() -> destroyed.get() > 1, 2000));
		} finally {
			MIDletBridge.setMicroEmulator(emulator);
		}
	}
}
