/*
 * Queues outgoing gateway requests and runs them one at a time on its own thread, then sends each
 * reply to the chat canvas, contact lists and static flags. The public send methods only build a
 * Packet and append it to the pending queue. run takes the head of that queue, stamps it with a
 * sequence number in subtype, opens the connection through connect, sends it, and waits on this
 * object's monitor until handleResponses sets responded and calls notify, or until a timeout makes
 * it fake a lost-connection reply. handleResponses matches each reply to the request in flight
 * through current and its subtype, and may itself enqueue follow-up requests such as the login
 * hash or the contact list fetch. The username and password are kept in the static credentials
 * array and saved to the "SignIn" record store, and the thread must be started before anything
 * queued is sent.
 */
package app.chat;

import alerts.RecordStoreHelper;
import app.chat.com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class manages requests to the gateway as well as connecting and disconnecting.
 */
public final class ServerLink extends Thread
{
	/**
	 * Canvas whose screen state, dialogs, menus and forms handleResponses changes; also the source
	 * of imDetails for profile updates.
	 */
	private ChatCanvas appState;
	/**
	 * Created lazily by connect and set to null on failures, logout and lost connections, so every
	 * path that uses it goes through connect first to rebuild it.
	 */
	private GatewayConnection connection;
	
	private Main midlet;
	
	/**
	 * Receives incoming and failed messages and group-chat status text, and has its selection
	 * cleared after login.
	 */
	private ContactList notifier;
	/**
	 * Contact and group list that handleResponses inserts into, removes from and renames as 401,
	 * 402 and acknowledgement replies arrive.
	 */
	private ContactList2 contactList;
	
	/**
	 * Request currently in flight; set by run, read by handleResponses to match replies and to
	 * reach the original request's fields, cleared by cancelPending.
	 */
	private Packet current = null;
	
	/**
	 * Set to true by handleResponses once a reply completes the current request; run checks it
	 * after its timed wait, and false there produces a lost-connection reply.
	 */
	private boolean responded = false;
	/**
	 * Becomes true only when a 403 reply ends the contact list download; while false, run never
	 * sends keep-alive packets.
	 */
	private boolean online = false;
	/**
	 * True from a 203 login reply until the connection is dropped; handleDisconnect tears the
	 * connection down only while this is set.
	 */
	private boolean contactsLoaded = false;
	
	// A buffer for pending requests.
	private Vector pending = new Vector();			
	/**
	 * Index 0 holds the username and index 1 the password, as read back by loadCredentials; read
	 * by message, payment and login-challenge code.
	 */
	public static String[] credentials = new String[2];
	
	/** Constructor */
	public ServerLink(ChatCanvas canvas, Main midlet, ContactList2 list, ContactList notifier) 
	{
		// Only stores the collaborators; the thread is not started here, so queued packets wait
		// until the caller calls start().
		this.appState = canvas;
		this.midlet = midlet;
		this.notifier = notifier;
		this.contactList = list;
	}
	
	/** Connects to the gateway if online and not yet connected. */
	private boolean connect() 
	{
		// A new connection object is built when none exists or when, while online, the old one
		// reports isAlive() as false.
		if (this.connection == null || (Main.state == Main.STATE_ONLINE && !this.connection.isAlive())) {
			this.connection = new GatewayConnection(this);
		}
		
		// An actual socket is opened only in the online state and only when not already connected;
		// in any other state the method returns true without connecting.
		if (Main.state == Main.STATE_ONLINE 
			&& !this.connection.isConnected())
		{
			// On screen 13 the endpoint comes straight from the GatewayConnection.HOST and
			// PROTOCOL_VERSION statics, the latter used as the port part of the socket URL.
			if (ChatCanvas.currentScreen == 13)
			{
				try 
				{
					// Create a brand new connection.
					connection.connect("socket://" + GatewayConnection.HOST + ":" + GatewayConnection.PROTOCOL_VERSION);
				}
				catch (Exception e) 
				{																				
					// Dropping the connection makes the next connect build a fresh one; returning
					// false makes run throw, and that exception becomes a type 0 error reply.
					connection.disconnect();
					connection = null;
					return false;	
				}
			}
			else
			{
				// Setting 1 holds a host and setting 2 its port; both are written by the type 3
				// reply handler from the statics set below.
				String host = ChatCanvas.loadStringSetting(1);
				// With no saved host, the first built-in endpoint is tried, then the second; the
				// statics record whichever one connected so a later type 3 reply can save it.
				if(host == null){
				   try 
				   {
					   connection.connect("socket://gateway.chat.example:25");
					   
					   // Save Server
					   GatewayConnection.HOST = "gateway.chat.example";
					   GatewayConnection.PROTOCOL_VERSION = "25";
					}
				    catch (Exception e) 
					{				
					   // The failed object is discarded and a fresh one is built for the second
					   // attempt, since the old one has already been disconnected.
					   connection.disconnect();
					   connection = null;
									
					   connection = new GatewayConnection(this);
					   try 
					   {
					       connection.connect("socket://gateway.chat.example:9119");
					       
					       // Save Server
						   GatewayConnection.HOST = "gateway.chat.example";
						   GatewayConnection.PROTOCOL_VERSION = "9119";
					    }
					    catch (Exception e2) 
						{				
						   // If both built-in endpoints fail, the state is switched to offline and
						   // an unconnected object is left in place; this path still returns true,
						   // so run reports no connection error here.
						   connection.disconnect();							
						   Main.state = Main.STATE_OFFLINE;																						
						   connection = new GatewayConnection(this);
						}
					}					
				
				}else{
					try 
					{
						// Create a brand new connection.
						connection.connect("socket://" + host + ":" + ChatCanvas.loadStringSetting(2));
						// The saved endpoint is copied into the statics only after the connect
						// call returns without throwing.
						GatewayConnection.HOST = host;
						GatewayConnection.PROTOCOL_VERSION = ChatCanvas.loadStringSetting(2);
						} 
					catch (Exception e) 
					{																				
						// A failure on the saved endpoint is reported like the screen 13 case: the
						// connection is cleared and false is returned.
						connection.disconnect();
						connection = null;
						return false;	
					}
				}
			}			
		}
		// True means already connected, newly connected, not in the online state, or both built-in
		// endpoints failed as described above.
		return true;
	}
	
	/** Call this to request the server to send a particular message */
	private void enqueue(Packet req) 
	{	
		// Synchronize to prevent multi-threading problems as there are two
		// threads communicating with each other.
		synchronized(pending) 
		{		
			// Requests are sent first in, first out; notify wakes run from its one-second wait on
			// the same vector so the request goes out at once.
			pending.addElement(req);	
			pending.notify();
		}
	}
	
	/**
	 * Reads record 1 of the "SignIn" store as two writeUTF strings, username then password, as
	 * saveCredentials writes them. The array is replaced first, so any failure (no store, no
	 * record, short data) leaves both entries null and returns false.
	 */
	public static boolean loadCredentials()
	{
		RecordStore store = null;
		credentials = new String[2];
		try 
		{		
			// The false argument opens the store without creating it, so a first run with no saved
			// sign-in throws and returns false.
			store = RecordStoreHelper.openStore("SignIn", false, -24, 1);		
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			
			ServerLink.credentials[0] = dis.readUTF();
			ServerLink.credentials[1] = dis.readUTF();
			
			dis.close();			
		}
		catch (Exception e) {return false;}		
		finally {ChatCanvas.closeStore(store);}
		
		// readUTF never returns null, so once both reads succeed this check passes and the method
		// returns true.
		if (ServerLink.credentials[0]!=null && ServerLink.credentials[1]!=null)
		{
		   return true;
		}
		return false;
	}
	
	/**
	 * Replaces the saved sign-in with a single record. Every exception is swallowed, so a failed
	 * save leaves no error visible and the next loadCredentials decides what is known.
	 */
	private static void saveCredentials(String username, String password)
	{
		RecordStore store = null;	
		try 
		{
			// The store is deleted first so that the new record gets id 1, the id loadCredentials
			// reads; a missing store throws here and is ignored.
			RecordStoreHelper.deleteStore("SignIn", -24, 1);				
		}
		catch (RecordStoreException e) {}		
		try 
		{
		
			store = RecordStoreHelper.openStore("SignIn", true, -24, 1);		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);						
			dos.writeUTF(username);			
			dos.writeUTF(password);
			dos.close();
			byte[] raw = baos.toByteArray();
			// On a newly created store the first addRecord returns record id 1, matching
			// loadCredentials.
			store.addRecord(raw, 0, raw.length);
		}
		catch (Exception e) {
		}
		finally
		{
		   ChatCanvas.closeStore(store);
		}
	}
	
	// Sends messages to the server
	public final void sendCommand(short type, String param) 
	{
		 // General form of a one-field request: the given type with the string in field 1.
		 Packet c = new Packet(type);
		 c.addField(new TypedValue(1, param));				
		 enqueue(c);
	}

	public final void sendForgotDetails(String mobileNumber) 
	{
		 // The mobile number goes in field 2; a matching success reply for type 904 moves to
		 // screen 15.
		 Packet c = new Packet((short)904);
		 c.addField(new TypedValue(2, mobileNumber));														
		 enqueue(c);
	}
	
	public final void sendBlockUser(String username, boolean block) 
	{
		// Field 2 carries 2 to block and 1 to unblock; the success reply for 417 only resets
		// screenState.
		Packet c = new Packet((short)417);		
		c.addField(new TypedValue(1, username));
		c.addField(new TypedValue(2, block ? (byte)2 : (byte)1));
	
		enqueue(c);
	}
	
	public final void sendRoomAction(String username, String roomName) {
		// The room name goes in field 1 and the user in field 2, the reverse of the parameter
		// order.
		Packet c = new Packet((short)706);
		c.addField(new TypedValue(1, roomName));
		c.addField(new TypedValue(2, username));		
		this.enqueue(c);
	}
	

	public final void sendGroupChatInvite(String partner, String invitee, String groupChatId) {
		// Without a group chat id a 751 packet names the partner; with one a 752 packet names the
		// group chat. The invitee always goes in field 2, and only the 751 case is treated as
		// answered by a 750 reply.
		Packet p;
		if (groupChatId == null)
		{
			p = new Packet((short)751);
			p.addField(new TypedValue(1, partner));
		}
		else
		{
			p = new Packet((short)752);
			p.addField(new TypedValue(1, groupChatId));
		}
		p.addField(new TypedValue(2, invitee));
		
		this.enqueue(p);
	}

	/** Logs in to the gateway. */
	public final void sendLogin(String username, String password) 
	{
		// Saving and then reloading fills credentials[1], which the 201 challenge handler needs to
		// hash the password for the 202 reply.
		saveCredentials(username, password);
		loadCredentials();	
		
		Packet c = new Packet((short)200);
		 		
		// Fields 1 and 2 are fixed values; field 3 carries the app version, field 5 the username,
		// fields 7 and 8 client and device text, field 9 a fixed int.
		c.addField(new TypedValue(1, (short)1));
		c.addField(new TypedValue(2, (byte)1));
		// The version is encoded as major * 100 + minor: "2.15" gives 200 + 15 = 215, and "2.1"
		// gives 201. A version with no dot makes substring(0, -1) throw, and a non-numeric part
		// makes parseInt throw, both in the caller's thread before anything is queued.
		int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100;
		version = version + Integer.parseInt(Main.version.substring(Main.version.indexOf(".")+1, Main.version.length()));
		c.addField(new TypedValue(3, (short)version));			
		c.addField(new TypedValue(5, username));					
		c.addField(new TypedValue(7, "J2MEv" + Main.version + " MIDP-1.0"));
		
		String platform = null;
		try 
		{
			// The property can be missing or throw on some devices; either way "Unknown" is sent.
			platform = System.getProperty("microedition.platform");
		}
		catch (Exception e){}
		
		c.addField(new TypedValue(8, (platform!=null) ? platform : "Unknown"));
		c.addField(new TypedValue(9, 1));
		enqueue(c);
	}
	
	public final void sendCallRequest(String source, String destination, int mode) 
	{
		// Mode goes in field 4 as a byte; a success reply with mode 1 makes handleResponses open a
		// confirmation dialog instead of a plain success message.
		Packet p = new Packet((short)800);
		p.addField(new TypedValue(1, source));
		p.addField(new TypedValue(2, destination));
		p.addField(new TypedValue(4, (byte)mode));
		
		enqueue(p);
	}	

	public final void sendProfileUpdate() 	{
		// Copies each non-null string field of appState.imDetails (the packet stored from a 906
		// reply) into the same field number; imDetails must already be set, or the first getString
		// call throws NullPointerException. The 907 success handler later checks fields 15, 18 and
		// 21 of this packet.
		Packet c = new Packet((short)907);
		if (appState.imDetails.getString(1) != null) {
			c.addField(new TypedValue(1, appState.imDetails.getString(1)));
		}
		if (appState.imDetails.getString(12) != null) {
			c.addField(new TypedValue(12, appState.imDetails.getString(12)));
		}
		if (appState.imDetails.getString(15) != null) {
			c.addField(new TypedValue(15, appState.imDetails.getString(15)));
		}
		if (appState.imDetails.getString(16) != null) {
			c.addField(new TypedValue(16, appState.imDetails.getString(16)));
		}
		if (appState.imDetails.getString(18) != null) {
			c.addField(new TypedValue(18, appState.imDetails.getString(18)));
		}
		if (appState.imDetails.getString(19) != null) {
			c.addField(new TypedValue(19, appState.imDetails.getString(19)));
		}
		if (appState.imDetails.getString(21) != null) {
			c.addField(new TypedValue(21, appState.imDetails.getString(21)));
		}
		if (appState.imDetails.getString(22) != null) {
			c.addField(new TypedValue(22, appState.imDetails.getString(22)));
		}

		enqueue(c);
	}	

	public final void sendImCommand(short command, int network, int status, boolean showOffline) 	{
		Packet c = new Packet(command);
		c.addField(new TypedValue(1, (byte)network));
		// Only command 206 carries a status byte and a show-offline flag (1 or 0); every other
		// command sends just the network byte.
		if (command == 206) 
		{
			c.addField(new TypedValue(2, (byte)status));
			c.addField(new TypedValue(3, showOffline ? (byte)1 : (byte)0));
		}

		enqueue(c);
	}

	// Searches for chat rooms on the server
	public final void sendRoomSearch(String text, int category, String country)
	{
		// Clearing the menu makes the 701 handler build a fresh room list instead of adding to an
		// old one.
		appState.currentMenu=null;
		Packet open = new Packet((short)700);	
		
		// Absent criteria are left out, with -1 meaning no category. Setting a country changes how
		// replies are handled: 701 rows are buffered in chatRooms and shown only when the closing
		// 702 arrives.
		if (text!=null)
		{
			open.addField(new TypedValue(1, text));
		}
		if (category!=-1)
		{
			open.addField(new TypedValue(2, (byte)category));
		}
		if (country!=null)
		{
			open.addField(new TypedValue(3, country));
		}		
		enqueue(open);		
	}	
	
	// Joins a chat room on the server
	public final void sendAcceptContactRequest(String username, boolean addContact, boolean shareMobile, int groupId) 
	{
		// Builds a 413 contact-request answer; a matching 1 or 402 reply removes the oldest entry
		// from appState.contactRequests, so the answered request is assumed to be the head of that
		// vector.
		Packet join = new Packet((short)413);		
		join.addField(new TypedValue(1, username));	
		
		join.addField(new TypedValue(2, addContact ? (byte)1 : (byte)0));		
		join.addField(new TypedValue(3, groupId));
		join.addField(new TypedValue(4, shareMobile ? (byte)1 : (byte)0));		
		enqueue(join);
				
	}	
	
	public final void sendRegistration(String username, String password, String mobileNumber) 
	{
		 // Field 1 is a fixed byte; on success the handler saves fields 2 and 3 of this packet as
		 // the stored sign-in.
		 Packet c = new Packet((short)100);
		 c.addField(new TypedValue(1, (byte)1));
		 c.addField(new TypedValue(2, username));
		 c.addField(new TypedValue(3, password));
		 c.addField(new TypedValue(4, mobileNumber));		 
		 
		 enqueue(c);
	}	

	public final void sendHelpRequest(int topic) 
	{
		 // The topic in field 1 picks the help form title and screen when the type 6 reply
		 // arrives; topics 1 to 6, 16 and 17 are handled.
		 Packet c = new Packet((short)7);
		 c.addField(new TypedValue(1, topic));
		 
		 enqueue(c);		 
	}
	 
	// Sends an operational command
	public final void sendOp(short type) {		
		// A bare packet of the given type with no fields; type 300 sent this way makes any later
		// handleResponses call quit the midlet.
		enqueue(new Packet(type));
	}
	
	/** Sends a message to a friend */ 
	public final void sendMessageTo(short type, String to, String message, int category)
	{
		// The sender in field 2 is credentials[0], so it is null unless credentials were loaded.
		// If this fails, the type 0 handler reads fields 1, 3, 4 and 5 of this packet to route the
		// error to the notifier.
		Packet c = new Packet((short)500);		
		c.addField(new TypedValue(1, (byte)type));			
		
		c.addField(new TypedValue(2, credentials[0]));
		c.addField(new TypedValue(3, (byte)category));		
		c.addField(new TypedValue(4, to));		
		c.addField(new TypedValue(6, (short)1));
		c.addField(new TypedValue(8, message));		
		
		enqueue(c);
	}
	
	/** Sends a chat message */ 
	public final void sendChatMessage(short type, String to, int position, String message)
	{
		Packet c = new Packet((short)500);		
		c.addField(new TypedValue(1, (byte)type));			
		
		// Type 2 messages carry the origin number, all others the logged in username.
		c.addField(new TypedValue(2, type == 2 ? ChatCanvas.originNumber : credentials[0]));
		
		c.addField(new TypedValue(3, (byte)1));		
		c.addField(new TypedValue(4, to));
		// The position is added only when not -1; a failed send that carries it reports the error
		// against that position.
		if (position!=-1)
		{
		   c.addField(new TypedValue(5, position));
		}
		c.addField(new TypedValue(6, (short)1));
		c.addField(new TypedValue(8, message));		
		
		enqueue(c);
	}	

	public final void sendPresence(int status) {
		// A matching success reply moves to screen 10 and restores screenState from the progress
		// dialog's menuId.
		Packet r = new Packet((short)600);
		r.addField(new TypedValue(1, (byte)status));
		enqueue(r);
	}	

	public final void sendOpWithValue(short type, int value) 
	{
		// Generic request with one int in field 1.
		Packet r = new Packet(type);
		r.addField(new TypedValue(1, value));
		enqueue(r);
		
	}	

	public final void sendAddGroup(String name) 
	{
		// Only the name is sent, in field 2; the 401 reply that answers a 408 request inserts the
		// new group and releases run.
		Packet r = new Packet((short)408);
		r.addField(new TypedValue(2, name));
		
		enqueue(r);
	}
	
	public final void sendGroupUpdate(String name, int groupId) 
	{
		Packet r = new Packet((short)410);
		// Field 1 is the group id and field 2 the new name; a successful 410 renames the list item
		// to field 2.
		r.addField(new TypedValue(1, groupId));		
		r.addField(new TypedValue(2, name));
		enqueue(r);
	}
	
	public final void sendMoveContact(int contactId, int groupId) {
		// The 411 success handler reads the group id back from field 2 to re-file the selected
		// contact and uses field 1 to reselect it if removal fails.
		Packet r = new Packet((short)411);		
		r.addField(new TypedValue(1, contactId));
		r.addField(new TypedValue(2, groupId));		
		
		enqueue(r); 
	}
	
	public final void requestBlockList() {
		Packet r = new Packet((short)415);		
		// The 416 reply to this request builds the blocked users menu.
		r.addField(new TypedValue(1, (byte)2));
		enqueue(r); 
	}
	
	public final void sendAddContact(String displayName, String mobileNumber, String username, String aimUsername, String msnUsername, String yahooUsername, int groupId, boolean shareMobile) 
	{		
		// Each identity field is sent only when given, and groupId -1 means no group. The share
		// flag in field 24 goes only with a username. A matching 402 reply to a 405 request
		// inserts the new contact.
		Packet c = new Packet((short)405);
		if (groupId!=-1)
		{
			c.addField(new TypedValue(2, groupId));
		}
		if (displayName != null) 
		{	
			c.addField(new TypedValue(3, displayName));			
		}
		if (username != null)
		{
			c.addField(new TypedValue(12, username));			
			c.addField(new TypedValue(24, shareMobile ? (byte)1 : (byte)0));
		}
		if (msnUsername != null)
		{
			c.addField(new TypedValue(14, msnUsername));			
		}
		if (aimUsername!=null)
		{
			c.addField(new TypedValue(16, aimUsername));									
		}
		if (yahooUsername!=null)
		{
			c.addField(new TypedValue(18, yahooUsername));		
		}
		if (mobileNumber!=null)
		{
			c.addField(new TypedValue(8, mobileNumber));		
		}
		
		enqueue(c);
	}
	
	public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnUsername, String yahooUsername, String aimUsername, int contactId, int groupId) 
	{		
		// contactId and groupId are always sent, the group id added last even though it is field
		// 2. A matching 402 reply to 407 removes the selected contact before inserting the updated
		// one.
		Packet c = new Packet((short)407);		
		c.addField(new TypedValue(1, contactId));
		
		if (displayName!=null)
		{
		   c.addField(new TypedValue(3, displayName));
		}
		if (mobileNumber!=null)
		{
			c.addField(new TypedValue(8, mobileNumber));
		}
		if (username!=null)
		{
			c.addField(new TypedValue(12, username));
		}
		if (msnUsername!=null)
		{
			c.addField(new TypedValue(14, msnUsername));
		}
		if (aimUsername!=null)
		{
			c.addField(new TypedValue(16, aimUsername));
		}
		if (yahooUsername!=null)
		{
			c.addField(new TypedValue(18, yahooUsername));
		}
		c.addField(new TypedValue(2, groupId));		
		enqueue(c);
	}
	
	// Sends payment information to the server
	public final void sendPaymentInfo(int method, String nameOnCard, String cardNumber, String amount, String type, String address, String city, String machinePin) 
	{
		// Field 1 is credentials[0] and field 2 the method. Method 3 parses type and amount with
		// Integer.parseInt, so non-numeric input throws in the caller before enqueue; method 4
		// adds field 8 with a null string; method 5 sends the pin in field 9; other methods send
		// fields 1 and 2 only.
		Packet p = new Packet((short)903);	
		p.addField(new TypedValue(1, credentials[0]));
		
		p.addField(new TypedValue(2, (byte)method));
		
		if (method == 3) 
		{
			p.addField(new TypedValue(4, nameOnCard));
			p.addField(new TypedValue(5, Integer.parseInt(type)));
			p.addField(new TypedValue(6, cardNumber));
			p.addField(new TypedValue(7, address));
			p.addField(new TypedValue(10, Integer.parseInt(amount)));
		} 
		else if (method == 4) 
		{
			p.addField(new TypedValue(8, (String)null));
		} 
		else if (method == 5) 
		{
			p.addField(new TypedValue(9, machinePin));
		}					
		
		this.enqueue(p);
	}
	
	// Sends purchase request to the server
	public final void sendCreditTransfer(String username, int amount, int confirmFlag) 
	{
		// A confirmFlag of 1 makes the 909 success handler show a confirmation dialog with the
		// reply text; any other value shows a success dialog.
		Packet p = new Packet((short)909);
		p.addField(new TypedValue(1, username));
		p.addField(new TypedValue(2, amount));
		p.addField(new TypedValue(3, (byte)confirmFlag));
		this.enqueue(p);
	}
	
	public final void sendInvite(String mobileNumber, String name)
	{
	   // A matching success reply shows a success dialog with reply field 1.
	   Packet p = new Packet((short)900);
	   p.addField(new TypedValue(1,mobileNumber));
	   p.addField(new TypedValue(2,name));
		
	   this.enqueue(p);
	}
	
	public final void sendPasswordChange(String oldP, String newP)
	{
	   // On success the handler saves the new password from field 2 under the current username.
	   Packet p = new Packet((short)908);
	   p.addField(new TypedValue(1,oldP));
	   p.addField(new TypedValue(2,newP));
	   
	   this.enqueue(p);		
	}
	
	/** When the user cancels the last action, this is called. */
	public synchronized final void cancelPending()
	{
		// Setting responded and notifying ends run's timed wait without a timeout reply; clearing
		// current makes later replies for that request fail the p != null checks and leaves them
		// unmatched.
		this.responded = true;
		notify();
		this.current = null;
	}	
	
	/** The thread blocks waiting for responses so that event doesn't block anything AND
	    so that the user can only make one request at a time. */
	public synchronized final void handleResponses(Packet[] response) 
	{
		// Holds this object's monitor, the same one run holds while sending and waits on, so the
		// notify calls below are what end run's wait. current is read once so one batch is matched
		// against one request.
		Packet p = current;
		
		if (p!=null)
		{
			// While a type 300 request is in flight, any call disconnects, marks it answered and
			// quits the midlet before the replies are read.
			if (p.msgType == 300)
			{
				this.online = false;
				this.connection.disconnect();
				this.responded = true;
				this.midlet.quit();
				return;
			}
		}
		
		if (response != null) 
		{												
			// One batch may hold several replies; each is handled in turn by msgType, and only the
			// cases that complete the current request set responded.
			for (int i=0; i<response.length; i++) 
			{ 
				switch(response[i].msgType) 
				{
					// Error reply with its text in field 2; it is applied only if a request is in
					// flight, and the reaction depends on that request's type.
					case 0: 
					{
						// When the action is not successful, put the user in an error state for that specific command.
						if (p != null) 
						{
							appState.progressDialog.stop();
							switch (p.msgType) 
							{
								// A failed 200 login drops the connection and restores Main.state
								// from saved setting 10 before showing the error.
								case 200:
									online = false;
									if (connection != null) 
									{
										connection.disconnect();
										connection = null;
										Main.state = ChatCanvas.loadSetting(10);
									}
									appState.showDialog(response[i].getString(2), ChatCanvas.inputMode, "Error", appState.progressDialog.menuId, ChatCanvas.currentScreen, 21);
									contactsLoaded = false;
									break;
								case 300:
									this.midlet.quit();
									break;
								case 500:	
									// A failed 500 message is routed by its own field 1 type. For
									// types 1, 4, 5 and 6: with a position in field 5 the error is
									// tied to that position; with field 3 above 1 it goes in with
									// that category and field 4 as the last argument; otherwise it
									// goes in with field 4 as the fifth argument and category 1.
									switch ((short)p.getByte(1).byteValue())
									{
										case 1:
										case 4:
										case 5:
										case 6:
												if (p.getInt(5)!=null)																						
												{
													notifier.addMessage(2, p.getInt(5).intValue(), response[i].getString(2), p.getByte(1).byteValue(), p.getString(4).toString(), "Error", 1, null);
													break;
												}
												if (p.getByte(3)!=null && p.getByte(3).byteValue()>1)
												{
													notifier.addMessage(2, -1, response[i].getString(2), p.getByte(1).byteValue(), null, "Error", p.getByte(3).byteValue(), p.getString(4));       	
													break;
												}													
												notifier.addMessage(2, -1, response[i].getString(2), p.getByte(1).byteValue(), p.getString(4).toString(), "Error", 1, null);  
												break;		
										// Type 2 message failures are shown as a dialog, not added
										// to the notifier.
										case 2:
											appState.showDialog(response[i].getString(2), ChatCanvas.inputMode, "Error", appState.progressDialog.menuId, ChatCanvas.currentScreen, 21);
											break;
										default:
											break;
									}	
									break;

								default: 
								{
									appState.showDialog(response[i].getString(2), ChatCanvas.inputMode, "Error", appState.progressDialog.menuId, ChatCanvas.currentScreen, 21);	
									break;
								}
							}
							
							// It's important to unlock the thread.
							responded = true;
							notify();							
						}
						break;
					}
					case 1: 
					{
						// When the acknowledgement is successful, advance to the next screen.						
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0)) 
						{
							appState.progressDialog.stop();
							switch (p.msgType) 
							{
								case 100: 
								{									
									// Registration success stores the username and password sent
									// in fields 2 and 3 of the 100 request and reloads them.
									saveCredentials(p.getString(2), p.getString(3));	
									loadCredentials();
									appState.showDialog(response[i].getString(1), 12, "Success", 0, 15, 20);
									break;
								}
								case 204:
									ChatCanvas.authenticated = true;
									appState.showDialog(response[i].getString(1), 18, "Success", 0, 10, 20);
									break;
								case 205:
									appState.screenState = 0;
									ChatCanvas.currentScreen = 41;
									// The number sent in field 1 of the 205 request becomes
									// originNumber.
									ChatCanvas.originNumber = p.getString(1);
									break;
								case 206:
									// While loginState is 1, each network success moves imNetwork
									// on (85 to 86 to 87 to 88) and calls connect again, so the
									// networks are brought up in turn; at 88 nothing matches and
									// the chain stops. Outside that state the success only marks
									// the network available and returns to screen 10.
									if (appState.loginState == 1)
									{
										if (appState.imNetwork == 85)
										{
											ChatCanvas.msnChatAvailable = true;
											appState.imNetwork = 86;
											appState.connect();
											break;
										}
										if (appState.imNetwork == 86)
										{
											ChatCanvas.yahooChatAvailable = true;
											appState.imNetwork = 87;
											appState.connect();
											break;
										}
										if (appState.imNetwork == 87)
										{
											ChatCanvas.aimChatAvailable = true;
											appState.imNetwork = 88;
											appState.connect();
										}
										break;
									}
									ChatCanvas.currentScreen = 10;
									appState.screenState = 0;
									if (appState.imNetwork == 85)
									{
										ChatCanvas.msnChatAvailable = true;
										break;
									}
									if (appState.imNetwork == 86)
									{
										ChatCanvas.yahooChatAvailable = true;
										break;
									}
									if (appState.imNetwork == 87)
									{
										ChatCanvas.aimChatAvailable = true;
									}
									break;
								case 302:
									ChatCanvas.currentScreen = 10;
									appState.screenState = 24;
									appState.showSignInMenu();
									break;
								case 405:
									appState.screenState = 0;
									ChatCanvas.currentScreen = 10;
									break;
								case 406:
								case 409:
								case 410:
								case 413:
								case 414:
									// These acknowledgements share the screen reset; each type
									// does its own list change first.
									if (p.msgType == 406)
									{
										contactList.removeItem(appState.selectedContact);
									}
									else if (p.msgType == 409)
									{
										contactList.removeItem(appState.selectedGroup);
									}
									else if (p.msgType == 410)
									{
										contactList.renameItem(p.getString(2));
									}
									else if (p.msgType == 413 || p.msgType == 414)
									{
										// The oldest pending contact request is dropped; on an
										// empty vector removeElementAt throws, and run turns that
										// into handleDisconnect.
										synchronized (appState.contactRequests)
										{
											appState.contactRequests.removeElementAt(0);
										}
									}
									ChatCanvas.currentScreen = 10;
									appState.screenState = 0;
									break;
								case 411:
								{
									// Field 2 of the 411 request is the new group id and field 1
									// the contact id. The moved contact gets property 54 set to
									// the group and is reinserted; if removal fails, the contact
									// is reselected by id instead.
									int newId = p.getInt(2).intValue();
									int oldId = p.getInt(1).intValue();
									Contact selected = appState.selectedContact;
									if (contactList.removeItem(appState.selectedContact))
									{
										selected.setProperty(54, new StringBuffer().append(newId).toString());
										contactList.insertItem(selected, true, false);
									}
									else
									{
										contactList.selectIndex(ContactList2.indexOfContact(oldId));
									}
									appState.screenState = 0;
									break;
								}
								case 417:
								case 703:
								case 705:
								case 706:
								case 752:
									appState.screenState = 0;
									// Of this group only 703 and 705 go further: they keep screen
									// 10 or 6, otherwise switch to 10, and record field 1 of the
									// request as a recent entry.
									if (p.msgType != 703 && p.msgType != 705)
									{
										break;
									}
									if (ChatCanvas.currentScreen != 10 && ChatCanvas.currentScreen != 6)
									{
										ChatCanvas.currentScreen = 10;
									}
									ChatCanvas.addRecentEntry(p.getString(1));
									break;
								case 500:
									// Only a type 2 message success resets screenState; other
									// message types leave the screen as it is.
									if ((short)p.getByte(1).byteValue() == 2)
									{
										appState.screenState = 0;
									}
									break;
								case 600:
									ChatCanvas.currentScreen = 10;
									appState.screenState = appState.progressDialog.menuId;
									break;
								case 704:
								case 753:
									appState.screenState = 0;
									notifier.removeSelected();
									break;
								case 800:
									// A call request with mode 1 saves both numbers, sets
									// inputMode 29 and shows the reply text in a confirmation
									// menu; other modes show a success dialog.
									if (p.getByte(4).byteValue() == 1)
									{
										ChatCanvas.recipientNumber = p.getString(1);
										ChatCanvas.callerNumber = p.getString(2);
										ChatCanvas.inputMode = 29;
										appState.confirmDialog = new ListMenu(appState, 22, "Confirm", 0);
										appState.confirmDialog.wrapText(response[i].getString(1));
										appState.screenState = 22;
										break;
									}
									appState.showDialog(response[i].getString(1), 16, "Success", 0, 10, 20);
									break;
								case 900:
									appState.showDialog(response[i].getString(1), 16, "Success", 0, 10, 20);
									break;
								case 903:
									appState.showDialog(response[i].getString(1), 44, "Success", 0, 10, 20);
									break;
								case 904:
									appState.screenState = 0;
									ChatCanvas.currentScreen = 15;
									break;
								case 907:
									// At loginState 0, defaults are enabled for each network whose
									// credential field (15, 18, 21) was sent, then login advances
									// to step 3. At state 3, the default for the current imNetwork
									// is turned off and the state moves to 4. Otherwise defaults
									// are enabled as in state 0 and the state moves to 4 on screen
									// 10.
									if (appState.loginState == 0)
									{
										if (p.getString(15) != null)
										{
											ChatCanvas.msnDefaultEnabled = true;
										}
										if (p.getString(18) != null)
										{
											ChatCanvas.yahooDefaultEnabled = true;
										}
										if (p.getString(21) != null)
										{
											ChatCanvas.aimDefaultEnabled = true;
										}
										appState.advanceLogin(3);
										break;
									}
									if (appState.loginState == 3)
									{
										if (appState.imNetwork == 85)
										{
											ChatCanvas.msnDefaultEnabled = false;
										}
										if (appState.imNetwork == 86)
										{
											ChatCanvas.yahooDefaultEnabled = false;
										}
										if (appState.imNetwork == 87)
										{
											ChatCanvas.aimDefaultEnabled = false;
										}
										appState.loginState = 4;
										appState.showSignInMenu();
										break;
									}
									if (p.getString(15) != null)
									{
										ChatCanvas.msnDefaultEnabled = true;
									}
									if (p.getString(18) != null)
									{
										ChatCanvas.yahooDefaultEnabled = true;
									}
									if (p.getString(21) != null)
									{
										ChatCanvas.aimDefaultEnabled = true;
									}
									appState.loginState = 4;
									ChatCanvas.currentScreen = 10;
									appState.showSignInMenu();
									break;
								case 908: 
								{                             									
									appState.showDialog("Your password has been changed.", 34, "Success", 26, 10, 20);									
									// The new password comes from field 2 of the 908 request and
									// is saved under the current username, then read back into
									// credentials.
									saveCredentials(credentials[0], p.getString(2));
									loadCredentials();
									break;
								}
								case 909:
									// Field 3 of the 909 request holds the confirm flag from
									// sendCreditTransfer.
									if (p.getByte(3).byteValue() == 1)
									{
										appState.confirmDialog = new ListMenu(appState, 22, "Confirm", 0);
										appState.confirmDialog.wrapText(response[i].getString(1));
										appState.screenState = 22;
										break;
									}
									ChatCanvas.inputMode = 26;
									appState.showDialog(response[i].getString(1), 26, "Success", 0, 10, 20);
									break;
								default:
									break;
							}
							
							// Releases run so the next queued request can go out.
							responded = true;									
							notify();
						}
						break;
					}
					// On screens 42 and 13 this reply saves the state and the endpoint statics to
					// settings 10, 1 and 2, the ones connect reads later, then drops the
					// connection and moves to screen 15 or 43.
					case 3:
					{
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							if (ChatCanvas.currentScreen == 42 || ChatCanvas.currentScreen == 13)
							{
								appState.progressDialog.stop();
								appState.screenState = 0;
								ChatCanvas.saveSetting(10, Main.state);
								ChatCanvas.saveStringSetting(1, GatewayConnection.HOST);
								ChatCanvas.saveStringSetting(2, GatewayConnection.PROTOCOL_VERSION);
								ChatCanvas.currentScreen = ChatCanvas.connectionTypeChosen ? 15 : 43;
								connection.disconnect();
								connection = null;
							}
							responded = true;
							notify();
						}
						break;
					}
					// Stored whether or not any request is in flight; it does not count as
					// completing the current request.
					case 5:
						ChatCanvas.pendingInfoMessage = response[i].getString(2);
						break;
					// The topic from field 1 of the 7 request picks the form title and screen. An
					// unlisted topic breaks out of the labeled block, leaving currentScreen
					// unchanged, but the request is still marked as answered.
					case 6:
					{
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							appState.progressDialog.stop();
							helpBlock:
							{
								int screen;
								if (p.getInt(1).intValue() == 1)
								{
									appState.infoForm = new FormView(appState, "Search room Help", 35, response[i].getString(1));
									screen = 35;
								}
								else if (p.getInt(1).intValue() == 2)
								{
									appState.infoForm = new FormView(appState, "Create Room Help?", 12, response[i].getString(1));
									screen = 12;
								}
								else if (p.getInt(1).intValue() == 3)
								{
									appState.infoForm = new FormView(appState, "Credit Card Help?", 26, response[i].getString(1));
									screen = 26;
								}
								else if (p.getInt(1).intValue() == 4)
								{
									appState.infoForm = new FormView(appState, "Make Call Help?", 18, response[i].getString(1));
									screen = 18;
								}
								else if (p.getInt(1).intValue() == 5)
								{
									appState.infoForm = new FormView(appState, "Registration Help?", 36, response[i].getString(1));
									screen = 36;
								}
								else if (p.getInt(1).intValue() == 6)
								{
									appState.infoForm = new FormView(appState, "Voucher/Prepaid Card Help?", 28, response[i].getString(1));
									screen = 28;
								}
								else if (p.getInt(1).intValue() == 16)
								{
									appState.infoForm = new FormView(appState, "Send Money Help?", 37, response[i].getString(1));
									screen = 37;
								}
								else
								{
									if (p.getInt(1).intValue() != 17)
									{
										break helpBlock;
									}
									appState.infoForm = new FormView(appState, "Transfer credit Help?", 39, response[i].getString(1));
									screen = 39;
								}
								ChatCanvas.currentScreen = screen;
							}
							appState.screenState = 0;
							responded = true;
							notify();
						}
						break;
					}
					// Login challenge: field 2 becomes the servlet path, and a 202 reply is queued
					// whose field 1 is the hashCode of the nonce in field 1 followed by the
					// lowercased password. Example: nonce "ab" and password "Pw" give
					// "abpw".hashCode(). credentials[1] must be set, as sendLogin ensures, or
					// toLowerCase throws.
					case 201: 
					{
						if (p!= null && (response[i].subtype == p.subtype || response[i].subtype <= 0)) 
						{
							GatewayConnection.servletPath = response[i].getString(2);
							
							appState.progressDialog.setText("Logging in...(visit www.tools.example for more tools)");
							
							String password = credentials[1].toLowerCase();
							String nonce = response[i].getString(1);							
							Packet ack = new Packet((short)202);
						    ack.addField(new TypedValue(1, (nonce + password).hashCode()));
						    
							enqueue(ack);
							responded = true;
							notify();	
						}
						break;							
					}
					// Login success: field 1 is the origin number and field 2 the authenticated
					// flag. For fields 6, 8 and 7, a nonzero value enables that network's default
					// and the value 2 also marks it available.
					case 203:
					{
						// Successfully logged in	
						if (p!=null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							contactsLoaded = true;
							ChatCanvas.originNumber = response[i].getString(1);
							ChatCanvas.authenticated = (response[i].getByte(2).byteValue() != 0);
							// Save the network status
							ChatCanvas.msnDefaultEnabled = (response[i].getByte(6).byteValue() != 0 );
							ChatCanvas.msnChatAvailable = (response[i].getByte(6).byteValue() == 2);
							
							ChatCanvas.yahooDefaultEnabled = (response[i].getByte(8).byteValue() != 0 );
							ChatCanvas.yahooChatAvailable = (response[i].getByte(8).byteValue() == 2);

							ChatCanvas.aimDefaultEnabled = (response[i].getByte(7).byteValue() != 0 );
							ChatCanvas.aimChatAvailable = (response[i].getByte(7).byteValue() == 2);
							
							ChatCanvas.pendingStatus = response[i].getString(11);
							ChatCanvas.statusText = response[i].getString(12);
							
							// Field 11 is stored as pendingStatus and is also built into the
							// amount label, e.g. "Amount (X)".
							ChatCanvas.amountLabel = "Amount (" + ChatCanvas.pendingStatus +  ")";
							
							if (response[i].getString(3)!=null)
							{
								ChatCanvas.announcement = response[i].getString(3);
							}						
							
							appState.progressDialog.setText("Downloading contact list...(visit www.tools.example for chat tools)");
							// Queues the contact list request; run waits up to 90 seconds for type
							// 400 instead of the usual 60.
							sendOp((short)400);								
							
							responded = true;
							notify();
						}
						break;
					}
					case 207:
					{
						// Field 1 is the network id, matched as 2, 4 and 3 against the msn, yahoo
						// and aim flags. When field 2 is 1 the network is marked available. Any
						// other value, for a network currently available, shows an error dialog
						// with field 3, updates the contact list service and clears the flag;
						// repeated notices for a network already unavailable are ignored.
						byte network = response[i].getByte(1).byteValue();
						if (response[i].getByte(2).byteValue() == 1)
						{
							if (network == 2)
							{
								ChatCanvas.msnChatAvailable = true;
								break;
							}
							if (network == 4)
							{
								ChatCanvas.yahooChatAvailable = true;
								break;
							}
							if (network == 3)
							{
								ChatCanvas.aimChatAvailable = true;
							}
							break;
						}
						if (ChatCanvas.msnChatAvailable && network == 2)
						{
							appState.errorDialog = new ListMenu(appState, 21, "MSN", 0);
							contactList.updateService(1);
							ChatCanvas.msnChatAvailable = false;
						}
						else if (ChatCanvas.yahooChatAvailable && network == 4)
						{
							appState.errorDialog = new ListMenu(appState, 21, "Yahoo!", 0);
							contactList.updateService(2);
							ChatCanvas.yahooChatAvailable = false;
						}
						else if (ChatCanvas.aimChatAvailable && network == 3)
						{
							appState.errorDialog = new ListMenu(appState, 21, "AIM", 0);
							contactList.updateService(3);
							ChatCanvas.aimChatAvailable = false;
						}
						else
						{
							break;
						}
						appState.errorDialog.setText(response[i].getString(3));
						appState.screenState = 21;
						break;
					}
					case 301: 
					{
						// Lost connection, also faked by run after a timeout: the connection is
						// dropped, Main.state is restored from setting 10, and the canvas is
						// brought back to the display with an error dialog.
						online = false;
						appState.progressDialog.stop();						
						if (connection != null) 
						{
							connection.disconnect();
							connection = null;
							Main.state = ChatCanvas.loadSetting(10);
						}
						contactsLoaded = false;
						appState.showDialog(response[i].getString(1), ChatCanvas.inputMode, "Error", -1, ChatCanvas.currentScreen, 21);
						appState.display.setCurrent(appState);
						responded = true;
						notify();
						break;
					}
					case 401: 
					{						
						// A group entry. A matching reply to a 408 add-group request inserts it,
						// returns to screen 10 and releases run. Other matching replies insert it
						// only when ContactList2.indexOfGroup finds no group for its level, so
						// duplicates are skipped. Unmatched entries are always inserted.
						Contact contact = new Contact(response[i].getString(2), response[i].getInt(1).intValue(), false, 0);
						
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{						
							if (p!=null && p.msgType == 408)
							{
								ChatCanvas.currentScreen = 10;
								appState.screenState = 0;
								appState.progressDialog.stop();	
								contactList.insertItem(contact, true, false);
								responded = true;
								notify();
							}
							else
							{
							   if (ContactList2.indexOfGroup(contact.level)==-1)
							   {							   
							      contactList.insertItem(contact, false, false);
							   }							
							}
						}
						else
						{
							contactList.insertItem(contact, true, false);
						}
						break;
					}
					case 402: 
					{        						
						// Tracks whether property 69 has been set, so it comes from the first
						// present block in the order field 12, 14, 18, 16.
						boolean modeSet = false;
						
						Contact absolutePacket = new Contact(null, 99, -1, 0);
						// Field 1 is the contact id, stored as property 53, which is what
						// indexOfContact later finds.
						absolutePacket.setProperty(53, new StringBuffer().append(response[i].getInt(1)).toString());
						
						if (response[i].getInt(2) != null)
						{
							absolutePacket.setProperty(54, new StringBuffer().append(response[i].getInt(2)).toString());
						}
						if (response[i].getString(3) != null)
						{
							absolutePacket.setProperty(4, response[i].getString(3));
						}
						if (response[i].getString(8) != null)
						{
							absolutePacket.setProperty(1, response[i].getString(8));
						}
						if (response[i].getString(12) != null)
						{
							absolutePacket.setProperty(57, response[i].getString(12));
							absolutePacket.setProperty(58, new StringBuffer().append(response[i].getByte(13).byteValue()).toString());
							absolutePacket.setProperty(69, new StringBuffer().append(absolutePacket.mode).toString());
							modeSet = true;
						}
						if (response[i].getString(14) != null)
						{
							absolutePacket.setProperty(59, response[i].getString(14));
							// A missing status byte is stored as 99; the same rule applies to
							// fields 19 and 17 below.
							absolutePacket.setProperty(60, new StringBuffer().append(response[i].getByte(15) != null ? (int)response[i].getByte(15).byteValue() : 99).toString());
                            if (!modeSet)
							{
                            	absolutePacket.setProperty(69, new StringBuffer().append(absolutePacket.priority).toString());
                            	modeSet = true;
							}
						}
						if (response[i].getString(18) != null) 
						{
							absolutePacket.setProperty(75, response[i].getString(18));
							absolutePacket.setProperty(76, new StringBuffer().append(response[i].getByte(19) != null ? (int)response[i].getByte(19).byteValue() : 99).toString());
							if (!modeSet)
							{
								absolutePacket.setProperty(69, new StringBuffer().append(absolutePacket.rank).toString());
								modeSet = true;
							}
						}
						if (response[i].getString(16) != null) 
						{
							absolutePacket.setProperty(77, response[i].getString(16));
							absolutePacket.setProperty(78, new StringBuffer().append(response[i].getByte(17) != null ? (int)response[i].getByte(17).byteValue() : 99).toString());
							if (!modeSet)
							{
								absolutePacket.setProperty(69, new StringBuffer().append(absolutePacket.status).toString());
							}
						}
						
						// A reply that answers an add (405), update (407) or accept (413) request
						// inserts the contact, returns to screen 10 and releases run. Any other
						// 402 replaces an existing entry with the same id, or adds a new one.
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0)
							&& (p.msgType == 405 || p.msgType == 407 || p.msgType == 413))
						{							
							if (p.msgType == 407)
							{
						   	   contactList.removeItem(appState.selectedContact);
							}
							if (p.msgType == 413)
							{
								synchronized (appState.contactRequests)
								{
									appState.contactRequests.removeElementAt(0);
								}
							}
							contactList.insertItem(absolutePacket, true, false);
							ChatCanvas.currentScreen = 10;
							appState.progressDialog.stop();	
							appState.screenState = 0;
							responded = true;
							notify();
							break;
						}
						
						int index;
						if ((index = ContactList2.indexOfContact(response[i].getInt(1).intValue())) != -1)
						{
							// we have to remove it from the list						
						    contactList.removeItem(ContactList2.getItem(index));
						}
					    contactList.insertItem(absolutePacket, false, false);
						break;
 					}
					case 403:
					{
						// End of the contact list download: selections are reset and login
						// advances to step 0. Main.state is saved to setting 10 only the first
						// time (while it reads -1), and online is set so run may now send
						// keep-alive packets.
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							appState.progressDialog.stop();
							appState.screenState = 0;
							contactList.selectIndex(0);
							notifier.setSelected(-1);
							appState.advanceLogin(0);
							if (ChatCanvas.loadSetting(10) == -1)
							{
								ChatCanvas.saveSetting(10, Main.state); 
							}
							// The server has responded							
							this.online = true;	
							responded = true;
							notify();
						}
						break;
					}
					case 404:
						// A missing byte is passed as -1; note that fields 5 and 4 are passed in
						// that order, after fields 2 and 3.
						contactList.updateStatus(response[i].getInt(1).intValue(),
								response[i].getByte(2) != null ? (int)response[i].getByte(2).byteValue() : -1,
								response[i].getByte(3) != null ? (int)response[i].getByte(3).byteValue() : -1,
								response[i].getByte(5) != null ? (int)response[i].getByte(5).byteValue() : -1,
								response[i].getByte(4) != null ? (int)response[i].getByte(4).byteValue() : -1);
						break;
					case 412:
						// Adds an incoming contact request; the break inside the synchronized
						// block leaves the switch and releases the lock.
						synchronized (appState.contactRequests)
						{
							appState.contactRequests.addElement(response[i].getString(1));
							break;
						}
					case 416:
					{
						// Field 2 holds names each followed by ';': "a;bc;" yields "a" and "bc". A
						// last name without a trailing ';' makes indexOf return -1 and substring
						// throw.
						appState.progressDialog.stop();
						appState.currentMenu = new ListMenu(appState, 34, "Blocked Users", 29);
						// The blocked users arrive as a ';' terminated list.
						int start = 0;
						while (response[i].getString(2) != null && start < response[i].getString(2).length())
						{
							int end = response[i].getString(2).indexOf(";", start);
							appState.currentMenu.addItem(-1, response[i].getString(2).substring(start, end), (byte)1, null, -1);
							start = end + 1;
						}
						if (appState.currentMenu.getItemCount() == 0)
						{
							appState.showDialog("Your block list is empty.", ChatCanvas.inputMode, "Error", 3, ChatCanvas.currentScreen, 21);
						}
						else
						{
							appState.screenState = 34;
						}
						responded = true;
						notify();
						break;
					}
					case 500:
						// Message categories other than 2 and 3 carry a position from field 5 (or
						// -1) and use sender field 2 twice; categories 2 and 3 pass field 4 as the
						// last argument instead.
						if (response[i].getByte(3).byteValue() != 3 && response[i].getByte(3).byteValue() != 2)
						{
							notifier.addMessage(1, response[i].getInt(5) != null ? response[i].getInt(5).intValue() : -1, response[i].getString(8),
									response[i].getByte(1).byteValue(), response[i].getString(2), response[i].getString(2), response[i].getByte(3).byteValue(),
									null);
							break;
						}
						notifier.addMessage(1, -1, response[i].getString(8), response[i].getByte(1).byteValue(), null, response[i].getString(2),
								response[i].getByte(3).byteValue(), response[i].getString(4));
						break;
					case 701:
					{
						// One room row. When the 700 request named a country, rows are only
						// buffered in chatRooms. Otherwise they go into a type 7 menu, created if
						// needed, with a count label built from fields 4 and 3: 3 and 25 give
						// "(3/25)".
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							if (p.msgType == 700 && p.getString(3) != null)
							{
								appState.chatRooms.addElement(response[i]);
								break;
							}
							if (appState.currentMenu == null || appState.currentMenu.type != 7)
							{
								appState.currentMenu = new ListMenu(appState, 7, "Chat Rooms", 0);
							}
							appState.currentMenu.addItem(0, response[i].getString(1), (byte)1, new StringBuffer("(").append(response[i].getInt(4)).append("/").append(response[i].getInt(3)).append(")").toString(), -1);
						}
						break;
					}
					case 702:
					{
						// End of a room list. For a country search the menu is built from the
						// buffered rows, then a separator and the More Rooms, Search and Create
						// Room items. Otherwise an empty menu shows a dialog and returns at once,
						// skipping any remaining replies in the batch.
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							appState.progressDialog.stop();
							if (p.msgType == 700 && p.getString(3) != null)
							{
								appState.currentMenu = new ListMenu(appState, 7, "Chat Rooms", 10);
								for (int i2=0; i2<appState.chatRooms.size(); i2++) 
								{
									Packet pk = (Packet)appState.chatRooms.elementAt(i2);										
									appState.currentMenu.addItem(0, pk.getString(1), (byte)1, new StringBuffer("(").append(pk.getInt(4)).append("/").append(pk.getInt(3)).append(")").toString(), -1);
								}
								appState.currentMenu.addItem(-1, null, (byte)1, null, -1);
								appState.currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
								appState.currentMenu.addItem(-1, "Search", (byte)1, null, 2);
								appState.currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);
							}
							else
							{
								if (appState.currentMenu == null || appState.currentMenu.getItemCount()==0) 
								{
									appState.showDialog("No chat rooms found.", ChatCanvas.inputMode, "Error", 7, ChatCanvas.currentScreen, 21);
									((Canvas)appState).repaint();
									responded = true;
									notify();
									return;
								}
								// Field 1 is the page count: with chatRoomPage 2 and 3 pages the
								// title is "Chat Rooms (2/3)", followed by a separator and both
								// Next and Previous items.
								appState.currentMenu.title = "Chat Rooms (" + appState.chatRoomPage + "/" + response[i].getByte(1).byteValue() + ")" ;
								if (appState.chatRoomPage < response[i].getByte(1).byteValue() || appState.chatRoomPage > 1) 
								{
									appState.currentMenu.addItem(-1, null, (byte)1, null, -1);
								}
								if (appState.chatRoomPage < response[i].getByte(1).byteValue())
								{
									appState.currentMenu.addItem(-1, "Next", (byte)1, null, 4);
								}
								if (appState.chatRoomPage > 1) 
								{
									appState.currentMenu.addItem(-1, "Previous", appState.chatRoomPage == 1 ? (byte)2 : (byte)1, null, 5);
								}
							}
							ChatCanvas.currentScreen = 10;
							appState.screenState = 7;
							
							// Optional info text in field 2 is shown over the room list.
							if (response[i].getString(2)!=null)
							{
								appState.showDialog(response[i].getString(2), 43, "Info", appState.screenState, ChatCanvas.currentScreen, 20);							
							}
							
							responded = true;	
							notify();
						}
						break;
					}
					case 708:
					case 755:
					{
						// A user list reply; inputMode 39 to 42 picks the menu and screenState.
						// With any other inputMode, currentMenu and screenState are left as they
						// were.
						appState.progressDialog.stop();
						int start = 0;
						if (ChatCanvas.inputMode == 39)
						{
							appState.currentMenu = new ListMenu(appState, 30, "Kick User", 0);
							appState.screenState = 30;
						}
						else if (ChatCanvas.inputMode == 40)
						{
							appState.currentMenu = new ListMenu(appState, 33, "List Users", 0);
							appState.screenState = 33;
						}
						else if (ChatCanvas.inputMode == 41)
						{
							appState.currentMenu = new ListMenu(appState, 31, "Private Chat", 0);
							appState.screenState = 31;
						}
						else if (ChatCanvas.inputMode == 42)
						{
							appState.currentMenu = new ListMenu(appState, 35, "Add to Contact List", 0);
							appState.screenState = 35;
						}
						// Users arrive as a ';' terminated list, admins are listed in field 3.
						int end;
						// Field 2 lists names each ending in ';'. Both the admin list and the name
						// are wrapped in ';' so only whole names match: admin list "bob;ann"
						// becomes ";bob;ann;", which contains ";ann;" but not ";an;".
						for (; response[i].getString(2) != null && start < response[i].getString(2).length(); start = end + 1)
						{
							end = response[i].getString(2).indexOf(";", start);
							// Only the add-to-contact menu (screen 35) leaves out the user's own
							// name.
							if (!response[i].getString(2).substring(start, end).equals(credentials[0]) || appState.screenState != 35)
							{
								if (new StringBuffer(";").append(response[i].getString(3)).append(";").toString()
										.indexOf(new StringBuffer(";").append(response[i].getString(2).substring(start, end)).append(";").toString()) != -1)
								{
									appState.currentMenu.addItem(-1, response[i].getString(2).substring(start, end), (byte)1, "(Admin)", -1);
								}
								else
								{
									appState.currentMenu.addItem(-1, response[i].getString(2).substring(start, end), (byte)1, null, -1);
								}
							}
						}
						// An empty add-to-contact list shows a dialog; the private chat menu gets
						// an "Enter Username" item and a separator at the top.
						if (appState.screenState == 35 && appState.currentMenu.getItemCount() == 0)
						{
							appState.showDialog("The chat room is empty.", ChatCanvas.inputMode, "Error", 0, ChatCanvas.currentScreen, 21);
						}
						else if (appState.screenState == 31)
						{
							appState.currentMenu.insertItem(-1, 0, "Enter Username", (byte)1);
							appState.currentMenu.insertItem(-1, 1, null, (byte)1);
						}
						responded = true;
						notify();
						break;
					}
					case 750:
					{
						// When the reply answers a 751 invite, the status is set without field 2
						// and run is released; any other 750 reply passes field 2 through.
						if (p != null && p.msgType == 751 && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							appState.progressDialog.stop();
							notifier.setStatusText(response[i].getString(1), null);
							responded = true;
							notify();
						}
						else
						{
							notifier.setStatusText(response[i].getString(1), response[i].getString(2));
						}
						appState.screenState = 0;
						break;
					}
					case 902:
					{
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0))
						{
							appState.progressDialog.stop();
							// The balance text in field 1 is kept in lastInput as well as shown in
							// a form on screen 20.
							ChatCanvas.lastInput = response[i].getString(1);
							appState.form = new FormView(appState, "My Balance", 20, response[i].getString(1));
							ChatCanvas.currentScreen = 20;
							appState.screenState = 0;
							responded = true;
							notify();
						}
						break;
					}
					case 906:		
					{
						if (p != null && (response[i].subtype == p.subtype || response[i].subtype <= 0)) 
						{										
							// The whole reply is kept as imDetails; sendProfileUpdate later copies
							// its string fields back out.
							appState.imDetails = response[i];
							
							// Show the third party setup form
							if (appState.imNetwork == 85)
							{
								// The setup form for the current imNetwork is filled in only when
								// both its fields are present; otherwise appState.form keeps
								// whatever it held before screen 22 is shown.
								if (response[i].getString(15)!=null && response[i].getString(16)!=null)					    
								{
									appState.form = new FormView(appState, "MSN Setup", 22, "MSN");								
									appState.form.setCredentials(response[i].getString(15), response[i].getString(16));						    
								}							
							}
							else if (appState.imNetwork == 86)
							{
							   if (response[i].getString(18)!=null && response[i].getString(19)!=null)					    
							   {
								   appState.form = new FormView(appState, "Yahoo! Setup", 22, "Yahoo!");
								   appState.form.setCredentials(response[i].getString(18), response[i].getString(19));						    
							   }	
							}
							else if (appState.imNetwork == 87 && response[i].getString(21)!=null && response[i].getString(22)!=null)
							{
								appState.form = new FormView(appState, "AIM Setup", 22, "AIM");
								appState.form.setCredentials(response[i].getString(21), response[i].getString(22));															
							}
							
							ChatCanvas.currentScreen = 22;
							appState.screenState = 0;
							
							responded = true;
							notify();
						}
						break;
					}
					default:
						break;
				}					
			}	
		}
		else if (p != null) 
		{				
			// A null batch with a request in flight means no usable reply; an error dialog is
			// shown, but responded is not set here.
			appState.progressDialog.stop();	
			appState.showDialog("Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. Unexpected response.", ChatCanvas.inputMode, "Error", appState.progressDialog.menuId, ChatCanvas.currentScreen, 21);
		}
		((Canvas)appState).repaint();
	}	
	
	/**
	 * Called by run when handleResponses throws, with the exception text appended to the message.
	 * The connection is torn down and Main.state restored from setting 10 only after a successful
	 * login (contactsLoaded); responded is left as it is.
	 */
	public final void handleDisconnect(String cause) 
	{
	   appState.showDialog("Unexpected disconnection. Please reconnect." + cause, ChatCanvas.inputMode, "Error", -1, ChatCanvas.currentScreen, 21);
   	   if (contactsLoaded)
	   {			
		  if (connection != null) 
		  {					
			 connection.disconnect();
			 connection = null;
			 Main.state = ChatCanvas.loadSetting(10);										
		  }	
		  
		  contactsLoaded = false;
	   }				
	   ((Canvas)appState).repaint();
	}
	
	/** Sending and receiving is performed by a second thread */
	public void run() 
	{
		// The idea is no messages can be sent before a response to the previous in order to decrease 
		// flooding so this thread blocks until the handleResponses method unlocks it.				
		long lastRequestTime = 0L;
		// Request sequence counter; it gives each packet subtype (id % 32767) + 1, so the first
		// request gets 1, and it goes up once per pass that reaches the send step.
		short id = 0;
		
		while(true) 
		{			
			// No request has been made yet.				
			synchronized(pending) 
			{
				if (pending.isEmpty()) 
				{
					// With an empty queue the thread waits in one-second steps. A keep-alive is
					// due only once online and idle longer than the limit, 5 seconds offline and
					// 60 seconds online. In the offline state, current is set to null instead.
					if (!this.online || System.currentTimeMillis() - lastRequestTime <= (Main.state == Main.STATE_OFFLINE ? 5000 : 60000)) 
					{
						// Everything is fine, continue waiting.
						try 
						{
							pending.wait(1000L);
						}
						catch (Exception e){}
						continue;
					}
					if (Main.state == Main.STATE_OFFLINE) 
					{
						// User has disconnected so do nothing
						current = null;
					} 
					else if (Main.state == Main.STATE_ONLINE) 
					{
						// Create a keep-alive request
						current = new Packet((short)2);	
						current.subtype = (short)((id % 32767) + 1);
					}	
				} 
				else 
				{
					// Requests leave the queue in the order enqueue added them.
					current = (Packet)pending.firstElement();	
					
					// Assign a unique number to the requests. Yes, it's possible to have an overflow but
					// very, very unlikely and hopefully inconsequential.
					current.subtype = (short)((id % 32767) + 1);
					pending.removeElementAt(0);
				}
			}
			// Cleared before sending so that a true left over from the last request cannot skip
			// the wait below.
			responded = false;
			
			try 
			{
				// The exception message becomes field 2 of a type 0 error reply in the catch
				// below, and handleResponses shows it.
				if (!connect()) 
				{
					throw new Exception("Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone.");
				}
				synchronized(this) 
				{
					// The send and wait both hold this monitor; wait releases it, so a
					// synchronized handleResponses call from another thread can get in and call
					// notify. A null response while online means the reply is expected that way.
					Packet[] response = connection.send(current); 										   
					lastRequestTime = System.currentTimeMillis();
				
					if (Main.state == Main.STATE_ONLINE && response == null) 					  
					{			 			 
						// Wait 90 seconds for the contact list, 60 seconds otherwise
						try {
							if (current.msgType == 400)
							{
							   wait(90000L);
							}
							else
							{
							   wait(60000L);								   
							}
						}
						catch (Exception e){} 	
						
						// Neither a reply nor cancelPending set responded before the timeout, so a
						// 301 reply is faked with the request type appended, e.g.
						// "...reconnect.400".
						if (!responded) 
						{							
							// No response arrived in time so the connection has been lost. Update status.
							Packet p = new Packet((short)301);
							p.addField(new TypedValue(1, "Connection to server is lost. Please reconnect." + current.msgType));
							try
							{
							   handleResponses(new Packet[] {p});	
							}
							catch (Exception f)
							{
								handleDisconnect(f.toString());
							}
						}							
					} 
					else 
					{
						try
						{
						   // Replies that came back directly, and null replies while not online,
						   // are handled at once; the null case shows an error only if a request
						   // is in flight.
						   handleResponses(response);
						}
						catch (Exception e)
						{
						   handleDisconnect(e.toString());
						}					   
					}
				}
			}
			catch (Exception e)
			{
				// If we have an exception, treat it as an error response.	
				Packet p = new Packet((short)0);						
				// getMessage may be null, in which case a null error text is carried in field 2.
				p.addField(new TypedValue(2, e.getMessage()));					
				try
				{
				   handleResponses(new Packet[]{p});
				}
			    catch (Exception f)
			    {
				   handleDisconnect(e.toString());
				}		
			}			
			// Also counts failed sends and keep-alive packets; the idle continue above skips this
			// line.
			id++;			
		}
	}	

	public static void cleanup() {
		// Clears only the in-memory copy; the "SignIn" record store keeps the saved sign-in.
		credentials = new String[2];
	}
}
