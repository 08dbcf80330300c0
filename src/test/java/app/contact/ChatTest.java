package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

public class ChatTest {

    // FIRE on a contact opens its tab; Write sends 500; a 500 from the contact lands in the
    // tab, which blinks while another tab is shown, until it is selected again.
    @Test
    public void privateChatSendsAndReceives() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        Client.Peer bob = new Client.Peer(c.server, "bob", "bob1");
        for (int i = 0; i < 10 && !"bob".equals(Client.rowName()); i++) c.key(Canvas.DOWN);
        c.fire();
        assertEquals(6, ChatCanvas.screenId);
        c.fire();
        c.type("hello bob");
        assertEquals("hello bob", bob.expect(500).str(8));
        assertEquals("alice -> bob (type 1, net 1): hello bob", c.server.delivered.get(0).toString());
        c.key(Canvas.LEFT);
        assertEquals(10, ChatCanvas.screenId);
        bob.send(new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 1).put(4, "alice").put(8, "hi alice"));
        assertTrue(Emulator.waitFor(() -> c.canvas.animating, Client.WAIT));
        assertEquals(1, c.canvas.busyCount);
        c.paint();
        c.key(Canvas.RIGHT);
        assertEquals(6, ChatCanvas.screenId);
        assertEquals(0, c.canvas.busyCount);
        c.paint();
    }
}
