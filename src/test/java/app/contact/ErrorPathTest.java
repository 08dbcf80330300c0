package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

public class ErrorPathTest {

    // Connection lost (301 when the socket closes): the error dialog goes back to the login form.
    @Test
    public void connectionLostGoesBackToSignIn() throws Exception {
        Client c = Client.signedIn("alice", "alice1");
        c.server.stop();
        c.waitSub(21);
        assertTrue(c.dialogText(), c.dialogText().contains("Connection to server is lost."));
        c.command(c.canvas.cmdBack);
        assertEquals(15, ChatCanvas.screenId);
        assertEquals(-1, Client.row("bob"));
    }

    // A reply carries the request's sequence number; one with another number is not taken for it.
    @Test
    public void replyWithAnotherSequenceIsIgnored() throws Exception {
        ServerSocket fake = new ServerSocket(0);
        Emulator.start();
        Emulator.manualServer(fake.getLocalPort());
        Client c = new Client(Client.server(), false);
        c.button("TCP");
        Socket s = fake.accept();
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        Packet test = Packet.read(in);
        assertEquals(2, test.type);
        Packet wrong = new Packet(3, 0);
        wrong.seq = test.seq + 5;
        out.write(wrong.toBytes());
        Thread.sleep(500);
        assertEquals(23, c.canvas.subState);
        Packet right = new Packet(3, 0);
        right.seq = test.seq;
        out.write(right.toBytes());
        c.waitScreen(43);
        fake.close();
    }
}
