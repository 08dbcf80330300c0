package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Other IM (MSN): add account details (905/906/907), sign in (206, push 207), sign out (302), remove (907). */
public class OtherImTest extends ServerCase {

	@Test
	public void msnAddSignInSignOutRemove() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Other IM");
		phone.choose("MSN");
		phone.waitAt(10, 24);
		phone.choose("Add/Edit IM");
		phone.waitAt(22, 0);
		phone.press("Save");
		phone.waitAt(22, 21);
		assertTrue(phone.dialogText().contains("Username is required."));
		phone.command("Back");
		phone.enter("Username", "alice@msn.example");
		phone.enter("Password", "secret");
		phone.press("Save");
		phone.waitAt(10, 24);
		assertEquals("alice@msn.example", server.account("alice").imDetails.get(15));
		phone.choose("Sign In");
		phone.waitAt(10, 0);
		assertTrue(Emulator.waitFor(() -> MessengerScreen.msnChatEnabled, Phone.WAIT));
		phone.menu("Other IM");
		phone.choose("MSN");
		phone.choose("Sign Out");
		phone.waitAt(10, 21); // the server's notice that MSN is signed out
		phone.command("Back");
		phone.menu("Other IM");
		phone.choose("MSN");
		phone.choose("Remove IM");
		phone.waitAt(10, 22);
		phone.command("Continue");
		phone.waitAt(10, 24);
		assertFalse(server.account("alice").imDetails.containsKey(15));
	}
}
