package app.chat;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;

import harness.Emulator;
import stubserver.ChatServer;

/**
 * Base of group 1's tests: a fresh stand-in server and fresh record stores per test. The servers
 * are stopped only after the class, so an earlier test's client never sees its connection drop
 * while the next test runs (the client keeps its screen state in static fields).
 */
public abstract class G1Test {
	private static final List<ChatServer> servers = new ArrayList<ChatServer>();
	protected ChatServer server;

	@Before
	public void setUpServer() throws Exception {
		Emulator.start();
		server = Client.server();
		servers.add(server);
	}

	@AfterClass
	public static void stopServers() {
		for (ChatServer s : servers) s.stop();
		servers.clear();
	}
}
