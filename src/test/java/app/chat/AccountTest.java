package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.Account;

/** Registration, forgotten details, account activation. */
public class AccountTest extends G1Test {

	@Test
	public void registerCreatesTheAccountAndReturnsToSignIn() throws Exception {
		Client c = Client.toSignIn(server);
		c.pick("Register");
		c.waitScreen(30);
		c.fill("Username", "Zed");
		c.fill("Password", "zed1");
		c.fill("Mobile Number", "61400000077");
		c.pick("Submit");
		c.waitState(20);
		assertTrue(c.menuText().startsWith("Registration successful"));
		c.soft("Continue");
		c.waitScreen(15);
		Account zed = server.account("zed");
		assertNotNull(zed);
		assertEquals("61400000077", zed.mobile);
	}

	@Test
	public void registerWithoutTermsIsRefused() throws Exception {
		Client c = Client.toSignIn(server);
		c.pick("Register");
		c.waitScreen(30);
		c.fill("Username", "zed");
		c.fill("Password", "zed1");
		c.fill("Mobile Number", "61400000077");
		c.check("TC");
		c.pick("Submit");
		assertEquals(21, c.canvas.screenState);
		assertEquals("You must agree to the terms and conditions.", c.menuText());
	}

	@Test
	public void forgotDetailsIsSent() throws Exception {
		Client c = Client.toSignIn(server);
		c.pick("Forgot Details");
		c.waitScreen(14);
		c.fill("Mobile Number", "61400000002");
		c.pick("Continue");
		c.waitScreen(15);
	}

	@Test
	public void activationWithCodeThenRoster() throws Exception {
		Client c = Client.toSignIn(server);
		c.fill("Username", "carol");
		c.fill("Password", "carol1");
		c.pick("Login");
		c.waitScreen(41);
		c.pick("Resend Code");
		c.waitScreen(40);
		c.fill("Mobile Number", "61400000033");
		c.pick("Continue");
		c.waitScreen(41);
		assertEquals("61400000033", server.account("carol").mobile);
		c.pick("Enter Code");
		c.type(server.account("carol").activationCode, "Continue");
		c.waitState(20);
		c.soft("Continue");
		c.waitScreen(10);
		assertTrue(server.account("carol").activated);
	}

	@Test
	public void remindMeLaterKeepsCallsLocked() throws Exception {
		Client c = Client.toSignIn(server);
		c.fill("Username", "carol");
		c.fill("Password", "carol1");
		c.pick("Login");
		c.waitScreen(41);
		c.pick("Remind me later");
		c.waitScreen(10);
		c.waitIdle();
		c.menu("Make Call");
		assertEquals(22, c.canvas.screenState);
		assertEquals("You need to authenticate your account first.", c.menuText());
	}
}
