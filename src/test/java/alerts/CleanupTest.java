package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import app.chat.ChatCanvas;
import app.chat.ContactList2;
import app.chat.GatewayConnection;
import app.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.Account;
import stubserver.ChatServer;

/** Group 1 signs in, exits and is started again in the same VM: its static state is back at its start. */
public class CleanupTest {

	@Test
	public void startedAgainAfterSignInStartsClean() throws Exception {
		Emulator.start();
		ChatServer server = (ChatServer) client(null, "server");
		try {
			Object client = client(null, "signIn", server, "alice", "alice1");
			assertTrue(ChatCanvas.authenticated);
			assertTrue(ContactList2.getContactItems().size() > 0);
			assertEquals("61400000001", ChatCanvas.originNumber);
			assertEquals("session/tcp", GatewayConnection.servletPath);
			assertEquals("127.0.0.1", GatewayConnection.HOST);

			// Exit as the menu's Exit does: 300, then the MIDlet destroys itself.
			ChatCanvas canvas = (ChatCanvas) field(client, "canvas");
			canvas.commandAction((Command) field(canvas, "exitCommand"), canvas);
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

	/** Calls group 1's test helper app.chat.Client, which is package-private. */
	private static Object client(Object target, String name, Object... args) throws Exception {
		for (Method m : Class.forName("app.chat.Client").getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
