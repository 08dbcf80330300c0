package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Send SMS (500 network 2) and make a call (800, two steps) from an activated account. */
public class SmsCallTest extends ServerCase {

	@Test
	public void smsAndCall() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		Peer bob = new Peer(server.getTcpPort(), "bob", "bob1");
		phone.menu("Send SMS");
		phone.type("see you at 8");
		phone.type("61400000002");
		phone.waitAt(10, 0);
		assertEquals("61400000001", bob.awaitMessage("see you at 8").str(2));
		phone.menu("Make Call");
		phone.waitAt(17, 0);
		phone.enter("Destination Number", "61400000002");
		phone.press("Call Now");
		phone.waitAt(17, 22);
		assertTrue(phone.dialogText().contains("Call 61400000002 from 61400000001?"));
		phone.command("Continue");
		phone.waitAt(10, 20);
		assertTrue(phone.dialogText().contains("Your call is being connected."));
	}
}
