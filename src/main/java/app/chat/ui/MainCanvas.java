/*
 * Drives the whole phone UI of the chat client as one MIDP canvas. It holds static session flags,
 * paints either a form screen or the contact list with a popup menu on top, and turns soft-key and
 * keypad input into state changes and calls on the server connection thread. Two integers steer
 * everything: currentScreen picks the form or list underneath and uiState picks the popup menu or
 * dialog over it, with 0 meaning none. pendingAction is a ticket that tells the shared Continue
 * and Back handlers which step of a multi-step flow is under way. Handlers mostly just set these
 * integers and call repaint, and paint lazily builds the matching form and rebuilds the soft keys;
 * small settings live in one-record RMS stores, and a background thread blinks the header while
 * busyCount is above zero.
 */
package app.chat.ui;

import bkii.d.com.projectgoth.Roshan.Main;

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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the header-blink loop in run, and CommandListener receives commands both from
 * this canvas and from every TextBox it opens, so commandAction must first tell apart which
 * display was active (the inputBox checks below).
 */
public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener {
  /**
   * Inset in pixels of the framed content area inside the list view; with 2, the white area starts
   * 2 px in from each edge and the bevel lines are drawn on that inset.
   */
  private static int borderWidth = 2;
  /**
   * Font-derived height of the top strip; run repaints only this strip when blinking, and popups
   * and the list content are laid out below it.
   */
  public static int headerHeight;
  /**
   * Screen size is captured once in the constructor and kept by cleanup, so a later size change is
   * not picked up here.
   */
  public static int screenHeight;
  public static int screenWidth;
  /**
   * Validation compares form labels with this exact string to find the transfer amount field, so
   * it must match the label the form uses.
   */
  public static String amountLabel = "Amount (AUD$)";
  /**
   * Keyed by Integer icon id; key 40 holds the whole image loaded in the constructor, every other
   * key holds a 12x12 tile cut on first use by getIcon.
   */
  private static Hashtable imageCache = new Hashtable();
  /**
   * Shared flag with two roles: in the add-by-username and contact-request flows it carries a
   * checkbox value to the send call, while in the Make Call and SMS prompts it records that the
   * authentication prompt came from a feature, so ticket 18 and "Remind me later" return to the
   * list instead of continuing login.
   */
  private static boolean addToContactList = false;
  /**
   * While non-null, startLogin stops at stage 2 to show it in a dialog with ticket 14; Continue on
   * that dialog clears it and resumes at stage 3.
   */
  public static String announcement = null;

  /**
   * Gate for call, SMS and login: startLogin at stage 1 or below sends the user to screen 41 while
   * this is false.
   */
  public static boolean authenticated;
  /**
   * Auto-login flags do two jobs: they seed settings 4, 5 and 7 the first time those stores are
   * read, and a set flag lets startLogin skip that network's setup form.
   */
  public static boolean msnAutoLogin = false;
  /**
   * Set from the "Share Mobile" checkbox of a contact request and sent with the acceptance,
   * directly or after the group chooser's Finish.
   */
  private static boolean shareMobile = false;
  /**
   * Sent with every connect command and updated when the form checkbox that falls through to
   * setting 6 is saved.
   */
  public static boolean showOfflineContacts = false;
  public static boolean yahooAutoLogin = false;
  public static boolean aimAutoLogin = false;

  /**
   * Text queued for display: the next paint shows it as a pending dialog under ticket 43 (unless
   * the text box is on screen) and then clears it, so it appears once.
   */
  public static String pendingMessage = null;
  public static String pendingTitle = null;
  public static String pendingBody = null;
  /**
   * Prefilled into the "Origin Number" field whenever the Make Call form is built from the menu.
   */
  public static String originNumber;
  /**
   * Scratch value whose meaning depends on the flow: the mobile number in add-by-number, the typed
   * message in the two-step SMS flow, the username in add-by-username (reused by Finish), and the
   * first number of the ticket 29 call request.
   */
  public static String phoneNumber = "";
  public static String secondaryNumber = "";
  /**
   * Picks the title of form 42; the paint logic and the exit or back command choice compare that
   * title, so the flag changes the soft keys too.
   */
  public static boolean connectionTypeSelected = false;
  /**
   * Ticket naming the step a dialog or text box belongs to; the Continue and Back handlers switch
   * on it, and showMessage overwrites it with the ticket it is given.
   */
  public static int pendingAction = 0;
  public static String lastStatus = "";
  /**
   * 10 is the contact list and 6 an open chat entry (both painted by the contact panel); 1, 8, 12,
   * 18, 26, 28, 35, 36, 37 and 39 paint popupForm; the rest paint currentForm.
   */
  public static int currentScreen;
  /**
   * Height below the header; popups are centred within it and the list frame fills it.
   */
  public static int contentHeight;
  /**
   * These three gate the per-network entries the "Chat" menu offers for a contact.
   */
  public static boolean msnEnabled = false;
  public static boolean yahooEnabled = false;
  public static boolean aimEnabled = false;
  /**
   * Font Egine
   */
  public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
  /**
   * Last room search text, reused by the next and previous page requests so paging stays within
   * the search; More Rooms and Create Room clear it.
   */
  private String roomFilter;
  /**
   * MIDLET Reference
   */
  private Main midlet;
  /**
   * UI Views
   */
  private ContactList contactPanel = null;
  /**
   * The panel wraps the tree: panel.selected == -1 means the tree is on screen, any other value
   * indexes the open chat entry painted instead.
   */
  private ContactList2 contactTree = null;
  /**
   * currentForm backs the ordinary form screens, while popupForm backs the small screens listed
   * under currentScreen; paint rebuilds either when its type no longer equals currentScreen.
   */
  public FormScreen currentForm = null;
  public FormScreen popupForm = null;
  /**
   * Contact List Data
   */
  public ProfileData selectedContact, selectedGroup;
  /**
   * Pending incoming contact requests; only the first element is ever shown or answered, and
   * callers lock the vector while building the popup.
   */
  public Vector contactRequests = new Vector();
  /**
   * Room packets for the room menu: field 1 is the name and fields 4 and 3 fill the "(a/b)" count
   * text; Open Chat Rooms empties it before requesting.
   */
  public Vector chatRooms = new Vector();
  /**
   * Nesting counter for beginBusy and endBusy; the blink only stops once every begin has been
   * matched.
   */
  public int busyCount = 0;
  public boolean animating = false;
  /**
   * Starts at 1; 85, 86 and 87 select one of the three external IM networks for setup, sign-in and
   * the auto-connect chain.
   */
  public int protocol = 1;
  public int fontHeight = 0;
  /**
   * Page number for room paging: showChatRooms resets it to 1 and the paging values 4 and 5
   * pre-increment or pre-decrement it before the request.
   */
  public int chatRoomPage = 1;
  /**
   * Login phase: 0 while startLogin checks setups, 1 during the auto-connect chain, 2 while
   * editing an IM from the menu, 3 while removing one, and 4 once the chain has ended or setup was
   * left.
   */
  public int connectStage = 0;
  /**
   * Event Threads
   */
  private Thread refreshThread;
  /**
   * Toggled every 750 ms by run while animating; header painting code outside this class can read
   * it.
   */
  public boolean blinkState = false;
  /**
   * Dialogs and Screens
   */
  public int uiState = 0;
  /**
   * Replaced on every prompt; commandAction compares the display's current screen with it to tell
   * typed-input commands from canvas commands.
   */
  private TextBox inputBox;
  public DisplayManager screenManager;
  /**
   * Packet of IM credentials with field pairs 15/16, 18/19 and 21/22 per network; null means not
   * fetched yet, so Add/Edit IM first asks the server for it.
   */
  public Packet imDetails = null;
  /**
   * leftCommand is the command the FIRE key replays through commandAction, so every branch that
   * adds a primary command also records it here.
   */
  private Command closeCommand, menuCommand, writeCommand, backCommand, selectCommand, continueCommand, sendCommand, editCommand, finishCommand, exitCommand, leftCommand,
          unblockCommand, emptyCommand;
  /**
   * Server Pipe
   */
  private ServerConnectionThread serverLink;
  /**
   * The four fixed menus are built once and reused; groupChooser is rebuilt by showGroupChooser
   * each time it is needed.
   */
  private ScrollMenu contactMenu, groupMenu, settingsMenu, groupChooser, mainMenu;
  /**
   * Dialogs are rebuilt per use; Back and Continue restore uiState from each dialog's top value.
   */
  public ScrollMenu confirmDialog;
  public ScrollMenu activeScreen;
  public ScrollMenu infoDialog = null;
  public ScrollMenu errorDialog = null;
  private ScrollMenu pendingDialog = null;


  /**
   * Order matters: sizes and font height come first because the contact views and menus built next
   * lay themselves out from the static sizes, and the refresh thread starts last once all fields
   * exist.
   */
  public MainCanvas (Main midlet) {
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // 64, 0 and 8 are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
    measureGraphics.setFont(Font.getFont(64, 0, 8));
    fontHeight = getFontHeight(measureGraphics);
    // For a font height of 12 on a 208 px high screen, headerHeight is 16 and contentHeight 192.
    headerHeight = fontHeight + 4;

    contentHeight = screenHeight - headerHeight;
    // The tree is built before the panel because the panel takes the tree in its constructor.
    contactTree = new ContactList2(this);
    contactPanel = new ContactList(this, contactTree);
    // Type 4 is Command.OK and type 2 is Command.BACK, which decides the soft key each lands on
    // for the device.
    sendCommand = new Command("Send", 4, 1);
    menuCommand = new Command("Menu", 4, 1);
    selectCommand = new Command("Select", 4, 1);
    editCommand = new Command("Edit", 4, 1);
    continueCommand = new Command("Continue", 4, 1);
    finishCommand = new Command("Finish", 4, 1);
    unblockCommand = new Command("Unblock", 4, 1);
    emptyCommand = new Command(" ", 4, 1);
    writeCommand = new Command("Write", 2, 1);
    closeCommand = new Command("Close", 2, 1);
    backCommand = new Command("Back", 2, 1);
    exitCommand = new Command("Exit", 2, 1);
    // The canvas listens to its own commands; each TextBox registers the same listener when it is
    // created.
    setCommandListener(this);
    screenManager = DisplayManager.create(this.midlet);
    try {
      // A failed load is swallowed, leaving key 40 empty so getIcon(40) then returns null.
      imageCache.put(new Integer(40), RecordStoreHelper.loadImage("/k.png", -24, 3));
    } catch (Exception ex) {
    }
    // Item order is significant: index 0 of this menu and of the group menu is replaced later with
    // a state-dependent caption, and selection dispatches on caption text, not index.
    contactMenu = new ScrollMenu(this, 1, "Menu", 0);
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
    groupMenu = new ScrollMenu(this, 2, "Menu", 0);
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
    mainMenu = new ScrollMenu(this, 10, "Menu", 0);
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

    // readSetting here also seeds the one-record stores for settings 1 and 2, which writeSetting
    // later needs because it overwrites record 1; index 3 is replaced with the live connection
    // type when Settings opens.
    settingsMenu = new ScrollMenu(this, 3, "Settings", 0);
    settingsMenu.addItem(-1, "Save Password", (byte) 1, (readSetting(1) == 1 ? "ON" : "OFF"), -1);
    settingsMenu.addItem(-1, "Sound", (byte) 1, (readSetting(2) == 1 ? "ON" : "OFF"), -1);
    settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
    settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
    settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    // The server thread gets the tree and panel so replies can update the contact views directly.
    serverLink = new ServerConnectionThread(this, this.midlet, contactTree, contactPanel);
    serverLink.start();
    // Stored credentials open the login form with the username filled in and the password only
    // when setting 1 is non-zero; otherwise the connection-type form 42 comes first.
    if (ServerConnectionThread.loadCredentials()) {

      this.currentForm = new FormScreen(this, "mig33", 15, null);
      currentForm.updateCredentials(ServerConnectionThread.credentials[0], readSetting(1) == 0 ? null : ServerConnectionThread.credentials[1]);
      currentScreen = 15;
    } else {
      this.currentForm = new FormScreen(this, "mig33", 42, null);
      currentScreen = 42;
    }

    // Started after all fields are set, because run reads animating and calls repaint.
    refreshThread = new Thread(this);
    refreshThread.start();
  }

  /**
   * Uses the baseline as the line height unless it is 4 px or less, in which case the full font
   * height is used.
   */
  public static int getFontHeight (Graphics measureGraphics) {
    if (measureGraphics.getFont().getBaselinePosition() <= 4) {
      return measureGraphics.getFont().getHeight();
    } else {
      return measureGraphics.getFont().getBaselinePosition();
    }
  }

  /**
   * Ids 0 to 39 are 12x12 tiles of a five-column sheet, 40 is the whole cached image, and anything
   * else returns null.
   */
  public static Image getIcon (int iconID) {
    if (iconID < 0 || iconID > 40) {
      return null;
    } else if (iconID != 40 && imageCache.get(new Integer(iconID)) == null) {
      Image iconImage = null, targetImage;

      // For iconID 7, row = (7 / 5) * 12 = 12 and col = (7 % 5) * 12 = 24.
      int row = (iconID / 5) * 12, col = (iconID % 5) * 12;

      Integer idx = new Integer(iconID);

      int idX = col, idY = row;

      try {
        // The sheet is reloaded on every miss and not cached itself; a failed load leaves
        // iconImage null and the exception from drawImage is not caught here.
        iconImage = RecordStoreHelper.loadImage("/j.png", -24, 3);
      } catch (Exception ex) {
      }

      (targetImage = Image.createImage(12, 12)).getGraphics().drawImage(iconImage, -idY, -idX, 20);

      // Caches under the Integer id so the lookup below finds the tile on this and later calls.
      imageCache.put(idx, targetImage);
    }
    return (Image) imageCache.get(new Integer(iconID));
  }

  /**
   * Locks this canvas so the notify reaches run, which waits on the same monitor for up to 30 s
   * when idle, and the blink starts without that delay.
   */
  public final void beginBusy () {
    synchronized (this) {
      busyCount++;
      animating = true;

      try {
        this.notify();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Clamps with <= 0 so an extra endBusy still turns the blink off; the counter itself may go
   * negative.
   */
  public final void endBusy () {
    synchronized (this) {
      busyCount--;

      if (busyCount <= 0) animating = false;
    }
  }

  /**
   * Returns the caption for the three external protocol codes and null for any other value,
   * including the initial 1.
   */
  private String getProtocolName () {
    if (protocol == 85) {
      return "MSN";
    } else if (protocol == 86) {
      return "Yahoo!";
    } else if (protocol == 87) {
      return "AIM";
    } else {
      return null;
    }
  }

  /**
   * Runs in three parts: show any queued dialog or contact request, draw the base screen (a form
   * or the framed contact view) and the active popup, then rebuild the soft keys from uiState and
   * currentScreen.
   */
  public final void paint (Graphics g) {
    FormScreen form = null;

    // Contact requests interrupt only the list and chat views; elsewhere the queued message is
    // shown instead, and it waits while the text box is current.
    if ((contactRequests.isEmpty()) || ((currentScreen != 10) && (currentScreen != 6))) {
      if (pendingMessage != null && screenManager.getCurrent() != inputBox) {

        showMessage(pendingMessage, 43, "Info", 0, currentScreen, 20);
        pendingMessage = null;
      }
    } else {

      // Switching to screen 8 here means the next paint takes the first branch, so the request
      // popup is built only once.
      synchronized (contactRequests) {
        popupForm = new FormScreen(this, "Contact Request", 8, contactRequests.elementAt(0).toString());
        currentScreen = 8;
        uiState = 0;
      }
    }
    // Every screen except the list (10) and chat view (6) is a form.
    if ((currentScreen != 10) && (currentScreen != 6)) {
      // Forms are built lazily: a handler only sets currentScreen and the form is created on the
      // next paint when the held form has another type.
      if ((currentForm == null) || (currentForm.type != currentScreen)) {
        switch (currentScreen) {

          case 3:
            this.currentForm = new FormScreen(this, "Add Contact", currentScreen, null);
            break;
          case 4:
            this.currentForm = new FormScreen(this, "Add mig33 contact", currentScreen, null);
            break;
          case 5:
            this.currentForm = new FormScreen(this, "Change Password", currentScreen, null);
            break;
          case 9:
            this.currentForm = new FormScreen(this, "Contact Details", currentScreen, null);
            break;
          case 11:
            this.currentForm = new FormScreen(this, "Create Room", currentScreen, null);
            break;
          case 13:
            this.currentForm = new FormScreen(this, "Connection Type", currentScreen, null);
            break;
          case 14:
            this.currentForm = new FormScreen(this, "Forgot Details", currentScreen, null);
            break;
          case 15:
            currentForm = new FormScreen(this, "Login", currentScreen, null);
            ServerConnectionThread.loadCredentials();
            // Login form 15 reloads the stored credentials each time it is rebuilt and fills the
            // password only when setting 1 is 1.
            currentForm.updateCredentials(ServerConnectionThread.credentials[0], readSetting(1) == 1 ? ServerConnectionThread.credentials[1] : null);
            break;
          case 17:
            this.currentForm = new FormScreen(this, "Make Call", currentScreen, null);
            break;
          case 20:
            this.currentForm = new FormScreen(this, "My Account", currentScreen, null);
            break;
          case 22:
            // The title and the form's last argument follow protocol, so protocol must be set
            // before currentScreen becomes 22.
            this.currentForm = new FormScreen(this, protocol == 85 ? "MSN Setup" : protocol == 86 ? "Yahoo! Setup" : "AIM Setup", currentScreen, getProtocolName());
            break;
          case 23:
            this.currentForm = new FormScreen(this, "Invite Friend", currentScreen, null);
            break;
          case 25:
            this.currentForm = new FormScreen(this, "Recharge", currentScreen, null);
            break;
          case 27:
            this.currentForm = new FormScreen(this, "Voucher/Prepaid Card", currentScreen, null);
            break;
          case 29:
            this.currentForm = new FormScreen(this, "Credit Card", currentScreen, null);
            break;
          case 30:
            this.currentForm = new FormScreen(this, "Registration", currentScreen, null);
            break;
          case 34:
            this.currentForm = new FormScreen(this, "Search Room", currentScreen, null);
            break;
          case 38:
            this.currentForm = new FormScreen(this, "Transfer credit", currentScreen, null);
            break;
          case 40:
            this.currentForm = new FormScreen(this, "Resend Code", currentScreen, null);
            break;
          case 41:
            this.currentForm = new FormScreen(this, "Authenticate Account", currentScreen, null);
            break;
          case 42:
            // Screen 42 has two titles, and the soft-key code below compares the title to choose
            // between exit and back.
            this.currentForm = new FormScreen(this, connectionTypeSelected ? "Connection Type" : "mig33", currentScreen, null);
            break;
          case 43:
            this.currentForm = new FormScreen(this, "Welcome to mig33", currentScreen, null);
            break;
        }
      }
      // paint itself only builds popup forms for 1 and 8; for the other popup screens it uses
      // whatever popupForm already holds.
      if ((this.popupForm == null) || (this.popupForm.type != currentScreen)) {
        if (currentScreen == 8) {
          this.popupForm = new FormScreen(this, "Contact Request", currentScreen, " ");
        } else if (currentScreen == 1) {
          this.popupForm = new FormScreen(this, "About mig33", currentScreen, null);
        }
      }
      // These types draw the popup form; every other form type draws currentForm.
      switch (currentScreen) {
        case 1:
          form = this.popupForm;
          break;
        case 8:
          form = this.popupForm;
          break;
        case 12:
          form = this.popupForm;
          break;
        case 18:
          form = this.popupForm;
          break;
        case 26:
          form = this.popupForm;
          break;
        case 28:
          form = this.popupForm;
          break;
        case 35:
          form = this.popupForm;
          break;
        case 36:
          form = this.popupForm;
          break;
        case 37:
          form = this.popupForm;
          break;
        case 39:
          form = this.popupForm;
          break;
        default:
          form = this.currentForm;
      }
      // A currentScreen with no matching form leaves form null here, so each new form type needs a
      // case in the switch above.
      form.paintMenu(g);
    } else {
      // List or chat view: the panel paints the header strip, then the area below is filled,
      // framed and clipped before the tree or chat entry draws into it.
      contactPanel.paint(g);

    // The outer fill shows around the white area as the frame colour.
    g.setColor(142, 179, 231);
    g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);

      //set the fill color for the contact list to white
      g.setColor(255, 255, 255);
      // With borderWidth 2, a 176 px wide screen and contentHeight 192, the white area is x 2, y
      // headerHeight + 2, 172 by 188.
      g.fillRect((borderWidth), (headerHeight + borderWidth), (screenWidth - (borderWidth * 2)), (contentHeight - (borderWidth * 2)));

      //clip all subclass drawing to the view area
      g.setClip((borderWidth), (headerHeight + borderWidth), (screenWidth - (borderWidth * 2)),
          (contentHeight - (borderWidth * 2)));

      // -1 selects the tree; any other value paints that open chat entry instead.
      if (contactPanel.selected == -1) {
        contactTree.paint(g);
      } else {
        contactPanel.getEntry(contactPanel.selected).paint(g);
      }

      //set the color for the top left border edges
      g.setColor(51, 85, 153);
      // Darker lines on the top and left and lighter ones on the bottom and right give the sunken
      // look.
      g.drawLine((borderWidth), ((headerHeight + contentHeight) - borderWidth), (borderWidth), (headerHeight + borderWidth));
      g.drawLine((borderWidth), (headerHeight + borderWidth), (screenWidth - borderWidth), (headerHeight + borderWidth));

      //set the color for the bottom right border edges
      g.setColor(136, 170, 221);
      g.drawLine((screenWidth - borderWidth), (headerHeight + borderWidth), (screenWidth - borderWidth),
          ((headerHeight + contentHeight) - borderWidth));
      g.drawLine((screenWidth - borderWidth), ((headerHeight + contentHeight) - borderWidth), (borderWidth),
          ((headerHeight + contentHeight) - borderWidth));

    }
    // Grey is set before the popup test so the shadow rectangle uses it.
    g.setColor(160, 160, 160);

    ScrollMenu activePopup;
    if ((activePopup = getActiveMenu()) != null) {
      // The popup is centred in the content area and its shadow offset 3 px right and down: on a
      // 176 px screen a 150 px popup sits at x 13 with the shadow at x 16.
      g.fillRect(((screenWidth - activePopup.width) / 2) + 3, ((contentHeight - activePopup.height) / 2) + headerHeight + 3, activePopup.width, activePopup.height);

      // The clip set for the list view is replaced here, so the popup is limited to its own
      // rectangle.
      g.setClip((screenWidth - activePopup.width) / 2, ((contentHeight - activePopup.height) / 2) + headerHeight,
          activePopup.width, activePopup.height);

      activePopup.paint(g);
    }

    // Every command is removed and re-added on each paint so the soft keys always match the
    // current state; leftCommand is refreshed alongside.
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
    removeCommand(emptyCommand);
    // With a popup open, its state picks the primary key and Back is added as the second key in
    // most cases.
    if (uiState > 0) {
      switch (uiState) {
        case 8:
          addCommand(finishCommand);
          leftCommand = finishCommand;
          break;
        case 22:
          addCommand(continueCommand);
          leftCommand = continueCommand;
          break;
        case 34:
          addCommand(unblockCommand);
          leftCommand = unblockCommand;
          break;
        // The returning case skips the Back key added below, so pending dialogs (state 20) only
        // offer Continue.
        case 20:
          addCommand(continueCommand);
          leftCommand = continueCommand;
          return;
        case 21:
          addCommand(emptyCommand);
          addCommand(backCommand);
          leftCommand = backCommand;
          break;
        case 23:
          addCommand(emptyCommand);
          addCommand(backCommand);
          leftCommand = backCommand;
          break;
        case 33:
          addCommand(emptyCommand);
          addCommand(backCommand);
          leftCommand = backCommand;
          break;
        // Ordinary menus get Select plus the Back added after the switch.
        default:
          addCommand(selectCommand);
          leftCommand = selectCommand;
      }
      addCommand(backCommand);
    } else {
      // Without a popup, the key set depends on the screen: popup forms get Close, the list and
      // chat get Menu, forms get Edit or Continue.
      switch (currentScreen) {
        case 1:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 12:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 18:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 26:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 28:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 35:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 36:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 37:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        case 39:
          addCommand(emptyCommand);
          addCommand(closeCommand);
          leftCommand = closeCommand;
          break;
        // The chat view offers Write as the key FIRE replays, with Menu for the room menu.
        case 6:
          addCommand(menuCommand);
          addCommand(writeCommand);
          leftCommand = writeCommand;
          break;
        case 10:
          addCommand(menuCommand);
          leftCommand = menuCommand;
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
          // Item type 5 rows are actions, so they get Continue; any other row type gets Edit to
          // open a text prompt.
          if (currentForm.getItemType(this.currentForm.selected) == 5) {
            addCommand(continueCommand);
            leftCommand = continueCommand;
          } else {
            addCommand(editCommand);
            leftCommand = editCommand;
          }
          // The login, authentication and connection screens get no Back key; the exit or back
          // choice below handles them.
          if ((currentScreen != 41) && (currentScreen != 15) && (currentScreen != 42)) {
            addCommand(backCommand);
          }
          // Exit is offered on the login form and on form 42 while it carries its start title; the
          // other title of form 42 gets Back instead.
          if ((currentScreen == 15) || ((currentScreen == 42) && (currentForm.title.equals("mig33")))) {
            addCommand(exitCommand);
          } else if ((currentScreen == 42) && (currentForm.title.equals("Connection Type"))) {
            addCommand(backCommand);
          }
          break;
        // The contact request popup works like a form but reads its own selection, and always has
        // Back.
        case 8:
          if (popupForm.getItemType(this.popupForm.selected) == 5) {
            addCommand(continueCommand);
            leftCommand = continueCommand;
          } else {
            addCommand(editCommand);
            leftCommand = editCommand;
          }
          addCommand(backCommand);
      }
    }
  }

  /**
   * Each type maps to its own one-record store; on first read the store is seeded so later reads
   * and writes find record 1, and any failure falls back to 1.
   */
  public static int readSetting (int type) {
    RecordStore store = null;

    // 1 is the default both for types 1 and 2 on first read and for every failure, including an
    // unknown type, whose null store fails at getNumRecords.
    int returnVal = 1;
    try {
      switch (type) {
        case 1:
          store = RecordStoreHelper.openStore("Save Password", true, -24, 3);
          break;
        case 2:
          store = RecordStoreHelper.openStore("Sound", true, -24, 3);
          break;
        case 4:
          store = RecordStoreHelper.openStore("MSN", true, -24, 3);
          break;
        case 5:
          store = RecordStoreHelper.openStore("Yahoo!", true, -24, 3);
          break;
        case 6:
          store = RecordStoreHelper.openStore("Show offline contacts", true, -24, 3);
          break;
        case 7:
          store = RecordStoreHelper.openStore("AIM", true, -24, 3);
          break;
        case 10:
          store = RecordStoreHelper.openStore("TCP", true, -24, 3);
      }
      // First read: types 4, 5 and 7 seed from the auto-login flags, type 6 seeds 0, types 1 and 2
      // seed 1, and type 10 returns -1 without writing a record.
      if (store.getNumRecords() == 0) {
        if (type == 4) returnVal = msnAutoLogin ? 1 : 0;
        else if (type == 5) returnVal = yahooAutoLogin ? 1 : 0;
        else if (type == 6) returnVal = 0;
        else if (type == 7) returnVal = aimAutoLogin ? 1 : 0;
        else if (type == 10) return -1;
        // Values are stored as decimal text, so 1 is the single byte of "1" and is parsed back
        // with Integer.parseInt.
        byte[] data = (returnVal + "").getBytes();
        store.addRecord(data, 0, data.length);

        return returnVal;
      }
      // Only record 1 is read; a record that does not parse as an integer lands in the catch and
      // yields 1.
      return Integer.parseInt(new String(store.getRecord(1)));
    } catch (Exception ex) {
    } finally {
      closeStore(store);
    }
    // The finally block has already closed the store on each path, including the early returns
    // inside the try.
    return returnVal;
  }

  /**
   * Writes the value as decimal text into the same stores readSetting uses; errors are swallowed,
   * so a failed write is silent.
   */
  public static void writeSetting (int type, int value) {
    RecordStore store = null;
    try {
      switch (type) {
        case 1:
          store = RecordStoreHelper.openStore("Save Password", true, -24, 3);
          break;
        case 2:
          store = RecordStoreHelper.openStore("Sound", true, -24, 3);
          break;
        case 4:
          store = RecordStoreHelper.openStore("MSN", true, -24, 3);
          break;
        case 5:
          store = RecordStoreHelper.openStore("Yahoo!", true, -24, 3);
          break;
        case 6:
          store = RecordStoreHelper.openStore("Show offline contacts", true, -24, 3);
          break;
        case 7:
          store = RecordStoreHelper.openStore("AIM", true, -24, 3);
          break;
        case 10:
          store = RecordStoreHelper.openStore("TCP", true, -24, 3);
          break;
      }
      byte[] data = (value + "").getBytes();
      // Only type 10 may create its record here, because readSetting never seeds it; other types
      // overwrite record 1, and if readSetting has not yet created it the exception is swallowed
      // and nothing is stored.
      if ((type == 10) && (store.getNumRecords() == 0)) store.addRecord(data, 0, data.length);
      else store.setRecord(1, data, 0, data.length);
    } catch (Exception ex) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Returns the stored text for setting 1 or 2, or null when the store is empty, the setting
   * unknown or an error occurs.
   */
  public static String readServerSetting (int setting) {
    RecordStore store = null;
    try {
      switch (setting) {
        case 1:
          store = RecordStoreHelper.openStore("Server", true, -24, 3);
          break;
        case 2:
          store = RecordStoreHelper.openStore("Port", true, -24, 3);
      }
      if (store.getNumRecords() == 0) {
        return null;
      }
      return new String(store.getRecord(1));
    } catch (Exception ex) {

    } finally {
      closeStore(store);
    }
    return null;
  }

  /**
   * Unlike writeSetting, this adds record 1 when the store is empty, so no prior read is needed.
   */
  public static void writeServerSetting (int setting, String value) {
    RecordStore store = null;
    try {
      switch (setting) {
        case 1:
          store = RecordStoreHelper.openStore("Server", true, -24, 3);
          break;
        case 2:
          store = RecordStoreHelper.openStore("Port", true, -24, 3);
      }
      byte[] data = value.getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception ex) {
    } finally {
      closeStore(store);
    }
  }

  /**
   * Accepts null so the finally blocks can call it after an open that failed.
   */
  public static void closeStore (RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Keeps up to five distinct names in the "frms" store: a name already present returns early, and
   * a full store drops one record before adding.
   */
  public static void saveRecentFriend (String friendName) {
    RecordStore frmsRecordStore = null;

    RecordEnumeration recordEnum = null;
    try {

      frmsRecordStore = RecordStoreHelper.openStore("frms", true, -24, 3);
      recordEnum = frmsRecordStore.enumerateRecords(null, null, false);
      // The loop runs once per record and compares each enumerated record with the name exactly.
      for (int i = 1; i <= frmsRecordStore.getNumRecords(); i++) {
        if (friendName.compareTo(new String(recordEnum.nextRecord())) == 0) {
          return;
        }
      }
      recordEnum.reset();
      // With five records, one is deleted and one added, so the count stays at five; the deleted
      // one is whichever id the enumeration yields first after reset.
      if (frmsRecordStore.getNumRecords() >= 5) {
        frmsRecordStore.deleteRecord(recordEnum.nextRecordId());
      }
      // The early return above leaves a duplicate unwritten, though the finally block still closes
      // the store and frees the enumeration.
      frmsRecordStore.addRecord(friendName.getBytes(), 0, friendName.getBytes().length);
    } catch (Exception ex) {
    } finally {
      closeStore(frmsRecordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
  }

  /**
   * Opens the store without creating it, so on a first run the open fails and the empty string is
   * returned.
   */
  private static String loadRecentFriends () {
    String tempStr = "";
    RecordStore frmsRecordStore = null;
    RecordEnumeration recordEnum = null;
    try {
      frmsRecordStore = RecordStoreHelper.openStore("frms", false, -24, 3);
      recordEnum = frmsRecordStore.enumerateRecords(null, null, false);
      while (recordEnum.hasNextElement()) {
        // Each name gets a leading separator, so "a" and "b" give ";a;b" and no names give "".
        tempStr = tempStr + ";" + new String(recordEnum.nextRecord());
      }
    } catch (Exception ex) {
    } finally {
      closeStore(frmsRecordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
    return tempStr;
  }

  /**
   * Sets the ticket and screen first, then builds the dialog: state 20 becomes the pending dialog
   * and any other state becomes the error dialog, matching the states getActiveMenu maps to those
   * fields.
   */
  public final void showMessage (String msg, int pendingTicket, String dialogTitle, int returnId, int currentScr, int ui_state) {
    pendingAction = pendingTicket;
    currentScreen = currentScr;
    if (ui_state == 20) {
      pendingDialog = new ScrollMenu(this, ui_state, dialogTitle, returnId);
      pendingDialog.wrapText(msg);
    } else {
      this.errorDialog = new ScrollMenu(this, ui_state, dialogTitle, returnId);
      this.errorDialog.wrapText(msg);
    }
    this.uiState = ui_state;
  }

  /**
   * Shows a wait dialog in state 23 and switches the display back to this canvas, so callers
   * sending from a text box need not do it; Back on it restores uiState from the given state.
   */
  private synchronized void showInfoScreen (String type, int ui_state, String text) {
    this.uiState = 23;
    this.infoDialog = new ScrollMenu(this, 23, type, ui_state);
    this.infoDialog.wrapText(text);
    this.screenManager.setCurrent(this);

    // The dialog is started after it becomes current; Back stops it again and signals the server
    // thread.
    this.infoDialog.start();
  }

  /**
   * Builds the sign-in menu for the network in protocol; the state it was opened from is passed
   * along so the menu can later return to it.
   */
  public final synchronized void showSignInMenu () {
    String tempTitle = null;
    int tempType = 0;
    if (protocol == 85) {
      tempTitle = "MSN";
      if (msnAutoLogin) tempType = 1;
    } else if (protocol == 86) {
      tempTitle = "Yahoo!";
      if (yahooAutoLogin) tempType = 1;
    } else if (protocol == 87) {
      tempTitle = "AIM";
      if (aimAutoLogin) tempType = 1;
    }
    activeScreen = new ScrollMenu(this, 24, tempTitle, uiState);
    activeScreen.addItem(-1, "Sign In", (byte) 1, null, -1);
    activeScreen.addItem(-1, "Sign Out", (byte) 1, null, -1);
    activeScreen.addItem(-1, null, (byte) 1, null, -1);
    activeScreen.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
    // "Remove IM" gets item style 2 instead of 1 when that network's auto-login flag is false.
    activeScreen.addItem(-1, "Remove IM", (tempType == 0) ? (byte) 2 : (byte) 1, null, -1);
    uiState = 24;
  }

  /**
   * Stages run from the given one upward, each either stopping to show something or falling
   * through: startLogin(1) skips the connection check, startLogin(3) goes straight to the network
   * setups.
   */
  public final synchronized void startLogin (int stage) {
    // Stage 0 compares the stored connection type (setting 10) with the live state and warns with
    // ticket 20, whose Continue resumes at stage 1.
    if ((stage == 0) && (readSetting(10) == Main.STATE_ONLINE) && (Main.state == Main.STATE_IDLE)) {
      showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0,
          currentScreen, 20);
      return;
    }
    // Unauthenticated accounts go to screen 41; clearing addToContactList makes its "Remind me
    // later" resume login at stage 2.
    if ((stage <= 1) && (!authenticated)) {
      currentScreen = 41;
      addToContactList = false;
      return;
    }
    // Ticket 14 makes Continue clear the announcement and resume at stage 3.
    if ((stage <= 2) && (announcement != null)) {
      showMessage(announcement, 14, "Announcement", 0, currentScreen, 20);
      return;
    }
    // Each enabled network that is not auto-login opens its setup form and returns; Back there
    // disables that network (setting 4, 5 or 7) and calls stage 3 again, so the next one is
    // checked.
    if (stage <= 3) {
      protocol = 85;
      connectStage = 0;
      uiState = 0;
      if ((readSetting(4) == 1) && (!msnAutoLogin)) {
        currentScreen = 22;
        this.currentForm = null;
        protocol = 85;
        return;
      }
      if ((readSetting(5) == 1) && (!yahooAutoLogin)) {
        currentScreen = 22;
        this.currentForm = null;
        protocol = 86;
        return;
      }
      if ((readSetting(7) == 1) && (!aimAutoLogin)) {
        currentScreen = 22;
        this.currentForm = null;
        protocol = 87;
        return;
      }
      // All setups done: connectStage 1 turns on the chain in connectToProtocol, starting from
      // protocol 85.
      connectStage = 1;
      currentScreen = 10;
      protocol = 85;
      connectToProtocol();
    }
  }

  /**
   * Connects the first enabled network at or above the current protocol code; a failure reply's
   * Back advances protocol and disables the failed setting, then calls this again until none is
   * left.
   */
  public final synchronized void connectToProtocol () {
    int stage = 4;
    if ((readSetting(4) == 1) && (protocol == 85)) {
      showInfoScreen("Connect", 0, "Connecting to MSN");
      this.serverLink.sendImCommand((short) 206, 2, 1, showOfflineContacts);
      return;
    }
    // The <= tests let the chain skip disabled networks: with protocol 85 and setting 4 off, the
    // check for setting 5 still matches.
    if ((readSetting(5) == 1) && (protocol <= 86)) {
      showInfoScreen("Connect", 0, "Connecting to Yahoo!");
      this.serverLink.sendImCommand((short) 206, 4, 1, showOfflineContacts);
      return;
    }
    if ((readSetting(7) == 1) && (protocol <= 87)) {
      showInfoScreen("Connect", 0, "Connecting to AIM");
      this.serverLink.sendImCommand((short) 206, 3, 1, showOfflineContacts);
      return;
    }
    // No network left: the chain ends at stage 4 and the plain contact list is shown.
    connectStage = stage;
    currentScreen = 10;
    uiState = 0;
  }

  /**
   * Returns the text unchanged when it fits; otherwise grows a prefix until it is no narrower than
   * maxWidth less the width of "...", and appends "...".
   */
  public static String truncateText (String text, int maxWidth, Graphics graphics) {
    if (graphics.getFont().stringWidth(text) <= maxWidth) return text;

    // Example with 6 px characters, maxWidth 60 and a 9 px "...": the budget is 51, the loop stops
    // at 9 characters (54 px), and the result is 63 px wide.
    int charIndex = 1;
    while ((charIndex < text.length())
        && (graphics.getFont().stringWidth(text.substring(0, charIndex)) < (maxWidth - graphics.getFont().stringWidth(
        "..."))))
      charIndex++;

    return text.substring(0, charIndex).concat("...");
  }

  public final void onPointerPressed (int x, int y) {
    this.contactPanel.setPresence(x, y);
  }

  /**
   * Only for phone-number boxes (constraint 3, TextField.PHONENUMBER): removes one trailing
   * character of code 0 from the entered text.
   */
  private void stripTrailingNull () {
    if (inputBox.getConstraints() == 3 && (inputBox.getString().length() > 0))
      if (inputBox.getString().charAt(((inputBox.getString()).length() - 1)) == 0) //null char
        inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
  }

  /**
   * Rebuilds the room menu from chatRooms and resets paging; fixed entries carry values 1 to 3,
   * which the select handler dispatches on, while room rows carry -1.
   */
  private void showChatRooms () {
    chatRoomPage = 1;
    this.activeScreen = new ScrollMenu(this, 7, "Chat Rooms", 0);
    for (int i = 0; i < this.chatRooms.size(); i++) {
      Packet entry = (Packet) this.chatRooms.elementAt(i);
      // Each row shows the room name with the two counts from fields 4 and 3, for example
      // "(5/20)".
      this.activeScreen.addItem(0, entry.getString(1), (byte) 1,
          "(" + entry.getInt(4) + "/" + entry.getInt(3) + ")", -1);
    }
    this.activeScreen.addItem(-1, null, (byte) 1, null, -1);
    this.activeScreen.addItem(-1, "More Rooms", (byte) 1, null, 1);
    this.activeScreen.addItem(-1, "Search", (byte) 1, null, 2);
    this.activeScreen.addItem(-1, "Create Room", (byte) 1, null, 3);
    currentScreen = 10;
    uiState = 7;
  }

  /**
   * Opens the account submenu; Back from its forms (5, 20, 25) returns here through showMyAccount.
   */
  private void showMyAccount () {
    uiState = 26;
    activeScreen = new ScrollMenu(this, 26, "My Account", 0);
    activeScreen.addItem(-1, "My Balance", (byte) 1, null, -1);
    activeScreen.addItem(-1, "Recharge", (byte) 1, null, -1);
    activeScreen.addItem(-1, "Change Password", (byte) 1, null, -1);
  }

  /**
   * Returns the number of groups so callers can skip the chooser when only one group exists and
   * send with item 0's value; each item's value is the group's count field.
   */
  private int showGroupChooser (String title, int _uiState) {
    groupChooser = new ScrollMenu(this, 8, title, _uiState);
    Vector _groups = ContactList2.getGroups();
    for (int i = 0; i < _groups.size(); i++) {
      groupChooser.addItem(-1, ((ProfileData) _groups.elementAt(i)).name, (byte) 1, null,
          ((ProfileData) _groups.elementAt(i)).count);
    }
    return groupChooser.size();
  }

  /**
   * Builds the menu for the open chat entry by its status: 3 gets room actions, 2 gets group-chat
   * actions, anything else private-chat actions.
   */
  private void showRoomMenu () {
    MessageList room = this.contactPanel.getEntry(this.contactPanel.selected);
    uiState = 29;
    this.activeScreen = new ScrollMenu(this, 29, "Menu", 0);
    if (room.status == 3) {
      this.activeScreen.addItem(-1, "List Users", (byte) 1, null, -1);
      this.activeScreen.addItem(-1, "Private Chat", (byte) 1, null, -1);
      this.activeScreen.addItem(-1, "Kick User", (byte) 1, null, -1);
      this.activeScreen.addItem(-1, "Leave Room", (byte) 1, null, -1);
    } else if (room.status == 2) {
      this.activeScreen.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      this.activeScreen.addItem(-1, "Invite User", (byte) 1, null, -1);
      this.activeScreen.addItem(-1, "Close Chat", (byte) 1, null, -1);
    } else {
      // Private chats offer "Add to Contact List" only when sourceId is -1, and invite or block
      // only when a source title exists.
      if (room.getSourceId() == -1) {
        this.activeScreen.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
      }
      if (room.getSourceTitle() != null) {
        this.activeScreen.addItem(-1, "Invite User", (byte) 1, null, -1);
        this.activeScreen.addItem(-1, "Block User", (byte) 1, null, -1);
      }
      this.activeScreen.addItem(-1, "Close Chat", (byte) 1, null, -1);
    }
    // Switching to this canvas lets the menu be reached from a text box too, as the Back path of
    // ticket 38 does.
    this.screenManager.setCurrent(this);
  }

  /**
   * Reopens the menu that fits the selected tree item: state 3 the main menu, 1 the contact menu,
   * 0 the group menu; any other state leaves uiState unchanged.
   */
  private void restoreMenuState () {
    switch (ContactList2.getItem(ContactList2.getSelected()).state) {
      case 3:
        uiState = 10;
        break;
      case 1:
        uiState = 1;
        break;
      case 0:
        uiState = 2;
        break;
    }
  }

  /**
   * Single dispatcher for every command from the canvas and the text boxes; each command type is
   * handled in its own block, and within a block uiState, pendingAction and currentScreen pick the
   * step.
   */
  public final void commandAction (Command c, Displayable d) {
    MessageList room;
    // RecordStoreHelper may consume the command first; a true result ends handling here.
    if (RecordStoreHelper.dispatch(this, c, d)) return;
    int i;

    // The blank command only positions the other soft key, so it has no action.
    if (c == emptyCommand) return;
    // Close leaves a popup form for the form it came from, for example 12 back to 11 or 37 back to
    // 25; the about screen returns to the list with the settings menu open.
    if (c == closeCommand) {
      switch (currentScreen) {
        case 12:
          currentScreen = 11;
          break;
        case 18:
          currentScreen = this.currentForm.type;
          break;
        case 28:
          currentScreen = 27;
          break;
        case 36:
          currentScreen = 30;
          break;
        case 26:
          currentScreen = 29;
          break;
        case 37:
          currentScreen = 25;
          break;
        case 39:
          currentScreen = 38;
          break;
        case 35:
          currentScreen = 34;
          break;
        case 1:
          currentScreen = 10;
          uiState = 3;
      }
      repaint();
      return;
    }
    // Menu opens the room menu in the chat view, or on the list the menu matching the selected
    // item's kind, after updating index 0 of that menu.
    if (c == menuCommand) {
      if (currentScreen == 6) showRoomMenu();
      else if (currentScreen == 10) {
        ProfileData selComponent;

        if ((selComponent = ContactList2.getItem(ContactList2.getSelected())).state == 3) {
          uiState = 10;
          this.mainMenu.reset();
        } else if (selComponent.state == 0) {
          // A top-level group (depth 0) always gets "Expand" with item style 2; deeper ones get
          // "Expand" or "Collapse" from the enabled flag.
          if (selComponent.depth == 0) {
            this.groupMenu.replaceItem(0, -1, "Expand", (byte) 2, null, -1);
          } else this.groupMenu.replaceItem(0, -1, selComponent.enabled ? "Expand" : "Collapse", (byte) 1, null, -1);

          uiState = 2;
          this.groupMenu.reset();
        } else if (selComponent.state == 1) {
          // "Chat" gets item style 2 when the contact has no content or its mode is 99.
          this.contactMenu.replaceItem(0, -1, "Chat", (!selComponent.hasContent()) || (selComponent.mode == 99) ? (byte) 2
              : (byte) 1, null, -1);

          uiState = 1;
          this.contactMenu.reset();
        }
      }
      repaint();
      return;
    }
    // Unblock acts on the highlighted row of the blocked-user list and waits for the server reply
    // in the info dialog.
    if (c == unblockCommand) {
      showInfoScreen("Blocked Users", uiState, new StringBuffer().append("Unblocking ")
              .append(this.activeScreen.getItemText(this.activeScreen.selected)).toString());

      this.serverLink.sendBlockUser(this.activeScreen.getItemText(this.activeScreen.selected), false);
      return;
    }
    // Back has three contexts tested in order: an open popup, the text box, then the screen
    // underneath.
    if (c == backCommand) {
      if (uiState > 0) {
        switch (uiState) {
          // Submenus opened from a list menu return to the menu that fits the tree selection.
          case 3:
          case 9:
          case 25:
          case 26:
          case 27:
            restoreMenuState();
            break;
          case 1:
          case 2:
          case 10:
          case 29:
            uiState = 0;
            break;
          // Error dialog: top -1 means a fatal error that returns to login with the tree cleared;
          // otherwise the saved state is restored and, during the auto-connect chain, the next
          // network is tried.
          case 21:
            if (this.errorDialog.top == -1) {
              currentScreen = 15;
              ContactList2.clearItems();
              uiState = 0;
            } else {
              uiState = this.errorDialog.top;
              if (this.errorDialog.top == 7) showChatRooms();
              else if (this.errorDialog.top == 29) showRoomMenu();
              // Example: if protocol 85 fails, setting 4 is written 0, protocol becomes 86 and
              // connectToProtocol tries setting 5 then 7; after 87 the list is shown.
              if (connectStage == 1) {
                if (protocol == 85) {
                  protocol = 86;
                  writeSetting(4, 0);
                  connectToProtocol();
                } else if (protocol == 86) {
                  protocol = 87;
                  writeSetting(5, 0);
                  connectToProtocol();
                } else {
                  writeSetting(7, 0);
                  currentScreen = 10;
                  uiState = 0;
                }
              }
            }
            break;
          // If the last row's value is 1 to 3 (plain room list ending in Create Room), Back closes
          // to the main menu; otherwise the list is rebuilt from the first page.
          case 7:
            if ((this.activeScreen.getItemValue((this.activeScreen.size() - 1)) <= 3)
                && (this.activeScreen.getItemValue((this.activeScreen.size() - 1)) != -1))
              uiState = 10;
            else {
              showChatRooms();
            }
            break;
          // Cancelling a wait restores the saved state, wakes the server thread's waiter and stops
          // the dialog.
          case 23:
            uiState = this.infoDialog.top;
            this.serverLink.signalWaiter();
            this.infoDialog.stop();
            break;
          case 33:
          case 30:
          case 31:
          case 35:
          case 32:
            showRoomMenu();
            break;
          // Backing out of the recharge confirmation clears ticket 45 so the next Continue on form
          // 29 asks again; confirmations opened from the sign-in menu reopen it.
          case 22:
            if (pendingAction == 45)
              pendingAction = 0;
            if (this.confirmDialog.top == 24)
              showSignInMenu();
            else {
              uiState = this.confirmDialog.top;
            }
            break;
          // Back from the sign-in menu goes to the network list; connectStage 2 marks later setup
          // as an edit from the menu.
          case 24:
            connectStage = 2;
            this.activeScreen = new ScrollMenu(this, 27, "IMs", 0);
            this.activeScreen.addItem(-1, "MSN", (byte) 1, null, -1);
            this.activeScreen.addItem(-1, "Yahoo!", (byte) 1, null, -1);
            this.activeScreen.addItem(-1, "AIM", (byte) 1, null, -1);
            uiState = 27;
            break;
          case 8:
            uiState = this.groupChooser.top == -1 ? 0 : this.groupChooser.top;
            break;
          case 34:
            uiState = 3;
        }
      } else if (screenManager.getCurrent() == inputBox) {
        switch (pendingAction) {
          case 0:
          case 1:
            restoreMenuState();
            break;
          // Step 2 of SMS goes back to step 1 with phoneNumber, which holds the message typed
          // there, as the starting text.
          case 2:
            pendingAction = 1;
            showTextInput("SMS Message:", phoneNumber != null ? phoneNumber : "", 160, TextField.ANY);
            return;
          case 4:
            currentScreen = 3;
            break;
          case 5:
            pendingAction = 4;
            showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
            return;
          case 6:
            currentScreen = 17;
            break;
          case 10:
            uiState = 2;
            break;
          case 13:
            currentScreen = 41;
            break;
          case 15:
            currentScreen = 40;
            break;
          case 38:
            showRoomMenu();
        }
        screenManager.setCurrent(this);
      } else if ((uiState == -1) || (currentScreen == 14) || (currentScreen == 42) || (currentScreen == 30)) {
        currentScreen = 15;
        uiState = 0;
      } else {
        // Otherwise each form has a parent screen: list forms return to the list with a menu,
        // account forms to the account menu, payment forms to recharge.
        switch (currentScreen) {
          case 3:
          case 17:
          case 23:
            restoreMenuState();
            currentScreen = 10;
            break;
          case 38:
            currentScreen = 20;
            break;
          case 5:
          case 20:
          case 25:
            currentScreen = 10;
            showMyAccount();
            break;
          case 40:
            currentScreen = 41;
            break;
          // Add-by-username returns to the add form from the list, or to the chat view when it was
          // opened from a chat entry.
          case 4:
            currentScreen = this.contactPanel.selected == -1 ? 3 : 6;
            break;
          case 13:
            currentScreen = 42;
            break;
          // Back on a setup form: during login it disables that network and continues at stage 3;
          // from the menu it returns to the sign-in menu.
          case 22:
            if (connectStage == 0) {
              switch (protocol) {
                case 85:
                  i = 4;
                  writeSetting(i, 0);
                  break;
                case 86:
                  i = 5;
                  writeSetting(i, 0);
                  break;
                case 87:
                  i = 7;
                  writeSetting(i, 0);
              }
              startLogin(3);
            } else if (connectStage == 2) {
              connectStage = 4;

              currentScreen = 10;

              showSignInMenu();
            }
            break;
          case 9:
            if (this.contactPanel.selected != -1) showRoomMenu();
            else {
              restoreMenuState();
              currentScreen = 10;
            }
            break;
          case 27:
          case 29:
            currentScreen = 25;
            break;
          case 34:
          case 11:
            showChatRooms();
        }
      }
      repaint();

      return;
    }
    // Select acts on the highlighted item of whichever popup getActiveMenu returns for uiState;
    // the label route lets inner branches leave the switch.
    if (c == selectCommand) {
      ScrollMenu activePopup = getActiveMenu();
      // Marked items ignore Select.
      if (activePopup.isMarked(activePopup.selected)) {
        return;
      }
      String selCaption = activePopup.getItemText(activePopup.selected);
      route:
      switch (uiState) {
        // Fixed room-list rows carry values 1 to 5 (more, search, create, next page, previous
        // page); rows with -1 are rooms, which are saved as recent and joined by name.
        case 7:
          if (this.activeScreen.getItemValue(this.activeScreen.selected) != -1) {
            if (this.activeScreen.getItemValue(this.activeScreen.selected) == 1) {
              roomFilter = null;
              showInfoScreen("Chat Rooms", 0, "Retrieving...(www.chat-host.example)");
              this.serverLink.sendRoomListRequest(null, -1, null);
            } else if (this.activeScreen.getItemValue(this.activeScreen.selected) == 2) {
              currentScreen = 34;
              uiState = 0;
            } else if (this.activeScreen.getItemValue(this.activeScreen.selected) == 3) {
              roomFilter = null;
              currentScreen = 11;
              uiState = 0;
            } else if (this.activeScreen.getItemValue(this.activeScreen.selected) == 4) {
              showInfoScreen("Chat Rooms", 0, "Retrieving...(www.chat-host.example)");
              // Paging passes roomFilter so a search result stays filtered; the page number is
              // changed before the request is sent.
              this.serverLink.sendRoomListRequest(roomFilter, ++chatRoomPage, null);
            } else if (this.activeScreen.getItemValue(this.activeScreen.selected) == 5) {
              showInfoScreen("Chat Rooms", 0, "Retrieving...(www.chat-host.example)");
              this.serverLink.sendRoomListRequest(roomFilter, --chatRoomPage, null);
            }
            repaint();
            break route;
          }
          saveRecentFriend(this.activeScreen.getItemText(this.activeScreen.selected));
          showInfoScreen("Chat Rooms", 7, "Joining Chat Room...(www.chat-host.example)");
          this.serverLink.sendCommandWithText((short) 703, this.activeScreen.getItemText(this.activeScreen.selected));
          break route;
        // Menu item ids are translated to the presence codes sent: 10 to 1, 11 to 4, 12 to 3 and
        // 14 to 99; an unmatched id keeps 1.
        case 9:
          int presence = 1;
          switch (this.activeScreen.getItemId(this.activeScreen.selected)) {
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
          showInfoScreen("Presence", 0, "Changing Presence...(www.chat-host.example)");
          this.serverLink.sendPresence(presence);
          break route;
        // The chosen caption maps to the protocol number passed to addContact: 1, 4, 6 or 5.
        case 25:
          if (activeScreen.getItemText(activeScreen.selected).equals("mig33 chat")) {
            this.contactPanel.addContact(selectedContact, 1, 1);
          } else if (activeScreen.getItemText(activeScreen.selected).equals("MSN chat")) {
            this.contactPanel.addContact(selectedContact, 4, 1);
          } else if (activeScreen.getItemText(activeScreen.selected).equals("Yahoo! chat")) {
            this.contactPanel.addContact(selectedContact, 6, 1);
          } else if (activeScreen.getItemText(activeScreen.selected).equals("AIM chat")) {
            this.contactPanel.addContact(selectedContact, 5, 1);
          }
          this.repaint();
          break route;
        // The chosen network becomes protocol, which the sign-in menu and its actions then read.
        case 27:
          if (this.activeScreen.getItemText(this.activeScreen.selected).equals("MSN")) {
            protocol = 85;
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Yahoo!")) {
            protocol = 86;
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("AIM")) {
            protocol = 87;
          }
          showSignInMenu();
          repaint();
          break route;
        // Room menu actions: several requests use the same command with the room name and differ
        // only in the ticket, which tells the reply which list or action to open.
        case 29:
          room = this.contactPanel.getEntry(this.contactPanel.selected);
          if (this.activeScreen.getItemText(this.activeScreen.selected).equals("List Users")) {
            pendingAction = 40;
            showInfoScreen("List Users", uiState, "Listing room users...(www.chat-host.example)");
            this.serverLink.sendCommandWithText((short) 707, room.author);
          }
          else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Invite User")) {
            this.activeScreen = new ScrollMenu(this, 32, "Invite User", 0);

            // Locks the tree while listing online contacts (state 1) that have an owner, a rank
            // other than 99 and are not the logged-in user.
            synchronized (this.contactTree) {
              for (i = 0; i < ContactList2.getCount(); i++) {
                if ((ContactList2.getItem(i).state == 1) && (ContactList2.getItem(i).owner != null)
                    && (ContactList2.getItem(i).rank != 99)
                    && (!ContactList2.getItem(i).owner.equals(ServerConnectionThread.credentials[0])))
                  this.activeScreen.addItem(-1, ContactList2.getItem(i).owner, (byte) 1, null, -1);
              }
            }
            // With nobody to invite, an error dialog returns to the room menu state (29).
            if (this.activeScreen.size() == 0) {
              showMessage("None of your contacts are online.", pendingAction, "Warning", 29, currentScreen, 21);
            } else {
              uiState = 32;
            }
          }
          else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Private Chat")) {
            pendingAction = 41;
            showInfoScreen("Private Chat", 29, "Retrieving...(www.chat-host.example)");
            this.serverLink.sendCommandWithText((short) 707, room.author);
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Kick User")) {
            pendingAction = 39;
            showInfoScreen("Kick User", 29, "Retrieving...(www.chat-host.example)");
            this.serverLink.sendCommandWithText((short) 707, room.author);
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Leave Room")) {
            showInfoScreen("Leave Room", 0, "Processing...(www.chat-host.example)");
            this.serverLink.sendCommandWithText((short) 704, room.author);
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Add to Contact List")) {
            // Without a source title the member list is fetched first under ticket 42, and its
            // list (state 35) then opens the add form for the chosen member.
            if (room.getSourceTitle() == null) {
              pendingAction = 42;
              showInfoScreen("Group Chat", 0, "Retrieving User list...");
              this.serverLink.sendCommandWithText((short) 754, room.author);
            } else {
              this.currentForm = new FormScreen(this, "Add mig33 contact", 4, room.getSourceTitle());
              currentScreen = 4;
              uiState = 0;
            }
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Block User")) {
            // Blocking waits for confirmation: ticket 35 makes Continue send the block for the
            // open chat's source title.
            pendingAction = 35;
            this.confirmDialog = new ScrollMenu(this, 22, "Block User", uiState);
            this.confirmDialog.wrapText("Are you sure you would like to block "
                + room.getSourceTitle() + " ?");
            uiState = 22;
          } else if (this.activeScreen.getItemText(this.activeScreen.selected).equals("Close Chat")) {
            // Group chats (status 2) are left on the server; other chats are only removed locally.
            if (room.status == 2) {
              showInfoScreen("Leave Room", 0, "Leaving Group Chat...");
              this.serverLink.sendCommandWithText((short) 753, room.author);
            } else {
              contactPanel.removeSelected();
              uiState = 0;
            }
          }
          this.repaint();
          break route;
        case 30:
          room = this.contactPanel.getEntry(this.contactPanel.selected);
          showInfoScreen("Kick User", 0, "Request Kick...");
          this.serverLink.sendRoomAction(this.activeScreen.getItemText(this.activeScreen.selected),
              room.author);
          break route;
        // Row 0 asks for a username under ticket 38; other rows open a private chat with that name
        // at once.
        case 31:
          if (this.activeScreen.selected == 0) {
            pendingAction = 38;
            showTextInput("Enter Username", "", 320, TextField.ANY);
            break route;
          }
          // The same name is used as the contact's title and as field 57 before the chat is opened
          // with protocol 1.
          ProfileData chatContact = new ProfileData(this.activeScreen.getItemText(this.activeScreen.selected), 1, 1, 0);
          chatContact.setField(57, this.activeScreen.getItemText(this.activeScreen.selected));
          this.contactPanel.addContact(chatContact, 1, 1);
          uiState = 0;
          repaint();
          break route;
        // The first argument is the source title only when the room has no author.
        case 32:
          room = this.contactPanel.getEntry(this.contactPanel.selected);
          showInfoScreen("Invite User", uiState, "Inviting user...(www.chat-host.example)");
          this.serverLink.sendGroupChatInvite(room.author != null ? null : room.getSourceTitle(),
              this.activeScreen.getItemText(this.activeScreen.selected), room.author);
          break route;
        // Member list from ticket 42: the chosen name prefills the add form.
        case 35:
          if (pendingAction == 42) {
            this.currentForm = new FormScreen(this, "Add mig33 contact", 4, this.activeScreen.getItemText(this.activeScreen.selected));
            currentScreen = 4;
            uiState = 0;
          }
          repaint();
          break route;
        // Default: captions shared by the fixed menus are matched by text, so every caption must
        // stay unique across them.
        default:
          if (selCaption.equals("Sign In")) {
            showInfoScreen("Connect", uiState, new StringBuffer().append("Connecting to ")
                    .append(getProtocolName()).toString());
            // Network codes sent are 2, 4 and 3 for protocols 85, 86 and 87.
            serverLink.sendImCommand((short) 206, (protocol == 85) ? 2 : (protocol == 86) ? 4 : 3, 1,
                showOfflineContacts);
            return;
          }
          if (selCaption.equals("Sign Out")) {
            showInfoScreen("Disconnect", uiState, new StringBuffer().append("Disconnecting from ")
                    .append(getProtocolName()).toString());
            serverLink.sendImCommand((short) 302, (protocol == 85) ? 2 : (protocol == 86) ? 4 : 3, -1, false);
            return;
          }
          // Edit starts from the stored credentials, fetched first when imDetails is null; missing
          // fields become empty strings before filling the setup form.
          if (selCaption.equals("Add/Edit IM")) {
            connectStage = 2;
            if (this.imDetails == null) {
              showInfoScreen("IM Details", uiState, "Retrieving IM Details...");
              this.serverLink.sendCommand((short) 905);
              return;
            }
            if (this.protocol == 85) {
              this.currentForm = new FormScreen(this, "MSN Setup", 22, "MSN");
              this.currentForm.updateCredentials(this.imDetails.getString(15) != null ? this.imDetails.getString(
                  15) : "", this.imDetails.getString(16) != null ? this.imDetails.getString(16) : "");
            } else if (this.protocol == 86) {
              this.currentForm = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
              this.currentForm.updateCredentials(this.imDetails.getString(18) != null ? this.imDetails.getString(
                  18) : "", this.imDetails.getString(19) != null ? this.imDetails.getString(19) : "");
            } else if (this.protocol == 87) {
              this.currentForm = new FormScreen(this, "AIM Setup", 22, "AIM");
              this.currentForm.updateCredentials(this.imDetails.getString(21) != null ? this.imDetails.getString(
                  21) : "", this.imDetails.getString(22) != null ? this.imDetails.getString(22) : "");
            }
            currentScreen = 22;
            uiState = 0;
            repaint();
            return;
          }
          // The recent room names string from loadRecentFriends goes with the first room list
          // request.
          if (selCaption.equals("Open Chat Rooms")) {
            roomFilter = null;
            chatRooms.removeAllElements();
            showInfoScreen("Chat Rooms", 0, "Retrieving...(www.chat-host.example)");
            this.serverLink.sendRoomListRequest(null, -1, loadRecentFriends());
            return;
          }
          // Both captions lock the tree while changing the selected group; only Collapse also
          // marks the tree dirty.
          if (selCaption.equals("Expand")) {
            synchronized (contactTree) {
              this.contactTree.setExpanded(false, ContactList2.getSelected());
            }
            uiState = 0;
            repaint();
            return;
          }
          if (selCaption.equals("Collapse")) {
            synchronized (contactTree) {
              contactTree.setExpanded(true, ContactList2.getSelected());
              ContactList2.setDirty(true);
            }
            uiState = 0;
            repaint();
            return;
          }

          // Ticket 21 makes Continue delete by the saved contact's index; the dialog text gets an
          // extra sentence when the contact has a category or description set.
          if (selCaption.equals("Delete Contact")) {
            pendingAction = 21;
            selectedContact = ContactList2.getItem(ContactList2.getSelected());
            confirmDialog = new ScrollMenu(this, 22, "Delete Contact?", uiState);
            confirmDialog.wrapText(new StringBuffer().append("You are about to delete \"").append(
                selectedContact.title).append("\" from your contact list.").append(
                (selectedContact.category != null) || (selectedContact.description != null) ? "This will also delete this contact from your desktop IM."
                    : "").toString());

            uiState = 22;
            repaint();
            return;
          }

          // Deletion needs a top-level group (depth 0) and at least two groups; otherwise a
          // warning returns to the group menu state 2.
          if (selCaption.equals("Delete Group")) {
            selectedGroup = ContactList2.getItem(ContactList2.getSelected());
            if (selectedGroup.depth == 0) {
              if (ContactList2.getGroups().size() > 1) {
                pendingAction = 22;
                this.confirmDialog = new ScrollMenu(this, 22, "Delete Group?", uiState);
                confirmDialog.wrapText(new StringBuffer().append("You are about to delete the group \"").append(
                    selectedGroup.name).append("\" from your contact list.").toString());

                uiState = 22;
              } else {
                showMessage("You must have at least one group.", pendingAction, "Warning", 2, currentScreen, 21);
              }
            } else {
              showMessage("Group must be empty.", pendingAction, "Warning", 2, currentScreen, 21);
            }
            repaint();
            return;
          }

          if (selCaption.equals("Exit")) {
            showInfoScreen("Logout", 0, "Logging out...(www.chat-host.example)");

            serverLink.sendCommand((short) 300);

            return;
          }
          if (selCaption.equals("About mig33")) {
            currentScreen = 1;
            uiState = 0;
            repaint();
            return;
          }
          // Authenticated users get the call form with the number fields filled; otherwise a
          // confirmation under ticket 23 leads to authentication.
          if (selCaption.equals("Make Call")) {
            if (authenticated) {
              currentScreen = 17;
              uiState = 0;
              this.currentForm = new FormScreen(this, "Make Call", 17, null);
              ProfileData existingCall = ContactList2.getItem(ContactList2.getSelected());
              boolean contactFound = false;
              // Walks the text rows: a selected contact (state 1) with a subject fills the
              // destination, and the origin row always gets originNumber.
              for (i = 0; i < this.currentForm.getItemCount(); i++) {
                if (this.currentForm.getItemType(i) == 0) {
                  if ((this.currentForm.getItemLabel(i) != null)
                      && (this.currentForm.getItemLabel(i).equals("Destination Number"))) {
                    if ((existingCall.state == 1) && (existingCall.subject != null)) {
                      this.currentForm.setItemText(i, existingCall.subject);
                      contactFound = true;
                    }
                  } else if ((this.currentForm.getItemLabel(i) != null)
                      && (this.currentForm.getItemLabel(i).equals("Origin Number"))) {
                    // When the destination was filled, the selection moves to the next action row
                    // (type 5), so Continue is ready.
                    this.currentForm.setItemText(i, originNumber);
                    if (contactFound) {
                      while (this.currentForm.getItemType(i) != 5) i++;
                      this.currentForm.scrollToItem(i);
                    }
                  }
                }
              }
            } else {
              // The flag tells the authentication screen to return to the list afterwards.
              addToContactList = true;
              this.confirmDialog = new ScrollMenu(this, 22, "Info", uiState);
              this.confirmDialog.wrapText("You need to authenticate your account first.");
              uiState = 22;
              pendingAction = 23;
            }
            repaint();
            return;
          }
          if (selCaption.equals("Add Contact")) {
            currentScreen = 3;
            uiState = 0;
            repaint();
            return;
          }
          if (selCaption.equals("Invite Friend")) {
            currentScreen = 23;
            uiState = 0;
            repaint();
            return;
          }
          // Both captions share one prompt; ticket 0 adds a group and ticket 10 renames the saved
          // group.
          if ((selCaption.equals("Add Group"))
              || (selCaption.equals("Rename Group"))) {
            if (selCaption.equals("Add Group")) {
              pendingAction = 0;
            } else if (selCaption.equals("Rename Group")) {
              pendingAction = 10;
              selectedGroup = ContactList2.getItem(ContactList2.getSelected());
            }
            uiState = 0;
            showTextInput(selCaption.equals("Add Group") ? "Group Name"
                : "New Group Name", "", 320, TextField.ANY);
            return;
          }
          // SMS is a two-step prompt: the message under ticket 1, then the number under ticket 2;
          // selectedContact is kept only for a contact so its subject can prefill the number.
          if (selCaption.equals("Send SMS")) {
            if (authenticated) {
              pendingAction = 1;
              selectedContact = null;
              selectedGroup = null;
              if (ContactList2.getItem(ContactList2.getSelected()).state == 1) {
                selectedContact = ContactList2.getItem(ContactList2.getSelected());
              }
              uiState = 0;
              showTextInput("SMS Message", "", 160, TextField.ANY);
              return;
            }
            addToContactList = true;
            pendingAction = 23;
            confirmDialog = new ScrollMenu(this, 22, "Info", uiState);
            confirmDialog.wrapText("You need to authenticate your account first.");
            uiState = 22;
            repaint();
            return;
          }
          // The connection item is refreshed on every open from the live state.
          if (selCaption.equals("Settings")) {
            uiState = 3;
            settingsMenu.reset();
            settingsMenu.replaceItem(3, -1, "Current Conn.", (byte) 2, Main.state == Main.STATE_IDLE ? "HTTP" : "TCP",
                -1);
            repaint();
            return;
          }
          // The chosen group goes to Finish, which moves the saved contact.
          if (selCaption.equals("Move to Group")) {
            selectedContact = ContactList2.getItem(ContactList2.getSelected());
            showGroupChooser("Add to Group", uiState);
            uiState = 8;
            repaint();
            return;
          }
          if (selCaption.equals("Set Presence")) {
            activeScreen = new ScrollMenu(this, 9, "Presence", 0);
            activeScreen.addItem(10, "Online", (byte) 1, null, -1);
            activeScreen.addItem(11, "Away", (byte) 1, null, -1);
            activeScreen.addItem(12, "Busy", (byte) 1, null, -1);
            activeScreen.addItem(14, "Appear Offline", (byte) 1, null, -1);
            uiState = 9;
            repaint();
            return;
          }
          if (selCaption.equals("Other IM")) {
            this.activeScreen = new ScrollMenu(this, 27, "IMs", 0);
            this.activeScreen.addItem(-1, "MSN", (byte) 1, null, -1);
            this.activeScreen.addItem(-1, "Yahoo!", (byte) 1, null, -1);
            this.activeScreen.addItem(-1, "AIM", (byte) 1, null, -1);
            uiState = 27;
            repaint();
            return;
          }
          // The toggle writes 0 or 1 and reads back to label the item.
          if (selCaption.equals("Save Password")) {
            writeSetting(1, (readSetting(1) == 1 ? 0 : 1));
            settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, (readSetting(1) == 1 ? "ON" : "OFF"), -1);

            uiState = 3;
            repaint();
            return;
          }
          // Sound alternates between values 2 and 1, and the label shows ON only for 1.
          if (selCaption.equals("Sound")) {
            writeSetting(2, (readSetting(2) == 1 ? 2 : 1));
            settingsMenu.replaceItem(1, -1, "Sound", (byte) 1, (readSetting(2) == 1 ? "ON" : "OFF"), -1);
            uiState = 3;
            repaint();
            return;
          }
          if (selCaption.equals("My Account")) {
            showMyAccount();
            repaint();
            return;
          }
          if (selCaption.equals("My Balance")) {
            showInfoScreen("Account Balance", uiState, "Retrieving Balance...");
            serverLink.sendCommand((short) 901);
            return;
          }
          if (selCaption.equals("Change Password")) {
            currentScreen = 5;
            uiState = 0;
            repaint();
            return;
          }
          if (selCaption.equals("Recharge")) {
            currentScreen = 25;
            uiState = 0;
            repaint();
            return;
          }

          // Ticket 30 makes Continue clear that network's credentials; the dialog returns to the
          // sign-in menu state 24.
          if (selCaption.equals("Remove IM")) {
            pendingAction = 30;
            this.confirmDialog = new ScrollMenu(this, 22, "Remove IM", 24);
            this.confirmDialog.wrapText(new StringBuffer().append("Removing ").append(getProtocolName()).append(" IM will remove all ").append(getProtocolName()).append(" contacts as well as your login details for that messenger.").toString());

            uiState = 22;
            repaint();
            return;
          }

          if (selCaption.equals("Blocked Users")) {
            showInfoScreen("Blocked Users", uiState, "Retrieving...(www.chat-host.example)");
            serverLink.requestBlockList();
            return;
          }

          // Offers one entry per network the contact can use and opens the chat directly when
          // there is at most one.
          if ((selCaption.compareTo("Chat") == 0)) {
            this.selectedContact = ContactList2.getItem(ContactList2.getSelected());
            activeScreen = new ScrollMenu(this, 25, "Chat", uiState);
            int tempProtocol = 1;
            // Each network needs its global enable flag, the contact's id for it, and a matching
            // field other than 99.
            if ((this.selectedContact.owner != null) && (this.selectedContact.rank != 99)) {
              activeScreen.addItem(-1, "mig33 chat", (byte) 1, null, -1);
            }
            if ((msnEnabled) && (this.selectedContact.category != null) && (this.selectedContact.type != 99)) {
              activeScreen.addItem(-1, "MSN chat", (byte) 1, null, -1);
              tempProtocol = 4;
            }
            if ((yahooEnabled) && (this.selectedContact.description != null) && (this.selectedContact.status != 99)) {
              activeScreen.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
              tempProtocol = 6;
            }
            if ((aimEnabled) && (this.selectedContact.comment != null) && (this.selectedContact.priority != 99)) {
              activeScreen.addItem(-1, "AIM chat", (byte) 1, null, -1);
              tempProtocol = 5;
            }
            // tempProtocol ends as the last network added; with one entry that is the only choice,
            // and with none protocol 1 is used.
            if (activeScreen.size() > 1) {
              uiState = 25;
            } else {
              contactPanel.addContact(selectedContact, tempProtocol, 1);
            }
            repaint();
            return;
          }
          // Fills the details form by label from the saved contact before showing it.
          if (selCaption.compareTo("View Details") == 0) {
            selectedContact = ContactList2.getItem(ContactList2.getSelected());
            this.currentForm = new FormScreen(this, "Contact Details", 9, null);
            for (i = 0; i < this.currentForm.getItemCount(); i++) {
              if (this.currentForm.getItemType(i) == 0) {
                if (this.currentForm.getItemLabel(i).compareTo("Display Name") == 0) {
                  this.currentForm.setItemText(i, selectedContact.title);
                } else if ((this.currentForm.getItemLabel(i).compareTo("mig33 Username") == 0)
                    && (selectedContact.owner != null)) {
                  this.currentForm.setItemText(i, selectedContact.owner);
                } else if (this.currentForm.getItemLabel(i).compareTo("Mobile Number") == 0) {
                  this.currentForm.setItemText(i, selectedContact.subject);
                } else if (this.currentForm.getItemLabel(i).compareTo("MSN Username") == 0) {
                  this.currentForm.setItemText(i, selectedContact.category);
                } else if (this.currentForm.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
                  this.currentForm.setItemText(i, selectedContact.description);
                } else if (this.currentForm.getItemLabel(i).compareTo("AIM Username") == 0) {
                  this.currentForm.setItemText(i, selectedContact.comment);
                }
              }
            }

            currentScreen = 9;
            uiState = 0;
            repaint();
          }
      }
      return;
    }
    // Ticket 7 sends the typed text to the open chat entry; the box gets Send instead of Continue.
    if (c == writeCommand) {
      pendingAction = 7;
      uiState = 0;
      this.inputBox = new TextBox("", "", 320, TextField.ANY);
      inputBox.addCommand(sendCommand);
      inputBox.addCommand(backCommand);
      inputBox.setCommandListener(this);
      inputBox.setTitle("Write Message:");
      screenManager.setCurrent(inputBox);
      leftCommand = sendCommand;
      return;
    }
    // Continue and Send share one path with three contexts tested in order: an open dialog, the
    // text box, then the form underneath.
    if ((c == continueCommand) || (c == sendCommand)) {

      // Inside a dialog the ticket decides the action, then the canvas is repainted.
      if (uiState > 0) {
        switch (pendingAction) {
          // These tickets only close the dialog; 12 also returns to login.
          case 12:
          case 16:
          case 26:
          case 44:
            uiState = 0;
            if (pendingAction == 12) {
              currentScreen = 15;
            }
            break;
          case 14:
            announcement = null;
            uiState = 0;
            pendingAction = 0;
            startLogin(3);
            break;
          // Resend of the code uses the text box content, which must be non-empty.
          case 15:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              stripTrailingNull();
              showInfoScreen("Resend Code", 0, "Requesting Authentication Code...");
              this.serverLink.sendCommandWithText((short) 205, inputBox.getString());
            }
            return;
          // Continue on the authentication prompt resumes login at stage 1 unless it came from a
          // feature, in which case it returns to the list.
          case 18:
            if (!addToContactList) {
              startLogin(1);
            } else {
              addToContactList = false;
              currentScreen = 10;
              uiState = 0;
            }
            break;
          case 19:
            uiState = 3;
            break;
          case 20:
            startLogin(1);
            break;
          // Delete requests use the saved contact's index or the saved group's count as the id.
          case 21:
            showInfoScreen("Delete Contact", 0, "Processing...(www.chat-host.example)");
            this.serverLink.sendCommandWithInt((short) 406, this.selectedContact.index);
            return;
          case 22:
            showInfoScreen("Delete Group", 0, "Processing...(www.chat-host.example)");
            this.serverLink.sendCommandWithInt((short) 409, this.selectedGroup.count);
            return;
          case 23:
            currentScreen = 41;
            uiState = 0;
            break;
          // Sends the callback request with the two shared number fields and mode 0.
          case 29:
            showInfoScreen("Make Call", 0, "Requesting CallBack...");
            this.serverLink.sendCallRequest(phoneNumber, secondaryNumber, 0);
            break;
          // Removal sends the credential fields for the network as empty strings, creating the
          // packet first when none was fetched.
          case 30:
            connectStage = 3;
            if (this.imDetails == null) {
              this.imDetails = new Packet((short) 906);
            }
            if (this.protocol == 85) {
              showInfoScreen("Remove IM", uiState, "Removing MSN...");
              this.imDetails.addAttribute(new TypedValue(15, ""));
              this.imDetails.addAttribute(new TypedValue(16, ""));
            } else if (this.protocol == 86) {
              showInfoScreen("Remove IM", uiState, "Removing Yahoo!...");
              this.imDetails.addAttribute(new TypedValue(18, ""));
              this.imDetails.addAttribute(new TypedValue(19, ""));
            } else if (this.protocol == 87) {
              showInfoScreen("Remove IM", uiState, "Removing AIM...");
              this.imDetails.addAttribute(new TypedValue(21, ""));
              this.imDetails.addAttribute(new TypedValue(22, ""));
            }
            this.serverLink.sendProfileDetails();
            break;
          case 34:
            showMyAccount();
            break;
          case 35:
            showInfoScreen("Block User", 29, "Processing...(www.chat-host.example)");
            this.serverLink.sendBlockUser(this.contactPanel.getEntry(this.contactPanel.selected).getSourceTitle(), true);
            break;
          // Ticket 38 is typed while uiState is still 31, so its Continue lands here rather than
          // in the text box branch; the name is lowercased before the chat opens.
          case 38:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              ProfileData chatContact = new ProfileData(inputBox.getString().toLowerCase(), 1, 1, 0);
              chatContact.setField(57, inputBox.getString().toLowerCase());
              contactPanel.addContact(chatContact, 1, 1);
              screenManager.setCurrent(this);
            }
            break;
          // Pending dialogs return to the state they were opened over.
          case 43:
            uiState = this.pendingDialog.top;
            break;
          // Two-step confirms: clearing uiState and replaying Continue reaches the form branch
          // again with the ticket set, which then sends the final request.
          case 45:
          case 46:
            uiState = 0;
            commandAction(continueCommand, this);
            break;
        }
        repaint();
        return;
      }
      // Text box input is handled by ticket; returns that skip the repaint below leave the box up
      // until showInfoScreen switches back to the canvas.
      if (screenManager.getCurrent() == inputBox) {
        switch (pendingAction) {
          // Empty names are ignored and the prompt stays open.
          case 0:
          case 10:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              if (pendingAction == 0) {
                showInfoScreen("Add Group", 0, "Processing...(www.chat-host.example)");
                serverLink.sendAddGroup(inputBox.getString());
                return;
              }
              if (pendingAction == 10) {
                showInfoScreen("Update", 0, "Processing...(www.chat-host.example)");
                this.serverLink.sendGroupUpdate(inputBox.getString(), this.selectedGroup.count);
              }
            }
            return;
          // Step 1 of SMS keeps the message text in phoneNumber, then asks for the number under
          // ticket 2.
          case 1:
            phoneNumber = inputBox.getString();
            pendingAction = 2;
            showTextInput("Mobile Number", (this.selectedContact != null) && (this.selectedContact.subject != null) ? this.selectedContact.subject : "", 320, TextField.PHONENUMBER);
            return;
          // The typed number is the recipient and phoneNumber, holding the message, is the last
          // argument.
          case 2:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              stripTrailingNull();
              showInfoScreen("SMS", 0, "Sending SMS...");
              this.serverLink.sendMessage((short) 2, inputBox.getString(), -1, phoneNumber);
            }
            return;
          // Add-by-number: the number goes to phoneNumber and ticket 5 asks for the display name.
          case 4:
            if (inputBox.getString().length() > 0) {
              stripTrailingNull();
              phoneNumber = inputBox.getString();
              pendingAction = 5;
              showTextInput("Display Name", "", 320, TextField.ANY);
            }
            return;
          // With more than one group the chooser opens and Finish sends; otherwise the request
          // uses item 0's value.
          case 5:
            if (showGroupChooser("Add to Group", uiState) > 1) {
              uiState = 8;
              break;
            }
            showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");
            this.serverLink.sendAddContact(inputBox.getString(), phoneNumber, null, null, null, null, groupChooser.getItemValue(0), false);
            return;
          // Form field edits: text goes back into the selected form row; a box titled "Username"
          // is lowercased.
          case 6:
          case 8:
          case 9:
          case 11:
          case 15:
          case 24:
          case 25:
          case 27:
            if (this.inputBox.getTitle().equals("Username")) {
              this.currentForm.setItemText(this.currentForm.selected, inputBox.getString().toLowerCase());
            } else {
              stripTrailingNull();
              this.currentForm.setItemText(this.currentForm.selected, inputBox.getString());
            }
            break;
          // Blank messages are ignored; otherwise the message is added locally first, then sent by
          // the room type.
          case 7:
            String messageBox;
            if ((messageBox = inputBox.getString().trim()).length() <= 0)
              return;
            synchronized (this.contactPanel) {
              room = this.contactPanel.getEntry(this.contactPanel.selected);
              room.addMessage(0, ServerConnectionThread.credentials[0], messageBox);
              // Rooms go by author; other chats pick the recipient field by msgType, or fall back
              // to the source title.
              if (room.author != null) {
                this.serverLink.sendGroupMessage((short) room.msgType, room.author, messageBox, room.status);
              } else if (room.getSourceId() != -1) {
                String tempRCPT = null;
                switch (room.msgType) {
                  case 6:
                    tempRCPT = room.getSourceSummary();
                    break;
                  case 1:
                    tempRCPT = room.getSourceTitle();
                    break;
                  case 5:
                    tempRCPT = room.getSourceSubtitle();
                    break;
                  case 4:
                    tempRCPT = room.getSourceAddress();
                }
                this.serverLink.sendMessage((short) room.msgType, tempRCPT, room.getSourceId(), messageBox);
              } else if (room.getSourceTitle() != null) {
                this.serverLink.sendMessage((short) room.msgType, room.getSourceTitle(), -1, messageBox);
              }
            }
            currentScreen = 6;
            break;
          // The entered code is sent with command 204.
          case 13:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              showInfoScreen("Activate Account", 0, "Processing...(www.chat-host.example)");
              this.serverLink.sendCommandWithText((short) 204, inputBox.getString());
            }
            break;
          // Adding by IM id: the selected row label decides which argument position carries the
          // trimmed id.
          case 31:
            if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
              if (this.currentForm.getItemLabel(this.currentForm.selected).equals("MSN")) {
                showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");
                this.serverLink.sendAddContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
              } else if (this.currentForm.getItemLabel(this.currentForm.selected).equals("Yahoo!")) {
                showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");
                this.serverLink.sendAddContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
              } else if (this.currentForm.getItemLabel(this.currentForm.selected).equals("AIM")) {
                showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");
                this.serverLink.sendAddContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
              }
            }
            return;
          // Default edit ticket: the two username labels are lowercased, other fields stored as
          // typed.
          case 50:
            if (!this.currentForm.getItemLabel(this.currentForm.selected).equals("mig33 Username")
                && !this.currentForm.getItemLabel(this.currentForm.selected).equals("Recipient username")) {
              this.currentForm.setItemText(this.currentForm.selected, this.inputBox.getString());
            } else {
              this.currentForm.setItemText(this.currentForm.selected, this.inputBox.getString().toLowerCase());
            }
            break;
        }
        // After a handled edit the canvas returns and repaints to show the new value.
        screenManager.setCurrent(this);

        repaint();
        return;
      }
      // Form Continue: the selected row decides the step, either help, navigation to another form,
      // or validation and sending the form.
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
          // The error dialog is created before validation so each failed check can set its text.
          errorDialog = new ScrollMenu(this, 21, "Error", 0);
          // "Help?" rows request help text with a per-form numeric topic.
          if (currentForm.getItemLabel(currentForm.selected).compareTo("Help?") == 0) {
            if (currentScreen == 17) {
              showInfoScreen("Make Call", 0, "Retrieving help...");
              serverLink.sendHelpRequest(4);
            } else if (currentScreen == 30) {
              showInfoScreen("Registration", 0, "Retrieving help...");
              serverLink.sendHelpRequest(5);
            } else if (currentScreen == 11) {
              showInfoScreen("Create Room", 0, "Retrieving help...");
              serverLink.sendHelpRequest(2);
            } else if (currentScreen == 34) {
              showInfoScreen("Search Room", 0, "Retrieving help...");
              serverLink.sendHelpRequest(1);
            } else if (currentScreen == 27) {
              showInfoScreen("Voucher/Prepaid Card", 0, "Retrieving help...");
              serverLink.sendHelpRequest(6);
            } else if (currentScreen == 38) {
              showInfoScreen("Transfer credit", 0, "Retrieving help...");
              serverLink.sendHelpRequest(17);
            } else if (currentScreen == 29) {
              showInfoScreen("Credit Card", 0, "Retrieving help...");
              serverLink.sendHelpRequest(3);
            }
          } else if (currentForm.getItemLabel(currentForm.selected).equals("mig33")) {
            currentScreen = 4;
          } else {
            // Action rows that need typed input open a prompt with the matching ticket instead of
            // submitting the form.
            if ((currentForm.getItemLabel(currentForm.selected).equals("Mobile Number"))
                && (currentForm.getItemType(currentForm.selected) == 5)) {
              pendingAction = 4;
              showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
              return;
            }
            if (currentForm.getItemLabel(currentForm.selected).equals("MSN")) {
              pendingAction = 31;
              showTextInput("MSN Username", "", 320, TextField.ANY);
              return;
            }
            if (currentForm.getItemLabel(currentForm.selected).equals("AIM")) {
              pendingAction = 31;
              showTextInput("AIM Username", "", 320, TextField.ANY);
              return;
            }
            if ((currentForm.getItemLabel(currentForm.selected).equals("Yahoo!")) && (currentScreen == 3)) {
              pendingAction = 31;
              showTextInput("Yahoo! ID", "", 320, TextField.ANY);
              return;
            }
            // Choosing the connection row reopens form 42 under its other title.
            if (currentForm.getItemLabel(currentForm.selected).equals("Connection Type")) {
              connectionTypeSelected = true;
              currentScreen = 42;
              repaint();
              return;
            }
            if (currentForm.getItemLabel(currentForm.selected).equals("Enter Code")) {
              pendingAction = 13;
              showTextInput("Enter Code", "", 320, TextField.NUMERIC);
              return;
            }
            if (currentForm.getItemLabel(currentForm.selected).equals("Resend Code")) {
              currentScreen = 40;

            } else if (currentForm.getItemLabel(currentForm.selected).equals("Remind me later")) {
              // Unless it came from a feature, "Remind me later" resumes login at stage 2.
              if (!addToContactList) {
                startLogin(2);
              } else {
                addToContactList = false;
                currentScreen = 10;
              }
            } else if (currentForm.getItemLabel(currentForm.selected).equals("Forgot Details")) {
              currentScreen = 14;
            } else if (currentForm.getItemLabel(currentForm.selected).equals("Credit Card")) {
              currentScreen = 29;
            } else if (currentForm.getItemLabel(currentForm.selected).equals("Voucher/Prepaid Card")) {
              currentScreen = 27;
            } else if (currentForm.getItemLabel(currentForm.selected).equals("Register")) {
              currentScreen = 30;
            } else if (!currentForm.getItemLabel(currentForm.selected).equals("Send Money")) {
              // validate the form fields and collect their values
              boolean inputError = false, shareMobileChecked = false;
              String semantic = null, password = null, mobilenumber = null, destination = null, origin = null, packagingType = null, packageExpiry = null, cvnVerification = null, contactName = null, roomName = null, grcontactName = null, description = null, msnUsername = null, receiptNumber = null, packageAmount = null, retainer = null, serverHost = null, driverPort = null, aliaser = null;
              // The loop stops at the first failing field, so only one error is reported, and
              // checkbox rows after it are not saved.
              for (int j = 0; j < currentForm.getItemCount(); j++) {
                String tempCaption = currentForm.getItemLabel(j);
                String tempText = currentForm.getItemText(j);
                // Null and empty text both count as missing.
                boolean itemTextValid = (tempText != null) && (tempText.length() > 0);

                // Row type 0 is plain text, 1 a password and 6 a checkbox; other types are not
                // read here.
                if (currentForm.getItemType(j) == 0) {
                  if ((tempCaption.equals("Username")) || (tempCaption.equals("Recipient username"))) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    semantic = tempText;
                    if (currentScreen == 15)
                      grcontactName = tempText;
                  } else if ((tempCaption.equals("Display Name")) || (tempCaption.equals("Name on Card")) || (tempCaption.equals("Your name"))) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    description = tempText;
                  } else if (tempCaption.equals("mig33 Username")) {
                    // Optional on the details form (9), required elsewhere.
                    if (itemTextValid) {
                      grcontactName = tempText;
                    } else if (currentScreen != 9) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                  } else if (tempCaption.equals(amountLabel)) {
                    if (itemTextValid) {
                      packageAmount = tempText;
                    } else if (currentScreen != 9) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                  } else if (tempCaption.equals("Receipt number")) {
                    if (itemTextValid) {
                      receiptNumber = tempText;
                    } else if (currentScreen != 9) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                  } else if (tempCaption.equals("MSN Username")) {
                    if (itemTextValid) {
                      msnUsername = tempText;
                    }
                  } else if (tempCaption.equals("AIM Username")) {
                    if (itemTextValid) {
                      aliaser = tempText;
                    }
                  } else if (tempCaption.equals("Yahoo! ID")) {
                    if (itemTextValid) {
                      retainer = tempText;
                    }
                  } else if (tempCaption.equals("Password")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    password = tempText;
                  } else if (tempCaption.equals("Mobile Number")) {
                    if (itemTextValid) {
                      mobilenumber = tempText;
                    } else if (currentScreen != 9) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                  } else if (tempCaption.equals("Destination Number")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    destination = tempText;
                  } else if (tempCaption.equals("Origin Number")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    origin = tempText;
                  } else if (tempCaption.equals("Credit Card Number")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    packagingType = tempText;
                  } else if (tempCaption.equals("Expiry Date (MMYY)")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    packageExpiry = tempText;
                  } else if (tempCaption.equals("Verification N0. (CVN)")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    cvnVerification = tempText;
                  } else if (tempCaption.equals("New Password")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    contactName = tempText;
                  } else if ((tempCaption.equals("Room Name")) || (tempCaption.equals("New room name"))) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    roomName = tempText;
                  } else if (tempCaption.equals("Number")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    receiptNumber = tempText;
                  } else if (tempCaption.equals("Server")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    serverHost = tempText;
                  } else if (tempCaption.equals("Port")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    driverPort = tempText;
                  }

                } else if (currentForm.getItemType(j) == 1) {
                  // Password rows of type 1 are required on every form.
                  if (tempCaption.equals("Password")) {
                    if (!itemTextValid) {
                      inputError = true;
                      errorDialog.setText(tempCaption + " is required.");
                      break;
                    }
                    password = tempText;
                    if (currentScreen == 15) {
                      password = tempText.toString();
                    }
                  }
                } else if (currentForm.getItemType(j) == 6) {
                  // Checkbox rows are matched by their text; the terms row must be checked or the
                  // form fails.
                  if (tempText.equals("TC")) {
                    if (!currentForm.isItemChecked(j)) {
                      inputError = true;
                      errorDialog.setText("You must agree to the terms and conditions.");
                      break;
                    }
                  } else if (tempText.equals("Share Mobile")) {
                    shareMobileChecked = currentForm.isItemChecked(j);
                  } else if (tempText.equals("Save Password")) {
                    // Save Password is written immediately and mirrored into the settings menu.
                    writeSetting(1, (currentForm.isItemChecked(j) ? 1 : 0));
                    settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, (readSetting(1) == 1 ? "ON" : "OFF"), -1);
                  } else {
                    // The three network rows write settings 4, 5 and 7, and any other checkbox
                    // writes setting 6.
                    writeSetting(tempText.equals("MSN") ? 4 : tempText.equals("Yahoo!") ? 5 : tempText.equals("AIM") ? 7 : 6, (currentForm.isItemChecked(j) ? 1 : 0));
                    if (tempText.equals("Show offline contacts")) {
                      showOfflineContacts = currentForm.isItemChecked(j);
                    }
                  }
                }
              }
              // Only a form with no error reaches the send step; each case passes the collected
              // values to the server link.
              if (!inputError) {
                switch (currentScreen) {
                  case 4:
                    // The username and the share checkbox are kept in shared fields so Finish can
                    // send them after the group chooser.
                    phoneNumber = grcontactName;
                    addToContactList = shareMobileChecked;
                    if (showGroupChooser("Add to Group", uiState) > 1) {
                      uiState = 8;
                      repaint();
                      break;
                    }
                    showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");

                    serverLink.sendAddContact(null, null, grcontactName, null, null, null, groupChooser.getItemValue(0), shareMobileChecked);
                    break;
                  case 5:
                    showInfoScreen("Change Password", 0, "Changing password...");
                    this.serverLink.sendChangePassword(password, contactName);
                    break;
                  case 9:
                    showInfoScreen("Update Details", 0, "Processing...(www.chat-host.example)");
                    this.serverLink.sendContactUpdate(description, mobilenumber, grcontactName, msnUsername, retainer, aliaser, this.selectedContact.index, this.selectedContact.count);
                    break;
                  case 11:
                    showInfoScreen("Create Room", 0, "Processing...(www.chat-host.example)");
                    serverLink.sendCommandWithText((short) 705, roomName);
                    break;
                  case 13:
                    // Manual connection switches to the online state, stores host and port on
                    // GatewayConnection, then pings.
                    Main.state = Main.STATE_ONLINE;
                    GatewayConnection.gatewayHost = serverHost;
                    GatewayConnection.protocolVersion = driverPort;
                    showInfoScreen("Ping", 0, "Testing Connection...");
                    this.serverLink.sendCommand((short) 2);
                    break;
                  case 14:
                    showInfoScreen("Forgot Details", 0, "Requesting Info...");
                    this.serverLink.sendForgotDetails(mobilenumber);
                    break;
                  case 15:
                    showInfoScreen("Login", 0, "Connecting.....(www.chat-host.example)");
                    this.serverLink.sendLogin(grcontactName, password);
                    break;
                  case 17:
                    showInfoScreen("Make Call", 0, "Retrieving Info...");
                    serverLink.sendCallRequest(origin, destination, 1);
                    break;
                  case 22:
                    // Setup fields are added to imDetails with a trailing byte 0, creating the
                    // packet when none was fetched.
                    if (imDetails == null) {
                      imDetails = new Packet((short) 906);
                    }
                    if (protocol == 85) {
                      showInfoScreen("MSN Setup", uiState, "Processing...(www.chat-host.example)");
                      imDetails.addAttribute(new TypedValue(15, semantic));
                      imDetails.addAttribute(new TypedValue(16, password));
                      imDetails.addAttribute(new TypedValue(17, (byte) 0));
                    } else if (protocol == 86) {
                      showInfoScreen("Yahoo! Setup", uiState, "Processing...(www.chat-host.example)");
                      imDetails.addAttribute(new TypedValue(18, semantic));
                      imDetails.addAttribute(new TypedValue(19, password));
                      imDetails.addAttribute(new TypedValue(20, (byte) 0));
                    } else if (protocol == 87) {
                      showInfoScreen("AIM Setup", uiState, "Processing...(www.chat-host.example)");
                      imDetails.addAttribute(new TypedValue(21, semantic));
                      imDetails.addAttribute(new TypedValue(22, password));
                      imDetails.addAttribute(new TypedValue(23, (byte) 0));
                    }
                    serverLink.sendProfileDetails();
                    break;
                  case 23:
                    showInfoScreen("Invite Friend", 0, "Processing...(www.chat-host.example)");
                    this.serverLink.sendInvite(mobilenumber, description);
                    break;
                  case 27:
                    showInfoScreen("Voucher/Prepaid Card", 0, "Processing...(www.chat-host.example)");
                    this.serverLink.sendPaymentDetails(5, null, null, null, null, null, null, receiptNumber);
                    break;
                  case 29:
                    String tempAmt = "";
                    // The selected row sets the amount in cents, for example "Recharge AUD$20"
                    // gives "2000".
                    if (currentForm.getItemLabel(currentForm.selected).equals("Recharge AUD$10"))
                      tempAmt = "1000";
                    else if (currentForm.getItemLabel(currentForm.selected).equals("Recharge AUD$20"))
                      tempAmt = "2000";
                    else if (currentForm.getItemLabel(currentForm.selected).equals("Recharge AUD$50")) {
                      tempAmt = "5000";
                    }
                    // Second pass after confirmation: clears the ticket and sends the payment.
                    if (pendingAction == 45) {
                      pendingAction = 0;
                      showInfoScreen("Recharge", 0, "Processing...(www.chat-host.example)");
                      this.serverLink.sendPaymentDetails(3, packagingType, packageExpiry, tempAmt, cvnVerification,
                          description, null, null);
                      break;
                    }
                    // First pass asks for confirmation; "2000" shows as AUD$20 because the text
                    // divides by 100.
                    pendingAction = 45;
                    this.confirmDialog = new ScrollMenu(this, 22, "Confirm", 0);
                    this.confirmDialog.wrapText("You are about to recharge AUD$" + Integer.parseInt(tempAmt) / 100
                        + " through credit card.");
                    uiState = 22;
                    break;
                  case 30:
                    showInfoScreen("Registration", 0, "Registering User...");
                    serverLink.sendRegister(semantic, password, mobilenumber);
                    break;
                  case 34:
                    this.activeScreen = null;
                    roomFilter = roomName;
                    showInfoScreen("Search Room", 0, "Retrieving Info...");
                    serverLink.sendRoomListRequest(roomName, -1, null);
                    break;
                  case 38:
                    // Transfers also take two passes: mode 1 asks the server for confirmation
                    // under ticket 46, then mode 2 sends; an amount of 5 is sent as 500.
                    if (pendingAction == 46) {
                      showInfoScreen("Transfer credit", 0, "Transfering credit...");
                      this.serverLink.sendCreditTransfer(semantic, Integer.parseInt(packageAmount) * 100, 2);
                      break;
                    }
                    pendingAction = 46;
                    showInfoScreen("Transfer credit", 0, "Acquiring confirmation...");
                    this.serverLink.sendCreditTransfer(semantic, Integer.parseInt(packageAmount) * 100, 1);
                    break;
                  case 40:
                    showInfoScreen("Resend Code", 0, "Processing...(www.chat-host.example)");
                    serverLink.sendCommandWithText((short) 205, mobilenumber);
                    break;
                }
              } else {
                // Failed validation shows the error dialog prepared above.
                uiState = 21;
              }
            } else {
              // "Send Money" is handled as a help request.
              showInfoScreen("Recharge", 0, "Retrieving help...");
              serverLink.sendHelpRequest(16);
            }
          }
          repaint();
          return;
        // Contact request: Allow reads the two checkboxes, then either opens the group chooser or
        // accepts with item 0's group; Reject sends the first request's text.
        case 8:
          if (this.popupForm.getItemLabel(this.popupForm.selected).equals("Allow")) {
            addToContactList = true;
            shareMobile = true;
            // Both flags start true and are cleared by an unchecked box.
            for (i = 0; i < this.popupForm.getItemCount(); i++) {
              if (this.popupForm.getItemType(i) == 6) {
                if (this.popupForm.getItemText(i).equals("Add to Contact List")) {
                  if (!this.popupForm.isItemChecked(i)) {
                    addToContactList = false;
                  }
                } else if (this.popupForm.getItemText(i).equals("Share Mobile") && !this.popupForm.isItemChecked(i)) {
                  shareMobile = false;
                }
              }
            }
            // The chooser result is sent by Finish on screen 8.
            if (showGroupChooser("Add to Group", uiState) > 1) {
              uiState = 8;
              this.screenManager.setCurrent(this);
              repaint();
              return;
            }
            showInfoScreen("Accept Contact", 0, "Processing...(www.chat-host.example)");
            this.serverLink.sendAcceptContactRequest(this.contactRequests.firstElement().toString(), addToContactList,
                shareMobile, groupChooser.getItemValue(0));
            return;
          }
          if (this.popupForm.getItemLabel(this.popupForm.selected).equals("Reject")) {
            showInfoScreen("Contact Request", 0, "Processing...(www.chat-host.example)");
            serverLink.sendCommandWithText((short) 414, this.contactRequests.firstElement().toString());
            return;
          }
          break;
        // The account form routes "Recharge" to 25 and any other row to 38.
        case 20:
          currentScreen = currentForm.getItemLabel(currentForm.selected).equals("Recharge") ? 25 : 38;
          repaint();
          return;
        // Connection choice: Manual opens the host form; HTTP sets and stores the idle state;
        // other choices set online without storing, then ping.
        case 42:
          if (currentForm.getItemLabel(currentForm.selected).equals("Manual")) {
            currentScreen = 13;
            repaint();
            return;
          }
          if (currentForm.getItemLabel(currentForm.selected).equals("HTTP")) {
            Main.state = Main.STATE_IDLE;
            writeSetting(10, Main.state);
          } else {
            Main.state = Main.STATE_ONLINE;
          }
          showInfoScreen("Connection", 0, "Connecting to Server...");
          this.serverLink.sendCommand((short) 2);
          return;
        // Welcome form: Login or Registration; other rows only repaint.
        case 43:
          if (currentForm.getItemLabel(currentForm.selected).equals("Login")) {
            currentScreen = 15;
          } else if (currentForm.getItemLabel(currentForm.selected).equals("Registration")) {
            currentScreen = 30;
          }
          repaint();
          return;
        default:
          return;
      }
    } else if (c == finishCommand) {
      // Finish comes from the group chooser and sends the pending add, move or accept with the
      // chosen group's value.
      if (currentScreen == 3) {
        if (this.currentForm.getItemLabel(this.currentForm.selected).equals("Mobile Number")) {
          showInfoScreen("Add Contact", 8, "Processing...(www.chat-host.example)");
          this.serverLink.sendAddContact(inputBox.getString(), phoneNumber, null, null, null, null, groupChooser.getItemValue(groupChooser.selected), false);
        }
      } else if (currentScreen == 10) {
        // Moving uses the contact saved when "Move to Group" was chosen.
        showInfoScreen("Move to Group", 8, "Processing...(www.chat-host.example)");
        this.serverLink.sendMoveContact(this.selectedContact.index, groupChooser.getItemValue(groupChooser.selected));
      } else if (currentScreen == 4) {
        showInfoScreen("Add Contact", 0, "Processing...(www.chat-host.example)");
        this.serverLink.sendAddContact(null, null, phoneNumber, null, null, null, groupChooser.getItemValue(groupChooser.selected), addToContactList);
      } else if (currentScreen == 8) {
        // Accepting uses the flags collected from the request popup.
        showInfoScreen("Accept Contact", 0, "Processing...(www.chat-host.example)");
        this.serverLink.sendAcceptContactRequest(this.contactRequests.firstElement().toString(), addToContactList, shareMobile, groupChooser.getItemValue(groupChooser.selected));
      }
    } else if (c == editCommand) {
      // 50 is the default input ticket; username fields entered under it are lowercased. On forms
      // 4, 9, 15, 22 and 30, checkboxes toggle in place, and rows other than text, password or
      // checkbox do nothing.
      pendingAction = 50;
      switch (currentScreen) {
        case 4:
        case 9:
        case 15:
        case 22:
        case 30:
          if ((currentForm.getItemType(currentForm.selected) != 0) && (currentForm.getItemType(currentForm.selected) != 1)) {
            if (currentForm.getItemType(currentForm.selected) == 6) {
              currentForm.setItemChecked(currentForm.selected, !currentForm.isItemChecked(currentForm.selected));
              repaint();
              return;
            }
            break;
          }
          // These forms get their own tickets so Continue stores the text into the form row.
          if (currentScreen == 9)
            pendingAction = 11;
          else if (currentScreen == 15)
            pendingAction = 9;
          else if (currentScreen == 22) {
            pendingAction = 25;
          }
          // Mobile and password rows get matching text box constraints.
          showTextInput(this.currentForm.getItemLabel(this.currentForm.selected),
              this.currentForm.getItemText(this.currentForm.selected) != null ? this.currentForm.getItemText(
                  this.currentForm.selected) : "", 320,
              this.currentForm.getItemLabel(this.currentForm.selected).equals("Mobile Number") ? TextField.PHONENUMBER
                  : this.currentForm.getItemLabel(this.currentForm.selected).equals("Password") ? TextField.PASSWORD : TextField.ANY);
          return;
        // The request popup only toggles checkboxes.
        case 8:
          this.popupForm.setItemChecked(this.popupForm.selected, !this.popupForm.isItemChecked(this.popupForm.selected));

          repaint();
          return;
        // Other forms use ticket 27, overridden per screen along with numeric or phone
        // constraints.
        default:
          pendingAction = 27;
          int constraints = TextField.ANY;
          if (currentScreen == 23) {
            if (this.currentForm.getItemLabel(this.currentForm.selected).equals("Mobile Number")) {
              constraints = TextField.PHONENUMBER;
            }
          } else if (currentScreen == 17) {
            pendingAction = 6;
            constraints = TextField.PHONENUMBER;
          } else if (currentScreen == 29) {
            if (!this.currentForm.getItemLabel(this.currentForm.selected).equals("Name on Card")
                && !this.currentForm.getItemLabel(this.currentForm.selected).equals("Credit Card Number")) {
              constraints = TextField.NUMERIC;
            }
          } else if (currentScreen == 40) {
            pendingAction = 15;
            constraints = TextField.PHONENUMBER;
          } else if (currentScreen == 14) {
            pendingAction = 24;
            constraints = TextField.PHONENUMBER;
          } else if (currentScreen == 38 ? !this.currentForm.getItemLabel(this.currentForm.selected).equals("Recipient username")
              : (currentScreen == 13 && this.currentForm.getItemLabel(this.currentForm.selected).equals("Port"))) {
            // Numeric input on the transfer form except the recipient row, and on the host form's
            // port row.
            constraints = TextField.NUMERIC;
          }
          showTextInput(
              this.currentForm.getItemLabel(this.currentForm.selected),
              this.currentForm.getItemText(this.currentForm.selected) != null ? this.currentForm.getItemText(
                  this.currentForm.selected) : "",
              320,
              constraints);
          return;
      }
    } else if (c == exitCommand) {
      // On login or connection forms Exit quits the MIDlet; elsewhere it logs out first.
      if ((currentScreen == 15) || (currentScreen == 42))
        this.midlet.exit();
      else {
        showInfoScreen("Logout", 0, "Logging Out...");
        this.serverLink.sendCommand((short) 300);
      }
    }
  }

  /**
   * Each prompt is a fresh TextBox with Continue and Back; making Continue the left command lets
   * FIRE confirm it.
   */
  private void showTextInput (String title, String text, int size, int constraints) {
    inputBox = new TextBox(title, text, size, constraints);
    inputBox.setCommandListener(this);
    inputBox.removeCommand(editCommand);
    inputBox.removeCommand(finishCommand);
    inputBox.removeCommand(sendCommand);
    inputBox.addCommand(continueCommand);
    inputBox.addCommand(backCommand);
    this.screenManager.setCurrent(inputBox);
    leftCommand = continueCommand;
  }

  /**
   * Up and Down move the popup selection when one is open, otherwise scroll or select in the
   * current screen; FIRE replays leftCommand.
   */
  public final void handleKey (int keyCode) {
    switch (getGameAction(keyCode)) {
      case UP:
        // Popups take the keys first, so the screen underneath does not move.
        if (uiState > 0) {
          this.getActiveMenu().moveUp();
        } else {
          switch (currentScreen) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 35:
            case 36:
            case 37:
            case 39:
              popupForm.scrollUp();
              repaint();
              return;
            case 6:
              // Chat scrolling repaints only the content area, and only when the entry reports it
              // moved.
              if (contactPanel.getEntry(contactPanel.selected).scrollUp()) {
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
              }
              return;
            case 10:
              contactTree.selectPreviousItem();
              // List navigation also repaints only below the header.
              repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
              return;
            default:
              if (currentScreen == 8) {
                popupForm.selectPrevious();
              } else {
                this.currentForm.selectPrevious();
              }
              repaint();
              return;
          }
        }
        break;

      case DOWN:

        if ((uiState > 0)) {
          getActiveMenu().moveDown();
        } else {
          switch (currentScreen) {
            case 6:
              if (contactPanel.getEntry(contactPanel.selected).scrollDown()) {
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
              }
              return;
            case 10:
              contactTree.selectNextItem();
              repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
              return;
            case 1:
            case 12:
            case 18:
            case 26:
            case 35:
            case 36:
            case 37:
            case 39:
              popupForm.scrollDown();
              repaint();
              return;
            default:
              if (currentScreen == 8) {
                popupForm.selectNext();
              } else {
                currentForm.selectNext();
              }
              repaint();
              return;
          }
        }
        break;

      case LEFT:
        // Left and right switch entries only on the list or chat view without a popup.
        if ((uiState != 0) || ((currentScreen != 10) && (currentScreen != 6))) return;
        contactPanel.moveSelection(1);
        break;
      case RIGHT:
        if ((uiState != 0) || ((currentScreen != 10) && (currentScreen != 6))) return;
        contactPanel.moveSelection(2);
        break;
      // FIRE (game action 8) on the list opens the menu for the selected item and immediately
      // selects its highlighted entry; elsewhere it replays leftCommand.
      case 8:
        if ((currentScreen == 10) && (uiState == 0)) {
          if (ContactList2.getItem(ContactList2.getSelected()).state == 3) {
            uiState = 10;
            mainMenu.reset();
          } else if (ContactList2.getItem(ContactList2.getSelected()).state == 1) {
            uiState = 1;
            contactMenu.reset();
          } else if (ContactList2.getItem(ContactList2.getSelected()).state == 0) {
            uiState = 2;
            groupMenu.reset();
          }
          commandAction(menuCommand, this);
          commandAction(selectCommand, this);
        } else {
          if (leftCommand != null) commandAction(leftCommand, this);
        }
        return;
      default:
        // Number keys page on the list: 3 up, 9 down, 1 first, 7 last.
        if ((uiState == 0) && (currentScreen == 10)) {
          if (keyCode == 51) {
            contactTree.pageUp();
          }
          else if (keyCode == Canvas.KEY_NUM9) {
            contactTree.pageDown();
          }
          else if (keyCode == Canvas.KEY_NUM1) {
            contactTree.selectFirst();
          }
          else if (keyCode == Canvas.KEY_NUM7) {
            contactTree.selectLast();
          }
        } else {
          return;
        }
        break;
    }
    // Cases that break rather than return fall through to a full repaint.
    repaint();
  }

  /**
   * Maps uiState to its popup: fixed menus and the four dialogs by value, 0 to null, and every
   * other state to activeScreen.
   */
  private ScrollMenu getActiveMenu () {
    if (uiState == 0) {
      return null;
    } else if (uiState == 3) {
      return this.settingsMenu;
    } else if (uiState == 1) {
      return this.contactMenu;
    } else if (uiState == 2) {
      return this.groupMenu;
    } else if (uiState == 8) {
      return this.groupChooser;
    } else if (uiState == 10) {
      return this.mainMenu;
    } else if (uiState == 21) {
      return this.errorDialog;
    } else if (uiState == 20) {
      return this.pendingDialog;
    } else if (uiState == 22) {
      return this.confirmDialog;
    } else if (uiState == 23) {
      return this.infoDialog;
    } else
      return this.activeScreen;
  }

  /**
   * Draws four rows of widths 2, 4, 6 and 8 px, each starting one pixel further left, forming an
   * upward point.
   */
  public static void drawUpArrow (Graphics g, int idx, int idy) {
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(idx, idy, idx + 1 + (i * 2), idy);
      idx--;
      idy++;
    }
  }

  /**
   * Mirror of the up arrow: rows of 8, 6, 4 and 2 px, each starting one pixel further right.
   */
  public static void drawDownArrow (Graphics g, int idx, int idy) {
    g.setColor(0, 0, 0);
    for (int i = 3; i >= 0; i--) {
      g.drawLine(idx, idy, idx + 1 + (i * 2), idy);
      idx++;
      idy++;
    }
  }

  /**
   * Never ends; it blinks while animating and otherwise waits on this canvas, waking on
   * beginBusy's notify or after 30 s.
   */
  public final void run () {
    while (true) {
      if (animating) {
        blinkState = !blinkState;
        // Only the header strip is repainted per blink.
        repaint(0, 0, screenWidth, headerHeight);
        try {
          Thread.sleep(750);
        } catch (Exception ex) {
        }
      } else
        synchronized (this) {
          try {
            this.wait(30000);
          } catch (Exception ex) {
          }
        }
    }
  }

  /**
   * Resets the static session state to its initial values so a new session starts clean; the icon
   * cache is replaced, so tiles are cut again.
   */
  public static void cleanup() {
    borderWidth = 2;
    amountLabel = "Amount (AUD$)";
    imageCache = new Hashtable();
    addToContactList = authenticated = msnAutoLogin = shareMobile = showOfflineContacts = yahooAutoLogin = aimAutoLogin = false;
    connectionTypeSelected = msnEnabled = yahooEnabled = aimEnabled = false;
    announcement = pendingMessage = pendingTitle = pendingBody = originNumber = null;
    phoneNumber = secondaryNumber = lastStatus = "";
    pendingAction = currentScreen = 0;
    // kept: headerHeight, screenHeight, screenWidth, contentHeight, measureGraphics (from the screen; the views read them)
  }
}
