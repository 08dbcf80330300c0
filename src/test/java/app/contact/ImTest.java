package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

public class ImTest {

    // Other IM -> MSN: add the account (905/906, 907), sign in (206, push 207), sign out
    // (302), remove the account (907 with empty details).
    @Test
    public void addSignInSignOutRemove() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Other IM");
        c.choose("MSN");
        c.waitSub(24);
        c.choose("Add/Edit IM");
        c.waitScreen(22);
        c.field("Username", "alice@mail.example");
        c.field("Password", "msnpw");
        c.button("Save");
        c.waitSub(24);
        assertEquals("alice@mail.example", c.server.account("alice").imDetails.get(15));
        c.choose("Sign In");
        c.waitSub(0);
        assertTrue(Emulator.waitFor(() -> ChatCanvas.msnEnabled, Client.WAIT));
        c.menuOn("Chat Rooms");
        c.choose("Other IM");
        c.choose("MSN");
        c.choose("Sign Out");
        c.waitSub(21); // the server's notice that MSN is signed out
        c.command(c.canvas.cmdBack);
        c.menuOn("Chat Rooms");
        c.choose("Other IM");
        c.choose("MSN");
        c.choose("Remove IM");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(24);
        assertFalse(c.server.account("alice").imDetails.containsKey(15));
        assertFalse(ChatCanvas.msnAutoLogin);
    }
}
