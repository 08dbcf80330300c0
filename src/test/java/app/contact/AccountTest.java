package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AccountTest {

    // Balance (901/902) on the My Balance form; transfer (909), voucher (903/5) and card
    // (903/3 over HTTPS) are declined and shown as errors.
    @Test
    public void balanceAndDeclinedPayments() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("My Account");
        c.choose("My Balance");
        c.waitScreen(20);
        assertEquals("Your balance is AUD 0.00.", ChatCanvas.balanceText);
        assertEquals("Your balance is AUD 0.00.", c.form().getLabel(0));
        c.button("Transfer credit");
        c.waitScreen(38);
        c.field("Recipient username", "bob");
        c.field(ChatCanvas.amountLabel, "5");
        assertEquals(TextField.NUMERIC, c.lastBox.getConstraints() & TextField.CONSTRAINT_MASK); // digits only, as the parse needs
        c.button("Submit");
        c.waitSub(21);
        assertEquals(" Transfer declined: your balance is AUD 0.00.", c.dialogText());
        c.command(c.canvas.cmdBack);
        c.command(c.canvas.cmdBack);
        c.button("Recharge");
        c.button("Voucher/Prepaid Card");
        c.waitScreen(27);
        c.field("Number", "123");
        c.button("Recharge");
        c.waitSub(21);
        assertTrue(c.dialogText().startsWith(" The voucher 123 is not valid."));
        c.command(c.canvas.cmdBack);
        c.command(c.canvas.cmdBack);
        c.button("Credit Card");
        c.waitScreen(29);
        c.field("Name on Card", "Alice");
        c.field("Credit Card Number", "4111111111111111");
        c.field("Expiry Date (MMYY)", "1230");
        c.field("Verification N0. (CVN)", "123");
        c.button("Recharge AUD$10");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(21);
        assertTrue(c.dialogText(), c.dialogText().contains("credit card payment"));
    }

    // Change password (908) and invite a friend (900).
    @Test
    public void changePasswordAndInviteFriend() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("My Account");
        c.choose("Change Password");
        c.waitScreen(5);
        c.field("Password", "alice1");
        c.field("New Password", "alice2");
        c.button("Update");
        c.waitSub(20);
        assertEquals("alice2", c.server.account("alice").password);
        assertEquals("alice2", LoginSettings.savedCredentials[1]);
        c.command(c.canvas.cmdContinue);
        c.waitSub(26);
        c.command(c.canvas.cmdBack);
        c.choose("Invite Friend");
        c.waitScreen(23);
        c.field("Mobile Number", "61400000007");
        c.field("Your name", "Alice");
        c.button("Invite Friend");
        c.waitSub(20);
        assertEquals(" An invitation was sent to 61400000007.", c.dialogText());
    }
}
