package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

/** Other IM networks. */
public class ImTest extends G1Test {

	@Test
	public void addSignInSignOutAndRemoveMsn() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Other IM");
		c.choose("MSN");
		c.waitState(24);
		c.choose("Add/Edit IM");
		c.waitScreen(22);
		c.fill("Username", "alice@msn.example");
		c.fill("Password", "secret");
		c.pick("Save");
		c.waitState(24);
		assertEquals("alice@msn.example", server.account("alice").imDetails.get(15));
		c.choose("Sign In");
		c.waitScreen(10);
		assertTrue(Emulator.waitFor(() -> ChatCanvas.msnChatAvailable, 5000));
		c.waitIdle();
		c.menu("Other IM");
		c.choose("MSN");
		c.choose("Sign Out");
		c.waitState(21); // the server's 207 down push: the network is marked signed out
		assertEquals("Signed out of MSN.", c.menuText());
		assertFalse(ChatCanvas.msnChatAvailable);
		c.soft("Back");
		c.menu("Other IM");
		c.choose("MSN");
		c.choose("Sign In"); // sent again as 206
		assertTrue(Emulator.waitFor(() -> ChatCanvas.msnChatAvailable, 5000));
		c.waitIdle();
		c.menu("Other IM");
		c.choose("MSN");
		c.waitState(24);
		c.choose("Remove IM");
		c.soft("Continue");
		c.waitState(24);
		assertFalse(server.account("alice").imDetails.containsKey(15));
	}

	@Test
	public void msnSignOutKeepsContactsOnOtherNetworks() throws Exception {
		Account alice = server.account("alice");
		alice.imDetails.put(15, "alice@msn.example");
		Account.Contact msnOnly = server.addContact(alice, "amsn", null);
		msnOnly.username = null;
		msnOnly.imIds.put(14, "amsn@msn.example");
		Account.Contact both = server.addContact(alice, "zboth", null);
		both.username = null;
		both.imIds.put(14, "zboth@msn.example");
		both.imIds.put(18, "zboth_y");
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Other IM");
		c.choose("MSN");
		c.choose("Sign In");
		assertTrue(Emulator.waitFor(() -> ChatCanvas.msnChatAvailable, 5000));
		c.waitIdle();
		c.menu("Other IM");
		c.choose("MSN");
		c.choose("Sign Out");
		c.waitState(21);
		assertEquals(-1, ContactList2.indexOfContact(msnOnly.id));
		assertTrue(ContactList2.indexOfContact(both.id) != -1);
	}

	@Test
	public void imSetupWithoutPasswordIsRefused() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Other IM");
		c.choose("Yahoo!");
		c.choose("Add/Edit IM");
		c.waitScreen(22);
		c.fill("Username", "alice_y");
		c.pick("Save");
		assertEquals("Password is required.", c.menuText());
	}

	@Test
	public void signInTicksMsnAndAimAndSignsInToThoseOnly() throws Exception {
		server.account("alice").imDetails.put(15, "alice@msn.example");
		server.account("alice").imDetails.put(21, "aliceaim");
		Client c = Client.toSignIn(server);
		c.fill("Username", "alice");
		c.fill("Password", "alice1");
		c.check("MSN");
		c.check("AIM");
		c.pick("Login");
		c.waitScreen(10);
		assertTrue(Emulator.waitFor(() -> c.canvas.loginState == 4, 10000));
		assertTrue(ChatCanvas.msnChatAvailable && ChatCanvas.aimChatAvailable);
		assertFalse(ChatCanvas.yahooChatAvailable);
	}
}
