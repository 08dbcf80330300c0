package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emulator;

public class HelpTest {

    // Help? on a form asks for the topic's text (7 -> 6) and shows it until Close; a server
    // notice (push 5) is shown as an Info dialog.
    @Test
    public void helpTextAndServerNotice() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Open Chat Rooms");
        c.waitSub(7);
        c.choose("Create Room");
        c.waitScreen(11);
        c.button("Help?");
        c.waitScreen(12);
        assertEquals(12, c.form().type);
        c.paint();
        c.fire();
        assertEquals(11, ChatCanvas.screenId);
        c.command(c.canvas.cmdBack);
        c.waitSub(7);
        c.command(c.canvas.cmdBack);
        c.command(c.canvas.cmdBack);
        c.server.notice("Maintenance at noon.");
        assertTrue(Emulator.waitFor(() -> ChatCanvas.infoMessage != null, Client.WAIT));
        c.paint();
        assertEquals(20, c.canvas.subState);
        assertEquals(" Maintenance at noon.", c.dialogText());
        c.command(c.canvas.cmdContinue);
        assertEquals(0, c.canvas.subState);
    }
}
