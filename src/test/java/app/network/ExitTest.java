package app.network;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Exit from the menu logs out (300) and ends the MIDlet. */
public class ExitTest {

	private ChatServer server;
	private Client c;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void exitLogsOut() throws Exception {
		c.menu("Exit");
		c.waitFor(() -> server.account("alice").presence == Account.OFFLINE);
	}
}
