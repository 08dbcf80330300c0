package bkii.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Set own presence (600). */
public class PresenceTest extends ServerCase {

	@Test
	public void setAway() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Set Presence");
		phone.choose("Away");
		phone.waitAt(10, 0);
		assertEquals(4, server.account("alice").presence);
	}
}
