package app.contact;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.ChatServer;

public class ActivationTest {

    private Client signInCarol() throws Exception {
        ChatServer server = Client.server();
        Client c = new Client(server);
        c.button("TCP");
        c.waitScreen(43);
        c.button("Login");
        c.signIn("carol", "carol1");
        c.waitScreen(41);
        return c;
    }

    // An account not activated is asked for its code after sign-in (204), then the roster.
    @Test
    public void enterCodeActivatesTheAccount() throws Exception {
        Client c = signInCarol();
        c.button("Enter Code");
        c.type(c.server.account("carol").activationCode);
        c.waitSub(20);
        assertTrue(c.server.account("carol").activated);
        assertTrue(ChatCanvas.authenticated);
        c.command(c.canvas.cmdContinue);
        c.waitScreen(10);
    }

    // Resend code (205) comes back to the activation form; remind me later goes to the roster.
    @Test
    public void resendCodeThenRemindMeLater() throws Exception {
        Client c = signInCarol();
        c.button("Resend Code");
        c.waitScreen(40);
        c.button("Continue");
        c.waitScreen(41);
        c.button("Remind me later");
        c.waitScreen(10);
    }
}
