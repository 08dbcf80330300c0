/*
 * Drives the whole user interface of a MIDP chat client from one Canvas: it paints either the
 * roster or conversation view (screens 10 and 6) or a FormScreen chosen by the static
 * currentScreen code, draws whichever TextMenu activeMenu picks from menuState on top, and
 * rebuilds the soft-key commands on every paint. Input arrives through handleKey and
 * commandAction, which change currentScreen, menuState and the static subAction code, then either
 * repaint or call showProgress and hand a request to the SessionThread started in the constructor.
 * Settings, server details and up to five frequent room names persist in small record stores
 * holding one string record each. A second thread runs run() to blink the header while beginBusy
 * and endBusy count outstanding work. paint, commandAction, handleKey and activeMenu all switch on
 * the same screen and menu codes, so a new code needs matching cases in each of them.
 */
package app.network;

import app.network.com.projectgoth.Roshan.Main;

import alerts.BaseCanvas;
import alerts.DisplayManager;
import alerts.RecordStoreHelper;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Set once by the constructor from getWidth and getHeight, and read by the static layout and
     * drawing code.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * contentTop is the height of the header strip (font height plus 4 pixels) and contentHeight
     * is the rest of the screen below it; run() repaints only the strip above contentTop when
     * blinking.
     */
    public static int contentTop;
    public static int contentHeight;

    /**
     * Queue of incoming contact requests; while it is non-empty and the roster or a chat is
     * showing, paint opens the Contact Request overlay for element 0, and the accept and reject
     * handlers send element 0 through firstElement.
     */
    public Vector pendingRequests = new Vector();

    private Main midlet;

    /**
     * roster is the focusable contact tree painted when no chat is open; contactView holds the
     * open chats, indexed by contactView.selected where -1 means none, and is built over the same
     * tree.
     */
    private ContactList contactView = null;
    private ContactTree roster = null;

    /**
     * form is rebuilt lazily by paint whenever its kind differs from currentScreen, so setting it
     * to null or changing currentScreen forces a fresh form. overlayForm holds the read-only or
     * contact-request screen that paint draws instead of form for the overlay screen codes.
     */
    public FormScreen form = null;
    public FormScreen overlayForm = null;

    /**
     * Targets of the pending action: Delete Group and Rename Group use selectedGroup, while Chat,
     * View Details, Delete Contact, Move to Group, Send SMS and contact updates use
     * selectedContact.
     */
    public UserInfo selectedGroup;
    public UserInfo selectedContact;

    /**
     * Room Packets listed by buildChatRoomMenu; each entry shows field 1 as the name and fields 4
     * and 3 as the "(a/b)" suffix.
     */
    public Vector chatRooms = new Vector();

    /**
     * busyCount counts nested beginBusy calls and busy stays true until it drops back to zero or
     * below; run() reads busy to decide whether to blink.
     */
    public int busyCount = 0;
    public boolean busy = false;

    /**
     * IM selector for the account menus and setup forms: 85, 86 and 87 choose the MSN, Yahoo! and
     * AIM branches, and protocolName returns null for any other value, including the initial 1.
     */
    public int protocol = 1;

    /**
     * Account flags read by the menus: the Enabled flags gate the per-IM chat choices, the
     * AutoLogin flags decide whether advanceLogin opens a setup form and supply the default when
     * an IM setting is first created, and showOfflineContacts is passed with every IM connect
     * command.
     */
    public static String originNumber;
    public static boolean authenticated = false;
    public static boolean msnEnabled = false;
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    public static boolean msnAutoLogin = false;
    public static boolean yahooAutoLogin = false;
    public static boolean aimAutoLogin = false;
    public static boolean showOfflineContacts = false;

    /**
     * announcement, when set, is shown once by step 2 of advanceLogin and cleared when that dialog
     * is continued; pendingMessage is shown by the next paint as an Info dialog unless the text
     * box is on screen, then cleared.
     */
    public static String announcement = null;
    public static String pendingMessage = null;

    public static String reserveTextA = null;
    public static String reserveTextB = null;

    /**
     * Page number for room browsing: buildChatRoomMenu resets it to 1 and the paging entries
     * pre-increment or pre-decrement it before sending the search.
     */
    public int roomPage = 1;
    /**
     * Search term of the last room search; null means a plain listing, so paging requests pass the
     * term only when one was entered.
     */
    private String currentRoomName;

    /**
     * Login progression: 0 while setting up IMs after sign-in, 1 while connectProtocol walks
     * through the enabled IMs, 2 while editing IM details from the account menu, 3 while removing
     * an IM, and 4 once no further IM connection is pending.
     */
    public int loginStage = 0;

    private Thread updateThread;

    private static Hashtable iconCache = new Hashtable();

    /**
     * Toggled every 750 ms by run() while busy so the header can flash.
     */
    public boolean blinkState = false;

    /**
     * menuState 0 means no menu is drawn; any other value selects the dialog or menu returned by
     * activeMenu and decides which soft keys paint adds. subAction is static and records what a
     * Continue or Back on the current dialog or text box should do.
     */
    public int menuState = 0;
    public static int subAction = 0;

    /**
     * Replaced by each showTextInput call and by the Write command; commandAction compares
     * display.getCurrent() against it to tell text entry from canvas input, and some handlers read
     * its text after it has been dismissed.
     */
    private TextBox inputBox;

    public DisplayManager display;

    /**
     * Pixel gap between the screen edge and the white content frame drawn by paint.
     */
    private static int margin = 2;

    /**
     * pendingNumber carries a value between steps: the SMS text between the message and number
     * boxes, the mobile number between the number and name boxes, and the mig33 username before
     * the group picker. callbackNumber is sent with pendingNumber when a call-back confirmation is
     * continued.
     */
    public static String pendingNumber = "";
    public static String callbackNumber = "";

    private static boolean needsLogin = false;
    private static boolean shareMobile = false;

    /**
     * Code of the screen paint shows; 10 is the roster and 6 an open chat, and most other codes
     * map to a FormScreen title in paint. connectionTypeRequested switches the title of screen 42
     * from mig33 to Connection Type.
     */
    public static int currentScreen;
    public static boolean connectionTypeRequested = false;

    public static String reserveTextC = "";

    /**
     * Profile packet of type 906 built up across IM setup and removal; it is created lazily,
     * filled with DataValue fields 15 to 23 and sent by connection.sendProfile. While null,
     * Add/Edit IM first requests the details with command 905.
     */
    public Packet accountDetails = null;

    /**
     * Soft-key commands; paint removes all of them and adds back only those the current state
     * needs, and currentCommand records which one the Fire key should trigger.
     */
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
    private Command currentCommand;
    private Command unblockCommand;
    private Command emptyCommand;

    /**
     * Fixed menus built once in the constructor and reused through reset: chatMenu for a contact,
     * contactMenu for a group, mainMenu for a roster item with state 3, settingsMenu for Settings.
     * groupPicker and recentDialog are rebuilt whenever they are needed.
     */
    private TextMenu chatMenu;
    private TextMenu contactMenu;
    private TextMenu settingsMenu;
    private TextMenu groupPicker;
    private TextMenu mainMenu;
    private TextMenu recentDialog = null;

    /**
     * Dialogs chosen by activeMenu for menuState 22, 23 and 21; currentMenu is the fallback for
     * every non-zero menuState that has no menu of its own.
     */
    public TextMenu confirmDialog;
    public TextMenu currentMenu;
    public TextMenu infoDialog = null;
    public TextMenu errorDialog = null;

    /**
     * Label text the form validation loop matches to pick up the amount field.
     */
    public static String amountLabel = "Amount (AUD$)";

    /**
     * Network worker created and started by the constructor; the requests in commandAction go
     * through it, usually right after showProgress has put up the waiting dialog.
     */
    private SessionThread connection;

    /**
     * Off-screen graphics of a 1x1 image used to measure fonts before any paint call, so layout
     * can be computed in the constructor.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();

    public int fontHeight = 0;

    /**
     * Order matters here: layout metrics come first because the views built next read the statics,
     * roster must exist before the ContactList that wraps it, and the SessionThread is started
     * before the first form is chosen. The blink thread starts last.
     */
    public ChatCanvas(Main midlet) {
        this.midlet = midlet;

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Compute core layout metrics.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // With the small proportional font, contentTop becomes fontHeight + 4; a 12-pixel baseline
        // on a 208-pixel-high screen gives contentTop 16 and contentHeight 192.
        fontHeight = getFontHeight(measureGraphics);

        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;

        // Instantiate primary contact view.
        roster = new ContactTree(this);
        contactView = new ContactList(this, roster);

        // Prepare shared commands.
        sendCommand = new Command("Send", Command.OK, 1);
        menuCommand = new Command("Menu", Command.OK, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        editCommand = new Command("Edit", Command.OK, 1);
        continueCommand = new Command("Continue", Command.OK, 1);
        finishCommand = new Command("Finish", Command.OK, 1);
        unblockCommand = new Command("Unblock", Command.OK, 1);
        emptyCommand = new Command(" ", Command.OK, 1);
        writeCommand = new Command("Write", Command.BACK, 1);
        closeCommand = new Command("Close", Command.BACK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);

        // Commands on this canvas and on every TextBox built later all come back to commandAction.
        setCommandListener(this);

        display = DisplayManager.of(this.midlet);

        try {
            // The image is cached under id 40 so loadIcon(40) returns it without cutting it from
            // the icon sheet; a loading failure leaves the key absent and loadIcon(40) then
            // returns null.
            iconCache.put(new Integer(40), RecordStoreHelper.loadImage("/k.png", -24, 4));
        } catch (Exception ex) {
        }

        // Layout main menu structure.
        chatMenu = new TextMenu(this, 1, "Menu", 0);
        // Null-text items act as separators. The labels double as handler keys: the select branch
        // matches label text, so renaming an item here also needs the matching label test in
        // commandAction changed.
        chatMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        chatMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Layout contacts folder menu structure.
        contactMenu = new TextMenu(this, 2, "Menu", 0);
        // Item 0 is overwritten by the Menu command with Expand or Collapse depending on the
        // focused group, so its text here is only the first value.
        contactMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Layout chat room entry menu structure.
        mainMenu = new TextMenu(this, 10, "Menu", 0);
        // Opened for a roster item whose state is 3; it differs from the other menus by starting
        // with Open Chat Rooms.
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

        // Layout settings structure.
        settingsMenu = new TextMenu(this, 3, "Settings", 0);
        // The first two items show ON only when the stored setting is exactly 1; items 0 and 1 are
        // updated in place by the Save Password and Sound handlers, and item 3 is rewritten with
        // the live transport each time Settings opens.
        settingsMenu.addItem(-1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // Initialize communication thread.
        connection = new SessionThread(this, this.midlet, roster, contactView);
        // Started before the form decision; loadSavedSignIn below fills SessionThread.savedSignIn,
        // which the login form then reads.
        connection.start();

        // Show the login form when a saved sign-in exists, otherwise the connection screen.
        int startScreen;

        // A saved sign-in opens the login form (15) with the username, and with the password only
        // when the Save Password setting is not 0; otherwise the connection choice screen (42)
        // comes first.
        if (SessionThread.loadSavedSignIn()) {
            form = new FormScreen(this, "mig33", 15, null);
            form.setLoginValues(SessionThread.savedSignIn[0], readSetting(1) == 0 ? null : SessionThread.savedSignIn[1]);
            startScreen = 15;
        } else {
            form = new FormScreen(this, "mig33", 42, null);
            startScreen = 42;
        }

        currentScreen = startScreen;

        // Start the blink loop.
        updateThread = new Thread(this);
        updateThread.start();
    }

    /**
     * Uses the baseline position as the line height, falling back to the full font height when the
     * baseline is 4 pixels or less; a baseline of 11 gives 11, a baseline of 3 gives getHeight().
     */
    public static int getFontHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4)
            return g.getFont().getHeight();
        else
            return g.getFont().getBaselinePosition();
    }

    /**
     * Cuts a 12x12 icon out of the /j.png sheet and caches it by id; ids outside 0 to 40 give
     * null, and id 40 only ever comes from the cache filled by the constructor.
     */
    public static Image loadIcon(int id) {
        if (id < 0 || id > 40)
            return null;
        if (id == 40 || iconCache.get(new Integer(id)) != null)
            return (Image) iconCache.get(new Integer(id));
        else {
            // The sheet holds five icons per column: id / 5 picks the column and id % 5 the row,
            // each cell 12 pixels wide. Id 7 gives offset (12, 24), so the sheet is drawn at (-12,
            // -24) and only that cell lands inside the 12x12 image.
            int offsetX = 12 * (id / 5);
            int offsetY = 12 * (id % 5);
            Integer key = new Integer(id);
            int x = offsetX;
            int y = offsetY;
            Image temp = null;

            try {
                temp = RecordStoreHelper.loadImage("/j.png", -24, 4);
            } catch (Exception ex) {
            }

            Image image = Image.createImage(12, 12);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the negative offset places the wanted
            // cell at the image origin.
            image.getGraphics().drawImage(temp, x * -1, y * -1, 20);
            iconCache.put(key, image);
            return (Image) iconCache.get(key);
        }
    }

    /**
     * Increments the busy counter and wakes run() from its 30-second wait so blinking starts at
     * once; calls may nest, and each must be matched by an endBusy.
     */
    public final void beginBusy() {
        synchronized (this) {
            busyCount++;
            busy = true;
            try {
                notify();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Blinking stops only when every beginBusy has been matched; the test is <= 0, so extra
     * endBusy calls still leave busy false.
     */
    public final void endBusy() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0)
                busy = false;
        }
    }

    /**
     * Display name of the selected IM, used in account menu titles, setup forms and progress
     * texts; any code other than 85, 86 or 87 gives null.
     */
    private String protocolName() {
        if (protocol == 85)
            return "MSN";
        else if (protocol == 86)
            return "Yahoo!";
        else if (protocol == 87)
            return "AIM";
        return null;
    }

    /**
     * Paints one full frame and, as a side effect, opens pending overlays and resets the soft
     * keys; it is where forms for most screen codes are constructed, so a change of currentScreen
     * takes effect on the next repaint.
     */
    public final void paint(Graphics g) {
        TextMenu menu;

        // A queued contact request takes priority over the roster and chat views: it switches to
        // screen 8 and closes any menu. Only when none is pending does a stored pendingMessage
        // become an Info dialog, and not while a text box is up, so the message waits until the
        // canvas is shown again.
        if (!pendingRequests.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {
            synchronized (pendingRequests) {
                overlayForm = new FormScreen(this, "Contact Request", 8, pendingRequests.elementAt(0).toString());
                currentScreen = 8;
                menuState = 0;
            }
        } else if (pendingMessage != null && display.getCurrent() != inputBox) {
            // subAction 43 makes Continue restore recentDialog.slot, which is 0 here, and
            // targetMenu 20 places the text in recentDialog.
            showDialog(pendingMessage, 43, "Info", 0, currentScreen, 20);
            pendingMessage = null;
        }

        // Roster and chat view: contactView first draws its header area, then the light-blue
        // background and white content panel are filled and clipped so the list or chat cannot
        // draw over the frame.
        if (currentScreen == 10 || currentScreen == 6) {
            contactView.paint(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
            g.setColor(255, 255, 255);
            g.fillRect(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
            g.setClip(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);

            // selected == -1 means no chat is open, so the contact tree is shown; otherwise the
            // selected chat panel paints itself.
            if (contactView.selected == -1)
                roster.paint(g);
            else
                contactView.getEntry(contactView.selected).paint(g);

            // Two dark edges at the top and left and two light edges at the right and bottom give
            // the panel a sunken look.
            g.setColor(51, 85, 153);
            g.drawLine(margin, contentTop + contentHeight - margin, margin, contentTop + margin);
            g.drawLine(margin, contentTop + margin, screenWidth - margin, contentTop + margin);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - margin, contentTop + margin, screenWidth - margin, contentTop + contentHeight - margin);
            g.drawLine(screenWidth - margin, contentTop + contentHeight - margin, margin, contentTop + contentHeight - margin);
        } else {
            // Forms are created only when the cached one has a different kind, so field values
            // survive repaints. Case 15 also reloads the saved sign-in each time the login form is
            // rebuilt, filling the password only when Save Password is 1.
            if (form == null || form.kind != currentScreen) {
                switch (currentScreen) {
                    case 17:
                        form = new FormScreen(this, "Make Call", currentScreen, null);
                        break;
                    case 22:
                        // The setup title follows protocol, and protocolName passes the IM name as
                        // the form's extra argument.
                        form = new FormScreen(this, protocol == 85 ? "MSN Setup" : protocol == 86 ? "Yahoo! Setup" : "AIM Setup", currentScreen, protocolName());
                        break;
                    case 42:
                        form = new FormScreen(this, connectionTypeRequested ? "Connection Type" : "mig33", currentScreen, null);
                        break;
                    case 23:
                        form = new FormScreen(this, "Invite Friend", currentScreen, null);
                        break;
                    case 3:
                        form = new FormScreen(this, "Add Contact", currentScreen, null);
                        break;
                    case 4:
                        form = new FormScreen(this, "Add mig33 contact", currentScreen, null);
                        break;
                    case 9:
                        form = new FormScreen(this, "Contact Details", currentScreen, null);
                        break;
                    case 34:
                        form = new FormScreen(this, "Search Room", currentScreen, null);
                        break;
                    case 11:
                        form = new FormScreen(this, "Create Room", currentScreen, null);
                        break;
                    case 30:
                        form = new FormScreen(this, "Registration", currentScreen, null);
                        break;
                    case 15:
                        form = new FormScreen(this, "Login", currentScreen, null);
                        SessionThread.loadSavedSignIn();
                        form.setLoginValues(SessionThread.savedSignIn[0], readSetting(1) == 1 ? SessionThread.savedSignIn[1] : null);
                        break;
                    case 14:
                        form = new FormScreen(this, "Forgot Details", currentScreen, null);
                        break;
                    case 13:
                        form = new FormScreen(this, "Connection Type", currentScreen, null);
                        break;
                    case 40:
                        form = new FormScreen(this, "Resend Code", currentScreen, null);
                        break;
                    case 41:
                        form = new FormScreen(this, "Authenticate Account", currentScreen, null);
                        break;
                    case 29:
                        form = new FormScreen(this, "Credit Card", currentScreen, null);
                        break;
                    case 27:
                        form = new FormScreen(this, "Voucher/Prepaid Card", currentScreen, null);
                        break;
                    case 25:
                        form = new FormScreen(this, "Recharge", currentScreen, null);
                        break;
                    case 5:
                        form = new FormScreen(this, "Change Password", currentScreen, null);
                        break;
                    case 20:
                        form = new FormScreen(this, "My Account", currentScreen, null);
                        break;
                    case 38:
                        form = new FormScreen(this, "Transfer credit", currentScreen, null);
                        break;
                    case 43:
                        form = new FormScreen(this, "Welcome to mig33", currentScreen, null);
                        break;
                }
            }

            // Only screens 8 and 1 build their overlay here; the other overlay codes paint
            // whatever overlayForm already holds, so it must be set before switching to them.
            if ((overlayForm == null) || (overlayForm.kind != currentScreen)) {
                if (currentScreen == 8)
                    overlayForm = new FormScreen(this, "Contact Request", currentScreen, " ");
                else if (currentScreen == 1)
                    overlayForm = new FormScreen(this, "About mig33", currentScreen, null);
            }

            // These codes are read-only or request screens drawn from overlayForm; every other
            // non-roster code draws form.
            switch (currentScreen) {
                case 1:
                case 8:
                case 18:
                case 26:
                case 35:
                case 36:
                case 37:
                case 39:
                case 12:
                case 28:
                    overlayForm.paint(g);
                    break;
                default:
                    form.paint(g);
                    break;
            }
        }

        // Menu drop shadow.
        g.setColor(160, 160, 160);

        // The menu box is centred in the content area and its shadow is the same box shifted 3
        // pixels right and down. For a 176x192 content area below contentTop 16 and a 120x80 menu,
        // the menu sits at (28, 72) and the shadow at (31, 75); the clip then keeps menu drawing
        // inside the box.
        menu = activeMenu();

        if (menu != null) {
            g.fillRect(((screenWidth - menu.width) / 2) + 3, ((contentHeight - menu.height) / 2) + contentTop + 3, menu.width, menu.height);
            g.setClip(((screenWidth - menu.width) / 2), ((contentHeight - menu.height) / 2) + contentTop, menu.width, menu.height);
            menu.paint(g);
        }

        // Resolve active command to present.
        removeCommand(selectCommand);
        // Every command is removed before the right set is added, so each paint shows only the
        // keys for the current state; removing a command the canvas does not hold has no effect.
        removeCommand(menuCommand);
        removeCommand(writeCommand);
        removeCommand(closeCommand);
        removeCommand(finishCommand);
        removeCommand(editCommand);
        removeCommand(continueCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(unblockCommand);
        removeCommand(emptyCommand);

        // While a menu is open its menuState decides the primary key, and Back is then added for
        // every case except 20, which returns early so the Info dialog can only be continued.
        if (menuState > 0) {
            // Menu visible.
            switch (menuState) {
                // Progress and warning dialogs (23, 21, 33) pair a blank OK command with Back, and
                // Back becomes the Fire action.
                case 23:
                    addCommand(emptyCommand);
                    addCommand(backCommand);
                    currentCommand = backCommand;
                    break;
                case 34:
                    addCommand(unblockCommand);
                    currentCommand = unblockCommand;
                    break;
                case 20:
                    addCommand(continueCommand);
                    currentCommand = continueCommand;
                    return;
                case 8:
                    addCommand(finishCommand);
                    currentCommand = finishCommand;
                    break;
                case 22:
                    addCommand(continueCommand);
                    currentCommand = continueCommand;
                    break;
                case 33:
                case 21:
                    addCommand(emptyCommand);
                    addCommand(backCommand);
                    currentCommand = backCommand;
                    break;
                default:
                    addCommand(selectCommand);
                    currentCommand = selectCommand;
                    break;
            }

            addCommand(backCommand);
        } else if ((currentScreen == 10) || (currentScreen == 6)) {
            // Chat list or conversation display.
            if (currentScreen == 10) {
                // On the roster only Menu is offered and Fire opens it; in an open chat Write
                // becomes the Fire action and Menu stays available.
                addCommand(menuCommand);
                currentCommand = menuCommand;
            } else {
                addCommand(menuCommand);
                addCommand(writeCommand);
                currentCommand = writeCommand;
            }
        } else {
            // Content form/dialog display.
            switch (currentScreen) {
                // Information overlays get a blank key and Close; the Close handler maps each of
                // these codes back to the screen it came from.
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 1:
                case 39:
                case 12:
                    addCommand(emptyCommand);
                    addCommand(closeCommand);
                    currentCommand = closeCommand;
                    break;
                // Form screens: Continue is offered when the focused item has type 5 and Edit for
                // any other item, so the primary key changes as focus moves.
                case 5:
                case 30:
                case 34:
                case 20:
                case 9:
                case 27:
                case 29:
                case 11:
                case 25:
                case 38:
                case 42:
                case 17:
                case 43:
                case 22:
                case 14:
                case 3:
                case 4:
                case 15:
                case 40:
                case 41:
                case 23:
                case 13:
                    if (form.getItemType(form.selectedIndex) == 5) {
                        addCommand(continueCommand);
                        currentCommand = continueCommand;
                    } else {
                        addCommand(editCommand);
                        currentCommand = editCommand;
                    }

                    // The login (15), authentication (41) and connection (42) screens get no Back
                    // here; login and the connection screen titled mig33 get Exit instead, while
                    // the Connection Type variant of 42 gets Back, which the back handler turns
                    // into a return to the login screen.
                    if ((currentScreen != 41) && (currentScreen != 15) && (currentScreen != 42))
                        addCommand(backCommand);

                    if ((currentScreen == 15) || ((currentScreen == 42) && form.title.equals("mig33")))
                        addCommand(exitCommand);
                    else if ((currentScreen == 42) && form.title.equals("Connection Type"))
                        addCommand(backCommand);
                    break;
                case 8:
                    // The contact request overlay follows the same Continue or Edit rule using
                    // overlayForm's focus, and always offers Back.
                    if (overlayForm.getItemType(overlayForm.selectedIndex) == 5) {
                        addCommand(continueCommand);
                        currentCommand = continueCommand;
                    } else {
                        addCommand(editCommand);
                        currentCommand = editCommand;
                    }

                    addCommand(backCommand);
                    break;
            }
        }
    }

    /**
     * Reads an integer preference kept as the decimal text of record 1 in one store per setting. A
     * fresh store is seeded with the default, which is also returned: 1 for Save Password and
     * Sound, the matching auto-login flag for settings 4, 5 and 7, and 0 for 6. Type 10 is not
     * seeded and returns -1 while empty. A type outside the switch leaves storage null, the
     * exception is swallowed and 1 is returned.
     */
    public static int readSetting(int type) {
        // Preferences store: 1=save password, 2=sound, 4/5/7=MSN/Yahoo!/AIM, 6=offline contacts, 10=transport.
        int value = 1;
        RecordStore storage = null;

        try {
            switch (type) {
                case 1:
                    storage = RecordStoreHelper.openStore("Save Password", true, -24, 4);
                    break;
                case 2:
                    storage = RecordStoreHelper.openStore("Sound", true, -24, 4);
                    break;
                case 4:
                    storage = RecordStoreHelper.openStore("MSN", true, -24, 4);
                    break;
                case 5:
                    storage = RecordStoreHelper.openStore("Yahoo!", true, -24, 4);
                    break;
                case 7:
                    storage = RecordStoreHelper.openStore("AIM", true, -24, 4);
                    break;
                case 6:
                    storage = RecordStoreHelper.openStore("Show offline contacts", true, -24, 4);
                    break;
                case 10:
                    storage = RecordStoreHelper.openStore("TCP", true, -24, 4);
                    break;
            }

            if (storage.getNumRecords() == 0) {
                if (type == 4) {
                    value = msnAutoLogin ? 1 : 0;
                } else if (type == 5) {
                    value = yahooAutoLogin ? 1 : 0;
                } else if (type == 6) {
                    value = 0;
                } else if (type == 7) {
                    value = aimAutoLogin ? 1 : 0;
                } else if (type == 10) {
                    return -1;
                }

                // Seeding lets writeSetting later use setRecord(1) on this store; MSN with
                // msnAutoLogin false stores the bytes of "0".
                byte[] data = (new StringBuffer()).append(value).toString().getBytes();
                storage.addRecord(data, 0, data.length);
            } else {
                // Load existing value.
                value = Integer.parseInt(new String(storage.getRecord(1)));
            }
        } catch (Exception ex) {
            // Default value applies.
        } finally {
            // The store is closed on every path, including the early return for type 10 and parse
            // failures.
            closeStore(storage);
        }

        return value;
    }

    /**
     * Overwrites record 1 with the decimal text of value. Only type 10 adds its first record here;
     * the other types expect readSetting to have seeded record 1 already, and otherwise setRecord
     * throws, the exception is swallowed and nothing is stored.
     */
    public static void writeSetting(int type, int value) {
        RecordStore storage = null;

        try {
            switch (type) {
                case 1:
                    storage = RecordStoreHelper.openStore("Save Password", true, -24, 4);
                    break;
                case 2:
                    storage = RecordStoreHelper.openStore("Sound", true, -24, 4);
                    break;
                case 4:
                    storage = RecordStoreHelper.openStore("MSN", true, -24, 4);
                    break;
                case 5:
                    storage = RecordStoreHelper.openStore("Yahoo!", true, -24, 4);
                    break;
                case 7:
                    storage = RecordStoreHelper.openStore("AIM", true, -24, 4);
                    break;
                case 6:
                    storage = RecordStoreHelper.openStore("Show offline contacts", true, -24, 4);
                    break;
                case 10:
                    storage = RecordStoreHelper.openStore("TCP", true, -24, 4);
                    break;
            }

            byte[] data = (new StringBuffer()).append(value).toString().getBytes();

            if ((type != 10) || (storage.getNumRecords() != 0))
                storage.setRecord(1, data, 0, data.length);
            else
                storage.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            // Persist best effort.
        } finally {
            closeStore(storage);
        }
    }

    /**
     * Returns record 1 of the Server store (type 1) or the Port store (type 2) as text, or null
     * when the store is empty, the type is unknown or any record store call fails.
     */
    public static String readStoredText(int type) {
        RecordStore storage = null;

        try {
            switch (type) {
                case 1:
                    storage = RecordStoreHelper.openStore("Server", true, -24, 4);
                    break;
                case 2:
                    storage = RecordStoreHelper.openStore("Port", true, -24, 4);
                    break;
            }

            return (storage.getNumRecords() == 0) ? null : new String(storage.getRecord(1));
        } catch (Exception ex) {
            return null;
        } finally {
            closeStore(storage);
        }
    }

    /**
     * Stores value as record 1 of the Server or Port store, adding it the first time and
     * overwriting it later; a null value or unknown type ends in a swallowed exception and no
     * write.
     */
    public static void writeStoredText(int type, String value) {
        RecordStore storage = null;

        try {
            switch (type) {
                case 1:
                    storage = RecordStoreHelper.openStore("Server", true, -24, 4);
                    break;
                case 2:
                    storage = RecordStoreHelper.openStore("Port", true, -24, 4);
                    break;
            }

            byte[] data = value.getBytes();

            if (storage.getNumRecords() == 0)
                storage.addRecord(data, 0, data.length);
            else
                storage.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            // Persist best effort.
        } finally {
            closeStore(storage);
        }
    }

    /**
     * Null-tolerant close used by every finally block in this class; close errors are ignored so
     * they never replace the result already computed.
     */
    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Remembers a joined room name in the frms store, skipping names already stored and keeping no
     * more than five; each name is one record holding its bytes.
     */
    public static void addFrequentRoom(String roomName) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        try {
            store = RecordStoreHelper.openStore("frms", true, -24, 4);

            enumeration = store.enumerateRecords(null, null, false);

            // Ensure room name stored once.
            for (int i = 1; i <= store.getNumRecords(); i++)
                if (roomName.compareTo(new String(enumeration.nextRecord())) == 0)
                    return;

            // The duplicate scan consumed the enumeration, so it is rewound before taking the
            // record id to delete; the enumeration is not kept updated, and the store is only
            // changed after its last use.
            enumeration.reset();

            // Keep at most five rooms; drop the first record when full.
            if (store.getNumRecords() >= 5)
                store.deleteRecord(enumeration.nextRecordId());

            // With five stored, one is deleted first so the count is five again after the add;
            // rooms a to e plus f leave four of the old names and f.
            store.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
        } catch (Exception ex) {
            // Optional record.
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
    }

    /**
     * Joins the stored room names into one string with a semicolon before each, so rooms lobby and
     * games give ";lobby;games". The store is opened without being created, so before any room was
     * joined the call fails quietly and returns the empty string.
     */
    private static String joinedRoomList() {
        String list = "";
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        try {
            store = RecordStoreHelper.openStore("frms", false, -24, 4);

            enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                list = (new StringBuffer(String.valueOf(list))).append(";").append(new String(enumeration.nextRecord())).toString();
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }

        return list;
    }

    /**
     * Opens a text dialog over returnScreen: targetMenu 20 fills recentDialog and any other value
     * fills errorDialog, and menuState becomes targetMenu so activeMenu returns the matching
     * dialog for 20 or 21. subAction is stored statically so the later Continue knows what the
     * dialog was for, and menuReturnState becomes the dialog's slot, which Back and Continue
     * restore.
     */
    public final void showDialog(String message, int subAction, String title, int menuReturnState, int returnScreen, int targetMenu) {
        ChatCanvas.subAction = subAction;
        currentScreen = returnScreen;

        if (targetMenu == 20) {
            recentDialog = new TextMenu(this, targetMenu, title, menuReturnState);
            recentDialog.wrapText(message);
        } else {
            errorDialog = new TextMenu(this, targetMenu, title, menuReturnState);
            errorDialog.wrapText(message);
        }

        menuState = targetMenu;
    }

    /**
     * Puts up the progress dialog (menuState 23) and brings the canvas back to the front, since
     * many callers come from a text box. returnState becomes its slot, the menuState restored when
     * the user presses Back, which also cancels the pending request.
     */
    private synchronized void showProgress(String title, int returnState, String message) {
        menuState = 23;
        infoDialog = new TextMenu(this, 23, title, returnState);
        infoDialog.wrapText(message);
        display.setCurrent(this);
        infoDialog.start();
    }

    /**
     * Builds the per-IM account menu for the current protocol and makes it active as menuState 24,
     * with the menuState in effect when called as its slot. Remove IM gets item type 1 when that
     * IM's auto-login flag is set and type 2 otherwise, so it follows the flag rather than the
     * stored setting.
     */
    public final synchronized void buildAccountMenu() {
        String title = null;
        boolean autoLogin = false;

        if (protocol == 85) {
            title = "MSN";
            if (msnAutoLogin)
                autoLogin = true;
        } else if (protocol == 86) {
            title = "Yahoo!";
            if (yahooAutoLogin)
                autoLogin = true;
        } else if (protocol == 87) {
            title = "AIM";
            if (aimAutoLogin)
                autoLogin = true;
        }

        currentMenu = new TextMenu(this, 24, title, menuState);
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", autoLogin ? (byte) 1 : (byte) 2, null, -1);

        menuState = 24;
    }

    /**
     * Runs the post-sign-in steps in order, starting at step: 0 warns about the transport, 1
     * requires authentication, 2 shows the announcement, 3 sets up or connects the IMs. A step
     * that needs the user returns, and the matching Continue handler resumes with a later step
     * number; continuing the announcement (subAction 14) calls advanceLogin(3), so the first three
     * checks are skipped.
     */
    public final synchronized void advanceLogin(int step) {
        if (step == 0) {
            // Warns when the stored transport setting equals Main.stateOnline while the live state
            // is Main.stateIdle; subAction 20 makes Continue resume at step 1.
            if ((readSetting(10) == Main.stateOnline) && (Main.state == Main.stateIdle)) {
                showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
                return;
            }
        }

        if (step <= 1) {
            // Unauthenticated users are sent to screen 41 before anything else; needsLogin is
            // cleared so Remind me later there resumes at step 2 instead of returning to the
            // roster.
            if (!authenticated) {
                currentScreen = 41;
                needsLogin = false;
                return;
            }
        }

        if (step <= 2) {
            if (announcement != null) {
                showDialog(announcement, 14, "Announcement", 0, currentScreen, 20);
                return;
            }
        }

        // IMs enabled in storage whose auto-login flag is false open their setup form one at a
        // time, in the order MSN, Yahoo!, AIM; form is nulled so paint builds the setup form with
        // the right title. When none needs setup, loginStage 1 starts the connect chain from MSN.
        if (step <= 3) {
            protocol = 85;
            loginStage = 0;
            menuState = 0;

            if ((readSetting(4) == 1) && (!msnAutoLogin)) {
                currentScreen = 22;
                form = null;
                protocol = 85;
                return;
            }

            if ((readSetting(5) == 1) && (!yahooAutoLogin)) {
                currentScreen = 22;
                form = null;
                protocol = 86;
                return;
            }

            if ((readSetting(7) == 1) && (!aimAutoLogin)) {
                currentScreen = 22;
                form = null;
                protocol = 87;
                return;
            }

            loginStage = 1;
            currentScreen = 10;
            protocol = 85;
            connectProtocol();
        }
    }

    /**
     * Connects the first enabled IM at or after the current protocol with command 206 and the IM
     * ids 2 (MSN), 4 (Yahoo!) and 3 (AIM). The <= tests let the chain resume: with protocol 86 the
     * MSN branch is skipped but Yahoo! and AIM are still tried. When nothing is left, loginStage 4
     * ends the chain and the roster is shown.
     */
    public final synchronized void connectProtocol() {
        if ((readSetting(4) == 1) && (protocol == 85)) {
            showProgress("Connect", 0, "Connecting to MSN");
            connection.sendImCommand((short) 206, 2, 1, showOfflineContacts);
        } else if ((readSetting(5) == 1) && (protocol <= 86)) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            connection.sendImCommand((short) 206, 4, 1, showOfflineContacts);
        } else if ((readSetting(7) == 1) && (protocol <= 87)) {
            showProgress("Connect", 0, "Connecting to AIM");
            connection.sendImCommand((short) 206, 3, 1, showOfflineContacts);
        } else {
            loginStage = 4;
            currentScreen = 10;
            menuState = 0;
        }
    }

    /**
     * Shortens text to fit maxWidth by growing a prefix until it reaches maxWidth minus the width
     * of "..." and then appending the ellipsis. With maxWidth 60 and an ellipsis 9 pixels wide,
     * the loop stops at the first prefix at least 51 pixels wide or at the last character; text
     * that already fits comes back unchanged, and non-empty text keeps at least one character.
     */
    public static String truncateText(String text, int maxWidth, Graphics g) {
        if (g.getFont().stringWidth(text) <= maxWidth)
            return text;

        int index = 1;

        // Locate truncation index satisfying layout constraints.
        while (
            ((index) < text.length()) &&
            (g.getFont().stringWidth(text.substring(0, (index))) < (maxWidth - g.getFont().stringWidth("...")))
        ) {
            index++;
        }

        text = text.substring(0, (index));
        text = text.concat("...");
        return text;
    }

    /**
     * Passes a direction and frame width straight on to contactView.updatePresence.
     */
    public final void scrollContacts(int direction, int frameWidth) {
        contactView.updatePresence(direction, frameWidth);
    }

    /**
     * Constraint 3 is TextField.PHONENUMBER; for phone-number boxes a trailing character with code
     * 0 is cut off before the text is used, so a number followed by a NUL character keeps only its
     * digits.
     */
    private void stripTrailingNul() {
        if ((inputBox.getConstraints() == 3) && (inputBox.getString().length() > 0)) {
            if (inputBox.getString().charAt(inputBox.getString().length() - 1) == 0) {
                inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
            }
        }
    }

    /**
     * Rebuilds the base room list from chatRooms and makes it active as menuState 7 over the
     * roster. Room entries carry value -1 and the fixed actions carry 1 (More Rooms), 2 (Search)
     * and 3 (Create Room); the select handler dispatches on these values, and Back uses the last
     * item's value to tell this base list from a paged one.
     */
    private void buildChatRoomMenu() {
        roomPage = 1;
        currentMenu = new TextMenu(this, 7, "Chat Rooms", 0);

        Packet room;

        for (int i = 0; i < chatRooms.size(); i++) {
            room = (Packet) chatRooms.elementAt(i);
            currentMenu.addItem(0, room.getString(1), (byte) 1, (new StringBuffer("(")).append(room.getInteger(4)).append("/").append(room.getInteger(3)).append(")").toString(), -1);
        }

        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        currentScreen = 10;
        menuState = 7;
    }

    /**
     * Makes the My Account menu (26) active; its labels are handled by the label-matched select
     * branch.
     */
    private void buildMyAccountMenu() {
        menuState = 26;
        currentMenu = new TextMenu(this, 26, "My Account", 0);
        currentMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Fills groupPicker with each group's country field as label and its total field as value, and
     * returns the count. Callers open the picker (menuState 8) only when more than one group
     * exists; with exactly one they send groupPicker.getValue(0) directly.
     */
    private int buildGroupMenu(String title, int returnState) {
        groupPicker = new TextMenu(this, 8, title, returnState);

        Vector groups = ContactTree.getGroups();

        for (int i = 0; i < groups.size(); i++) {
            groupPicker.addItem(-1, ((UserInfo) groups.elementAt(i)).country, (byte) 1, null, ((UserInfo) groups.elementAt(i)).total);
        }

        return groupPicker.size();
    }

    /**
     * Builds the action menu (29) for the open chat from its maxLines value: 3 gives the room
     * actions, 2 the group chat actions, and any other value a menu whose entries depend on
     * getSerial() being -1 and getText() being set. It brings the canvas to the front because it
     * is also reached from a text box.
     */
    private void buildRoomMenu() {
        ChatPanel room = contactView.getEntry(contactView.selected);
        menuState = 29;
        currentMenu = new TextMenu(this, 29, "Menu", 0);

        if (room.maxLines == 3) {
            currentMenu.addItem(-1, "List Users", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (room.maxLines == 2) {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (room.getSerial() == -1)
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);

            if (room.getText() != null) {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }

        display.setCurrent(this);
    }

    /**
     * Reopens the menu matching the focused roster item: state 0 gives the group menu (2), state 1
     * the contact menu (1), state 3 the main menu (10); any other state leaves menuState as it
     * was.
     */
    private void updateMenuState() {
        switch (ContactTree.getItem(ContactTree.getFocusIndex()).state) {
            case 0:
                menuState = 2;
                break;
            case 1:
                menuState = 1;
                break;
            case 3:
                menuState = 10;
                break;
        }
    }

    /**
     * Dispatches every soft key of the canvas and of the text boxes by command identity.
     * RecordStoreHelper.handleCommand gets the first chance and ends handling when it returns
     * true. Handlers change currentScreen, menuState and subAction, then repaint or hand a request
     * to the connection after showProgress; Fire presses arrive here through handleKey.
     */
    public final void commandAction(Command command, Displayable s) {
        if (RecordStoreHelper.handleCommand(this, command, s))
            return;

        // Ignore the placeholder command.
        if (command == emptyCommand) {
            return;
        }
        // Handle close operations across context.
        else if (command == closeCommand) {
            // Close returns each information overlay to the screen that opened it; 18 goes back to
            // whichever form is cached, and About (1) reopens Settings over the roster.
            switch (currentScreen) {
                case 1:
                    currentScreen = 10;
                    menuState = 3;
                    break;
                case 39:
                    currentScreen = 38;
                    break;
                case 26:
                    currentScreen = 29;
                    break;
                case 36:
                    currentScreen = 30;
                    break;
                case 18:
                    currentScreen = form.kind;
                    break;
                case 35:
                    currentScreen = 34;
                    break;
                case 37:
                    currentScreen = 25;
                    break;
                case 12:
                    currentScreen = 11;
                    break;
                case 28:
                    currentScreen = 27;
                    break;
            }

            repaint();
        }
        // Handle menu invocation (open/expand).
        else if (command == menuCommand) {
            if (currentScreen == 6) {
                buildRoomMenu();
            } else if (currentScreen == 10) {
                // This local UserInfo hides the roster field inside the branch; its state picks
                // the menu the same way updateMenuState does.
                UserInfo roster = ContactTree.getItem(ContactTree.getFocusIndex());

                if (roster.state == 3) {
                    menuState = 10;
                    mainMenu.reset();
                } else if (roster.state == 0) {
                    // An empty group (counter 0) gets an Expand entry of type 2; otherwise the
                    // online flag chooses between Expand and Collapse.
                    if (roster.counter == 0)
                        contactMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    else
                        contactMenu.setItem(0, -1, roster.online ? "Expand" : "Collapse", (byte) 1, null, -1);
                    menuState = 2;
                    contactMenu.reset();
                } else if (roster.state == 1) {
                    // The Chat entry is given type 2 when the contact has no data or its mode is
                    // 99.
                    chatMenu.setItem(0, -1, "Chat", (!roster.hasData() || roster.mode == 99) ? (byte) 2 : (byte) 1, null, -1);
                    menuState = 1;
                    chatMenu.reset();
                }
            }

            repaint();
        }
        // Handle unblock operation.
        else if (command == unblockCommand) {
            // Unblocks the name shown on the selected blocked-users entry; Back on the progress
            // dialog returns to that list through menuState.
            showProgress("Blocked Users", menuState, (new StringBuffer("Unblocking ")).append(currentMenu.getText(currentMenu.selected)).toString());
            connection.sendBlockUser(currentMenu.getText(currentMenu.selected), false);
        }
        // Handle back navigation.
        else if (command == backCommand) {
            // Back first steps out of an open menu, then handles a visible text box, and otherwise
            // steps back between forms.
            if (menuState > 0) {
                // Navigate within menus.
                switch (menuState) {
                    // Menus opened from the roster return to the roster item's own menu.
                    case 9:
                    case 25:
                    case 26:
                    case 3:
                    case 27:
                        updateMenuState();
                        break;
                    case 21:
                        // An error dialog with slot -1 drops back to the login screen and clears
                        // the contact tree; otherwise its slot is the menu to restore, with the
                        // room lists rebuilt so their contents are current.
                        if (errorDialog.slot == -1) {
                            currentScreen = 15;
                            ContactTree.clear();
                            menuState = 0;
                        } else {
                            menuState = errorDialog.slot;

                            // Refresh list if returning to room menus.
                            if (errorDialog.slot == 7)
                                buildChatRoomMenu();
                            else if (errorDialog.slot == 29)
                                buildRoomMenu();

                            // During login, a failed IM connection moves on to the next IM.
                            if (loginStage == 1) {
                                // A failed IM connect during login disables that IM in storage and
                                // moves protocol on, so connectProtocol tries Yahoo! after MSN and
                                // AIM after Yahoo!, and the roster is shown after AIM.
                                if (protocol == 85) {
                                    protocol = 86;
                                    writeSetting(4, 0);
                                    connectProtocol();
                                } else if (protocol == 86) {
                                    protocol = 87;
                                    writeSetting(5, 0);
                                    connectProtocol();
                                } else {
                                    writeSetting(7, 0);
                                    currentScreen = 10;
                                    menuState = 0;
                                }
                            }
                        }
                        break;
                    case 8:
                        // The group picker returns to its slot menu, or closes when the slot is
                        // -1.
                        menuState = groupPicker.slot == -1 ? 0 : groupPicker.slot;
                        break;
                    case 23:
                        // Back on a progress dialog also cancels the request in flight and stops
                        // the dialog.
                        menuState = infoDialog.slot;
                        connection.cancelPendingRequest();
                        infoDialog.stop();
                        break;
                    case 10:
                    case 2:
                    case 1:
                    case 29:
                        menuState = 0;
                        break;
                    case 22:
                        // Leaving the recharge confirmation (subAction 45) resets it, so the next
                        // Continue on the card form asks again.
                        if (subAction == 45)
                            subAction = 0;
                        if (confirmDialog.slot == 24) {
                            buildAccountMenu();
                        } else {
                            menuState = confirmDialog.slot;
                        }
                        break;
                    case 7:
                        // The base list ends with Create Room (value 3), so Back from it goes to
                        // the main menu; a list whose last entry has a value above 3 or -1 is a
                        // paged or searched one and is replaced by the base list.
                        if ((currentMenu.getValue(currentMenu.size() - 1) > 3) || (currentMenu.getValue(currentMenu.size() - 1) == -1))
                            buildChatRoomMenu();
                        else
                            menuState = 10;
                        break;
                    case 24:
                        // Back from one IM's account menu returns to the IM picker (27), with
                        // loginStage 2 so setup forms reached from it are treated as edits.
                        loginStage = 2;
                        currentMenu = new TextMenu(this, 27, "IMs", 0);
                        currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        menuState = 27;
                        break;
                    case 30:
                    case 35:
                    case 33:
                    case 31:
                    case 32:
                        buildRoomMenu();
                        break;
                    case 34:
                        menuState = 3;
                        break;
                }
            }
            // Navigate/cancel text input.
            else if (display.getCurrent() == inputBox) {
                // Back from a text box is keyed by subAction; most cases end by showing the canvas
                // again, while the SMS and add-contact steps reopen the previous text box instead.
                switch (subAction) {
                    case 0:
                    case 1:
                        // Restore menu state.
                        updateMenuState();
                        break;
                    case 4:
                        currentScreen = 3;
                        break;
                    case 5:
                        // Back from the display-name box reopens the number box with subAction 4,
                        // so its Continue asks for the name again.
                        subAction = 4;
                        showTextInput("Mobile Number", "", 320, 3);
                        return;
                    case 38:
                        buildRoomMenu();
                        break;
                    case 13:
                        currentScreen = 41;
                        break;
                    case 15:
                        currentScreen = 40;
                        break;
                    case 2:
                        // Back from the SMS destination to the message text.
                        subAction = 1;
                        // pendingNumber holds the SMS text typed in the first step, so going back
                        // restores it.
                        showTextInput("SMS Message:", pendingNumber != null ? pendingNumber : "", 160, 0);
                        return;
                    case 6:
                        currentScreen = 17;
                        break;
                    case 10:
                        menuState = 2;
                        break;
                }

                display.setCurrent(this);
            }
            // Navigate back from forms.
            else if ((menuState != -1) && (currentScreen != 14) && (currentScreen != 42) && (currentScreen != 30)) {
                // Screens 14, 42 and 30, and a menuState of -1, skip this table and fall to the
                // else branch, which returns to the login screen.
                switch (currentScreen) {
                    case 17:
                        updateMenuState();
                        currentScreen = 10;
                        break;
                    case 4:
                        // Adding a mig33 contact returns to Add Contact from the roster, or to the
                        // open chat when one is selected.
                        currentScreen = contactView.selected == -1 ? 3 : 6;
                        break;
                    case 3:
                        updateMenuState();
                        currentScreen = 10;
                        break;
                    case 11:
                        buildChatRoomMenu();
                        break;
                    case 34:
                        buildChatRoomMenu();
                        break;
                    case 9:
                        if (contactView.selected == -1) {
                            updateMenuState();
                            currentScreen = 10;
                        } else
                            buildRoomMenu();
                        break;
                    case 13:
                        currentScreen = 42;
                        break;
                    case 20:
                    case 25:
                    case 5:
                        currentScreen = 10;
                        buildMyAccountMenu();
                        break;
                    case 38:
                        currentScreen = 20;
                        break;
                    case 40:
                        currentScreen = 41;
                        break;
                    case 29:
                        currentScreen = 25;
                        break;
                    case 27:
                        currentScreen = 25;
                        break;
                    case 23:
                        updateMenuState();
                        currentScreen = 10;
                        break;
                    case 22:
                        // Cancelling an IM setup during login disables that IM and resumes login
                        // at step 3, which offers the next IM still needing setup; when editing
                        // from the account menu it returns to that menu instead.
                        if (loginStage == 0) {
                            switch (protocol) {
                                case 85:
                                    writeSetting(4, 0);
                                    break;
                                case 86:
                                    writeSetting(5, 0);
                                    break;
                                case 87:
                                    writeSetting(7, 0);
                                    break;
                            }

                            advanceLogin(3);
                        } else if (loginStage == 2) {
                            loginStage = 4;
                            currentScreen = 10;
                            buildAccountMenu();
                        }
                        break;
                }
            } else {
                currentScreen = 15;
                menuState = 0;
            }

            repaint();
        }
        // Handle menu selection.
        else if (command == selectCommand) {
            // Acts on the selected item of whichever menu activeMenu returns; menu-specific cases
            // come first and everything else is matched by the item's label.
            TextMenu menu = activeMenu();

            if (!menu.isSelectable(menu.selected)) {
                // Process selection handlers.
                String label = menu.getText(menu.selected);

                switch (menuState) {
                    // Entries with value -1 are rooms and are joined below; values 1 to 5 are list
                    // actions: 1 a fresh listing, 2 the search form, 3 the create form, 4 and 5
                    // the next and previous page of the current listing or search.
                    case 7:
                        // Selected chat room operation.
                        if (currentMenu.getValue(currentMenu.selected) != -1) {
                            // Handle more rooms navigation.
                            if (currentMenu.getValue(currentMenu.selected) == 1) {
                                currentRoomName = null;
                                showProgress("Chat Rooms", 0, "Retrieving...(www.site.example)");
                                connection.sendRoomSearch(null, -1, null);
                            } else if (currentMenu.getValue(currentMenu.selected) == 2) {
                                currentScreen = 34;
                                menuState = 0;
                            } else if (currentMenu.getValue(currentMenu.selected) == 3) {
                                currentRoomName = null;
                                currentScreen = 11;
                                menuState = 0;
                            } else if (currentMenu.getValue(currentMenu.selected) == 4) {
                                showProgress("Chat Rooms", 0, "Retrieving...(www.site.example)");
                                connection.sendRoomSearch((currentRoomName != null) ? currentRoomName : null, ++roomPage, null);
                            } else if (currentMenu.getValue(currentMenu.selected) == 5) {
                                showProgress("Chat Rooms", 0, "Retrieving...(www.site.example)");
                                connection.sendRoomSearch((currentRoomName != null) ? currentRoomName : null, --roomPage, null);
                            }

                            repaint();
                            return;
                        }

                        // Joining records the room in the frequent list first, then sends command
                        // 703 with the room name; slot 7 lets Back on the progress dialog return
                        // to this list.
                        addFrequentRoom(currentMenu.getText(currentMenu.selected));
                        showProgress("Chat Rooms", 7, "Joining Chat Room...(www.site.example)");
                        connection.sendRequestWithText((short) 703, currentMenu.getText(currentMenu.selected));
                        return;
                    case 9:
                        // Apply presence update.
                        int presence = 1;

                        // The presence items carry icon ids 10, 11, 12 and 14, which map to the
                        // presence codes 1, 4, 3 and 99 sent to the server; any other id sends 1.
                        switch (currentMenu.getIconId(currentMenu.selected)) {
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
                        }

                        showProgress("Presence", 0, "Changing Presence...(www.site.example)");
                        connection.sendStatusChange(presence);
                        return;
                    case 32:
                        showProgress("Invite User", menuState, "Inviting user...(www.site.example)");
                        // The invite names the selected entry of the invite list; a chat with a
                        // title passes that title and null in the second argument, otherwise the
                        // chat's text goes in the second argument.
                        connection.sendGroupChatInvite(contactView.getEntry(contactView.selected).title != null ? null : contactView.getEntry(contactView.selected).getText(), currentMenu.getText(currentMenu.selected), contactView.getEntry(contactView.selected).title);
                        return;
                    case 25:
                        // The chosen chat type maps to the protocol number passed to
                        // upsertContact: mig33 1, MSN 4, Yahoo! 6, AIM 5.
                        if (currentMenu.getText(currentMenu.selected).equals("mig33 chat"))
                            contactView.upsertContact(selectedContact, 1, 1);
                        else if (currentMenu.getText(currentMenu.selected).equals("MSN chat"))
                            contactView.upsertContact(selectedContact, 4, 1);
                        else if (currentMenu.getText(currentMenu.selected).equals("Yahoo! chat"))
                            contactView.upsertContact(selectedContact, 6, 1);
                        else if (currentMenu.getText(currentMenu.selected).equals("AIM chat"))
                            contactView.upsertContact(selectedContact, 5, 1);

                        repaint();
                        return;
                    case 27:
                        // Picking an IM sets protocol, which then drives the account menu title,
                        // Sign In, Sign Out and the setup forms.
                        if (currentMenu.getText(currentMenu.selected).equals("MSN"))
                            protocol = 85;
                        else if (currentMenu.getText(currentMenu.selected).equals("Yahoo!"))
                            protocol = 86;
                        else if (currentMenu.getText(currentMenu.selected).equals("AIM"))
                            protocol = 87;

                        buildAccountMenu();
                        repaint();
                        return;
                    // Room actions are matched by label. List Users, Private Chat and Kick User
                    // all send command 707 with the room title and differ only in the subAction
                    // they leave set (40, 41, 39) and in the progress title.
                    case 29:
                        // Process room/contact actions.
                        if (currentMenu.getText(currentMenu.selected).equals("List Users")) {
                            subAction = 40;
                            showProgress("List Users", menuState, "Listing room users...(www.site.example)");
                            connection.sendRequestWithText((short) 707, contactView.getEntry(contactView.selected).title);
                        } else if (currentMenu.getText(currentMenu.selected).equals("Invite User")) {
                            currentMenu = new TextMenu(this, 32, "Invite User", 0);

                            // The roster is locked while it is scanned; only items with state 1, a
                            // mig33 address, a type other than 99 and an address different from
                            // the signed-in user are offered.
                            synchronized (roster) {
                                for (int i = 0; i <= roster.bottomIndex; i++) {
                                    if ((ContactTree.getItem(i).state == 1) && (ContactTree.getItem(i).address != null) && (ContactTree.getItem(i).type != 99) && (!ContactTree.getItem(i).address.equals(SessionThread.savedSignIn[0])))
                                        currentMenu.addItem(-1, ContactTree.getItem(i).address, (byte) 1, null, -1);
                                }
                            }

                            // With no eligible contact a warning returns to the room menu (slot
                            // 29) instead of opening an empty list.
                            if (currentMenu.size() == 0) {
                                showDialog("None of your contacts are online.", subAction, "Warning", 29, currentScreen, 21);
                            } else
                                menuState = 32;
                        } else if (currentMenu.getText(currentMenu.selected).equals("Private Chat")) {
                            subAction = 41;
                            showProgress("Private Chat", 29, "Retrieving...(www.site.example)");
                            connection.sendRequestWithText((short) 707, contactView.getEntry(contactView.selected).title);
                        } else if (currentMenu.getText(currentMenu.selected).equals("Kick User")) {
                            subAction = 39;
                            showProgress("Kick User", 29, "Retrieving...(www.site.example)");
                            connection.sendRequestWithText((short) 707, contactView.getEntry(contactView.selected).title);
                        } else if (currentMenu.getText(currentMenu.selected).equals("Leave Room")) {
                            showProgress("Leave Room", 0, "Processing...(www.site.example)");
                            connection.sendRequestWithText((short) 704, contactView.getEntry(contactView.selected).title);
                        } else if (currentMenu.getText(currentMenu.selected).equals("Add to Contact List")) {
                            // A chat whose getText() is null first fetches its user list (command
                            // 754, subAction 42) so a user can be picked; otherwise that text
                            // pre-fills the Add mig33 contact form.
                            if (contactView.getEntry(contactView.selected).getText() == null) {
                                subAction = 42;
                                showProgress("Group Chat", 0, "Retrieving User list...");
                                connection.sendRequestWithText((short) 754, contactView.getEntry(contactView.selected).title);
                            } else {
                                form = new FormScreen(this, "Add mig33 contact", 4, contactView.getEntry(contactView.selected).getText());
                                currentScreen = 4;
                                menuState = 0;
                            }
                        } else if (currentMenu.getText(currentMenu.selected).equals("Block User")) {
                            subAction = 35;
                            // Blocking needs confirmation: subAction 35 makes Continue send the
                            // block for the chat's text.
                            confirmDialog = new TextMenu(this, 22, "Block User", menuState);
                            confirmDialog.wrapText((new StringBuffer("Are you sure you would like to block ")).append(contactView.getEntry(contactView.selected).getText()).append(" ?").toString());
                            menuState = 22;
                        } else if (currentMenu.getText(currentMenu.selected).equals("Close Chat")) {
                            // A chat with maxLines 2 is left on the server with command 753; other
                            // chats are only closed locally.
                            if (contactView.getEntry(contactView.selected).maxLines == 2) {
                                showProgress("Leave Room", 0, "Leaving Group Chat...");
                                connection.sendRequestWithText((short) 753, contactView.getEntry(contactView.selected).title);
                            } else {
                                contactView.removeSelected();
                                menuState = 0;
                            }
                        }

                        repaint();
                        return;
                    case 31:
                        // Item 0 of this list asks for a username in a text box (subAction 38);
                        // any other item opens a mig33 chat with that name directly.
                        if (currentMenu.selected == 0) {
                            subAction = 38;
                            showTextInput("Enter Username", "", 320, 0);
                            return;
                        }

                        UserInfo contact = new UserInfo(currentMenu.getText(currentMenu.selected), 1, 1, 0);
                        contact.setField(57, currentMenu.getText(currentMenu.selected));
                        contactView.upsertContact(contact, 1, 1);
                        menuState = 0;

                        repaint();
                        return;
                    case 30:
                        showProgress("Kick User", 0, "Request Kick...");
                        connection.sendRoomAction(currentMenu.getText(currentMenu.selected), contactView.getEntry(contactView.selected).title);
                        return;
                    case 35:
                        // Only the user list fetched by Add to Contact List (subAction 42) uses
                        // this selection, to pre-fill the Add mig33 contact form.
                        if (subAction == 42) {
                            form = new FormScreen(this, "Add mig33 contact", 4, currentMenu.getText(currentMenu.selected));
                            currentScreen = 4;
                            menuState = 0;
                        }

                        repaint();
                        return;
                    default:
                        // Label-matched handlers shared by the fixed and built menus; a label not
                        // matched here does nothing.
                        if (label.compareTo("Chat") == 0) {
                            // Open chat dialog for selected contact.
                            int protocol = 1;
                            selectedContact = ContactTree.getItem(ContactTree.getFocusIndex());
                            currentMenu = new TextMenu(this, 25, "Chat", menuState);

                            if ((selectedContact.address != null) && (selectedContact.type != 99)) {
                                currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                            }

                            if (msnEnabled && (selectedContact.nickname != null) && (selectedContact.level != 99)) {
                                currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                protocol = 4;
                            }

                            if (ChatCanvas.yahooEnabled && (selectedContact.status != null) && (selectedContact.rank != 99)) {
                                currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                                protocol = 6;
                            }

                            if (ChatCanvas.aimEnabled && (selectedContact.avatar != null) && (selectedContact.group != 99)) {
                                currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                protocol = 5;
                            }

                            if (currentMenu.size() > 1) {
                                menuState = 25;
                            } else
                                contactView.upsertContact(selectedContact, protocol, 1);
                            repaint();
                            return;
                        } else if (label.compareTo("View Details") == 0) {
                            // Present details form for selected user.
                            selectedContact = ContactTree.getItem(ContactTree.getFocusIndex());
                            form = new FormScreen(this, "Contact Details", 9, null);

                            // Each text field is filled by its label from the matching UserInfo
                            // field; a label not listed here stays empty.
                            for (int i2 = 0; i2 < form.itemCount(); i2++) {
                                if (form.getItemType(i2) == 0) {
                                    if (form.getLabel(i2).compareTo("Display Name") == 0)
                                        form.setText(i2, selectedContact.name);
                                    else if ((form.getLabel(i2).compareTo("mig33 Username") == 0) && (selectedContact.address != null))
                                        form.setText(i2, selectedContact.address);
                                    else if (form.getLabel(i2).compareTo("Mobile Number") == 0)
                                        form.setText(i2, selectedContact.value);
                                    else if (form.getLabel(i2).compareTo("MSN Username") == 0)
                                        form.setText(i2, selectedContact.nickname);
                                    else if (form.getLabel(i2).compareTo("Yahoo! ID") == 0)
                                        form.setText(i2, selectedContact.status);
                                    else if (form.getLabel(i2).compareTo("AIM Username") == 0)
                                        form.setText(i2, selectedContact.avatar);
                                }
                            }

                            currentScreen = 9;
                            menuState = 0;

                            repaint();
                            return;
                        } else if (label.compareTo("Sign In") == 0) {
                            // The IM id sent follows protocol: MSN 2, Yahoo! 4, AIM 3, with
                            // command 206 to sign in and 302 to sign out.
                            showProgress("Connect", menuState, (new StringBuffer("Connecting to ")).append(protocolName()).toString());
                            connection.sendImCommand((short) 206, protocol == 85 ? 2 : (protocol == 86 ? 4 : 3), 1, ChatCanvas.showOfflineContacts);
                            return;
                        } else if (label.compareTo("Sign Out") == 0) {
                            showProgress("Disconnect", menuState, (new StringBuffer("Disconnecting from ")).append(protocolName()).toString());
                            connection.sendImCommand((short) 302, protocol == 85 ? 2 : (protocol == 86 ? 4 : 3), -1, false);
                            return;
                        } else if (label.compareTo("Add/Edit IM") == 0) {
                            loginStage = 2;

                            // Without cached account details they are requested first (command
                            // 905); with them, the setup form is pre-filled from fields 15 and 16,
                            // 18 and 19, or 21 and 22, using empty strings for missing values.
                            if (accountDetails == null) {
                                showProgress("IM Details", menuState, "Retrieving IM Details...");
                                connection.sendEmptyCommand((short) 905);
                                return;
                            } else {
                                if (protocol == 85) {
                                    form = new FormScreen(this, "MSN Setup", 22, "MSN");
                                    form.setLoginValues(accountDetails.getString(15) != null ? accountDetails.getString(15) : "", accountDetails.getString(16) != null ? accountDetails.getString(16) : "");
                                } else if (protocol == 86) {
                                    form = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
                                    form.setLoginValues(accountDetails.getString(18) != null ? accountDetails.getString(18) : "", accountDetails.getString(19) != null ? accountDetails.getString(19) : "");
                                } else if (protocol == 87) {
                                    form = new FormScreen(this, "AIM Setup", 22, "AIM");
                                    form.setLoginValues(accountDetails.getString(21) != null ? accountDetails.getString(21) : "", accountDetails.getString(22) != null ? accountDetails.getString(22) : "");
                                }

                                currentScreen = 22;
                                menuState = 0;
                                repaint();
                                return;
                            }
                        } else if (label.compareTo("Open Chat Rooms") == 0) {
                            currentRoomName = null;
                            chatRooms.removeAllElements();
                            showProgress("Chat Rooms", 0, "Retrieving...(www.site.example)");
                            // The first listing clears the cached rooms and sends the stored
                            // frequent room names with the request.
                            connection.sendRoomSearch(null, -1, joinedRoomList());
                            return;
                        } else if (label.compareTo("Expand") == 0) {
                            synchronized (roster) {
                                roster.setGroupExpanded(false, ContactTree.getFocusIndex());
                            }
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Collapse") == 0) {
                            synchronized (roster) {
                                roster.setGroupExpanded(true, ContactTree.getFocusIndex());
                                ContactTree.setNeedsRedraw(true);
                            }
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Delete Contact") == 0) {
                            subAction = 21;
                            selectedContact = ContactTree.getItem(ContactTree.getFocusIndex());
                            confirmDialog = new TextMenu(this, 22, "Delete Contact?", menuState);
                            // The sentence about desktop IM is added when the contact has an MSN
                            // name (nickname) or a Yahoo! ID (status).
                            confirmDialog.wrapText((new StringBuffer("You are about to delete \"")).append(selectedContact.name).append("\" from your contact list.").append((selectedContact.nickname != null || selectedContact.status != null) ? "This will also delete this contact from your desktop IM." : "").toString());
                            menuState = 22;
                            repaint();
                            return;
                        } else if (label.compareTo("Delete Group") == 0) {
                            selectedGroup = ContactTree.getItem(ContactTree.getFocusIndex());

                            // A group can be deleted only when it is empty and not the last group;
                            // both warnings return to the group menu (slot 2).
                            if (selectedGroup.counter != 0)
                                showDialog("Group must be empty.", subAction, "Warning", 2, currentScreen, 21);
                            else if (ContactTree.getGroups().size() <= 1)
                                showDialog("You must have at least one group.", subAction, "Warning", 2, currentScreen, 21);
                            else {
                                subAction = 22;
                                confirmDialog = new TextMenu(this, 22, "Delete Group?", menuState);
                                confirmDialog.wrapText((new StringBuffer("You are about to delete the group \"")).append(selectedGroup.country).append("\" from your contact list.").toString());
                                menuState = 22;
                            }
                            repaint();
                            return;
                        } else if (label.compareTo("Exit") == 0) {
                            showProgress("Logout", 0, "Logging out...(www.site.example)");
                            connection.sendEmptyCommand((short) 300);
                            return;
                        } else if (label.compareTo("About mig33") == 0) {
                            currentScreen = 1;
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Make Call") == 0) {
                            // Calls need an authenticated account; otherwise a confirmation with
                            // subAction 23 sends the user to the authentication screen, and
                            // needsLogin makes Remind me later there return to the roster.
                            if (authenticated) {
                                boolean toSet = false;

                                currentScreen = 17;
                                menuState = 0;
                                form = new FormScreen(this, "Make Call", currentScreen, null);

                                UserInfo selectedUser = ContactTree.getItem(ContactTree.getFocusIndex());

                                // Destination Number must come before Origin Number in the form
                                // for the focus jump to apply, since toSet is only set once the
                                // destination field has been reached.
                                for (int i = 0; i < form.itemCount(); i++) {
                                    if (form.getItemType(i) == 0) {
                                        if ((form.getLabel(i) != null) && form.getLabel(i).equals("Destination Number")) {
                                            if ((selectedUser.state == 1) && (selectedUser.value != null)) {
                                                form.setText(i, selectedUser.value);
                                                toSet = true;
                                            }
                                        } else if ((form.getLabel(i) != null) && form.getLabel(i).equals("Origin Number")) {
                                            form.setText(i, originNumber);

                                            // With the destination filled in, move focus to the first button.
                                            if (toSet) {
                                                for (; form.getItemType(i) != 5; i++)
                                                    ;

                                                form.ensureVisible(i);
                                            }
                                        }
                                    }
                                }
                            } else {
                                needsLogin = true;
                                confirmDialog = new TextMenu(this, 22, "Info", menuState);
                                confirmDialog.wrapText((new StringBuffer("You need to authenticate your account first.")).toString());
                                menuState = 22;
                                subAction = 23;
                            }

                            repaint();
                            return;
                        } else if (label.compareTo("Add Contact") == 0) {
                            currentScreen = 3;
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Invite Friend") == 0) {
                            currentScreen = 23;
                            menuState = 0;
                            repaint();
                            return;
                        } else if ((label.compareTo("Add Group") == 0)
                            || (label.compareTo("Rename Group") == 0)) {
                            // Add Group (subAction 0) and Rename Group (subAction 10) share one
                            // text box; the Continue handler sends an add or an update for
                            // selectedGroup accordingly.
                            if (label.compareTo("Add Group") == 0)
                                subAction = 0;
                            else if (label.compareTo("Rename Group") == 0) {
                                subAction = 10;
                                selectedGroup = ContactTree.getItem(ContactTree.getFocusIndex());
                            }
                            menuState = 0;
                            showTextInput(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
                            return;
                        } else if (label.compareTo("Send SMS") == 0) {
                            // SMS takes two text boxes: the message (subAction 1) and then the
                            // number (subAction 2), pre-filled from the focused item when it is a
                            // contact with a mobile number.
                            if (authenticated) {
                                subAction = 1;
                                selectedContact = null;
                                selectedGroup = null;

                                if (ContactTree.getItem(ContactTree.getFocusIndex()).state == 1)
                                    selectedContact = ContactTree.getItem(ContactTree.getFocusIndex());

                                menuState = 0;
                                showTextInput("SMS Message", "", 160, 0);
                                return;
                            } else {
                                needsLogin = true;
                                subAction = 23;
                                confirmDialog = new TextMenu(this, 22, "Info", menuState);
                                confirmDialog.wrapText((new StringBuffer("You need to authenticate your account first.")).toString());
                                menuState = 22;
                                repaint();
                                return;
                            }
                        } else if (label.compareTo("Settings") == 0) {
                            menuState = 3;
                            settingsMenu.reset();
                            // The Current Conn. entry is refreshed from Main.state each time
                            // Settings opens.
                            settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.state == Main.stateIdle ? "HTTP" : "TCP", -1);
                            repaint();
                            return;
                        } else if (label.compareTo("Move to Group") == 0) {
                            selectedContact = ContactTree.getItem(ContactTree.getFocusIndex());
                            // The picker's slot is the current menu, so Back returns to the
                            // contact menu.
                            buildGroupMenu("Add to Group", menuState);
                            menuState = 8;
                            repaint();
                            return;
                        } else if (label.compareTo("Set Presence") == 0) {
                            currentMenu = new TextMenu(this, 9, "Presence", 0);
                            currentMenu.addItem(10, "Online", (byte) 1, null, -1);
                            currentMenu.addItem(11, "Away", (byte) 1, null, -1);
                            currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
                            currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                            menuState = 9;
                            repaint();
                            return;
                        } else if (label.compareTo("Other IM") == 0) {
                            currentMenu = new TextMenu(this, 27, "IMs", 0);
                            currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                            currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                            currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                            menuState = 27;
                            repaint();
                            return;
                        } else if (label.compareTo("Save Password") == 0) {
                            // Save Password flips between 1 and 0 and the settings entry is
                            // redrawn from the stored value.
                            writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                            menuState = 3;
                            repaint();
                            return;
                        } else if (label.compareTo("Sound") == 0) {
                            // Sound flips between 1 and 2, and only 1 shows as ON.
                            writeSetting(2, readSetting(2) == 1 ? 2 : 1);
                            settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                            menuState = 3;
                            repaint();
                            return;
                        } else if (label.compareTo("My Account") == 0) {
                            buildMyAccountMenu();
                            repaint();
                            return;
                        } else if (label.compareTo("My Balance") == 0) {
                            showProgress("Account Balance", menuState, "Retrieving Balance...");
                            connection.sendEmptyCommand((short) 901);
                            return;
                        } else if (label.compareTo("Change Password") == 0) {
                            currentScreen = 5;
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Recharge") == 0) {
                            currentScreen = 25;
                            menuState = 0;
                            repaint();
                            return;
                        } else if (label.compareTo("Remove IM") == 0) {
                            subAction = 30;
                            // The confirmation's slot is 24, so Back returns to the account menu
                            // through buildAccountMenu.
                            confirmDialog = new TextMenu(this, 22, "Remove IM", 24);
                            confirmDialog.wrapText((new StringBuffer("Removing ")).append(protocolName()).append(" IM will remove all ").append(protocolName()).append(" contacts as well as your login details for that messenger.").toString());
                            menuState = 22;
                            repaint();
                            return;
                        } else if (label.compareTo("Blocked Users") == 0) {
                            showProgress("Blocked Users", menuState, "Retrieving...(www.site.example)");
                            connection.requestBlockList();
                            return;
                        }

                        break;
                }
            }
        } else if (command == writeCommand) {
            // Reply message entry screen.
            subAction = 7;
            menuState = 0;
            // Write opens a fresh message box with Send and Back; Send arrives in the Continue and
            // Send branch with subAction 7.
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(sendCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");
            display.setCurrent(inputBox);
            currentCommand = sendCommand;
            return;
        }
        // Handle dialog confirmations or completions.
        else if ((command == continueCommand) || (command == sendCommand)) {
            // With a dialog open, Continue completes the action recorded in subAction.
            if (menuState > 0) {
                // Confirm the dialog that belongs to the pending action.
                switch (subAction) {
                    // Plain acknowledgements close the dialog; subAction 12 also returns to the
                    // login screen.
                    case 12:
                    case 16:
                    case 26:
                    case 44:
                        menuState = 0;
                        if (subAction == 12)
                            currentScreen = 15;
                        break;
                    case 14:
                        announcement = null;
                        menuState = 0;
                        subAction = 0;
                        advanceLogin(3);
                        break;
                    case 15:
                        // Reads the number still held by the last text box, removes a trailing NUL
                        // and requests the code with command 205; an empty box does nothing.
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            stripTrailingNul();
                            showProgress("Resend Code", 0, "Requesting Authentication Code...");
                            connection.sendRequestWithText((short) 205, inputBox.getString());
                        }
                        return;
                    case 18:
                        // needsLogin separates an authentication prompt reached from a menu, which
                        // returns to the roster, from the one in the login sequence, which resumes
                        // at step 1.
                        if (!needsLogin) {
                            advanceLogin(1);
                        } else {
                            needsLogin = false;
                            currentScreen = 10;
                            menuState = 0;
                        }
                        break;
                    case 19:
                        menuState = 3;
                        break;
                    case 20:
                        advanceLogin(1);
                        break;
                    case 21:
                        showProgress("Delete Contact", 0, "Processing...(www.site.example)");
                        // Contacts are deleted by their index field (406) and groups by their
                        // total field (409), the same value the group picker uses.
                        connection.sendCommandInt((short) 406, selectedContact.index);
                        return;
                    case 22:
                        showProgress("Delete Group", 0, "Processing...(www.site.example)");
                        connection.sendCommandInt((short) 409, selectedGroup.total);
                        return;
                    case 23:
                        currentScreen = 41;
                        menuState = 0;
                        break;
                    case 29:
                        showProgress("Make Call", 0, "Requesting CallBack...");
                        connection.sendCallRequest(pendingNumber, callbackNumber, 0);
                        break;
                    case 30:
                        // Removing an IM blanks its username and password fields in the profile
                        // packet and sends it; loginStage 3 marks the removal.
                        loginStage = 3;

                        if (accountDetails == null)
                            accountDetails = new Packet((short) 906);

                        if (protocol == 85) {
                            showProgress("Remove IM", menuState, "Removing MSN...");
                            accountDetails.putField(new DataValue(15, ""));
                            accountDetails.putField(new DataValue(16, ""));
                        } else if (protocol == 86) {
                            showProgress("Remove IM", menuState, "Removing Yahoo!...");
                            accountDetails.putField(new DataValue(18, ""));
                            accountDetails.putField(new DataValue(19, ""));
                        } else if (protocol == 87) {
                            showProgress("Remove IM", menuState, "Removing AIM...");
                            accountDetails.putField(new DataValue(21, ""));
                            accountDetails.putField(new DataValue(22, ""));
                        }

                        connection.sendProfile();
                        break;
                    case 34:
                        buildMyAccountMenu();
                        break;
                    case 35:
                        showProgress("Block User", 29, "Processing...(www.site.example)");
                        connection.sendBlockUser(contactView.getEntry(contactView.selected).getText(), true);
                        break;
                    case 38:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            UserInfo contact = new UserInfo(inputBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(57, inputBox.getString().toLowerCase());
                            contactView.upsertContact(contact, 1, 1);
                            display.setCurrent(this);
                        }
                        break;
                    case 43:
                        menuState = recentDialog.slot;
                        break;
                    case 45:
                    // These confirm a two-step submission: closing the dialog and sending Continue
                    // again runs the form branch with subAction still 45 or 46, which this time
                    // sends the recharge or the transfer.
                    case 46:
                        menuState = 0;
                        commandAction(continueCommand, this);
                        break;
                }

                repaint();
                return;
            }

            // Text-box submissions, keyed by subAction.
            if (display.getCurrent() == inputBox) {
                // Process committed value by context.
                switch (subAction) {
                    case 0:
                    case 10:
                        // Submit group addition or rename.
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            // Add Group sends the name; Rename sends it with selectedGroup's total
                            // field. An empty name does nothing and leaves the box open.
                            if (subAction == 0) {
                                showProgress("Add Group", 0, "Processing...(www.site.example)");
                                connection.sendAddGroup(inputBox.getString());
                                return;
                            }

                            if (subAction == 10) {
                                showProgress("Update", 0, "Processing...(www.site.example)");
                                connection.sendGroupUpdate(inputBox.getString(), selectedGroup.total);
                            }
                        }
                        return;
                    case 1:
                        // SMS text entered; ask for the destination.
                        pendingNumber = inputBox.getString();
                        subAction = 2;
                        showTextInput("Mobile Number", selectedContact != null && selectedContact.value != null ? selectedContact.value : "", 320, 3);
                        return;
                    case 2:
                        // Send SMS.
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            stripTrailingNul();
                            showProgress("SMS", 0, "Sending SMS...");
                            // The box now holds the destination number and pendingNumber holds the
                            // message text.
                            connection.sendInstantMessage((short) 2, inputBox.getString(), -1, pendingNumber);
                        }
                        return;
                    case 4:
                        // Capture friend number.
                        if (inputBox.getString().length() > 0) {
                            stripTrailingNul();
                            // The number is parked in pendingNumber and the display name is asked
                            // for next.
                            pendingNumber = inputBox.getString();
                            subAction = 5;
                            showTextInput("Display Name", "", 320, 0);
                        }
                        return;
                    case 5:
                        // Capture display name.
                        if (buildGroupMenu("Add to Group", menuState) > 1) {
                            menuState = 8;
                            break;
                        }

                        showProgress("Add Contact", 0, "Processing...(www.site.example)");
                        connection.sendAddContact(inputBox.getString(), pendingNumber, null, null, null, null, groupPicker.getValue(0), false);
                        return;
                    // Edits of form fields write back into the focused item; a box titled Username
                    // is lower-cased, other text has a trailing NUL removed from phone numbers
                    // first.
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                        // Update targeted form field.
                        if (((Screen) inputBox).getTitle().equals("Username"))
                            form.setText(form.selectedIndex, inputBox.getString().toLowerCase());
                        else {
                            stripTrailingNul();
                            form.setText(form.selectedIndex, inputBox.getString());
                        }
                        break;
                    case 7:
                        // Dispatch chat message outbound.
                        String message = inputBox.getString().trim();

                        if (message.length() > 0) {
                            // The chat list is locked while the message is echoed into the open
                            // chat under the signed-in name and sent. A titled chat sends a room
                            // message; otherwise sequence picks the address: 1 getText, 4
                            // getTitle, 5 getFile, 6 getUrl, sent with the chat's serial, and a
                            // chat without a serial uses its text as the address.
                            synchronized (contactView) {
                                ChatPanel selectedEntry = contactView.getEntry(contactView.selected);
                                selectedEntry.addMessage(0, SessionThread.savedSignIn[0], message);

                                if (selectedEntry.title != null)
                                    connection.sendChatMessage((short) selectedEntry.sequence, selectedEntry.title, message, selectedEntry.maxLines);
                                else if (selectedEntry.getSerial() != -1) {
                                    String destination = null;

                                    switch (selectedEntry.sequence) {
                                        case 1:
                                            destination = selectedEntry.getText();
                                            break;
                                        case 4:
                                            destination = selectedEntry.getTitle();
                                            break;
                                        case 5:
                                            destination = selectedEntry.getFile();
                                            break;
                                        case 6:
                                            destination = selectedEntry.getUrl();
                                            break;
                                    }

                                    connection.sendInstantMessage((short) selectedEntry.sequence, destination, selectedEntry.getSerial(), message);
                                } else if (selectedEntry.getText() != null) {
                                    connection.sendInstantMessage((short) selectedEntry.sequence, selectedEntry.getText(), -1, message);
                                }
                            }

                            currentScreen = 6;
                        } else {
                            // Abort empty input submission.
                            return;
                        }
                        break;
                    case 13:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            showProgress("Activate Account", 0, "Processing...(www.site.example)");
                            connection.sendRequestWithText((short) 204, inputBox.getString());
                        }
                        break;
                    case 31:
                        // Add an IM contact by its IM username.
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            // The IM is chosen by the label of the focused form button, and the
                            // trimmed name goes into that IM's argument of sendAddContact.
                            if (form.getLabel(form.selectedIndex).equals("MSN")) {
                                showProgress("Add Contact", 0, "Processing...(www.site.example)");
                                connection.sendAddContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
                            } else if (form.getLabel(form.selectedIndex).equals("Yahoo!")) {
                                showProgress("Add Contact", 0, "Processing...(www.site.example)");
                                connection.sendAddContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
                            } else if (form.getLabel(form.selectedIndex).equals("AIM")) {
                                showProgress("Add Contact", 0, "Processing...(www.site.example)");
                                connection.sendAddContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
                            }
                        }
                        return;
                    case 50:
                        // Generic field edit: usernames are lower-cased, everything else is stored
                        // as typed.
                        if (!form.getLabel(form.selectedIndex).equals("mig33 Username") && !form.getLabel(form.selectedIndex).equals("Recipient username"))
                            form.setText(form.selectedIndex, inputBox.getString());
                        else
                            form.setText(form.selectedIndex, inputBox.getString().toLowerCase());
                        break;
                }

                display.setCurrent(this);
                repaint();
                return;
            }

            // Process submissions from form contexts.
            switch (currentScreen) {
                // Form submissions are driven by the label of the focused item: navigation and
                // help buttons are handled first, then any other button except Send Money
                // validates every field and submits the form.
                case 5:
                case 15:
                case 30:
                case 14:
                case 13:
                case 40:
                case 41:
                case 29:
                case 27:
                case 38:
                case 25:
                case 4:
                case 11:
                case 22:
                case 34:
                case 17:
                case 9:
                case 3:
                case 23:
                    // Created up front so validation can set its text; it is only shown when a
                    // field fails (menuState 21).
                    errorDialog = new TextMenu(this, 21, "Error", 0);

                    if (form.getLabel(form.selectedIndex).compareTo("Help?") == 0) {
                        // Request help text for the current form.
                        if (currentScreen == 17) {
                            showProgress("Make Call", 0, "Retrieving help...");
                            connection.sendHelpRequest(4);
                        } else if (currentScreen == 30) {
                            showProgress("Registration", 0, "Retrieving help...");
                            connection.sendHelpRequest(5);
                        } else if (currentScreen == 11) {
                            showProgress("Create Room", 0, "Retrieving help...");
                            connection.sendHelpRequest(2);
                        } else if (currentScreen == 34) {
                            showProgress("Search Room", 0, "Retrieving help...");
                            connection.sendHelpRequest(1);
                        } else if (currentScreen == 27) {
                            showProgress("Voucher/Prepaid Card", 0, "Retrieving help...");
                            connection.sendHelpRequest(6);
                        } else if (currentScreen == 38) {
                            showProgress("Transfer credit", 0, "Retrieving help...");
                            connection.sendHelpRequest(17);
                        } else if (currentScreen == 29) {
                            showProgress("Credit Card", 0, "Retrieving help...");
                            connection.sendHelpRequest(3);
                        }
                    } else if (form.getLabel(form.selectedIndex).equals("mig33")) {
                        currentScreen = 4;
                    } else if ((form.getLabel(form.selectedIndex).equals("Mobile Number")) && (form.getItemType(form.selectedIndex) == 5)) {
                        subAction = 4;
                        showTextInput("Mobile Number", "", 320, 3);
                        return;
                    } else if (form.getLabel(form.selectedIndex).equals("MSN")) {
                        subAction = 31;
                        showTextInput("MSN Username", "", 320, 0);
                        return;
                    } else if (form.getLabel(form.selectedIndex).equals("AIM")) {
                        subAction = 31;
                        showTextInput("AIM Username", "", 320, 0);
                        return;
                    } else if ((form.getLabel(form.selectedIndex).equals("Yahoo!") && (currentScreen == 3))) {
                        subAction = 31;
                        showTextInput("Yahoo! ID", "", 320, 0);
                        return;
                    } else if (form.getLabel(form.selectedIndex).equals("Connection Type")) {
                        connectionTypeRequested = true;
                        currentScreen = 42;
                        repaint();
                        return;
                    } else if (form.getLabel(form.selectedIndex).equals("Enter Code")) {
                        subAction = 13;
                        showTextInput("Enter Code", "", 320, 2);
                        return;
                    } else if (form.getLabel(form.selectedIndex).equals("Resend Code")) {
                        currentScreen = 40;
                    } else if (form.getLabel(form.selectedIndex).equals("Remind me later")) {
                        // Remind me later resumes login at step 2 in the login sequence, or
                        // returns to the roster when reached from a menu.
                        if (!needsLogin)
                            advanceLogin(2);
                        else {
                            needsLogin = false;
                            currentScreen = 10;
                        }
                    } else if (form.getLabel(form.selectedIndex).equals("Forgot Details")) {
                        currentScreen = 14;
                    } else if (form.getLabel(form.selectedIndex).equals("Credit Card")) {
                        currentScreen = 29;
                    } else if (form.getLabel(form.selectedIndex).equals("Voucher/Prepaid Card")) {
                        currentScreen = 27;
                    } else if (form.getLabel(form.selectedIndex).equals("Register")) {
                        currentScreen = 30;
                    } else if (!form.getLabel(form.selectedIndex).equals("Send Money")) {
                        boolean valid = true;
                        boolean share = false;
                        String username = null, password = null, mobileNumber = null,
                                destination = null, origin = null, creditCard = null,
                                expiry = null, verification = null, newPassword = null,
                                roomName = null, userAddress = null, displayName = null,
                                msn = null, receipt = null, amount = null,
                                yahoo = null, server = null, port = null, aim = null;

                        // Validate, collect, and store inputs.
                        for (int i = 0; i < form.itemCount(); i++) {
                            // Walks every item once: type 0 text fields are matched by label into
                            // the locals, type 1 only carries Password, and type 6 checkboxes
                            // either gate the submission or are written straight to settings. The
                            // first missing required field sets the error text and breaks out, so
                            // later fields are neither read nor saved.
                            String label = form.getLabel(i);
                            String name = form.getText(i);

                            boolean filled = name != null && name.length() > 0;

                            if (form.getItemType(i) == 0) {
                                if (label.equals("Username") || label.equals("Recipient username")) {
                                    if (!filled) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }

                                    username = name;

                                    if (currentScreen == 15)
                                        userAddress = name;
                                } else if ((label.equals("Display Name") || label.equals("Name on Card")) || label.equals("Your name")) {
                                    if (!filled) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }

                                    displayName = name;
                                } else if (label.equals("mig33 Username")) {
                                    // mig33 Username, amount, receipt and mobile number are
                                    // optional only on the Contact Details screen (9).
                                    if (filled)
                                        userAddress = name;
                                    else if (currentScreen != 9) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals(amountLabel)) {
                                    if (filled)
                                        amount = name;
                                    else if (currentScreen != 9) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Receipt number")) {
                                    if (filled)
                                        receipt = name;
                                    else if (currentScreen != 9) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("MSN Username")) {
                                    if (filled)
                                        msn = name;
                                } else if (label.equals("AIM Username")) {
                                    if (filled)
                                        aim = name;
                                } else if (label.equals("Yahoo! ID")) {
                                    if (filled)
                                        yahoo = name;
                                } else if (label.equals("Password")) {
                                    if (!filled) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }

                                    password = name;
                                } else if (label.equals("Mobile Number")) {
                                    if (filled)
                                        mobileNumber = name;
                                    else if (currentScreen != 9) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Destination Number")) {
                                    if (filled)
                                        destination = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Origin Number")) {
                                    if (filled)
                                        origin = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Credit Card Number")) {
                                    if (filled)
                                        creditCard = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Expiry Date (MMYY)")) {
                                    if (filled)
                                        expiry = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Verification N0. (CVN)")) {
                                    if (filled)
                                        verification = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("New Password")) {
                                    if (filled)
                                        newPassword = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Room Name") || label.equals("New room name")) {
                                    if (filled)
                                        roomName = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Number")) {
                                    if (filled)
                                        receipt = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Server")) {
                                    if (filled)
                                        server = name;
                                    else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (label.equals("Port")) {
                                    if (filled) {
                                        port = name;
                                    } else {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }
                                }
                            } else if (form.getItemType(i) == 1) {
                                if (label.equals("Password")) {
                                    if (!filled) {
                                        valid = false;
                                        errorDialog.setText((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                        break;
                                    }

                                    password = name;

                                    if (currentScreen == 15)
                                        password = name.toString();
                                }
                            } else if (form.getItemType(i) == 6) {
                                // Checkbox items are identified by their text rather than their
                                // label.
                                if (name.equals("TC")) {
                                    if (!form.isChecked(i)) {
                                        valid = false;
                                        errorDialog.setText("You must agree to the terms and conditions.");
                                        break;
                                    }
                                } else if (name.equals("Share Mobile")) {
                                    share = form.isChecked(i);
                                } else if (name.equals("Save Password")) {
                                    writeSetting(1, form.isChecked(i) ? 1 : 0);
                                    settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                                } else {
                                    // Any other checkbox writes setting 4, 5 or 7 when its name
                                    // names one of the three IMs, and setting 6 otherwise. Only
                                    // "Show offline contacts" also updates the live flag.
                                    writeSetting(name.equals("MSN") ? 4 : (name.equals("Yahoo!") ? 5 : (name.equals("AIM") ? 7 : 6)), form.isChecked(i) ? 1 : 0);

                                    if (name.equals("Show offline contacts"))
                                        showOfflineContacts = form.isChecked(i);
                                }
                            }
                        }

                        if (valid) {
                            switch (currentScreen) {
                                // needsLogin is reused here to carry the Share Mobile choice to
                                // the Finish handler, which passes it as the share flag.
                                case 4:
                                    pendingNumber = userAddress;
                                    needsLogin = share;

                                    if (buildGroupMenu("Add to Group", menuState) > 1) {
                                        menuState = 8;
                                        repaint();
                                        break;
                                    }

                                    showProgress("Add Contact", 0, "Processing...(www.site.example)");
                                    connection.sendAddContact(null, null, userAddress, null, null, null, groupPicker.getValue(0), share);
                                    break;
                                case 5:
                                    showProgress("Change Password", 0, "Changing password...");
                                    connection.sendPasswordChange(password, newPassword);
                                    break;
                                case 9:
                                    showProgress("Update Details", 0, "Processing...(www.site.example)");
                                    connection.sendContactUpdate(displayName, mobileNumber, userAddress, msn, yahoo, aim, selectedContact.index, selectedContact.total);
                                    break;
                                case 11:
                                    showProgress("Create Room", 0, "Processing...(www.site.example)");
                                    connection.sendRequestWithText((short) 705, roomName);
                                    break;
                                case 13:
                                    // Manual connection switches to the state that Settings shows
                                    // as TCP and points GatewayConnection at the typed server and
                                    // port before a test ping (command 2).
                                    Main.state = Main.stateOnline;
                                    GatewayConnection.host = server;
                                    GatewayConnection.version = port;

                                    showProgress("Ping", 0, "Testing Connection...");
                                    connection.sendEmptyCommand((short) 2);
                                    break;
                                case 14:
                                    showProgress("Forgot Details", 0, "Requesting Info...");
                                    connection.sendForgotDetails(mobileNumber);
                                    break;
                                case 15:
                                    showProgress("Login", 0, "Connecting.....(www.site.example)");
                                    connection.sendLogin(userAddress, password);
                                    break;
                                case 17:
                                    showProgress("Make Call", 0, "Retrieving Info...");
                                    connection.sendCallRequest(origin, destination, 1);
                                    break;
                                case 22:
                                    // Persist edits into pending build of
                                    // the profile packet.
                                    if (accountDetails == null)
                                        accountDetails = new Packet((short) 906);

                                    // The IM's username, password and a zero byte go into fields
                                    // 15 to 17, 18 to 20 or 21 to 23 of the profile packet, which
                                    // is then sent whole.
                                    if (protocol == 85) {
                                        showProgress("MSN Setup", menuState, "Processing...(www.site.example)");
                                        accountDetails.putField(new DataValue(15, username));
                                        accountDetails.putField(new DataValue(16, password));
                                        accountDetails.putField(new DataValue(17, (byte) 0));
                                    } else if (protocol == 86) {
                                        showProgress("Yahoo! Setup", menuState, "Processing...(www.site.example)");
                                        accountDetails.putField(new DataValue(18, username));
                                        accountDetails.putField(new DataValue(19, password));
                                        accountDetails.putField(new DataValue(20, (byte) 0));
                                    } else if (protocol == 87) {
                                        showProgress("AIM Setup", menuState, "Processing...(www.site.example)");
                                        accountDetails.putField(new DataValue(21, username));
                                        accountDetails.putField(new DataValue(22, password));
                                        accountDetails.putField(new DataValue(23, (byte) 0));
                                    }

                                    connection.sendProfile();
                                    break;
                                case 23:
                                    showProgress("Invite Friend", 0, "Processing...(www.site.example)");
                                    connection.sendInvite(mobileNumber, displayName);
                                    break;
                                case 27:
                                    showProgress("Voucher/Prepaid Card", 0, "Processing...(www.site.example)");
                                    connection.sendPaymentDetails(5, null, null, null, null, null, null, receipt);
                                    break;
                                case 29:
                                    // Amount in cents for the selected recharge button.
                                    String denomination = "";
                                    // Amounts are in cents: the AUD$20 button gives "2000", shown
                                    // in the confirmation as 2000 / 100 = 20.
                                    if (form.getLabel(form.selectedIndex).equals("Recharge AUD$10"))
                                        denomination = "1000";
                                    else if (form.getLabel(form.selectedIndex).equals("Recharge AUD$20"))
                                        denomination = "2000";
                                    else if (form.getLabel(form.selectedIndex).equals("Recharge AUD$50"))
                                        denomination = "5000";

                                    // The first pass asks for confirmation and sets subAction 45;
                                    // the confirmed pass sends the payment and clears it.
                                    if (subAction == 45) {
                                        subAction = 0;
                                        showProgress("Recharge", 0, "Processing...(www.site.example)");
                                        connection.sendPaymentDetails(3, creditCard, expiry, denomination, verification, displayName, null, null);
                                    } else {
                                        subAction = 45;
                                        confirmDialog = new TextMenu(this, 22, "Confirm", 0);
                                        confirmDialog.wrapText((new StringBuffer("You are about to recharge AUD$")).append(Integer.parseInt(denomination) / 100).append(" through credit card.").toString());
                                        menuState = 22;
                                    }
                                    break;
                                case 30:
                                    showProgress("Registration", 0, "Registering User...");
                                    connection.sendRegistration(username, password, mobileNumber);
                                    break;
                                case 34:
                                    currentMenu = null;
                                    currentRoomName = roomName;
                                    showProgress("Search Room", 0, "Retrieving Info...");
                                    connection.sendRoomSearch(roomName, -1, null);
                                    break;
                                case 38:
                                    // The transfer is requested twice with the amount in cents:
                                    // mode 1 first to acquire confirmation, then mode 2 once
                                    // subAction 46 is set; an amount of 5 is sent as 500.
                                    if (subAction == 46) {
                                        showProgress("Transfer credit", 0, "Transfering credit...");
                                        connection.sendCreditTransfer(username, (Integer.parseInt(amount)) * 100, 2);
                                    } else {
                                        subAction = 46;
                                        showProgress("Transfer credit", 0, "Acquiring confirmation...");
                                        connection.sendCreditTransfer(username, (Integer.parseInt(amount)) * 100, 1);
                                    }
                                    break;
                                case 40:
                                    showProgress("Resend Code", 0, "Processing...(www.site.example)");
                                    connection.sendRequestWithText((short) 205, mobileNumber);
                                    break;
                            }
                        } else {
                            // Shows the error dialog whose text the validation loop set.
                            menuState = 21;
                        }
                    } else {
                        // Show recharge information.
                        showProgress("Recharge", 0, "Retrieving help...");
                        connection.sendHelpRequest(16);
                    }

                    repaint();
                    return;
                case 8:
                    // Answer an incoming contact request.
                    if (overlayForm.getLabel(overlayForm.selectedIndex).equals("Allow")) {
                        // needsLogin and shareMobile start true and each becomes false when its
                        // checkbox is unticked; they are the add and share flags of the
                        // acceptance.
                        needsLogin = true;
                        shareMobile = true;

                        // Evaluate toggle states.
                        for (int i = 0; i < overlayForm.itemCount(); i++) {
                            if (overlayForm.getItemType(i) == 6) {
                                if (overlayForm.getText(i).equals("Add to Contact List")) {
                                    if (!overlayForm.isChecked(i))
                                        needsLogin = false;
                                } else if (overlayForm.getText(i).equals("Share Mobile")) {
                                    if (!overlayForm.isChecked(i))
                                        shareMobile = false;
                                }
                            }
                        }

                        // With several groups the picker opens first and Finish on screen 8 sends
                        // the acceptance with the chosen group.
                        if (buildGroupMenu("Add to Group", menuState) > 1) {
                            menuState = 8;
                            display.setCurrent(this);
                            repaint();
                            return;
                        }

                        showProgress("Accept Contact", 0, "Processing...(www.site.example)");
                        connection.sendAcceptContactRequest(pendingRequests.firstElement().toString(), needsLogin, shareMobile, groupPicker.getValue(0));
                        return;
                    } else if (overlayForm.getLabel(overlayForm.selectedIndex).equals("Reject")) {
                        showProgress("Contact Request", 0, "Processing...(www.site.example)");
                        // Reject sends command 414 with the requester's name.
                        connection.sendRequestWithText((short) 414, pendingRequests.firstElement().toString());
                        return;
                    }
                    break;
                case 20:
                    // Navigate to recharge or transfer based on selection.
                    if (form.getLabel(form.selectedIndex).equals("Recharge"))
                        currentScreen = 25;
                    else
                        currentScreen = 38;
                    repaint();
                    return;
                case 42:
                    // Choose connection transport.
                    if (form.getLabel(form.selectedIndex).equals("Manual")) {
                        currentScreen = 13;
                        repaint();
                        return;
                    }

                    // HTTP is stored as the transport setting; any other choice changes only the
                    // live state, not the stored setting.
                    if (form.getLabel(form.selectedIndex).equals("HTTP")) {
                        Main.state = Main.stateIdle;
                        writeSetting(10, Main.state);
                    } else
                        Main.state = Main.stateOnline;

                    showProgress("Connection", 0, "Connecting to Server...");
                    connection.sendEmptyCommand((short) 2);
                    return;
                case 43:
                    // Login or register determined by selection.
                    if (form.getLabel(form.selectedIndex).equals("Login"))
                        currentScreen = 15;
                    else if (form.getLabel(form.selectedIndex).equals("Registration"))
                        currentScreen = 30;
                    repaint();
                    return;
                default:
                    return;
            }
        }
        // Finish the group selection step.
        else if (command == finishCommand) {
            // Finish completes the group picker for whichever flow opened it, chosen by
            // currentScreen: add by number (3), move a contact (roster), add a mig33 contact (4)
            // or accept a request (8).
            if (currentScreen == 3) {
                if (form.getLabel(form.selectedIndex).equals("Mobile Number")) {
                    showProgress("Add Contact", 8, "Processing...(www.site.example)");
                    // The display name is still in the last text box and the number is in
                    // pendingNumber.
                    connection.sendAddContact(inputBox.getString(), pendingNumber, null, null, null, null, groupPicker.getValue(groupPicker.selected), false);
                    return;
                }
            } else if (currentScreen == 10) {
                showProgress("Move to Group", 8, "Processing...(www.site.example)");
                connection.sendMoveContact(selectedContact.index, groupPicker.getValue(groupPicker.selected));
                return;
            } else if (currentScreen == 4) {
                showProgress("Add Contact", 0, "Processing...(www.site.example)");
                connection.sendAddContact(null, null, pendingNumber, null, null, null, groupPicker.getValue(groupPicker.selected), needsLogin);
                return;
            } else if (currentScreen == 8) {
                showProgress("Accept Contact", 0, "Processing...(www.site.example)");
                connection.sendAcceptContactRequest(pendingRequests.firstElement().toString(), needsLogin, shareMobile, groupPicker.getValue(groupPicker.selected));
                return;
            }
        }
        // Edit the focused form field.
        else if (command == editCommand) {
            // Edit opens a text box for the focused field; subAction tells the Continue handler
            // how to store the text, with 50 as the generic case.
            subAction = 50;

            switch (currentScreen) {
                case 4:
                case 9:
                case 15:
                case 22:
                case 30:
                    // Non-text items on these screens are toggled when they are checkboxes (type
                    // 6) and ignored otherwise.
                    if (form.getItemType(form.selectedIndex) != 0 && form.getItemType(form.selectedIndex) != 1) {
                        if (form.getItemType(form.selectedIndex) == 6) {
                            form.setChecked(form.selectedIndex, !form.isChecked(form.selectedIndex));
                            repaint();
                            return;
                        }
                        break;
                    }

                    if (currentScreen == 9)
                        subAction = 11;
                    else if (currentScreen == 15)
                        subAction = 9;
                    else if (currentScreen == 22)
                        subAction = 25;

                    // Constraints: 3 is TextField.PHONENUMBER for mobile numbers, 65536 is
                    // TextField.PASSWORD for passwords, and 0 is TextField.ANY.
                    showTextInput(form.getLabel(form.selectedIndex),
                            form.getText(form.selectedIndex) != null ? form.getText(form.selectedIndex) : "", 320,
                            form.getLabel(form.selectedIndex).equals("Mobile Number") ? 3
                            : form.getLabel(form.selectedIndex).equals("Password") ? 65536 : 0);
                    return;
                case 8:
                    overlayForm.setChecked(overlayForm.selectedIndex, !overlayForm.isChecked(overlayForm.selectedIndex));
                    repaint();
                    return;
                default:
                    subAction = 27;
                    int constraints = 0;

                    if (currentScreen == 23) {
                        if (form.getLabel(form.selectedIndex).equals("Mobile Number"))
                            constraints = 3;
                    } else if (currentScreen == 17) {
                        subAction = 6;
                        constraints = 3;
                    } else if (currentScreen == 29) {
                        if (!form.getLabel(form.selectedIndex).equals("Name on Card") && !form.getLabel(form.selectedIndex).equals("Credit Card Number"))
                            constraints = 2;
                    } else if (currentScreen == 40) {
                        subAction = 15;
                        constraints = 3;
                    } else if (currentScreen == 14) {
                        subAction = 24;
                        constraints = 3;
                    } else if (currentScreen == 38 ? !form.getLabel(form.selectedIndex).equals("Recipient username")
                            : currentScreen == 13 && form.getLabel(form.selectedIndex).equals("Port")) {
                        // Constraint 2 is TextField.NUMERIC: on the transfer screen every field
                        // except the recipient, and on the manual connection screen only Port.
                        constraints = 2;
                    }

                    showTextInput(form.getLabel(form.selectedIndex),
                            form.getText(form.selectedIndex) != null ? form.getText(form.selectedIndex) : "", 320, constraints);
                    return;
            }
        }
        // Log out, or quit from the login screens.
        else if (command == exitCommand) {
            // Exit on the login or connection screens quits the MIDlet; elsewhere it logs out with
            // command 300 behind a progress dialog.
            if (currentScreen != 15 && currentScreen != 42) {
                showProgress("Logout", 0, "Logging Out...");
                connection.sendEmptyCommand((short) 300);
                return;
            }

            midlet.exit();
        }
    }

    /**
     * Replaces inputBox with a new box and shows it with Continue and Back; the removeCommand
     * calls act on the new box, and currentCommand becomes Continue.
     */
    private void showTextInput(String title, String prefill, int limit, int constraints) {
        inputBox = new TextBox(title, prefill, limit, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCommand);
        inputBox.removeCommand(finishCommand);
        inputBox.removeCommand(sendCommand);
        inputBox.addCommand(continueCommand);
        inputBox.addCommand(backCommand);
        display.setCurrent(inputBox);
        currentCommand = continueCommand;
    }

    /**
     * Maps game actions to navigation: DOWN (6) and UP (1) move within the open menu, scroll an
     * overlay or chat, move roster focus or move form focus; FIRE (8) triggers the current
     * command; RIGHT (5) and LEFT (2) switch chats; keys 1, 3, 7 and 9 jump within the roster. A
     * final repaint covers the paths that do not return early.
     */
    public final void handleKey(int keyCode) {
        // Translate key events into navigation/actions.
        switch (getGameAction(keyCode)) {
            case 6:
                if (menuState > 0) {
                    activeMenu().selectNext();
                } else {
                    switch (currentScreen) {
                        case 1:
                        case 18:
                        case 26:
                        case 35:
                        case 36:
                        case 37:
                        case 39:
                        case 12:
                            overlayForm.scrollDown();
                            repaint();
                            return;
                        case 6:
                            // A chat repaints only the area below the header, and only when
                            // scrollDown reports that it moved.
                            if (contactView.getEntry(contactView.selected).scrollDown())
                                repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                            return;
                        case 10:
                            roster.adjustFocusDown();
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                            return;
                        case 8:
                            overlayForm.focusNext();
                            repaint();
                            return;
                        default:
                            form.focusNext();
                            repaint();
                            return;
                    }
                }
                break;
            case 1:
                if (menuState > 0) {
                    activeMenu().selectPrevious();
                } else {
                    switch (currentScreen) {
                        case 1:
                        case 18:
                        case 26:
                        case 35:
                        case 36:
                        case 37:
                        case 39:
                        case 12:
                            overlayForm.scrollUp();
                            repaint();
                            return;
                        case 6:
                            if (contactView.getEntry(contactView.selected).scrollUp())
                                repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                            return;
                        case 10:
                            roster.adjustFocusUp();
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                            return;
                        case 8:
                            overlayForm.focusPrevious();
                            repaint();
                            return;
                        default:
                            form.focusPrevious();
                            repaint();
                            return;
                    }
                }
                break;
            case 8:
                // Fire on the roster opens the item's menu and runs its first entry.
                if ((currentScreen == 10) && (menuState == 0)) {
                    // Fire on the roster preselects the item's menu, then sends Menu, which resets
                    // the same menu and sets up item 0, and Select, which acts on it.
                    if (ContactTree.getItem(ContactTree.getFocusIndex()).state == 3) {
                        menuState = 10;
                        mainMenu.reset();
                    } else if (ContactTree.getItem(ContactTree.getFocusIndex()).state == 1) {
                        menuState = 1;
                        chatMenu.reset();
                    } else if (ContactTree.getItem(ContactTree.getFocusIndex()).state == 0) {
                        menuState = 2;
                        contactMenu.reset();
                    }

                    // Invoke menu and selection.
                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                } else {
                    // Elsewhere Fire sends whichever command paint last marked as primary.
                    if (currentCommand != null)
                        commandAction(currentCommand, this);
                }
                return;
            case 5:
                if ((menuState == 0) && ((currentScreen == 10) || (currentScreen == 6)))
                    contactView.moveSelection(2);
                else
                    return;
                break;
            case 2:
                if ((menuState == 0) && ((currentScreen == 10) || (currentScreen == 6)))
                    contactView.moveSelection(1);
                else
                    return;
                break;
            default:
                // Number keys act only on the roster with no menu open.
                if ((menuState != 0) || (currentScreen != 10))
                    return;

                switch (keyCode) {
                    case Canvas.KEY_NUM1:
                        roster.focusPrevious();
                        break;
                    case Canvas.KEY_NUM3:
                        roster.focusNext();
                        break;
                    case Canvas.KEY_NUM7:
                        roster.scrollToTop();
                        break;
                    case Canvas.KEY_NUM9:
                        roster.scrollToBottom();
                        break;

                }
                break;
        }

        repaint();
    }

    /**
     * Returns the menu drawn and navigated for menuState: fixed codes map to their own menu or
     * dialog, and every other non-zero code uses currentMenu, so a new menu built into currentMenu
     * needs no entry here.
     */
    private TextMenu activeMenu() {
        if (menuState == 0)
            return null;
        else if (menuState == 3)
            return settingsMenu;
        else if (menuState == 1)
            return chatMenu;
        else if (menuState == 2)
            return contactMenu;
        else if (menuState == 8)
            return groupPicker;
        else if (menuState == 10)
            return mainMenu;
        else if (menuState == 21)
            return errorDialog;
        else if (menuState == 20)
            return recentDialog;
        else if (menuState == 22)
            return confirmDialog;
        else if (menuState == 23)
            return infoDialog;
        else
            return currentMenu;
    }

    /**
     * Draws four rows, each one pixel lower, one pixel further left and two pixels wider: from
     * (10, 5) it draws x 10 to 11, 9 to 12, 8 to 13 and 7 to 14 on rows 5 to 8.
     */
    public static void drawLeftArrow(Graphics g, int xStart, int yStart) {
        // Draw angled arrow cues indicating scroll directions.
        g.setColor(0, 0, 0);

        for (int i = 0; i < 4; i++) {
            g.drawLine(xStart, yStart, 1 + xStart + (i * 2), yStart);
            xStart--;
            yStart++;
        }
    }

    /**
     * Draws four rows, each one pixel lower, one pixel further right and two pixels narrower: from
     * (10, 5) it draws x 10 to 17, 11 to 16, 12 to 15 and 13 to 14 on rows 5 to 8.
     */
    public static void drawRightArrow(Graphics g, int xStart, int yStart) {
        g.setColor(0, 0, 0);

        for (int i = 3; i >= 0; i--) {
            g.drawLine(xStart, yStart, 1 + xStart + (i * 2), yStart);
            xStart++;
            yStart++;
        }
    }

    /**
     * Loops forever on the blink thread: while busy it flips blinkState and repaints only the
     * header strip every 750 ms; otherwise it waits on this object for up to 30 seconds and is
     * woken early by the notify in beginBusy.
     */
    public final void run() {// Control UI blink cadence while busy.
        while (true) {
            if (busy) {
                blinkState = !blinkState;
                repaint(0, 0, screenWidth, contentTop);
                try {
                    Thread.sleep(750);
                } catch (Exception ex) {
                    // Interrupt ignored.
                }
            } else {
                synchronized (this) {
                    try {
                        wait(30000);
                    } catch (Exception ex) {
                        // Timeout ignored.
                    }
                }
            }
        }
    }

    /**
     * Resets the static session state to its initial values so a new session starts from defaults;
     * the icon cache is replaced, so loadIcon(40) returns null until a constructor caches that
     * image again, and currentScreen 0 matches no screen until one is chosen.
     */
    public static void cleanup() {
        originNumber = announcement = pendingMessage = reserveTextA = reserveTextB = null;
        authenticated = msnEnabled = yahooEnabled = aimEnabled = msnAutoLogin = yahooAutoLogin = aimAutoLogin = showOfflineContacts = false;
        needsLogin = shareMobile = connectionTypeRequested = false;
        iconCache = new Hashtable();
        subAction = currentScreen = 0;
        margin = 2;
        pendingNumber = callbackNumber = reserveTextC = "";
        amountLabel = "Amount (AUD$)";
        // kept: screenWidth, screenHeight, contentTop, contentHeight, measureGraphics (from the screen; the views read them)
    }
}
