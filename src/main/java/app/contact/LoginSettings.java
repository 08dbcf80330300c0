/*
 * Runs one background thread that sends gateway requests one at a time and interprets the replies
 * that drive the chat UI. Each public send method builds a Packet of keyed TypedValue fields and
 * enqueues it. run takes packets in order, gives each a channel number, opens or reuses the
 * GatewayConnection through connect, sends the packet, and passes the replies to processResponses.
 * processResponses matches replies to the request in flight and updates ChatCanvas statics, the
 * ContactTree and the ContactPanel. run, processResponses and cancelPending coordinate through
 * this object's monitor and the responseReceived flag, while pendingPackets is guarded by its own
 * monitor; the sign-in pair lives in the static savedCredentials array and is mirrored to a record
 * store.
 */
package app.contact;

import app.contact.com.projectgoth.Roshan.Main;

import alerts.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Must be started once with start(), because only run drains pendingPackets; until then every send
 * method just queues.
 */
public final class LoginSettings extends Thread {
    /**
     * Created lazily by connect and set to null after a failed connect, a failed login request,
     * reply 301 or a successful gateway probe, so the next send builds a fresh one.
     */
    private GatewayConnection connection;
    private ChatCanvas appState;
    private Main midlet;
    private ContactPanel ui;
    private ContactTree contacts;
    /**
     * FIFO of packets waiting to be sent, and also the monitor that enqueue notifies to wake run
     * from its one-second wait.
     */
    private Vector pendingPackets = new Vector();
    /**
     * The request in flight. processResponses matches reply channels against its channel and
     * branches on its kind; it is null during an HTTP poll or after cancelPending, and then every
     * request-bound reply is ignored.
     */
    private Packet currentPacket = null;
    /**
     * Reset before each send and set once a reply settles the current request; if it is still
     * false when run's wait times out, run reports a lost connection.
     */
    private boolean responseReceived = false;
    /**
     * Set only when reply 403 ends the contact-list download; while true, run sends a poll or
     * keep-alive whenever it has been idle long enough.
     */
    private boolean loggedIn = false;
    /**
     * Set by reply 203 and cleared only by an error on the login request, reply 301 or
     * onDisconnect; onDisconnect tears down the connection only while it is true.
     */
    private boolean contactsDownloading = false;
    /**
     * Index 0 is the user name and index 1 the password, in the order loadCredentials reads them;
     * static, so every instance and every send method that stamps a sender shares it.
     */
    public static String[] savedCredentials = new String[2];

    /**
     * Only stores references; no connection is opened until run sends the first packet.
     */
    public LoginSettings(ChatCanvas parent, Main app, ContactTree contacts, ContactPanel ui) {
        appState = parent;
        midlet = app;
        this.ui = ui;
        this.contacts = contacts;
    }

    /**
     * Returns false only when a socket connect to an explicitly chosen gateway fails, and then
     * discards the connection so the next call starts over. In HTTP mode a connection object is
     * created but nothing is connected here.
     */
    private boolean connect() {
        // A socket-mode connection whose isAlive reports false is replaced rather than reused.
        if (connection == null || (Main.mode == Main.MODE_SOCKET && !connection.isAlive()))
            connection = new GatewayConnection(this);

        if (Main.mode == Main.MODE_SOCKET && !connection.isConnected()) {
            // Screen 13 connects to the host and port held in GatewayConnection.gatewayHost and
            // protocolVersion, with protocolVersion used as the port number.
            if (ChatCanvas.screenId == 13) {
                try {
                    connection.connect(new StringBuffer()
                        .append("socket://").append(GatewayConnection.gatewayHost)
                        .append(":").append(GatewayConnection.protocolVersion).toString());
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            } else if (ChatCanvas.readServerSetting(1) == null) {
                try {
                    connection.connect("socket://gateway.mig33.com:25");
                    GatewayConnection.gatewayHost = "gateway.mig33.com";
                    GatewayConnection.protocolVersion = "25";
                } catch (Exception e) {
                    // fall back to the second gateway port
                    connection.disconnect();
                    connection = null;
                    connection = new GatewayConnection(this);
                    try {
                        connection.connect("socket://gateway.mig33.com:9119");
                        GatewayConnection.gatewayHost = "gateway.mig33.com";
                        GatewayConnection.protocolVersion = "9119";
                    } catch (Exception e3) {
                        connection.disconnect();
                        // When both ports fail, Main.mode switches to HTTP and the method still
                        // returns true with an unconnected connection, so run carries on over
                        // HTTP. A failed login, reply 301 or onDisconnect later restores the mode
                        // from setting 10.
                        Main.mode = Main.MODE_HTTP;
                        connection = new GatewayConnection(this);
                    }
                }
            } else {
                // Otherwise the host and port saved in server settings 1 and 2 are used.
                try {
                    connection.connect(new StringBuffer()
                        .append("socket://").append(ChatCanvas.readServerSetting(1))
                        .append(":").append(ChatCanvas.readServerSetting(2)).toString());
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            }
        }

        // Also reached when the socket is already connected or the mode is HTTP.
        return true;
    }

    /**
     * Appends and wakes run if it is sleeping in pendingPackets.wait; packets go out strictly in
     * enqueue order.
     */
    private void enqueue(Packet pkt) {
        synchronized (pendingPackets) {
            pendingPackets.addElement(pkt);
            pendingPackets.notify();
        }
    }

    /**
     * Reads record 1 of the SignIn store into a fresh savedCredentials array and returns true only
     * when both strings were read. Any failure returns false, including a store that does not
     * exist yet, since it is opened without create.
     */
    public static boolean loadCredentials() {
        RecordStore record = null;
        // Replaced before reading, so a failed read leaves no entry from an earlier load.
        savedCredentials = new String[2];

        try {
            record = RecordStoreHelper.openStore("SignIn", false, -24, 2);
            // Record 1 must hold two writeUTF strings, user first and password second, exactly as
            // saveCredentials writes them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
            savedCredentials[0] = in.readUTF();
            savedCredentials[1] = in.readUTF();
            in.close();
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including when openStore threw and record is still null.
            ChatCanvas.closeStore(record);
        }

        return savedCredentials[0] != null && savedCredentials[1] != null;
    }

    /**
     * Replaces the stored pair by deleting the whole store and writing a single record. A new
     * record store numbers its first record 1, which is why loadCredentials can use getRecord(1).
     * Errors are swallowed, so callers reload with loadCredentials to see what was actually kept.
     */
    private static void saveCredentials(String username, String password) {
        RecordStore record = null;

        try {
            // Deleting first keeps exactly one record in the store; a failure, such as the store
            // not existing, is ignored.
            RecordStoreHelper.deleteStore("SignIn", -24, 2);
        } catch (RecordStoreException e) {
        }

        try {
            record = RecordStoreHelper.openStore("SignIn", true, -24, 2);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(username);
            out.writeUTF(password);
            out.close();
            byte[] bytes = baos.toByteArray();
            record.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            ChatCanvas.closeStore(record);
        }
    }

    /**
     * Generic packet carrying the text in field 1, for commands whose only argument is a string.
     */
    public final void sendCommandWithText(short command, String text) {
        Packet pkt = new Packet(command);
        TypedValue field = new TypedValue(1, text);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * The mobile number goes in field 2; a success reply opens screen 15.
     */
    public final void sendForgotDetails(String mobileNumber) {
        Packet pkt = new Packet((short) 904);
        TypedValue field = new TypedValue(2, mobileNumber);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * block true is encoded as byte 2 and false as byte 1 in field 2; the success reply only
     * resets subState.
     */
    public final void sendBlockUser(String username, boolean block) {
        Packet pkt = new Packet((short) 417);
        TypedValue field = new TypedValue(1, username);
        pkt.addField(field);
        field = new TypedValue(2, block ? (byte) 2 : (byte) 1);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * The room name goes in field 1 and the user in field 2, the reverse of the parameter order.
     */
    public final void sendRoomAction(String username, String roomName) {
        Packet pkt = new Packet((short) 706);
        TypedValue field = new TypedValue(1, roomName);
        pkt.addField(field);
        field = new TypedValue(2, username);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * A non-null groupChatId selects kind 752 keyed by that id; otherwise the packet is kind 751
     * keyed by partner. Reply 750 is tied to the request only when it was kind 751.
     */
    public final void sendGroupChatInvite(String partner, String invitee, String groupChatId) {
        Packet pkt;
        TypedValue field;

        if (groupChatId != null) {
            pkt = new Packet((short) 752);
            field = new TypedValue(1, groupChatId);
        } else {
            pkt = new Packet((short) 751);
            field = new TypedValue(1, partner);
        }

        pkt.addField(field);
        field = new TypedValue(2, invitee);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Stores the credentials and reloads them first, so savedCredentials[1] holds this password
     * when reply 201 asks for the challenge answer.
     */
    public final void sendLogin(String username, String password) {
        saveCredentials(username, password);
        loadCredentials();

        Packet pkt = new Packet((short) 200);
        TypedValue field = new TypedValue(1, (short) 1);
        pkt.addField(field);
        field = new TypedValue(2, (byte) 1);
        pkt.addField(field);
        // Field 3 is major*100+minor; for Main.version "3.12" that is 3*100+12 = 312. Main.version
        // must be digits, one dot, digits, or parseInt throws here before anything is queued.
        int version = (Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100)
                + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
        field = new TypedValue(3, (short) version);
        pkt.addField(field);
        field = new TypedValue(5, username);
        pkt.addField(field);
        field = new TypedValue(7, new StringBuffer().append("J2MEv").append(Main.version).append(" ").append("MIDP-1.0").toString());
        pkt.addField(field);
        String platform = null;
        // Any exception or null result from the property lookup is sent as Unknown.
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
        }

        field = new TypedValue(8, platform != null ? platform : "Unknown");
        pkt.addField(field);
        field = new TypedValue(9, 1);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * mode is sent as a byte in field 4. A success reply with mode 1 keeps source and destination
     * and asks for confirmation; any other mode shows a success notice.
     */
    public final void sendCallRequest(String source, String destination, int mode) {
        Packet pkt = new Packet((short) 800);
        TypedValue field = new TypedValue(1, source);
        pkt.addField(field);
        field = new TypedValue(2, destination);
        pkt.addField(field);
        field = new TypedValue(4, (byte) mode);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Sends only the non-null fields among 1, 12, 15, 16, 18, 19, 21 and 22 of appState.imAccount,
     * each under its own key. imAccount is the packet stored by reply 906 and must be set before
     * this call. The success reply reads fields 15, 18 and 21 back from this request to decide
     * which auto-login flags to set.
     */
    public final void sendAccountInfo() {
        Packet pkt = new Packet((short) 907);
        TypedValue field;

        if (appState.imAccount.getString(1) != null) {
            field = new TypedValue(1, appState.imAccount.getString(1));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(12) != null) {
            field = new TypedValue(12, appState.imAccount.getString(12));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(15) != null) {
            field = new TypedValue(15, appState.imAccount.getString(15));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(16) != null) {
            field = new TypedValue(16, appState.imAccount.getString(16));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(18) != null) {
            field = new TypedValue(18, appState.imAccount.getString(18));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(19) != null) {
            field = new TypedValue(19, appState.imAccount.getString(19));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(21) != null) {
            field = new TypedValue(21, appState.imAccount.getString(21));
            pkt.addField(field);
        }

        if (appState.imAccount.getString(22) != null) {
            field = new TypedValue(22, appState.imAccount.getString(22));
            pkt.addField(field);
        }

        enqueue(pkt);
    }

    /**
     * Every command carries the network byte; only command 206 adds the status and the showOffline
     * flag (1 or 0). A success reply to 206 drives the per-network sign-in chain in
     * processResponses.
     */
    public final void sendImCommand(short command, int network, int status, boolean showOffline) {
        Packet pkt = new Packet(command);
        TypedValue field = new TypedValue(1, (byte) network);
        pkt.addField(field);

        if (command == 206) {
            field = new TypedValue(2, (byte) status);
            pkt.addField(field);
            field = new TypedValue(3, showOffline ? (byte) 1 : (byte) 0);
            pkt.addField(field);
        }

        enqueue(pkt);
    }

    /**
     * Clears currentMenu so that reply 701 starts a new Chat Rooms list instead of appending to
     * the last one. Optional parts are left out when null, or when page is -1; page travels as a
     * byte, so only values up to 127 arrive unchanged. A non-null recentRooms makes 701 replies
     * collect in appState.chatRooms, and reply 702 then builds the full menu with More Rooms,
     * Search and Create Room.
     */
    public final void sendRoomListRequest(String query, int page, String recentRooms) {
        appState.currentMenu = null;
        Packet pkt = new Packet((short) 700);
        TypedValue field;

        if (query != null) {
            field = new TypedValue(1, query);
            pkt.addField(field);
        }

        if (page != -1) {
            field = new TypedValue(2, (byte) page);
            pkt.addField(field);
        }

        if (recentRooms != null) {
            field = new TypedValue(3, recentRooms);
            pkt.addField(field);
        }

        enqueue(pkt);
    }

    /**
     * The flags go as bytes 1 or 0 and groupId as an int. A success reply, either 1 or 402, drops
     * the oldest entry of appState.pendingRequests, which is where reply 412 queues incoming
     * requests.
     */
    public final void sendAcceptContactRequest(String username, boolean addContact, boolean shareMobile, int groupId) {
        Packet pkt = new Packet((short) 413);
        TypedValue field = new TypedValue(1, username);
        pkt.addField(field);
        field = new TypedValue(2, addContact ? (byte) 1 : (byte) 0);
        pkt.addField(field);
        field = new TypedValue(3, groupId);
        pkt.addField(field);
        field = new TypedValue(4, shareMobile ? (byte) 1 : (byte) 0);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * On success, reply 1 saves username and password from fields 2 and 3 of this very packet as
     * the stored credentials.
     */
    public final void sendRegistration(String username, String password, String mobileNumber) {
        Packet pkt = new Packet((short) 100);
        TypedValue field1 = new TypedValue(1, (byte) 1);
        pkt.addField(field1);
        TypedValue field2 = new TypedValue(2, username);
        pkt.addField(field2);
        TypedValue field3 = new TypedValue(3, password);
        pkt.addField(field3);
        TypedValue field4 = new TypedValue(4, mobileNumber);
        pkt.addField(field4);
        enqueue(pkt);
    }

    /**
     * The topic in field 1 is read back when reply 6 arrives and picks the help screen: topics 1
     * to 6, 16 and 17 open one, any other shows nothing.
     */
    public final void sendHelpRequest(int topic) {
        Packet pkt = new Packet((short) 7);
        TypedValue field = new TypedValue(1, topic);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * A packet with no fields, as used for kind 400 after reply 203.
     */
    public final void sendCommand(short command) {
        enqueue(new Packet(command));
    }

    /**
     * Only field 2, the new password, is used on success, where it is saved together with the
     * current user name.
     */
    public final void sendChangePassword(String oldPassword, String newPassword) {
        Packet pkt = new Packet((short) 908);
        TypedValue field = new TypedValue(1, oldPassword);
        pkt.addField(field);
        field = new TypedValue(2, newPassword);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Field 1 is always savedCredentials[0], so credentials must already be loaded. Type 3 adds
     * the card fields and parses securityCode and amount with Integer.parseInt, which throws
     * NumberFormatException for non-digit text before anything is queued. Type 4 adds an empty
     * field 8, type 5 adds the voucher in field 9, and any other type sends only fields 1 and 2.
     */
    public final void sendPaymentDetails(int paymentType, String cardNumber, String expiry, String amount, String securityCode, String cardName, String extra, String voucher) {
        Packet pkt = new Packet((short) 903);
        TypedValue field = new TypedValue(1, savedCredentials[0]);
        pkt.addField(field);
        field = new TypedValue(2, (byte) paymentType);
        pkt.addField(field);

        if (paymentType == 3) {
            field = new TypedValue(4, cardNumber);
            pkt.addField(field);
            field = new TypedValue(5, Integer.parseInt(securityCode));
            pkt.addField(field);
            field = new TypedValue(6, expiry);
            pkt.addField(field);
            field = new TypedValue(7, cardName);
            pkt.addField(field);
            field = new TypedValue(10, Integer.parseInt(amount));
            pkt.addField(field);
        } else if (paymentType == 4) {
            // The cast selects TypedValue's String constructor for the empty field.
            field = new TypedValue(8, (String) null);
            pkt.addField(field);
        } else if (paymentType == 5) {
            field = new TypedValue(9, voucher);
            pkt.addField(field);
        }

        enqueue(pkt);
    }

    public final void sendInvite(String inviteMobile, String inviteName) {
        Packet pkt = new Packet((short) 900);
        TypedValue field = new TypedValue(1, inviteMobile);
        pkt.addField(field);
        field = new TypedValue(2, inviteName);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * confirmFlag 1 makes the success reply open a Confirm dialog with the server text; any other
     * value shows a success notice and sets pendingAction 26.
     */
    public final void sendCreditTransfer(String username, int amount, int confirmFlag) {
        Packet pkt = new Packet((short) 909);
        TypedValue field = new TypedValue(1, username);
        pkt.addField(field);
        field = new TypedValue(2, amount);
        pkt.addField(field);
        field = new TypedValue(3, (byte) confirmFlag);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Format 2 sends ChatCanvas.callerNumber as the sender instead of the user name. A msgId of -1
     * omits field 5; when field 5 is present, an error reply for this request is attached to that
     * message id. Field 3 is fixed at 1 here, while sendMessageTo lets the caller set it.
     */
    public final void sendMessageWithId(short format, String callee, int msgId, String msg) {
        Packet pkt = new Packet((short) 500);
        TypedValue field = new TypedValue(1, (byte) format);
        pkt.addField(field);
        field = new TypedValue(2, format == 2 ? ChatCanvas.callerNumber : savedCredentials[0]);
        pkt.addField(field);
        field = new TypedValue(3, (byte) 1);
        pkt.addField(field);
        field = new TypedValue(4, callee);
        pkt.addField(field);

        if (msgId != -1) {
            field = new TypedValue(5, msgId);
            pkt.addField(field);
        }

        field = new TypedValue(6, (short) 1);
        pkt.addField(field);
        field = new TypedValue(8, msg);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Same layout as sendMessageWithId, but always sent from savedCredentials[0], with the
     * caller's category in field 3 and no message id. An error reply for a category above 1 is
     * routed by field 4 as a group target.
     */
    public final void sendMessageTo(short type, String to, String message, int category) {
        Packet pkt = new Packet((short) 500);
        TypedValue field = new TypedValue(1, (byte) type);
        pkt.addField(field);
        field = new TypedValue(2, savedCredentials[0]);
        pkt.addField(field);
        field = new TypedValue(3, (byte) category);
        pkt.addField(field);
        field = new TypedValue(4, to);
        pkt.addField(field);
        field = new TypedValue(6, (short) 1);
        pkt.addField(field);
        field = new TypedValue(8, message);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * The int goes in field 1, the int counterpart of sendCommandWithText.
     */
    public final void sendCommandWithInt(short command, int value) {
        Packet pkt = new Packet(command);
        TypedValue field = new TypedValue(1, value);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Only field 2 is sent; reply 401 for this request inserts the new group and ends run's wait.
     */
    public final void sendAddGroup(String name) {
        Packet pkt = new Packet((short) 408);
        TypedValue field2 = new TypedValue(2, name);
        pkt.addField(field2);
        enqueue(pkt);
    }

    /**
     * A success reply renames the selected contact-tree entry to field 2 of this packet.
     */
    public final void sendGroupUpdate(String name, int groupId) {
        Packet pkt = new Packet((short) 410);
        TypedValue field1 = new TypedValue(1, groupId);
        pkt.addField(field1);
        TypedValue field2 = new TypedValue(2, name);
        pkt.addField(field2);
        enqueue(pkt);
    }

    /**
     * A success reply returns to screen 10 and restores the sub-state that was showing before the
     * progress form.
     */
    public final void sendPresence(int status) {
        Packet pkt = new Packet((short) 600);
        TypedValue field1 = new TypedValue(1, (byte) status);
        pkt.addField(field1);
        enqueue(pkt);
    }

    /**
     * A success reply reads field 2 back as postponed and field 1 as index, and uses them to move
     * or reselect the contact.
     */
    public final void sendMoveContact(int contactId, int groupId) {
        Packet pkt = new Packet((short) 411);
        TypedValue field1 = new TypedValue(1, contactId);
        pkt.addField(field1);
        TypedValue field2 = new TypedValue(2, groupId);
        pkt.addField(field2);
        enqueue(pkt);
    }

    /**
     * Reply 416 answers with a semicolon-terminated list in field 2.
     */
    public final void requestBlockList() {
        Packet pkt = new Packet((short) 415);
        TypedValue field1 = new TypedValue(1, (byte) 2);
        pkt.addField(field1);
        enqueue(pkt);
    }

    /**
     * Each identity is sent only when non-null, and groupId only when it is not -1; the
     * share-mobile byte travels only with username. The parameters come in the order aim, msn,
     * yahoo, unlike sendContactUpdate, but both methods put msnUsername in 14, aimUsername in 16
     * and yahooUsername in 18.
     */
    public final void sendAddContact(String displayName, String mobileNumber, String username, String aimUsername,
            String msnUsername, String yahooUsername, int groupId, boolean shareMobile) {
        Packet pkt = new Packet((short) 405);
        TypedValue field;

        if (groupId != -1) {
            field = new TypedValue(2, groupId);
            pkt.addField(field);
        }

        if (displayName != null) {
            field = new TypedValue(3, displayName);
            pkt.addField(field);
        }

        if (username != null) {
            field = new TypedValue(12, username);
            pkt.addField(field);
            field = new TypedValue(24, shareMobile ? (byte) 1 : (byte) 0);
            pkt.addField(field);
        }

        if (msnUsername != null) {
            field = new TypedValue(14, msnUsername);
            pkt.addField(field);
        }

        if (aimUsername != null) {
            field = new TypedValue(16, aimUsername);
            pkt.addField(field);
        }

        if (yahooUsername != null) {
            field = new TypedValue(18, yahooUsername);
            pkt.addField(field);
        }

        if (mobileNumber != null) {
            field = new TypedValue(8, mobileNumber);
            pkt.addField(field);
        }

        enqueue(pkt);
    }

    /**
     * Unlike sendAddContact, contactId and groupId are always sent, even when they are -1.
     */
    public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnUsername, String yahooUsername, String aimUsername, int contactId, int groupId) {
        Packet pkt = new Packet((short) 407);
        TypedValue field = new TypedValue(1, contactId);
        pkt.addField(field);

        if (displayName != null) {
            field = new TypedValue(3, displayName);
            pkt.addField(field);
        }

        if (mobileNumber != null) {
            field = new TypedValue(8, mobileNumber);
            pkt.addField(field);
        }

        if (username != null) {
            field = new TypedValue(12, username);
            pkt.addField(field);
        }

        if (msnUsername != null) {
            field = new TypedValue(14, msnUsername);
            pkt.addField(field);
        }

        if (aimUsername != null) {
            field = new TypedValue(16, aimUsername);
            pkt.addField(field);
        }

        if (yahooUsername != null) {
            field = new TypedValue(18, yahooUsername);
            pkt.addField(field);
        }

        field = new TypedValue(2, groupId);
        pkt.addField(field);
        enqueue(pkt);
    }

    /**
     * Marks the request as settled and wakes run if it is waiting, so no lost-connection reply is
     * synthesized. Clearing currentPacket makes any later reply that needs a request fall through.
     * The method is synchronized because notify requires this monitor.
     */
    public final synchronized void cancelPending() {
        responseReceived = true;
        this.notify();
        currentPacket = null;
    }

    /**
     * Interprets one batch of replies against the request in flight. Most branches act only when
     * the reply's channel equals the request's, or is zero or below, and then set responseReceived
     * and notify to end run's wait. Unsolicited kinds such as 5, 207, 404, 412 and 500 act without
     * touching the wait state, and a null batch counts as an unexpected response. Synchronized, so
     * calls from run and from any other thread never overlap.
     */
    public final synchronized void processResponses(Packet[] responses) {
        Packet request = currentPacket;

        // A request of kind 300, which callers can send through sendCommand, ends the session
        // whatever the replies say: it disconnects, exits the midlet and returns.
        if (request != null && request.kind == 300) {
            loggedIn = false;
            connection.disconnect();
            responseReceived = true;
            midlet.exit();
            return;
        }

        if (responses != null) {
            for (int i = 0; i < responses.length; i++) {
                switch (responses[i].kind) {
                    // Kind 0 is an error reply with its text in field 2; run also builds one when
                    // connecting or sending throws. It is handled only while a request is in
                    // flight, and its channel is not checked.
                    case 0:
                        if (request != null) {
                            appState.progressForm.hide();

                            switch (request.kind) {
                                // A failed login request drops the connection and restores
                                // Main.mode from setting 10, undoing connect's switch to HTTP.
                                case 200:
                                    loggedIn = false;

                                    if (connection != null) {
                                        connection.disconnect();
                                        connection = null;
                                        Main.mode = ChatCanvas.readSetting(10);
                                    }

                                    appState.showNotice(responses[i].getString(2), ChatCanvas.pendingAction, "Error", appState.progressForm.previousState, ChatCanvas.screenId, 21);
                                    contactsDownloading = false;
                                    break;
                                case 300:
                                    midlet.exit();
                                    break;
                                case 500:
                                    // Message errors are routed by the format byte in field 1:
                                    // formats 1, 4, 5 and 6 add an error entry to the
                                    // conversation, format 2 shows a notice, and any other format
                                    // is dropped.
                                    switch ((short) request.getByte(1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                            // With a message id, the entry is tied to that id.
                                            // Otherwise a category above 1 routes it by field 4 as
                                            // a group target, and in the remaining case field 4
                                            // names the peer.
                                            if (request.getInt(5) != null) {
                                                ui.addEntry(2, request.getInt(5).intValue(),
                                                        responses[i].getString(2), request.getByte(1).byteValue(),
                                                        request.getString(4).toString(), "Error", 1, null);
                                            } else if (request.getByte(3) != null
                                                    && (request.getByte(3).byteValue() > 1)) {
                                                ui.addEntry(2, -1, responses[i].getString(2), request.getByte(1).byteValue(),
                                                        null, "Error", request.getByte(3).byteValue(), request.getString(4));
                                            } else {
                                                ui.addEntry(2, -1, responses[i].getString(2), request.getByte(1).byteValue(),
                                                        request.getString(4).toString(), "Error", 1, null);
                                            }

                                            break;
                                        case 2:
                                            appState.showNotice(responses[i].getString(2), ChatCanvas.pendingAction, "Error", appState.progressForm.previousState, ChatCanvas.screenId, 21);
                                            break;
                                        default:
                                            break;
                                    }

                                    break;
                                default:
                                    appState.showNotice(responses[i].getString(2), ChatCanvas.pendingAction, "Error", appState.progressForm.previousState, ChatCanvas.screenId, 21);
                                    break;
                            }

                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    // Kind 1 is a success reply with its text in field 1; what happens next
                    // depends on which request it answers.
                    case 1:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();

                            switch (request.kind) {
                                case 100:
                                    // A successful registration stores the new user's name and
                                    // password from the request, then reloads them.
                                    saveCredentials(request.getString(2), request.getString(3));
                                    loadCredentials();
                                    appState.showNotice(responses[i].getString(1), 12, "Success", 0, 15, 20);
                                    break;
                                // 204 sets ChatCanvas.authenticated; 205 keeps field 1 of the
                                // request as callerNumber and opens screen 41.
                                case 204:
                                    ChatCanvas.authenticated = true;
                                    appState.showNotice(responses[i].getString(1), 18, "Success", 0, 10, 20);
                                    break;
                                case 205:
                                    appState.subState = 0;
                                    ChatCanvas.screenId = 41;
                                    ChatCanvas.callerNumber = request.getString(1);
                                    break;
                                case 206:
                                    // During loginStage 1, each success enables the current
                                    // network, advances protocol by one and calls
                                    // connectToNetwork. So 85 leads to 86, 86 to 87 and 87 to 88,
                                    // where no branch matches and the chain stops.
                                    if (appState.loginStage == 1) {
                                        if (appState.protocol == 85) {
                                            ChatCanvas.msnEnabled = true;
                                            appState.protocol = 86;
                                            appState.connectToNetwork();
                                        } else if (appState.protocol == 86) {
                                            ChatCanvas.yahooEnabled = true;
                                            appState.protocol = 87;
                                            appState.connectToNetwork();
                                        } else if (appState.protocol == 87) {
                                            ChatCanvas.aimEnabled = true;
                                            appState.protocol = 88;
                                            appState.connectToNetwork();
                                        }
                                    } else {
                                        // Outside the chain, only the current protocol's flag is
                                        // set and the contact screen comes back.
                                        ChatCanvas.screenId = 10;
                                        appState.subState = 0;

                                        if (appState.protocol == 85) {
                                            ChatCanvas.msnEnabled = true;
                                        } else if (appState.protocol == 86) {
                                            ChatCanvas.yahooEnabled = true;
                                        } else if (appState.protocol == 87) {
                                            ChatCanvas.aimEnabled = true;
                                        }
                                    }

                                    break;
                                case 302:
                                    ChatCanvas.screenId = 10;
                                    appState.subState = 24;
                                    appState.refreshScreen();
                                    break;
                                case 405:
                                    appState.subState = 0;
                                    ChatCanvas.screenId = 10;
                                    break;
                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                    // Each request acts on its own target: 406 removes the
                                    // selected chat contact, 409 the selected contact, 410 renames
                                    // the entry to field 2, and 413 or 414 drop the oldest pending
                                    // request.
                                    if (request.kind == 406) {
                                        contacts.removeItem(appState.selectedChatContact);
                                    } else if (request.kind == 409) {
                                        contacts.removeItem(appState.selectedContact);
                                    } else if (request.kind == 410) {
                                        contacts.renameSelected(request.getString(2));
                                    } else if (request.kind == 413 || request.kind == 414) {
                                        // Locked on the same object as the append done for reply
                                        // 412.
                                        synchronized (appState.pendingRequests) {
                                            appState.pendingRequests.removeElementAt(0);
                                        }
                                    }

                                    ChatCanvas.screenId = 10;
                                    appState.subState = 0;
                                    break;
                                case 411: {
                                    // In a sendMoveContact packet, field 2 is the group id and
                                    // field 1 the contact id. If the selected chat contact is
                                    // removed, it is reinserted with slot 54 set to that group,
                                    // the slot that reply 402 fills from its field 2. Otherwise
                                    // the tree just selects the contact by id.
                                    int postponed = request.getInt(2).intValue();
                                    int index = request.getInt(1).intValue();
                                    Profile contact = appState.selectedChatContact;

                                    if (contacts.removeItem(appState.selectedChatContact)) {
                                        contact.setField(54, new StringBuffer().append(postponed).toString());
                                        contacts.insertItem(contact, true, false);
                                    } else {
                                        contacts.setSelectedIndex(ContactTree.indexOfContact(index));
                                    }

                                    appState.subState = 0;
                                    break;
                                }
                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752:
                                    appState.subState = 0;

                                    // Kinds 703 and 705 also record field 1 as a recent number,
                                    // and switch to screen 10 unless screen 10 or 6 is already
                                    // showing.
                                    if (request.kind == 703 || request.kind == 705) {
                                        if (ChatCanvas.screenId != 10 && ChatCanvas.screenId != 6) {
                                            ChatCanvas.screenId = 10;
                                        }

                                        ChatCanvas.addRecentNumber(request.getString(1));
                                    }

                                    break;
                                case 500:
                                    // Only format 2 messages reset subState on success.
                                    if ((short) request.getByte(1).byteValue() == 2) {
                                        appState.subState = 0;
                                    }

                                    break;
                                case 600:
                                    ChatCanvas.screenId = 10;
                                    appState.subState = appState.progressForm.previousState;
                                    break;
                                case 704:
                                case 753:
                                    appState.subState = 0;
                                    ui.removeSelected();
                                    break;
                                case 800:
                                    // With mode 1, both numbers are kept in ChatCanvas and a
                                    // Confirm dialog is shown with pendingAction 29; any other
                                    // mode shows a success notice.
                                    if (request.getByte(4).byteValue() == 1) {
                                        ChatCanvas.phoneNumber = request.getString(1);
                                        ChatCanvas.destinationNumber = request.getString(2);
                                        ChatCanvas.pendingAction = 29;
                                        appState.alertForm = new ScrollList(appState, 22, "Confirm", 0);
                                        appState.alertForm.wrapText(responses[i].getString(1));
                                        appState.subState = 22;
                                    } else {
                                        appState.showNotice(responses[i].getString(1), 16, "Success", 0, 10, 20);
                                    }

                                    break;
                                case 900:
                                    appState.showNotice(responses[i].getString(1), 16, "Success", 0, 10, 20);
                                    break;
                                case 903:
                                    appState.showNotice(responses[i].getString(1), 44, "Success", 0, 10, 20);
                                    break;
                                case 904:
                                    appState.subState = 0;
                                    ChatCanvas.screenId = 15;
                                    break;
                                case 907:
                                    // Answer to sendAccountInfo. At loginStage 0, the auto-login
                                    // flag is set for each of fields 15, 18 and 21 that was sent,
                                    // and the stage moves to 3. At stage 3, the flag of the
                                    // current protocol is cleared and the stage moves to 4. At any
                                    // other stage the flags are set, the stage becomes 4 and
                                    // screen 10 is shown.
                                    if (appState.loginStage == 0) {
                                        if (request.getString(15) != null) {
                                            ChatCanvas.msnAutoLogin = true;
                                        }

                                        if (request.getString(18) != null) {
                                            ChatCanvas.yahooAutoLogin = true;
                                        }

                                        if (request.getString(21) != null) {
                                            ChatCanvas.aimAutoLogin = true;
                                        }

                                        appState.setLoginStage(3);
                                    } else if (appState.loginStage == 3) {
                                        if (appState.protocol == 85) {
                                            ChatCanvas.msnAutoLogin = false;
                                        }

                                        if (appState.protocol == 86) {
                                            ChatCanvas.yahooAutoLogin = false;
                                        }

                                        if (appState.protocol == 87) {
                                            ChatCanvas.aimAutoLogin = false;
                                        }

                                        appState.loginStage = 4;
                                        appState.refreshScreen();
                                    } else {
                                        if (request.getString(15) != null) {
                                            ChatCanvas.msnAutoLogin = true;
                                        }

                                        if (request.getString(18) != null) {
                                            ChatCanvas.yahooAutoLogin = true;
                                        }

                                        if (request.getString(21) != null) {
                                            ChatCanvas.aimAutoLogin = true;
                                        }

                                        appState.loginStage = 4;
                                        ChatCanvas.screenId = 10;
                                        appState.refreshScreen();
                                    }

                                    break;
                                case 908:
                                    appState.showNotice("Your password has been changed.", 34, "Success", 26, 10, 20);
                                    // Stores the same user name with the new password from field
                                    // 2, then reloads so savedCredentials matches.
                                    saveCredentials(savedCredentials[0], request.getString(2));
                                    loadCredentials();
                                    break;
                                case 909:
                                    // confirmFlag 1 in field 3 turns the reply into a Confirm
                                    // dialog; any other value gives a success notice with
                                    // pendingAction 26.
                                    if (request.getByte(3).byteValue() == 1) {
                                        appState.alertForm = new ScrollList(appState, 22, "Confirm", 0);
                                        appState.alertForm.wrapText(responses[i].getString(1));
                                        appState.subState = 22;
                                    } else {
                                        ChatCanvas.pendingAction = 26;
                                        appState.showNotice(responses[i].getString(1), 26, "Success", 0, 10, 20);
                                    }

                                    break;
                                default:
                                    break;
                            }

                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    // Kind 3 on screen 42 or 13 means the connection probe worked. The code then
                    // persists Main.mode and the host and port that connect recorded, moves to
                    // screen 15 or 43 depending on connectionTypeChosen, and drops the probe
                    // connection.
                    case 3:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            if (ChatCanvas.screenId == 42 || ChatCanvas.screenId == 13) {
                                appState.progressForm.hide();
                                appState.subState = 0;
                                ChatCanvas.writeSetting(10, Main.mode);
                                ChatCanvas.writeServerSetting(1, GatewayConnection.gatewayHost);
                                ChatCanvas.writeServerSetting(2, GatewayConnection.protocolVersion);
                                ChatCanvas.screenId = ChatCanvas.connectionTypeChosen ? 15 : 43;
                                connection.disconnect();
                                connection = null;
                            }

                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 5:
                        // Stores field 2 as the info message, whatever request is in flight.
                        ChatCanvas.infoMessage = responses[i].getString(2);
                        break;
                    // Help text reply: the screen is chosen by the topic in field 1 of the
                    // sendHelpRequest packet, not by anything in the reply.
                    case 6:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();

                            switch (request.getInt(1).intValue()) {
                                case 1:
                                    appState.requestForm = new FormScreen(appState, "Search room Help", 35, responses[i].getString(1));
                                    ChatCanvas.screenId = 35;
                                    break;
                                case 2:
                                    appState.requestForm = new FormScreen(appState, "Create Room Help?", 12, responses[i].getString(1));
                                    ChatCanvas.screenId = 12;
                                    break;
                                case 3:
                                    appState.requestForm = new FormScreen(appState, "Credit Card Help?", 26, responses[i].getString(1));
                                    ChatCanvas.screenId = 26;
                                    break;
                                case 4:
                                    appState.requestForm = new FormScreen(appState, "Make Call Help?", 18, responses[i].getString(1));
                                    ChatCanvas.screenId = 18;
                                    break;
                                case 5:
                                    appState.requestForm = new FormScreen(appState, "Registration Help?", 36, responses[i].getString(1));
                                    ChatCanvas.screenId = 36;
                                    break;
                                case 6:
                                    appState.requestForm = new FormScreen(appState, "Voucher/Prepaid Card Help?", 28, responses[i].getString(1));
                                    ChatCanvas.screenId = 28;
                                    break;
                                case 16:
                                    appState.requestForm = new FormScreen(appState, "Send Money Help?", 37, responses[i].getString(1));
                                    ChatCanvas.screenId = 37;
                                    break;
                                case 17:
                                    appState.requestForm = new FormScreen(appState, "Transfer credit Help?", 39, responses[i].getString(1));
                                    ChatCanvas.screenId = 39;
                                    break;
                                default:
                                    break;
                            }

                            appState.subState = 0;
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    // Login challenge: field 2 is kept in GatewayConnection.requestPath and field
                    // 1 is the challenge. The answer is queued as kind 202 rather than sent
                    // directly, so it goes out on run's next turn after this batch is done.
                    case 201:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            GatewayConnection.requestPath = responses[i].getString(2);
                            appState.progressForm.show("Logging in...(visit www.toolsite.example for more tools)");

                            // answer the login challenge with the hash of challenge + lower-cased password
                            String password = savedCredentials[1];
                            String challenge = responses[i].getString(1);
                            Packet pkt = new Packet((short) 202);
                            // The value sent is String.hashCode of the challenge followed by the
                            // lower-cased saved password; with challenge "ab" and password "Pw",
                            // the hashed text is "abpw".
                            TypedValue field = new TypedValue(1, (challenge + password.toLowerCase()).hashCode());
                            pkt.addField(field);
                            enqueue(pkt);
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 203:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            // Bytes 6, 8 and 7 feed the msn, yahoo and aim flag pairs: a non-zero
                            // byte sets the AutoLogin flag, and only the value 2 sets the Enabled
                            // flag. So a byte of 1 means auto-login true and enabled false. Kind
                            // 400 is queued last, and run waits 90 s for it instead of 60 s.
                            contactsDownloading = true;
                            ChatCanvas.callerNumber = responses[i].getString(1);
                            ChatCanvas.authenticated = responses[i].getByte(2).byteValue() != 0;
                            ChatCanvas.msnAutoLogin = responses[i].getByte(6).byteValue() != 0;
                            ChatCanvas.msnEnabled = responses[i].getByte(6).byteValue() == 2;
                            ChatCanvas.yahooAutoLogin = responses[i].getByte(8).byteValue() != 0;
                            ChatCanvas.yahooEnabled = responses[i].getByte(8).byteValue() == 2;
                            ChatCanvas.aimAutoLogin = responses[i].getByte(7).byteValue() != 0;
                            ChatCanvas.aimEnabled = responses[i].getByte(7).byteValue() == 2;
                            ChatCanvas.noticeText = responses[i].getString(11);
                            ChatCanvas.alertMessage = responses[i].getString(12);
                            // Wraps the text from field 11 in parentheses, so "X" gives "Amount
                            // (X)".
                            ChatCanvas.amountLabel = new StringBuffer().append("Amount (").append(ChatCanvas.noticeText).append(")").toString();

                            if ((responses[i].getString(3) != null)) {
                                ChatCanvas.announcement = responses[i].getString(3);
                            }

                            appState.progressForm.show("Downloading contact list...(visit www.toolsite.example for mig33 tools)");
                            sendCommand((short) 400);
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 207: {
                        // Network 2, 4 and 3 map to msnEnabled, yahooEnabled and aimEnabled. A
                        // byte 2 of 1 enables the flag. Any other value, when that network is
                        // enabled, builds imNotice, refreshes icons 1, 2 or 3, clears the flag and
                        // shows field 3 on sub-state 21. If the network was not enabled, the break
                        // leaves the switch with nothing shown.
                        byte network = responses[i].getByte(1).byteValue();

                        if (responses[i].getByte(2).byteValue() == 1) {
                            if (network == 2) {
                                ChatCanvas.msnEnabled = true;
                            } else if (network == 4) {
                                ChatCanvas.yahooEnabled = true;
                            } else if (network == 3) {
                                ChatCanvas.aimEnabled = true;
                            }
                        } else {
                            if (ChatCanvas.msnEnabled && network == 2) {
                                appState.imNotice = new ScrollList(appState, 21, "MSN", 0);
                                contacts.refreshIcons(1);
                                ChatCanvas.msnEnabled = false;
                            } else if (ChatCanvas.yahooEnabled && network == 4) {
                                appState.imNotice = new ScrollList(appState, 21, "Yahoo!", 0);
                                contacts.refreshIcons(2);
                                ChatCanvas.yahooEnabled = false;
                            } else if (ChatCanvas.aimEnabled && network == 3) {
                                appState.imNotice = new ScrollList(appState, 21, "AIM", 0);
                                contacts.refreshIcons(3);
                                ChatCanvas.aimEnabled = false;
                            } else {
                                break;
                            }

                            appState.imNotice.setText(responses[i].getString(3));
                            appState.subState = 21;
                        }

                        break;
                    }
                    case 301:
                        // Kind 301, whether it comes from the gateway or is synthesized by run
                        // when no reply came in time, is always handled. It clears loggedIn and
                        // contactsDownloading, drops the connection, restores Main.mode from
                        // setting 10, and shows field 1 on the main display.
                        loggedIn = false;
                        appState.progressForm.hide();

                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                            Main.mode = ChatCanvas.readSetting(10);
                        }

                        contactsDownloading = false;
                        appState.showNotice(responses[i].getString(1), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.screenId, 21);
                        appState.display.setCurrent(appState);
                        responseReceived = true;
                        this.notify();
                        break;
                    case 401: {
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            // Field 1 is the id and field 2 the name. For a matching request of
                            // kind 408, the group is inserted and the wait ends. For any other
                            // matching request, it is inserted unless indexOfGroup already finds
                            // contact.total, and the wait goes on. With no matching request, it is
                            // always inserted.
                            Profile contact = new Profile(responses[i].getString(2), responses[i].getInt(1).intValue(), false, 0);

                            if (request != null && request.kind == 408) {
                                ChatCanvas.screenId = 10;
                                appState.subState = 0;
                                appState.progressForm.hide();
                                contacts.insertItem(contact, true, false);
                                responseReceived = true;
                                this.notify();
                                break;
                            }

                            if (ContactTree.indexOfGroup(contact.total) == -1) {
                                contacts.insertItem(contact, false, false);
                            }

                            break;
                        }

                        Profile contact = new Profile(responses[i].getString(2), responses[i].getInt(1).intValue(), false, 0);
                        contacts.insertItem(contact, true, false);
                        break;
                    }
                    case 402: {
                        // Fields 1 and 2 become slots 53 and 54, and fields 3 and 8 become slots 4
                        // and 1. Each present identity string (12, 14, 18, 16) fills a pair of
                        // slots together with its status byte; a missing byte defaults to 99,
                        // except byte 13, which must be present when field 12 is.
                        boolean statsAdded = false;
                        Profile contact = new Profile(null, 99, -1, 0);
                        contact.setField(53, new StringBuffer().append(responses[i].getInt(1)).toString());

                        if (responses[i].getInt(2) != null) {
                            contact.setField(54, new StringBuffer().append(responses[i].getInt(2)).toString());
                        }

                        if (responses[i].getString(3) != null) {
                            contact.setField(4, responses[i].getString(3));
                        }

                        if (responses[i].getString(8) != null) {
                            contact.setField(1, responses[i].getString(8));
                        }

                        if (responses[i].getString(12) != null) {
                            contact.setField(57, responses[i].getString(12));
                            contact.setField(58, new StringBuffer().append(responses[i].getByte(13).byteValue()).toString());
                            // Slot 69 is filled from a different Profile field depending on which
                            // identity comes first in the order 12, 14, 18, 16; statsAdded stops
                            // later ones from overwriting it.
                            contact.setField(69, new StringBuffer().append(contact.gender).toString());
                            statsAdded = true;
                        }

                        if (responses[i].getString(14) != null) {
                            contact.setField(59, responses[i].getString(14));
                            contact.setField(60, new StringBuffer().append(responses[i].getByte(15) != null ? (int) responses[i].getByte(15).byteValue() : 99).toString());

                            if (!statsAdded) {
                                contact.setField(69, new StringBuffer().append(contact.age).toString());
                                statsAdded = true;
                            }
                        }

                        if (responses[i].getString(18) != null) {
                            contact.setField(75, responses[i].getString(18));
                            contact.setField(76, new StringBuffer().append(responses[i].getByte(19) != null ? (int) responses[i].getByte(19).byteValue() : 99).toString());

                            if (!statsAdded) {
                                contact.setField(69, new StringBuffer().append(contact.privacy).toString());
                                statsAdded = true;
                            }
                        }

                        if (responses[i].getString(16) != null) {
                            contact.setField(77, responses[i].getString(16));
                            contact.setField(78, new StringBuffer().append(responses[i].getByte(17) != null ? (int) responses[i].getByte(17).byteValue() : 99).toString());

                            if (!statsAdded) {
                                contact.setField(69, new StringBuffer().append(contact.level).toString());
                            }
                        }

                        // This ends a pending add (405), update (407) or accepted request (413).
                        // An update first removes the old selected entry and an acceptance drops
                        // the oldest pending request; then the contact is inserted and the wait
                        // ends.
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)
                                && (request.kind == 405 || request.kind == 407 || request.kind == 413)) {
                            if (request.kind == 407) {
                                contacts.removeItem(appState.selectedChatContact);
                            }

                            if (request.kind == 413) {
                                synchronized (appState.pendingRequests) {
                                    appState.pendingRequests.removeElementAt(0);
                                }
                            }

                            contacts.insertItem(contact, true, false);
                            ChatCanvas.screenId = 10;
                            appState.progressForm.hide();
                            appState.subState = 0;
                            responseReceived = true;
                            this.notify();
                            break;
                        }

                        // Otherwise the entry is part of the list download or an unsolicited
                        // change, and any existing entry with the id from field 1 is replaced.
                        int index = ContactTree.indexOfContact(responses[i].getInt(1).intValue());

                        if (index != -1) {
                            contacts.removeItem(ContactTree.getItem(index));
                        }

                        contacts.insertItem(contact, false, false);
                        break;
                    }
                    case 403:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();
                            appState.subState = 0;
                            contacts.setSelectedIndex(0);
                            ui.setSelected(-1);
                            appState.setLoginStage(0);

                            if (ChatCanvas.readSetting(10) == -1) {
                                ChatCanvas.writeSetting(10, Main.mode);
                            }

                            loggedIn = true;
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 404:
                        // Updates the contact with the id in field 1. Missing bytes pass as -1,
                        // and byte 5 is passed before byte 4.
                        contacts.updateContactIcons(responses[i].getInt(1).intValue(),
                                responses[i].getByte(2) != null ? (int) responses[i].getByte(2).byteValue() : -1,
                                responses[i].getByte(3) != null ? (int) responses[i].getByte(3).byteValue() : -1,
                                responses[i].getByte(5) != null ? (int) responses[i].getByte(5).byteValue() : -1,
                                responses[i].getByte(4) != null ? (int) responses[i].getByte(4).byteValue() : -1);
                        break;
                    case 412:
                        // Queues an incoming request string at the back; a successful
                        // sendAcceptContactRequest removes from the front.
                        synchronized (appState.pendingRequests) {
                            appState.pendingRequests.addElement(responses[i].getString(1));
                        }

                        break;
                    case 416: {
                        appState.progressForm.hide();
                        appState.currentMenu = new ScrollList(appState, 34, "Blocked Users", 29);
                        // Field 2 must end every entry, including the last, with ';'. For "a;b;"
                        // the loop adds a and b, then stops when pos reaches the length 4.
                        int pos = 0;

                        // entries are separated by ';'
                        while (true) {
                            int start = pos;
                            String blocked = responses[i].getString(2);

                            if ((blocked == null) || (start >= blocked.length())) {
                                break;
                            }

                            int nextPos = responses[i].getString(2).indexOf(";", start);
                            appState.currentMenu.addItem(-1, responses[i].getString(2).substring(start, nextPos), (byte) 1, null, -1);
                            pos = nextPos + 1;
                        }

                        // An empty list shows a notice instead of opening the menu.
                        if ((appState.currentMenu.getItemCount() == 0)) {
                            appState.showNotice("Your block list is empty.", ChatCanvas.pendingAction, "Error", 3, ChatCanvas.screenId, 21);
                        } else {
                            appState.subState = 34;
                        }

                        responseReceived = true;
                        this.notify();
                        break;
                    }
                    case 500:
                        // A category byte 3 of 2 or 3 shows the message as a group entry keyed by
                        // field 4, with no message id. Any other category keys it by the sender in
                        // field 2 and the optional id in field 5.
                        if (responses[i].getByte(3).byteValue() != 3 && responses[i].getByte(3).byteValue() != 2) {
                            ui.addEntry(1, responses[i].getInt(5) != null ? responses[i].getInt(5).intValue() : -1,
                                    responses[i].getString(8), responses[i].getByte(1).byteValue(),
                                    responses[i].getString(2), responses[i].getString(2),
                                    responses[i].getByte(3).byteValue(), null);
                        } else {
                            ui.addEntry(1, -1, responses[i].getString(8), responses[i].getByte(1).byteValue(), null,
                                    responses[i].getString(2), responses[i].getByte(3).byteValue(), responses[i].getString(4));
                        }

                        break;
                    case 701:
                        // Field 1 is the room name, and the count shown is field 4 over field 3.
                        // For a room-list request with recentRooms, the packets are buffered in
                        // appState.chatRooms for reply 702; otherwise they go straight into the
                        // Chat Rooms menu, which is created when currentMenu is not already kind
                        // 7.
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            if (request.kind == 700 && request.getString(3) != null) {
                                appState.chatRooms.addElement(responses[i]);
                            } else {
                                if (appState.currentMenu == null || appState.currentMenu.kind != 7) {
                                    appState.currentMenu = new ScrollList(appState, 7, "Chat Rooms", 0);
                                }

                                appState.currentMenu.addItem(0, responses[i].getString(1), (byte) 1, new StringBuffer().append("(").append(responses[i].getInt(4)).append("/").append(responses[i].getInt(3)).append(")").toString(), -1);
                            }
                        }

                        break;
                    case 702:
                        // End of a room list, with the page count in field 1. For roomPage 2 of 5
                        // the title reads Chat Rooms (2/5) and a separator, Next and Previous are
                        // added; on page 1 of 1 none are.
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();

                            if (request.kind == 700 && request.getString(3) != null) {
                                appState.currentMenu = new ScrollList(appState, 7, "Chat Rooms", 10);

                                for (int j = 0; j < appState.chatRooms.size(); j++) {
                                    Packet chatRoom = (Packet) appState.chatRooms.elementAt(j);
                                    appState.currentMenu.addItem(0, chatRoom.getString(1), (byte) 1, new StringBuffer().append("(").append(chatRoom.getInt(4)).append("/").append(chatRoom.getInt(3)).append(")").toString(), -1);
                                }

                                appState.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                                appState.currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
                                appState.currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
                                appState.currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
                            } else {
                                // An empty result returns straight away, so the repaint that
                                // normally ends the method is done here instead.
                                if ((appState.currentMenu == null) || (appState.currentMenu.getItemCount() == 0)) {
                                    appState.showNotice("No chat rooms found.", ChatCanvas.pendingAction, "Error", 7, ChatCanvas.screenId, 21);
                                    appState.repaint();
                                    responseReceived = true;
                                    this.notify();
                                    return;
                                }

                                appState.currentMenu.title = new StringBuffer().append("Chat Rooms (").append(appState.roomPage).append("/").append(responses[i].getByte(1).byteValue()).append(")").toString();

                                if (appState.roomPage < responses[i].getByte(1).byteValue()
                                        || appState.roomPage > 1) {
                                    appState.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                                }

                                if (appState.roomPage < responses[i].getByte(1).byteValue()) {
                                    appState.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
                                }

                                if (appState.roomPage > 1) {
                                    appState.currentMenu.addItem(-1, "Previous", appState.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
                                }
                            }

                            ChatCanvas.screenId = 10;
                            appState.subState = 7;

                            // An optional field 2 is shown as an Info notice over the list.
                            if ((responses[i].getString(2) != null)) {
                                appState.showNotice(responses[i].getString(2), 43, "Info", appState.subState, ChatCanvas.screenId, 20);
                            }

                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 708:
                    case 755: {
                        // pendingAction 39 to 42 picks which user menu is built; any other value
                        // keeps the existing currentMenu.
                        appState.progressForm.hide();

                        if (ChatCanvas.pendingAction == 39) {
                            appState.currentMenu = new ScrollList(appState, 30, "Kick User", 0);
                            appState.subState = 30;
                        } else if (ChatCanvas.pendingAction == 40) {
                            appState.currentMenu = new ScrollList(appState, 33, "List Users", 0);
                            appState.subState = 33;
                        } else if (ChatCanvas.pendingAction == 41) {
                            appState.currentMenu = new ScrollList(appState, 31, "Private Chat", 0);
                            appState.subState = 31;
                        } else if (ChatCanvas.pendingAction == 42) {
                            appState.currentMenu = new ScrollList(appState, 35, "Add to Contact List", 0);
                            appState.subState = 35;
                        }

                        // Field 2 lists users, each ending with ';'. A user is marked Admin when
                        // ";user;" occurs in ";" + field 3 + ";", so with field 3 "x;y" the text
                        // ";x;y;" matches ";y;" but not ";xy;".
                        int nextPos;

                        // users are separated by ';', admins are listed in field 3
                        for (int pos = 0; responses[i].getString(2) != null && pos < responses[i].getString(2).length(); pos = nextPos + 1) {
                            nextPos = responses[i].getString(2).indexOf(";", pos);
                            String user = responses[i].getString(2).substring(pos, nextPos);

                            // In the Add to Contact List menu (35) the user's own name is left
                            // out.
                            if (!user.equals(savedCredentials[0]) || appState.subState != 35) {
                                if (new StringBuffer().append(";").append(responses[i].getString(3)).append(";").toString()
                                        .indexOf(new StringBuffer().append(";").append(user).append(";").toString()) != -1) {
                                    appState.currentMenu.addItem(-1, user, (byte) 1, "(Admin)", -1);
                                } else {
                                    appState.currentMenu.addItem(-1, user, (byte) 1, null, -1);
                                }
                            }
                        }

                        // An empty add-to-contacts list shows a notice instead; the Private Chat
                        // list gets an Enter Username item and a separator at the top.
                        if (appState.subState == 35 && appState.currentMenu.getItemCount() == 0) {
                            appState.showNotice("The chat room is empty.", ChatCanvas.pendingAction, "Error", 0, ChatCanvas.screenId, 21);
                        } else if (appState.subState == 31) {
                            appState.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1);
                            appState.currentMenu.insertItem(-1, 1, null, (byte) 1);
                        }

                        responseReceived = true;
                        this.notify();
                        break;
                    }
                    case 750:
                        // For a matching invite of kind 751, the message is set without a second
                        // part and the wait ends; otherwise it is set with field 2, and the wait
                        // state is left as it is.
                        if (request != null && request.kind == 751 && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();
                            ui.setMessage(responses[i].getString(1), null);
                            responseReceived = true;
                            this.notify();
                        } else {
                            ui.setMessage(responses[i].getString(1), responses[i].getString(2));
                        }

                        appState.subState = 0;
                        break;
                    case 902:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            appState.progressForm.hide();
                            // Field 1 is kept in balanceText and shown on the My Balance screen.
                            ChatCanvas.balanceText = responses[i].getString(1);
                            appState.currentForm = new FormScreen(appState, "My Balance", 20, responses[i].getString(1));
                            ChatCanvas.screenId = 20;
                            appState.subState = 0;
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    case 906:
                        if (request != null && (responses[i].channel == request.channel
                                || responses[i].channel <= 0)) {
                            // The packet itself becomes appState.imAccount, which sendAccountInfo
                            // reads later. For protocol 85, 86 or 87, a setup form is prefilled
                            // when both fields of the matching pair (15/16, 18/19, 21/22) are
                            // present.
                            appState.imAccount = responses[i];

                            if (appState.protocol == 85) {
                                if (responses[i].getString(15) != null && responses[i].getString(16) != null) {
                                    appState.currentForm = new FormScreen(appState, "MSN Setup", 22, "MSN");
                                    appState.currentForm.setCredentials(responses[i].getString(15), responses[i].getString(16));
                                }
                            } else if (appState.protocol == 86) {
                                if (responses[i].getString(18) != null && responses[i].getString(19) != null) {
                                    appState.currentForm = new FormScreen(appState, "Yahoo! Setup", 22, "Yahoo!");
                                    appState.currentForm.setCredentials(responses[i].getString(18), responses[i].getString(19));
                                }
                            } else if (appState.protocol == 87) {
                                if (responses[i].getString(21) != null && responses[i].getString(22) != null) {
                                    appState.currentForm = new FormScreen(appState, "AIM Setup", 22, "AIM");
                                    appState.currentForm.setCredentials(responses[i].getString(21), responses[i].getString(22));
                                }
                            }

                            ChatCanvas.screenId = 22;
                            appState.subState = 0;
                            responseReceived = true;
                            this.notify();
                        }

                        break;
                    default:
                        break;
                }
            }
        } else {
            // A null batch reports an error only while a request is in flight; an HTTP poll that
            // gets nothing back stays silent.
            if (request != null) {
                appState.progressForm.hide();
                appState.showNotice("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone. Unexpected response.", ChatCanvas.pendingAction, "Error", appState.progressForm.previousState,
                        ChatCanvas.screenId, 21);
            }
        }

        // Repaints after every batch, whichever branches ran.
        appState.repaint();
    }

    /**
     * Shows the error with the given text appended. Only while contactsDownloading is true is the
     * connection dropped and Main.mode restored from setting 10; otherwise the connection is kept.
     */
    public final void onDisconnect(String error) {
        appState.showNotice(new StringBuffer().append("Unexpected disconnection. Please reconnect.").append(error).toString(), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.screenId, 21);

        if (contactsDownloading) {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                Main.mode = ChatCanvas.readSetting(10);
            }

            contactsDownloading = false;
        }

        appState.repaint();
    }

    /**
     * Never returns. Each turn takes the oldest queued packet, or, when idle and loggedIn,
     * prepares a poll (HTTP) or a kind 2 keep-alive (socket); it then sends it and passes the
     * result to processResponses. It holds this monitor across the send and the wait, so
     * cancelPending and processResponses on another thread can run only while it is inside wait.
     */
    public void run() {
        long lastMessageTime = 0;
        short channel = 0;

        while (true) {
            synchronized (pendingPackets) {
                if (pendingPackets.isEmpty()) {
                    // once logged in, poll (HTTP) or send a keep-alive (socket) after the idle interval
                    if (loggedIn && System.currentTimeMillis() - lastMessageTime > ((Main.mode == Main.MODE_HTTP) ? 5000 : 60000)) {
                        if (Main.mode == Main.MODE_HTTP) {
                            // An HTTP poll sends a null packet, so every reply that needs a
                            // request is ignored.
                            currentPacket = null;
                        } else if (Main.mode == Main.MODE_SOCKET) {
                            currentPacket = new Packet((short) 2);
                            // Channels run from 1 to 32767: counter 0 gives 1, 32766 gives 32767,
                            // and 32767 gives 1 again. Replies are matched on this number.
                            currentPacket.channel = (short) (channel % 32767 + 1);
                        }
                    } else {
                        try {
                            // Sleeps at most 1 s, so the idle timer is checked again even when
                            // enqueue never notifies.
                            pendingPackets.wait(1000);
                        } catch (Exception e) {
                        }

                        continue;
                    }
                } else {
                    currentPacket = (Packet) pendingPackets.firstElement();
                    // Same channel numbering as for the keep-alive; the packet is removed only
                    // after it has been taken as currentPacket.
                    currentPacket.channel = (short) (channel % 32767 + 1);
                    pendingPackets.removeElementAt(0);
                }
            }

            // Cleared before sending, so a true left over from the previous request cannot end
            // this wait early.
            responseReceived = false;

            try {
                if (!connect()) {
                    // Thrown into the outer catch, which turns it into an error reply of kind 0.
                    throw new Exception("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone.");
                }

                synchronized (this) {
                    Packet[] responses = connection.sendAndReceive(currentPacket);
                    // Only a completed send restarts the idle timer.
                    lastMessageTime = System.currentTimeMillis();

                    // In socket mode a null result means the replies will reach processResponses
                    // later; wait releases the monitor so that can happen. The contact-list
                    // request (kind 400) gets 90 s, every other request 60 s.
                    if (Main.mode == Main.MODE_SOCKET && responses == null) {
                        try {
                            if (currentPacket.kind == 400) {
                                wait(90000);
                            } else {
                                wait(60000);
                            }
                        } catch (Exception e) {
                        }

                        // No settling reply came in time, so a kind 301 reply is built, whose text
                        // ends with the request kind. processResponses then shows the
                        // lost-connection notice and drops the connection.
                        if (!responseReceived) {
                            Packet pkt = new Packet((short) 301);
                            TypedValue field = new TypedValue(1, new StringBuffer().append("Connection to server is lost. Please reconnect.").append(currentPacket.kind).toString());
                            pkt.addField(field);

                            try {
                                processResponses(new Packet[]{pkt});
                            } catch (Exception e) {
                                onDisconnect(e.toString());
                            }
                        }
                    } else {
                        try {
                            processResponses(responses);
                        } catch (Exception e) {
                            onDisconnect(e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure to connect or send becomes a kind 0 reply carrying the exception
                // message in field 2, handled like a server error for the current request.
                Packet pkt = new Packet((short) 0);
                TypedValue field = new TypedValue(2, e.getMessage());
                pkt.addField(field);

                try {
                    processResponses(new Packet[]{pkt});
                } catch (Exception f) {
                    onDisconnect(e.toString());
                }
            }

            // Advances after every attempt, whether it succeeded or failed.
            channel++;
        }
    }

    /**
     * Clears only the in-memory pair; the SignIn record store keeps its record.
     */
    public static void cleanup() {
        savedCredentials = new String[2];
    }
}
