package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;
import stubserver.Account;

public class SettingsExitTest {

    // Save Password and Sound switch their stored settings; the current connection and
    // About are shown.
    @Test
    public void settings() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Settings");
        c.choose("Save Password");
        assertEquals(0, ChatCanvas.readSetting(1));
        c.choose("Sound");
        assertEquals(2, ChatCanvas.readSetting(2));
        c.choose("About");
        c.waitScreen(1);
        c.paint();
        c.fire();
        c.waitSub(3);
        // without Save Password the next start leaves the password out
        Client again = new Client(c.server, false);
        again.waitScreen(15);
        assertEquals(null, again.form().getText(4));
    }

    // Exit sends 300 and ends the MIDlet on the reply.
    @Test
    public void exitSignsOut() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Exit");
        assertTrue(Emulator.waitFor(() -> c.server.account("alice").presence == Account.OFFLINE, Client.WAIT));
    }
}
