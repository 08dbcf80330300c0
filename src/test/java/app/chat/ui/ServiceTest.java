package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Other IM, my account, help, notices, connection lost, settings and exit, as alice. */
public class ServiceTest {
	private Client c;

	@Before
	public void setUp() throws Exception {
		c = Client.start();
		c.signIn("alice", "alice1");
	}

	@After
	public void tearDown() throws Exception {
		c.stop();
	}

	@Test
	public void otherImSetupSignInSignOutAndRemove() throws Exception {
		c.press("Menu");
		c.choose("Other IM");
		c.choose("MSN");
		c.choose("Add/Edit IM");
		c.waitScreen(22);
		c.edit("Username", "Me@Mail.example");
		c.edit("Password", "secret");
		c.button("Save");
		c.waitDialog(24);
		assertEquals("me@mail.example", c.server.account("alice").imDetails.get(15));
		c.choose("Sign In");
		assertTrue(c.waitFor(() -> MainCanvas.msnEnabled && c.canvas.uiState == 0));
		c.press("Menu");
		c.choose("Other IM");
		c.choose("MSN");
		c.choose("Sign Out");
		assertEquals("Signed out of MSN.", c.waitDialog(21));
		c.press("Back");
		c.press("Menu");
		c.choose("Other IM");
		c.choose("MSN");
		c.choose("Remove IM");
		c.waitDialog(22);
		c.press("Continue");
		c.waitDialog(24);
		assertNull(c.server.account("alice").imDetails.get(15));
	}

	@Test
	public void balanceTransferVoucherAndCardAreDeclinedByTheServer() throws Exception {
		c.press("Menu");
		c.choose("My Account");
		c.choose("My Balance");
		c.waitScreen(20);
		assertEquals("Your balance is AUD 0.00.", MainCanvas.lastStatus);
		c.button("Transfer credit");
		c.waitScreen(38);
		c.button("Submit");
		assertEquals("Recipient username is required.", c.waitDialog(21));
		c.press("Back");
		c.edit("Recipient username", "bob");
		c.edit(MainCanvas.amountLabel, "5");
		c.button("Submit");
		assertTrue(c.waitDialog(21).startsWith("Transfer declined"));
		c.press("Back");
		c.press("Back");
		c.waitScreen(20);
		c.button("Recharge");
		c.waitScreen(25);
		c.button("Voucher/Prepaid Card");
		c.edit("Number", "12345");
		c.button("Recharge");
		assertTrue(c.waitDialog(21).startsWith("The voucher 12345 is not valid."));
		c.press("Back");
		c.press("Back");
		c.waitScreen(25);
		c.button("Credit Card");
		c.edit("Name on Card", "Alice");
		c.edit("Credit Card Number", "4111111111111111");
		c.edit("Expiry Date (MMYY)", "1230");
		c.edit("Verification N0. (CVN)", "123");
		c.button("Recharge AUD$10");
		assertEquals("You are about to recharge AUD$10 through credit card.", c.waitDialog(22));
		c.press("Continue");
		assertTrue(c.waitDialog(21).endsWith("Please go to the website for credit card payment."));
	}

	@Test
	public void changePasswordAndInviteAFriend() throws Exception {
		c.press("Menu");
		c.choose("My Account");
		c.choose("Change Password");
		c.waitScreen(5);
		c.edit("Password", "alice1");
		c.edit("New Password", "alice2");
		c.button("Update");
		assertEquals("Your password has been changed.", c.waitDialog(20));
		assertEquals("alice2", c.server.account("alice").password);
		assertEquals("alice2", ServerConnectionThread.credentials[1]);
		c.press("Continue");
		c.waitDialog(26);
		c.press("Back");
		c.waitDialog(10);
		c.choose("Invite Friend");
		c.waitScreen(23);
		c.edit("Mobile Number", "61400000007");
		c.edit("Your name", "Alice");
		c.button("Invite Friend");
		assertEquals("An invitation was sent to 61400000007.", c.waitDialog(20));
	}

	@Test
	public void helpTextAndServerNotice() throws Exception {
		c.key(49);
		c.press("Menu");
		c.choose("Open Chat Rooms");
		c.waitDialog(7);
		c.choose("Create Room");
		c.waitScreen(11);
		c.button("Help?");
		c.waitScreen(12);
		assertEquals("Create a chat room", c.canvas.popupForm.getItemLabel(0));
		c.press("Close");
		c.waitScreen(11);
		c.server.notice("Maintenance tonight.");
		assertEquals("Maintenance tonight.", c.waitDialog(20));
	}

	@Test
	public void connectionLostGoesBackToSignIn() throws Exception {
		c.stop();
		assertEquals("Connection to server is lost. Please reconnect.", c.popupText());
		c.press("Back");
		c.waitScreen(15);
		assertEquals(1, ContactList2.getCount());
	}

	@Test
	public void settingsToggleAndAbout() throws Exception {
		c.press("Menu");
		c.choose("Settings");
		c.choose("Save Password");
		assertEquals(0, MainCanvas.readSetting(1));
		c.choose("Sound");
		assertEquals(2, MainCanvas.readSetting(2));
		assertTrue(c.menu().isMarked(3));
		c.chooseAt(4);
		c.waitScreen(1);
		c.press("Close");
		assertEquals(3, c.canvas.uiState);
	}

	@Test
	public void exitSignsOut() throws Exception {
		c.press("Menu");
		c.choose("Exit");
		assertTrue(c.waitFor(() -> c.server.account("alice").presence == 99));
	}
}
