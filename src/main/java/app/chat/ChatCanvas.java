/*
 * Runs the whole interface of a phone chat client from one canvas, as a state machine over three
 * integers. currentScreen picks the full-screen view, either the roster/chat area or a form.
 * screenState picks the popup menu or dialog drawn over it, with 0 meaning none. inputMode records
 * what the current text box or confirmation is for. handleKey and commandAction change these
 * values, send requests through the ServerLink built in the constructor and usually raise a
 * progress dialog; paint then creates the needed form on demand, draws it, overlays the active
 * menu and resets the soft commands to match. Settings live in MIDP record stores as text in
 * record 1, and a worker thread blinks the header while beginBlink calls are outstanding.
 */
package app.chat;

import app.chat.com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import alerts.BaseCanvas;
import alerts.DisplayManager;
import alerts.RecordStoreHelper;

/**
 * Implements Runnable for the blink thread and CommandListener both for its own soft keys and for
 * each TextBox it creates, so all command input funnels into commandAction.
 */
public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener {

    private Main midlet;
    /**
     * rosterView holds the open chat views, and its selected index is -1 while the contact list
     * itself is shown; roster is the contact list, whose static accessors are used throughout.
     */
    private ContactList rosterView = null;
    private ContactList2 roster = null;
    /**
     * form is the editable screen for most currentScreen values and is rebuilt by paint whenever
     * form.type no longer equals currentScreen; infoForm serves the read-only screens 1, 8, 12,
     * 18, 26, 28, 35 to 37 and 39.
     */
    public FormView form = null;
    public FormView infoForm = null;
    /**
     * Layout values shared statically with the views: contentTop is the height of the header band
     * and contentHeight the rest of the screen below it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    /**
     * Captured when a menu action starts and read later by the confirmation, form or Finish step
     * that completes it (delete, rename, move, details).
     */
    public Contact selectedGroup;
    public Contact selectedContact;
    /**
     * Pending contact requests; the first element is shown by paint whenever the roster or a chat
     * is on screen, and is the one accepted or rejected.
     */
    public Vector contactRequests = new Vector();
    /**
     * Room packets listed by showChatRooms, each as its name plus two of its integer fields.
     */
    public Vector chatRooms = new Vector();

    /**
     * Count of beginBlink calls not yet matched by endBlink; blinking stops only when the count
     * drops to zero or below, so nested callers don't cut each other off.
     */
    public int pauseCount = 0;
    public boolean blinkEnabled = false;
    /**
     * Starts at 1, which matches none of the three codes, so getNetworkName returns null until a
     * network is chosen.
     */
    public int imNetwork = 1; // 85: MSN, 86: Yahoo!, 87: AIM
    public static String originNumber;
    /**
     * The three *ChatAvailable flags gate the network choices in the Chat menu; the
     * *DefaultEnabled flags decide whether advanceLogin opens a setup form and whether Remove IM
     * is offered in style 1.
     */
    public static boolean authenticated;
    public static boolean msnChatAvailable = false;
    public static boolean yahooChatAvailable = false;
    public static boolean aimChatAvailable = false;
    public static boolean msnDefaultEnabled = false;
    public static boolean yahooDefaultEnabled = false;
    public static boolean aimDefaultEnabled = false;
    /**
     * Passed with each sign-in request and updated when the matching checkbox is read on form
     * submit.
     */
    public static boolean showOfflineContacts = false;
    /**
     * announcement is shown once by advanceLogin and cleared when its dialog is continued;
     * pendingInfoMessage is shown by the next paint that isn't behind a text box and then cleared.
     */
    public static String announcement = null;
    public static String pendingInfoMessage = null;
    public static String statusText = null;
    public static String pendingStatus = null;
    /**
     * Page of the room list; reset to 1 by showChatRooms and stepped by the list items with values
     * 4 and 5.
     */
    public int chatRoomPage = 1;
    /**
     * Last room search text, kept so paging repeats the same search; null for the unfiltered list.
     */
    private String searchTerm;

    /**
     * Stage of the login and IM flow: 0 while advanceLogin checks setup, 1 while connect works
     * through auto sign-ins, 2 when IM setup was reached from a menu, 3 while removing an IM, 4
     * once finished. Error and Back handling branch on it.
     */
    public int loginState = 0;
    private Thread worker;
    /**
     * Icons keyed by index; 0 to 39 are cut lazily from a sheet by getIcon, while 40 is stored
     * only by the constructor.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Toggled by run every 750 ms while blinking is on.
     */
    public boolean cursorVisible = false;
    /**
     * 0 means no overlay; getActiveMenu maps any other value to the menu that is drawn and moved
     * by the keys.
     */
    public int screenState = 0; // 1: ContactMenu, 2: GroupMenu, 3: SettingsMenu, 7: ChatRoomMenu, 8: Group chooser, 10: MainMenu, 20: Notification, 21: Error, 22: Confirm, 23: Progress
    /**
     * Tells commandAction what a pending text box, confirmation or dialog is for, e.g. 1 and 2 for
     * the two SMS steps, 7 for a chat message, 45 and 46 for the second stage of a payment or
     * transfer.
     */
    public static int inputMode = 0;

    /**
     * Latest text input screen; commandAction tests display.getCurrent() == textBox to know that
     * Continue or Back came from it, and some later steps still read its text after it is gone.
     */
    private TextBox textBox;
    public DisplayManager display;

    private static int borderWidth = 2;
    /**
     * Scratch value carried between steps: the SMS text while the number is asked for, the mobile
     * number while the display name is asked for, and the username while the group chooser is
     * open.
     */
    public static String recipientNumber = "";
    public static String callerNumber = "";
    /**
     * Two uses: set when a call or SMS required authentication first, so the auth screens return
     * to the roster; and carrying the add or share choice into add-contact and accept-request
     * requests.
     */
    private static boolean authPending = false;
    private static boolean shareMobile = false;
    /**
     * Full-screen view: 10 is the roster, 6 a chat, most others a form or info screen that paint
     * builds on demand.
     */
    public static int currentScreen;

    public static String lastInput = "";
    /**
     * IM account packet: null until fetched or first written, then given per-network fields (15 to
     * 17, 18 to 20, 21 to 23) before sendProfileUpdate.
     */
    public Packet imDetails = null;
    /**
     * Set once the user has opened the connection type choice; paint uses it to title screen 42,
     * and the title then decides between Exit and Back.
     */
    public static boolean connectionTypeChosen = false;

    private Command closeCommand;
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    /**
     * Command run by the FIRE key; paint and showTextInput set it to the soft command they just
     * added.
     */
    private Command defaultCommand;
    private Command unblockCommand;
    private Command blankCommand;

    private ListMenu contactMenu;
    private ListMenu groupMenu;
    private ListMenu settingsMenu;
    private ListMenu groupChooser;
    private ListMenu mainMenu;
    /**
     * Back and Continue read each dialog's menuId to choose the screenState to return to; callers
     * pass that state when creating the dialog.
     */
    public ListMenu confirmDialog;
    public ListMenu currentMenu;
    public ListMenu progressDialog = null;
    public ListMenu errorDialog = null;
    private ListMenu notificationDialog = null;
    /**
     * Label matched when collecting the transfer amount field.
     */
    public static String amountLabel = "Amount (AUD$)";
    private ServerLink client;
    /**
     * Off-screen graphics of a 1x1 image, used to measure text before any paint call; the
     * constructor sets its font.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public int fontHeight = 0;

    /**
     * Builds the layout metrics, fixed menus and server link, then picks the first screen: the
     * login form prefilled with stored credentials (the password only when setting 1 is on), or
     * the connection screen 42 when none are stored. The blink thread starts last, after every
     * field it reads exists.
     */
    public ChatCanvas(Main midlet) {
	this.midlet = midlet;

	screenWidth = getWidth();
	screenHeight = getHeight();
	// The font must be set before measuring, because contentTop derives from it: a 12-pixel font
	// gives contentTop 16, and on a 320-pixel screen contentHeight 304.
	measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	fontHeight = getFontHeight(measureGraphics);

	contentTop = fontHeight + 4;
	contentHeight = screenHeight - contentTop;

	// The chat view list is built on top of the contact list, so the contact list comes first.
	roster = new ContactList2(this);
	rosterView = new ContactList(this, roster);

	sendCommand = new Command("Send", Command.SCREEN, 1);
	menuCommand = new Command("Menu", Command.SCREEN, 1);
	selectCommand = new Command("Select", Command.SCREEN, 1);
	editCommand = new Command("Edit", Command.SCREEN, 1);
	continueCommand = new Command("Continue", Command.SCREEN, 1);
	finishCommand = new Command("Finish", Command.SCREEN, 1);
	unblockCommand = new Command("Unblock", Command.SCREEN, 1);
	blankCommand = new Command(" ", Command.SCREEN, 1);
	writeCommand = new Command("Write", Command.BACK, 1);
	closeCommand = new Command("Close", Command.BACK, 1);
	backCommand = new Command("Back", Command.BACK, 1);
	exitCommand = new Command("Exit", Command.BACK, 1);
	// Commands are only created here; paint adds the ones each state needs.
	setCommandListener(this);

	display = DisplayManager.forMidlet(this.midlet);

	try {
	    // Icon 40 comes from its own image; a failed load is ignored, leaving getIcon(40)
	    // returning null.
	    imageCache.put(new Integer(40), RecordStoreHelper.loadImage("/k.png", -24, 1));
	} catch (Exception e) {
	}

	// The second constructor argument equals the screenState under which getActiveMenu returns
	// this menu (1 here, 2 for groups, 10 main, 3 settings). Item 0 is rewritten by the Menu
	// command before each display.
	contactMenu = new ListMenu(this, 1, "Menu", 0);
	contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
	contactMenu.addItem(-1, null, (byte) 1, null, -1);
	contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	contactMenu.addItem(-1, null, (byte) 1, null, -1);
	contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
	contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
	contactMenu.addItem(-1, null, (byte) 1, null, -1);
	contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	groupMenu = new ListMenu(this, 2, "Menu", 0);
	groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
	groupMenu.addItem(-1, null, (byte) 1, null, -1);
	groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	groupMenu.addItem(-1, null, (byte) 1, null, -1);
	groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
	groupMenu.addItem(-1, null, (byte) 1, null, -1);
	groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	mainMenu = new ListMenu(this, 10, "Menu", 0);
	mainMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "My Account", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	settingsMenu = new ListMenu(this, 3, "Settings", 0);
	// A missing record is seeded with 1 by loadSetting, so on first run both Save Password and
	// Sound show ON.
	settingsMenu.addItem(-1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
	settingsMenu.addItem(-1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
	settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
	// Item 3 is rewritten with HTTP or TCP from Main.state each time Settings opens.
	settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
	settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

	// The server link gets both roster objects and is started before the first screen is chosen.
	client = new ServerLink(this, this.midlet, roster, rosterView);
	client.start();

	int screenId;
	// credentials[0] is the username, [1] the password; index 0 is also used elsewhere as the
	// user's own name.
	if (ServerLink.loadCredentials()) {
	    form = new FormView(this, "mig33", 15, null);
	    form.setCredentials(ServerLink.credentials[0], loadSetting(1) == 0 ? null : ServerLink.credentials[1]);
	    screenId = 15;
	} else {
	    form = new FormView(this, "mig33", 42, null);
	    screenId = 42;
	}

	currentScreen = screenId;
	worker = new Thread(this);
	worker.start();
    }

    /**
     * Uses the baseline position as the line height, falling back to the full font height when the
     * baseline is 4 or less; a font with baseline 11 and height 14 yields 11.
     */
    public static int getFontHeight(Graphics graphics) {
	if (graphics.getFont().getBaselinePosition() <= 4) {
	    return graphics.getFont().getHeight();
	}
	return graphics.getFont().getBaselinePosition();
    }

    /**
     * Returns 12x12 icons for indices 0 to 40 and null outside; missing entries 0 to 39 are cut
     * from the sheet and cached on first use.
     */
    public static Image getIcon(int index) {
	if (index >= 0 && index <= 40) {
	    if (index != 40 && imageCache.get(new Integer(index)) == null) {
		// icons are 12x12 cells cut from one sheet
		int x = index / 5 * 12;
		// Five icons per column: index 7 gives x = 7/5*12 = 12 and y = 7%5*12 = 24, so the cell at
		// (12, 24) is copied.
		int y = index % 5 * 12;
		Integer key = new Integer(index);

		Image sheet = null;
		try {
		    // The sheet is reopened for each icon not yet cached.
		    sheet = RecordStoreHelper.loadImage("/j.png", -24, 1);
		} catch (Exception e) {
		}

		Image image = Image.createImage(12, 12);
		// Drawing the sheet at (-x, -y) with anchor 20 (TOP|LEFT) puts the wanted cell at the
		// image origin; the 12x12 bounds drop the rest.
		image.getGraphics().drawImage(sheet, -x, -y, 20);
		imageCache.put(key, image);
	    }
	    return (Image) imageCache.get(new Integer(index));
	}
	return null;
    }

    /**
     * Raises the pause count, turns blinking on and wakes the worker from its 30 s wait so the
     * first toggle happens at once.
     */
    public final void beginBlink() {
	synchronized (this) {
	    pauseCount++;
	    blinkEnabled = true;
	    try {
		notify();
	    } catch (Exception exception) {
	    }
	}
    }

    /**
     * Two beginBlink calls followed by one endBlink leave the count at 1 and keep blinking; the
     * worker sees the cleared flag on its next 750 ms step.
     */
    public final void endBlink() {
	synchronized (this) {
	    pauseCount--;
	    if (pauseCount <= 0) {
		blinkEnabled = false;
	    }
	}
    }

    /**
     * Display name for imNetwork, null for any other value, including the initial 1.
     */
    private String getNetworkName() {
	return imNetwork == 85 ? "MSN" : imNetwork == 86 ? "Yahoo!" : imNetwork == 87 ? "AIM" : null;
    }

    /**
     * Draws one frame and re-derives the soft keys. It also switches to a pending contact request
     * or info dialog first and creates the form for currentScreen, so it changes state as well as
     * reading it.
     */
    public final void paint(Graphics graphics) {
	// A queued contact request takes over only from the roster or a chat; its infoForm gets the
	// request text, and screenState 0 closes any open menu.
	if (!contactRequests.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {
	    synchronized (contactRequests) {
		infoForm = new FormView(this, "Contact Request", 8, contactRequests.elementAt(0).toString());
		currentScreen = 8;
		screenState = 0;
	    }
	} else if (pendingInfoMessage != null && display.getCurrent() != textBox) {
	    // Info messages wait while a text box is showing, then appear once as a notification that
	    // returns to the current screen.
	    showDialog(pendingInfoMessage, 43, "Info", 0, currentScreen, 20);
	    pendingInfoMessage = null;
	}

	// Roster or chat: a blue frame, a white content area clipped inside the border, then bevel
	// lines, darker on the top and left, lighter on the right and bottom.
	if (currentScreen == 10 || currentScreen == 6) {
	    rosterView.paint(graphics);
	    graphics.setColor(142, 179, 231);
	    graphics.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
	    graphics.setColor(255, 255, 255);
	    // With borderWidth 2 on a 240-pixel-wide screen the white area starts at x = 2 and is 236
	    // wide; its height is contentHeight - 4.
	    graphics.fillRect(borderWidth, contentTop + borderWidth, screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
	    graphics.setClip(borderWidth, contentTop + borderWidth, screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
	    // -1 means the contact list is showing; otherwise the chosen chat view draws itself.
	    if (rosterView.selected == -1) {
		roster.paint(graphics);
	    } else {
		rosterView.getItem(rosterView.selected).paint(graphics);
	    }
	    graphics.setColor(51, 85, 153);
	    graphics.drawLine(borderWidth, contentTop + contentHeight - borderWidth, borderWidth, contentTop + borderWidth);
	    graphics.drawLine(borderWidth, contentTop + borderWidth, screenWidth - borderWidth, contentTop + borderWidth);
	    graphics.setColor(136, 170, 221);
	    graphics.drawLine(screenWidth - borderWidth, contentTop + borderWidth, screenWidth - borderWidth, contentTop + contentHeight - borderWidth);
	    graphics.drawLine(screenWidth - borderWidth, contentTop + contentHeight - borderWidth, borderWidth, contentTop + contentHeight - borderWidth);
	} else {
	    // A form is rebuilt only when its type differs from currentScreen, so typed field values
	    // survive repaints; setting form to null or changing currentScreen forces a fresh one.
	    // Screens not listed keep the old form.
	    if (form == null || form.type != currentScreen) {
		switch (currentScreen) {
		    case 3: // Add contact
			form = new FormView(this, "Add Contact", currentScreen, null);
			break;
		    case 4:
			form = new FormView(this, "Add mig33 contact", currentScreen, null);
			break;
		    case 5: // Change password
			form = new FormView(this, "Change Password", currentScreen, null);
			break;
		    case 9: // View details
			form = new FormView(this, "Contact Details", currentScreen, null);
			break;
		    case 11: // Create a room
			form = new FormView(this, "Create Room", currentScreen, null);
			break;
		    case 13: // Choose connection type
			form = new FormView(this, "Connection Type", currentScreen, null);
			break;
		    case 14: // Forgot Details
			form = new FormView(this, "Forgot Details", currentScreen, null);
			break;
		    case 15: // Login
			form = new FormView(this, "Login", currentScreen, null);
			// Login reloads stored credentials each time this form is rebuilt; the password is
			// filled only when setting 1 reads 1.
			ServerLink.loadCredentials();
			form.setCredentials(ServerLink.credentials[0], loadSetting(1) == 1 ? ServerLink.credentials[1] : null);
			break;
		    case 17: // make-call
			form = new FormView(this, "Make Call", currentScreen, null);
			break;
		    case 20: // My Account
			form = new FormView(this, "My Account", currentScreen, null);
			break;
		    case 22: // IM setup
			// The network name goes in as the form's extra argument; for any imNetwork other than
			// 85 or 86 the third title is used.
			form = new FormView(this, imNetwork == 85 ? "MSN Setup" : imNetwork == 86 ? "Yahoo! Setup" : "AIM Setup", currentScreen, getNetworkName());
			break;
		    case 23: // Invite friend
			form = new FormView(this, "Invite Friend", currentScreen, null);
			break;
		    case 25: // Recharge
			form = new FormView(this, "Recharge", currentScreen, null);
			break;
		    case 27: // Pin card
			form = new FormView(this, "Voucher/Prepaid Card", currentScreen, null);
			break;
		    case 29:
			form = new FormView(this, "Credit Card", currentScreen, null);
			break;
		    case 30: // Register
			form = new FormView(this, "Registration", currentScreen, null);
			break;
		    case 34: // Search Room
			form = new FormView(this, "Search Room", currentScreen, null);
			break;
		    case 38: // transfer amount
			form = new FormView(this, "Transfer credit", currentScreen, null);
			break;
		    case 40: // Resend code
			form = new FormView(this, "Resend Code", currentScreen, null);
			break;
		    case 41: // Authenticate account
			form = new FormView(this, "Authenticate Account", currentScreen, null);
			break;
		    case 42:
			// The title records whether the connection type was already chosen; the soft-key logic
			// below tests this title to offer Exit or Back.
			form = new FormView(this, connectionTypeChosen ? "Connection Type" : "mig33", currentScreen, null);
			break;
		    case 43: // Welcome
			form = new FormView(this, "Welcome to mig33", currentScreen, null);
			break;
		    default:
			break;
		}
	    }

	    // infoForm is only created here for screens 8 and 1; the other read-only screens show
	    // whatever infoForm was last assigned.
	    if (infoForm == null || infoForm.type != currentScreen) {
		if (currentScreen == 8) {
		    infoForm = new FormView(this, "Contact Request", currentScreen, " ");
		} else if (currentScreen == 1) {
		    infoForm = new FormView(this, "About mig33", currentScreen, null);
		}
	    }

	    FormView activeForm;
	    // Read-only screens paint infoForm, every other screen paints form.
	    switch (currentScreen) {
		case 1:
		case 8:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
		    activeForm = infoForm;
		    break;
		default:
		    activeForm = form;
		    break;
	    }

	    activeForm.paint(graphics);
	}

	// Menu overlay: a grey rectangle offset 3 pixels right and down forms a shadow, then the menu
	// is centred in the content area and clipped to its size. A 100x60 menu on a 240-wide screen
	// with contentTop 16 and contentHeight 304 sits at (70, 138).
	graphics.setColor(160, 160, 160);
	ListMenu menu;
	if ((menu = getActiveMenu()) != null) {
	    graphics.fillRect((screenWidth - menu.width) / 2 + 3, (contentHeight - menu.height) / 2 + contentTop + 3, menu.width, menu.height);
	    graphics.setClip((screenWidth - menu.width) / 2, (contentHeight - menu.height) / 2 + contentTop, menu.width, menu.height);
	    menu.paint(graphics);
	}

	// All soft commands are removed and the ones for the current state added back, so the soft
	// keys match what commandAction expects; defaultCommand is updated alongside for FIRE.
	removeCommand(selectCommand);
	removeCommand(menuCommand);
	removeCommand(writeCommand);
	removeCommand(closeCommand);
	removeCommand(finishCommand);
	removeCommand(editCommand);
	removeCommand(continueCommand);
	removeCommand(exitCommand);
	removeCommand(backCommand);
	removeCommand(unblockCommand);
	removeCommand(blankCommand);
	if (screenState > 0) {
	    switch (screenState) {
		case 8: // Group chooser
		    addCommand(finishCommand);
		    defaultCommand = finishCommand;
		    break;
		case 20: // Notification
		    addCommand(continueCommand);
		    defaultCommand = continueCommand;
		    // The notification offers Continue only: returning here skips the Back added after the
		    // switch.
		    return;
		case 21:
		case 23:
		case 33:
		    // Error, progress and screenState 33 show a blank left key plus Back; Back is added
		    // again after the switch, which MIDP ignores for a command already present.
		    addCommand(blankCommand);
		    addCommand(backCommand);
		    defaultCommand = backCommand;
		    break;
		case 22: // Confirm
		    addCommand(continueCommand);
		    defaultCommand = continueCommand;
		    break;
		case 34: // Blocked users
		    addCommand(unblockCommand);
		    defaultCommand = unblockCommand;
		    break;
		default:
		    addCommand(selectCommand);
		    defaultCommand = selectCommand;
		    break;
	    }

	    addCommand(backCommand);
	} else {
	    switch (currentScreen) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
		    addCommand(blankCommand);
		    addCommand(closeCommand);
		    defaultCommand = closeCommand;
		    break;
		case 3:
		case 4:
		case 5:
		case 9:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 20:
		case 22:
		case 23:
		case 25:
		case 27:
		case 29:
		case 30:
		case 34:
		case 38:
		case 40:
		case 41:
		case 42:
		case 43:
		    // Items of type 5 are activated with Continue; any other item gets Edit, which opens a
		    // text box or toggles a checkbox.
		    if (form.getItemType(form.selectedIndex) == 5) {
			addCommand(continueCommand);
			defaultCommand = continueCommand;
		    } else {
			addCommand(editCommand);
			defaultCommand = editCommand;
		    }

		    // Login, account authentication and the connection screen get no Back; login and a
		    // connection screen built before a type was chosen offer Exit, while one built after
		    // it gets Back.
		    if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
			addCommand(backCommand);
		    }

		    if (currentScreen == 15 || (currentScreen == 42 && form.title.equals("mig33"))) {
			addCommand(exitCommand);
		    } else if (currentScreen == 42 && form.title.equals("Connection Type")) {
			addCommand(backCommand);
		    }
		    break;
		// In a chat, FIRE writes a message and the other key opens the chat menu.
		case 6: // Chat
		    addCommand(menuCommand);
		    addCommand(writeCommand);
		    defaultCommand = writeCommand;
		    break;
		case 8: // Contact request
		    // Same Continue/Edit rule as the forms, applied to infoForm, plus Back.
		    if (infoForm.getItemType(infoForm.selectedIndex) == 5) {
			addCommand(continueCommand);
			defaultCommand = continueCommand;
		    } else {
			addCommand(editCommand);
			defaultCommand = editCommand;
		    }
		    addCommand(backCommand);
		    break;
		case 10: // Main screen
		    addCommand(menuCommand);
		    defaultCommand = menuCommand;
		    break;
		default:
		    break;
	    }
	}
    }

    /**
     * Reads an integer setting from its own record store, creating the store and seeding record 1
     * on first use. Defaults are 1 for settings 1 and 2, the matching *DefaultEnabled flag for 4,
     * 5 and 7, and 0 for 6; setting 10 is never seeded. On any exception the default computed so
     * far is returned.
     */
    public static int loadSetting(int index) {
	int iVal = 1;
	RecordStore recordStore = null;
	try {
	    switch (index) {
		case 1: // Save password
		    recordStore = RecordStoreHelper.openStore("Save Password", true, -24, 1);
		    break;
		case 2: // Sound settings
		    recordStore = RecordStoreHelper.openStore("Sound", true, -24, 1);
		    break;
		case 4: // Auto MSN
		    recordStore = RecordStoreHelper.openStore("MSN", true, -24, 1);
		    break;
		case 5: // Auto Yahoo!
		    recordStore = RecordStoreHelper.openStore("Yahoo!", true, -24, 1);
		    break;
		case 6: // Show offline contacts
		    recordStore = RecordStoreHelper.openStore("Show offline contacts", true, -24, 1);
		    break;
		case 7: // Auto AIM
		    recordStore = RecordStoreHelper.openStore("AIM", true, -24, 1);
		    break;
		case 10:
		    recordStore = RecordStoreHelper.openStore("TCP", true, -24, 1);
		    break;
		default:
		    break;
	    }

	    // First use: the default is written back as decimal text, e.g. setting 6 stores "0" and
	    // returns 0.
	    if (recordStore.getNumRecords() == 0) {
		if (index == 4) {
		    iVal = msnDefaultEnabled ? 1 : 0;
		} else if (index == 5) {
		    iVal = yahooDefaultEnabled ? 1 : 0;
		} else if (index == 6) {
		    iVal = 0;
		} else if (index == 7) {
		    iVal = aimDefaultEnabled ? 1 : 0;
		} else if (index == 10) {
		    // Setting 10 reports -1 while empty and nothing is written; the finally block still
		    // closes the store.
		    return -1;
		}
		byte[] byRec = new StringBuffer().append(iVal).toString().getBytes();
		recordStore.addRecord(byRec, 0, byRec.length);
		return iVal;
	    }
	    // Values are decimal text in record 1; a parse failure falls to the catch and returns 1.
	    return Integer.parseInt(new String(recordStore.getRecord(1)));
	} catch (Exception exception) {
	    return iVal;
	} finally {
	    closeStore(recordStore);
	}
    }

    /**
     * Writes on as decimal text into record 1 of the setting's store. Only setting 10 adds the
     * record when the store is empty; the others overwrite record 1, which loadSetting creates on
     * first read, and any failure is dropped.
     */
    public static void saveSetting(int setting, int on) {
	RecordStore recordStore = null;
	try {
	    switch (setting) {
		case 1: // Save password
		    recordStore = RecordStoreHelper.openStore("Save Password", true, -24, 1);
		    break;
		case 2: // Sound settings
		    recordStore = RecordStoreHelper.openStore("Sound", true, -24, 1);
		    break;
		case 4: // Auto MSN
		    recordStore = RecordStoreHelper.openStore("MSN", true, -24, 1);
		    break;
		case 5: // Auto Yahoo!
		    recordStore = RecordStoreHelper.openStore("Yahoo!", true, -24, 1);
		    break;
		case 6: // Show offline contacts
		    recordStore = RecordStoreHelper.openStore("Show offline contacts", true, -24, 1);
		    break;
		case 7: // Auto AIM
		    recordStore = RecordStoreHelper.openStore("AIM", true, -24, 1);
		    break;
		case 10:
		    recordStore = RecordStoreHelper.openStore("TCP", true, -24, 1);
		    break;
		default:
		    break;
	    }

	    byte[] byRec = new StringBuffer().append(on).toString().getBytes();
	    if (setting == 10 && recordStore.getNumRecords() == 0) {
		recordStore.addRecord(byRec, 0, byRec.length);
	    } else {
		recordStore.setRecord(1, byRec, 0, byRec.length);
	    }
	} catch (Exception exception) {
	} finally {
	    closeStore(recordStore);
	}
    }

    /**
     * Text stored for setting 1 or 2; null when the store is empty or can't be read.
     */
    public static String loadStringSetting(int setting) {
	RecordStore recordStore = null;
	try {
	    switch (setting) {
		case 1:
		    recordStore = RecordStoreHelper.openStore("Server", true, -24, 1);
		    break;
		case 2:
		    recordStore = RecordStoreHelper.openStore("Port", true, -24, 1);
		    break;
		default:
		    break;
	    }

	    if (recordStore.getNumRecords() == 0) {
		return null;
	    }
	    return new String(recordStore.getRecord(1));
	} catch (Exception exception) {
	    return null;
	} finally {
	    closeStore(recordStore);
	}
    }

    /**
     * Adds record 1 on first save and overwrites it later; errors are ignored.
     */
    public static void saveStringSetting(int setting, String value) {
	RecordStore recordStore = null;
	try {
	    switch (setting) {
		case 1:
		    recordStore = RecordStoreHelper.openStore("Server", true, -24, 1);
		    break;
		case 2:
		    recordStore = RecordStoreHelper.openStore("Port", true, -24, 1);
		    break;
		default:
		    break;
	    }

	    byte[] byRec = value.getBytes();
	    if (recordStore.getNumRecords() == 0) {
		recordStore.addRecord(byRec, 0, byRec.length);
	    } else {
		recordStore.setRecord(1, byRec, 0, byRec.length);
	    }
	} catch (Exception exception) {
	} finally {
	    closeStore(recordStore);
	}
    }

    /**
     * Accepts null and swallows close errors, so each finally block can call it without checks.
     */
    public static void closeStore(RecordStore recordStore) {
	try {
	    if (recordStore != null) {
		recordStore.closeRecordStore();
		return;
	    }
	} catch (Exception ignored) {
	}
    }

    /**
     * Keeps a store of up to five recently joined room names, with no duplicates.
     */
    public static void addRecentEntry(String roomName) {
	RecordStore recordStore = null;
	RecordEnumeration recordEnumeration = null;
	try {
	    recordStore = RecordStoreHelper.openStore("frms", true, -24, 1);
	    recordEnumeration = recordStore.enumerateRecords(null, null, false);

	    // The duplicate check walks the enumeration once; an existing name ends the method without
	    // change.
	    for (int i = 1; i <= recordStore.getNumRecords(); i++) {
		if (roomName.compareTo(new String(recordEnumeration.nextRecord())) == 0) {
		    return;
		}
	    }

	    // Reset so the eviction below starts from the first record again.
	    recordEnumeration.reset();

	    // keep at most five recent rooms
	    if (recordStore.getNumRecords() >= 5) {
		// Evicts whichever record the enumeration yields first (a null comparator gives no defined
		// order); the add below brings the count back to five.
		recordStore.deleteRecord(recordEnumeration.nextRecordId());
	    }

	    recordStore.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
	} catch (Exception ignored) {
	} finally {
	    closeStore(recordStore);
	    if (recordEnumeration != null) {
		recordEnumeration.destroy();
	    }
	}
    }

    /**
     * Joins the recent room names, each preceded by ';', so entries A and B give ";A;B". The store
     * is opened without creating it, so before any room was joined the open fails and nothing is
     * collected.
     */
    private static String loadRecentEntries() {
	String entries = "";
	RecordStore recordStore = null;
	RecordEnumeration recordEnumeration = null;
	try {
	    recordStore = RecordStoreHelper.openStore("frms", false, -24, 1);
	    recordEnumeration = recordStore.enumerateRecords(null, null, false);
	    while (recordEnumeration.hasNextElement()) {
		entries = new StringBuffer(String.valueOf(entries)).append(";").append(new String(recordEnumeration.nextRecord())).toString();
	    }
	    return entries;
	} catch (Exception exception) {
	} finally {
	    closeStore(recordStore);
	    if (recordEnumeration != null) {
		recordEnumeration.destroy();
	    }
	}

	return entries;
    }

    /**
     * Shows a notification (type 20) or an error dialog (any other type) over nextScreen.
     * nextScreenState is what the dialog returns to when dismissed, and nextInputMode routes that
     * dismissal, e.g. 43 makes Continue restore the stored state.
     */
    public final void showDialog(String message, int nextInputMode, String title, int nextScreenState, int nextScreen, int type) {
	inputMode = nextInputMode;
	currentScreen = nextScreen;
	ListMenu dialog;
	if (type == 20) {
	    notificationDialog = new ListMenu(this, type, title, nextScreenState);
	    dialog = notificationDialog;
	} else {
	    errorDialog = new ListMenu(this, type, title, nextScreenState);
	    dialog = errorDialog;
	}
	dialog.wrapText(message);
	screenState = type;
    }

    /**
     * Requests are sent right after this: the progress dialog replaces any overlay, the canvas is
     * brought back from a text box, and nextScreenState is what Back restores after cancelling the
     * request.
     */
    private synchronized void showProgress(String title, int nextScreenState, String message) {
	screenState = 23;
	progressDialog = new ListMenu(this, 23, title, nextScreenState);
	progressDialog.wrapText(message);
	display.setCurrent(this);
	progressDialog.start();
    }

    /**
     * Builds the sign-in menu for imNetwork, replacing currentMenu, and shows it as screenState
     * 24.
     */
    public final synchronized void showSignInMenu() {
	String title = null;
	int type = 0;
	if (imNetwork == 85) {
	    title = "MSN";
	    if (msnDefaultEnabled) {
		type = 1;
	    }
	} else if (imNetwork == 86) {
	    title = "Yahoo!";
	    if (yahooDefaultEnabled) {
		type = 1;
	    }
	} else if (imNetwork == 87) {
	    title = "AIM";
	    if (aimDefaultEnabled) {
		type = 1;
	    }
	}
	currentMenu = new ListMenu(this, 24, title, screenState);
	currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
	currentMenu.addItem(-1, null, (byte) 1, null, -1);
	currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
	// Remove IM gets style 1 only when the network's *DefaultEnabled flag is set and style 2
	// otherwise, the same style switch the Chat and Expand items use.
	currentMenu.addItem(-1, "Remove IM", type != 0 ? (byte) 1 : (byte) 2, null, -1);
	screenState = 24;
    }

    /**
     * Post-login checks run in order, and state says where to resume: 0 checks the connection
     * type, 1 authentication, 2 the announcement, 3 the IM auto sign-ins. A check that needs the
     * user returns, and the matching Continue resumes with a higher state, e.g. the announcement
     * dialog (inputMode 14) resumes at 3.
     */
    public final synchronized void advanceLogin(int state) {
	// Only at state 0: a saved connection setting equal to STATE_ONLINE while Main.state is
	// STATE_OFFLINE gives an info notice and stops.
	if (state == 0 && loadSetting(10) == Main.STATE_ONLINE && Main.state == Main.STATE_OFFLINE) {
	    showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
	    return;
	}
	// Unauthenticated users go to the authenticate screen 41; authPending false makes 'Remind me
	// later' continue with advanceLogin(2).
	if (state <= 1 && !authenticated) {
	    currentScreen = 41;
	    authPending = false;
	    return;
	}
	if (state <= 2 && announcement != null) {
	    showDialog(announcement, 14, "Announcement", 0, currentScreen, 20);
	    return;
	}
	// For the first network with auto sign-in on (settings 4, 5, 7) whose *DefaultEnabled flag is
	// false, the setup form opens instead; form = null makes paint rebuild it. Backing out of it
	// turns the setting off and calls advanceLogin(3) again, so the next network is checked.
	if (state <= 3) {
	    imNetwork = 85;
	    loginState = 0;
	    screenState = 0;
	    if (loadSetting(4) == 1 && !msnDefaultEnabled) {
		currentScreen = 22;
		form = null;
		imNetwork = 85;
		return;
	    }
	    if (loadSetting(5) == 1 && !yahooDefaultEnabled) {
		currentScreen = 22;
		form = null;
		imNetwork = 86;
		return;
	    }
	    if (loadSetting(7) == 1 && !aimDefaultEnabled) {
		currentScreen = 22;
		form = null;
		imNetwork = 87;
		return;
	    }
	    // Setup complete: loginState 1 marks the auto sign-in phase, and connect starts from the
	    // first network.
	    loginState = 1;
	    currentScreen = 10;
	    imNetwork = 85;
	    connect();
	}
    }

    /**
     * Signs in to the first network, from imNetwork onward, whose auto sign-in setting is on; the
     * '<=' tests let a later call skip networks already tried. With setting 4 off and 5 and 7 on,
     * a call at 85 connects 86; if that fails, the error's Back moves to 87, clears setting 5 and
     * calls again. With none left, loginState becomes 4.
     */
    public final synchronized void connect() {
	if (loadSetting(4) == 1 && imNetwork == 85) {
	    showProgress("Connect", 0, "Connecting to MSN");
	    // The second argument is the network's sign-in id: 2, 4 or 3 for codes 85, 86 and 87.
	    client.sendImCommand((short) 206, 2, 1, showOfflineContacts);
	    return;
	}
	if (loadSetting(5) == 1 && imNetwork <= 86) {
	    imNetwork = 86;
	    showProgress("Connect", 0, "Connecting to Yahoo!");
	    client.sendImCommand((short) 206, 4, 1, showOfflineContacts);
	    return;
	}
	if (loadSetting(7) == 1 && imNetwork <= 87) {
	    imNetwork = 87;
	    showProgress("Connect", 0, "Connecting to AIM");
	    client.sendImCommand((short) 206, 3, 1, showOfflineContacts);
	    return;
	}
	loginState = 4;
	currentScreen = 10;
	screenState = 0;
    }

    /**
     * Returns source unchanged if it fits; otherwise the shortest prefix whose width reaches width
     * minus the width of "...", followed by "...". If no shorter prefix reaches that, the whole
     * string gets the dots.
     */
    public static String ellipsize(String source, int width, Graphics graphics) {
	if (graphics.getFont().stringWidth(source) <= width) {
	    return source;
	}
	int i;
	for (i = 1; i < source.length(); i++) {
	    if (graphics.getFont().stringWidth(source.substring(0, i)) >= width - graphics.getFont().stringWidth("...")) {
		break;
	    }
	}
	return source.substring(0, i).concat("...");
    }

    public final void scrollRoster(int x, int y) {
	rosterView.updatePresence(x, y);
    }

    /**
     * For phone-number text boxes (constraint 3, TextField.PHONENUMBER) drops one trailing '\0',
     * so "123\0" becomes "123"; callers run it before reading the number.
     */
    private void stripNullTerminator() {
	if (textBox.getConstraints() == 3 && textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
	    textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
	}
    }

    /**
     * Rebuilds the room list from chatRooms at page 1: rooms carry value -1 and the action items
     * values 1 to 3, which the Select handler for screenState 7 dispatches on. It also returns to
     * the roster screen.
     */
    private void showChatRooms() {
	chatRoomPage = 1;
	currentMenu = new ListMenu(this, 7, "Chat Rooms", 0);
	for (int i = 0; i < chatRooms.size(); i++) {
	    Packet room = (Packet) chatRooms.elementAt(i);
	    currentMenu.addItem(0, room.getString(1), (byte) 1, new StringBuffer("(").append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString(), -1);
	}

	currentMenu.addItem(-1, null, (byte) 1, null, -1);
	currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
	currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
	currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
	currentScreen = 10;
	screenState = 7;
    }

    private void showMyAccount() {
	screenState = 26;
	currentMenu = new ListMenu(this, 26, "My Account", 0);
	currentMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Fills the group chooser with each group's title, using its level as the value, and returns
     * the count; callers open the chooser only with more than one group and otherwise use
     * getValue(0) directly.
     */
    private int chooseGroup(String title, int nextScreenState) {
	groupChooser = new ListMenu(this, 8, title, nextScreenState);
	Vector items = ContactList2.getContactItems();
	for (int i = 0; i < items.size(); i++) {
	    groupChooser.addItem(-1, ((Contact) items.elementAt(i)).title, (byte) 1, null, ((Contact) items.elementAt(i)).level);
	}

	return groupChooser.getItemCount();
    }

    /**
     * Builds the chat menu from the selected view's alignment: 3 gives the room actions, 2 group
     * chat actions, anything else one-to-one actions that depend on whether the partner has an id
     * and a nickname. The canvas is brought back in case a text box was showing.
     */
    private void showRoomMenu() {
	ChatView selectedItem = rosterView.getItem(rosterView.selected);
	screenState = 29;
	currentMenu = new ListMenu(this, 29, "Menu", 0);
	if (selectedItem.alignment == 3) { // chat room
	    currentMenu.addItem(-1, "List Users", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
	} else {
	    if (selectedItem.alignment == 2) { // group chat
		currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
	    } else {
		if (selectedItem.getId() == -1) {
		    currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		}
		if (selectedItem.getNickname() != null) {
		    currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
		    currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
		}
	    }
	    currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
	}

	display.setCurrent(this);
    }

    /**
     * Reopens the menu for the selected roster item: state 0 the group menu, 1 the contact menu, 3
     * the main menu; other states leave screenState unchanged.
     */
    private void restoreScreenState() {
	Contact item = ContactList2.getItem(ContactList2.getSelectedIndex());
	switch (item.state) {
	    case 0:
		screenState = 2;
		return;
	    case 1:
		screenState = 1;
		return;
	    case 3:
		screenState = 10;
		return;
	    default:
		return;
	}
    }

    /**
     * Dispatches each command by kind, then by screenState, by whether a text box is showing and
     * finally by currentScreen, with inputMode choosing among multi-step flows. Continue and Send
     * share one path, and FIRE in handleKey re-enters here with defaultCommand.
     */
    public final void commandAction(Command command, Displayable displayable) {
	// RecordStoreHelper gets the first chance; a true result means it consumed the command.
	if (RecordStoreHelper.handleCommand(this, command, displayable)) {
	    return;
	}
	if (command == blankCommand) {
	    return;
	}
	if (command == closeCommand) {
	    // Close leaves an info screen for the screen that opened it; 18 returns to whichever form
	    // was last built, and About returns to the roster with Settings reopened.
	    switch (currentScreen) {
		case 1:
		    currentScreen = 10;
		    screenState = 3;
		    break;
		case 12:
		    currentScreen = 11;
		    break;
		case 18:
		    currentScreen = form.type;
		    break;
		case 26:
		    currentScreen = 29;
		    break;
		case 28:
		    currentScreen = 27;
		    break;
		case 35:
		    currentScreen = 34;
		    break;
		case 36:
		    currentScreen = 30;
		    break;
		case 37:
		    currentScreen = 25;
		    break;
		case 39:
		    currentScreen = 38;
		    break;
		default:
		    break;
	    }
	    repaint();
	} else if (command == menuCommand) {
	    // In a chat the chat menu opens; on the roster the menu depends on the selected item's
	    // state.
	    if (currentScreen == 6) {
		showRoomMenu();
	    } else if (currentScreen == 10) {
		Contact item = ContactList2.getItem(ContactList2.getSelectedIndex());
		if (item.state == 3) {
		    screenState = 10;
		    mainMenu.reset();
		} else if (item.state == 0) {
		    // A group with openCount 0 gets Expand in style 2; otherwise its enabled flag picks
		    // the Expand or Collapse label.
		    if (item.openCount == 0) {
			groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
		    } else {
			groupMenu.setItem(0, -1, item.enabled ? "Expand" : "Collapse", (byte) 1, null, -1);
		    }
		    screenState = 2;
		    groupMenu.reset();
		} else if (item.state == 1) {
		    // Chat gets style 1 only when the contact has content and kind is not 99.
		    byte option = item.hasContent() && item.kind != 99 ? (byte) 1 : (byte) 2;
		    contactMenu.setItem(0, -1, "Chat", option, null, -1);
		    screenState = 1;
		    contactMenu.reset();
		}
	    }
	    repaint();
	} else if (command == unblockCommand) {
	    // Unblocks the highlighted name; cancelling the progress returns to the blocked-users
	    // list.
	    showProgress("Blocked Users", screenState, new StringBuffer("Unblocking ").append(currentMenu.getText(currentMenu.selectedIndex)).toString());
	    client.sendBlockUser(currentMenu.getText(currentMenu.selectedIndex), false);
	} else if (command == backCommand) {
	    // Back closes the overlay first; only with no overlay does it act on a text box or the
	    // screen.
	    if (screenState > 0) {
		switch (screenState) {
		    case 1: // Contact menu
		    case 2: // Group menu
		    case 10: // Main menu
		    case 29: // Room menu
			screenState = 0;
			break;
		    // Settings, presence, the account menu and the network lists return to the menu for
		    // the selected roster item.
		    case 3:
		    case 9:
		    case 25:
		    case 26:
		    case 27:
			restoreScreenState();
			break;
		    case 7: // Chat room listing
			// The last item's value tells the listings apart: 1 to 3 means the first page with its
			// action items, so Back goes to the main menu; any other listing is replaced by the
			// first page again.
			if (currentMenu.getValue(currentMenu.getItemCount() - 1) <= 3 && currentMenu.getValue(currentMenu.getItemCount() - 1) != -1) {
			    screenState = 10;
			    break;
			}
			showChatRooms();
			break;
		    case 8: // Group chooser
			// The chooser returns to the overlay it was opened from; menuId -1 maps to no overlay.
			screenState = groupChooser.menuId == -1 ? 0 : groupChooser.menuId;
			break;
		    case 21: // Error
			// An error with menuId -1 ends the session: back to login with the roster cleared.
			if (errorDialog.menuId == -1) {
			    currentScreen = 15;
			    ContactList2.clear();
			    screenState = 0;
			    break;
			}
			screenState = errorDialog.menuId;
			if (errorDialog.menuId == 7) {
			    showChatRooms();
			} else if (errorDialog.menuId == 29) {
			    showRoomMenu();
			}
			// During auto sign-in an error means the current network failed: its auto setting is
			// turned off and connect tries the next; after the last, the roster shows.
			if (loginState == 1) {
			    if (imNetwork == 85) {
				imNetwork = 86;
				saveSetting(4, 0);
				connect();
				break;
			    }
			    if (imNetwork == 86) {
				imNetwork = 87;
				saveSetting(5, 0);
				connect();
				break;
			    }
			    saveSetting(7, 0);
			    currentScreen = 10;
			    screenState = 0;
			}
			break;
		    case 22: // Confirm
			// Cancelling a credit-card confirmation clears inputMode 45 so the next submit asks
			// again.
			if (inputMode == 45)
			    inputMode = 0;
			// menuId 24 belongs to the Remove IM confirmation, which goes back to a rebuilt
			// sign-in menu.
			if (confirmDialog.menuId == 24) {
			    showSignInMenu();
			    break;
			}
			screenState = confirmDialog.menuId;
			break;
		    case 23: // Progress
			// Cancelling a progress dialog abandons the pending request and stops the dialog that
			// showProgress started.
			screenState = progressDialog.menuId;
			client.cancelPending();
			progressDialog.stop();
			break;
		    case 24: // IM sign in menu
			// Back from a network's sign-in menu shows the network list; loginState 2 makes a
			// setup form opened from there return to the sign-in menu.
			loginState = 2;
			currentMenu = new ListMenu(this, 27, "IMs", 0);
			currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
			currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
			screenState = 27;
			break;
		    case 30:
		    case 31:
		    case 32:
		    case 33:
		    case 35:
			showRoomMenu();
			break;
		    case 34: // Blocked users
			screenState = 3;
			break;
		    default:
			break;
		}
	    } else if (display.getCurrent() == textBox) {
		// Back from a text box steps back one stage of a multi-step input or returns to where the
		// input started.
		switch (inputMode) {
		    case 0:
		    case 1:
			restoreScreenState();
			break;
		    case 2:
			// Back from the SMS number step reopens the message step, 160 characters at most, with
			// the text that recipientNumber holds at that point.
			inputMode = 1;
			showTextInput("SMS Message:", recipientNumber != null ? recipientNumber : "", 160, 0);
			return;
		    case 4:
			currentScreen = 3;
			break;
		    case 5:
			// Back from the display-name step asks for the mobile number again, starting empty.
			inputMode = 4;
			showTextInput("Mobile Number", "", 320, 3);
			return;
		    case 6:
			currentScreen = 17;
			break;
		    case 10:
			screenState = 2;
			break;
		    case 13:
			currentScreen = 41;
			break;
		    case 15:
			currentScreen = 40;
			break;
		    case 38:
			showRoomMenu();
			break;
		    default:
			break;
		}
		display.setCurrent(this);
	    } else if (screenState != -1 && currentScreen != 14 && currentScreen != 42 && currentScreen != 30) {
		switch (currentScreen) {
		    case 3:
		    case 17:
		    case 23:
			restoreScreenState();
			currentScreen = 10;
			break;
		    case 4:
			currentScreen = rosterView.selected == -1 ? 3 : 6;
			break;
		    case 5:
		    case 20:
		    case 25:
			currentScreen = 10;
			showMyAccount();
			break;
		    case 9:
			if (rosterView.selected != -1) {
			    showRoomMenu();
			    break;
			}
			restoreScreenState();
			currentScreen = 10;
			break;
		    case 11:
		    case 34:
			showChatRooms();
			break;
		    case 13:
			currentScreen = 42;
			break;
		    case 22: // IM setup
			// Setup reached during login (loginState 0): backing out turns that network's auto
			// sign-in off and resumes the checks at state 3. Reached from the sign-in menu
			// (loginState 2): return there and mark the flow done.
			if (loginState == 0) {
			    switch (imNetwork) {
				case 85:
				    saveSetting(4, 0);
				    break;
				case 86:
				    saveSetting(5, 0);
				    break;
				case 87:
				    saveSetting(7, 0);
				    break;
				default:
				    break;
			    }
			    advanceLogin(3);
			    break;
			}
			if (loginState == 2) {
			    loginState = 4;
			    currentScreen = 10;
			    showSignInMenu();
			}
			break;
		    case 27:
		    case 29:
			currentScreen = 25;
			break;
		    case 38:
			currentScreen = 20;
			break;
		    case 40:
			currentScreen = 41;
			break;
		    default:
			break;
		}
	    } else {
		currentScreen = 15;
		screenState = 0;
	    }
	    repaint();
	} else if (command == selectCommand) {
	    // Headings are ignored; the action is chosen by overlay first, then in the default branch
	    // by the item's text, so the same text behaves the same in each menu.
	    ListMenu menu = getActiveMenu();
	    if (!menu.isHeading(menu.selectedIndex)) {
		String text = menu.getText(menu.selectedIndex);
		switch (screenState) {
		    case 7: // Chat rooms
			// Value -1 marks a room; values 1 to 5 are list actions: more rooms, search, create,
			// next page, previous page.
			if (currentMenu.getValue(currentMenu.selectedIndex) != -1) {
			    if (currentMenu.getValue(currentMenu.selectedIndex) == 1) {
				searchTerm = null;
				showProgress("Chat Rooms", 0, "Retrieving...(www.chat-mirror.example)");
				client.sendRoomSearch(null, -1, null);
			    } else if (currentMenu.getValue(currentMenu.selectedIndex) == 2) {
				currentScreen = 34;
				screenState = 0;
			    } else if (currentMenu.getValue(currentMenu.selectedIndex) == 3) {
				searchTerm = null;
				currentScreen = 11;
				screenState = 0;
			    } else if (currentMenu.getValue(currentMenu.selectedIndex) == 4) {
				showProgress("Chat Rooms", 0, "Retrieving...(www.chat-mirror.example)");
				// Paging keeps searchTerm, so a search result pages through the same search; from
				// page 1, value 4 requests page 2.
				client.sendRoomSearch(searchTerm != null ? searchTerm : null, ++chatRoomPage, null);
			    } else if (currentMenu.getValue(currentMenu.selectedIndex) == 5) {
				showProgress("Chat Rooms", 0, "Retrieving...(www.chat-mirror.example)");
				client.sendRoomSearch(searchTerm != null ? searchTerm : null, --chatRoomPage, null);
			    }
			    repaint();
			    return;
			}
			// The room is recorded as recent before the join request; cancelling the progress
			// returns to the room list.
			addRecentEntry(currentMenu.getText(currentMenu.selectedIndex));
			showProgress("Chat Rooms", 7, "Joining Chat Room...(www.chat-mirror.example)");
			client.sendCommand((short) 703, currentMenu.getText(currentMenu.selectedIndex));
			return;
		    case 9: { // Presence
			int presence = 1;
			// Presence comes from the item's icon id as set in the Set Presence menu: 10 gives 1,
			// 11 gives 4, 12 gives 3, 14 gives 99; anything else keeps 1.
			switch (currentMenu.getIconId(currentMenu.selectedIndex)) {
			    case 10:
				presence = 1;
				break;
			    case 11:
				presence = 4;
				break;
			    case 12:
				presence = 3;
				break;
			    case 14:
				presence = 99;
				break;
			    default:
				break;
			}
			showProgress("Presence", 0, "Changing Presence...(www.chat-mirror.example)");
			client.sendPresence(presence);
			return;
		    }
		    case 25: // Chat network
			// Chat view network ids are 1, 4, 6 and 5 for the four labels in the order they are
			// tested.
			if (currentMenu.getText(currentMenu.selectedIndex).equals("mig33 chat")) {
			    rosterView.addContact(selectedContact, 1, 1);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("MSN chat")) {
			    rosterView.addContact(selectedContact, 4, 1);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Yahoo! chat")) {
			    rosterView.addContact(selectedContact, 6, 1);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("AIM chat")) {
			    rosterView.addContact(selectedContact, 5, 1);
			}
			repaint();
			return;
		    case 27: // IM network
			if (currentMenu.getText(currentMenu.selectedIndex).equals("MSN")) {
			    imNetwork = 85;
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Yahoo!")) {
			    imNetwork = 86;
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("AIM")) {
			    imNetwork = 87;
			}
			showSignInMenu();
			repaint();
			return;
		    case 29: // Room menu
			// List Users, Private Chat and Kick User send the same 707 request with the room
			// title; only inputMode (40, 41, 39) and the progress return state differ.
			if (currentMenu.getText(currentMenu.selectedIndex).equals("List Users")) {
			    inputMode = 40;
			    showProgress("List Users", screenState, "Listing room users...(www.chat-mirror.example)");
			    client.sendCommand((short) 707, rosterView.getItem(rosterView.selected).title);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Invite User")) {
			    currentMenu = new ListMenu(this, 32, "Invite User", 0);
			    // Candidates are contacts (state 1) with a label, mode other than 99 and a label
			    // different from the user's own name; read under the roster lock.
			    synchronized (roster) {
				for (int i = 0; i < ContactList2.items.size(); i++) {
				    if (ContactList2.getItem(i).state == 1 && ContactList2.getItem(i).label != null && ContactList2.getItem(i).mode != 99
					    && !ContactList2.getItem(i).label.equals(ServerLink.credentials[0])) {
					currentMenu.addItem(-1, ContactList2.getItem(i).label, (byte) 1, null, -1);
				    }
				}
			    }
			    if (currentMenu.getItemCount() == 0) {
				showDialog("None of your contacts are online.", inputMode, "Warning", 29, currentScreen, 21);
			    } else {
				screenState = 32;
			    }
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Private Chat")) {
			    inputMode = 41;
			    showProgress("Private Chat", 29, "Retrieving...(www.chat-mirror.example)");
			    client.sendCommand((short) 707, rosterView.getItem(rosterView.selected).title);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Kick User")) {
			    inputMode = 39;
			    showProgress("Kick User", 29, "Retrieving...(www.chat-mirror.example)");
			    client.sendCommand((short) 707, rosterView.getItem(rosterView.selected).title);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Leave Room")) {
			    showProgress("Leave Room", 0, "Processing...(www.chat-mirror.example)");
			    client.sendCommand((short) 704, rosterView.getItem(rosterView.selected).title);
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Add to Contact List")) {
			    // Group chats have no nickname, so their users are fetched first (754, inputMode
			    // 42) and picked from a list; a one-to-one chat opens the add form prefilled with
			    // the nickname.
			    if (rosterView.getItem(rosterView.selected).getNickname() == null) {
				inputMode = 42;
				showProgress("Group Chat", 0, "Retrieving User list...");
				client.sendCommand((short) 754, rosterView.getItem(rosterView.selected).title);
			    } else {
				form = new FormView(this, "Add mig33 contact", 4, rosterView.getItem(rosterView.selected).getNickname());
				currentScreen = 4;
				screenState = 0;
			    }
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Block User")) {
			    // Confirmation first; Continue with inputMode 35 sends the block.
			    inputMode = 35;
			    confirmDialog = new ListMenu(this, 22, "Block User", screenState);
			    confirmDialog.wrapText(new StringBuffer("Are you sure you would like to block ").append(rosterView.getItem(rosterView.selected).getNickname()).append(" ?").toString());
			    screenState = 22;
			} else if (currentMenu.getText(currentMenu.selectedIndex).equals("Close Chat")) {
			    // Group chats (alignment 2) are left on the server; other chats are only removed
			    // locally.
			    if (rosterView.getItem(rosterView.selected).alignment == 2) {
				showProgress("Leave Room", 0, "Leaving Group Chat...");
				client.sendCommand((short) 753, rosterView.getItem(rosterView.selected).title);
			    } else {
				rosterView.removeSelected();
				screenState = 0;
			    }
			}
			repaint();
			return;
		    case 30: // Kick user
			showProgress("Kick User", 0, "Request Kick...");
			client.sendRoomAction(currentMenu.getText(currentMenu.selectedIndex), rosterView.getItem(rosterView.selected).title);
			return;
		    case 31: { // Private chat
			// Item 0 of the private chat list asks for a username (inputMode 38); any other item
			// opens a chat with that name.
			if (currentMenu.selectedIndex == 0) {
			    inputMode = 38;
			    showTextInput("Enter Username", "", 320, 0);
			    return;
			}
			Contact contact = new Contact(currentMenu.getText(currentMenu.selectedIndex), 1, 1, 0);
			contact.setProperty(57, currentMenu.getText(currentMenu.selectedIndex));
			rosterView.addContact(contact, 1, 1);
			screenState = 0;
			repaint();
			return;
		    }
		    case 32: // Invite user
			showProgress("Invite User", screenState, "Inviting user...(www.chat-mirror.example)");
			// A chat with a title passes null as the first argument; one without passes its
			// nickname.
			client.sendGroupChatInvite(rosterView.getItem(rosterView.selected).title != null ? null : rosterView.getItem(rosterView.selected).getNickname(),
				currentMenu.getText(currentMenu.selectedIndex), rosterView.getItem(rosterView.selected).title);
			return;
		    case 35: // Group chat users
			// Only the Add to Contact List flow (inputMode 42) acts on a picked user.
			if (inputMode == 42) {
			    form = new FormView(this, "Add mig33 contact", 4, currentMenu.getText(currentMenu.selectedIndex));
			    currentScreen = 4;
			    screenState = 0;
			}
			repaint();
			return;
		    default:
			// Chat offers each network on which the contact has an account that the user may use;
			// networkId ends as the id of the last one added.
			if (text.compareTo("Chat") == 0) {
			    int networkId = 1;
			    selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
			    currentMenu = new ListMenu(this, 25, "Chat", screenState);
			    if (selectedContact.label != null && selectedContact.mode != 99) {
				currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
			    }
			    if (msnChatAvailable && selectedContact.description != null && selectedContact.priority != 99) {
				currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
				// Chat network ids here (4, 6, 5) differ from the sign-in ids 2, 4, 3 used with
				// sendImCommand for the same networks.
				networkId = 4;
			    }
			    if (yahooChatAvailable && selectedContact.summary != null && selectedContact.rank != 99) {
				currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
				networkId = 6;
			    }
			    if (aimChatAvailable && selectedContact.note != null && selectedContact.status != 99) {
				currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
				networkId = 5;
			    }
			    // With one choice or none the chat opens at once: if only the last network
			    // qualifies, networkId is 5; if none does, it stays 1.
			    if (currentMenu.getItemCount() > 1) {
				screenState = 25;
			    } else {
				rosterView.addContact(selectedContact, networkId, 1);
			    }
			    repaint();
			    return;
			}
			if (text.compareTo("View Details") == 0) {
			    selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
			    form = new FormView(this, "Contact Details", 9, null);
			    // Fields are filled by matching the labels of text items (type 0).
			    for (int i = 0; i < form.itemCount(); i++) {
				if (form.getItemType(i) == 0) {
				    if (form.getItemLabel(i).compareTo("Display Name") == 0) {
					form.setItemText(i, selectedContact.name);
				    } else if (form.getItemLabel(i).compareTo("mig33 Username") == 0 && selectedContact.label != null) {
					form.setItemText(i, selectedContact.label);
				    } else if (form.getItemLabel(i).compareTo("Mobile Number") == 0) {
					form.setItemText(i, selectedContact.value);
				    } else if (form.getItemLabel(i).compareTo("MSN Username") == 0) {
					form.setItemText(i, selectedContact.description);
				    } else if (form.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
					form.setItemText(i, selectedContact.summary);
				    } else if (form.getItemLabel(i).compareTo("AIM Username") == 0) {
					form.setItemText(i, selectedContact.note);
				    }
				}
			    }
			    currentScreen = 9;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Sign In") == 0) {
			    showProgress("Connect", screenState, new StringBuffer("Connecting to ").append(getNetworkName()).toString());
			    // imNetwork 85 and 86 map to sign-in ids 2 and 4, any other value to 3.
			    client.sendImCommand((short) 206, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, 1, showOfflineContacts);
			    return;
			}
			if (text.compareTo("Sign Out") == 0) {
			    showProgress("Disconnect", screenState, new StringBuffer("Disconnecting from ").append(getNetworkName()).toString());
			    client.sendImCommand((short) 302, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, -1, false);
			    return;
			}
			if (text.compareTo("Add/Edit IM") == 0) {
			    loginState = 2;
			    // If the IM details are not loaded yet they are requested (905) and the method
			    // returns without opening the form; once loaded, the form is prefilled from the
			    // network's two fields, empty when absent.
			    if (imDetails == null) {
				showProgress("IM Details", screenState, "Retrieving IM Details...");
				client.sendOp((short) 905);
				return;
			    }
			    if (imNetwork == 85) {
				form = new FormView(this, "MSN Setup", 22, "MSN");
				form.setCredentials(imDetails.getString(15) != null ? imDetails.getString(15) : "", imDetails.getString(16) != null ? imDetails.getString(16) : "");
			    } else if (imNetwork == 86) {
				form = new FormView(this, "Yahoo! Setup", 22, "Yahoo!");
				form.setCredentials(imDetails.getString(18) != null ? imDetails.getString(18) : "", imDetails.getString(19) != null ? imDetails.getString(19) : "");
			    } else if (imNetwork == 87) {
				form = new FormView(this, "AIM Setup", 22, "AIM");
				form.setCredentials(imDetails.getString(21) != null ? imDetails.getString(21) : "", imDetails.getString(22) != null ? imDetails.getString(22) : "");
			    }
			    currentScreen = 22;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Open Chat Rooms") == 0) {
			    searchTerm = null;
			    chatRooms.removeAllElements();
			    showProgress("Chat Rooms", 0, "Retrieving...(www.chat-mirror.example)");
			    // The unfiltered list request carries the recent room names as ';'-joined text.
			    client.sendRoomSearch(null, -1, loadRecentEntries());
			    return;
			}
			if (text.compareTo("Expand") == 0) {
			    synchronized (roster) {
				roster.setItemExpanded(false, ContactList2.getSelectedIndex());
			    }
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Collapse") == 0) {
			    synchronized (roster) {
				roster.setItemExpanded(true, ContactList2.getSelectedIndex());
				ContactList2.setDirty(true);
			    }
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Delete Contact") == 0) {
			    inputMode = 21;
			    selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
			    confirmDialog = new ListMenu(this, 22, "Delete Contact?", screenState);
			    confirmDialog.wrapText(new StringBuffer("You are about to delete \"").append(selectedContact.name).append("\" from your contact list.")
				    .append(selectedContact.description == null && selectedContact.summary == null ? "" : "This will also delete this contact from your desktop IM.").toString());
			    screenState = 22;
			    repaint();
			    return;
			}
			if (text.compareTo("Delete Group") == 0) {
			    selectedGroup = ContactList2.getItem(ContactList2.getSelectedIndex());
			    // Deleting needs openCount 0 (the warning says the group must be empty) and at
			    // least two groups; both warnings return to the group menu (2).
			    if (selectedGroup.openCount == 0) {
				if (ContactList2.getContactItems().size() > 1) {
				    inputMode = 22;
				    confirmDialog = new ListMenu(this, 22, "Delete Group?", screenState);
				    confirmDialog.wrapText(new StringBuffer("You are about to delete the group \"").append(selectedGroup.title).append("\" from your contact list.").toString());
				    screenState = 22;
				} else {
				    showDialog("You must have at least one group.", inputMode, "Warning", 2, currentScreen, 21);
				}
			    } else {
				showDialog("Group must be empty.", inputMode, "Warning", 2, currentScreen, 21);
			    }
			    repaint();
			    return;
			}
			if (text.compareTo("Exit") == 0) {
			    showProgress("Logout", 0, "Logging out...(www.chat-mirror.example)");
			    client.sendOp((short) 300);
			    return;
			}
			if (text.compareTo("About mig33") == 0) {
			    currentScreen = 1;
			    screenState = 0;
			    repaint();
			    return;
			}
			// Calls need an authenticated account; otherwise a confirmation with inputMode 23
			// leads to the authenticate screen, and authPending brings the user back to the roster
			// afterwards.
			if (text.compareTo("Make Call") == 0) {
			    if (authenticated) {
				boolean foundDestination = false;
				currentScreen = 17;
				screenState = 0;
				form = new FormView(this, "Make Call", 17, null);
				Contact item = ContactList2.getItem(ContactList2.getSelectedIndex());
				for (int i = 0; i < form.itemCount(); i++) {
				    if (form.getItemType(i) == 0) {
					if (form.getItemLabel(i) != null && form.getItemLabel(i).equals("Destination Number")) {
					    // The destination is prefilled only when a contact with a number is
					    // selected; then the selection jumps past the origin field to the next
					    // type-5 item, whose default command is Continue.
					    if (item.state == 1 && item.value != null) {
						form.setItemText(i, item.value);
						foundDestination = true;
					    }
					} else if (form.getItemLabel(i) != null && form.getItemLabel(i).equals("Origin Number")) {
					    form.setItemText(i, originNumber);
					    if (foundDestination) {
						// jump to the first button after the filled fields
						while (form.getItemType(i) != 5) {
						    i++;
						}
						form.selectIndex(i);
					    }
					}
				    }
				}
			    } else {
				authPending = true;
				confirmDialog = new ListMenu(this, 22, "Info", screenState);
				confirmDialog.wrapText("You need to authenticate your account first.");
				screenState = 22;
				inputMode = 23;
			    }
			    repaint();
			    return;
			}
			if (text.compareTo("Add Contact") == 0) {
			    currentScreen = 3;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Invite Friend") == 0) {
			    currentScreen = 23;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Add Group") == 0 || text.compareTo("Rename Group") == 0) {
			    // inputMode 0 adds a group and 10 renames selectedGroup; the text box result is
			    // handled in the text-box branch of Continue.
			    if (text.compareTo("Add Group") == 0) {
				inputMode = 0;
			    } else if (text.compareTo("Rename Group") == 0) {
				inputMode = 10;
				selectedGroup = ContactList2.getItem(ContactList2.getSelectedIndex());
			    }
			    screenState = 0;
			    showTextInput(text.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
			    return;
			}
			if (text.compareTo("Send SMS") == 0) {
			    if (authenticated) {
				inputMode = 1;
				selectedContact = null;
				selectedGroup = null;
				// Only a contact (state 1) is remembered, so its number can prefill the second SMS
				// step.
				if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 1) {
				    selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
				}
				screenState = 0;
				showTextInput("SMS Message", "", 160, 0);
				return;
			    }
			    authPending = true;
			    inputMode = 23;
			    confirmDialog = new ListMenu(this, 22, "Info", screenState);
			    confirmDialog.wrapText("You need to authenticate your account first.");
			    screenState = 22;
			    repaint();
			    return;
			}
			if (text.compareTo("Settings") == 0) {
			    screenState = 3;
			    settingsMenu.reset();
			    // Item 3 shows the live connection type.
			    settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.state == Main.STATE_OFFLINE ? "HTTP" : "TCP", -1);
			    repaint();
			    return;
			}
			if (text.compareTo("Move to Group") == 0) {
			    selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
			    // The chooser returns to the contact menu on Back; Finish on the roster screen
			    // sends the move.
			    chooseGroup("Add to Group", screenState);
			    screenState = 8;
			    repaint();
			    return;
			}
			if (text.compareTo("Set Presence") == 0) {
			    currentMenu = new ListMenu(this, 9, "Presence", 0);
			    currentMenu.addItem(10, "Online", (byte) 1, null, -1);
			    currentMenu.addItem(11, "Away", (byte) 1, null, -1);
			    currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
			    currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
			    screenState = 9;
			    repaint();
			    return;
			}
			if (text.compareTo("Other IM") == 0) {
			    currentMenu = new ListMenu(this, 27, "IMs", 0);
			    currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
			    currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
			    currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
			    screenState = 27;
			    repaint();
			    return;
			}
			if (text.compareTo("Save Password") == 0) {
			    // Toggles between 0 and 1 and redraws the label from the stored value.
			    saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
			    settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
			    screenState = 3;
			    repaint();
			    return;
			}
			if (text.compareTo("Sound") == 0) {
			    // Sound alternates between 1 and 2: a stored 1 becomes 2 (shown OFF) and a stored
			    // 2 becomes 1 (ON).
			    saveSetting(2, loadSetting(2) == 1 ? 2 : 1);
			    settingsMenu.setItem(1, -1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
			    screenState = 3;
			    repaint();
			    return;
			}
			if (text.compareTo("My Account") == 0) {
			    showMyAccount();
			    repaint();
			    return;
			}
			if (text.compareTo("My Balance") == 0) {
			    showProgress("Account Balance", screenState, "Retrieving Balance...");
			    client.sendOp((short) 901);
			    return;
			}
			if (text.compareTo("Change Password") == 0) {
			    currentScreen = 5;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Recharge") == 0) {
			    currentScreen = 25;
			    screenState = 0;
			    repaint();
			    return;
			}
			if (text.compareTo("Remove IM") == 0) {
			    inputMode = 30;
			    // The confirmation returns to the sign-in menu (24); Continue with inputMode 30
			    // performs the removal.
			    confirmDialog = new ListMenu(this, 22, "Remove IM", 24);
			    confirmDialog.wrapText(new StringBuffer("Removing ").append(getNetworkName()).append(" IM will remove all ").append(getNetworkName())
				    .append(" contacts as well as your login details for that messenger.").toString());
			    screenState = 22;
			    repaint();
			    return;
			}
			if (text.compareTo("Blocked Users") == 0) {
			    showProgress("Blocked Users", screenState, "Retrieving...(www.chat-mirror.example)");
			    client.requestBlockList();
			    return;
			}
			break;
		}
	    }
	} else if (command == writeCommand) {
	    // Chat messages use their own text box with Send; Send and Continue share the text-box
	    // branch, where inputMode 7 sends the message.
	    inputMode = 7;
	    screenState = 0;
	    textBox = new TextBox("", "", 320, 0);
	    textBox.addCommand(sendCommand);
	    textBox.addCommand(backCommand);
	    textBox.setCommandListener(this);
	    textBox.setTitle("Write Message:");
	    display.setCurrent(textBox);
	    defaultCommand = sendCommand;
	} else if (command != continueCommand && command != sendCommand) {
	    if (command == finishCommand) {
		// Finish completes the group chooser: screen 3 adds a phone contact (display name still in
		// textBox, number in recipientNumber), 10 moves selectedContact, 4 adds a username
		// contact, 8 accepts the first contact request.
		if (currentScreen == 3) {
		    if (form.getItemLabel(form.selectedIndex).equals("Mobile Number")) {
			showProgress("Add Contact", 8, "Processing...(www.chat-mirror.example)");
			client.sendAddContact(textBox.getString(), recipientNumber, null, null, null, null, groupChooser.getValue(groupChooser.selectedIndex), false);
		    }
		} else if (currentScreen == 10) {
		    showProgress("Move to Group", 8, "Processing...(www.chat-mirror.example)");
		    client.sendMoveContact(selectedContact.id, groupChooser.getValue(groupChooser.selectedIndex));
		} else if (currentScreen == 4) {
		    showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
		    client.sendAddContact(null, null, recipientNumber, null, null, null, groupChooser.getValue(groupChooser.selectedIndex), authPending);
		} else if (currentScreen == 8) {
		    showProgress("Accept Contact", 0, "Processing...(www.chat-mirror.example)");
		    client.sendAcceptContactRequest(contactRequests.firstElement().toString(), authPending, shareMobile, groupChooser.getValue(groupChooser.selectedIndex));
		}
	    } else if (command == editCommand) {
		// inputMode 50 marks a plain form edit; some screens override it below so that their
		// Continue handling differs.
		inputMode = 50;
		switch (currentScreen) {
		    case 4:
		    case 9:
		    case 15:
		    case 22:
		    case 30: {
			// Only text items (types 0 and 1) open a text box; type 6 toggles its check and other
			// items ignore Edit.
			if (form.getItemType(form.selectedIndex) != 0 && form.getItemType(form.selectedIndex) != 1) {
			    if (form.getItemType(form.selectedIndex) == 6) {
				form.setItemChecked(form.selectedIndex, !form.isItemChecked(form.selectedIndex));
				repaint();
			    }
			    return;
			}
			if (currentScreen == 9) {
			    inputMode = 11;
			} else if (currentScreen == 15) {
			    inputMode = 9;
			} else if (currentScreen == 22) {
			    inputMode = 25;
			}
			// The third argument of showTextInput is the maximum length (320); the fourth is the
			// TextField constraint: 3 (phone number) for Mobile Number, 65536 (password) for
			// Password, 0 otherwise.
			showTextInput(form.getItemLabel(form.selectedIndex), form.getItemText(form.selectedIndex) != null ? form.getItemText(form.selectedIndex) : "", 320,
				form.getItemLabel(form.selectedIndex).equals("Mobile Number") ? 3 : form.getItemLabel(form.selectedIndex).equals("Password") ? 65536 : 0);
			return;
		    }
		    case 8: // Contact request
			infoForm.setItemChecked(infoForm.selectedIndex, !infoForm.isItemChecked(infoForm.selectedIndex));
			repaint();
			return;
		    default:
			inputMode = 27;
			// field is the constraint: 3 phone number, 2 numeric, 0 any. Credit card and transfer
			// fields are numeric except the name, card number and recipient fields, and the Port
			// field of screen 13 is numeric.
			int field = 0;
			if (currentScreen == 23) {
			    if (form.getItemLabel(form.selectedIndex).equals("Mobile Number")) {
				field = 3;
			    }
			} else if (currentScreen == 17) {
			    inputMode = 6;
			    field = 3;
			} else if (currentScreen == 29) {
			    if (!form.getItemLabel(form.selectedIndex).equals("Name on Card") && !form.getItemLabel(form.selectedIndex).equals("Credit Card Number")) {
				field = 2;
			    }
			} else if (currentScreen == 40) {
			    inputMode = 15;
			    field = 3;
			} else if (currentScreen == 14) {
			    inputMode = 24;
			    field = 3;
			} else if (currentScreen == 38) {
			    if (!form.getItemLabel(form.selectedIndex).equals("Recipient username")) {
				field = 2;
			    }
			} else if (currentScreen == 13 && form.getItemLabel(form.selectedIndex).equals("Port")) {
			    field = 2;
			}
			showTextInput(form.getItemLabel(form.selectedIndex), form.getItemText(form.selectedIndex) != null ? form.getItemText(form.selectedIndex) : "", 320, field);
			return;
		}
	    } else if (command == exitCommand) {
		// Away from the login and first connection screens Exit logs out first; on those two it
		// quits the MIDlet.
		if (currentScreen != 15 && currentScreen != 42) {
		    showProgress("Logout", 0, "Logging Out...");
		    client.sendOp((short) 300);
		    return;
		}
		midlet.quit();
	    }
	} else if (screenState > 0) {
	    // Continue on an overlay: inputMode tells which dialog or confirmation is being accepted.
	    switch (inputMode) {
		case 12:
		case 16:
		case 26:
		case 44:
		    screenState = 0;
		    // Mode 12 also goes back to the login screen.
		    if (inputMode == 12) {
			currentScreen = 15;
		    }
		    break;
		case 14: // Announcement
		    announcement = null;
		    screenState = 0;
		    inputMode = 0;
		    advanceLogin(3);
		    break;
		case 15: // Resend code
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			stripNullTerminator();
			showProgress("Resend Code", 0, "Requesting Authentication Code...");
			client.sendCommand((short) 205, textBox.getString());
		    }
		    return;
		case 18:
		    // Without authPending the login checks resume after authentication; with it, the auth
		    // flow came from a call or SMS prompt and returns to the roster.
		    if (!authPending) {
			advanceLogin(1);
			break;
		    }
		    authPending = false;
		    currentScreen = 10;
		    screenState = 0;
		    break;
		case 19:
		    screenState = 3;
		    break;
		case 20:
		    advanceLogin(1);
		    break;
		case 21: // Delete contact
		    showProgress("Delete Contact", 0, "Processing...(www.chat-mirror.example)");
		    client.sendOpWithValue((short) 406, selectedContact.id);
		    return;
		case 22: // Delete group
		    showProgress("Delete Group", 0, "Processing...(www.chat-mirror.example)");
		    // Deletes by the group's level, which is also its value in the group chooser.
		    client.sendOpWithValue((short) 409, selectedGroup.level);
		    return;
		case 23: // Authentication required
		    currentScreen = 41;
		    screenState = 0;
		    break;
		case 29: // Dial confirmation
		    showProgress("Make Call", 0, "Requesting CallBack...");
		    client.sendCallRequest(recipientNumber, callerNumber, 0);
		    break;
		case 30: // Remove IM
		    // Blanks the network's account fields in imDetails, creating the 906 packet if none
		    // was fetched, and sends the profile update.
		    loginState = 3;
		    if (imDetails == null) {
			imDetails = new Packet((short) 906);
		    }
		    if (imNetwork == 85) {
			showProgress("Remove IM", screenState, "Removing MSN...");
			imDetails.addField(new TypedValue(15, ""));
			imDetails.addField(new TypedValue(16, ""));
		    } else if (imNetwork == 86) {
			showProgress("Remove IM", screenState, "Removing Yahoo!...");
			imDetails.addField(new TypedValue(18, ""));
			imDetails.addField(new TypedValue(19, ""));
		    } else if (imNetwork == 87) {
			showProgress("Remove IM", screenState, "Removing AIM...");
			imDetails.addField(new TypedValue(21, ""));
			imDetails.addField(new TypedValue(22, ""));
		    }
		    client.sendProfileUpdate();
		    break;
		case 34:
		    showMyAccount();
		    break;
		case 35: // Block user
		    showProgress("Block User", 29, "Processing...(www.chat-mirror.example)");
		    client.sendBlockUser(rosterView.getItem(rosterView.selected).getNickname(), true);
		    break;
		case 38: // Private chat with typed username
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			Contact record = new Contact(textBox.getString().toLowerCase(), 1, 1, 0);
			record.setProperty(57, textBox.getString().toLowerCase());
			rosterView.addContact(record, 1, 1);
			display.setCurrent(this);
		    }
		    break;
		case 43:
		    screenState = notificationDialog.menuId;
		    break;
		case 45:
		// Second confirmation: screenState is cleared and Continue re-enters, so the form branch
		// sees inputMode 45 or 46 and sends the real request. On a credit-card form the first
		// Continue sets 45 and asks; Continue here sends the payment and resets inputMode to 0.
		case 46:
		    screenState = 0;
		    commandAction(continueCommand, this);
		    break;
		default:
		    break;
	    }

	    repaint();
	} else if (display.getCurrent() == textBox) {
	    FormView targetForm;
	    int item;
	    String value;
	    // Continue or Send from a text box: inputMode says which field or step the text belongs
	    // to. Cases that break return to the canvas and repaint; cases that return early leave the
	    // text box up, e.g. on empty input.
	    switch (inputMode) {
		case 0:
		case 10:
		    // Empty names leave the text box open.
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			if (inputMode == 0) {
			    showProgress("Add Group", 0, "Processing...(www.chat-mirror.example)");
			    client.sendAddGroup(textBox.getString());
			    return;
			}
			if (inputMode == 10) {
			    showProgress("Update", 0, "Processing...(www.chat-mirror.example)");
			    // Rename sends the new name with the group's id through sendGroupUpdate.
			    client.sendGroupUpdate(textBox.getString(), selectedGroup.level);
			}
		    }
		    return;
		case 1: // SMS text
		    // Step one of SMS: the message is parked in recipientNumber while the number is asked
		    // for, prefilled from the selected contact.
		    recipientNumber = textBox.getString();
		    inputMode = 2;
		    showTextInput("Mobile Number", selectedContact != null && selectedContact.value != null ? selectedContact.value : "", 320, 3);
		    return;
		case 2: // SMS destination
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			stripNullTerminator();
			showProgress("SMS", 0, "Sending SMS...");
			// Step two: the text box now holds the number and recipientNumber the message.
			client.sendChatMessage((short) 2, textBox.getString(), -1, recipientNumber);
		    }
		    return;
		case 4: // Add contact mobile number
		    if (textBox.getString().length() > 0) {
			stripNullTerminator();
			recipientNumber = textBox.getString();
			inputMode = 5;
			showTextInput("Display Name", "", 320, 0);
		    }
		    return;
		case 5: // Add contact display name
		    // After the display name: with several groups the chooser opens and Finish sends; with
		    // one, the contact goes straight into it.
		    if (chooseGroup("Add to Group", screenState) > 1) {
			screenState = 8;
			break;
		    }
		    showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
		    client.sendAddContact(textBox.getString(), recipientNumber, null, null, null, null, groupChooser.getValue(0), false);
		    return;
		case 6:
		case 8:
		case 9:
		case 11:
		case 15:
		case 24:
		case 25:
		case 27:
		    // Writes the text back into the selected form field; usernames are lower-cased, other
		    // fields lose a trailing '\0' from phone-number input.
		    if (textBox.getTitle().equals("Username")) {
			targetForm = form;
			item = form.selectedIndex;
			value = textBox.getString().toLowerCase();
			targetForm.setItemText(item, value);
			break;
		    }
		    stripNullTerminator();
		    targetForm = form;
		    item = form.selectedIndex;
		    value = textBox.getString();
		    targetForm.setItemText(item, value);
		    break;
		case 7: { // IM
		    String message;
		    // Whitespace-only messages leave the text box up. The message is added to the chat
		    // view before sending; the target is the title if present, else the contact id with a
		    // per-kind alias, else the nickname.
		    if ((message = textBox.getString().trim()).length() > 0) {
			synchronized (rosterView) {
			    ChatView chat = rosterView.getItem(rosterView.selected);
			    chat.addMessage(0, ServerLink.credentials[0], message);
			    if (chat.title != null) {
				client.sendMessageTo((short) chat.kind, chat.title, message, chat.alignment);
			    } else if (chat.getId() != -1) {
				String alias = null;
				switch (chat.kind) {
				    case 1:
					alias = chat.getNickname();
					break;
				    case 4:
					alias = chat.getGroupName();
					break;
				    case 5:
					alias = chat.getClientName();
					break;
				    case 6:
					alias = chat.getStatusText();
					break;
				    default:
					break;
				}
				client.sendChatMessage((short) chat.kind, alias, chat.getId(), message);
			    } else if (chat.getNickname() != null) {
				client.sendChatMessage((short) chat.kind, chat.getNickname(), -1, message);
			    }
			}
			currentScreen = 6;
			break;
		    }
		    return;
		}
		case 13: // Enter auth code
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			showProgress("Activate Account", 0, "Processing...(www.chat-mirror.example)");
			client.sendCommand((short) 204, textBox.getString());
		    }
		    break;
		case 31: // Add IM contact
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			// The selected item's label decides which argument slot receives the trimmed account
			// name.
			if (form.getItemLabel(form.selectedIndex).equals("MSN")) {
			    showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
			    client.sendAddContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
			} else if (form.getItemLabel(form.selectedIndex).equals("Yahoo!")) {
			    showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
			    client.sendAddContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
			} else if (form.getItemLabel(form.selectedIndex).equals("AIM")) {
			    showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
			    client.sendAddContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
			}
		    }
		    return;
		case 50: // Form input
		    // Username fields are lower-cased before storing.
		    if (!form.getItemLabel(form.selectedIndex).equals("mig33 Username") && !form.getItemLabel(form.selectedIndex).equals("Recipient username")) {
			targetForm = form;
			item = form.selectedIndex;
			value = textBox.getString();
			targetForm.setItemText(item, value);
			break;
		    }
		    targetForm = form;
		    item = form.selectedIndex;
		    value = textBox.getString().toLowerCase();
		    targetForm.setItemText(item, value);
		    break;
		default:
		    break;
	    }

	    display.setCurrent(this);
	    repaint();
	} else {
	    // Continue on a form screen: the selected item decides between help, navigation and
	    // submitting the whole form.
	    switch (currentScreen) {
		case 3:
		case 4:
		case 5:
		case 9:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 22:
		case 23:
		case 25:
		case 27:
		case 29:
		case 30:
		case 34:
		case 38:
		case 40:
		case 41:
		    // A fresh error dialog receives any validation message; it is shown only if validation
		    // fails.
		    errorDialog = new ListMenu(this, 21, "Error", 0);
		    // Help ids by screen: 4 call, 5 registration, 2 create room, 1 search room, 6 voucher,
		    // 17 transfer, 3 credit card.
		    if (form.getItemLabel(form.selectedIndex).compareTo("Help?") == 0) {
			if (currentScreen == 17) {
			    showProgress("Make Call", 0, "Retrieving help...");
			    client.sendHelpRequest(4);
			} else if (currentScreen == 30) {
			    showProgress("Registration", 0, "Retrieving help...");
			    client.sendHelpRequest(5);
			} else if (currentScreen == 11) {
			    showProgress("Create Room", 0, "Retrieving help...");
			    client.sendHelpRequest(2);
			} else if (currentScreen == 34) {
			    showProgress("Search Room", 0, "Retrieving help...");
			    client.sendHelpRequest(1);
			} else if (currentScreen == 27) {
			    showProgress("Voucher/Prepaid Card", 0, "Retrieving help...");
			    client.sendHelpRequest(6);
			} else if (currentScreen == 38) {
			    showProgress("Transfer credit", 0, "Retrieving help...");
			    client.sendHelpRequest(17);
			} else if (currentScreen == 29) {
			    showProgress("Credit Card", 0, "Retrieving help...");
			    client.sendHelpRequest(3);
			}
		    } else if (form.getItemLabel(form.selectedIndex).equals("mig33")) {
			currentScreen = 4;
		    } else {
			// Button items (type 5) with these labels start sub-flows rather than submitting.
			if (form.getItemLabel(form.selectedIndex).equals("Mobile Number") && form.getItemType(form.selectedIndex) == 5) {
			    inputMode = 4;
			    showTextInput("Mobile Number", "", 320, 3);
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("MSN")) {
			    inputMode = 31;
			    showTextInput("MSN Username", "", 320, 0);
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("AIM")) {
			    inputMode = 31;
			    showTextInput("AIM Username", "", 320, 0);
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("Yahoo!") && currentScreen == 3) {
			    inputMode = 31;
			    showTextInput("Yahoo! ID", "", 320, 0);
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("Connection Type")) {
			    connectionTypeChosen = true;
			    currentScreen = 42;
			    repaint();
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("Enter Code")) {
			    inputMode = 13;
			    showTextInput("Enter Code", "", 320, 2);
			    return;
			}
			if (form.getItemLabel(form.selectedIndex).equals("Resend Code")) {
			    currentScreen = 40;
			} else if (form.getItemLabel(form.selectedIndex).equals("Remind me later")) {
			    // Remind me later skips authentication: during login it resumes at the
			    // announcement check; after a call or SMS prompt it returns to the roster.
			    if (!authPending) {
				advanceLogin(2);
			    } else {
				authPending = false;
				currentScreen = 10;
			    }
			} else if (form.getItemLabel(form.selectedIndex).equals("Forgot Details")) {
			    currentScreen = 14;
			} else if (form.getItemLabel(form.selectedIndex).equals("Credit Card")) {
			    currentScreen = 29;
			} else if (form.getItemLabel(form.selectedIndex).equals("Voucher/Prepaid Card")) {
			    currentScreen = 27;
			} else if (form.getItemLabel(form.selectedIndex).equals("Register")) {
			    currentScreen = 30;
			} else if (!form.getItemLabel(form.selectedIndex).equals("Send Money")) {
			    // Any label other than Send Money submits the form; Send Money instead requests
			    // help 16.
			    boolean terms = true;
			    boolean personal = false;
			    String username = null;
			    String password = null;
			    String mobile = null;
			    String destination = null;
			    String origin = null;
			    String cardNumber = null;
			    String expiry = null;
			    String cvn = null;
			    String newPassword = null;
			    String roomName = null;
			    String mig33User = null;
			    String name = null;
			    String msnUsername = null;
			    String number = null;
			    String amount = null;
			    String yahooId = null;
			    String server = null;
			    String port = null;
			    String aimUsername = null;
			    // collect the form fields, stopping at the first missing required one
			    for (int i = 0; i < form.itemCount(); i++) {
				String label = form.getItemLabel(i);
				String text = form.getItemText(i);
				// Only the first missing required field is reported: break leaves the loop with
				// terms false and that label in the error, so an empty Password on login gives
				// "Password is required.".
				boolean hasText = text != null && text.length() > 0;
				if (form.getItemType(i) == 0) {
				    if (label.equals("Username") || label.equals("Recipient username")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					username = text;
					if (currentScreen == 15) {
					    mig33User = text;
					}
				    } else if (label.equals("Display Name") || label.equals("Name on Card") || label.equals("Your name")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					name = text;
				    } else if (label.equals("mig33 Username")) {
					// Optional on the contact details screen 9, required elsewhere.
					if (hasText) {
					    mig33User = text;
					} else if (currentScreen != 9) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
				    } else if (label.equals(amountLabel)) {
					if (hasText) {
					    amount = text;
					} else if (currentScreen != 9) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
				    } else if (label.equals("Receipt number")) {
					if (hasText) {
					    number = text;
					} else if (currentScreen != 9) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
				    } else if (label.equals("MSN Username")) {
					if (hasText) {
					    msnUsername = text;
					}
				    } else if (label.equals("AIM Username")) {
					if (hasText) {
					    aimUsername = text;
					}
				    } else if (label.equals("Yahoo! ID")) {
					if (hasText) {
					    yahooId = text;
					}
				    } else if (label.equals("Password")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					password = text;
				    } else if (label.equals("Mobile Number")) {
					if (hasText) {
					    mobile = text;
					} else if (currentScreen != 9) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
				    } else if (label.equals("Destination Number")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					destination = text;
				    } else if (label.equals("Origin Number")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					origin = text;
				    } else if (label.equals("Credit Card Number")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					cardNumber = text;
				    } else if (label.equals("Expiry Date (MMYY)")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					expiry = text;
				    } else if (label.equals("Verification N0. (CVN)")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					cvn = text;
				    } else if (label.equals("New Password")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					newPassword = text;
				    } else if (label.equals("Room Name") || label.equals("New room name")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					roomName = text;
				    } else if (label.equals("Number")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					number = text;
				    } else if (label.equals("Server")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					server = text;
				    } else if (label.equals("Port")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					port = text;
				    }
				} else if (form.getItemType(i) == 1) {
				    if (label.equals("Password")) {
					if (!hasText) {
					    terms = false;
					    errorDialog.setText(new StringBuffer(String.valueOf(label)).append(" is required.").toString());
					    break;
					}
					password = text;
					if (currentScreen == 15) {
					    password = text.toString();
					}
				    }
				} else if (form.getItemType(i) == 6) {
				    // Checkbox items (type 6) carry their label in the item text; an unchecked
				    // terms box blocks submission.
				    if (text.equals("TC")) {
					if (!form.isItemChecked(i)) {
					    terms = false;
					    errorDialog.setText("You must agree to the terms and conditions.");
					    break;
					}
				    } else if (text.equals("Share Mobile")) {
					personal = form.isItemChecked(i);
				    } else if (text.equals("Save Password")) {
					// Applied at once, and the settings menu label is refreshed.
					saveSetting(1, form.isItemChecked(i) ? 1 : 0);
					settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
				    } else {
					// Checkboxes are saved as soon as they are read, before later fields are
					// validated, so they persist even when submission fails. The text picks the
					// setting: 4, 5 or 7 for the three networks, 6 otherwise.
					saveSetting(text.equals("MSN") ? 4 : text.equals("Yahoo!") ? 5 : text.equals("AIM") ? 7 : 6, form.isItemChecked(i) ? 1 : 0);
					if (text.equals("Show offline contacts")) {
					    showOfflineContacts = form.isItemChecked(i);
					}
				    }
				}
			    }

			    // Validated: each screen sends its request with the collected values, leaving
			    // unset values null.
			    if (terms) {
				switch (currentScreen) {
				    case 4: // Add mig33 contact
					// Username and share choice are kept for the Finish step in case the group
					// chooser opens.
					recipientNumber = mig33User;
					authPending = personal;
					if (chooseGroup("Add to Group", screenState) > 1) {
					    screenState = 8;
					    repaint();
					    break;
					}
					showProgress("Add Contact", 0, "Processing...(www.chat-mirror.example)");
					client.sendAddContact(null, null, mig33User, null, null, null, groupChooser.getValue(0), personal);
					break;
				    case 5: // Change password
					showProgress("Change Password", 0, "Changing password...");
					client.sendPasswordChange(password, newPassword);
					break;
				    case 9: // Contact details
					showProgress("Update Details", 0, "Processing...(www.chat-mirror.example)");
					client.sendContactUpdate(name, mobile, mig33User, msnUsername, yahooId, aimUsername, selectedContact.id, selectedContact.level);
					break;
				    case 11: // Create room
					showProgress("Create Room", 0, "Processing...(www.chat-mirror.example)");
					client.sendCommand((short) 705, roomName);
					break;
				    case 13: // Manual connection
					// Server and port go to GatewayConnection, and the state is set to
					// STATE_ONLINE, before the test request is sent.
					Main.state = Main.STATE_ONLINE;
					GatewayConnection.HOST = server;
					GatewayConnection.PROTOCOL_VERSION = port;
					showProgress("Ping", 0, "Testing Connection...");
					client.sendOp((short) 2);
					break;
				    case 14: // Forgot details
					showProgress("Forgot Details", 0, "Requesting Info...");
					client.sendForgotDetails(mobile);
					break;
				    case 15: // Login
					showProgress("Login", 0, "Connecting.....(www.chat-mirror.example)");
					client.sendLogin(mig33User, password);
					break;
				    case 17: // Make call
					showProgress("Make Call", 0, "Retrieving Info...");
					client.sendCallRequest(origin, destination, 1);
					break;
				    case 22: // IM setup
					if (imDetails == null) {
					    imDetails = new Packet((short) 906);
					}
					if (imNetwork == 85) {
					    showProgress("MSN Setup", screenState, "Processing...(www.chat-mirror.example)");
					    imDetails.addField(new TypedValue(15, username));
					    imDetails.addField(new TypedValue(16, password));
					    imDetails.addField(new TypedValue(17, (byte) 0));
					} else if (imNetwork == 86) {
					    showProgress("Yahoo! Setup", screenState, "Processing...(www.chat-mirror.example)");
					    imDetails.addField(new TypedValue(18, username));
					    imDetails.addField(new TypedValue(19, password));
					    imDetails.addField(new TypedValue(20, (byte) 0));
					} else if (imNetwork == 87) {
					    showProgress("AIM Setup", screenState, "Processing...(www.chat-mirror.example)");
					    imDetails.addField(new TypedValue(21, username));
					    imDetails.addField(new TypedValue(22, password));
					    imDetails.addField(new TypedValue(23, (byte) 0));
					}
					client.sendProfileUpdate();
					break;
				    case 23: // Invite friend
					showProgress("Invite Friend", 0, "Processing...(www.chat-mirror.example)");
					client.sendInvite(mobile, name);
					break;
				    case 27: // Voucher
					showProgress("Voucher/Prepaid Card", 0, "Processing...(www.chat-mirror.example)");
					client.sendPaymentInfo(5, null, null, null, null, null, null, number);
					break;
				    case 29: { // Credit card
					String rechargeAmount = "";
					// The selected recharge button sets the amount in cents, e.g. the 20 item
					// gives "2000", and the confirmation divides by 100 to show 20.
					if (form.getItemLabel(form.selectedIndex).equals("Recharge AUD$10")) {
					    rechargeAmount = "1000";
					} else if (form.getItemLabel(form.selectedIndex).equals("Recharge AUD$20")) {
					    rechargeAmount = "2000";
					} else if (form.getItemLabel(form.selectedIndex).equals("Recharge AUD$50")) {
					    rechargeAmount = "5000";
					}

					// Second pass after the confirmation (inputMode 45) sends the payment; the
					// first pass only asks.
					if (inputMode == 45) {
					    inputMode = 0;
					    showProgress("Recharge", 0, "Processing...(www.chat-mirror.example)");
					    client.sendPaymentInfo(3, cardNumber, expiry, rechargeAmount, cvn, name, null, null);
					    break;
					}
					inputMode = 45;
					confirmDialog = new ListMenu(this, 22, "Confirm", 0);
					confirmDialog.wrapText(new StringBuffer("You are about to recharge AUD$").append(Integer.parseInt(rechargeAmount) / 100).append(" through credit card.").toString());
					screenState = 22;
					break;
				    }
				    case 30: // Register
					showProgress("Registration", 0, "Registering User...");
					client.sendRegistration(username, password, mobile);
					break;
				    case 34: // Search room
					currentMenu = null;
					// searchTerm is kept so the result pages with the same term.
					searchTerm = roomName;
					showProgress("Search Room", 0, "Retrieving Info...");
					client.sendRoomSearch(roomName, -1, null);
					break;
				    case 38: // Transfer credit
					// Two-step transfer: the first Continue sends with last argument 1 and sets
					// 46; a later Continue with 46 still set sends with 2. The amount is whole
					// units times 100, so "5" sends 500.
					if (inputMode == 46) {
					    showProgress("Transfer credit", 0, "Transfering credit...");
					    client.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 2);
					    break;
					}
					inputMode = 46;
					showProgress("Transfer credit", 0, "Acquiring confirmation...");
					client.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 1);
					break;
				    case 40: // Resend code
					showProgress("Resend Code", 0, "Processing...(www.chat-mirror.example)");
					client.sendCommand((short) 205, mobile);
					break;
				    default:
					break;
				}
			    } else {
				screenState = 21;
			    }
			} else {
			    showProgress("Recharge", 0, "Retrieving help...");
			    client.sendHelpRequest(16);
			}
		    }
		    repaint();
		    return;
		case 8: // Contact request
		    // Allow: both flags start true and each unchecked box clears one; authPending then
		    // carries the add choice to the request.
		    if (infoForm.getItemLabel(infoForm.selectedIndex).equals("Allow")) {
			authPending = true;
			shareMobile = true;
			for (int i = 0; i < infoForm.itemCount(); i++) {
			    if (infoForm.getItemType(i) == 6) {
				if (infoForm.getItemText(i).equals("Add to Contact List")) {
				    if (!infoForm.isItemChecked(i)) {
					authPending = false;
				    }
				} else if (infoForm.getItemText(i).equals("Share Mobile") && !infoForm.isItemChecked(i)) {
				    shareMobile = false;
				}
			    }
			}

			if (chooseGroup("Add to Group", screenState) > 1) {
			    screenState = 8;
			    display.setCurrent(this);
			    repaint();
			    return;
			}
			showProgress("Accept Contact", 0, "Processing...(www.chat-mirror.example)");
			client.sendAcceptContactRequest(contactRequests.firstElement().toString(), authPending, shareMobile, groupChooser.getValue(0));
			return;
		    }
		    if (infoForm.getItemLabel(infoForm.selectedIndex).equals("Reject")) {
			showProgress("Contact Request", 0, "Processing...(www.chat-mirror.example)");
			// Reject sends 414 with the request text; any other selected label does nothing.
			client.sendCommand((short) 414, contactRequests.firstElement().toString());
			return;
		    }
		    return;
		case 20: // My Account
		    // Any label other than Recharge leads to the transfer screen 38.
		    currentScreen = form.getItemLabel(form.selectedIndex).equals("Recharge") ? 25 : 38;
		    repaint();
		    return;
		case 42: // Connection type
		    // Manual opens the server and port form; HTTP is stored as setting 10, while the other
		    // choice is not saved; either way request 2 is then sent.
		    if (form.getItemLabel(form.selectedIndex).equals("Manual")) {
			currentScreen = 13;
			repaint();
			return;
		    }
		    if (form.getItemLabel(form.selectedIndex).equals("HTTP")) {
			Main.state = Main.STATE_OFFLINE;
			saveSetting(10, Main.state);
		    } else {
			Main.state = Main.STATE_ONLINE;
		    }
		    showProgress("Connection", 0, "Connecting to Server...");
		    client.sendOp((short) 2);
		    return;
		case 43: // Welcome
		    if (form.getItemLabel(form.selectedIndex).equals("Login")) {
			currentScreen = 15;
		    } else if (form.getItemLabel(form.selectedIndex).equals("Registration")) {
			currentScreen = 30;
		    }
		    repaint();
		    return;
		default:
		    return;
	    }
	}
    }

    /**
     * Opens a text box with the given title, text, maximum size and TextField constraints,
     * offering Continue and Back, and makes Continue the FIRE default.
     */
    private void showTextInput(String title, String text, int constraints, int type) {
	textBox = new TextBox(title, text, constraints, type);
	textBox.setCommandListener(this);
	textBox.removeCommand(editCommand);
	textBox.removeCommand(finishCommand);
	textBox.removeCommand(sendCommand);
	textBox.addCommand(continueCommand);
	textBox.addCommand(backCommand);
	display.setCurrent(textBox);
	defaultCommand = continueCommand;
    }

    /**
     * Turns key presses into navigation: UP and DOWN move the overlay's selection or scroll the
     * screen, LEFT and RIGHT call moveSelection on the chat list, FIRE runs the default command,
     * and keys 1, 3, 7, 9 jump through the roster.
     */
    public final void handleKey(int keyCode) {
	switch (getGameAction(keyCode)) {
	    case Canvas.UP:
		if (screenState > 0) {
		    getActiveMenu().moveUp();
		    break;
		}
		switch (currentScreen) {
		    case 1:
		    case 12:
		    case 18:
		    case 26:
		    case 35:
		    case 36:
		    case 37:
		    case 39:
			infoForm.scrollUp();
			repaint();
			return;
		    case 6: // Chat screen
			if (rosterView.getItem(rosterView.selected).scrollUp()) {
			    // Only the content area is repainted, and only when scrollUp reports a change.
			    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
			}
			return;
		    case 10: // Main screen
			roster.selectPrevious();
			repaint(0, contentTop, screenWidth, screenHeight - contentTop);
			return;
		    default:
			(currentScreen == 8 ? infoForm : form).selectPrevious();
			repaint();
			return;
		}
	    case Canvas.LEFT:
		if (screenState == 0 && (currentScreen == 10 || currentScreen == 6)) {
		    rosterView.moveSelection(1);
		    break;
		}
		return;
	    case Canvas.RIGHT:
		if (screenState == 0 && (currentScreen == 10 || currentScreen == 6)) {
		    rosterView.moveSelection(2);
		    break;
		}
		return;
	    case Canvas.DOWN:
		if (screenState > 0) {
		    getActiveMenu().moveDown();
		    break;
		}
		switch (currentScreen) {
		    case 1:
		    case 12:
		    case 18:
		    case 26:
		    case 35:
		    case 36:
		    case 37:
		    case 39:
			infoForm.scrollDown();
			repaint();
			return;
		    case 6: // Chat screen
			if (rosterView.getItem(rosterView.selected).scrollDown()) {
			    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
			}
			return;
		    case 10: // Main screen
			roster.selectNext();
			repaint(0, contentTop, screenWidth, screenHeight - contentTop);
			return;
		    default:
			(currentScreen == 8 ? infoForm : form).selectNext();
			repaint();
			return;
		}
	    case Canvas.FIRE:
		// FIRE on the roster opens the menu for the selected item and at once runs Select on it,
		// so it acts on whatever entry reset() leaves highlighted; the Menu call first refreshes
		// item 0.
		if (currentScreen == 10 && screenState == 0) {
		    if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 3) {
			screenState = 10;
			mainMenu.reset();
		    } else if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 1) {
			screenState = 1;
			contactMenu.reset();
		    } else if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 0) {
			screenState = 2;
			groupMenu.reset();
		    }
		    commandAction(menuCommand, this);
		    commandAction(selectCommand, this);
		    return;
		}
		if (defaultCommand != null) {
		    commandAction(defaultCommand, this);
		}
		return;
	    default:
		// Number keys on the roster: 3 page up, 9 page down, 1 top, 7 bottom; break leads to the
		// full repaint.
		if (screenState == 0 && currentScreen == 10) {
		    if (keyCode == Canvas.KEY_NUM3) {
			roster.pageUp();
		    } else if (keyCode == Canvas.KEY_NUM9) {
			roster.pageDown();
		    } else if (keyCode == Canvas.KEY_NUM1) {
			roster.scrollToTop();
		    } else if (keyCode == Canvas.KEY_NUM7) {
			roster.scrollToBottom();
		    }
		    break;
		}
		return;
	}

	repaint();
    }

    /**
     * Maps screenState to the overlay: fixed menus and dialogs for 1, 2, 3, 8, 10 and 20 to 23,
     * currentMenu for any other non-zero state; 0 gives null, so callers check screenState first.
     */
    private ListMenu getActiveMenu() {
	if (screenState == 0) {
	    return null;
	}
	if (screenState == 3) {
	    return settingsMenu;
	}
	if (screenState == 1) {
	    return contactMenu;
	}
	if (screenState == 2) {
	    return groupMenu;
	}
	if (screenState == 8) {
	    return groupChooser;
	}
	if (screenState == 10) {
	    return mainMenu;
	}
	if (screenState == 21) {
	    return errorDialog;
	}
	if (screenState == 20) {
	    return notificationDialog;
	}
	if (screenState == 22) {
	    return confirmDialog;
	}
	if (screenState == 23) {
	    return progressDialog;
	}

	return currentMenu;
    }

    /**
     * Four black rows, each two pixels wider and shifted one left, make a wedge widening downward;
     * from (10, 0) the rows span 10 to 11, 9 to 12, 8 to 13 and 7 to 14.
     */
    public static void drawCornerLeft(Graphics graphics, int x, int y) {
	graphics.setColor(0, 0, 0);
	for (int i = 0; i < 4; i++) {
	    graphics.drawLine(x, y, x + 1 + i * 2, y);
	    x--;
	    y++;
	}
    }

    /**
     * Mirror shape narrowing downward: from (10, 0) the rows span 10 to 17, 11 to 16, 12 to 15 and
     * 13 to 14.
     */
    public static void drawCornerRight(Graphics graphics, int x, int y) {
	graphics.setColor(0, 0, 0);
	for (int i = 3; i >= 0; i--) {
	    graphics.drawLine(x, y, x + 1 + i * 2, y);
	    x++;
	    y++;
	}
    }

    /**
     * Worker loop: while blinking, toggles cursorVisible every 750 ms and repaints only the header
     * band above contentTop; otherwise waits on the canvas's monitor for up to 30 s, woken early
     * by beginBlink.
     */
    public final void run() {
	while (true) {
	    if (blinkEnabled) {
		cursorVisible = !cursorVisible;
		repaint(0, 0, screenWidth, contentTop);
		try {
		    Thread.sleep(750L);
		} catch (Exception ignored) {
		}
		continue;
	    }
	    // wait needs the monitor, hence the synchronized block; the loop rechecks the flag after
	    // each wake.
	    synchronized (this) {
		try {
		    wait(30000L);
		} catch (Exception ignored) {
		}
	    }
	}
    }

    /**
     * Resets the static state to its initial values for a new canvas. The image cache is replaced,
     * so icons are cut again, and icon 40 comes back only when the constructor runs again.
     */
    public static void cleanup() {
        originNumber = announcement = pendingInfoMessage = statusText = pendingStatus = null;
        authenticated = msnChatAvailable = yahooChatAvailable = aimChatAvailable = msnDefaultEnabled = yahooDefaultEnabled = aimDefaultEnabled = showOfflineContacts = false;
        authPending = shareMobile = connectionTypeChosen = false;
        imageCache = new Hashtable();
        inputMode = currentScreen = 0;
        borderWidth = 2;
        recipientNumber = callerNumber = lastInput = "";
        amountLabel = "Amount (AUD$)";
        // kept: screenWidth, screenHeight, contentTop, contentHeight, measureGraphics (from the screen; the views read them)
    }
}
