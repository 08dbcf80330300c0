package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Account activation after sign-in: resend code (205), enter code (204). */
public class ActivationTest extends ServerCase {

	@Test
	public void resendThenEnterCodeActivates() throws Exception {
		Phone phone = phone("carol", "carol1");
		phone.waitAt(15, 0);
		phone.press("Login");
		phone.waitAt(41, 0);
		phone.press("Resend Code");
		phone.waitAt(40, 0);
		phone.enter("Mobile Number", "61400000033");
		phone.press("Continue");
		phone.waitAt(41, 0);
		assertEquals("61400000033", server.account("carol").mobile);
		phone.press("Enter Code");
		phone.type("0000");
		phone.waitAt(41, 21);
		assertTrue(phone.dialogText().contains("The activation code is not correct."));
		phone.command("Back");
		phone.press("Enter Code");
		phone.type(server.account("carol").activationCode);
		phone.waitAt(10, 20);
		assertTrue(MessengerScreen.authenticated);
		assertTrue(server.account("carol").activated);
		phone.command("Continue");
		phone.waitAt(10, 0);
	}
}
