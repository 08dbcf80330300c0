package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

/**
 * My account: balance (901/902), transfer credit (909), voucher (903) and card (903 over
 * HTTPS), all decided by the server; change password (908); invite a friend (900).
 */
public class AccountTest {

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
	public void accountJobs() throws Exception {
		c.menu("My Account");
		c.choose("My Balance");
		c.waitFor(() -> ChatCanvas.currentScreen == 20 && c.canvas.menuState == 0);
		assertEquals("Your balance is AUD 0.00.", ChatCanvas.reserveTextC);

		c.focus("Transfer credit");
		c.fire();
		assertEquals(38, ChatCanvas.currentScreen);
		c.focus("Submit");
		c.fire();
		assertTrue(c.dialog(21).contains("Recipient username is required."));
		c.soft("Back");
		c.fill("Recipient username", "bob");
		c.fill("Amount (AUD)", "5");
		c.focus("Submit");
		c.fire();
		assertTrue(c.dialog(21).contains("Transfer declined"));
		c.soft("Back");

		c.soft("Back");
		c.focus("Recharge");
		c.fire();
		assertEquals(25, ChatCanvas.currentScreen);
		c.focus("Voucher/Prepaid Card");
		c.fire();
		c.fill("Number", "12345");
		c.focus("Recharge");
		c.fire();
		assertTrue(c.dialog(21).contains("The voucher 12345 is not valid."));
		c.soft("Back");
		c.soft("Back");
		c.focus("Credit Card");
		c.fire();
		assertEquals(29, ChatCanvas.currentScreen);
		c.fill("Name on Card", "Alice A");
		c.fill("Credit Card Number", "4111111111111111");
		c.fill("Expiry Date (MMYY)", "1230");
		c.fill("Verification N0. (CVN)", "123");
		c.focus("Recharge AUD$10");
		c.fire();
		assertTrue(c.dialog(22).contains("You are about to recharge AUD$10"));
		c.soft("Back");
		c.focus("Recharge AUD$20");
		c.fire();
		assertTrue(c.dialog(22).contains("You are about to recharge AUD$20"));
		c.soft("Continue");
		String text = c.dialog(21, 90000);
		assertTrue(text, text.contains("credit card payment"));
		c.soft("Back");
		c.focus("Recharge AUD$10");
		c.fire();
		assertTrue(c.dialog(22).contains("You are about to recharge AUD$10"));
		c.soft("Back");

		c.soft("Back");
		c.soft("Back");
		assertEquals(26, c.canvas.menuState);
		c.choose("Change Password");
		c.fill("Password", "alice1");
		c.fill("New Password", "alice2");
		c.focus("Update");
		c.fire();
		assertTrue(c.dialog(20).contains("Your password has been changed."));
		assertEquals("alice2", server.account("alice").password);
		assertEquals("alice2", SessionThread.savedSignIn[1]);
		c.soft("Continue");
		assertEquals(26, c.canvas.menuState);
		c.soft("Back");
		c.soft("Back");
		c.menu("Invite Friend");
		c.fill("Mobile Number", "61400000055");
		c.fill("Your name", "Alice");
		c.focus("Invite Friend");
		c.fire();
		assertTrue(c.dialog(20).contains("An invitation was sent to 61400000055."));
	}
}
