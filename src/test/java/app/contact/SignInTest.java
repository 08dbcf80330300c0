package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.contact.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class SignInTest {

    @Test
    public void signInDownloadsTheRoster() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        assertTrue(Client.row("Friends") > 0);
        assertTrue(Client.row("Work") > 0);
        assertTrue(Client.row("bob") > 0);
        assertTrue(Client.row("carol") > 0);
        assertEquals("alice", LoginSettings.savedCredentials[0]);
        c.paint();
    }
}
