package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest {

    // 200/201/202/203/400 -> groups, contacts, 403 -> roster; the login is kept in "SignIn".
    @Test
    public void signInDownloadsTheRosterAndKeepsTheLogin() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        assertTrue(Client.row("Friends") > 0);
        assertTrue(Client.row("Work") > 0);
        assertTrue(Client.row("bob") > Client.row("Friends"));
        assertTrue(Client.row("carol") > Client.row("Work"));
        c.paint();
        // started again, the MIDlet opens the login form with the saved user and password
        Client again = new Client(c.server, false);
        again.waitScreen(15);
        FormScreen f = again.form();
        assertEquals("alice", f.getText(1));
        assertEquals("alice1", f.getText(4));
    }

    // A wrong password: the server's error after 200/202 is shown and Back stays on the login form.
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        Client c = new Client(Client.server());
        c.button("TCP");
        c.waitScreen(43);
        c.button("Login");
        c.signIn("alice", "nope");
        c.waitSub(21);
        assertEquals(" Invalid username or password.", c.dialogText());
        c.command(c.canvas.cmdBack);
        assertEquals(15, ChatCanvas.screenId);
        assertEquals(0, c.canvas.subState);
    }
}
