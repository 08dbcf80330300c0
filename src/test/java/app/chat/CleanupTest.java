package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import app.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.Account;
import stubserver.ChatServer;

/** Group 1 signs in, exits and is started again in the same VM: MidletBase's cleanups put its static state back at its start. */
public class CleanupTest {

	@Test
	public void startedAgainAfterSignInStartsClean() throws Exception {
		Emulator.start();
		ChatServer server = Client.server();
		try {
			Client client = Client.signIn(server, "alice", "alice1");
			assertTrue(ChatCanvas.authenticated);
			assertTrue(ContactList2.getContactItems().size() > 0);
			assertEquals("61400000001", ChatCanvas.originNumber);
			assertEquals("session/tcp", GatewayConnection.servletPath);
			assertEquals("127.0.0.1", GatewayConnection.HOST);

			// Exit as the menu's Exit does: 300, then the MIDlet destroys itself.
			Field exit = ChatCanvas.class.getDeclaredField("exitCommand");
			exit.setAccessible(true);
			synchronized (client.paintLock) { client.canvas.commandAction((Command) exit.get(client.canvas), client.canvas); }
			assertTrue(Emulator.waitFor(() -> server.account("alice").presence == Account.OFFLINE, 10000));

			new Main();
			assertFalse(ChatCanvas.authenticated);
			assertEquals(0, ContactList2.getContactItems().size());
			assertNull(ChatCanvas.originNumber);
			assertNull(ChatCanvas.statusText);
			assertNull(GatewayConnection.servletPath);
			assertEquals("gateway.chat.example", GatewayConnection.HOST);
		} finally {
			server.stop();
		}
	}
}
