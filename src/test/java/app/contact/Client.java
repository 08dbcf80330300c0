package app.contact;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import app.contact.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.ChatServer;
import stubserver.Packet;

/** Drives group 2's MIDlet in a test the way a user does: keys, soft commands and TextBox input. */
final class Client {
    static final long WAIT = 30000;
    final ChatServer server;
    final Main main;
    final ChatCanvas canvas;
    final Object paintLock;

    /** The stand-in server with alice (activated, contacts bob and carol), bob, carol (not activated) and three rooms. */
    static ChatServer server() throws Exception {
        ChatServer s = new ChatServer(0, -1);
        s.load(new java.io.File("stubs/accounts.txt"));
        s.load(new java.io.File("stubs/help.txt"));
        s.start();
        return s;
    }

    /** Starts the MIDlet pointed at the server, as the first-run Manual choice leaves it. */
    Client(ChatServer server) throws Exception {
        this(server, true);
    }

    Client(ChatServer server, boolean fresh) throws Exception {
        this.server = server;
        if (fresh) {
            Emulator.start();
            Emulator.manualServer(server.getTcpPort());
        }
        main = new Main();
        assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof ChatCanvas, WAIT));
        Emulator.canvas = canvas = (ChatCanvas) Emulator.current(main);
        paintLock = Emulator.paintLock(main);
    }

    static Client signedIn(String user, String password) throws Exception {
        return signedIn(server(), user, password);
    }

    /** First start: TCP on the connection type screen, then Login, then sign in. */
    static Client signedIn(ChatServer server, String user, String password) throws Exception {
        Client c = new Client(server);
        c.button("TCP");
        c.waitScreen(43);
        c.button("Login");
        c.signIn(user, password);
        c.waitScreen(10);
        c.waitSub(0);
        return c;
    }

    void signIn(String user, String password) throws Exception {
        field("Username", user);
        field("Password", password);
        button("Login");
    }

    void paint() {
        synchronized (paintLock) {
            Emulator.paint(() -> canvas.paint(Image.createImage(176, 176).getGraphics()));
        }
    }

    void key(int gameKey) {
        synchronized (paintLock) { canvas.handleKey(canvas.getKeyCode(gameKey)); }
    }

    void fire() {
        key(Canvas.FIRE);
    }

    void command(Command c) {
        synchronized (paintLock) { canvas.commandAction(c, canvas); }
    }

    FormScreen form() {
        return canvas.form();
    }

    /** Moves the focus of the current form to the item with this caption. */
    private void focus(String caption, boolean field) {
        FormScreen f = form();
        for (int i = 0; i < 60 && !(caption.equals(f.getLabel(f.selected)) && (f.getItemType(f.selected) <= 1) == field); i++) {
            key(i < 30 ? Canvas.DOWN : Canvas.UP);
        }
        assertTrue("no " + caption + " on form " + f.type, caption.equals(f.getLabel(f.selected)));
    }

    void button(String caption) {
        focus(caption, false);
        fire();
    }

    /** Edits a field: FIRE opens the TextBox, the text is set and its Continue fired. */
    void field(String caption, String text) throws Exception {
        focus(caption, true);
        fire();
        type(text);
    }

    TextBox lastBox;

    /** Fills the TextBox shown (a new one, not the last one filled) and fires its Continue or Send. */
    void type(String text) throws Exception {
        assertTrue("no TextBox", Emulator.waitFor(() -> Emulator.current(main) instanceof TextBox && Emulator.current(main) != lastBox, WAIT));
        TextBox box = lastBox = (TextBox) Emulator.current(main);
        box.setString(text);
        synchronized (paintLock) { canvas.commandAction(box.getTitle().startsWith("Write") ? canvas.cmdSend : canvas.cmdContinue, box); }
        assertTrue(Emulator.waitFor(() -> Emulator.current(main) != box, WAIT));
    }

    /** Edits the first field of the form shown. */
    void firstField(String text) throws Exception {
        for (int i = 0; i < 10; i++) key(Canvas.UP);
        fire();
        type(text);
    }

    /** Chooses an item of the popup list shown. */
    void choose(String item) {
        ScrollList list = canvas.activeDialog();
        for (int i = 0; i < 40 && !item.equals(list.getItemText(list.selected)); i++) {
            key(Canvas.DOWN);
        }
        assertTrue("no " + item + " in " + list.title, item.equals(list.getItemText(list.selected)));
        command(canvas.cmdSelect);
    }

    /** Opens the roster menu on the row with this name (a contact's nickname or a group's name). */
    void menuOn(String row) {
        for (int i = 0; i < 40 && !row.equals(rowName()); i++) {
            key(Canvas.DOWN);
        }
        assertTrue("no row " + row, row.equals(rowName()));
        command(canvas.cmdMenu);
    }

    /** The name on the selected chat tab. */
    static String tabName(Client c) {
        ChatView v = c.canvas.panel.get(c.canvas.panel.selected);
        return v.type == 1 ? v.getName() : v.sender;
    }

    static String rowName() {
        Profile p = ContactTree.getItem(ContactTree.getCursor());
        return p.state == 0 ? p.avatarUrl : p.state == 1 ? p.nickname : "Chat Rooms";
    }

    static int row(String name) {
        for (int i = 0; i < ContactTree.getGroups().size() * 0 + 100; i++) {
            try {
                Profile p = ContactTree.getItem(i);
                if (name.equals(p.state == 0 ? p.avatarUrl : p.nickname)) return i;
            } catch (ArrayIndexOutOfBoundsException e) {
                return -1;
            }
        }
        return -1;
    }

    void waitScreen(int id) throws Exception {
        assertTrue("screen " + ChatCanvas.screenId + " sub " + canvas.subState + ", expected screen " + id + dialogText(),
                Emulator.waitFor(() -> ChatCanvas.screenId == id, WAIT));
    }

    void waitSub(int state) throws Exception {
        assertTrue("sub " + canvas.subState + ", expected " + state + dialogText(), Emulator.waitFor(() -> canvas.subState == state, WAIT));
    }

    /** The text of the dialog shown, one line per row. */
    String dialogText() {
        ScrollList d = canvas.activeDialog();
        StringBuilder b = new StringBuilder();
        for (int i = 0; d != null && i < d.getItemCount(); i++) b.append(' ').append(d.getItemText(i));
        return b.toString();
    }

    /** A second user of the server, signed in over a plain socket. */
    static final class Peer {
        final Socket socket;
        final List<Packet> received = new ArrayList<Packet>();
        private int seq = 100;

        Peer(ChatServer server, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", server.getTcpPort());
            Thread reader = new Thread(() -> {
                try {
                    InputStream in = socket.getInputStream();
                    Packet p;
                    while ((p = Packet.read(in)) != null) synchronized (received) { received.add(p); }
                } catch (IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(new Packet(200, 0).putShort(1, 1).putByte(2, 1).putShort(3, 100).put(5, user).putInt(9, 1));
            Packet challenge = expect(201);
            send(new Packet(202, 0).putInt(1, (challenge.str(1) + password.toLowerCase()).hashCode()));
            expect(203);
            send(new Packet(400, 0));
            expect(403);
        }

        void send(Packet p) throws IOException {
            p.seq = ++seq;
            socket.getOutputStream().write(p.toBytes());
        }

        /** Waits for a message (500) with this text. */
        boolean gotMessage(String text) throws Exception {
            return Emulator.waitFor(() -> {
                synchronized (received) {
                    for (Packet p : received) if (p.type == 500 && text.equals(p.str(8))) return true;
                }
                return false;
            }, WAIT);
        }

        Packet expect(int type) throws Exception {
            Packet[] found = new Packet[1];
            assertTrue("peer got no " + type, Emulator.waitFor(() -> {
                synchronized (received) {
                    for (Packet p : received) if (p.type == type) { found[0] = p; received.remove(p); return true; }
                }
                return false;
            }, WAIT));
            return found[0];
        }
    }
}
