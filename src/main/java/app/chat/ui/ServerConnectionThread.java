/*
 * Runs one background thread that sends queued request packets to the chat gateway one at a time
 * and applies each reply to the UI state. The send methods only build a Packet with numbered
 * attributes and append it to pendingRequests. run takes the oldest packet, tags it with a rolling
 * subCommand sequence number, makes sure a GatewayConnection is open and sends it; when no reply
 * comes back inline, it waits on this object until handleResponses or signalWaiter sets
 * responseReceived. handleResponses dispatches each reply by its command, matches it to
 * currentRequest through the sequence number, and updates MainCanvas statics, the contact lists
 * and the dialogs. Sign-in credentials are kept in a record store and mirrored in the static
 * credentials array that later requests read.
 */
package app.chat.ui;

import bkii.d.com.projectgoth.Roshan.Main;

import alerts.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ServerConnectionThread extends Thread 
{
	/**
	 * Holds the username at index 0 and the password at index 1, in the order loadCredentials
	 * reads them. sendMessage, sendGroupMessage, sendPaymentDetails and the login challenge reply
	 * all read it, so sendLogin or loadCredentials must have filled it first.
	 */
	public static String[] credentials = new String[2];
	
	/**
	 * FIFO queue of Packets waiting to be sent. Its own monitor guards both the Vector and the
	 * wait/notify handshake between enqueue and run.
	 */
	private Vector pendingRequests;
	
	/**
	 * Created lazily by ensureConnected and set to null whenever a reply or a failure closes it,
	 * so the next send opens a fresh one.
	 */
	private GatewayConnection connection;

	/**
	 * The request run took last, or null. handleResponses compares reply sequence numbers and
	 * commands against it, and signalWaiter clears it.
	 */
	private Packet currentRequest = null;
	
	private MainCanvas appState;
	private Main midlet;
	
	private ContactList2 chatList;
	private ContactList uiController;
	
	// Used to detect when the response is received				
	private boolean responseReceived = false;
	
	/**
	 * Set only by the end-of-contact-list reply and cleared on disconnects. While it is true, run
	 * sends a keep-alive once the queue has been quiet long enough.
	 */
	private boolean connected = false;
	/**
	 * Set by the login-success reply; handleDisconnect tears the connection down only when this is
	 * true.
	 */
	private boolean contactsLoaded = false;
	
	/**
	 * Only stores the collaborators; the caller must still start the thread before any queued
	 * request is sent.
	 */
	public ServerConnectionThread(MainCanvas appState, Main midlet, ContactList2 chatList, ContactList uiController)
	{
		this.pendingRequests = new Vector();
		
		this.appState = appState;
		this.midlet = midlet;
		this.uiController = uiController;
		this.chatList = chatList;
	}

	/**
	 * Returns false only when an open using the stored or saved host fails, after discarding the
	 * connection; run turns that into an error reply. A fresh GatewayConnection is made when none
	 * exists or, while online, when the old one is no longer alive.
	 */
	private boolean ensureConnected()
	{
		if (connection == null || (Main.state == Main.STATE_ONLINE && !connection.isAlive()))
		{
			connection = new GatewayConnection(this);
		}
		
		if (Main.state == Main.STATE_ONLINE && !connection.isConnected())
		{			
			// On screen 13 the host and port already held in the GatewayConnection statics are
			// used, and the saved settings are not read.
			if (MainCanvas.currentScreen == 13)
			{
				try{ connection.open("socket://" + GatewayConnection.gatewayHost + ":" + GatewayConnection.protocolVersion); } 
				catch (Exception ex) { connection.close2(); connection = null; return false; }
			}
			else if (MainCanvas.readServerSetting(1) == null)
			{
				// With no saved host, the built-in gateway is tried on port 25. On success the
				// host and port are copied into the statics, so the connection-test reply can
				// persist them.
				try{ connection.open("socket://gateway.mig33.com:25"); GatewayConnection.gatewayHost = "gateway.mig33.com"; GatewayConnection.protocolVersion = "25"; }
				catch (Exception ex)
				{ 
					connection.close2(); connection = null; 
					
					// Retry on the alternate port	
					connection = new GatewayConnection(this);								
					// If port 9119 also fails, the state drops to STATE_IDLE and a new unopened
					// connection is left in place. The method still returns true, so the send goes
					// on with that connection.
					try{ connection.open("socket://gateway.mig33.com:9119"); GatewayConnection.gatewayHost = "gateway.mig33.com"; GatewayConnection.protocolVersion = "9119"; }
					catch (Exception ex2) { connection.close2(); Main.state = Main.STATE_IDLE; connection = new GatewayConnection(this); }
				}
			}
			else
			{
				// Saved server settings 1 and 2 supply the host and port; protocolVersion holds
				// the port string that goes after the colon.
				try{ connection.open("socket://" + MainCanvas.readServerSetting(1) + ":" + MainCanvas.readServerSetting(2)); GatewayConnection.gatewayHost = MainCanvas.readServerSetting(1); GatewayConnection.protocolVersion = MainCanvas.readServerSetting(2); }
				catch (Exception ex) { connection.close2(); connection = null; return false; }
			}
		}
		
		return true;
	}
	
	/**
	 * Appends under the queue lock and wakes run if it is blocked in its one-second wait, so the
	 * request is picked up without sitting out the timeout.
	 */
	private void enqueue(Packet packet)
	{
		synchronized (this.pendingRequests)
		{
			this.pendingRequests.addElement(packet);
			
			this.pendingRequests.notify();
		}	
	}
	
	/**
	 * Rebuilds credentials from record 1 of the SignIn store, which holds two modified-UTF
	 * strings: the username, then the password. Any failure, such as a missing store or record,
	 * returns false and leaves null entries. The finally block closes the store on every path,
	 * including that early return.
	 */
	public static boolean loadCredentials()
	{	
		RecordStore store = null;	
		
		// Reset first so a failed read never leaves the previous user's values behind.
		ServerConnectionThread.credentials = new String[2];
		
		try
		{
			store = RecordStoreHelper.openStore("SignIn", false, -24, 3);
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			ServerConnectionThread.credentials[0] = dis.readUTF();			
			ServerConnectionThread.credentials[1] = dis.readUTF();
			dis.close();
		}		
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			MainCanvas.closeStore(store);
		}	
				
		// True means both entries were read.
		if (ServerConnectionThread.credentials[0] == null || ServerConnectionThread.credentials[1] == null)
		{
			return false;
		}
		
		return true;
	}
	
	// Method to save credentials in the store
	private static void saveCredentials(String username, String password)
	{
		// Replaces the stored pair. The old store is deleted first, and a RecordStoreException for
		// a store that doesn't exist is ignored. That way the single record in the recreated store
		// is record 1, the id loadCredentials reads. Write errors are swallowed; every caller in
		// this class follows with loadCredentials.
		RecordStore store = null;
				
		try
		{
			RecordStoreHelper.deleteStore("SignIn", -24, 3);
		}
		catch (RecordStoreException ex) { }
				
		try
		{
			store = RecordStoreHelper.openStore("SignIn", true, -24, 3);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(username);  
			dos.writeUTF(password);  
			dos.close();
			
			byte[] data = baos.toByteArray();
			
			store.addRecord(data, 0, data.length);
		}
		catch (Exception ex) { }
		finally
		{
			MainCanvas.closeStore(store);
		}
	}

	/**
	 * Generic request whose only attribute, 1, is the given text.
	 */
	public final void sendCommandWithText(short command, String text)
	{
		Packet packet = new Packet(command);
		packet.addAttribute(new TypedValue(1, text));				
		enqueue(packet);
	}

	/**
	 * The mobile number goes in attribute 2, not 1.
	 */
	public final void sendForgotDetails(String mobileNumber)
	{
		Packet packet = new Packet((short)904);
		packet.addAttribute(new TypedValue(2, mobileNumber));				
		enqueue(packet);
	}
		
	/**
	 * Attribute 2 is 2 to block and 1 to unblock.
	 */
	public final void sendBlockUser(String username, boolean block)
	{
		Packet packet = new Packet((short)417);
		packet.addAttribute(new TypedValue(1, username));
		packet.addAttribute(new TypedValue(2, block ? (byte)2: (byte)1));
		enqueue(packet);
	}	
	
	/**
	 * The room name goes in attribute 1 and the user in 2, the reverse of the parameter order.
	 */
	public final void sendRoomAction(String username, String roomName)
	{
		Packet packet = new Packet((short)706);
		packet.addAttribute(new TypedValue(1, roomName));		
		packet.addAttribute(new TypedValue(2, username));				
		enqueue(packet);
	}

	/**
	 * With an existing group chat id, the invite uses command 752 keyed by that id. Otherwise it
	 * uses 751 keyed by the one-to-one partner, and the 750 reply to a 751 completes it. The
	 * invitee is always attribute 2.
	 */
	public final void sendGroupChatInvite(String partner, String invitee, String groupChatId)
	{
		Packet packet;
		
		if (groupChatId != null)
		{
			packet = new Packet((short)752); 
			packet.addAttribute(new TypedValue(1, groupChatId));
		}
		else
		{
			packet = new Packet((short)751);
			packet.addAttribute(new TypedValue(1, partner));	
		}
		
		packet.addAttribute(new TypedValue(2, invitee));				
		enqueue(packet);
	}

	/**
	 * Stores and reloads the credentials before queueing, so credentials[1] is ready when the
	 * server's challenge arrives and the 201 handler hashes it.
	 */
	public final void sendLogin(String username, String password)
	{
		saveCredentials(username, password);
		loadCredentials();
					
		Packet packet = new Packet((short)200); 
		packet.addAttribute(new TypedValue(1, (short)1));
		packet.addAttribute(new TypedValue(2, (byte)1));
		// Version "x.y" is sent as x * 100 + y
		packet.addAttribute(new TypedValue(3, (short)(Integer.parseInt(Main.appVersion.substring(0, Main.appVersion.indexOf("."))) * 100 + Integer.parseInt(Main.appVersion.substring(Main.appVersion.indexOf(".") + 1, Main.appVersion.length())))));				
		packet.addAttribute(new TypedValue(5, username));
		packet.addAttribute(new TypedValue(7, "J2MEv" + Main.appVersion + " MIDP-1.0"));
		
		String platform = null;
		
		// getProperty returns null when the platform name is not defined, and attribute 8 then
		// carries "Unknown".
		try{ platform = System.getProperty("microedition.platform");	}
		catch (Exception ex) { }
		
		packet.addAttribute(new TypedValue(8, (platform == null) ? "Unknown" : platform));		
		packet.addAttribute(new TypedValue(9, 1));
		enqueue(packet);
	}
	
	/**
	 * The mode is narrowed to a byte in attribute 4. The 800 success handler reads it back, and
	 * mode 1 leads to a confirmation dialog.
	 */
	public final void sendCallRequest(String source, String destination, int mode)
	{
		Packet packet = new Packet((short)800); 
		packet.addAttribute(new TypedValue(1, source));
		packet.addAttribute(new TypedValue(2, destination));		
		packet.addAttribute(new TypedValue(4, (byte)mode));		
		enqueue(packet);
	}
	
	/**
	 * Copies only the non-null fields of imDetails, the packet stored by the 906 reply handler,
	 * into a 907 update, so imDetails must already be set. The 907 success handler then checks
	 * which of attributes 15, 18 and 21 were present to set the auto-login flags.
	 */
	public final void sendProfileDetails()
	{
		Packet packet = new Packet((short)907);
		
		if (this.appState.imDetails.getString(1) != null)
		{
			packet.addAttribute(new TypedValue(1, this.appState.imDetails.getString(1)));
		}
				
		if (this.appState.imDetails.getString(12) != null)
		{
			packet.addAttribute(new TypedValue(12, this.appState.imDetails.getString(12)));
		}
		
		if (this.appState.imDetails.getString(15) != null)
		{
			packet.addAttribute(new TypedValue(15, this.appState.imDetails.getString(15)));
		}

		if (this.appState.imDetails.getString(16) != null)
		{
			packet.addAttribute(new TypedValue(16, this.appState.imDetails.getString(16)));
		}
		
		if (this.appState.imDetails.getString(18) != null)
		{
			packet.addAttribute(new TypedValue(18, this.appState.imDetails.getString(18)));
		}
		
		if (this.appState.imDetails.getString(19) != null)
		{
			packet.addAttribute(new TypedValue(19, this.appState.imDetails.getString(19)));
		}
		
		if (this.appState.imDetails.getString(21) != null)
		{
			packet.addAttribute(new TypedValue(21, this.appState.imDetails.getString(21)));
		}
		
		if (this.appState.imDetails.getString(22) != null)
		{
			packet.addAttribute(new TypedValue(22, this.appState.imDetails.getString(22)));
		}
		
		enqueue(packet);
	}
	
	/**
	 * Every variant carries the network byte; only command 206 adds the status and the
	 * show-offline flag (1 or 0).
	 */
	public final void sendImCommand(short command, int network, int status, boolean showOffline)
	{
		Packet packet = new Packet(command);
		packet.addAttribute(new TypedValue(1, (byte)network));
		
		if (command == 206)
		{
			packet.addAttribute(new TypedValue(2, (byte)status));
			packet.addAttribute(new TypedValue(3, showOffline ? (byte)1 : (byte)0));
		}
		
		enqueue(packet);
	}
	
	/**
	 * Clearing activeScreen makes the first room row of the reply start a new Chat Rooms menu
	 * instead of appending to whatever was shown. A page of -1 and null strings leave their
	 * attributes out. A non-null recentRooms makes the reply handlers collect rows in chatRooms
	 * until the list ends.
	 */
	public final void sendRoomListRequest(String query, int page, String recentRooms)
	{
		this.appState.activeScreen = null;
		
		Packet packet = new Packet((short)700);
		if (query != null)
			packet.addAttribute(new TypedValue(1, query));
		if (page != -1)
			packet.addAttribute(new TypedValue(2, (byte)page));
		if (recentRooms != null)	
			packet.addAttribute(new TypedValue(3, recentRooms));

		enqueue(packet);
	}

	/**
	 * groupId is sent as an int in attribute 3 and the two booleans as 1/0 bytes. The success
	 * reply removes the oldest entry from contactRequests, so this call must answer that entry.
	 */
	public final void sendAcceptContactRequest(String username, boolean addContact, boolean shareMobile, int groupId)
	{
		Packet packet = new Packet((short)413);
		packet.addAttribute(new TypedValue(1, username));
		packet.addAttribute(new TypedValue(2, addContact ? (byte)1 : (byte)0));		
		packet.addAttribute(new TypedValue(3, groupId));
		packet.addAttribute(new TypedValue(4, shareMobile ? (byte)1 : (byte)0));
		enqueue(packet);
	}
	
	/**
	 * The success reply saves attributes 2 and 3 of this request as the stored credentials.
	 */
	public final void sendRegister(String username, String password, String mobileNumber)
	{
		Packet packet = new Packet((short)100); 
		packet.addAttribute(new TypedValue(1, (byte)1));
		packet.addAttribute(new TypedValue(2, username));
		packet.addAttribute(new TypedValue(3, password));
		packet.addAttribute(new TypedValue(4, mobileNumber));		
		enqueue(packet);
	}	
	
	/**
	 * The topic int comes back to the reply handler, which picks the help form's title and screen
	 * from it, such as topic 1 for the room search help.
	 */
	public final void sendHelpRequest(int topic)
	{
		Packet packet = new Packet((short)7);
		packet.addAttribute(new TypedValue(1, topic));
		enqueue(packet);
	}
	
	/**
	 * Bare request with no attributes. It is also used internally to download the contact list
	 * (400) after login succeeds.
	 */
	public final void sendCommand(short command)
	{
		enqueue(new Packet(command));
	}		
	
	/**
	 * On success, attribute 2 is written to the store with the current username.
	 */
	public final void sendChangePassword(String oldPassword, String newPassword)
	{
		Packet packet = new Packet((short)908);
		packet.addAttribute(new TypedValue(1, oldPassword));
		packet.addAttribute(new TypedValue(2, newPassword));
		enqueue(packet);
	}
	
	/**
	 * Always sends the signed-in username and the type. Type 3 adds the card fields and parses
	 * securityCode and amount with Integer.parseInt, which throws NumberFormatException on the
	 * caller's thread if either is not a decimal integer. Type 4 adds attribute 8 with a null
	 * string and type 5 the voucher number; other types send nothing more.
	 */
	public final void sendPaymentDetails(int paymentType, String cardNumber, String cardExpiry, String amount, String securityCode, String cardName, String extra, String voucherNumber)
	{
		Packet packet = new Packet((short)903);
		packet.addAttribute(new TypedValue(1, ServerConnectionThread.credentials[0]));
		packet.addAttribute(new TypedValue(2, (byte)paymentType));
		
		if (paymentType == 3)
		{
			packet.addAttribute(new TypedValue(4, cardNumber));
			packet.addAttribute(new TypedValue(5, Integer.parseInt(securityCode)));
			packet.addAttribute(new TypedValue(6, cardExpiry));
			packet.addAttribute(new TypedValue(7, cardName));
			packet.addAttribute(new TypedValue(10, Integer.parseInt(amount)));
		}
		else if (paymentType == 4)
		{
			packet.addAttribute(new TypedValue(8, (String)null));
		}
		else if (paymentType == 5)
		{
			packet.addAttribute(new TypedValue(9, voucherNumber));
		}
		
		enqueue(packet);
	}
	
	public final void sendInvite(String mobileNumber, String name)
	{
		Packet packet = new Packet((short)900);
		packet.addAttribute(new TypedValue(1, mobileNumber));
		packet.addAttribute(new TypedValue(2, name));
		enqueue(packet);
	}
	
	/**
	 * confirmFlag 1 makes the success reply open a confirmation dialog with the server's text; any
	 * other value shows a plain success message.
	 */
	public final void sendCreditTransfer(String username, int amount, int confirmFlag)
	{
		Packet packet = new Packet((short)909);
		packet.addAttribute(new TypedValue(1, username));
		packet.addAttribute(new TypedValue(2, amount));
		packet.addAttribute(new TypedValue(3, (byte)confirmFlag));
		enqueue(packet);
	}
	
	/**
	 * Message type 2 is sent from MainCanvas.originNumber and every other type from the username.
	 * Attribute 3 is fixed at 1, which the error handler treats as a single destination. A
	 * contactId of -1 leaves attribute 5 out.
	 */
	public final void sendMessage(short messageType, String text, int contactId, String destination)
	{
		Packet packet = new Packet((short)500);
		packet.addAttribute(new TypedValue(1, (byte)messageType));
		packet.addAttribute(new TypedValue(2, messageType == 2 ? MainCanvas.originNumber : ServerConnectionThread.credentials[0]));
		packet.addAttribute(new TypedValue(3, (byte)1));
		packet.addAttribute(new TypedValue(4, text));
		if (contactId != -1)
			packet.addAttribute(new TypedValue(5, contactId));
		packet.addAttribute(new TypedValue(6, (short)1));
		packet.addAttribute(new TypedValue(8, destination));
		enqueue(packet);
	}
	
	/**
	 * Same 500 packet as sendMessage, but with a caller-chosen destination type and no contact id.
	 * When the destination type is above 1, the error handler reports the failure with that type.
	 */
	public final void sendGroupMessage(short messageType, String text, String destination, int destinationType)
	{
		Packet packet = new Packet((short)500);
		packet.addAttribute(new TypedValue(1, (byte)messageType));
		packet.addAttribute(new TypedValue(2, ServerConnectionThread.credentials[0]));
		packet.addAttribute(new TypedValue(3, (byte)destinationType));
		packet.addAttribute(new TypedValue(4, text));
		packet.addAttribute(new TypedValue(6, (short)1));
		packet.addAttribute(new TypedValue(8, destination));
		enqueue(packet);
	}
	
	/**
	 * Generic request whose attribute 1 is an int.
	 */
	public final void sendCommandWithInt(short command, int value)
	{
		Packet packet = new Packet(command);
		packet.addAttribute(new TypedValue(1, value));
		enqueue(packet);
	}
	
	/**
	 * The name goes in attribute 2. The 401 reply to this 408 request inserts the new group and
	 * completes the request.
	 */
	public final void sendAddGroup(String name)
	{
		Packet packet = new Packet((short)408);
		packet.addAttribute(new TypedValue(2, name));
		enqueue(packet);
	}
	
	/**
	 * The success reply adds a group with the name from attribute 2.
	 */
	public final void sendGroupUpdate(String name, int groupId)
	{
		Packet packet = new Packet((short)410);
		packet.addAttribute(new TypedValue(1, groupId));
		packet.addAttribute(new TypedValue(2, name));
		enqueue(packet);
	}
	
	/**
	 * The status is narrowed to a byte. The success reply returns to screen 10 and restores
	 * uiState from infoDialog.top.
	 */
	public final void sendPresence(int status)
	{
		Packet packet = new Packet((short)600);
		packet.addAttribute(new TypedValue(1, (byte)status));
		enqueue(packet);
	}
	
	/**
	 * The success handler reads attribute 2 (groupId here) into field 54 of the moved contact, and
	 * uses attribute 1 to reselect when removing the contact fails.
	 */
	public final void sendMoveContact(int contactId, int groupId)
	{
		Packet packet = new Packet((short)411);
		packet.addAttribute(new TypedValue(1, contactId));
		packet.addAttribute(new TypedValue(2, groupId));
		enqueue(packet);
	}
	
	/**
	 * Asks for the block list; the 416 reply builds the Blocked Users menu.
	 */
	public final void requestBlockList()
	{
		Packet packet = new Packet((short)415);
		packet.addAttribute(new TypedValue(1, (byte)2));
		enqueue(packet);
	}

	/**
	 * Only non-null fields and a groupId other than -1 are sent, and the share flag goes only with
	 * a username. A 402 reply to this 405 request inserts the contact and completes the request.
	 */
	public final void sendAddContact(String displayName,  String mobileNumber, String username, String aimUsername, String msnUsername, String yahooUsername, int groupId, boolean shareMobile)
	{
		Packet packet = new Packet((short)405); 
		if (groupId != -1)
			packet.addAttribute(new TypedValue(2, groupId));
		if (displayName != null)
			packet.addAttribute(new TypedValue(3, displayName));
		if (username != null)
		{
			packet.addAttribute(new TypedValue(12, username));
			packet.addAttribute(new TypedValue(24, shareMobile ? (byte)1 : (byte)0));
		}
		if (msnUsername != null)
			packet.addAttribute(new TypedValue(14, msnUsername));
		if (aimUsername != null)
			packet.addAttribute(new TypedValue(16, aimUsername));
		if (yahooUsername != null)
			packet.addAttribute(new TypedValue(18, yahooUsername));
		if (mobileNumber != null)
			packet.addAttribute(new TypedValue(8, mobileNumber));

		enqueue(packet);
	}
	
	/**
	 * Unlike sendAddContact, the parameters run msn, yahoo, aim, and the group id is always sent.
	 * The 402 reply removes the selected contact and inserts the updated one.
	 */
	public final void sendContactUpdate(String displayName,  String mobileNumber, String username, String msnUsername, String yahooUsername, String aimUsername, int contactId, int groupId)
	{
		Packet packet = new Packet((short)407); 
		packet.addAttribute(new TypedValue(1, contactId));
		if (displayName != null)
			packet.addAttribute(new TypedValue(3, displayName));
		if (mobileNumber != null)
			packet.addAttribute(new TypedValue(8, mobileNumber));			
		if (username != null)
			packet.addAttribute(new TypedValue(12, username));
		if (msnUsername != null)
			packet.addAttribute(new TypedValue(14, msnUsername));
		if (aimUsername != null)
			packet.addAttribute(new TypedValue(16, aimUsername));
		if (yahooUsername != null)
			packet.addAttribute(new TypedValue(18, yahooUsername));
		packet.addAttribute(new TypedValue(2, groupId));
		enqueue(packet);
	}
	
	/**
	 * Lets another thread end run's wait early. The flag stops run from synthesizing a
	 * lost-connection reply, and clearing currentRequest makes later replies skip the handlers
	 * that need a pending request.
	 */
	public final synchronized void signalWaiter()
	{
		this.responseReceived = true;
		
		notify();
		
		this.currentRequest = null;
	}
	
	/**
	 * Applies replies in order. It is synchronized because run waits on this object, and a handled
	 * reply sets responseReceived and notifies to end that wait. Most replies act only when a
	 * request is pending and their subCommand equals its sequence number or is 0 or below. Replies
	 * such as 404, 412 and 500 are unsolicited and always applied.
	 */
	public final synchronized void handleResponses(Packet[] packets)
	{
		// While a 300 request is pending, any reply, even a null array, closes the connection and
		// exits the midlet without the packets being read.
		if (this.currentRequest != null && this.currentRequest.command == 300)
		{
			this.connected = false;
			connection.close2();
			this.responseReceived = true;
			midlet.exit();
			
			return;
		}
		
		if (packets != null)
		{
			for (int a = 0; a < packets.length; a++)
			{
				short command = packets[a].command;
				
				switch(command)
				{
					// Error reply with its message in attribute 2. The pending request's command
					// decides how the message is shown; with nothing pending, the reply is
					// ignored.
					case 0:
					{
						if (this.currentRequest == null)
						{
							continue;
						}
						
						this.appState.infoDialog.clear();
						
						switch(this.currentRequest.command)
						{
							// A failed login closes the socket and restores Main.state from
							// setting 10, so the next attempt reconnects from scratch.
							case 200:
								this.connected = false;
								if (this.connection != null)
								{
									this.connection.close2();
									this.connection = null;
									Main.state = MainCanvas.readSetting(10);
								}
								
								this.appState.showMessage(packets[a].getString(2), MainCanvas.pendingAction, "Error", this.appState.infoDialog.top, MainCanvas.currentScreen, 21);
								contactsLoaded = false;								
								break;
		
							case 300:
								midlet.exit();
								break;
									
							// Byte 1 of the original request is the message type. Types 1, 4, 5
							// and 6 are echoed into the chat view as an error entry; type 2 only
							// shows a dialog.
							case 500:
								switch(this.currentRequest.getByte(1).shortValue())
								{
									case 1:
									case 4:
									case 5:										
									case 6:
										// There are three shapes. With a contact id (attribute 5),
										// the entry is filed under that id. With a destination
										// type above 1, it carries that type and the text last.
										// Otherwise it is filed as type 1 with the text in the
										// fifth argument.
										if (this.currentRequest.getInt(5) != null)
										{
											this.uiController.receiveEntry(2, this.currentRequest.getInt(5).intValue(), packets[a].getString(2), this.currentRequest.getByte(1).byteValue(), this.currentRequest.getString(4).toString(), "Error", 1, null);
										}
										else if (this.currentRequest.getByte(3) != null && this.currentRequest.getByte(3).byteValue() > 1)
										{
											this.uiController.receiveEntry(2, -1, packets[a].getString(2), this.currentRequest.getByte(1).byteValue(), null, "Error", this.currentRequest.getByte(3).byteValue(), this.currentRequest.getString(4));
										}
										else
										{
											this.uiController.receiveEntry(2, -1, packets[a].getString(2), this.currentRequest.getByte(1).byteValue(), this.currentRequest.getString(4).toString(), "Error", 1, null);
										}
										break;
										
									case 2:
										this.appState.showMessage(packets[a].getString(2), MainCanvas.pendingAction, "Error", this.appState.infoDialog.top, MainCanvas.currentScreen, 21);
										break;
								}
								break;
									
							default:
								this.appState.showMessage(packets[a].getString(2), MainCanvas.pendingAction, "Error", this.appState.infoDialog.top, MainCanvas.currentScreen, 21);
								break;
						}
						
						// Ends run's wait for every error routed to a pending request.
						this.responseReceived = true;
						
						notify();
					}
					break;
							
					// Generic success reply; the pending request's command decides the follow-up.
					case 1:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.infoDialog.clear();
								
								switch (this.currentRequest.command)
								{
									case 100:
										// Registration succeeded, so the username and password
										// from the request become the stored credentials.
										saveCredentials(this.currentRequest.getString(2), this.currentRequest.getString(3));
										loadCredentials();
										this.appState.showMessage(packets[a].getString(1), 12, "Success", 0, 15, 20);										
										break;
										
									case 204:
										MainCanvas.authenticated = true;										
										this.appState.showMessage(packets[a].getString(1), 18, "Success", 0, 10, 20);										
										break;
										
									case 205:
										this.appState.uiState = 0;
										MainCanvas.currentScreen = 41;
										MainCanvas.originNumber = this.currentRequest.getString(1);
										break;
										
									// During chained sign-in (connectStage 1), each successful
									// connect marks its network's flag and moves protocol on from
									// 85 to 86 to 87 to 88, calling connectToProtocol for the next
									// network. Outside that stage it only marks the flag and
									// returns to screen 10.
									case 206:
										if (this.appState.connectStage == 1)
										{
											if (this.appState.protocol == 85)
											{										
												MainCanvas.msnEnabled = true;
												this.appState.protocol = 86;
												this.appState.connectToProtocol();
											}
											else if (this.appState.protocol == 86)
											{
												MainCanvas.yahooEnabled = true;
												this.appState.protocol = 87;
												this.appState.connectToProtocol();
											}
											else if (this.appState.protocol == 87)
											{
												MainCanvas.aimEnabled = true;										
												this.appState.protocol = 88;
												this.appState.connectToProtocol();
											}
										}
										else
										{
											MainCanvas.currentScreen = 10;
											this.appState.uiState = 0;

											if (this.appState.protocol == 85)
												MainCanvas.msnEnabled = true;
											else if (this.appState.protocol == 86)
												MainCanvas.yahooEnabled = true;
											else if (this.appState.protocol == 87)
												MainCanvas.aimEnabled = true;
										}
										break;	

									case 302:
										MainCanvas.currentScreen = 10;
										this.appState.uiState = 24;
										this.appState.showSignInMenu();
										break;
										
									case 405:								
										this.appState.uiState = 0;
										MainCanvas.currentScreen = 10;
										break;
										
									case 406:
									case 409:
									case 410:
									case 413:
									case 414:
										// These commands share the finish of screen 10 and uiState
										// 0; only the list change differs.
										if (this.currentRequest.command == 406)
										{
											this.chatList.removeItem(this.appState.selectedContact);
										}
										else if (this.currentRequest.command == 409)
										{
											this.chatList.removeItem(this.appState.selectedGroup);
										}
										else if (this.currentRequest.command == 410)
										{
											this.chatList.addGroup(this.currentRequest.getString(2));
										}
										else if (this.currentRequest.command == 413 || this.currentRequest.command == 414)
										{
											// Contact requests are answered oldest first, so the
											// head of the queue is the one just accepted or
											// declined.
											synchronized (this.appState.contactRequests)
											{
												this.appState.contactRequests.removeElementAt(0);
											}
										}
										
										MainCanvas.currentScreen = 10;
										this.appState.uiState = 0;
										break;
										
									case 411:
									{
										// Attributes 2 and 1 are the second and first ints
										// sendMoveContact added, read here under the names userId
										// and groupId.
										int userId = this.currentRequest.getInt(2).intValue();
										int groupId = this.currentRequest.getInt(1).intValue();
										ProfileData item = this.appState.selectedContact;										
										// If the selected contact was in the list, it is re-filed
										// with field 54 updated; otherwise only the selection
										// moves.
										if (this.chatList.removeItem(this.appState.selectedContact))
										{
											item.setField(54, userId + "");
											this.chatList.insertItem(item, true, false);
										}										
										else
										{
											this.chatList.selectIndex(ContactList2.indexOfItem(groupId));
										}
		
										this.appState.uiState = 0;
										break;
									}
									
									case 417:
									case 703:
									case 705:
									case 706:
									case 752:
										this.appState.uiState = 0;
										
										// Only 703 and 705 go on to record attribute 1 as a recent
										// friend; the others just reset uiState.
										if (this.currentRequest.command != 703 && this.currentRequest.command != 705)
										{
											break;
										}
										
										if (MainCanvas.currentScreen != 10 && MainCanvas.currentScreen != 6)
										{
											MainCanvas.currentScreen = 10;
										}

										MainCanvas.saveRecentFriend(this.currentRequest.getString(1));
										break;
										
									case 500:
										// Only type 2 messages reset uiState on this
										// acknowledgement.
										if (this.currentRequest.getByte(1).shortValue() == 2)
										{
											this.appState.uiState = 0;
										}
										break;
										
									case 600:
										MainCanvas.currentScreen = 10;
										this.appState.uiState = this.appState.infoDialog.top;
										break;
										
									case 704:
									case 753:
										this.appState.uiState = 0;
										this.uiController.removeSelected();
										break;
										
									case 800:
										// Mode 1 stores both numbers and pendingAction 29 for a
										// confirmation dialog built from the server's text; other
										// modes just report success.
										if (this.currentRequest.getByte(4).byteValue() == 1)
										{
											MainCanvas.phoneNumber = this.currentRequest.getString(1);			
											MainCanvas.secondaryNumber = this.currentRequest.getString(2);
													
											MainCanvas.pendingAction = 29;
											this.appState.confirmDialog = new ScrollMenu(this.appState, 22, "Confirm", 0);
											this.appState.confirmDialog.wrapText(packets[a].getString(1));
											this.appState.uiState = 22;								
										}									
										else
										{
											this.appState.showMessage(packets[a].getString(1), 16, "Success", 0, 10, 20);
										}							
										break;								
										
									case 900:
										this.appState.showMessage(packets[a].getString(1), 16, "Success", 0, 10, 20);
										break;
										
									case 903:
										this.appState.showMessage(packets[a].getString(1), 44, "Success", 0, 10, 20);
										break;
										
									case 904:
										this.appState.uiState = 0;
										MainCanvas.currentScreen = 15;
										break;
										
									case 907:
										// connectStage 0 turns on auto-login for each network
										// whose username was in the request and starts login stage
										// 3. Stage 3 turns off auto-login for the network in
										// protocol. Any other stage turns it on as stage 0 does,
										// then shows the sign-in menu at stage 4.
										if (this.appState.connectStage == 0)
										{
											if (this.currentRequest.getString(15) != null)
												MainCanvas.msnAutoLogin = true;
											if (this.currentRequest.getString(18) != null)
												MainCanvas.yahooAutoLogin = true;
											if (this.currentRequest.getString(21) != null)
												MainCanvas.aimAutoLogin = true;
											
											this.appState.startLogin(3);
										}
										else if (this.appState.connectStage == 3)
										{
											if (this.appState.protocol == 85)
												MainCanvas.msnAutoLogin = false;
											if (this.appState.protocol == 86)
												MainCanvas.yahooAutoLogin = false;
											if (this.appState.protocol == 87)
												MainCanvas.aimAutoLogin = false;
											
											this.appState.connectStage = 4;
											this.appState.showSignInMenu();
										}
										else
										{
											if (this.currentRequest.getString(15) != null)
												MainCanvas.msnAutoLogin = true;
											if (this.currentRequest.getString(18) != null)
												MainCanvas.yahooAutoLogin = true;
											if (this.currentRequest.getString(21) != null)
												MainCanvas.aimAutoLogin = true;
											
											this.appState.connectStage = 4;
											MainCanvas.currentScreen = 10;
											this.appState.showSignInMenu();
										}
										break;
										
									case 908:
										this.appState.showMessage("Your password has been changed.", 34, "Success", 26, 10, 20);
										// Saves the new password from attribute 2 with the current
										// username, then reloads so credentials[1] matches what
										// the next login challenge needs.
										saveCredentials(ServerConnectionThread.credentials[0], this.currentRequest.getString(2));
										loadCredentials();
										break;
										
									case 909:
										if (this.currentRequest.getByte(3).byteValue() == 1)
										{
											this.appState.confirmDialog = new ScrollMenu(this.appState, 22, "Confirm", 0);
											this.appState.confirmDialog.wrapText(packets[a].getString(1));
											this.appState.uiState = 22;
										}
										else
										{
											MainCanvas.pendingAction = 26;
											this.appState.showMessage(packets[a].getString(1), 26, "Success", 0, 10, 20);
										}
										break;
								}
							
								// A matching success always ends the wait, even for commands
								// without a case above.
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
					
					// Connection-test reply. On screens 42 and 13, the host, port and state that
					// just worked are persisted and the test connection is closed. The next screen
					// then depends on connectionTypeSelected.
					case 3:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								if (MainCanvas.currentScreen == 42 || MainCanvas.currentScreen == 13)
								{
									this.appState.infoDialog.clear();
									this.appState.uiState = 0;
									
									// Remember the server that worked
									MainCanvas.writeSetting(10, Main.state);
									MainCanvas.writeServerSetting(1, GatewayConnection.gatewayHost);
									MainCanvas.writeServerSetting(2, GatewayConnection.protocolVersion);
									
									MainCanvas.currentScreen = MainCanvas.connectionTypeSelected ? 15 : 43;
									
									this.connection.close2();
									this.connection = null;
								}
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
							
					// Stores attribute 2 for later display; it neither matches nor ends a pending
					// request.
					case 5:
						MainCanvas.pendingMessage = packets[a].getString(2);
						break;
							
					case 6:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.infoDialog.clear();
								
								// The topic sent by sendHelpRequest picks the title and screen of
								// the help form; unknown topics only reset uiState.
								if (this.currentRequest.getInt(1).intValue() == 1)
								{										
									this.appState.popupForm = new FormScreen(this.appState, "Search room Help", 35, packets[a].getString(1));
									MainCanvas.currentScreen = 35;
								}
								else if (this.currentRequest.getInt(1).intValue() == 2)
								{
									this.appState.popupForm = new FormScreen(this.appState, "Create Room Help?", 12, packets[a].getString(1));
									MainCanvas.currentScreen = 12;
								}
								else if (this.currentRequest.getInt(1).intValue() == 3)
								{
									this.appState.popupForm = new FormScreen(this.appState, "Credit Card Help?", 26, packets[a].getString(1));
									MainCanvas.currentScreen = 26;
								}
								else if (this.currentRequest.getInt(1).intValue() == 4)
								{											
									this.appState.popupForm = new FormScreen(this.appState, "Make Call Help?", 18, packets[a].getString(1));
									MainCanvas.currentScreen = 18;
								}										
								else if (this.currentRequest.getInt(1).intValue() == 5)
								{											
									this.appState.popupForm = new FormScreen(this.appState, "Registration Help?", 36, packets[a].getString(1));
									MainCanvas.currentScreen = 36;
								}
								else if (this.currentRequest.getInt(1).intValue() == 6)
								{											
									this.appState.popupForm = new FormScreen(this.appState, "Voucher/Prepaid Card Help?", 28, packets[a].getString(1));
									MainCanvas.currentScreen = 28;
								}
								else if (this.currentRequest.getInt(1).intValue() == 16)
								{											
									this.appState.popupForm = new FormScreen(this.appState, "Send Money Help?", 37, packets[a].getString(1));
									MainCanvas.currentScreen = 37;
								}
								else if (this.currentRequest.getInt(1).intValue() == 17)
								{											
									this.appState.popupForm = new FormScreen(this.appState, "Transfer credit Help?", 39, packets[a].getString(1));
									MainCanvas.currentScreen = 39;
								}
								
								this.appState.uiState = 0; 
								this.responseReceived = true;										
								notify();
							}
						}
					}
					break;

					// Login challenge: attribute 2 becomes serverPath and attribute 1 is the
					// challenge string.
					case 201:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								GatewayConnection.serverPath = packets[a].getString(2);
								
								this.appState.infoDialog.showStatus("Logging in...(visit www.vendor.example for more tools)");									

								// Answer the login challenge with a hash of the challenge and the password
								Packet packet = new Packet((short)202);
								// The answer is the String.hashCode of the challenge followed by
								// the lowercased password; challenge "x" with password "Pw" hashes
								// "xpw". It is only queued here, and run sends it on its next
								// pass. A null credentials[1] throws, and run reports that through
								// handleDisconnect.
								packet.addAttribute(new TypedValue(1, (packets[a].getString(1) + ServerConnectionThread.credentials[1].toLowerCase()).hashCode()));
								enqueue(packet);						
								
								this.responseReceived = true;
								
								notify();								
							}
						}
					}
					break;
						
					// Login accepted. Per-network bytes 6, 8 and 7 mean auto-login when nonzero
					// and enabled only when equal to 2, so a byte of 1 turns auto-login on but
					// leaves the network disabled.
					case 203:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								contactsLoaded = true;
								
								MainCanvas.originNumber = packets[a].getString(1);
								MainCanvas.authenticated = packets[a].getByte(2).byteValue() != 0;													
								
								MainCanvas.msnAutoLogin = packets[a].getByte(6).byteValue() != 0;
								MainCanvas.msnEnabled = packets[a].getByte(6).byteValue() == 2;
								MainCanvas.yahooAutoLogin = packets[a].getByte(8).byteValue() != 0;
								MainCanvas.yahooEnabled = packets[a].getByte(8).byteValue() == 2;								
								MainCanvas.aimAutoLogin = packets[a].getByte(7).byteValue() != 0;
								MainCanvas.aimEnabled = packets[a].getByte(7).byteValue() == 2;								
								
								MainCanvas.pendingBody = packets[a].getString(11);
								MainCanvas.pendingTitle = packets[a].getString(12);
								MainCanvas.amountLabel = "Amount (" + MainCanvas.pendingBody + ")";
								
								if (packets[a].getString(3) != null)
								{
									MainCanvas.announcement = packets[a].getString(3);
								}					
																
								this.appState.infoDialog.showStatus("Downloading contact list...(visit www.vendor.example for mig33 tools)");				
								
								// Queues the contact list download, for which run allows 90
								// seconds instead of 60.
								sendCommand((short)400);	
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;				
						
					// Unsolicited network status. Byte 1 picks the network (2, 4 and 3 for the
					// msn, yahoo and aim flags), and byte 2 equal to 1 enables it. Any other value
					// disables the network only if it was enabled, refreshing its contacts by type
					// and showing attribute 3 in an error dialog.
					case 207:
					{
						byte protocol = packets[a].getByte(1).byteValue();							
						
						if (packets[a].getByte(2).byteValue() == 1)
						{
							if (protocol == 2)
							{
								MainCanvas.msnEnabled = true;
							}
							else if (protocol == 4)
							{
								MainCanvas.yahooEnabled = true;								
							}
							else if (protocol == 3)
							{
								MainCanvas.aimEnabled = true;								
							}
						}
						else
						{								
							if (!(MainCanvas.msnEnabled && protocol == 2) && !(MainCanvas.yahooEnabled && protocol == 4) && !(MainCanvas.aimEnabled && protocol == 3))
							{
								// This break leaves only the switch, so the loop goes on with the
								// next packet.
								break;
							}
							
							if (MainCanvas.msnEnabled && protocol == 2)
							{
								this.appState.errorDialog = new ScrollMenu(this.appState, 21, "MSN", 0);										
								this.chatList.refreshByType(1);
								MainCanvas.msnEnabled = false;					
							}
							else if (MainCanvas.yahooEnabled && protocol == 4)
							{
								this.appState.errorDialog = new ScrollMenu(this.appState, 21, "Yahoo!", 0);										
								this.chatList.refreshByType(2);								
								MainCanvas.yahooEnabled = false;								
							}
							else if (MainCanvas.aimEnabled && protocol == 3)
							{
								this.appState.errorDialog = new ScrollMenu(this.appState, 21, "AIM", 0);										
								this.chatList.refreshByType(3);								
								MainCanvas.aimEnabled = false;
							}									
							
							this.appState.errorDialog.setText(packets[a].getString(3));
							
							this.appState.uiState = 21;
						}					
					}
					break;
					
					// Forced disconnect, also synthesized by run when a reply times out. It closes
					// the connection, restores Main.state from setting 10, shows attribute 1 and
					// puts the canvas back on the display.
					case 301:
					{
						this.connected = false;
						
						this.appState.infoDialog.clear();
						
						if (this.connection != null)
						{
							this.connection.close2();
							this.connection = null;	
							Main.state = MainCanvas.readSetting(10);							
						}
						
						contactsLoaded = false;
										
						this.appState.showMessage(packets[a].getString(1), MainCanvas.pendingAction, "Error", -1, MainCanvas.currentScreen, 21);
						this.appState.screenManager.setCurrent(this.appState);
						
						this.responseReceived = true;
						
						notify();
					}
					break;
							
					// Group entry with its name in attribute 2 and its id in attribute 1. A reply
					// to 408 adds the group and completes the add. A matching reply to anything
					// else adds it only when indexOfGroup finds no entry for its count. A
					// non-matching reply adds it with the first insertItem flag set.
					case 401:
					{
						ProfileData item = new ProfileData(packets[a].getString(2), packets[a].getInt(1).intValue(), false, 0);
						
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								if (this.currentRequest != null && this.currentRequest.command == 408)
								{
									MainCanvas.currentScreen = 10;
									this.appState.uiState = 0;
									this.appState.infoDialog.clear();
									this.chatList.insertItem(item, true, false);
									this.responseReceived = true;
									notify();
									
									// continue skips the break and moves on to the next packet.
									continue;
								}
								
								if (ContactList2.indexOfGroup(item.count) == -1)
								{
									this.chatList.insertItem(item, false, false);
								}
							}
							else 
							{	
								this.chatList.insertItem(item, true, false);
							}
						}
						else 
						{	
							this.chatList.insertItem(item, true, false);
						}
					}
					break;
					
					// Contact entry, with the id from attribute 1 in field 53. The first present
					// username among attributes 12, 14, 18 and 16, in that order, also sets field
					// 69 from rank, type, status or priority respectively; the status variable
					// stops later usernames overwriting it. Missing status bytes default to "99",
					// except byte 13, which must be present whenever attribute 12 is.
					case 402:
					{
						int index;
						
						int status = 0;
						
						ProfileData item = new ProfileData(null, 99, -1, 0);
						item.setField(53, packets[a].getInt(1) + "");						
						
						if (packets[a].getInt(2) != null)
							item.setField(54, packets[a].getInt(2) + "");						
												
						if (packets[a].getString(3) != null)
							item.setField(4, packets[a].getString(3));						
												
						if (packets[a].getString(8) != null)
							item.setField(1, packets[a].getString(8));						
						
						if (packets[a].getString(12) != null)
						{
							item.setField(57, packets[a].getString(12));
							item.setField(58, packets[a].getByte(13).byteValue() + "");
							item.setField(69, item.rank + "");
							
							status = 1;
						}
						
						if (packets[a].getString(14) != null)
						{
							item.setField(59, packets[a].getString(14));
							item.setField(60, packets[a].getByte(15) != null ? packets[a].getByte(15).byteValue() + "" : "99");
							
							if (status == 0)
							{
								item.setField(69, item.type + "");
								status = 1;
							}
						}					
						
						if (packets[a].getString(18) != null)
						{
							item.setField(75, packets[a].getString(18));
							item.setField(76, packets[a].getByte(19) != null ? packets[a].getByte(19).byteValue() + "" : "99");
							
							if (status == 0)
							{
								item.setField(69, item.status + "");
								status = 1;								
							}
						}				
						
						if (packets[a].getString(16) != null)
						{
							item.setField(77, packets[a].getString(16));
							item.setField(78, packets[a].getByte(17) != null ? packets[a].getByte(17).byteValue() + "" : "99");
										
							if (status == 0)
								item.setField(69, item.priority + "");
						}
						
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								// Replies to add, update or accept finish that request here. An
								// update first removes the old selected entry, and an accept pops
								// the head of contactRequests.
								if ((this.currentRequest.command == 405 || this.currentRequest.command == 407 || this.currentRequest.command == 413))
								{
									if (this.currentRequest.command == 407)
									{
										this.chatList.removeItem(this.appState.selectedContact);
									}								
									
									if (this.currentRequest.command == 413)
									{										
										synchronized (this.appState.contactRequests)
										{
											this.appState.contactRequests.removeElementAt(0);
										}
									}
									
									this.chatList.insertItem(item, true, false);
									MainCanvas.currentScreen = 10;
									this.appState.infoDialog.clear();
									this.appState.uiState = 0;
									this.responseReceived = true;
									notify(); continue;
								}
							}
						}
						
						// Otherwise any existing contact with the same id is replaced, so a
						// repeated entry never creates a duplicate.
						if ((index = ContactList2.indexOfItem(packets[a].getInt(1).intValue())) != -1)
						{
							this.chatList.removeItem(ContactList2.getItem(index));
						}
														
						this.chatList.insertItem(item, false, false);						
					}
					break;
					
					// End of the contact list. It selects the first entry, starts login stage 0,
					// records Main.state in setting 10 the first time (while it reads -1), and
					// sets connected so run begins keep-alive polling.
					case 403:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.infoDialog.clear();
								this.appState.uiState = 0;
								this.chatList.selectIndex(0);
								this.uiController.setSelected(-1);	
								this.appState.startLogin(0);
								if (MainCanvas.readSetting(10) == -1)
									MainCanvas.writeSetting(10, Main.state);
								this.connected = true;										
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
					
					// Attributes 2, 3, 5 and 4 are passed in that order, each as -1 when absent.
					case 404:
						this.chatList.updateItem(packets[a].getInt(1).intValue(), packets[a].getByte(2) == null ? -1 : packets[a].getByte(2).byteValue(), packets[a].getByte(3) == null ? -1 : packets[a].getByte(3).byteValue(), packets[a].getByte(5) == null ? -1 : packets[a].getByte(5).byteValue(), packets[a].getByte(4) == null ? -1 : packets[a].getByte(4).byteValue());
						
						break;
										
					// Queued for the user to answer; 413 and 414 replies remove entries from the
					// front.
					case 412:
					{
						synchronized (this.appState.contactRequests)
						{
							this.appState.contactRequests.addElement(packets[a].getString(1));
						}
					}
					break;
					
					// Attribute 2 is a list in which every name ends with ";", so "ann;bob;"
					// yields ann and bob. A missing list gives an empty menu and the empty-list
					// message.
					case 416:
					{
						this.appState.infoDialog.clear();
										
						this.appState.activeScreen = new ScrollMenu(this.appState, 34, "Blocked Users", 29);							
						int index = 0;
						
						while(packets[a].getString(2) != null && index < packets[a].getString(2).length())
						{
							int next = packets[a].getString(2).indexOf(";", index);
																						
							this.appState.activeScreen.addItem(-1, packets[a].getString(2).substring(index, next), (byte)1, null, -1);
							
							index = next + 1;
						}
						
						if (this.appState.activeScreen.size() == 0)
						{
							this.appState.showMessage("Your block list is empty.", MainCanvas.pendingAction, "Error", 3, MainCanvas.currentScreen, 21);
						}
						else
						{
							this.appState.uiState = 34;
						}
						
						this.responseReceived = true;
						
						notify();
					}
					break;
					
					// Incoming message. Destination types 2 and 3 go to receiveEntry with
					// attribute 4 last and no contact id; all other types pass attribute 5 as the
					// contact id, or -1 when it is absent.
					case 500:											
					{
						if (packets[a].getByte(3).byteValue() != 3 && packets[a].getByte(3).byteValue() != 2)
						{							
							this.uiController.receiveEntry(1, packets[a].getInt(5) == null ? -1 : packets[a].getInt(5).intValue(), packets[a].getString(8), packets[a].getByte(1).byteValue(), packets[a].getString(2), packets[a].getString(2), packets[a].getByte(3).byteValue(), null);			
						}
						else
						{
							this.uiController.receiveEntry(1, -1, packets[a].getString(8), packets[a].getByte(1).byteValue(), null, packets[a].getString(2), packets[a].getByte(3).byteValue(), packets[a].getString(4));			
						}
					}
					break;
					
					// Room row with the name in attribute 1 and counts from attributes 4 and 3,
					// shown as (4/3). When the 700 request carried recent rooms, rows are parked
					// in chatRooms. Otherwise they go straight into a Chat Rooms menu, which is
					// created when the current screen is not of type 7. Rows never end the wait.
					case 701:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								if (this.currentRequest.command == 700 && this.currentRequest.getString(3) != null)
								{
									this.appState.chatRooms.addElement(packets[a]);
								}
								else
								{
									if (this.appState.activeScreen == null || this.appState.activeScreen.type != 7)
									{
										this.appState.activeScreen = new ScrollMenu(this.appState, 7, "Chat Rooms", 0);
									}

									this.appState.activeScreen.addItem(0, packets[a].getString(1), (byte)1, "(" + packets[a].getInt(4) + "/" + packets[a].getInt(3) + ")", -1);
								}
							}
						}
					}
					break;
					
					// End of the room list. In the recent-rooms case the parked rows become a menu
					// with fixed extra entries. Otherwise byte 1 is the page count and navigation
					// is appended: page 2 of 3 gets a separator, Next and Previous, while page 1
					// of 1 gets none.
					case 702:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.infoDialog.clear();
								
								if (this.currentRequest.command == 700 && this.currentRequest.getString(3) != null)
								{
									this.appState.activeScreen = new ScrollMenu(this.appState, 7, "Chat Rooms", 10);
									for (int b = 0; b < this.appState.chatRooms.size(); b++)
									{
										Packet roomlistpacket = (Packet)this.appState.chatRooms.elementAt(b);
										
										this.appState.activeScreen.addItem(0, roomlistpacket.getString(1), (byte)1, "(" + roomlistpacket.getInt(4) + "/" + roomlistpacket.getInt(3) + ")", -1);
									}
									
									this.appState.activeScreen.addItem(-1, null, (byte)1, null, -1);																					
									this.appState.activeScreen.addItem(-1, "More Rooms", (byte)1, null, 1);
									this.appState.activeScreen.addItem(-1, "Search", (byte)1, null, 2);											
									this.appState.activeScreen.addItem(-1, "Create Room", (byte)1, null, 3);	
								}
								else
								{
									if (this.appState.activeScreen != null && this.appState.activeScreen.size() != 0)
									{
										this.appState.activeScreen.title = "Chat Rooms (" + this.appState.chatRoomPage + "/" + packets[a].getByte(1).byteValue() + ")";
										
										if (this.appState.chatRoomPage < packets[a].getByte(1).byteValue() || this.appState.chatRoomPage > 1)
											this.appState.activeScreen.addItem(-1, null, (byte)1, null, -1);													

										if (this.appState.chatRoomPage < packets[a].getByte(1).byteValue())
											this.appState.activeScreen.addItem(-1, "Next", (byte)1, null, 4);											

										if (this.appState.chatRoomPage > 1)
											this.appState.activeScreen.addItem(-1, "Previous", this.appState.chatRoomPage == 1 ? (byte)2 : (byte)1, null, 5);											
									}
									else
									{
										this.appState.showMessage("No chat rooms found.", MainCanvas.pendingAction, "Error", 7, MainCanvas.currentScreen, 21);
										this.appState.repaint();
										
										this.responseReceived = true;
										
										notify();
										
										// return also skips the remaining packets and the repaint
										// at the end, which is why repaint is called just above.
										return;
									}
								}
								
								MainCanvas.currentScreen = 10;
								this.appState.uiState = 7;
																		
								if (packets[a].getString(2) != null)
								{
									// Attribute 2, when present, is shown as an info message over
									// the room menu.
									this.appState.showMessage(packets[a].getString(2), 43, "Info", this.appState.uiState, MainCanvas.currentScreen, 20);
								}
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
					
					// User list for a room or group chat. pendingAction 39 to 42 chooses which
					// menu is built; with any other value, activeScreen is left as it was and the
					// names are added to it.
					case 708:
					case 755:
					{
						this.appState.infoDialog.clear();
						
						int indexOf = 0;										
						
						if (MainCanvas.pendingAction == 39)
						{
							this.appState.activeScreen = new ScrollMenu(this.appState, 30, "Kick User", 0);
							this.appState.uiState = 30;
						}
						else if (MainCanvas.pendingAction == 40)
						{
							this.appState.activeScreen = new ScrollMenu(this.appState, 33, "List Users", 0);
							this.appState.uiState = 33;
						}
						else if (MainCanvas.pendingAction == 41)
						{
							this.appState.activeScreen = new ScrollMenu(this.appState, 31, "Private Chat", 0);
							this.appState.uiState = 31;
						}
						else if (MainCanvas.pendingAction == 42)
						{
							this.appState.activeScreen = new ScrollMenu(this.appState, 35, "Add to Contact List", 0);
							this.appState.uiState = 35;
						}										
						
						while(packets[a].getString(2) != null && indexOf < packets[a].getString(2).length())
						{
							int next = packets[a].getString(2).indexOf(";", indexOf);
							
							// Skip the own user name when adding to the contact list
							if (packets[a].getString(2).substring(indexOf, next).equals(ServerConnectionThread.credentials[0]))
							{
								// The own username is skipped only in the add-to-contacts menu.
								if (this.appState.uiState == 35)
								{
									indexOf = next + 1;
									
									continue;
								}
							}
							
							// Highlight owners
							if ((";" + packets[a].getString(3) + ";").indexOf(";" + packets[a].getString(2).substring(indexOf, next) + ";") != -1)
							{
								// Wrapping both sides in ";" matches whole names only: with owners
								// "al;bob", ";al;bob;" contains ";al;" but not ";a;".
								this.appState.activeScreen.addItem(-1, packets[a].getString(2).substring(indexOf, next), (byte)1, "(Admin)", -1);
							}
							else
							{
								this.appState.activeScreen.addItem(-1, packets[a].getString(2).substring(indexOf, next), (byte)1, null, -1);
							}

							indexOf = next + 1;
						}
						
						// An empty add-to-contacts list becomes an error message, and the private
						// chat menu gets an Enter Username entry and a separator at the top.
						if (this.appState.uiState == 35 && this.appState.activeScreen.size() == 0)
						{
							this.appState.showMessage("The chat room is empty.", MainCanvas.pendingAction, "Error", 0, MainCanvas.currentScreen, 21);
						}
						else if (this.appState.uiState == 31)
						{
							this.appState.activeScreen.insertItem(-1, 0, "Enter Username", (byte)1);
							this.appState.activeScreen.insertItem(-1, 1, null, (byte)1);											
						}
						
						this.responseReceived = true;
						
						notify();
					}
					break;
					
					// Group chat status. As the reply to a pending 751 invite, it completes that
					// request and passes no second string; otherwise both attributes are shown.
					case 750:
					{
						if (this.currentRequest != null && this.currentRequest.command == 751 && (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0))
						{
							this.appState.infoDialog.clear();
							this.uiController.setStatus(packets[a].getString(1), null);
							this.responseReceived = true;
							notify();
						}
						else
						{
							this.uiController.setStatus(packets[a].getString(1), packets[a].getString(2));
						}
						
						this.appState.uiState = 0;
					}
					break;
					
					// Balance reply: attribute 1 is kept in lastStatus and shown in the My Balance
					// form.
					case 902:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.infoDialog.clear();
								MainCanvas.lastStatus = packets[a].getString(1);
								this.appState.currentForm = new FormScreen(this.appState, "My Balance", 20, packets[a].getString(1));										
								MainCanvas.currentScreen = 20;
								this.appState.uiState = 0;
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
					
					// Stores the whole reply as imDetails, which sendProfileDetails later reads.
					// It pre-fills the setup form for the network in protocol when both that
					// network's username and password attributes are present.
					case 906:
					{
						if (this.currentRequest != null)
						{
							if (packets[a].subCommand == this.currentRequest.subCommand || packets[a].subCommand <= 0)
							{
								this.appState.imDetails = packets[a];										
																	
								if (this.appState.protocol == 85)
								{
									if (packets[a].getString(15) != null && packets[a].getString(16) != null)
									{
										this.appState.currentForm = new FormScreen(this.appState, "MSN Setup", 22, "MSN");
										this.appState.currentForm.updateCredentials(packets[a].getString(15), packets[a].getString(16));
									}
								}
								else if (this.appState.protocol == 86)
								{
									if (packets[a].getString(18) != null && packets[a].getString(19) != null)
									{
										this.appState.currentForm = new FormScreen(this.appState, "Yahoo! Setup", 22, "Yahoo!");
										this.appState.currentForm.updateCredentials(packets[a].getString(18), packets[a].getString(19));
									}
								}
								else if (this.appState.protocol == 87)
								{
									if (packets[a].getString(21) != null && packets[a].getString(22) != null)
									{
										this.appState.currentForm = new FormScreen(this.appState, "AIM Setup", 22, "AIM");
										this.appState.currentForm.updateCredentials(packets[a].getString(21), packets[a].getString(22));
									}
								}
								
								MainCanvas.currentScreen = 22;
								this.appState.uiState = 0;
								
								this.responseReceived = true;
								
								notify();
							}
						}
					}
					break;
				}
			}
		}
		else
		{
			// A null reply array is reported only when a request was waiting, and it does not set
			// responseReceived.
			if (this.currentRequest != null)
			{
				this.appState.infoDialog.clear();
				
				this.appState.showMessage("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone. " + "Unexpected response.", MainCanvas.pendingAction, "Error", this.appState.infoDialog.top, MainCanvas.currentScreen, 21);	
			}
		}
	
		// Runs after every batch so the changed state is redrawn.
		this.appState.repaint();
	}
	
	/**
	 * Shows the error text after the fixed message. Only a session that got past the login-success
	 * reply has its connection closed and Main.state restored.
	 */
	public final void handleDisconnect(String error)
	{
		this.appState.showMessage("Unexpected disconnection. Please reconnect." + error, MainCanvas.pendingAction, "Error", -1, MainCanvas.currentScreen, 21);

		if (contactsLoaded)
		{
			if (this.connection != null)
			{
				this.connection.close2();
				this.connection = null;
				Main.state = MainCanvas.readSetting(10);
			}
			contactsLoaded = false;
		}
		
		this.appState.repaint();		
	}
		
	/**
	 * Loops forever: take one request or make a keep-alive, send it, then handle the reply or wait
	 * for it. Every pass, whether it succeeds or not, advances subCommand, so each send gets a new
	 * sequence number.
	 */
	public final void run() 
	{	
		// Time of the last send, which drives the keep-alive interval.
		long lastSend = 0;
		short subCommand = 0;
		
		while (true)
		{	
			synchronized (this.pendingRequests)
		  	{
				// With an empty queue, nothing is sent until connected is true and the quiet
				// period has passed: 5 seconds when idle, 60 when online. Otherwise it waits a
				// second, or until enqueue notifies, and checks again.
				if (this.pendingRequests.isEmpty())
				{
					if (this.connected)
					{
						// Nothing queued: poll once the interval has passed
						if (System.currentTimeMillis() - lastSend > (Main.state == Main.STATE_IDLE ? 5000 : 60000))
						{
							if (Main.state == Main.STATE_IDLE)
							{
								// In the idle state currentRequest is set to null and still passed
								// to sendPacket.
								this.currentRequest = null;
							}
							else if (Main.state == Main.STATE_ONLINE)
							{
								// The online keep-alive is a bare command 2 carrying the next
								// sequence number.
								this.currentRequest = new Packet((short)2);
								// The sequence number is subCommand mod 32767 plus 1, so 0 gives 1
								// and 41 gives 42; replies carrying it are matched to this
								// request.
								this.currentRequest.subCommand = (short)((short)(subCommand % 32767) + 1);							
							}
						}
						else
						{
							try{ this.pendingRequests.wait(1000); } catch (Exception ex) {}// Wait for 1 sec								
							
							continue;
						}
					}
					else
					{
						try{ this.pendingRequests.wait(1000); } catch (Exception ex) {}// Wait for 1 sec
						
						continue;		
					}
				}
				else
				{
					this.currentRequest = (Packet)this.pendingRequests.firstElement();
					this.currentRequest.subCommand = (short)((short)(subCommand % 32767) + 1);
					
					this.pendingRequests.removeElementAt(0);
				}
		  	}	
		
			// Reset for the response
			this.responseReceived = false;
			
			try
			{
				// A failed open becomes an exception, so the catch below turns it into an error
				// reply.
				if (!ensureConnected())
				{
					throw new Exception("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone.");
				}
				
				// Holding this object's monitor means handleResponses and signalWaiter, called
				// from other threads, block until wait releases it.
				synchronized (this)
				{	
					Packet[] responses = this.connection.sendPacket(this.currentRequest);
					
					lastSend = System.currentTimeMillis();
					
					// A null result while online means the reply arrives separately. wait allows
					// 90 seconds for the contact list (400) and 60 otherwise, and a notify from a
					// handler ends it early.
					if (Main.state == Main.STATE_ONLINE && responses == null)
					{		
						try{ if (this.currentRequest.command == 400) wait(90000); else wait(60000); } 
						catch (Exception ex) {}
						
						// No handler signalled in time, so a synthetic 301 with the command number
						// appended drives the disconnect path.
						if (!this.responseReceived)
						{
							Packet packet = new Packet((short)301);
							packet.addAttribute(new TypedValue(1, "Connection to server is lost. Please reconnect." + this.currentRequest.command));
							
							try
							{
								handleResponses(new Packet[]{ packet });
							}	
							catch (Exception ex)
							{
								handleDisconnect(ex.toString());
							}
						}
					}
					else
					{
						try
						{
							// Otherwise the returned replies, which may be null when not online,
							// are handled at once on this thread; an exception from a handler goes
							// to handleDisconnect.
							handleResponses(responses);
						}
						catch (Exception ex)
						{
							handleDisconnect(ex.toString());
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure in opening or sending becomes an error reply (command 0) with the
				// message in attribute 2, so the pending request's error handling shows it.
				Packet packet = new Packet((short)0);
				packet.addAttribute(new TypedValue(2, ex.getMessage() != null ? ex.getMessage() : ex.toString()));
				
				try
				{
					handleResponses(new Packet[]{ packet });
				}	
				catch (Exception exception)
				{
					// If even that fails, the original exception's text is shown through
					// handleDisconnect.
					handleDisconnect(ex.toString());
				}
			}
			
			subCommand++;
		}
	}

	/**
	 * Clears only the credentials held in memory; the SignIn store is not touched.
	 */
	public static void cleanup() {
		credentials = new String[2];
	}
}
