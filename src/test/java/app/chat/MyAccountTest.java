package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Balance, transfer, recharge, password, invite a friend. */
public class MyAccountTest extends G1Test {

	@Test
	public void balanceThenTransferIsDeclinedByTheServer() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("My Account");
		c.choose("My Balance");
		c.waitScreen(20);
		assertEquals("Your balance is AUD 0.00.", c.canvas.form.getItemLabel(0));
		c.pick("Transfer credit");
		c.waitScreen(38);
		c.fill("Recipient username", "bob");
		c.fill("Amount (AUD)", "5");
		c.pick("Submit");
		c.waitState(21);
		assertEquals("Transfer declined: your balance is AUD 0.00.", c.menuText());
	}

	@Test
	public void voucherAndCardAreDeclined() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("My Account");
		c.choose("Recharge");
		c.waitScreen(25);
		c.pick("Voucher/Prepaid Card");
		c.waitScreen(27);
		c.fill("Number", "12345");
		c.pick("Recharge");
		c.waitState(21);
		assertEquals("The voucher 12345 is not valid. Your account was not recharged.", c.menuText());
		c.soft("Back");
		c.soft("Back");
		c.waitScreen(25);
		c.pick("Credit Card");
		c.waitScreen(29);
		c.fill("Name on Card", "Alice A");
		c.fill("Credit Card Number", "4111111111111111");
		c.fill("Expiry Date (MMYY)", "1230");
		c.fill("Verification N0. (CVN)", "123");
		c.pick("Recharge AUD$20");
		c.waitState(22);
		assertEquals("You are about to recharge AUD$20 through credit card.", c.menuText());
		c.soft("Continue");
		c.waitState(21);
		assertTrue(c.menuText(), c.menuText().contains("credit card payment"));
	}

	@Test
	public void voucherWithoutNumberIsRefused() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("My Account");
		c.choose("Recharge");
		c.waitScreen(25);
		c.pick("Voucher/Prepaid Card");
		c.waitScreen(27);
		c.pick("Recharge");
		assertEquals("Number is required.", c.menuText());
	}

	@Test
	public void changePasswordThenInviteFriend() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("My Account");
		c.choose("Change Password");
		c.waitScreen(5);
		c.fill("Password", "alice1");
		c.fill("New Password", "alice2");
		c.pick("Update");
		c.waitState(20);
		assertEquals("alice2", server.account("alice").password);
		assertEquals("alice2", ServerLink.credentials[1]);
		c.soft("Continue");
		c.waitIdle();
		c.soft("Back"); // back to the menu My Account was opened from
		c.waitState(10);
		c.choose("Invite Friend");
		c.waitScreen(23);
		c.fill("Mobile Number", "61400000055");
		c.fill("Your name", "Alice");
		c.pick("Invite Friend");
		c.waitState(20);
		assertEquals("An invitation was sent to 61400000055.", c.menuText());
	}
}
