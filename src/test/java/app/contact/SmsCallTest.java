package app.contact;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmsCallTest {

    // Send SMS (500 network 2) asks for the text, then the number.
    @Test
    public void sendSms() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        c.menuOn("Chat Rooms");
        c.choose("Send SMS");
        c.type("sms to bob");
        c.type("61400000002");
        c.waitSub(0);
        assertEquals("sms to bob", bob.expect(500).str(8));
        assertEquals(2, c.server.delivered.get(0).network);
    }

    // Make Call (800) asks the server, confirms, then places the call.
    @Test
    public void makeCallInTwoSteps() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.menuOn("Chat Rooms");
        c.choose("Make Call");
        c.waitScreen(17);
        c.field("Destination Number", "61400000002");
        c.button("Call Now");
        c.waitSub(22);
        c.command(c.canvas.cmdContinue);
        c.waitSub(20);
        assertEquals(" Your call is being connected. Please wait for your phone to ring.", c.dialogText());
    }

    // Calls and SMS need an activated account: the confirm dialog leads to the activation form.
    @Test
    public void smsNeedsActivation() throws Exception {
        Client c = new Client(Client.server());
        c.button("TCP");
        c.waitScreen(43);
        c.button("Login");
        c.signIn("carol", "carol1");
        c.waitScreen(41);
        c.button("Remind me later");
        c.waitScreen(10);
        c.menuOn("Chat Rooms");
        c.choose("Send SMS");
        c.waitSub(22);
        assertEquals(" You need to authenticate your account first.", c.dialogText());
        c.command(c.canvas.cmdContinue);
        c.waitScreen(41);
    }
}
