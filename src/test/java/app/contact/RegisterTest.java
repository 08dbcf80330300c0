package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RegisterTest {

    // Registration (100) with the terms box ticked; Success goes to the login form.
    @Test
    public void registerCreatesTheAccount() throws Exception {
        Client c = new Client(Client.server());
        c.button("TCP");
        c.waitScreen(43);
        c.button("Registration");
        c.waitScreen(30);
        c.field("Username", "dave");
        c.field("Password", "dave1");
        c.field("Mobile Number", "61400000009");
        c.button("Submit");
        c.waitSub(20);
        assertNotNull(c.server.account("dave"));
        assertEquals("dave", LoginSettings.savedCredentials[0]);
        c.command(c.canvas.cmdContinue);
        c.waitScreen(15);
    }

    // The terms box is checked before anything is sent.
    @Test
    public void registrationNeedsTheTermsBox() throws Exception {
        Client c = new Client(Client.server());
        c.button("TCP");
        c.waitScreen(43);
        c.button("Registration");
        c.field("Username", "erin");
        c.field("Password", "erin1");
        c.field("Mobile Number", "61400000008");
        FormScreen f = c.form();
        for (int i = 0; i < f.itemCount(); i++) {
            if (f.getItemType(i) == 6) f.setChecked(i, false);
        }
        c.button("Submit");
        c.waitSub(21);
        assertEquals(" You must agree to the terms and conditions.", c.dialogText());
        assertNull(c.server.account("erin"));
    }

    // Forgot details (904) from the login form returns to it.
    @Test
    public void forgotDetailsSendsTheMobile() throws Exception {
        Client c = new Client(Client.server());
        c.button("TCP");
        c.waitScreen(43);
        c.button("Login");
        c.button("Forgot Details");
        c.waitScreen(14);
        c.field("Mobile Number", "61400000001");
        c.button("Continue");
        c.waitSub(0);
        c.waitScreen(15);
    }
}
