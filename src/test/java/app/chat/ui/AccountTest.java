package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Register, forgot details, sign in and activation, with their mistakes. */
public class AccountTest {
	private Client c;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
		c.button("TCP");
		c.waitScreen(43);
	}

	@After
	public void tearDown() throws Exception {
		c.stop();
	}

	@Test
	public void registerNeedsTheTermsThenCreatesTheAccount() throws Exception {
		c.button("Registration");
		c.waitScreen(30);
		c.edit("Username", "dave");
		c.edit("Password", "dave1");
		c.button("Submit");
		assertEquals("Mobile Number is required.", c.waitDialog(21));
		c.press("Back");
		c.edit("Mobile Number", "61400000004");
		c.toggle("TC");
		c.button("Submit");
		assertEquals("You must agree to the terms and conditions.", c.waitDialog(21));
		c.press("Back");
		c.toggle("TC");
		c.button("Submit");
		assertTrue(c.waitDialog(20).startsWith("Registration successful."));
		c.press("Continue");
		c.waitScreen(15);
		assertNotNull(c.server.account("dave"));
		assertEquals("dave", ServerConnectionThread.credentials[0]);
	}

	@Test
	public void forgotDetailsSendsTheMobile() throws Exception {
		c.button("Login");
		c.waitScreen(15);
		c.button("Forgot Details");
		c.waitScreen(14);
		c.button("Continue");
		assertEquals("Mobile Number is required.", c.waitDialog(21));
		c.press("Back");
		c.edit("Mobile Number", "61400000001");
		c.button("Continue");
		c.waitScreen(15);
	}

	@Test
	public void wrongPasswordIsRefusedThenSignInWorksAndSavesThePassword() throws Exception {
		c.button("Login");
		c.waitScreen(15);
		c.edit("Username", "alice");
		c.edit("Password", "nope");
		c.button("Login");
		assertEquals("Invalid username or password.", c.waitDialog(21));
		c.press("Back");
		c.edit("Password", "alice1");
		c.button("Login");
		c.waitScreen(10);
		assertTrue(ServerConnectionThread.loadCredentials());
		assertEquals("alice1", ServerConnectionThread.credentials[1]);
		assertEquals(1, c.server.account("alice").presence);
	}

	@Test
	public void activationWithCodeAfterAWrongOneAndAResend() throws Exception {
		c.button("Login");
		c.waitScreen(15);
		c.edit("Username", "carol");
		c.edit("Password", "carol1");
		c.button("Login");
		c.waitScreen(41);
		assertFalse(MainCanvas.authenticated);
		c.button("Resend Code");
		c.waitScreen(40);
		c.button("Continue");
		c.waitScreen(41);
		c.button("Enter Code");
		c.type("0000");
		assertEquals("The activation code is not correct.", c.waitDialog(21));
		c.press("Back");
		c.button("Enter Code");
		c.type(c.server.account("carol").activationCode);
		assertEquals("Your account is now activated.", c.waitDialog(20));
		c.press("Continue");
		c.waitScreen(10);
		assertTrue(MainCanvas.authenticated);
		assertTrue(c.server.account("carol").activated);
	}

	@Test
	public void remindMeLaterGoesToTheContactList() throws Exception {
		c.button("Login");
		c.waitScreen(15);
		c.edit("Username", "carol");
		c.edit("Password", "carol1");
		c.button("Login");
		c.waitScreen(41);
		c.button("Remind me later");
		c.waitScreen(10);
		assertFalse(c.server.account("carol").activated);
	}
}
