/*
 * Runs a single background thread that sends queued client requests to a gateway one at a time and
 * applies each batch of replies to the chat screens, contact tree and shared static state. Public
 * send methods on other threads only build a Packet and append it to a queue. run takes one
 * request at a time, gives it a sequence subtype, opens the connection when needed and passes the
 * replies to handleResponses, which updates the interface. Replies match the request in flight by
 * subtype, and run sends a keep-alive request when the queue stays idle. The saved sign-in pair is
 * kept in a record store and in a static array that login, messaging and payment requests read.
 */
package app.network;

import app.network.com.projectgoth.Roshan.Main;

import alerts.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only one request is ever in flight: run holds the monitor of this object while it sends and
 * waits, and handleResponses and cancelPendingRequest take the same monitor to record a reply and
 * wake it.
 */
public final class SessionThread
        extends Thread {

    /**
     * The request now being sent or awaiting replies; null when nothing is in flight or after
     * cancelPendingRequest, in which case replies that need a matching request are ignored.
     */
    private Packet currentRequest = null;
    /**
     * Cleared by run before each send and set by any handler that finishes the current request, so
     * run can tell a real reply from its wait timing out.
     */
    private boolean responseReceived = false;
    /**
     * FIFO of Packets still to send; the Vector also serves as the monitor that enqueueRequest
     * notifies and run waits on.
     */
    private Vector pendingRequests = new Vector();
    /**
     * Built lazily by ensureConnection and dropped to null after a disconnect, a failed connect or
     * a login error, so the next request rebuilds it.
     */
    private GatewayConnection connection;
    private ChatCanvas app;
    private ContactList chatUi;
    private Main midlet;
    private ContactTree contactList;
    /**
     * Set only when the end-of-contact-list reply arrives after login; run sends keep-alives only
     * while it is true, and errors and disconnect notices clear it.
     */
    private boolean connected = false;
    /**
     * Set when the login-accepted reply arrives and cleared by a login error or disconnect notice;
     * handleDisconnect drops the connection only while it is set.
     */
    private boolean awaitingLogin = false;
    /**
     * Username in slot 0 and password in slot 1, shared statically so messages, payments and the
     * login challenge can read them; both are null until loadSavedSignIn succeeds.
     */
    public static String[] savedSignIn = new String[2];

    /**
     * Only stores the collaborators; the thread does nothing until start() makes run begin
     * draining the queue.
     */
    public SessionThread(ChatCanvas canvas, Main mainMidlet, ContactTree roster, ContactList chatView) {
        app = canvas;
        midlet = mainMidlet;
        chatUi = chatView;
        contactList = roster;
    }

    /**
     * Returns false only when a connect to a fixed or stored address fails, so run turns it into
     * an error reply; it connects only while Main.state is online, and in any other state it just
     * makes sure a GatewayConnection object exists.
     */
    private boolean ensureConnection() {
        // A connection object is replaced when none exists, or when the state is online and its
        // thread is no longer alive, because a dead one cannot be reused.
        if (connection == null || (Main.state == Main.stateOnline && !connection.isAlive())) {
            connection = new GatewayConnection(this);
        }
        if (Main.state == Main.stateOnline && !connection.isConnected()) {
            // On screen 13 the host and port already in the GatewayConnection statics are used as
            // they are, with no fallback.
            if (ChatCanvas.currentScreen == 13) {
                try {
                    connection.connect(new StringBuffer().append("socket://").append(GatewayConnection.host).append(":").append(GatewayConnection.version).toString());
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            } else {
                // Without a stored host in text slot 1, the built-in gateway is tried first on one
                // port and then on a second; each success also records the host and port in the
                // GatewayConnection statics.
                if (ChatCanvas.readStoredText(1) == null) {
                    try {
                        connection.connect("socket://gateway.mig33.com:25");
                        GatewayConnection.host = "gateway.mig33.com";
                        GatewayConnection.version = "25";
                    } catch (Exception e) {
                        connection.disconnect();
                        connection = null;
                        // A fresh object is needed because the one that failed was just
                        // disconnected and cleared.
                        connection = new GatewayConnection(this);

                        // Fall back to the alternative gateway port
                        try {
                            connection.connect("socket://gateway.mig33.com:9119");
                            GatewayConnection.host = "gateway.mig33.com";
                            GatewayConnection.version = "9119";
                        } catch (Exception e2) {
                            connection.disconnect();
                            // If both built-in ports fail, the state falls back to idle and an
                            // unconnected object is kept, and the method still goes on to return
                            // true.
                            Main.state = Main.stateIdle;
                            connection = new GatewayConnection(this);
                        }
                    }
                } else {
                    try {
                        // Stored text slots 1 and 2 hold the host and port written by the
                        // connection-test reply handler in handleResponses; they are read again
                        // after a successful connect to fill the statics.
                        connection.connect(new StringBuffer().append("socket://").append(ChatCanvas.readStoredText(1)).append(":").append(ChatCanvas.readStoredText(2)).toString());
                        GatewayConnection.host = ChatCanvas.readStoredText(1);
                        GatewayConnection.version = ChatCanvas.readStoredText(2);
                    } catch (Exception e) {
                        connection.disconnect();
                        connection = null;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Safe to call from any thread, including from handleResponses while run holds the monitor of
     * this object, because it locks only the queue; a request queued from inside a reply handler
     * is sent on the next loop of run.
     */
    private void enqueueRequest(Packet request) {
        synchronized (pendingRequests) {
            pendingRequests.addElement(request);
            pendingRequests.notify();
        }
    }

    /**
     * Any failure, such as a missing store or record, returns false and leaves savedSignIn as a
     * fresh pair of nulls, because the array is replaced before the read starts.
     */
    public static boolean loadSavedSignIn() {
        RecordStore store = null;
        savedSignIn = new String[2];
        try {
            // Opened without create, so a store that was never saved throws and falls into the
            // catch.
            store = RecordStoreHelper.openStore("SignIn", false, -24, 4);
            // The pair is stored as two writeUTF strings in record 1, written by saveSignIn in the
            // same order.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            savedSignIn[0] = input.readUTF();
            savedSignIn[1] = input.readUTF();
            input.close();
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block also runs on the early return from the catch, so the store is
            // closed on both paths; store can still be null here if the open failed.
            ChatCanvas.closeStore(store);
        }
        if (savedSignIn[0] != null && savedSignIn[1] != null) {
            return true;
        }
        return false;
    }

    /**
     * The old store is deleted first so a new store holds just one record, which loadSavedSignIn
     * then reads as record 1; a failed delete is ignored, as is any write failure.
     */
    private static void saveSignIn(String username, String password) {
        RecordStore store = null;
        try {
            RecordStoreHelper.deleteStore("SignIn", -24, 4);
        } catch (RecordStoreException ex) {
        }
        try {
            store = RecordStoreHelper.openStore("SignIn", true, -24, 4);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The order of the two writes must match the two readUTF calls in loadSavedSignIn.
            dataStream.writeUTF(username);
            dataStream.writeUTF(password);
            dataStream.close();
            byte[] record = byteStream.toByteArray();
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            ChatCanvas.closeStore(store);
        }
    }

    /**
     * Puts the text in field 1 for any caller-chosen packet type.
     */
    public final void sendRequestWithText(short type, String text) {
        Packet packet = new Packet(type);
        packet.putField(new DataValue(1, text));
        enqueueRequest(packet);
    }

    public final void sendForgotDetails(String mobileNumber) {
        Packet packet = new Packet((short) 904);
        packet.putField(new DataValue(2, mobileNumber));
        enqueueRequest(packet);
    }

    /**
     * The block flag goes out as byte 2 to block and byte 1 to unblock.
     */
    public final void sendBlockUser(String username, boolean block) {
        Packet packet = new Packet((short) 417);
        packet.putField(new DataValue(1, username));
        packet.putField(new DataValue(2, block ? (byte) 2 : (byte) 1));
        enqueueRequest(packet);
    }

    /**
     * The room name goes in field 1 and the user in field 2, the reverse of the parameter order.
     */
    public final void sendRoomAction(String username, String roomName) {
        Packet packet = new Packet((short) 706);
        packet.putField(new DataValue(1, roomName));
        packet.putField(new DataValue(2, username));
        enqueueRequest(packet);
    }

    /**
     * With a group chat id the request is type 752 carrying that id; without one it is type 751
     * carrying the partner, and a matching 750 reply then sets the chat status.
     */
    public final void sendGroupChatInvite(String partner, String invitee, String groupChatId) {
        Packet packet = groupChatId != null ? new Packet((short) 752)
                : new Packet((short) 751);
        packet.putField(new DataValue(1, groupChatId != null ? groupChatId : partner));
        packet.putField(new DataValue(2, invitee));
        enqueueRequest(packet);
    }

    /**
     * The pair is saved and reloaded before sending because the later challenge reply hashes
     * savedSignIn[1], so it must hold this password by then.
     */
    public final void sendLogin(String username, String password) {
        saveSignIn(username, password);
        loadSavedSignIn();
        Packet packet = new Packet((short) 200);
        packet.putField(new DataValue(1, (short) 1));
        packet.putField(new DataValue(2, (byte) 1));
        // The version field is major*100 + minor from Main.appVersion; for example "3.12" gives
        // 3*100 + 12 = 312, sent as a short.
        packet.putField(new DataValue(3,
                (short) ((Integer.parseInt(Main.appVersion.substring(0, Main.appVersion.indexOf("."))) * 100)
                + Integer.parseInt(Main.appVersion.substring(Main.appVersion.indexOf(".") + 1,
                Main.appVersion.length())))));
        packet.putField(new DataValue(5, username));
        packet.putField(new DataValue(7, new StringBuffer().append("J2MEv").append(Main.appVersion).append(" MIDP-1.0").toString()));
        String platform = null;
        // The platform property lookup is guarded, and a missing value is sent as "Unknown".
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception ex) {
        }

        packet.putField(new DataValue(8, platform != null ? platform : "Unknown"));
        packet.putField(new DataValue(9, 1));
        enqueueRequest(packet);
    }

    /**
     * Mode 1 makes the success handler for type 800 open a confirm dialog and store both numbers
     * instead of showing a plain success dialog.
     */
    public final void sendCallRequest(String source, String destination, int mode) {
        Packet packet = new Packet((short) 800);
        packet.putField(new DataValue(1, source));
        packet.putField(new DataValue(2, destination));
        packet.putField(new DataValue(4, (byte) mode));
        enqueueRequest(packet);
    }

    /**
     * Resends each of fields 1, 12, 15, 16, 18, 19, 21 and 22 of app.accountDetails that is
     * present; the 906 reply handler fills that Packet, and fields 15/16, 18/19 and 21/22 are the
     * same pairs used there for the setup forms.
     */
    public final void sendProfile() {
        Packet packet = new Packet((short) 907);
        if (app.accountDetails.getString(1) != null) {
            packet.putField(new DataValue(1, app.accountDetails.getString(1)));
        }
        if (app.accountDetails.getString(12) != null) {
            packet.putField(new DataValue(12, app.accountDetails.getString(12)));
        }
        if (app.accountDetails.getString(15) != null) {
            packet.putField(new DataValue(15, app.accountDetails.getString(15)));
        }
        if (app.accountDetails.getString(16) != null) {
            packet.putField(new DataValue(16, app.accountDetails.getString(16)));
        }
        if (app.accountDetails.getString(18) != null) {
            packet.putField(new DataValue(18, app.accountDetails.getString(18)));
        }
        if (app.accountDetails.getString(19) != null) {
            packet.putField(new DataValue(19, app.accountDetails.getString(19)));
        }
        if (app.accountDetails.getString(21) != null) {
            packet.putField(new DataValue(21, app.accountDetails.getString(21)));
        }
        if (app.accountDetails.getString(22) != null) {
            packet.putField(new DataValue(22, app.accountDetails.getString(22)));
        }
        enqueueRequest(packet);
    }

    /**
     * Field 1 always carries the network byte; status and the show-offline flag are added only
     * when the command is 206.
     */
    public final void sendImCommand(short command, int network, int status, boolean showOffline) {
        Packet packet = new Packet(command);
        packet.putField(new DataValue(1, (byte) network));
        if (command == 206) {
            packet.putField(new DataValue(2, (byte) status));
            packet.putField(new DataValue(3, showOffline ? (byte) 1 : (byte) 0));
        }
        enqueueRequest(packet);
    }

    public final void sendRoomSearch(String name, int category, String query) {
        // Clearing the current menu makes the first room reply for a plain listing start a new
        // "Chat Rooms" menu instead of adding to an old one.
        app.currentMenu = null;

        Packet packet = new Packet((short) 700);
        if (name != null) {
            packet.putField(new DataValue(1, name));
        }
        // A category of -1 and null strings are left out of the packet entirely.
        if (category != -1) {
            packet.putField(new DataValue(2, (byte) category));
        }
        if (query != null) {
            packet.putField(new DataValue(3, query));
        }
        enqueueRequest(packet);
    }

    /**
     * The group id field is always sent; for an accepted request, the 413 reply handlers remove
     * the head of app.pendingRequests, which the 412 notices fill.
     */
    public final void sendAcceptContactRequest(String username, boolean addContact, boolean shareMobile, int groupId) {
        Packet packet = new Packet((short) 413);
        packet.putField(new DataValue(1, username));
        packet.putField(new DataValue(2, addContact ? (byte) 1 : (byte) 0));
        packet.putField(new DataValue(3, groupId));
        packet.putField(new DataValue(4, shareMobile ? (byte) 1 : (byte) 0));
        enqueueRequest(packet);
    }

    public final void sendRegistration(String username, String password, String mobileNumber) {
        Packet packet = new Packet((short) 100);
        packet.putField(new DataValue(1, (byte) 1));
        packet.putField(new DataValue(2, username));
        packet.putField(new DataValue(3, password));
        packet.putField(new DataValue(4, mobileNumber));
        enqueueRequest(packet);
    }

    public final void sendHelpRequest(int topic) {
        Packet packet = new Packet((short) 7);
        packet.putField(new DataValue(1, topic));
        enqueueRequest(packet);
    }

    public final void sendEmptyCommand(short type) {
        enqueueRequest(new Packet(type));
    }

    public final void sendPasswordChange(String oldPassword, String newPassword) {
        Packet packet = new Packet((short) 908);
        packet.putField(new DataValue(1, oldPassword));
        packet.putField(new DataValue(2, newPassword));
        enqueueRequest(packet);
    }

    /**
     * Field 1 is the saved username from savedSignIn[0], so it is null if no sign-in has loaded.
     */
    public final void sendPaymentDetails(int method, String cardNumber, String expiry, String amount, String securityCode, String cardName, String extra, String voucher) {
        Packet packet = new Packet((short) 903);
        packet.putField(new DataValue(1, savedSignIn[0]));
        packet.putField(new DataValue(2, (byte) method));

        // For method 3, non-numeric securityCode or amount text makes Integer.parseInt throw
        // NumberFormatException here, before anything is queued; methods 4 and 5 send only their
        // one extra field.
        if (method == 3) {
            packet.putField(new DataValue(4, cardNumber));
            packet.putField(new DataValue(5, Integer.parseInt(securityCode)));
            packet.putField(new DataValue(6, expiry));
            packet.putField(new DataValue(7, cardName));
            packet.putField(new DataValue(10, Integer.parseInt(amount)));
        } else if (method == 4) {
            packet.putField(new DataValue(8, (String) null));
        } else if (method == 5) {
            packet.putField(new DataValue(9, voucher));
        }
        enqueueRequest(packet);
    }

    public final void sendInvite(String mobileNumber, String name) {
        Packet packet = new Packet((short) 900);
        packet.putField(new DataValue(1, mobileNumber));
        packet.putField(new DataValue(2, name));
        enqueueRequest(packet);
    }

    public final void sendCreditTransfer(String username, int amount, int confirmFlag) {
        Packet packet = new Packet((short) 909);
        packet.putField(new DataValue(1, username));
        packet.putField(new DataValue(2, amount));
        packet.putField(new DataValue(3, (byte) confirmFlag));
        enqueueRequest(packet);
    }

    /**
     * Kind 2 sends ChatCanvas.originNumber as the sender, set by the login-accepted reply or a
     * successful type 205 request, while other kinds send the saved username; an id of -1 leaves
     * out field 5.
     */
    public final void sendInstantMessage(short kind, String target, int id, String text) {
        Packet packet = new Packet((short) 500);
        packet.putField(new DataValue(1, (byte) kind));
        packet.putField(new DataValue(2, kind == 2 ? ChatCanvas.originNumber : savedSignIn[0]));
        packet.putField(new DataValue(3, (byte) 1));
        packet.putField(new DataValue(4, target));
        if (id != -1) {
            packet.putField(new DataValue(5, id));
        }
        packet.putField(new DataValue(6, (short) 1));
        packet.putField(new DataValue(8, text));
        enqueueRequest(packet);
    }

    /**
     * Same layout as sendInstantMessage minus the id field, but the destination type byte comes
     * from the caller instead of being fixed at 1.
     */
    public final void sendChatMessage(short kind, String target, String text, int destinationType) {
        Packet packet = new Packet((short) 500);
        packet.putField(new DataValue(1, (byte) kind));
        packet.putField(new DataValue(2, savedSignIn[0]));
        packet.putField(new DataValue(3, (byte) destinationType));
        packet.putField(new DataValue(4, target));
        packet.putField(new DataValue(6, (short) 1));
        packet.putField(new DataValue(8, text));
        enqueueRequest(packet);
    }

    public final void sendCommandInt(short type, int value) {
        Packet packet = new Packet(type);
        packet.putField(new DataValue(1, value));
        enqueueRequest(packet);
    }

    public final void sendAddGroup(String name) {
        Packet packet = new Packet((short) 408);
        packet.putField(new DataValue(2, name));
        enqueueRequest(packet);
    }

    public final void sendGroupUpdate(String name, int groupId) {
        Packet packet = new Packet((short) 410);
        packet.putField(new DataValue(1, groupId));
        packet.putField(new DataValue(2, name));
        enqueueRequest(packet);
    }

    /**
     * The success handler for type 600 returns to screen 10 and restores the menu from the info
     * dialog slot.
     */
    public final void sendStatusChange(int status) {
        Packet packet = new Packet((short) 600);
        packet.putField(new DataValue(1, (byte) status));
        enqueueRequest(packet);
    }

    /**
     * Contact id goes in field 1 and group id in field 2; the type 411 success handler reads them
     * back from the request.
     */
    public final void sendMoveContact(int contactId, int groupId) {
        Packet packet = new Packet((short) 411);
        packet.putField(new DataValue(1, contactId));
        packet.putField(new DataValue(2, groupId));
        enqueueRequest(packet);
    }

    /**
     * Answered by a type 416 reply, whose handler builds the "Blocked Users" menu.
     */
    public final void requestBlockList() {
        Packet packet = new Packet((short) 415);
        packet.putField(new DataValue(1, (byte) 2));
        enqueueRequest(packet);
    }

    /**
     * Each identity field is sent only when non-null; the share-mobile flag goes only with a
     * username, and a group id of -1 is left out.
     */
    public final void sendAddContact(String displayName, String mobileNumber, String username, String aimUsername, String msnUsername, String yahooUsername, int groupId, boolean shareMobile) {
        Packet packet = new Packet((short) 405);
        if (groupId != -1) {
            packet.putField(new DataValue(2, groupId));
        }
        if (displayName != null) {
            packet.putField(new DataValue(3, displayName));
        }

        if (username != null) {
            packet.putField(new DataValue(12, username));
            packet.putField(new DataValue(24, shareMobile ? (byte) 1 : (byte) 0));
        }
        if (msnUsername != null) {
            packet.putField(new DataValue(14, msnUsername));
        }
        if (aimUsername != null) {
            packet.putField(new DataValue(16, aimUsername));
        }
        if (yahooUsername != null) {
            packet.putField(new DataValue(18, yahooUsername));
        }
        if (mobileNumber != null) {
            packet.putField(new DataValue(8, mobileNumber));
        }

        enqueueRequest(packet);
    }

    /**
     * The parameter order here is msn, yahoo, aim, unlike sendAddContact; the contact id is always
     * sent, and the group id always goes last as field 2.
     */
    public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnUsername, String yahooUsername, String aimUsername, int contactId, int groupId) {
        Packet packet = new Packet((short) 407);
        packet.putField(new DataValue(1, contactId));
        if (displayName != null) {
            packet.putField(new DataValue(3, displayName));
        }
        if (mobileNumber != null) {
            packet.putField(new DataValue(8, mobileNumber));
        }
        if (username != null) {
            packet.putField(new DataValue(12, username));
        }
        if (msnUsername != null) {
            packet.putField(new DataValue(14, msnUsername));
        }
        if (aimUsername != null) {
            packet.putField(new DataValue(16, aimUsername));
        }
        if (yahooUsername != null) {
            packet.putField(new DataValue(18, yahooUsername));
        }
        packet.putField(new DataValue(2, groupId));
        enqueueRequest(packet);
    }

    /**
     * Ends the wait in run at once without the lost-connection packet, and clearing currentRequest
     * makes late replies that need a matching request get ignored.
     */
    public final synchronized void cancelPendingRequest() {
        responseReceived = true;
        notify();
        currentRequest = null;
    }

    /**
     * Each reply in the batch is dispatched by type in order; most types act only when they match
     * the current request, while contact, status, message and presence notices are applied
     * whatever is in flight, and every handler that completes the request sets responseReceived
     * and notifies run.
     */
    public final synchronized void handleResponses(Packet[] responses) {
        Packet request = currentRequest;
        // A type 300 request in flight ends the application whatever came back, and the replies
        // are never looked at.
        if (request != null && request.type == 300) {
            connected = false;
            connection.disconnect();
            responseReceived = true;
            midlet.exit();
            return;
        }
        if (responses != null) {
            for (int i = 0; i < responses.length; i++) {
                switch (responses[i].type) {
                    // Type 0 is an error reply, which may come from the server or be built by run
                    // from an exception; what it does depends on the type of the request in
                    // flight.
                    case 0:
                        if (request != null) {
                            app.infoDialog.stop();
                            switch (request.type) {
                                case 300:
                                    midlet.exit();
                                    break;
                                // A failed login drops the connection and restores Main.state from
                                // setting 10, the state saved after the last successful
                                // connection.
                                case 200:
                                    connected = false;
                                    if (connection != null) {
                                        connection.disconnect();
                                        connection = null;
                                        Main.state = ChatCanvas.readSetting(10);
                                    }
                                    app.showDialog(responses[i].getString(2), ChatCanvas.subAction, "Error", app.infoDialog.slot,
                                            ChatCanvas.currentScreen, 21);
                                    awaitingLogin = false;
                                    break;
                                case 500:
                                    // A message error is shown inside the chat when the message
                                    // kind is 1, 4, 5 or 6, or as a dialog for kind 2; other kinds
                                    // show nothing.
                                    switch ((short) request.getByte(1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                            // Replies that carry an id go to that conversation;
                                            // otherwise a destination type above 1 sends the error
                                            // with the target string as the last argument, and a
                                            // type of 1 or less passes it as the sender argument.
                                            if (request.getInteger(5) != null) {
                                                chatUi.receiveMessage(2, request.getInteger(5).intValue(), responses[i].getString(2),
                                                        request.getByte(1).byteValue(), request.getString(4).toString(), "Error", 1, null);
                                            } else if (request.getByte(3) != null && request.getByte(3).byteValue() > 1) {
                                                chatUi.receiveMessage(2, -1, responses[i].getString(2),
                                                        request.getByte(1).byteValue(), null, "Error", request.getByte(3).byteValue(),
                                                        request.getString(4));
                                            } else {
                                                chatUi.receiveMessage(2, -1, responses[i].getString(2),
                                                        request.getByte(1).byteValue(), request.getString(4).toString(), "Error", 1, null);
                                            }
                                            break;
                                        case 2:
                                            app.showDialog(responses[i].getString(2), ChatCanvas.subAction, "Error", app.infoDialog.slot,
                                                    ChatCanvas.currentScreen, 21);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    app.showDialog(responses[i].getString(2), ChatCanvas.subAction, "Error", app.infoDialog.slot,
                                            ChatCanvas.currentScreen, 21);
                                    break;
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 1:
                        // Type 1 is a success reply; it must carry the request's subtype or a
                        // subtype of 0 or less, so replies for an earlier cancelled request are
                        // ignored.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            switch (request.type) {
                                case 204:
                                    ChatCanvas.authenticated = true;
                                    app.showDialog(responses[i].getString(1), 18, "Success", 0, 10, 20);
                                    break;
                                case 205:
                                    app.menuState = 0;
                                    ChatCanvas.currentScreen = 41;
                                    ChatCanvas.originNumber = request.getString(1);
                                    break;
                                case 600:
                                    ChatCanvas.currentScreen = 10;
                                    app.menuState = app.infoDialog.slot;
                                    break;
                                case 100:
                                    saveSignIn(request.getString(2), request.getString(3));
                                    loadSavedSignIn();
                                    app.showDialog(responses[i].getString(1), 12, "Success", 0,
                                            15, 20);
                                    break;
                                case 302:
                                    ChatCanvas.currentScreen = 10;
                                    app.menuState = 24;
                                    app.buildAccountMenu();
                                    break;
                                case 704:
                                case 753:
                                    app.menuState = 0;
                                    chatUi.removeSelected();
                                    break;
                                case 206:
                                    // At login stage 1 each success moves to the next protocol and
                                    // connects it, so 85 leads to 86, 86 to 87 and 87 to 88, the
                                    // last step enabling AIM; outside that stage it only marks the
                                    // one protocol enabled.
                                    if (app.loginStage == 1) {
                                        if (app.protocol == 85) {
                                            ChatCanvas.msnEnabled = true;
                                            app.protocol = 86;
                                            app.connectProtocol();
                                        } else if (app.protocol == 86) {
                                            ChatCanvas.yahooEnabled = true;
                                            app.protocol = 87;
                                            app.connectProtocol();
                                        } else if (app.protocol == 87) {
                                            ChatCanvas.aimEnabled = true;
                                            app.protocol = 88;
                                            app.connectProtocol();
                                        }
                                    } else {
                                        ChatCanvas.currentScreen = 10;
                                        app.menuState = 0;
                                        if (app.protocol == 85) {
                                            ChatCanvas.msnEnabled = true;
                                        } else if (app.protocol == 86) {
                                            ChatCanvas.yahooEnabled = true;
                                        } else if (app.protocol == 87) {
                                            ChatCanvas.aimEnabled = true;
                                        }
                                    }
                                    break;
                                case 500:
                                    if ((short) request.getByte(1).byteValue() == 2) {
                                        app.menuState = 0;
                                    }
                                    break;
                                case 900:
                                    app.showDialog(responses[i].getString(1), 16, "Success", 0,
                                            10, 20);
                                    break;
                                case 903:
                                    app.showDialog(responses[i].getString(1), 44, "Success", 0,
                                            10, 20);
                                    break;
                                case 904:
                                    app.menuState = 0;
                                    ChatCanvas.currentScreen = 15;
                                    break;
                                case 909:
                                    // Confirm flag 1 opens a confirm dialog with the server's
                                    // text; any other flag shows the final success dialog.
                                    if (request.getByte(3).byteValue() == 1) {
                                        app.confirmDialog = new TextMenu(app, 22, "Confirm", 0);
                                        app.confirmDialog.wrapText(responses[i].getString(1));
                                        app.menuState = 22;
                                    } else {
                                        ChatCanvas.subAction = 26;
                                        app.showDialog(responses[i].getString(1), 26,
                                                "Success", 0,
                                                10, 20);
                                    }
                                    break;
                                case 908:
                                    app.showDialog("Your password has been changed.", 34,
                                            "Success", 26, 10, 20);
                                    // The new password is saved together with the current
                                    // username, then reloaded so savedSignIn matches what is
                                    // stored.
                                    saveSignIn(savedSignIn[0], request.getString(2));
                                    loadSavedSignIn();
                                    break;
                                case 907:
                                    // At login stage 0 the auto-login flags follow which profile
                                    // fields the request carried before moving to stage 3; at
                                    // stage 3 the current protocol's auto-login is switched off;
                                    // any other stage also sets flags, then goes to stage 4 and
                                    // screen 10.
                                    if (app.loginStage == 0) {
                                        if (request.getString(15) != null) {
                                            ChatCanvas.msnAutoLogin = true;
                                        }
                                        if (request.getString(18) != null) {
                                            ChatCanvas.yahooAutoLogin = true;
                                        }
                                        if (request.getString(21) != null) {
                                            ChatCanvas.aimAutoLogin = true;
                                        }
                                        app.advanceLogin(3);

                                    } else if (app.loginStage == 3) {
                                        if (app.protocol == 85) {
                                            ChatCanvas.msnAutoLogin = false;
                                        }
                                        if (app.protocol == 86) {
                                            ChatCanvas.yahooAutoLogin = false;
                                        }
                                        if (app.protocol == 87) {
                                            ChatCanvas.aimAutoLogin = false;
                                        }
                                        app.loginStage = 4;
                                        app.buildAccountMenu();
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
                                        app.loginStage = 4;
                                        ChatCanvas.currentScreen = 10;
                                        app.buildAccountMenu();
                                    }
                                    break;
                                case 411: {
                                    // The request's field 2 (the group id passed to
                                    // sendMoveContact) is written into field 54 of the selected
                                    // contact before it is inserted again; if removing it fails,
                                    // the selection moves to the contact with the request's field
                                    // 1 id instead.
                                    int newStatus = request.getInteger(2);
                                    int contactId = request.getInteger(1);
                                    UserInfo contact = app.selectedContact;
                                    if (contactList.removeItem(app.selectedContact)) {
                                        contact.setField(54, new StringBuffer().append(newStatus).toString());
                                        contactList.insertItem(contact, true, false);
                                    } else {
                                        contactList.selectIndex(ContactTree.indexOfBuddy(contactId));
                                    }
                                    app.menuState = 0;
                                    break;
                                }
                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752:
                                    app.menuState = 0;
                                    // Joining or creating a room records its name as a frequent
                                    // room and moves to screen 10 unless screen 10 or 6 is already
                                    // showing.
                                    if (request.type == 703 || request.type == 705) {
                                        if (ChatCanvas.currentScreen != 10 &&
                                                ChatCanvas.currentScreen != 6) {
                                            ChatCanvas.currentScreen = 10;
                                        }
                                        ChatCanvas.addFrequentRoom(request.getString(1));
                                    }
                                    break;
                                case 405:
                                    app.menuState = 0;
                                    ChatCanvas.currentScreen = 10;
                                    break;
                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                    if (request.type == 406) {
                                        contactList.removeItem(app.selectedContact);
                                    } else if (request.type == 409) {
                                        contactList.removeItem(app.selectedGroup);
                                    } else if (request.type == 410) {
                                        contactList.updateGroupName(request.getString(2));
                                    } else if (request.type == 413 || request.type == 414) {
                                        // app.pendingRequests is a FIFO of incoming request names
                                        // filled by the 412 handler, so a successful accept or
                                        // reject removes its oldest entry.
                                        synchronized (app.pendingRequests) {
                                            app.pendingRequests.removeElementAt(0);
                                        }
                                    }
                                    ChatCanvas.currentScreen = 10;
                                    app.menuState = 0;
                                    break;
                                case 800:
                                    // Mode 1 stores both numbers and sets subAction 29 before
                                    // asking for confirmation, so the confirm action can resend
                                    // them.
                                    if (request.getByte(4).byteValue() == 1) {
                                        ChatCanvas.pendingNumber = request.getString(1);
                                        ChatCanvas.callbackNumber = request.getString(2);
                                        ChatCanvas.subAction = 29;
                                        app.confirmDialog = new TextMenu(app, 22, "Confirm", 0);
                                        app.confirmDialog.wrapText(responses[i].getString(1));
                                        app.menuState = 22;
                                    } else {
                                        app.showDialog(responses[i].getString(1), 16,
                                                "Success", 0,
                                                10, 20);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 3:
                        // Type 3 replies only change state on screens 42 and 13: the working
                        // state, host and port are saved to setting 10 and text slots 1 and 2,
                        // which ensureConnection reads next time, and the test connection is
                        // closed.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            if (ChatCanvas.currentScreen == 42 || ChatCanvas.currentScreen == 13) {
                                app.infoDialog.stop();
                                app.menuState = 0;
                                ChatCanvas.writeSetting(10, Main.state);
                                ChatCanvas.writeStoredText(1, GatewayConnection.host);
                                ChatCanvas.writeStoredText(2, GatewayConnection.version);
                                ChatCanvas.currentScreen = (ChatCanvas.connectionTypeRequested
                                        ? 15 : 43);
                                connection.disconnect();
                                connection = null;
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    // Type 5 only stores a pending message text and never completes the request.
                    case 5:
                        ChatCanvas.pendingMessage = responses[i].getString(2);
                        break;
                    case 6:
                        // Help replies choose the help form from the topic number the request
                        // carried; a topic without a branch still completes the request but shows
                        // no form.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            if (request.getInteger(1).intValue() == 1) {
                                app.overlayForm = new FormScreen(app, "Search room Help", 35,
                                        responses[i].getString(1));
                                ChatCanvas.currentScreen = 35;
                            } else if (request.getInteger(1).intValue() == 2) {
                                app.overlayForm = new FormScreen(app, "Create Room Help?", 12,
                                        responses[i].getString(1));
                                ChatCanvas.currentScreen = 12;
                            } else if (request.getInteger(1).intValue() == 3) {
                                app.overlayForm = new FormScreen(app, "Credit Card Help?", 26,
                                        responses[i].getString(1));
                                ChatCanvas.currentScreen = 26;
                            } else if (request.getInteger(1).intValue() == 4) {
                                app.overlayForm = new FormScreen(app, "Make Call Help?", 18,
                                        responses[i].getString(1));
                                ChatCanvas.currentScreen = 18;
                            } else if (request.getInteger(1).intValue() == 5) {
                                app.overlayForm = new FormScreen(app, "Registration Help?", 36,
                                        responses[i].getString(1));
                                ChatCanvas.currentScreen = 36;
                            } else if (request.getInteger(1).intValue() == 6) {
                                app.overlayForm = new FormScreen(app, "Voucher/Prepaid Card Help?",
                                        28, responses[i].getString(1));
                                ChatCanvas.currentScreen = 28;
                            } else if (request.getInteger(1).intValue() == 16) {
                                app.overlayForm = new FormScreen(app, "Send Money Help?",
                                        37, responses[i].getString(1));
                                ChatCanvas.currentScreen = 37;
                            } else if (request.getInteger(1).intValue() == 17) {
                                app.overlayForm = new FormScreen(app,
                                        "Transfer credit Help?", 39, responses[i].getString(1));
                                ChatCanvas.currentScreen = 39;
                            }
                            app.menuState = 0;
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 201:
                        // Type 201 is the login challenge: field 2 becomes
                        // GatewayConnection.servicePath and the answer is queued as a type 202
                        // request, which run sends after this batch.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            GatewayConnection.servicePath = responses[i].getString(2);
                            app.infoDialog.setText("Logging in...(visit www.tools.example for more tools)");
                            // Answer the login challenge with the hash of the challenge and the lower-cased password
                            sendCommandInt((short) 202, new StringBuffer().append(responses[i].getString(1)).append(savedSignIn[1].toLowerCase()).toString().hashCode());
                            responseReceived = true;
                            notify();
                        }
                        break;

                    case 203:
                        // Type 203 accepts the login; for each service byte, nonzero turns on
                        // auto-login and exactly 2 also marks it enabled, so a byte of 1 gives
                        // auto-login only and 2 gives both.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            awaitingLogin = true;
                            ChatCanvas.originNumber = responses[i].getString(1);
                            ChatCanvas.authenticated = (responses[i].getByte(2).byteValue() == 0 ? false : true);
                            ChatCanvas.msnAutoLogin = (responses[i].getByte(6).byteValue() == 0 ? false : true);
                            ChatCanvas.msnEnabled = responses[i].getByte(6).byteValue() == 2;
                            ChatCanvas.yahooAutoLogin = (responses[i].getByte(8).byteValue() == 0 ? false : true);
                            ChatCanvas.yahooEnabled = responses[i].getByte(8).byteValue() == 2;
                            ChatCanvas.aimAutoLogin = (responses[i].getByte(7).byteValue() == 0 ? false : true);
                            ChatCanvas.aimEnabled = responses[i].getByte(7).byteValue() == 2;
                            ChatCanvas.reserveTextB = responses[i].getString(11);
                            ChatCanvas.reserveTextA = responses[i].getString(12);
                            ChatCanvas.amountLabel = "Amount (" + ChatCanvas.reserveTextB + ")";
                            if (responses[i].getString(3) != null) {
                                ChatCanvas.announcement = responses[i].getString(3);
                            }
                            app.infoDialog.setText("Downloading contact list...(visit www.tools.example for mig33 tools)");
                            // Asking for the contact list next is what leads to the 401, 402 and
                            // 403 replies that finish login.
                            sendEmptyCommand((short) 400);
                            responseReceived = true;
                            notify();
                        }
                        break;
                    // Type 207 is a service notice handled whatever is in flight: byte 2 equal to
                    // 1 enables the service, otherwise an enabled service is switched off, its
                    // contacts refreshed and its error text shown.
                    case 207: {
                        byte service = responses[i].getByte(1);
                        if (responses[i].getByte(2).byteValue() == 1) {
                            if (service == 2) {
                                ChatCanvas.msnEnabled = true;
                            } else if (service == 4) {
                                ChatCanvas.yahooEnabled = true;
                            } else if (service == 3) {
                                ChatCanvas.aimEnabled = true;
                            }
                        } else {
                            if (ChatCanvas.msnEnabled && service == 2) {
                                app.errorDialog = new TextMenu(app, 21, "MSN", 0);
                                contactList.refreshByService(1);
                                ChatCanvas.msnEnabled = false;
                            } else if (ChatCanvas.yahooEnabled && service == 4) {
                                app.errorDialog = new TextMenu(app, 21, "Yahoo!", 0);
                                contactList.refreshByService(2);
                                ChatCanvas.yahooEnabled = false;
                            } else if (ChatCanvas.aimEnabled && service == 3) {
                                app.errorDialog = new TextMenu(app, 21, "AIM", 0);
                                contactList.refreshByService(3);
                                ChatCanvas.aimEnabled = false;
                            } else {
                                // This break only leaves the switch when the service was not
                                // enabled, which skips the error dialog below.
                                break;
                            }
                            app.errorDialog.wrapText(responses[i].getString(3));
                            app.menuState = 21;
                        }
                        break;
                    }
                    // Type 301 is a disconnect notice; run also builds one itself when a wait runs
                    // out, with the request type added to the text.
                    case 301:
                        connected = false;
                        app.infoDialog.stop();
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                            Main.state = ChatCanvas.readSetting(10);
                        }
                        awaitingLogin = false;
                        app.showDialog(responses[i].getString(1), ChatCanvas.subAction, "Error", -1,
                                ChatCanvas.currentScreen, 21);
                        // Brings the canvas back to the front, as a form or other screen may have
                        // been showing.
                        app.display.setCurrent(app);
                        responseReceived = true;
                        notify();
                        break;
                    case 401:
                        // Group entries are inserted directly when they do not match the request
                        // in flight; a matching reply to a type 408 request finishes that add, and
                        // other matching entries are inserted only if their group is not yet in
                        // the tree.
                        if (request == null || (responses[i].subtype != request.subtype && responses[i].subtype > 0)) {
                            UserInfo contact = new UserInfo(responses[i].getString(2),
                                    responses[i].getInteger(1).intValue(), false, 0);
                            contactList.insertItem(contact, true, false);
                        } else {
                            UserInfo contact = new UserInfo(responses[i].getString(2),
                                    responses[i].getInteger(1).intValue(), false, 0);
                            if (request != null && request.type == 408) {
                                ChatCanvas.currentScreen = 10;
                                app.menuState = 0;
                                app.infoDialog.stop();
                                contactList.insertItem(contact, true, false);
                                responseReceived = true;
                                notify();
                            } else if (ContactTree.indexOfGroup(contact.total) == -1) {
                                contactList.insertItem(contact, false, false);
                            }
                        }
                        break;
                    // Type 402 builds a contact from the reply; field 69 is set only once, from
                    // the first present block in the order 12, 14, 18, 16.
                    case 402: {
                        boolean displaySet = false;
                        UserInfo contact = new UserInfo(null, 99, -1, 0);
                        contact.setField(53, new StringBuffer().append(responses[i].getInteger(1)).toString());
                        if (responses[i].getInteger(2) != null) {
                            contact.setField(54, new StringBuffer().append(responses[i].getInteger(2)).toString());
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
                            contact.setField(69, new StringBuffer().append(contact.type).toString());
                            displaySet = true;
                        }
                        if (responses[i].getString(14) != null) {
                            contact.setField(59, responses[i].getString(14));
                            // A missing status byte is stored as 99.
                            contact.setField(60, new StringBuffer().append(responses[i].getByte(15) != null ? (int) responses[i].getByte(15).byteValue() : 99).toString());
                            if (!displaySet) {
                                contact.setField(69, new StringBuffer().append(contact.level).toString());
                                displaySet = true;
                            }
                        }
                        if (responses[i].getString(18) != null) {
                            contact.setField(75, responses[i].getString(18));
                            contact.setField(76, new StringBuffer().append(responses[i].getByte(19) != null ? (int) responses[i].getByte(19).byteValue() : 99).toString());
                            if (!displaySet) {
                                contact.setField(69, new StringBuffer().append(contact.rank).toString());
                                displaySet = true;
                            }
                        }
                        if (responses[i].getString(16) != null) {
                            contact.setField(77, responses[i].getString(16));
                            contact.setField(78, new StringBuffer().append(responses[i].getByte(17) != null ? (int) responses[i].getByte(17).byteValue() : 99).toString());
                            if (!displaySet) {
                                contact.setField(69, new StringBuffer().append(contact.group).toString());
                            }
                        }
                        // A reply that matches an add, update or accept request places the contact
                        // with selection and completes the request; for an update the old entry is
                        // removed first so it is not listed twice.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)
                                && (request.type == 405 || request.type == 407 || request.type == 413)) {
                            if (request.type == 407) {
                                contactList.removeItem(app.selectedContact);
                            }
                            if (request.type == 413) {
                                synchronized (app.pendingRequests) {
                                    app.pendingRequests.removeElementAt(0);
                                }
                            }
                            contactList.insertItem(contact, true, false);
                            ChatCanvas.currentScreen = 10;
                            app.infoDialog.stop();
                            app.menuState = 0;
                            responseReceived = true;
                            notify();
                            break;
                        }
                        int index;
                        // An unsolicited contact replaces any entry with the same id, so a
                        // repeated notice updates the entry rather than adding another.
                        if ((index = ContactTree.indexOfBuddy(responses[i].getInteger(1).intValue())) != -1) {
                            contactList.removeItem(ContactTree.getItem(index));
                        }
                        contactList.insertItem(contact, false, false);
                        break;
                    }
                    case 403:
                        // Type 403 ends the contact list download: login advances, setting 10 is
                        // written only if it still holds -1, and connected turns on keep-alives in
                        // run.
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            app.menuState = 0;
                            contactList.selectIndex(0);
                            chatUi.setSelected(-1);
                            app.advanceLogin(0);
                            if (ChatCanvas.readSetting(10) == -1) {
                                ChatCanvas.writeSetting(10, Main.state);
                            }
                            connected = true;
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 404:
                        // Missing status bytes are passed as -1; the bytes go to updateItemStatus
                        // in the order 2, 3, 5, 4.
                        contactList.updateItemStatus(responses[i].getInteger(1).intValue(), (responses[i].getByte(2) != null ? (int) responses[i].getByte(2).byteValue() : -1), (responses[i].getByte(3) != null ? (int) responses[i].getByte(3).byteValue() : -1),
                                (responses[i].getByte(5) != null ? (int) responses[i].getByte(5).byteValue() : -1), (responses[i].getByte(4) != null ? (int) responses[i].getByte(4).byteValue() : -1));
                        break;
                    case 412:
                        synchronized (app.pendingRequests) {
                            app.pendingRequests.addElement(responses[i].getString(1));
                        }
                        break;
                    case 416:
                        app.infoDialog.stop();
                        app.currentMenu = new TextMenu(app,
                                34, "Blocked Users", 29);
                        // The block list is a run of names each ending in ';', so "u1;u2;" adds
                        // "u1" then "u2"; a null string leaves the menu empty and shows the
                        // empty-list dialog.
                        for (int start = 0; responses[i].getString(2) != null && start < responses[i].getString(2).length();) {
                            int end = responses[i].getString(2).indexOf(";", start);
                            app.currentMenu.addItem(-1, responses[i].getString(2).substring(start, end), (byte) 1, null, -1);
                            start = end + 1;
                        }
                        if (app.currentMenu.size() == 0) {
                            app.showDialog("Your block list is empty.", ChatCanvas.subAction,
                                    "Error", 3,
                                    ChatCanvas.currentScreen, 21);
                        } else {
                            app.menuState = 34;
                        }
                        responseReceived = true;
                        notify();
                        break;
                    case 500:
                        // Incoming messages with destination type 2 or 3 pass field 2 as the
                        // sender and field 4 as the last argument; all others pass field 2 in both
                        // sender positions and keep any id from field 5, using -1 when it is
                        // absent.
                        if (responses[i].getByte(3).byteValue() == 3 || responses[i].getByte(3).byteValue() == 2) {
                            chatUi.receiveMessage(1, -1, responses[i].getString(8),
                                    responses[i].getByte(1).byteValue(), null, responses[i].getString(2),
                                    responses[i].getByte(3).byteValue(), responses[i].getString(4));
                        } else {
                            chatUi.receiveMessage(1, (responses[i].getInteger(5) != null ? responses[i].getInteger(5).intValue() : -1),
                                    responses[i].getString(8), responses[i].getByte(1).byteValue(),
                                    responses[i].getString(2), responses[i].getString(2), responses[i].getByte(3).byteValue(), null);
                        }
                        break;
                    case 701:
                        // Room entries from a search (type 700 with a query) are collected in
                        // app.chatRooms until the closing 702 reply; plain listings are added to
                        // the menu at once, labelled "(field 4/field 3)".
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            if (request.type == 700 && request.getString(3) != null) {
                                app.chatRooms.addElement(responses[i]);
                            } else {
                                if (app.currentMenu == null || app.currentMenu.type != 7) {
                                    app.currentMenu = new TextMenu(app, 7, "Chat Rooms", 0);
                                }
                                app.currentMenu.addItem(0, responses[i].getString(1), (byte) 1,
                                        new StringBuffer().append("(").append(responses[i].getInteger(4)).append("/").append(responses[i].getInteger(3)).append(")").toString(), -1);
                            }
                        }
                        break;
                    case 702:
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            // For a search the menu is rebuilt from the collected rooms, followed
                            // by a separator and three actions numbered 1 to 3.
                            if (request.type == 700 && request.getString(3) != null) {
                                app.currentMenu = new TextMenu(app, 7, "Chat Rooms", 10);
                                for (int roomIndex = 0; roomIndex < app.chatRooms.size(); roomIndex++) {
                                    Packet room = (Packet) app.chatRooms.elementAt(roomIndex);
                                    app.currentMenu.addItem(0, room.getString(1), (byte) 1,
                                            new StringBuffer().append("(").append(room.getInteger(4)).append("/").append(room.getInteger(3)).append(")").toString(), -1);
                                }
                                app.currentMenu.addItem(-1, null, (byte) 1, null, -1);

                                app.currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
                                app.currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
                                app.currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
                            } else {
                                // With no rooms listed, the handler shows a dialog, repaints and
                                // returns at once, which also skips any replies left in this
                                // batch.
                                if (app.currentMenu == null || app.currentMenu.size() == 0) {
                                    app.showDialog("No chat rooms found.", ChatCanvas.subAction,
                                            "Error", 7,
                                            ChatCanvas.currentScreen, 21);
                                    ((Canvas) app).repaint();
                                    responseReceived = true;
                                    notify();
                                    return;
                                }
                                // Byte 1 is the page count, so page 2 of 3 gives the title "Chat
                                // Rooms (2/3)" with a separator and both Next and Previous; a
                                // single page gets none of these.
                                app.currentMenu.title = new StringBuffer().append("Chat Rooms (").append(app.roomPage).append("/").append(responses[i].getByte(1).byteValue()).append(")").toString();
                                if (app.roomPage < responses[i].getByte(1).byteValue() || app.roomPage > 1) {
                                    app.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                                }
                                if (app.roomPage < responses[i].getByte(1).byteValue()) {
                                    app.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
                                }
                                if (app.roomPage > 1) {
                                    app.currentMenu.addItem(-1, "Previous", app.roomPage == 1 ? (byte) 2
                                            : (byte) 1, null, 5);
                                }
                            }
                            ChatCanvas.currentScreen = 10;
                            app.menuState = 7;
                            if (responses[i].getString(2) != null) {
                                app.showDialog(responses[i].getString(2), 43, "Info", app.menuState,
                                        ChatCanvas.currentScreen, 20);
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 708:
                    case 755: {
                        app.infoDialog.stop();
                        int start = 0;
                        // subAction 39 to 42 chooses which user menu the list fills: kick, list,
                        // private chat or add to contacts.
                        if (ChatCanvas.subAction == 39) {
                            app.currentMenu = new TextMenu(app, 30, "Kick User", 0);
                            app.menuState = 30;
                        } else if (ChatCanvas.subAction == 40) {
                            app.currentMenu = new TextMenu(app, 33, "List Users", 0);
                            app.menuState = 33;
                        } else if (ChatCanvas.subAction == 41) {
                            app.currentMenu = new TextMenu(app, 31, "Private Chat", 0);
                            app.menuState = 31;
                        } else if (ChatCanvas.subAction == 42) {
                            app.currentMenu = new TextMenu(app, 35, "Add to Contact List", 0);
                            app.menuState = 35;
                        }
                        int end;
                        for (; responses[i].getString(2) != null && start < responses[i].getString(2).length(); start = end + 1) {
                            end = responses[i].getString(2).indexOf(";", start);
                            String userName = responses[i].getString(2).substring(start, end);
                            // The own user is left out when adding to the contact list
                            if (!userName.equals(savedSignIn[0]) || app.menuState != 35) {
                                // Both lists are wrapped in ';' so only whole names match: admins
                                // "ab;c" give ";ab;c;", which does not contain ";a;", so user "a"
                                // is not marked as an admin.
                                if (new StringBuffer(";").append(responses[i].getString(3)).append(";").toString()
                                        .indexOf(new StringBuffer(";").append(userName).append(";").toString()) != -1) {
                                    app.currentMenu.addItem(-1, userName, (byte) 1, "(Admin)", -1);
                                } else {
                                    app.currentMenu.addItem(-1, userName, (byte) 1, null, -1);
                                }
                            }
                        }
                        if (app.menuState == 35 && app.currentMenu.size() == 0) {
                            app.showDialog("The chat room is empty.", ChatCanvas.subAction, "Error", 0,
                                    ChatCanvas.currentScreen, 21);
                        } else if (app.menuState == 31) {
                            // For a private chat an "Enter Username" entry and a separator are put
                            // at the top, ahead of the listed users.
                            app.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1);
                            app.currentMenu.insertItem(-1, 1, null, (byte) 1);
                        }
                        responseReceived = true;
                        notify();
                        break;
                    }
                    case 750:
                        // Only a reply to a type 751 request completes it, and that status call
                        // passes null as the second argument; every other reply passes its field
                        // 2.
                        if (request != null && request.type == 751 && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            chatUi.setStatus(responses[i].getString(1), null);
                            responseReceived = true;
                            notify();
                        } else {
                            chatUi.setStatus(responses[i].getString(1), responses[i].getString(2));
                        }
                        app.menuState = 0;
                        break;
                    case 902:
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            app.infoDialog.stop();
                            ChatCanvas.reserveTextC = responses[i].getString(1);
                            app.form = new FormScreen(app, "My Balance", 20,
                                    responses[i].getString(1));
                            ChatCanvas.currentScreen = 20;
                            app.menuState = 0;
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 906:
                        if (request != null && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {
                            // The reply is kept as app.accountDetails for later use by
                            // sendProfile; for protocols 85, 86 and 87 the setup form is prefilled
                            // only when both of its login fields are present.
                            app.accountDetails = responses[i];
                            if (app.protocol == 85) {
                                if (responses[i].getString(15) != null && responses[i].getString(16) != null) {
                                    app.form = new FormScreen(app, "MSN Setup",
                                            22, "MSN");
                                    app.form.setLoginValues(responses[i].getString(15), responses[i].getString(16));
                                }
                            } else if (app.protocol == 86) {
                                if (responses[i].getString(18) != null && responses[i].getString(19) != null) {
                                    app.form = new FormScreen(app, "Yahoo! Setup",
                                            22, "Yahoo!");
                                    app.form.setLoginValues(responses[i].getString(18), responses[i].getString(19));
                                }
                            } else if (app.protocol == 87) {
                                if (responses[i].getString(21) != null && responses[i].getString(22) != null) {
                                    app.form = new FormScreen(app,
                                            "AIM Setup", 22, "AIM");
                                    app.form.setLoginValues(responses[i].getString(21), responses[i].getString(22));
                                }
                            }
                            ChatCanvas.currentScreen = 22;
                            app.menuState = 0;
                            responseReceived = true;
                            notify();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (request != null) {
            // No batch at all while a request is in flight is reported as a connection error.
            app.infoDialog.stop();

            app.showDialog("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone. Unexpected response.", ChatCanvas.subAction,
                    "Error", app.infoDialog.slot, ChatCanvas.currentScreen, 21);
        }
        ((Canvas) app).repaint();
    }

    /**
     * Always shows the message with the extra text added, but drops the connection and restores
     * Main.state from setting 10 only while the login is still in progress.
     */
    public final void handleDisconnect(String extra) {
        app.showDialog("Unexpected disconnection. Please reconnect." + extra, ChatCanvas.subAction, "Error", -1,
                ChatCanvas.currentScreen, 21);
        if (awaitingLogin) {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                Main.state = ChatCanvas.readSetting(10);
            }

            awaitingLogin = false;
        }
        ((Canvas) app).repaint();
    }

    /**
     * Loops forever: it waits for a request or a due keep-alive, numbers it, sends it while
     * holding the monitor of this object, then passes the replies, a timeout notice or an error
     * packet to handleResponses.
     */
    public final void run() {
        long lastResponseTime = 0L;
        short sequence = 0;
        while (true) {
            synchronized (pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    // While idle, wait for requests until a keep-alive is due
                    if (!connected || System.currentTimeMillis() - lastResponseTime <= (Main.state == Main.stateIdle ? 5000 : 60000)) {
                        try {
                            pendingRequests.wait(1000L);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // When the keep-alive is due in the idle state, currentRequest becomes null;
                    // online it becomes a type 2 packet.
                    if (Main.state == Main.stateIdle) {
                        currentRequest = null;
                    } else if (Main.state == Main.stateOnline) {
                        currentRequest = new Packet((short) 2);
                        // For sequence 0 to 32766 this gives subtypes 1 to 32767; for example
                        // sequence 5 gives 6, the value handleResponses compares replies against.
                        currentRequest.subtype = (short) (sequence % 32767 + 1);
                    }
                } else {
                    currentRequest = (Packet) pendingRequests.elementAt(0);
                    currentRequest.subtype = (short) (sequence % 32767 + 1);
                    pendingRequests.removeElementAt(0);
                }
            }

            // Cleared before each send so a reply left over from the previous request cannot end
            // this wait.
            responseReceived = false;
            try {
                if (ensureConnection()) {
                    Packet[] responses;
                    synchronized (this) {
                        // The reply time is recorded even when nothing came back, so the
                        // keep-alive timer restarts after every send.
                        responses = connection.sendRequest(currentRequest);
                        lastResponseTime = System.currentTimeMillis();
                        // A null batch while online means replies will come later through
                        // handleResponses on another thread; wait releases this monitor so that
                        // can happen, with up to 90 seconds allowed for a contact list request and
                        // 60 seconds for any other.
                        if (Main.state == Main.stateOnline && responses == null) {
                            try {
                                if (currentRequest.type == 400) {
                                    wait(90000L);
                                } else {
                                    wait(60000L);
                                }
                            } catch (Exception e) {
                            }
                            if (!responseReceived) {
                                // On timeout a disconnect notice is built that ends with the
                                // request type, e.g. "...Please reconnect.400".
                                Packet lostPacket = new Packet((short) 301);
                                lostPacket.putField(new DataValue(1, new StringBuffer().append("Connection to server is lost. Please reconnect.").append(currentRequest.type).toString()));
                                try {
                                    handleResponses(new Packet[]{lostPacket});
                                } catch (Exception ex) {
                                    handleDisconnect(ex.toString());
                                }
                            }
                        } else {
                            try {
                                // This runs with the monitor still held, and handleResponses takes
                                // the same lock again, which Java allows for the same thread.
                                handleResponses(responses);
                            } catch (Exception ex) {
                                handleDisconnect(ex.toString());
                            }
                        }
                    }
                } else {
                    throw new Exception("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone.");
                }
            } catch (Exception ex) {
                // Any failure, including ensureConnection returning false, becomes a type 0 error
                // packet with the exception message in field 2, so it is shown through the same
                // error handling as a server error for the current request.
                Packet errorPacket = new Packet((short) 0);
                errorPacket.putField(new DataValue(2, ex.getMessage()));
                try {
                    handleResponses(new Packet[]{errorPacket});
                } catch (Exception ex2) {
                    handleDisconnect(ex.toString());
                }
            }
            // sequence is a short, so it wraps after 32767 sends.
            sequence++;
        }
    }

    /**
     * Forgets the sign-in pair in memory only; the record store is left as it is, so
     * loadSavedSignIn can read it back.
     */
    public static void cleanup() {
        savedSignIn = new String[2];
    }
}
