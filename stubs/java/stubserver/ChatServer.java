// Stand-in for the chat gateway that can't be had here: a small local server for the client's tests and demos.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in chat server: the client's packets over TCP (a plain packet stream) and over HTTP
 * (POST bodies, GET/empty polls, sessions told apart by the path handed out in 201). All state is
 * in memory. Usage: {@code ChatServer tcpPort [httpPort] [dataFile] [--notice=text]}; lines typed
 * on stdin are pushed to every signed-in session as a server notice (5).
 */
public final class ChatServer {
    /** Accounts by lower-cased username. */
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Rooms by lower-cased name. */
    public final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    public final Map<String, Set<String>> groupChats = new LinkedHashMap<String, Set<String>>();
    /** Every message the server delivered (private, SMS, room and group chat), in order. */
    public final List<Delivery> delivered = Collections.synchronizedList(new ArrayList<Delivery>());
    /** Help texts (7 → 6) by topic id. */
    public final Map<Integer, String> help = new LinkedHashMap<Integer, String>();
    /** A notice pushed (5) to each session when it signs in, or null. */
    public String standingNotice;

    private static final int[] IM_KEYS = {14, 16, 18};
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>(); // by HTTP path
    private final List<Session> tcpSessions = new ArrayList<Session>();
    private final Random random = new Random();
    private int nextId = 1, nextGroupChat = 1, nextSession = 1;
    private int tcpPort, httpPort;
    private ServerSocket serverSocket;
    private HttpServer http;
    private volatile boolean running;

    public static final class Room {
        public final String name;
        public final int max;
        public final Set<String> members = new LinkedHashSet<String>();
        public final Set<String> admins = new LinkedHashSet<String>();

        Room(String name, int max) {
            this.name = name;
            this.max = max;
        }
    }

    public static final class Delivery {
        /** chatType 1 private, 2 group chat, 3 room; network 1 own, 2 SMS. */
        public final String from, to, text;
        public final int chatType, network;

        Delivery(String from, String to, int chatType, int network, String text) {
            this.from = from;
            this.to = to;
            this.chatType = chatType;
            this.network = network;
            this.text = text;
        }

        public String toString() {
            return from + " -> " + to + " (type " + chatType + ", net " + network + "): " + text;
        }
    }

    /** One connection (TCP) or one signed-in HTTP session. */
    final class Session {
        final OutputStream out;                       // TCP, or null for HTTP
        final List<byte[]> queue = new ArrayList<byte[]>(); // HTTP: packets waiting for the next response
        final String label;
        Account account;
        String user, challenge, path;
        int lastSeq;
        long lastSeen = System.currentTimeMillis();

        Session(OutputStream out, String label) {
            this.out = out;
            this.label = label;
        }

        void send(Packet p) {
            log("> " + name(), p);
            byte[] bytes = p.toBytes();
            if (out == null) {
                queue.add(bytes);
                return;
            }
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                log("! " + name() + " write failed: " + e);
            }
        }

        void reply(Packet req, Packet p) {
            p.seq = req.seq;
            send(p);
        }

        /** A push gets a positive sequence far from the client's next request number. */
        void push(Packet p) {
            p.seq = (lastSeq + 16000) % 32767 + 1;
            send(p);
        }

        String name() {
            return account != null ? label + "/" + account.username : label;
        }
    }

    public ChatServer(int tcpPort, int httpPort) {
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void start() throws IOException {
        running = true;
        serverSocket = new ServerSocket(tcpPort);
        tcpPort = serverSocket.getLocalPort();
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
        if (httpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(httpPort), 20);
            httpPort = http.getAddress().getPort();
            http.createContext("/", this::handleHttp);
            http.start();
        }
        Thread sweeper = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    expireHttpSessions();
                }
            }
        }, "stub-sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
        log("stand-in chat server: TCP port " + tcpPort + (http != null ? ", HTTP port " + httpPort : ""));
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
        if (http != null) http.stop(0);
        synchronized (this) {
            for (Session s : new ArrayList<Session>(tcpSessions)) {
                try {
                    s.out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- data

    /** Adds an account (activated or not); it starts with one group, "Friends". */
    public synchronized Account addAccount(String user, String password, String mobile, boolean activated) {
        Account a = new Account(user, password, mobile);
        a.activated = activated;
        a.activationCode = String.valueOf(1000 + random.nextInt(9000));
        a.groups.add(new Account.Group(nextId++, "Friends"));
        accounts.put(user.toLowerCase(), a);
        if (!activated) log("activation code for " + user + ": " + a.activationCode);
        return a;
    }

    /** Adds a contact of this server's user {@code user} to {@code owner}'s roster. */
    public synchronized Account.Contact addContact(Account owner, String user, String groupName) {
        Account.Group g = owner.groups.get(0);
        if (groupName != null) {
            g = null;
            for (Account.Group x : owner.groups) if (x.name.equalsIgnoreCase(groupName)) g = x;
            if (g == null) owner.groups.add(g = new Account.Group(nextId++, groupName));
        }
        Account.Contact c = new Account.Contact(nextId++, g.id);
        c.username = user;
        c.displayName = user;
        owner.contacts.add(c);
        return c;
    }

    public synchronized Room addRoom(String name, int max) {
        Room r = new Room(name, max);
        rooms.put(name.toLowerCase(), r);
        return r;
    }

    /**
     * Reads a data file of lines {@code account USER PASSWORD MOBILE [activated]},
     * {@code contact OWNER USER [GROUP]}, {@code room NAME [MAX]}, {@code help ID TEXT} ("\n" = new line).
     */
    public synchronized void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            String[] all = line.trim().split("\\s+");
            if (w[0].equals("account") && all.length >= 4) {
                addAccount(all[1], all[2], all[3], all.length > 4 && all[4].equals("activated"));
            } else if (w[0].equals("contact") && all.length >= 3 && account(all[1]) != null) {
                addContact(account(all[1]), all[2], all.length > 3 ? all[3] : null);
            } else if (w[0].equals("room") && all.length >= 2) {
                addRoom(all[1], all.length > 2 ? Integer.parseInt(all[2]) : 25);
            } else if (w[0].equals("help") && w.length == 3) {
                help.put(Integer.valueOf(w[1]), w[2].replace("\\n", "\n"));
            }
        }
        log("loaded " + file + ": " + accounts.size() + " accounts, " + rooms.size() + " rooms, " + help.size() + " help texts");
    }

    public synchronized Account account(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    /** Pushes server notice 5 to every signed-in session. */
    public synchronized void notice(String text) {
        log("notice: " + text);
        for (Session s : allSessions()) if (s.account != null) s.push(new Packet(5, 0).put(2, text));
    }

    // ---------------------------------------------------------------- transports

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serveTcp(socket);
                }
            }, "stub-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serveTcp(Socket socket) {
        Session s = null;
        try {
            InputStream in = socket.getInputStream();
            synchronized (this) {
                s = new Session(socket.getOutputStream(), "tcp" + nextSession++);
                tcpSessions.add(s);
            }
            log("+ " + s.label + " connected from " + socket.getRemoteSocketAddress());
            Packet p;
            while ((p = Packet.read(in)) != null) {
                synchronized (this) {
                    handle(s, p);
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (s != null) {
                synchronized (this) {
                    tcpSessions.remove(s);
                    log("- " + s.name() + " disconnected");
                    signOut(s);
                }
            }
        }
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/")) path = path.substring(1);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        synchronized (this) {
            Session s = path.isEmpty() ? new Session(null, "http" + nextSession++) : sessions.get(path);
            if (s == null) {
                Packet lost = new Packet(301, 0).put(1, "Your session has expired. Please sign in again.");
                log("> http " + path, lost);
                response.write(lost.toBytes());
            } else {
                s.lastSeen = System.currentTimeMillis();
                InputStream in = new java.io.ByteArrayInputStream(body);
                Packet p;
                while ((p = Packet.read(in)) != null) handle(s, p);
                for (byte[] b : s.queue) response.write(b);
                s.queue.clear();
            }
        }
        byte[] bytes = response.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private synchronized void expireHttpSessions() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (now - s.lastSeen > 90000) {
                log("- " + s.name() + " HTTP session expired");
                sessions.remove(s.path);
                signOut(s);
            }
        }
    }

    private List<Session> allSessions() {
        List<Session> all = new ArrayList<Session>(tcpSessions);
        all.addAll(sessions.values());
        return all;
    }

    /** The signed-in session of a user, or null. */
    private Session online(String user) {
        if (user == null) return null;
        for (Session s : allSessions()) if (s.account != null && s.account.username.equalsIgnoreCase(user)) return s;
        return null;
    }

    // ---------------------------------------------------------------- requests

    private static Packet ok(String text) {
        Packet p = new Packet(1, 0);
        return text == null ? p : p.put(1, text);
    }

    private static Packet error(String text) {
        return new Packet(0, 0).put(2, text);
    }

    private void handle(Session s, Packet req) {
        log("< " + s.name(), req);
        s.lastSeq = req.seq;
        int t = req.type;
        if (s.account == null && t != 2 && t != 7 && t != 100 && t != 200 && t != 202 && t != 904 && t != 300) {
            s.reply(req, error("Please sign in first."));
            return;
        }
        Account me = s.account;
        switch (t) {
            case 2: // keep-alive / connection test
                s.reply(req, new Packet(3, 0));
                break;
            case 7: {
                Integer topic = req.i(1);
                String text = topic == null ? null : help.get(topic);
                s.reply(req, new Packet(6, 0).put(1, text != null ? text : "No help is available on this topic."));
                break;
            }
            case 100: register(s, req); break;
            case 200: signInStart(s, req); break;
            case 202: signInFinish(s, req); break;
            case 204:
                if (me.activationCode.equals(req.str(1))) {
                    me.activated = true;
                    s.reply(req, ok("Your account is now activated."));
                } else {
                    s.reply(req, error("The activation code is not correct."));
                }
                break;
            case 205:
                if (req.str(1) != null && !req.str(1).isEmpty()) me.mobile = req.str(1);
                me.activationCode = String.valueOf(1000 + random.nextInt(9000));
                log("activation code for " + me.username + ": " + me.activationCode + " (sent to " + me.mobile + ")");
                s.reply(req, ok("A new activation code was sent to " + me.mobile + "."));
                break;
            case 300:
                s.reply(req, ok("Goodbye."));
                signOut(s);
                break;
            case 400: roster(s, req); break;
            case 405: addContact(s, req); break;
            case 406: {
                Account.Contact c = me.contact(intOr(req.i(1), -1));
                if (c == null) {
                    s.reply(req, error("No such contact."));
                } else {
                    me.contacts.remove(c);
                    s.reply(req, ok(null));
                }
                break;
            }
            case 407: editContact(s, req); break;
            case 408: {
                Account.Group g = new Account.Group(nextId++, or(req.str(2), "Group"));
                me.groups.add(g);
                s.reply(req, new Packet(401, 0).putInt(1, g.id).put(2, g.name));
                break;
            }
            case 409: {
                Account.Group g = me.group(intOr(req.i(1), -1));
                boolean used = false;
                for (Account.Contact c : me.contacts) used |= g != null && c.groupId == g.id;
                if (g == null || used || me.groups.size() < 2) {
                    s.reply(req, error("Only an empty group can be deleted, and one group must remain."));
                } else {
                    me.groups.remove(g);
                    s.reply(req, ok(null));
                }
                break;
            }
            case 410: {
                Account.Group g = me.group(intOr(req.i(1), -1));
                if (g == null) {
                    s.reply(req, error("No such group."));
                } else {
                    g.name = or(req.str(2), g.name);
                    s.reply(req, ok(null));
                }
                break;
            }
            case 411: {
                Account.Contact c = me.contact(intOr(req.i(1), -1));
                Account.Group g = me.group(intOr(req.i(2), -1));
                if (c == null || g == null) {
                    s.reply(req, error("No such contact or group."));
                } else {
                    c.groupId = g.id;
                    s.reply(req, ok(null));
                }
                break;
            }
            case 413: allowRequest(s, req); break;
            case 414:
                me.pendingRequests.remove(req.str(1));
                s.reply(req, ok(null));
                break;
            case 415: {
                StringBuilder list = new StringBuilder();
                for (String b : me.blocked) list.append(b).append(';');
                s.reply(req, new Packet(416, 0).put(2, list.toString()));
                break;
            }
            case 417: {
                String user = or(req.str(1), "");
                if (intOr(req.b(2), 2) == 2) me.blocked.add(user);
                else me.blocked.remove(user);
                s.reply(req, ok(null));
                pushPresence(me); // the blocked user now sees this account offline (or back)
                break;
            }
            case 500: message(s, req); break;
            case 600:
                me.presence = intOr(req.b(1), Account.ONLINE);
                s.reply(req, ok(null));
                pushPresence(me);
                break;
            case 700: roomList(s, req); break;
            case 703: joinRoom(s, req, req.str(1)); break;
            case 704: {
                Room r = rooms.get(lower(req.str(1)));
                if (r != null && r.members.remove(me.username)) roomInfo(r, me.username + " has left the room.");
                s.reply(req, ok(null));
                break;
            }
            case 705: {
                String name = or(req.str(1), "").trim();
                if (name.isEmpty() || rooms.containsKey(name.toLowerCase())) {
                    s.reply(req, error("A chat room with this name already exists."));
                } else {
                    addRoom(name, 25).admins.add(me.username);
                    joinRoom(s, req, name);
                }
                break;
            }
            case 706: kick(s, req); break;
            case 707: {
                Room r = rooms.get(lower(req.str(1)));
                if (r == null) s.reply(req, error("No such chat room."));
                else s.reply(req, memberList(708, r.members, r.admins));
                break;
            }
            case 751: startGroupChat(s, req); break;
            case 752: {
                Set<String> gc = groupChats.get(req.str(1));
                if (gc == null || !gc.contains(me.username)) {
                    s.reply(req, error("You are not in this group chat."));
                } else {
                    s.reply(req, ok(null));
                    inviteToGroupChat(me, req.str(1), req.str(2));
                }
                break;
            }
            case 753: {
                Set<String> gc = groupChats.get(req.str(1));
                if (gc != null && gc.remove(me.username)) groupInfo(req.str(1), me.username + " has left the group chat.");
                s.reply(req, ok(null));
                break;
            }
            case 754: {
                Set<String> gc = groupChats.get(req.str(1));
                if (gc == null) s.reply(req, error("No such group chat."));
                else s.reply(req, memberList(755, gc, Collections.<String>emptySet()));
                break;
            }
            case 206: {
                int net = intOr(req.b(1), 2);
                s.reply(req, ok(null));
                s.push(new Packet(207, 0).putByte(1, net).putByte(2, 1).put(3, "Signed in to " + imName(net) + "."));
                break;
            }
            case 302: {
                int net = intOr(req.b(1), 2);
                s.reply(req, ok(null));
                s.push(new Packet(207, 0).putByte(1, net).putByte(2, 0).put(3, "Signed out of " + imName(net) + "."));
                break;
            }
            case 905: {
                Packet p = new Packet(906, 0);
                for (Map.Entry<Integer, String> e : me.imDetails.entrySet()) p.put(e.getKey(), e.getValue());
                s.reply(req, p);
                break;
            }
            case 907:
                for (int k : new int[] {15, 16, 18, 19, 21, 22}) {
                    String v = req.str(k);
                    if (v == null) continue;
                    if (v.isEmpty()) me.imDetails.remove(k);
                    else me.imDetails.put(k, v);
                }
                s.reply(req, ok(null));
                break;
            case 800:
                if (intOr(req.b(4), 0) == 1) {
                    s.reply(req, ok("Call " + req.str(2) + " from " + req.str(1) + "? We will ring " + req.str(1) + " first."));
                } else {
                    log("call from " + req.str(1) + " to " + req.str(2));
                    s.reply(req, ok("Your call is being connected. Please wait for your phone to ring."));
                }
                break;
            case 900:
                log("invite sent to " + req.str(1) + " from " + req.str(2));
                s.reply(req, ok("An invitation was sent to " + req.str(1) + "."));
                break;
            case 901:
                s.reply(req, new Packet(902, 0).put(1, "Your balance is AUD 0.00."));
                break;
            case 903:
                s.reply(req, error(intOr(req.b(2), 0) == 5
                        ? "The voucher " + or(req.str(9), "") + " is not valid. Your account was not recharged."
                        : "Payment declined. Your account was not recharged."));
                break;
            case 904: {
                Account a = null;
                for (Account x : accounts.values()) if (x.mobile != null && x.mobile.equals(req.str(2))) a = x;
                if (a != null) log("forgot details: " + a.username + " / " + a.password + " sent to " + a.mobile);
                s.reply(req, ok("Your details have been sent to " + req.str(2) + "."));
                break;
            }
            case 908:
                if (me.password.equalsIgnoreCase(or(req.str(1), "")) && req.str(2) != null && !req.str(2).isEmpty()) {
                    me.password = req.str(2);
                    s.reply(req, ok("Your password has been changed."));
                } else {
                    s.reply(req, error("The old password is not correct."));
                }
                break;
            case 909:
                s.reply(req, error("Transfer declined: your balance is AUD 0.00."));
                break;
            default:
                s.reply(req, error("This request (" + t + ") is not supported here."));
        }
    }

    private void register(Session s, Packet req) {
        String user = or(req.str(2), "").trim(), pass = or(req.str(3), ""), mobile = or(req.str(4), "");
        if (user.isEmpty() || pass.isEmpty()) {
            s.reply(req, error("Please enter a username and a password."));
        } else if (account(user) != null) {
            s.reply(req, error("The username " + user + " is already taken."));
        } else {
            addAccount(user, pass, mobile, false);
            s.reply(req, ok("Registration successful. Your activation code was sent to " + mobile + "."));
        }
    }

    private void signInStart(Session s, Packet req) {
        s.user = req.str(5);
        if (account(s.user) == null) { // a 0 to 200 makes the client drop the connection and show the text
            log("sign-in refused: no user " + s.user);
            s.reply(req, error("Invalid username or password."));
            return;
        }
        s.challenge = String.valueOf(100000 + random.nextInt(900000));
        if (s.out == null) {
            s.path = "session/" + Integer.toHexString(random.nextInt()) + nextSession++;
            sessions.put(s.path, s);
        } else {
            s.path = "session/tcp";
        }
        s.reply(req, new Packet(201, 0).put(1, s.challenge).put(2, s.path));
    }

    private void signInFinish(Session s, Packet req) {
        Account a = account(s.user);
        Integer hash = req.i(1);
        if (a == null || s.challenge == null || hash == null
                || hash.intValue() != (s.challenge + a.password.toLowerCase()).hashCode()) {
            log("sign-in refused for " + s.user);
            s.reply(req, error("Invalid username or password."));
            if (s.out == null) sessions.remove(s.path);
            return;
        }
        Session old = online(a.username);
        if (old != null && old != s) {
            old.push(new Packet(301, 0).put(1, "You signed in from another device."));
            signOut(old);
        }
        s.account = a;
        s.challenge = null;
        a.presence = Account.ONLINE;
        Packet p = new Packet(203, 0).put(1, or(a.mobile, "")).putByte(2, a.activated ? 1 : 0)
                .putByte(6, a.imDetails.containsKey(15) ? 1 : 0)
                .putByte(7, a.imDetails.containsKey(21) ? 1 : 0)
                .putByte(8, a.imDetails.containsKey(18) ? 1 : 0)
                .put(11, "AUD").put(12, "Payments are not available on this test server.");
        s.reply(req, p);
        pushPresence(a);
    }

    private void roster(Session s, Packet req) {
        Account me = s.account;
        if (me.groups.isEmpty()) me.groups.add(new Account.Group(nextId++, "Friends"));
        for (Account.Group g : me.groups) s.reply(req, new Packet(401, 0).putInt(1, g.id).put(2, g.name));
        for (Account.Contact c : me.contacts) s.reply(req, contactPacket(me, c));
        s.reply(req, new Packet(403, 0));
        for (String from : me.pendingRequests) s.push(new Packet(412, 0).put(1, from));
        if (standingNotice != null) s.push(new Packet(5, 0).put(2, standingNotice));
    }

    /** 402 for one contact, with the presence its owner may see. */
    private Packet contactPacket(Account owner, Account.Contact c) {
        Packet p = new Packet(402, 0).putInt(1, c.id).putInt(2, c.groupId).put(3, or(c.displayName, ""));
        if (c.mobile != null) p.put(8, c.mobile);
        if (c.username != null) p.put(12, c.username).putByte(13, presenceSeenBy(owner, account(c.username)));
        for (Map.Entry<Integer, String> e : c.imIds.entrySet()) p.put(e.getKey(), e.getValue()).putByte(e.getKey() + 1, Account.OFFLINE);
        return p;
    }

    private int presenceSeenBy(Account watcher, Account a) {
        if (a == null || online(a.username) == null || a.blocked.contains(watcher.username)) return Account.OFFLINE;
        return a.presence;
    }

    /** Push 404 to every signed-in account that lists {@code a}. */
    private void pushPresence(Account a) {
        for (Session w : allSessions()) {
            if (w.account == null || w.account == a) continue;
            Account.Contact c = w.account.contactFor(a.username);
            if (c != null) w.push(new Packet(404, 0).putInt(1, c.id).putByte(2, presenceSeenBy(w.account, a)));
        }
    }

    private void signOut(Session s) {
        Account a = s.account;
        if (a == null) return;
        s.account = null;
        if (s.path != null && s.out == null) sessions.remove(s.path);
        if (online(a.username) != null) return; // still signed in elsewhere
        a.presence = Account.OFFLINE;
        pushPresence(a);
        for (Room r : rooms.values()) if (r.members.remove(a.username)) roomInfo(r, a.username + " has left the room.");
        for (Map.Entry<String, Set<String>> gc : groupChats.entrySet()) {
            if (gc.getValue().remove(a.username)) groupInfo(gc.getKey(), a.username + " has left the group chat.");
        }
    }

    private void addContact(Session s, Packet req) {
        Account me = s.account;
        Account.Group g = me.group(intOr(req.i(2), -1));
        Account.Contact c = new Account.Contact(nextId++, (g != null ? g : me.groups.get(0)).id);
        c.displayName = req.str(3);
        c.mobile = req.str(8);
        for (int k : IM_KEYS) if (req.str(k) != null) c.imIds.put(k, req.str(k));
        c.shareMobile = intOr(req.b(24), 0) != 0;
        String user = req.str(12);
        Account target = null;
        if (user != null) {
            target = account(user);
            if (target == null) {
                s.reply(req, error("There is no user called " + user + "."));
                return;
            }
            if (target == me || me.contactFor(user) != null) {
                s.reply(req, error(user + " is already in your contact list."));
                return;
            }
            c.username = target.username;
        }
        if (c.displayName == null) c.displayName = or(c.username, or(c.mobile, c.imIds.isEmpty() ? "?" : c.imIds.values().iterator().next()));
        me.contacts.add(c);
        s.reply(req, contactPacket(me, c));
        if (target != null && target.contactFor(me.username) == null && !target.blocked.contains(me.username)) {
            Session ts = online(target.username);
            if (ts != null) ts.push(new Packet(412, 0).put(1, me.username));
            target.pendingRequests.add(me.username);
        }
    }

    private void editContact(Session s, Packet req) {
        Account me = s.account;
        Account.Contact c = me.contact(intOr(req.i(1), -1));
        if (c == null) {
            s.reply(req, error("No such contact."));
            return;
        }
        if (me.group(intOr(req.i(2), -1)) != null) c.groupId = req.i(2);
        if (req.str(3) != null) c.displayName = req.str(3);
        if (req.str(8) != null) c.mobile = req.str(8);
        if (req.str(12) != null) c.username = req.str(12);
        for (int k : IM_KEYS) if (req.str(k) != null) c.imIds.put(k, req.str(k));
        s.reply(req, contactPacket(me, c));
    }

    private void allowRequest(Session s, Packet req) {
        Account me = s.account;
        String user = or(req.str(1), "");
        me.pendingRequests.remove(user);
        Account other = account(user);
        Account.Contact c = me.contactFor(user);
        if (other != null && c == null && intOr(req.b(2), 0) != 0) {
            Account.Group g = me.group(intOr(req.i(3), -1));
            c = new Account.Contact(nextId++, (g != null ? g : me.groups.get(0)).id);
            c.username = other.username;
            c.displayName = other.username;
            c.shareMobile = intOr(req.b(4), 0) != 0;
            me.contacts.add(c);
        }
        s.reply(req, c != null ? contactPacket(me, c) : ok(null));
    }

    private void message(Session s, Packet req) {
        Account me = s.account;
        int net = intOr(req.b(1), 1), type = intOr(req.b(3), 1);
        String to = or(req.str(4), ""), text = or(req.str(8), "");
        if (net == 2) { // SMS: delivered when the number is a signed-in account's mobile
            for (Session t : allSessions()) {
                if (t.account != null && !to.isEmpty() && to.equals(t.account.mobile)) {
                    delivered.add(new Delivery(me.username, t.account.username, 1, 2, text));
                    t.push(new Packet(500, 0).putByte(1, 2).put(2, or(me.mobile, me.username)).putByte(3, 1).put(4, to).put(8, text));
                }
            }
            log("SMS from " + me.mobile + " to " + to + ": " + text);
            s.reply(req, ok("Your SMS was sent to " + to + "."));
        } else if (type == 3) {
            Room r = rooms.get(to.toLowerCase());
            if (r == null || !r.members.contains(me.username)) {
                s.reply(req, error("You are not in the chat room " + to + "."));
                return;
            }
            s.reply(req, ok(null));
            for (String m : r.members) {
                if (m.equals(me.username)) continue;
                delivered.add(new Delivery(me.username, r.name + ":" + m, 3, 1, text));
                pushTo(m, new Packet(500, 0).putByte(1, 1).put(2, me.username).putByte(3, 3).put(4, r.name).put(8, text));
            }
        } else if (type == 2) {
            Set<String> gc = groupChats.get(to);
            if (gc == null || !gc.contains(me.username)) {
                s.reply(req, error("You are not in this group chat."));
                return;
            }
            s.reply(req, ok(null));
            for (String m : gc) {
                if (m.equals(me.username)) continue;
                delivered.add(new Delivery(me.username, to + ":" + m, 2, 1, text));
                pushTo(m, new Packet(500, 0).putByte(1, 1).put(2, me.username).putByte(3, 2).put(4, to).put(8, text));
            }
        } else if (net != 1) { // other IM networks have no contacts here
            s.reply(req, error("You are not signed in to " + imName(net) + "."));
        } else {
            Account target = account(to);
            Session ts = online(to);
            if (target == null) {
                s.reply(req, error("There is no user called " + to + "."));
            } else if (ts == null) {
                s.reply(req, error(target.username + " is offline."));
            } else {
                s.reply(req, ok(null));
                if (target.blocked.contains(me.username)) {
                    log("message from " + me.username + " dropped: blocked by " + target.username);
                    return;
                }
                Packet p = new Packet(500, 0).putByte(1, 1).put(2, me.username).putByte(3, 1).put(4, target.username).put(8, text);
                Account.Contact c = target.contactFor(me.username);
                if (c != null) p.putInt(5, c.id);
                delivered.add(new Delivery(me.username, target.username, 1, 1, text));
                ts.push(p);
            }
        }
    }

    private void pushTo(String user, Packet p) {
        Session s = online(user);
        if (s != null) s.push(p);
    }

    private void roomList(Session s, Packet req) {
        List<Room> found = new ArrayList<Room>();
        String recent = req.str(3), query = req.str(1);
        int pages = 1;
        if (recent != null && !recent.replace(";", "").isEmpty()) { // no recent rooms yet: the first page of all rooms
            for (String n : recent.split(";")) if (rooms.containsKey(n.toLowerCase()) && !n.isEmpty()) found.add(rooms.get(n.toLowerCase()));
        }
        // no recent rooms (a first visit): offer the first page of all rooms, so the list never starts on its separator
        if (recent == null || found.isEmpty()) {
            List<Room> all = new ArrayList<Room>();
            for (Room r : rooms.values()) {
                if (query == null || r.name.toLowerCase().contains(query.toLowerCase())) all.add(r);
            }
            final int size = 5;
            pages = Math.max(1, (all.size() + size - 1) / size);
            int page = Math.min(Math.max(intOr(req.b(2), 1), 1), pages);
            found = all.subList((page - 1) * size, Math.min(all.size(), page * size));
        }
        for (Room r : found) s.reply(req, new Packet(701, 0).put(1, r.name).putInt(3, r.max).putInt(4, r.members.size()));
        s.reply(req, new Packet(702, 0).putByte(1, pages));
    }

    private void joinRoom(Session s, Packet req, String name) {
        Room r = rooms.get(lower(name));
        String me = s.account.username;
        if (r == null) {
            s.reply(req, error("There is no chat room called " + name + "."));
        } else if (!r.members.contains(me) && r.members.size() >= r.max) {
            s.reply(req, error("The chat room " + r.name + " is full."));
        } else {
            s.reply(req, ok(null));
            boolean entered = r.members.add(me);
            // the client opens the room tab on the first room message
            s.push(new Packet(500, 0).putByte(1, 1).put(2, r.name).putByte(3, 3).put(4, r.name)
                    .put(8, "Welcome to " + r.name + ". " + r.members.size() + " user(s) here."));
            if (entered) roomInfo(r, me + " has entered the room.", me);
        }
    }

    private void kick(Session s, Packet req) {
        String a = req.str(1), b = req.str(2);
        Room r = rooms.get(lower(a));
        String user = b;
        if (r == null) { // the groups disagree on the field order; accept either
            r = rooms.get(lower(b));
            user = a;
        }
        if (r == null) {
            s.reply(req, error("No such chat room."));
        } else if (!r.admins.contains(s.account.username)) {
            s.reply(req, error("Only the room's admins can kick users."));
        } else if (!r.members.remove(user)) {
            s.reply(req, error(user + " is not in the room."));
        } else {
            s.reply(req, ok(null));
            pushTo(user, new Packet(500, 0).putByte(1, 1).put(2, r.name).putByte(3, 3).put(4, r.name).put(8, "You were kicked from " + r.name + "."));
            roomInfo(r, user + " was kicked by " + s.account.username + ".");
        }
    }

    /** A room line from the room itself (the client shows sender == room as info). */
    private void roomInfo(Room r, String text) {
        roomInfo(r, text, null);
    }

    private void roomInfo(Room r, String text, String except) {
        for (String m : r.members) if (!m.equals(except)) pushTo(m, new Packet(500, 0).putByte(1, 1).put(2, r.name).putByte(3, 3).put(4, r.name).put(8, text));
    }

    private void groupInfo(String id, String text) {
        Set<String> gc = groupChats.get(id);
        if (gc != null) for (String m : gc) pushTo(m, new Packet(500, 0).putByte(1, 1).put(2, id).putByte(3, 2).put(4, id).put(8, text));
    }

    private static Packet memberList(int type, Set<String> members, Set<String> admins) {
        StringBuilder users = new StringBuilder(), adm = new StringBuilder();
        for (String m : members) users.append(m).append(';');
        for (String m : admins) adm.append(m).append(';');
        return new Packet(type, 0).put(2, users.toString()).put(3, adm.toString());
    }

    private void startGroupChat(Session s, Packet req) {
        String me = s.account.username, partner = req.str(1), invitee = req.str(2);
        if (account(partner) == null || online(invitee) == null) {
            s.reply(req, error(invitee + " must be online to join a group chat."));
            return;
        }
        String id = "groupchat" + nextGroupChat++;
        Set<String> members = new LinkedHashSet<String>();
        members.add(me);
        members.add(account(partner).username);
        groupChats.put(id, members);
        s.reply(req, new Packet(750, 0).put(1, id));
        pushTo(partner, new Packet(750, 0).put(1, id).put(2, me)); // turns the partner's tab with me into the group chat
        inviteToGroupChat(s.account, id, invitee);
    }

    private void inviteToGroupChat(Account from, String id, String invitee) {
        Account a = account(invitee);
        if (a == null || online(invitee) == null) return;
        groupChats.get(id).add(a.username);
        pushTo(a.username, new Packet(750, 0).put(1, id).put(2, from.username));
        groupInfo(id, from.username + " invited " + a.username + " to the group chat.");
    }

    // ---------------------------------------------------------------- helpers

    private static String imName(int net) {
        return net == 2 ? "MSN" : net == 3 ? "AIM" : net == 4 ? "Yahoo!" : "IM network " + net;
    }

    private static int intOr(Integer v, int d) {
        return v == null ? d : v.intValue();
    }

    private static String or(String v, String d) {
        return v == null ? d : v;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static void log(String who, Packet p) {
        System.out.println(who + " " + p);
    }

    public static void main(String[] args) throws IOException {
        List<String> pos = new ArrayList<String>();
        String notice = null;
        for (String a : args) {
            if (a.startsWith("--notice=")) notice = a.substring(9);
            else pos.add(a);
        }
        if (pos.isEmpty()) {
            System.err.println("usage: ChatServer tcpPort [httpPort] [dataFile] [--notice=text]");
            System.exit(2);
        }
        ChatServer server = new ChatServer(Integer.parseInt(pos.get(0)), pos.size() > 1 ? Integer.parseInt(pos.get(1)) : 80);
        File data = new File(pos.size() > 2 ? pos.get(2) : "stubs/accounts.txt");
        if (data.exists()) server.load(data);
        else if (pos.size() > 2) throw new IOException("no data file " + data);
        File helpFile = new File(data.getAbsoluteFile().getParentFile(), "help.txt");
        if (helpFile.exists() && !helpFile.equals(data.getAbsoluteFile())) server.load(helpFile);
        server.standingNotice = notice;
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) server.notice(line.trim());
        }
        // stdin closed (e.g. started in the background): keep serving
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
