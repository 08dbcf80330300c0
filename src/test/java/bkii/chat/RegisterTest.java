package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register (100) with the terms box; forgot details (904). */
public class RegisterTest extends ServerCase {

	@Test
	public void registerNeedsTermsThenSignsUpAndForgotDetailsIsSent() throws Exception {
		Phone phone = phone("alice", "alice1");
		phone.waitAt(15, 0);
		phone.press("Register");
		phone.waitAt(30, 0);
		phone.enter("Username", "dave");
		phone.enter("Password", "dave1");
		phone.enter("Mobile Number", "61400000009");
		phone.press("TC");
		phone.press("Submit");
		phone.waitAt(30, 21);
		assertTrue(phone.dialogText().contains("You must agree to the terms and conditions."));
		phone.command("Back");
		phone.press("TC");
		phone.press("Submit");
		phone.waitAt(15, 20);
		assertTrue(phone.dialogText().contains("Registration successful."));
		phone.command("Continue");
		phone.waitAt(15, 0);
		assertNotNull(server.account("dave"));
		assertEquals("dave", LoginSettings.credentials[0]);
		phone.press("Forgot Details");
		phone.waitAt(14, 0);
		phone.enter("Mobile Number", "61400000009");
		phone.press("Continue");
		phone.waitAt(15, 0);
	}
}
