package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Account;
import stubserver.ChatServer;

/** Other IM (MSN): add the account (905/906/907), sign in (206, push 207), sign out (302), remove (907). */
public class OtherImTest {

	private ChatServer server;
	private Client c;
	private Account alice;

	@Before
	public void setUp() throws Exception {
		server = Client.server();
		alice = server.account("alice");
		c = new Client(server).signIn("alice", "alice1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void msnAccountFromAddToRemove() throws Exception {
		msn();
		c.choose("Add/Edit IM");
		c.waitFor(() -> ChatCanvas.currentScreen == 22 && c.canvas.menuState == 0);
		c.fill("Username", "Me@msn.example");
		c.focus("Save");
		c.fire();
		assertTrue(c.dialog(21).contains("Password is required."));
		c.soft("Back");
		c.fill("Password", "secret");
		c.focus("Save");
		c.fire();
		c.waitFor(() -> c.canvas.menuState == 24);
		assertEquals("me@msn.example", alice.imDetails.get(15));
		assertTrue(ChatCanvas.msnAutoLogin);

		c.choose("Sign In");
		c.waitFor(() -> ChatCanvas.msnEnabled && c.canvas.menuState == 0);

		msn();
		c.choose("Sign Out");
		c.waitFor(() -> c.canvas.menuState == 21); // the server's notice that MSN is signed out
		c.soft("Back");
		msn();

		c.choose("Remove IM");
		c.soft("Continue");
		c.waitFor(() -> !alice.imDetails.containsKey(15) && c.canvas.menuState == 24);
		assertFalse(ChatCanvas.msnAutoLogin);
	}

	private void msn() throws Exception {
		c.menu("Other IM");
		c.choose("MSN");
		assertEquals(24, c.canvas.menuState);
	}
}
