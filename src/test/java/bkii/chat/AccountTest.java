package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * My account: balance (901/902), change password (908), recharge by voucher and by card
 * (903, declined by the server or the missing secure connection), transfer credit (909, declined),
 * invite a friend (900).
 */
public class AccountTest extends ServerCase {

	@Test
	public void accountJobs() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Invite Friend");
		phone.waitAt(23, 0);
		phone.enter("Mobile Number", "61400000077");
		phone.enter("Your name", "Alice");
		phone.press("Invite Friend");
		phone.waitAt(10, 20);
		assertTrue(phone.dialogText().contains("An invitation was sent to 61400000077."));
		phone.command("Continue");
		phone.menu("My Account");
		phone.choose("Change Password");
		phone.waitAt(5, 0);
		phone.enter("Password", "alice1");
		phone.press("Update");
		phone.waitAt(5, 21);
		assertTrue(phone.dialogText().contains("New Password is required."));
		phone.command("Back");
		phone.enter("New Password", "alice2");
		phone.press("Update");
		phone.waitAt(10, 20);
		assertEquals("alice2", server.account("alice").password);
		assertEquals("alice2", LoginSettings.credentials[1]);
		phone.command("Continue");
		phone.waitAt(10, 26);
		phone.choose("My Balance");
		phone.waitAt(20, 0);
		assertTrue(phone.screen.currentForm.getItemLabel(0).startsWith("Your balance is"));
		phone.press("Transfer credit");
		phone.waitAt(38, 0);
		phone.enter("Recipient username", "bob");
		phone.enter("Amount (AUD)", "5");
		phone.press("Submit");
		phone.waitAt(38, 21);
		assertTrue(phone.dialogText().contains("Transfer declined"));
		phone.command("Back");
		phone.command("Back");
		phone.waitAt(20, 0);
		phone.press("Recharge");
		phone.waitAt(25, 0);
		phone.press("Voucher/Prepaid Card");
		phone.waitAt(27, 0);
		phone.enter("Number", "12345");
		phone.press("Recharge");
		phone.waitAt(27, 21);
		assertTrue(phone.dialogText().contains("The voucher 12345 is not valid."));
		phone.command("Back");
		phone.command("Back");
		phone.waitAt(25, 0);
		phone.press("Credit Card");
		phone.waitAt(29, 0);
		phone.enter("Name on Card", "Alice A");
		phone.enter("Credit Card Number", "4111111111111111");
		phone.enter("Expiry Date (MMYY)", "1230");
		phone.enter("Verification N0. (CVN)", "123");
		phone.press("Recharge AUD$10");
		phone.waitAt(29, 22);
		phone.command("Continue");
		phone.waitAt(29, 21);
		assertTrue(phone.dialogText().contains("We are unable to establish a secure connection to process the payment."));
	}
}
