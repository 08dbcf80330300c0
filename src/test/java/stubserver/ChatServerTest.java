// Tests of the stand-in for the chat gateway that can't be had here: the rules the client depends on.
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChatServerTest {
    private ChatServer server;
    private int seq;

    @Before
    public void start() throws IOException {
        server = new ChatServer(0, 0);
        server.addAccount("alice", "Secret", "61400000001", true);
        server.addAccount("bob", "bob1", "61400000002", true);
        server.addContact(server.account("bob"), "alice", null);
        server.addRoom("Lobby", 25);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Socket connect() throws IOException {
        Socket s = new Socket("127.0.0.1", server.getTcpPort());
        s.setSoTimeout(5000);
        return s;
    }

    private Packet send(Socket s, Packet p) throws IOException {
        p.seq = ++seq;
        s.getOutputStream().write(p.toBytes());
        return p;
    }

    /** Reads packets until one of the given type arrives (pushes in between are skipped). */
    private Packet expect(Socket s, int type) throws IOException {
        while (true) {
            Packet p = Packet.read(s.getInputStream());
            assertNotNull("connection closed before " + type, p);
            if (p.type == type) return p;
        }
    }

    /** The client's handshake: 200 → 201 challenge → 202 hash → reply (203 or 0). */
    private Packet signIn(Socket s, String user, String password) throws IOException {
        send(s, new Packet(200, 0).putShort(1, 1).putByte(2, 1).putShort(3, 100).put(5, user).putInt(9, 1));
        Packet challenge = expect(s, 201);
        Packet p = send(s, new Packet(202, 0).putInt(1, (challenge.str(1) + password.toLowerCase()).hashCode()));
        Packet r = Packet.read(s.getInputStream());
        assertEquals(p.seq, r.seq);
        return r;
    }

    @Test
    public void handshakeChecksTheChallengeHash() throws IOException {
        Socket a = connect();
        Packet ok = signIn(a, "alice", "SECRET"); // the client hashes the lower-cased password
        assertEquals(203, ok.type);
        assertEquals(Integer.valueOf(1), ok.b(2));
        assertNotNull(ok.b(6));
        Socket b = connect();
        Packet refused = signIn(b, "alice", "wrong");
        assertEquals(0, refused.type);
        assertNotNull(refused.str(2));
        Packet unknown = send(b, new Packet(200, 0).put(5, "nobody"));
        Packet r = expect(b, 0);
        assertEquals(unknown.seq, r.seq);
    }

    @Test
    public void everyReplyEchoesTheRequestSequence() throws IOException {
        Socket a = connect();
        Packet ping = send(a, new Packet(2, 0));
        assertEquals(ping.seq, expect(a, 3).seq);
        signIn(a, "alice", "secret");
        Packet roster = send(a, new Packet(400, 0));
        assertEquals(roster.seq, expect(a, 403).seq);
        Packet balance = send(a, new Packet(901, 0));
        assertEquals(balance.seq, expect(a, 902).seq);
        Packet bad = send(a, new Packet(500, 0).putByte(1, 1).putByte(3, 1).put(4, "nobody").put(8, "hi"));
        assertEquals(bad.seq, expect(a, 0).seq);
    }

    @Test
    public void messageIsDeliveredBetweenTwoSessions() throws IOException {
        Socket a = connect(), b = connect();
        signIn(a, "alice", "secret");
        signIn(b, "bob", "bob1");
        Packet msg = send(a, new Packet(500, 0).putByte(1, 1).put(2, "alice").putByte(3, 1).put(4, "bob")
                .putShort(6, 1).put(8, "hello bob"));
        assertEquals(msg.seq, expect(a, 1).seq);
        Packet in = expect(b, 500);
        assertEquals("alice", in.str(2));
        assertEquals("hello bob", in.str(8));
        assertEquals(server.account("bob").contactFor("alice").id, in.i(5).intValue());
    }

    @Test
    public void roomMembersGetEachOthersMessages() throws IOException {
        Socket a = connect(), b = connect();
        signIn(a, "alice", "secret");
        signIn(b, "bob", "bob1");
        send(a, new Packet(703, 0).put(1, "Lobby"));
        assertEquals(1, expect(a, 1).type);
        assertEquals("Lobby", expect(a, 500).str(4)); // the line that opens the room tab
        send(b, new Packet(703, 0).put(1, "Lobby"));
        expect(b, 1);
        send(b, new Packet(707, 0).put(1, "Lobby"));
        assertEquals("alice;bob;", expect(b, 708).str(2));
        send(b, new Packet(500, 0).putByte(1, 1).put(2, "bob").putByte(3, 3).put(4, "Lobby").put(8, "hi room"));
        Packet in;
        do {
            in = expect(a, 500);
        } while (!"bob".equals(in.str(2)));
        assertEquals(Integer.valueOf(3), in.b(3));
        assertEquals("hi room", in.str(8));
    }

    @Test
    public void newAccountHasAGroupInItsRoster() throws IOException {
        Socket c = connect();
        send(c, new Packet(100, 0).putByte(1, 1).put(2, "dave").put(3, "pw").put(4, "61400000009"));
        expect(c, 1);
        assertTrue(!server.account("dave").activated);
        assertEquals(203, signIn(c, "dave", "pw").type);
        Packet roster = send(c, new Packet(400, 0));
        Packet first = Packet.read(c.getInputStream());
        assertEquals(401, first.type);
        assertEquals(roster.seq, first.seq);
        assertNotNull(first.str(2));
        expect(c, 403);
    }
}
