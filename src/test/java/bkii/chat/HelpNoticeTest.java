package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

/** Help texts (7, 6), a server notice (push 5), connection lost (301) back to sign-in. */
public class HelpNoticeTest extends ServerCase {

	@Test
	public void helpNoticeAndConnectionLost() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Make Call");
		phone.waitAt(17, 0);
		phone.press("Help?");
		phone.waitAt(18, 0);
		assertEquals("Make a call", phone.screen.popupForm.getItemLabel(0));
		phone.command("Close");
		phone.waitAt(17, 0);
		phone.command("Back");
		phone.waitAt(10, 10);
		phone.command("Back");
		phone.waitAt(10, 0);
		server.notice("The server restarts at midnight.");
		phone.waitAt(10, 20);
		assertTrue(phone.dialogText().contains("The server restarts at midnight."));
		phone.command("Continue");
		phone.waitAt(10, 0);
		server.stop();
		phone.waitAt(10, 21);
		assertTrue(phone.dialogText().contains("Connection to server is lost."));
		phone.command("Back");
		phone.waitAt(15, 0);
		assertTrue(Emulator.waitFor(() -> ContactList2.getGroups().isEmpty(), Phone.WAIT));
	}
}
