package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign in (200, 201 challenge, 202 hash, 203, 400, 401/402/403) to the roster. */
public class SignInTest extends ServerCase {

	@Test
	public void signInDownloadsRosterAndSavesCredentials() throws Exception {
		Phone phone = phone("alice", "");
		phone.waitAt(15, 0);
		phone.enter("Username", "alice");
		phone.press("Login");
		phone.waitAt(15, 21);
		assertTrue(phone.dialogText().contains("Password is required."));
		phone.command("Back");
		phone.enter("Password", "alice1");
		phone.press("Login");
		phone.waitAt(10, 0);
		assertNotNull(Phone.rosterRow("Friends"));
		assertNotNull(Phone.rosterRow("Work"));
		assertEquals("bob", Phone.rosterRow("bob").email);
		assertEquals(1, server.account("alice").presence);
		assertTrue(LoginSettings.loadCredentials());
		assertEquals("alice1", LoginSettings.credentials[1]);
	}
}
