/*
 * Runs a background thread that sends request packets to the chat gateway one at a time and routes
 * every reply into the screen, contact list and status objects. The many send methods only build a
 * Packet and append it to pendingQueue. run() takes each packet, stamps a sequence number into its
 * subtype, makes sure a connection exists through connect() and passes the packet to
 * GatewayConnection.sendPacket. Replies go through handleResponses, which matches them to the
 * in-flight pendingRequest by subtype, updates shared state on MessengerScreen and wakes run()
 * through responseReceived and notify. The sign-in username and password live in the static
 * credentials array and are stored in a record store.
 */
package bkii.chat;

import alerts.RecordStoreHelper;
import bkii.chat.com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance plays two roles: UI code calls its send methods to queue packets, and its own
 * thread drains that queue. Queued packets are sent only after the thread has been started.
 */
final public class LoginSettings extends Thread {
  private MessengerScreen session;
  /**
   * Created lazily by connect() and set to null whenever a session is torn down, so every use must
   * allow for null. This object is passed to its constructor.
   */
  private GatewayConnection connection;
  private ContactList statusListener;
  private Main app;
  private ContactList2 contactList;
  /**
   * Packets waiting to be sent, in first-in first-out order. The Vector's own monitor guards it:
   * enqueue notifies on it and run() waits on it.
   */
  private Vector pendingQueue = new Vector();
  /**
   * The packet currently awaiting a reply. handleResponses compares each reply's subtype with this
   * packet's subtype and branches on its command. While it is null, replies that belong to a
   * request are dropped.
   */
  private Packet pendingRequest = null;
  /**
   * responseReceived tells run() that a reply for pendingRequest has been handled. retryEnabled
   * turns on the idle keep-alive and is set only once the contact list has finished loading.
   * loggedIn is set by a 203 reply and decides whether handleDisconnect tears the connection down.
   */
  private boolean responseReceived = false, retryEnabled = false, loggedIn = false;
  /**
   * Shared by every instance. Index 0 holds the username and index 1 the password. Outgoing
   * messages, payments and the challenge reply read these values, so they must be loaded before
   * those packets are built.
   */
  public static String[] credentials = new String[2];

  public LoginSettings(MessengerScreen session, Main app, ContactList2 contactList, ContactList statusListener) {
    this.session = session;
    this.app = app;
    this.statusListener = statusListener;
    this.contactList = contactList;
  }

  /**
   * Makes sure a usable connection object exists before a send. It returns false only when an
   * explicit host (screen 13 or saved server settings) fails to connect; run() turns that into an
   * error reply. If both built-in gateway ports fail, it falls back to the ready state with a
   * fresh, unconnected object and still returns true.
   */
  private boolean connect() {
    // A connection is rebuilt when there is none, or when the state is online and its thread is no
    // longer alive.
    if (this.connection == null || Main.currentState == Main.stateOnline && !this.connection.isAlive()) {
      this.connection = new GatewayConnection(this);
    }
    // Nothing to open when not online or already connected. The empty branch lets control fall
    // through to return true.
    if (Main.currentState != Main.stateOnline || this.connection.isConnected()) {
      
    } else if (session.screenId == 13) {
      try {
        connection.connect(new StringBuffer().append("socket://").append(GatewayConnection.host).append(":").append(GatewayConnection.protocolVersion).toString());
      } catch (Exception e) {
        this.connection.disconnect();
        this.connection = null;
        return false;
      }
    } else if (this.session.readServerSetting(1) == null) {
      try {
        // gateway
        this.connection.connect("socket://gateway.mig33.com:25");
        GatewayConnection.host = "gateway.mig33.com";
        GatewayConnection.protocolVersion = "25";
      } catch (Exception exc) {
        this.connection.disconnect();
        this.connection = null;
        // A fresh object is needed for the second attempt because the failed one has been
        // disconnected.
        this.connection = new GatewayConnection(this);
        try {
          // gateway
          this.connection.connect("socket://gateway.mig33.com:9119");
          GatewayConnection.host = "gateway.mig33.com";
          GatewayConnection.protocolVersion = "9119";
        } catch (Exception exc1) {
          this.connection.disconnect();
          // Dropping to the ready state means the next run() pass will not try to connect again
          // until the state changes back to online.
          Main.currentState = Main.stateReady;
          this.connection = new GatewayConnection(this);
        }
      }
    } else {
      try {
        // Uses the saved server settings 1 and 2 as host and port, then copies them into the
        // statics so later screens see the endpoint in use.
        this.connection.connect(new StringBuffer().append("socket://").append(this.session.readServerSetting(1)).append(":").append(this.session.readServerSetting(2)).toString());
        GatewayConnection.host = this.session.readServerSetting(1);
        GatewayConnection.protocolVersion = this.session.readServerSetting(2);
      } catch (Exception exc) {
        this.connection.disconnect();
        this.connection = null;
        return false;
      }
    }
    return true;
  }

  /**
   * The only way packets reach the sender thread. notify wakes run() from its one-second wait so
   * the packet goes out at once instead of at the next poll.
   */
  private void enqueue(Packet packet) {
    synchronized (this.pendingQueue) {
      this.pendingQueue.addElement(packet);
      this.pendingQueue.notify();
    }
  }

  /**
   * Reloads the stored username and password into a fresh credentials array. Any failure, such as
   * a missing store or record, returns false and leaves both entries null. The finally block
   * closes the store on every path.
   */
  public static boolean loadCredentials() {
    RecordStore store = null;
    credentials = new String[2];

    try {
      // Opened with create set to false, so this read never creates an empty store.
      store = RecordStoreHelper.openStore("SignIn", false, -24, 0);

      // saveCredentials always writes into a newly created store, so the single record is the
      // first one added and has record ID 1.
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

      credentials[0] = input.readUTF();
      credentials[1] = input.readUTF();
      input.close();
    } catch (Exception e) {
      return false;
    } finally {
      MessengerScreen.closeStore(store);
    }
    // Returns true only when both strings were read.
    return credentials[0] != null && credentials[1] != null;
  }

  /**
   * Replaces the stored credentials. The old store is deleted first, with a failure such as "not
   * found" ignored, so the new store holds exactly one record. Write failures are swallowed, and
   * the caller learns of them only through the next loadCredentials.
   */
  private static void saveCredentials(String username, String password) {
    RecordStore store = null;

    try {
      RecordStoreHelper.deleteStore("SignIn", -24, 0);
    } catch (RecordStoreException e) {
    }

    try {
      store = RecordStoreHelper.openStore("SignIn", true, -24, 0);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output;
      (output = new DataOutputStream(bytes)).writeUTF(username);
      output.writeUTF(password);
      output.close();
      byte[] data = bytes.toByteArray();
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
    } finally {
      MessengerScreen.closeStore(store);
    }
  }

  /**
   * Builds a packet of the given command whose only field is the text in field 1.
   */
  public final void sendCommandWithText(short command, String text) {
    Packet packet;
    (packet = new Packet(command)).putField(new DataValue(1, text));
    this.enqueue(packet);
  }

  public final void sendForgotDetails(String mobileNumber) {
    Packet packet;
    (packet = new Packet((short) 904)).putField(new DataValue(2, mobileNumber));
    this.enqueue(packet);
  }

  /**
   * Field 2 is 2 when block is true and 1 otherwise.
   */
  public final void sendBlockUser(String username, boolean block) {
    Packet packet;
    (packet = new Packet((short) 417)).putField(new DataValue(1, username));
    packet.putField(new DataValue(2, block ? (byte) 2 : (byte) 1));
    this.enqueue(packet);
  }

  /**
   * The target goes in field 1 and the text in field 2. Only command 706 is built here; its
   * success reply just clears subState.
   */
  public final void sendRoomAction(String text, String target) {
    Packet packet;
    (packet = new Packet((short) 706)).putField(new DataValue(1, target));
    packet.putField(new DataValue(2, text));
    this.enqueue(packet);
  }

  /**
   * With a group chat id, command 752 carries that id. Without one, command 751 carries the
   * partner name instead. The invitee is field 2 in both. A 751 request is what makes a matching
   * 750 reply end the wait in handleResponses.
   */
  public final void sendGroupChatInvite(String partner, String invitee, String groupChatId) {
    Packet created;
    if (groupChatId != null) {
      created = new Packet((short) 752);
    } else {
      created = new Packet((short) 751);
    }
    Packet packet = created;

    if (groupChatId != null) {
      packet.putField(new DataValue(1, groupChatId));
    } else {
      packet.putField(new DataValue(1, partner));
    }
    packet.putField(new DataValue(2, invitee));
    this.enqueue(packet);
  }

  /**
   * Saves and then reloads the credentials so that credentials[1] holds this password when the 201
   * challenge reply arrives. That reply hashes the password in place, and this packet itself
   * carries only the username.
   */
  public final void sendSignIn(String username, String password) {
    saveCredentials(username, password);
    loadCredentials();
    Packet packet;
    (packet = new Packet((short) 200)).putField(new DataValue(1, (short) 1));
    packet.putField(new DataValue(2, (byte) 1));

    // version "major.minor" encoded as major * 100 + minor
    int version = Integer.parseInt(Main.appVersion.substring(0, Main.appVersion.indexOf("."))) * 100 + Integer.parseInt(Main.appVersion.substring(Main.appVersion.indexOf(".") + 1, Main.appVersion.length()));
    // Main.appVersion must contain a '.', or the substring calls throw. For example, "3.07" gives
    // 3 * 100 + 7 = 307, which is sent as a short.
    packet.putField(new DataValue(3, (short) version));
    packet.putField(new DataValue(5, username));
    // The client identifier string is built from the version, for example "J2MEv3.07 MIDP-1.0".
    packet.putField(new DataValue(7, new StringBuffer().append("J2MEv").append(Main.appVersion).append(" MIDP-1.0").toString()));

    String platform = null;

    // The property lookup is wrapped because some devices throw instead of returning null. Either
    // way the field falls back to "Unknown".
    try {
      platform = System.getProperty("microedition.platform");
    } catch (Exception e) {
    }

    packet.putField(new DataValue(8, platform != null ? platform : "Unknown"));
    packet.putField(new DataValue(9, 1));

    this.enqueue(packet);
  }

  public final void sendCallRequest(String source, String destination, int mode) {
    Packet packet;
    (packet = new Packet((short) 800)).putField(new DataValue(1, source));
    packet.putField(new DataValue(2, destination));
    packet.putField(new DataValue(4, (byte) mode));
    this.enqueue(packet);
  }

  /**
   * Sends back the account fields held in session.imDetails, which is the last 906 reply, copying
   * only the fields present there. The 907 success handler later reads fields 15, 18 and 21 of
   * this request to decide which network defaults to set.
   */
  public final void sendProfileSync() {
    Packet packet = new Packet((short) 907);

    if (this.session.imDetails.getStringField(1) != null) {
      packet.putField(new DataValue(1, this.session.imDetails.getStringField(1)));
    }

    if (this.session.imDetails.getStringField(12) != null) {
      packet.putField(new DataValue(12, this.session.imDetails.getStringField(12)));
    }

    if (this.session.imDetails.getStringField(15) != null) {
      packet.putField(new DataValue(15, this.session.imDetails.getStringField(15)));
    }

    if (this.session.imDetails.getStringField(16) != null) {
      packet.putField(new DataValue(16, this.session.imDetails.getStringField(16)));
    }

    if (this.session.imDetails.getStringField(18) != null) {
      packet.putField(new DataValue(18, this.session.imDetails.getStringField(18)));
    }

    if (this.session.imDetails.getStringField(19) != null) {
      packet.putField(new DataValue(19, this.session.imDetails.getStringField(19)));
    }

    if (this.session.imDetails.getStringField(21) != null) {
      packet.putField(new DataValue(21, this.session.imDetails.getStringField(21)));
    }
    if (this.session.imDetails.getStringField(22) != null) {
      packet.putField(new DataValue(22, this.session.imDetails.getStringField(22)));
    }
    this.enqueue(packet);
  }

  /**
   * Field 1 is the network code. Only command 206 also carries the status in field 2 and the
   * show-offline flag in field 3 as 1 or 0.
   */
  public final void sendImCommand(short command, int network, int status, boolean showOffline) {
    Packet packet;
    (packet = new Packet(command)).putField(new DataValue(1, (byte) network));

    if (command == 206) {
      packet.putField(new DataValue(2, (byte) status));
      packet.putField(new DataValue(3, showOffline ? (byte) 1 : (byte) 0));
    }
    this.enqueue(packet);
  }

  /**
   * Clears session.activeList so that the 701 replies build a new list instead of appending to the
   * previous page.
   */
  public final void sendRoomListRequest(String query, int page, String category) {
    this.session.activeList = null;

    Packet packet = new Packet((short) 700);

    if (query != null) {
      packet.putField(new DataValue(1, query));
    }

    // Page -1 means no page field is sent.
    if (page != -1) {
      packet.putField(new DataValue(2, (byte) page));
    }

    // A non-null category changes how the 701 and 702 replies are handled: rooms are collected
    // into session.chatRooms and shown together when 702 arrives.
    if (category != null) {
      packet.putField(new DataValue(3, category));
    }

    this.enqueue(packet);
  }

  /**
   * The flags are sent as bytes 1 or 0. On success, both the 1 and the 402 replies remove the head
   * of session.pendingRequests, which 412 replies fill in arrival order.
   */
  public final void sendAcceptContactRequest(String username, boolean addContact, boolean shareMobile, int groupId) {
    Packet packet;
    (packet = new Packet((short) 413)).putField(new DataValue(1, username));
    packet.putField(new DataValue(2, addContact ? (byte) 1 : (byte) 0));
    packet.putField(new DataValue(3, groupId));
    packet.putField(new DataValue(4, shareMobile ? (byte) 1 : (byte) 0));
    this.enqueue(packet);
  }

  /**
   * Field 1 is always 1. The 100 success handler reads fields 2 and 3 back as the username and
   * password to store, so their order must stay as built here.
   */
  public final void sendRegistration(String username, String password, String mobileNumber) {
    Packet packet;
    (packet = new Packet((short) 100)).putField(new DataValue(1, (byte) 1));
    packet.putField(new DataValue(2, username));
    packet.putField(new DataValue(3, password));
    packet.putField(new DataValue(4, mobileNumber));
    this.enqueue(packet);
  }

  /**
   * The topic in field 1 is what the 6 reply uses to choose which help form and screen to open
   * (1–6, 16 or 17).
   */
  public final void sendHelpRequest(int topic) {
    Packet packet;
    (packet = new Packet((short) 7)).putField(new DataValue(1, topic));
    this.enqueue(packet);
  }

  public final void sendCommand(short command) {
    this.enqueue(new Packet(command));
  }

  /**
   * The 908 success handler stores field 2 as the new password, so the new password must stay in
   * field 2.
   */
  public final void sendPasswordChange(String oldPassword, String newPassword) {
    Packet packet;
    (packet = new Packet((short) 908)).putField(new DataValue(1, oldPassword));
    packet.putField(new DataValue(2, newPassword));
    this.enqueue(packet);
  }

  /**
   * The account name comes from credentials[0]. Type 3 sends card details and parses securityCode
   * and amount with Integer.parseInt, so a non-numeric value throws NumberFormatException here in
   * the caller's thread before anything is queued. Type 4 sends an empty field 8, type 5 sends the
   * voucher, and other types send only fields 1 and 2.
   */
  public final void sendPayment(int type, String cardNumber, String expiry, String amount, String securityCode, String cardName, String extra, String voucher) {
    Packet packet;
    (packet = new Packet((short) 903)).putField(new DataValue(1, credentials[0]));
    packet.putField(new DataValue(2, (byte) type));

    if (type == 3) {
      packet.putField(new DataValue(4, cardNumber));
      packet.putField(new DataValue(5, Integer.parseInt(securityCode)));
      packet.putField(new DataValue(6, expiry));
      packet.putField(new DataValue(7, cardName));
      packet.putField(new DataValue(10, Integer.parseInt(amount)));
    } else if (type == 4) {
      packet.putField(new DataValue(8, (String) null));
    } else if (type == 5) {
      packet.putField(new DataValue(9, voucher));
    }
    this.enqueue(packet);
  }

  public final void sendInvite(String mobileNumber, String name) {
    Packet packet;
    (packet = new Packet((short) 900)).putField(new DataValue(1, mobileNumber));
    packet.putField(new DataValue(2, name));
    this.enqueue(packet);
  }

  /**
   * On success, confirmFlag 1 makes the 909 handler show a confirmation dialog with the server's
   * text. Any other value shows a plain success dialog.
   */
  public final void sendCreditTransfer(String username, int amount, int confirmFlag) {
    Packet packet;
    (packet = new Packet((short) 909)).putField(new DataValue(1, username));
    packet.putField(new DataValue(2, amount));
    packet.putField(new DataValue(3, (byte) confirmFlag));
    this.enqueue(packet);
  }

  /**
   * Type 2 sends from the session's origin number, which is set by a 203 or 205 reply; other types
   * send from the stored username. Field 3 is fixed at 1. contactId -1 leaves out field 5. If the
   * message fails, the error handler uses the presence of field 5 to report the failure against
   * that contact.
   */
  public final void sendMessageWithId(short type, String recipient, int contactId, String text) {
    Packet packet;
    (packet = new Packet((short) 500)).putField(new DataValue(1, (byte) type));
    packet.putField(new DataValue(2, type == 2 ? MessengerScreen.originNumber : credentials[0]));
    packet.putField(new DataValue(3, (byte) 1));
    packet.putField(new DataValue(4, recipient));

    if (contactId != -1) {
      packet.putField(new DataValue(5, contactId));
    }

    packet.putField(new DataValue(6, (short) 1));
    packet.putField(new DataValue(8, text));
    this.enqueue(packet);
  }

  /**
   * Like sendMessageWithId, but with no contact id and with destinationType in field 3. When that
   * byte is above 1, a failure is reported with the recipient from field 4 as the final argument
   * to receiveMessage.
   */
  public final void sendMessageWithCode(short type, String recipient, String text, int destinationType) {
    Packet packet;
    (packet = new Packet((short) 500)).putField(new DataValue(1, (byte) type));
    packet.putField(new DataValue(2, credentials[0]));
    packet.putField(new DataValue(3, (byte) destinationType));
    packet.putField(new DataValue(4, recipient));
    packet.putField(new DataValue(6, (short) 1));
    packet.putField(new DataValue(8, text));
    this.enqueue(packet);
  }

  public final void sendCommandWithInt(short command, int value) {
    Packet packet;
    (packet = new Packet(command)).putField(new DataValue(1, value));
    this.enqueue(packet);
  }

  public final void sendAddGroup(String name) {
    Packet packet;
    (packet = new Packet((short) 408)).putField(new DataValue(2, name));
    this.enqueue(packet);
  }

  public final void sendGroupUpdate(String name, int groupId) {
    Packet packet;
    (packet = new Packet((short) 410)).putField(new DataValue(1, groupId));
    packet.putField(new DataValue(2, name));
    this.enqueue(packet);
  }

  /**
   * On success, the 600 handler puts subState back to the progress dialog's style value.
   */
  public final void sendPresence(int status) {
    Packet packet;
    (packet = new Packet((short) 600)).putField(new DataValue(1, (byte) status));
    this.enqueue(packet);
  }

  /**
   * Field 1 is the contact and field 2 the target group. The 411 success handler reads both back
   * to move the selected contact locally.
   */
  public final void sendMoveContact(int contactId, int groupId) {
    Packet packet;
    (packet = new Packet((short) 411)).putField(new DataValue(1, contactId));
    packet.putField(new DataValue(2, groupId));
    this.enqueue(packet);
  }

  /**
   * Field 1 is always 2. The reply comes back as a 416 list.
   */
  public final void requestBlockList() {
    Packet packet;
    (packet = new Packet((short) 415)).putField(new DataValue(1, (byte) 2));
    this.enqueue(packet);
  }

  /**
   * Only non-null names are sent, and groupId -1 is left out. The share-mobile flag in field 24
   * goes only with a username in field 12. The new contact comes back as a 402 reply, which is
   * then inserted and selected.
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
    this.enqueue(packet);
  }

  /**
   * Unlike sendAddContact, the group id is always sent. The matching 402 reply replaces the
   * selected contact with the updated record.
   */
  public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnUsername, String yahooUsername, String aimUsername, int contactId, int groupId) {
    Packet packet;
    (packet = new Packet((short) 407)).putField(new DataValue(1, contactId));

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
    this.enqueue(packet);
  }

  /**
   * Abandons the request in flight. Setting responseReceived before notify stops run() from
   * raising the "connection lost" 301 when its wait ends. Clearing pendingRequest makes any late
   * reply for it unmatched.
   */
  public final synchronized void cancelWait() {
    this.responseReceived = true;
    this.notify();
    this.pendingRequest = null;
  }

  /**
   * Synchronized on this object, which run() holds while sending. run() releases it only inside
   * wait, so replies delivered while run() waits are handled here, and the notify calls in this
   * method end that wait. A reply belongs to the pending request when its subtype equals the
   * request's, or when its subtype is 0 or below. For example, request subtype 7 matches reply
   * subtypes 7, 0 and -1, but not 8.
   */
  public final synchronized void handleResponses(Packet[] responses) {
    Packet request;
    if ((request = this.pendingRequest) != null) {
      // While a command 300 request is pending, every reply ends the session. Keep-alive is turned
      // off, the connection is closed and the application quits without reading the replies.
      if (request.command == 300) {
        this.retryEnabled = false;
        this.connection.disconnect();
        this.responseReceived = true;
        this.app.quit();
        return;
      }
    }
    if (responses != null) {
      for (int i = 0; i < responses.length; ++i) {
        switch (responses[i].command) {
          // Generic success acknowledgement. Only the matched request's command decides what
          // happens next, and every path ends by releasing run().
          case 1: {
            if (request == null) {
              break;
            } else if (responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }
            this.session.progressDialog.stop();

            switch (request.command) {
              case 100:
                // Fields 2 and 3 of the registration request are the username and password as
                // built by sendRegistration.
                saveCredentials(request.getStringField(2), request.getStringField(3));
                loadCredentials();
                this.session.showDialog(responses[i].getStringField(1), 12, "Success", 0, 15, 20);
                break;
              case 204:
                this.session.authenticated = true;
                this.session.showDialog(responses[i].getStringField(1), 18, "Success", 0, 10, 20);
                break;
              case 205:
                session.subState = 0;
                session.screenId = 41;
                session.originNumber = request.getStringField(1);
                break;
              case 206:
                // During login stage 1, each network success moves on to the next network (85 to
                // 86 to 87 to 88) and calls connectNetwork again, so one reply drives the next
                // request. Outside that stage it only marks the network enabled and returns to
                // screen 10.
                if (this.session.loginStage == 1) {
                  if (this.session.imNetwork == 85) {
                    this.session.msnChatEnabled = true;
                    this.session.imNetwork = 86;
                    this.session.connectNetwork();
                  } else if (this.session.imNetwork == 86) {
                    this.session.yahooChatEnabled = true;
                    this.session.imNetwork = 87;
                    this.session.connectNetwork();
                  } else if (this.session.imNetwork == 87) {
                    this.session.aimChatEnabled = true;
                    this.session.imNetwork = 88;
                    this.session.connectNetwork();
                  }
                } else {
                  session.screenId = 10;
                  session.subState = 0;
                  if (this.session.imNetwork == 85) {
                    this.session.msnChatEnabled = true;
                  } else if (this.session.imNetwork == 86) {
                    this.session.yahooChatEnabled = true;
                  } else if (this.session.imNetwork == 87) {
                    this.session.aimChatEnabled = true;
                  }
                }
                break;
              case 302:
                this.session.screenId = 10;
                this.session.subState = 24;
                this.session.showAccountMenu();
                break;
              case 405:
                this.session.subState = 0;
                this.session.screenId = 10;
                break;
              case 406:
              case 409:
              case 410:
              case 413:
              case 414:
                // These commands share one case so they all return to screen 10. The inner
                // branches do the command-specific list changes first. 413 and 414 remove the
                // oldest entry that 412 replies queued.
                if (request.command == 406) {
                  this.contactList.removeItem(this.session.selectedContact);
                } else if (request.command == 409) {
                  this.contactList.removeItem(this.session.selectedGroup);
                } else if (request.command == 410) {
                  this.contactList.renameSelected(request.getStringField(2));
                } else if (request.command == 413 || request.command == 414) {
                  synchronized (this.session.pendingRequests) {
                    this.session.pendingRequests.removeElementAt(0);
                  }
                }
                this.session.screenId = 10;
                this.session.subState = 0;
                break;
              case 411: {
                // The contact is moved by removing it and inserting it again with field 54 set to
                // the new group id. If it is no longer in the list, the handler only selects its
                // index by contact id.
                int groupId = request.getIntField(2),
                 contactId = request.getIntField(1);
                Contact contact = this.session.selectedContact;
                if (this.contactList.removeItem(this.session.selectedContact)) {
                  contact.setField(54, "" + groupId);
                  this.contactList.insertItem(contact, true, false);
                } else {
                  this.contactList.selectIndex(ContactList2.findContactIndex(contactId));
                }
                this.session.subState = 0;
                break;
              }
              case 417:
              case 703:
              case 705:
              case 706:
              case 752:
                this.session.subState = 0;
                // Only 703 and 705 go on to record the room name from request field 1 as a
                // frequent entry.
                if (request.command != 703 && request.command != 705) {
                  break;
                }
                if (session.screenId != 10 && session.screenId != 6) {
                  session.screenId = 10;
                }
                MessengerScreen.addFrequent(request.getStringField(1));
                break;
              case 500:
                // Only message type 2 resets subState on success.
                if ((short) request.getByteField(1).byteValue() == 2) {
                  this.session.subState = 0;
                }
                break;
              case 600:
                session.screenId = 10;
                this.session.subState = this.session.progressDialog.style;
                break;
              case 704:
              case 753:
                this.session.subState = 0;
                this.statusListener.removeSelected();
                break;
              case 800:
                // Mode 1 keeps the source and destination from the request in pendingText and
                // secondaryText and sets inputMode 29. It then shows a confirmation menu with the
                // server's text so the user can confirm. Other modes just report success.
                if (request.getByteField(4).byteValue() == 1) {
                  this.session.pendingText = request.getStringField(1);
                  this.session.secondaryText = request.getStringField(2);
                  this.session.inputMode = 29;

                  this.session.confirmDialog = new ScrollableMenu(this.session, 22, "Confirm", 0);
                  this.session.confirmDialog.wrapText(responses[i].getStringField(1));
                  this.session.subState = 22;
                } else {
                  this.session.showDialog(responses[i].getStringField(1), 16, "Success", 0, 10, 20);
                }
                break;
              case 900:
                this.session.showDialog(responses[i].getStringField(1), 16, "Success", 0, 10, 20);
                break;
              case 903:
                this.session.showDialog(responses[i].getStringField(1), 44, "Success", 0, 10, 20);
                break;
              case 904:
                this.session.subState = 0;
                this.session.screenId = 15;
                break;
              case 907:
                // Login stage 0 marks a network as a default when the profile sync carried its
                // field (15, 18 or 21) and moves login on to stage 3. Stage 3 clears the default
                // for the current network. Every other stage sets defaults like stage 0 and goes
                // straight to stage 4 on screen 10.
                if (this.session.loginStage == 0) {
                  if (request.getStringField(15) != null) {
                    this.session.msnDefault = true;
                  }
                  if (request.getStringField(18) != null) {
                    this.session.yahooDefault = true;
                  }
                  if (request.getStringField(21) != null) {
                    this.session.aimDefault = true;
                  }
                  this.session.advanceLogin(3);
                } else if (this.session.loginStage == 3) {
                  if (this.session.imNetwork == 85) {
                    this.session.msnDefault = false;
                  }
                  if (this.session.imNetwork == 86) {
                    this.session.yahooDefault = false;
                  }
                  if (this.session.imNetwork == 87) {
                    this.session.aimDefault = false;
                  }
                  this.session.loginStage = 4;
                  this.session.showAccountMenu();
                } else {
                  if (request.getStringField(15) != null) {
                    this.session.msnDefault = true;
                  }
                  if (request.getStringField(18) != null) {
                    this.session.yahooDefault = true;
                  }
                  if (request.getStringField(21) != null) {
                    this.session.aimDefault = true;
                  }
                  this.session.loginStage = 4;
                  this.session.screenId = 10;
                  this.session.showAccountMenu();
                }
                break;
              case 908: {
                this.session.showDialog("Your password has been changed.", 34, "Success",
                        26, 10, 20);

                // Keeps the current username and stores field 2 of the request, the new password,
                // so the next sign-in uses it.
                String username = credentials[0];
                saveCredentials(username, request.getStringField(2));
                loadCredentials();
                break;
              }
              case 909:
                if (request.getByteField(3).byteValue() == 1) {
                  this.session.confirmDialog = new ScrollableMenu(this.session, 22, "Confirm", 0);
                  this.session.confirmDialog.wrapText(responses[i].getStringField(1));
                  this.session.subState = 22;
                } else {
                  this.session.inputMode = 26;
                  this.session.showDialog(responses[i].getStringField(1), 26, "Success", 0, 10, 20);
                }
                break;
              default:
                break;
            }
            this.responseReceived = true;
            this.notify();
            break;
          }
          // Reply to a connection test on screen 42 or 13. It saves the current state as setting
          // 10 and the host and port in use as server settings 1 and 2, which connect() will then
          // read. The test connection is then dropped, so the next request opens a new one.
          case 3:
            if (request == null) {
              break;
            } else if (responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }
            if (this.session.screenId == 42 || this.session.screenId == 13) {
              this.session.progressDialog.stop();
              this.session.subState = 0;
              MessengerScreen.writeSetting(10, Main.currentState);

              MessengerScreen.writeServerSetting(1, GatewayConnection.host);
              MessengerScreen.writeServerSetting(2, GatewayConnection.protocolVersion);

              // connectionTypeChosen picks the follow-on screen: 15 when set, 43 otherwise.
              this.session.screenId = this.session.connectionTypeChosen ? 15 : 43;

              this.connection.disconnect();
              this.connection = null;
            }
            this.responseReceived = true;
            this.notify();
            break;
          case 5:
            // Unsolicited notice. It does not release run(), because it answers no request.
            session.infoMessage = responses[i].getStringField(2);
            break;
          case 6:
            if (request != null) {
              // Help reply. The topic in request field 1 chooses the form title and screen. An
              // unlisted topic leaves popupForm and screenId as they were but still releases
              // run().
              if (responses[i].subtype == request.subtype || responses[i].subtype <= 0) {
                this.session.progressDialog.stop();

                if (request.getIntField(1).intValue() == 1) {
                  this.session.popupForm = new FormScreen(this.session, "Search room Help", 35, responses[i].getStringField(1));
                  this.session.screenId = 35;
                } else if (request.getIntField(1).intValue() == 2) {
                  this.session.popupForm = new FormScreen(this.session, "Create Room Help?", 12, responses[i].getStringField(1));
                  this.session.screenId = 12;
                } else if (request.getIntField(1).intValue() == 3) {
                  this.session.popupForm = new FormScreen(this.session, "Credit Card Help?", 26, responses[i].getStringField(1));
                  this.session.screenId = 26;
                } else if (request.getIntField(1).intValue() == 4) {
                  this.session.popupForm = new FormScreen(this.session, "Make Call Help?", 18, responses[i].getStringField(1));
                  this.session.screenId = 18;
                } else if (request.getIntField(1).intValue() == 5) {
                  this.session.popupForm = new FormScreen(this.session, "Registration Help?", 36, responses[i].getStringField(1));
                  this.session.screenId = 36;
                } else if (request.getIntField(1).intValue() == 6) {
                  this.session.popupForm = new FormScreen(this.session, "Voucher/Prepaid Card Help?", 28, responses[i].getStringField(1));
                  this.session.screenId = 28;
                } else if (request.getIntField(1).intValue() == 16) {
                  this.session.popupForm = new FormScreen(this.session, "Send Money Help?", 37, responses[i].getStringField(1));
                  this.session.screenId = 37;
                } else if (request.getIntField(1).intValue() == 17) {
                  this.session.popupForm = new FormScreen(this.session, "Transfer credit Help?", 39, responses[i].getStringField(1));
                  this.session.screenId = 39;
                }
                this.session.subState = 0;
                this.responseReceived = true;
                this.notify();
              }
            }
            break;
          // Error reply, including the ones run() builds itself from exceptions, whose message is
          // in field 2. Any pending request is enough; subtypes are not compared here.
          case 0: {
            if (request == null) {
              break;
            }
            this.session.progressDialog.stop();
            switch (request.command) {
              case 200:
                // A failed sign-in drops the connection and restores Main.currentState from saved
                // setting 10, so the next attempt reconnects from scratch.
                this.retryEnabled = false;
                if (this.connection != null) {
                  this.connection.disconnect();
                  this.connection = null;
                  Main.currentState = this.session.readSetting(10);
                }
                this.session.showDialog(responses[i].getStringField(2), this.session.inputMode, "Error", this.session.progressDialog.style, this.session.screenId, 21);
                loggedIn = false;
                break;
              case 300:
                this.app.quit();
                break;
              case 500:
                // Failed messages are sent to statusListener by message type. Types 1, 4, 5 and 6
                // are reported against the contact id when one was sent, otherwise against the
                // destination type when it is above 1, and otherwise as a plain error. Type 2
                // shows a dialog. Other types report nothing.
                switch ((short) request.getByteField(1).byteValue()) {
                  case 1:
                  case 4:
                  case 5:
                  case 6:
                    if (request.getIntField(5) != null) {
                      this.statusListener.receiveMessage(2, ((Integer) request.getIntField(5)).intValue(), responses[i].getStringField(2), request.getByteField(1).byteValue(), request.getStringField(4).toString(), "Error", 1, null);
                      break;
                    }

                    if (request.getByteField(3) != null && ((Byte) request.getByteField(3)).byteValue() > 1) {
                      this.statusListener.receiveMessage(2, -1, responses[i].getStringField(2), request.getByteField(1).byteValue(), null, "Error", ((Byte) request.getByteField(3)).byteValue(), request.getStringField(4));
                      break;
                    }

                    this.statusListener.receiveMessage(2, -1, responses[i].getStringField(2), request.getByteField(1).byteValue(), request.getStringField(4).toString(), "Error", 1, null);

                    break;
                  case 2:
                    this.session.showDialog(responses[i].getStringField(2), this.session.inputMode, "Error", this.session.progressDialog.style, this.session.screenId, 21);

                    break;
                }

                break;
              default:
                this.session.showDialog(responses[i].getStringField(2), this.session.inputMode, "Error", this.session.progressDialog.style, this.session.screenId, 21);
                break;
            }

            this.responseReceived = true;
            this.notify();
            break;
          }
          default:
            break;
          // Group record. If it is not matched to a request, it is inserted directly. If it is
          // matched to an add-group request (408), it is inserted and ends the wait. If it is
          // matched to anything else, such as during the contact download, it is inserted only
          // when findGroupIndex cannot find it already.
          case 401: {
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              Contact group = new Contact(responses[i].getStringField(2), responses[i].getIntField(1).intValue(), false, 0);
              this.contactList.insertItem(group, true, false);
              break;
            }

            Contact group = new Contact(responses[i].getStringField(2), responses[i].getIntField(1).intValue(), false, 0);

            if (request != null && request.command == 408) {
              this.session.screenId = 10;
              this.session.subState = 0;

              this.session.progressDialog.stop();
              this.contactList.insertItem(group, true, false);
              this.responseReceived = true;
              this.notify();
              break;
            }

            if (ContactList2.findGroupIndex(group.status) == -1) {
              this.contactList.insertItem(group, false, false);
            }
            break;
          }
          // Login success. Network bytes 6, 8 and 7 each mean: non-zero sets the default flag, and
          // exactly 2 also marks chat enabled. For example, byte 6 = 1 sets only msnDefault, while
          // 2 sets msnDefault and msnChatEnabled. It then queues the command 400 download, for
          // which run() waits up to 90 seconds instead of 60.
          case 203:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }

            this.loggedIn = true;
            this.session.originNumber = responses[i].getStringField(1);
            this.session.authenticated = responses[i].getByteField(2).byteValue() != 0;

            this.session.msnDefault = responses[i].getByteField(6).byteValue() != 0;
            this.session.msnChatEnabled = responses[i].getByteField(6).byteValue() == 2;
            this.session.yahooDefault = responses[i].getByteField(8).byteValue() != 0;
            this.session.yahooChatEnabled = responses[i].getByteField(8).byteValue() == 2;
            this.session.aimDefault = responses[i].getByteField(7).byteValue() != 0;
            this.session.aimChatEnabled = responses[i].getByteField(7).byteValue() == 2;

            this.session.pendingTitle = responses[i].getStringField(11);
            this.session.pendingNotice = responses[i].getStringField(12);

            // For example, a pendingTitle of "X" gives "Amount (X)".
            this.session.amountLabel = new StringBuffer().append("Amount (").append(this.session.pendingTitle).append(")").toString();

            if (responses[i].getStringField(3) != null) {
              session.announcement = responses[i].getStringField(3);
            }

            this.session.progressDialog.setText("Downloading contact list...(visit www.tools.example for mig33 tools)");
            this.sendCommand((short) 400);
            this.responseReceived = true;
            this.notify();
            break;
          // Sign-in challenge. It stores the path from field 2 and answers with a 202 packet
          // holding the String.hashCode of the challenge followed by the lower-cased stored
          // password. For example, challenge "ab" and password "Pw" give "abpw".hashCode(). The
          // reply is queued, not sent directly, because run() is busy with the current exchange.
          case 201:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }
            GatewayConnection.gatewayPath = responses[i].getStringField(2);

            this.session.progressDialog.setText("Logging in...(visit www.tools.example for more tools)");

            String password = credentials[1];
            String challenge = responses[i].getStringField(1);
            String secret = password;
            Packet reply;
            // the server expects the hash code of the challenge followed by the lower-cased password
            (reply = new Packet((short) 202)).
                    putField(new DataValue(1, new StringBuffer().append(challenge).append(secret.toLowerCase()).toString().hashCode()));
            this.enqueue(reply);
            this.responseReceived = true;
            this.notify();
            break;
          case 207: {
            // Network status update. The network byte here uses 2, 4 and 3, not the 85, 86 and 87
            // codes held in session.imNetwork.
            byte network = responses[i].getByteField(1).byteValue();
            if (responses[i].getByteField(2).byteValue() == 1) {
              if (network == 2) {
                this.session.msnChatEnabled = true;
                break;
              }
              if (network == 4) {
                this.session.yahooChatEnabled = true;
                break;
              }
              if (network == 3) {
                this.session.aimChatEnabled = true;
              }
              break;
            }
            // A down status is shown only for a network currently marked chat-enabled. That
            // network's icons are rebuilt and it is disabled. Any other combination is ignored.
            if (this.session.msnChatEnabled && network == 2) {
              this.session.errorDialog = new ScrollableMenu(this.session, 21, "MSN", 0);
              this.contactList.rebuildIcons(1);
              this.session.msnChatEnabled = false;
            } else if (this.session.yahooChatEnabled && network == 4) {
              this.session.errorDialog = new ScrollableMenu(this.session, 21, "Yahoo!", 0);
              this.contactList.rebuildIcons(2);
              this.session.yahooChatEnabled = false;
            } else if (this.session.aimChatEnabled && network == 3) {
              this.session.errorDialog = new ScrollableMenu(this.session, 21, "AIM", 0);
              this.contactList.rebuildIcons(3);
              this.session.aimChatEnabled = false;
            } else {
              break;
            }
            this.session.errorDialog.setText(responses[i].getStringField(3));
            this.session.subState = 21;
            break;
          }
          // Session ended by the server, or by run() after a reply timeout. Keep-alive stops, the
          // connection is dropped, the state is restored from setting 10 and the messenger screen
          // is put back on the display.
          case 301:
            this.retryEnabled = false;
            this.session.progressDialog.stop();
            if (this.connection != null) {
              this.connection.disconnect();
              this.connection = null;
              Main.currentState = this.session.readSetting(10);
            }
            loggedIn = false;
            this.session.showDialog(responses[i].getStringField(1), this.session.inputMode, "Error", -1, this.session.screenId, 21);
            this.session.display.setCurrent(this.session);
            this.responseReceived = true;
            this.notify();
            break;
          // Contact record. Fields 12, 14, 18 and 16 are network ids. A missing status byte is
          // stored as 99, except for field 12, whose byte 13 is read without a check. Field 69
          // takes the value belonging to the first id present in that order: type, rank, level,
          // then flags.
          case 402: {
            Contact contact = new Contact(null, 99, -1, 0);

            contact.setField(53, "" + responses[i].getIntField(1));

            if (responses[i].getIntField(2) != null) {
              contact.setField(54, "" + responses[i].getIntField(2));
            }

            if (responses[i].getStringField(3) != null) {
              contact.setField(4, responses[i].getStringField(3));
            }

            if (responses[i].getStringField(8) != null) {
              contact.setField(1, responses[i].getStringField(8));
            }

            boolean typeSet = false;
            if (responses[i].getStringField(12) != null) {
              contact.setField(57, responses[i].getStringField(12));
              contact.setField(58, "" + responses[i].getByteField(13).byteValue());
              contact.setField(69, "" + contact.type);
              typeSet = true;
            }

            if (responses[i].getStringField(14) != null) {
              contact.setField(59, responses[i].getStringField(14));
              contact.setField(60, "" + (responses[i].getByteField(15) != null ? responses[i].getByteField(15).byteValue() : 99));
              if (!typeSet) {
                contact.setField(69, "" + contact.rank);
                typeSet = true;
              }
            }

            if (responses[i].getStringField(18) != null) {
              contact.setField(75, responses[i].getStringField(18));
              contact.setField(76, "" + (responses[i].getByteField(19) != null ? responses[i].getByteField(19).byteValue() : 99));
              if (!typeSet) {
                contact.setField(69, "" + contact.level);
                typeSet = true;
              }
            }

            if (responses[i].getStringField(16) != null) {
              contact.setField(77, responses[i].getStringField(16));
              contact.setField(78, "" + (responses[i].getByteField(17) != null ? responses[i].getByteField(17).byteValue() : 99));
              if (!typeSet) {
                contact.setField(69, "" + contact.flags);
              }
            }

            // When the record answers an add, update or accept request, it is inserted as the
            // selected item and ends the wait. An update first removes the old selected contact,
            // and an accept removes the oldest queued contact request.
            if (request != null
                    && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)
                    && (request.command == 405 || request.command == 407 || request.command == 413)) {

              if (request.command == 407) {
                this.contactList.removeItem(this.session.selectedContact);
              }

              if (request.command == 413) {
                synchronized (this.session.pendingRequests) {
                  this.session.pendingRequests.removeElementAt(0);
                }
              }
              this.contactList.insertItem(contact, true, false);
              this.session.screenId = 10;

              this.session.progressDialog.stop();
              this.session.subState = 0;
              this.responseReceived = true;
              this.notify();
              break;
            }

            // Otherwise this is part of a list download or an unsolicited change. Any entry with
            // the same id is replaced.
            int index;
            if ((index = ContactList2.findContactIndex(((Integer) responses[i].getIntField(1))
                    .intValue())) != -1) {
              this.contactList.removeItem(ContactList2.getItem(index));
            }

            this.contactList.insertItem(contact, false, false);
            break;
          }
          // End of the contact list. It finishes the login step, saves the current state as
          // setting 10 only if none has been saved yet (-1), and turns on the keep-alive in run().
          case 403:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }

            this.session.progressDialog.stop();
            this.session.subState = 0;

            this.contactList.selectIndex(0);
            this.statusListener.select(-1);

            this.session.advanceLogin(0);
            if (this.session.readSetting(10) == -1) {
              MessengerScreen.writeSetting(10, Main.currentState);
            }

            this.retryEnabled = true;
            this.responseReceived = true;
            this.notify();
            break;
          case 404:
            // Presence change. Missing bytes are passed as -1, and bytes 5 and 4 are passed in
            // that order.
            this.contactList.updateContact(responses[i].getIntField(1).intValue(), responses[i].getByteField(2) != null ? responses[i].getByteField(2).byteValue() : -1, responses[i].getByteField(3) != null ? responses[i].getByteField(3).byteValue() : -1, responses[i].getByteField(5) != null ? responses[i].getByteField(5).byteValue() : -1, responses[i].getByteField(4) != null ? responses[i].getByteField(4).byteValue() : -1);
            break;
          // Incoming contact request. The names queue up and are removed from the front when 413
          // or 414 succeeds.
          case 412:
            synchronized (this.session.pendingRequests) {
              this.session.pendingRequests.addElement(responses[i].getStringField(1));
            }
            break;
          // Blocked users arrive in field 2 as names that each end in ';'. For example, "amy;bob;"
          // adds "amy" and then "bob". An empty or missing field leaves the list empty and shows a
          // dialog instead.
          case 416: {
            this.session.progressDialog.stop();
            this.session.activeList = new ScrollableMenu(this.session, 34, "Blocked Users", 29);

            // the blocked users arrive as a ';'-terminated list
            int start = 0;
            while (responses[i].getStringField(2) != null
                    && start < responses[i].getStringField(2).length()) {
              int end = responses[i].getStringField(2).indexOf(";", start);
              String name = responses[i].getStringField(2).substring(start, end);
              this.session.activeList.addItem(-1, name, (byte) 1, null, -1);

              start = end + 1;
            }

            if (this.session.activeList.getItemCount() == 0) {
              this.session.showDialog("Your block list is empty.", this.session.inputMode, "Error", 3, this.session.screenId, 21);
            } else {
              this.session.subState = 34;
            }

            this.responseReceived = true;
            this.notify();
            break;
          }
          case 500:
            // Incoming message. A destination byte of 2 or 3 passes field 4 as the final argument.
            // Otherwise the contact id from field 5, or -1 when it is missing, is passed.
            if (responses[i].getByteField(3).byteValue() == 3 || responses[i].getByteField(3).byteValue() == 2) {
              this.statusListener.receiveMessage(1, -1, responses[i].getStringField(8), responses[i].getByteField(1).byteValue(), null, responses[i].getStringField(2), responses[i].getByteField(3).byteValue(), responses[i].getStringField(4));
            } else {

              this.statusListener.receiveMessage(1, responses[i].getIntField(5) != null ? responses[i].getIntField(5).intValue() : -1, responses[i].getStringField(8), responses[i].getByteField(1).byteValue(), responses[i].getStringField(2), responses[i].getStringField(2), responses[i].getByteField(3).byteValue(), null);
            }

            break;
          // One room entry. For a category request it is kept in session.chatRooms until 702
          // arrives. Otherwise it is added straight to a type 7 list, which is created when
          // missing or of another type. The label shows int fields 4 and 3, for example "(12/40)".
          case 701:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }

            if (request.command == 700 && request.getStringField(3) != null) {
              this.session.chatRooms.addElement(responses[i]);
            } else {

              if (this.session.activeList == null || this.session.activeList.type != 7) {
                this.session.activeList = new ScrollableMenu(this.session, 7, "Chat Rooms", 0);
              }

              this.session.activeList.addItem(0, responses[i].getStringField(1), (byte) 1, "(" + responses[i].getIntField(4) + "/" + responses[i].getIntField(3) + ")", -1);
            }
            break;
          // End of the room list. A category request builds the list from the collected rooms,
          // followed by a blank separator and action entries with ids 1 to 3.
          case 702:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }

            this.session.progressDialog.stop();

            if (request.command == 700 && request.getStringField(3) != null) {
              this.session.activeList = new ScrollableMenu(this.session, 7, "Chat Rooms", 10);

              for (int roomIndex = 0; roomIndex < this.session.chatRooms.size(); ++roomIndex) {
                Packet room = (Packet) this.session.chatRooms.elementAt(roomIndex);
                this.session.activeList.addItem(0, room.getStringField(1), (byte) 1, "(" + room.getIntField(4) + "/" + room.getIntField(3) + ")", -1);
              }
              this.session.activeList.addItem(-1, null, (byte) 1, null, -1);
              this.session.activeList.addItem(-1, "More Rooms", (byte) 1, null, 1);
              this.session.activeList.addItem(-1, "Search", (byte) 1, null, 2);
              this.session.activeList.addItem(-1, "Create Room", (byte) 1, null, 3);

            } else {
              // An empty result shows a dialog and returns at once, skipping any replies left in
              // the array.
              if (this.session.activeList == null
                      || this.session.activeList.getItemCount() == 0) {
                this.session.showDialog("No chat rooms found.", this.session.inputMode, "Error", 7, this.session.screenId, 21);

                this.session.repaint();
                this.responseReceived = true;
                this.notify();
                return;
              }
              // Field 1 is the page total. For example, roomPage 2 with a total of 5 gives "Chat
              // Rooms (2/5)" with a separator, "Next" and "Previous". roomPage 1 of 1 adds none of
              // them.
              this.session.activeList.title = "Chat Rooms (" + this.session.roomPage + "/" + responses[i].getByteField(1).byteValue() + ")";

              if (this.session.roomPage < responses[i].getByteField(1).byteValue()
                      || this.session.roomPage > 1) {
                this.session.activeList.addItem(-1, null, (byte) 1, null, -1);
              }

              if (this.session.roomPage < responses[i].getByteField(1).byteValue()) {
                this.session.activeList.addItem(-1, "Next", (byte) 1, null, 4);
              }

              if (this.session.roomPage > 1) {
                this.session.activeList.addItem(-1, "Previous", this.session.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
              }
            }
            this.session.screenId = 10;
            this.session.subState = 7;

            if (responses[i].getStringField(2) != null) {
              this.session.showDialog(responses[i].getStringField(2), 43, "Info", this.session.subState, this.session.screenId, 20);
            }

            this.responseReceived = true;
            this.notify();
            break;
          // User list for a room or group chat. inputMode 39–42 chooses the menu and subState. The
          // names in field 2 each end in ';'.
          case 708:
          case 755: {
            this.session.progressDialog.stop();

            int start = 0;

            if (this.session.inputMode == 39) {
              this.session.activeList = new ScrollableMenu(this.session, 30, "Kick User", 0);
              this.session.subState = 30;
            } else if (this.session.inputMode == 40) {
              this.session.activeList = new ScrollableMenu(this.session, 33, "List Users", 0);
              this.session.subState = 33;
            } else if (this.session.inputMode == 41) {
              this.session.activeList = new ScrollableMenu(this.session, 31, "Private Chat", 0);
              this.session.subState = 31;
            } else if (this.session.inputMode == 42) {
              this.session.activeList = new ScrollableMenu(this.session, 35, "Add to Contact List", 0);
              this.session.subState = 35;
            }

            while (responses[i].getStringField(2) != null
                    && start < responses[i].getStringField(2).length()) {
              int end = responses[i].getStringField(2).indexOf(";", start);

              // In the add-to-contacts list (35), the user's own name is skipped.
              if (responses[i].getStringField(2).substring(start, end).equals(credentials[0])
                      && this.session.subState == 35) {
              } else {
                // A name is an admin when ";name;" appears in ";" + field 3 + ";". For example,
                // field 3 "amy;bob" gives ";amy;bob;", which marks "amy" but not "am".
                if (new StringBuffer().append(";").append(responses[i].getStringField(3)).append(";").toString().indexOf(new StringBuffer().append(";").append(responses[i].getStringField(2).substring(start, end)).append(";").toString()) != -1) {
                  this.session.activeList.addItem(-1, responses[i].getStringField(2).substring(start, end), (byte) 1, "(Admin)", -1);
                } else {

                  this.session.activeList.addItem(-1, responses[i].getStringField(2).substring(start, end), (byte) 1, null, -1);
                }
              }

              start = end + 1;
            }

            if (this.session.subState == 35 && this.session.activeList.getItemCount() == 0) {
              this.session.showDialog("The chat room is empty.", this.session.inputMode, "Error", 0, this.session.screenId, 21);
            } else if (this.session.subState == 31) {
              this.session.activeList.insertItem(-1, 0, "Enter Username", (byte) 1);
              this.session.activeList.insertItem(-1, 1, null, (byte) 1);
            }

            this.responseReceived = true;
            this.notify();
            break;
          }
          // Group chat status. It ends the wait only when it answers a 751 invite, and in that
          // case field 2 is not passed on.
          case 750:
            if (request != null
                    && request.command == 751
                    && (responses[i].subtype == request.subtype || responses[i].subtype <= 0)) {

              this.session.progressDialog.stop();
              this.statusListener.updateStatus(responses[i].getStringField(1), null);
              this.responseReceived = true;
              this.notify();
            } else {
              this.statusListener.updateStatus(responses[i].getStringField(1), responses[i].getStringField(2));
            }

            this.session.subState = 0;
            break;
          // Balance reply. It opens the balance form on screen 20 with the text from field 1.
          case 902:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }
            this.session.progressDialog.stop();
            MessengerScreen.unusedText = responses[i].getStringField(1);
            this.session.currentForm = new FormScreen(this.session, "My Balance", 20, responses[i].getStringField(1));
            this.session.screenId = 20;

            this.session.subState = 0;
            this.responseReceived = true;
            this.notify();
            break;
          // Account details reply. It is kept as session.imDetails, which sendProfileSync sends
          // back later. A setup form with stored values is created only when both the id and the
          // second field for the current network are present.
          case 906:
            if (request == null
                    || responses[i].subtype != request.subtype && responses[i].subtype > 0) {
              break;
            }

            this.session.imDetails = responses[i];
            if (this.session.imNetwork == 85) {
              if (responses[i].getStringField(15) != null && responses[i].getStringField(16) != null) {
                this.session.currentForm = new FormScreen(this.session, "MSN Setup", 22, "MSN");
                this.session.currentForm.setCredentials(responses[i].getStringField(15), responses[i].getStringField(16));
              }
            } else if (this.session.imNetwork == 86) {
              if (responses[i].getStringField(18) != null && responses[i].getStringField(19) != null) {
                this.session.currentForm = new FormScreen(this.session, "Yahoo! Setup", 22, "Yahoo!");
                this.session.currentForm.setCredentials(responses[i].getStringField(18), responses[i].getStringField(19));
              }
            } else if (this.session.imNetwork == 87) {
              if (responses[i].getStringField(21) != null && responses[i].getStringField(22) != null) {
                this.session.currentForm = new FormScreen(this.session, "AIM Setup", 22, "AIM");
                this.session.currentForm.setCredentials(responses[i].getStringField(21), responses[i].getStringField(22));
              }
            }
            this.session.screenId = 22;
            this.session.subState = 0;
            this.responseReceived = true;
            this.notify();
            break;
        }
      }
    } else {
      // A null reply array while a request is pending is reported as an unexpected response. run()
      // does not pass null when online, because it waits for the reply instead.
      if (request != null) {
        this.session.progressDialog.stop();
        this.session.showDialog("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone. Unexpected response.", this.session.inputMode, "Error", this.session.progressDialog.style, this.session.screenId, 21);
      }
    }
    this.session.repaint();
  }

  /**
   * Called when handling a reply throws. The dialog always appears, but the connection is torn
   * down and the state restored only when a login had succeeded.
   */
  public final void handleDisconnect(String reason) {
    this.session.showDialog("Unexpected disconnection. Please reconnect." + reason, this.session.inputMode, "Error", -1, this.session.screenId, 21);

    if (loggedIn) {
      if (this.connection != null) {
        this.connection.disconnect();
        this.connection = null;
        Main.currentState = this.session.readSetting(10);
      }
      loggedIn = false;
    }
    this.session.repaint();
  }

  /**
   * Sender loop. Each pass takes one queued packet, or a keep-alive when idle, then connects,
   * sends and either handles the reply array at once or waits for handleResponses to signal. A
   * timeout becomes a synthetic 301 reply and any exception a synthetic 0 reply, so every failure
   * reaches the user through handleResponses.
   */
  public final void run() {
    short sequence = 0;
    long lastSent = 0L;
    while (true) {
      synchronized (this.pendingQueue) {
        // While the queue is empty, the loop polls every second. A keep-alive is due only after a
        // completed login has set retryEnabled, and only after 5 seconds in the ready state or 60
        // seconds otherwise since the last send.
        if (this.pendingQueue.isEmpty()) {
          // idle: send a keep-alive once the interval has passed
          if (!this.retryEnabled || System.currentTimeMillis() - lastSent <= (long) (Main.currentState == Main.stateReady ? 5000 : 60000)) {

            try {
              this.pendingQueue.wait(1000L);
            } catch (Exception ex) {
            }
            continue;
          }
          // In the ready state the keep-alive is a null packet. Online it is command 2, with its
          // own sequence number.
          if (Main.currentState == Main.stateReady) {
            this.pendingRequest = null;
          } else if (Main.currentState == Main.stateOnline) {
            (this.pendingRequest = new Packet((short) 2)).
                    subtype = (short) (sequence % 32767 + 1);
          }
        } else {
          this.pendingRequest = (Packet) this.pendingQueue.firstElement();
          // The subtype ties replies to this request. sequence % 32767 + 1 gives 1 for sequence 0,
          // 32767 for 32766, and 1 again for 32767.
          this.pendingRequest.subtype = (short) (sequence % 32767 + 1);
          this.pendingQueue.removeElementAt(0);
        }
      }
      // Cleared before sending so that only a reply to this request can end the wait below.
      this.responseReceived = false;
      try {
        if (!connect()) {
          throw new Exception("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone.");
        }
        // Holding this lock keeps handleResponses and cancelWait out until wait() releases it, so
        // a reply cannot be handled before the wait begins.
        synchronized (this) {
          Packet[] responses = this.connection.sendPacket(this.pendingRequest);
          lastSent = System.currentTimeMillis();
          // When online, a null result means the reply will come later. The wait is 90 seconds for
          // the contact list download (400) and 60 seconds otherwise, and a notify from the
          // handlers ends it early.
          if (Main.currentState == Main.stateOnline && responses == null) {
            try {
              if (this.pendingRequest.command == 400) {
                this.wait(90000L);
              } else {
                this.wait(60000L);
              }
            } catch (Exception ex) {
            }
            if (!this.responseReceived) {
              Packet lostPacket;
              (lostPacket = new Packet((short) 301)).putField(new DataValue(1, new StringBuffer().append("Connection to server is lost. Please reconnect.").append(this.pendingRequest.command).toString()));
              try {
                this.handleResponses(new Packet[]{lostPacket});
              } catch (Exception e) {
                this.handleDisconnect(e.toString());
              }
            }
          } else {

            try {
              this.handleResponses(responses);
            } catch (Exception e) {
              this.handleDisconnect(e.toString());
            }
          }
        }
      } catch (Exception e) {
        // Connection and send failures become a command 0 reply whose field 2 holds the message.
        // The error path then stops the progress dialog and shows it, provided a request is
        // pending.
        Packet errorPacket;
        (errorPacket = new Packet((short) 0)).putField(new DataValue(2, e.
                getMessage()));
        try {
          this.handleResponses(new Packet[]{errorPacket});
        } catch (Exception ex3) {
          this.handleDisconnect(e.toString());
        }
      }
      // Advanced once per pass, including keep-alives and failed sends, so consecutive requests
      // always get different subtypes.
      sequence = (short) (sequence + 1);
    }
  }

  /**
   * Clears the in-memory credentials only. The stored record is left alone, and loadCredentials
   * can bring it back.
   */
  public static void cleanup() {
    credentials = new String[2];
  }
}
