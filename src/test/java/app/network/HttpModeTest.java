package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.Account;
import stubserver.ChatServer;

/**
 * Rule: in HTTP mode every request after sign-in goes to the session path handed out in 201, and
 * pushes arrive by polling. The client's fixed gateway address reaches the stand-in server through
 * this JVM's HTTP proxy setting; the client itself is not changed.
 */
public class HttpModeTest {

	private ChatServer server;
	private Client c;
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		server = new ChatServer(0, 0);
		server.addAccount("alice", "alice1", "61400000001", true);
		server.addAccount("bob", "bob1", "61400000002", true);
		server.addContact(server.account("alice"), "bob", null);
		server.addContact(server.account("bob"), "alice", null);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		c = new Client(server).start();
	}

	@After
	public void tearDown() throws Exception {
		if (bob != null) bob.close();
		server.stop();
	}

	private void signIn() throws Exception {
		c.focus("HTTP");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 43);
		assertEquals(1, ChatCanvas.readSetting(10));
		c.focus("Login");
		c.fire();
		c.fill("Username", "alice");
		c.fill("Password", "alice1");
		c.focus("Login");
		c.fire();
		c.waitFor(() -> ChatCanvas.currentScreen == 10 && c.canvas.menuState == 0 && ContactTree.getGroups().size() > 0);
		assertEquals(Account.ONLINE, server.account("alice").presence);
	}

	@Test
	public void signInAndChatOverHttp() throws Exception {
		signIn();
		bob = new Peer(server, "bob", "bob1");
		bob.say("alice", "polled hello");
		c.waitFor(() -> c.tabCount() == 1 && c.tab(0).contains("polled hello"));
		c.row("bob");
		c.fire();
		c.soft("Write");
		c.type("http reply");
		c.waitFor(() -> server.delivered.size() == 2);
		assertTrue(server.delivered.get(1).toString().endsWith("http reply"));
	}

	/** Rule: after Exit the protocol thread stops polling; a poll would reach the proxy set after it. */
	@Test
	public void noPollAfterExit() throws Exception {
		signIn();
		c.menu("Exit");
		c.waitFor(() -> server.account("alice").presence == Account.OFFLINE);
		try (ServerSocket proxy = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			proxy.setSoTimeout(8000);
			proxy.accept().close();
			fail("polled after exit");
		} catch (SocketTimeoutException expected) {
		}
	}
}
