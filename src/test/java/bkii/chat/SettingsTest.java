package bkii.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings: save password, sound, current connection, about. */
public class SettingsTest extends ServerCase {

	@Test
	public void toggleSettingsAndShowAbout() throws Exception {
		Phone phone = signedIn("alice", "alice1");
		phone.menu("Settings");
		phone.waitAt(10, 3);
		assertEquals("TCP", phone.hint("Current Conn."));
		assertEquals("ON", phone.hint("Sound"));
		phone.choose("Sound");
		assertEquals("OFF", phone.hint("Sound"));
		assertEquals(2, MessengerScreen.readSetting(2));
		phone.choose("Save Password");
		assertEquals("OFF", phone.hint("Save Password"));
		assertEquals(0, MessengerScreen.readSetting(1));
		phone.choose("About mig33");
		phone.waitAt(1, 0);
		assertEquals("Ver: 1.0", phone.screen.popupForm.getItemLabel(0));
		phone.command("Close");
		phone.waitAt(10, 3);
	}
}
