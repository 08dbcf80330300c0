package bkii.chat;

import alerts.BaseCanvas;
import alerts.DisplayManager;
import alerts.RecordStoreHelper;
import bkii.chat.com.projectgoth.Roshan.Main;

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
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MessengerScreen extends BaseCanvas implements Runnable, CommandListener {

    public Vector pendingRequests = new Vector();
    private Main midlet;
    private ContactList contactList = null;
    private ContactList2 contactView = null;
    public FormScreen currentForm = null;
    public FormScreen popupForm = null;
    public Contact selectedGroup;
    public Contact selectedContact;
    public Vector chatRooms = new Vector();
    public int busyCount = 0;
    public boolean blinking = false;
    public int imNetwork = 1;
    public static String originNumber;
    public static boolean authenticated;
    public static boolean msnChatEnabled = false;
    public static boolean yahooChatEnabled = false;
    public static boolean aimChatEnabled = false;
    public static boolean msnDefault = false;
    public static boolean yahooDefault = false;
    public static boolean aimDefault = false;
    public static boolean showOffline = false;
    public static String announcement = null;
    public static String infoMessage = null;
    public static String pendingNotice = null;
    public static String pendingTitle = null;
    public int roomPage = 1;
    private String roomSearch;
    public int loginStage = 0;
    private Thread worker;
    private static Hashtable iconCache = new Hashtable();
    public boolean cursorVisible = false;
    public int subState = 0;
    public static int inputMode = 0;
    private TextBox inputBox;
    public DisplayManager display;
    private static int margin = 2;
    public static String pendingText = "";
    public static String secondaryText = "";
    private static boolean needsAuthFlag = false;
    private static boolean shareMobileFlag = false;
    public static int screenId;
    public static String unusedText = "";
    public Packet imDetails = null;
    public static boolean connectionTypeChosen = false;
    // menu commands
    private Command cmdClose;
    private Command cmdMenu;
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdContinue;
    private Command cmdSend;
    private Command cmdEdit;
    private Command cmdFinish;
    private Command cmdExit;
    private Command cmdCurrent;
    private Command cmdUnblock;
    private Command cmdBlank;
    // dialogs
    private ScrollableMenu contactMenu;
    private ScrollableMenu groupMenu;
    private ScrollableMenu settingsMenu;
    private ScrollableMenu groupChoiceList;
    private ScrollableMenu mainMenu;
    public ScrollableMenu confirmDialog;
    public ScrollableMenu activeList;
    public ScrollableMenu progressDialog = null;
    public ScrollableMenu errorDialog = null;
    private ScrollableMenu infoDialog = null;
    public static String amountLabel = "Amount (AUD$)";
    // network client
    private LoginSettings netClient;
    // screen metrics
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight;
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public int fontHeight = 0;

    public static int fontHeight(Graphics graphics) {
        if (graphics.getFont().getBaselinePosition() <= 4) {
            return graphics.getFont().getHeight();
        } else {
            return graphics.getFont().getBaselinePosition();
        }
    }

    public MessengerScreen(Main midlet) {

        // set globals
        this.midlet = midlet;
        MessengerScreen.screenWidth = getWidth();
        MessengerScreen.screenHeight = getHeight();

        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        fontHeight = fontHeight(measureGraphics);
        headerHeight = fontHeight + 4;
        contentHeight = (screenHeight - headerHeight);

        contactView = new ContactList2(this);
        contactList = new ContactList(this, contactView);

        // create menu commands for both forms and popup menus
        cmdSend = new Command("Send", Command.SCREEN, 1);
        cmdMenu = new Command("Menu", Command.SCREEN, 1);
        cmdSelect = new Command("Select", Command.SCREEN, 1);
        cmdEdit = new Command("Edit", Command.SCREEN, 1);
        cmdContinue = new Command("Continue", Command.SCREEN, 1);
        cmdFinish = new Command("Finish", Command.SCREEN, 1);
        cmdUnblock = new Command("Unblock", Command.SCREEN, 1);
        cmdBlank = new Command(" ", Command.SCREEN, 1);
        cmdWrite = new Command("Write", Command.BACK, 1);
        cmdClose = new Command("Close", Command.BACK, 1);
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdExit = new Command("Exit", Command.BACK, 1);
        setCommandListener(this);

        // load other resources
        display = DisplayManager.create(this.midlet);
        try {
            iconCache.put(new Integer(40), RecordStoreHelper.loadImage("/k.png", -0x18, 0));
        } catch (Exception e) {
        }

        // create menu objects
        contactMenu = new ScrollableMenu(this, 1, "Menu", 0);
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

        groupMenu = new ScrollableMenu(this, 2, "Menu", 0);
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

        mainMenu = new ScrollableMenu(this, 10, "Menu", 0);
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

        settingsMenu = new ScrollableMenu(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // create network client
        netClient = new LoginSettings(this, this.midlet, contactView, contactList);
        netClient.start();

        // go to login screen if credentials are stored, else to the start screen
        if (LoginSettings.loadCredentials()) {
            currentForm = new FormScreen(this, "mig33", 15, null);
            currentForm.setCredentials(LoginSettings.credentials[0], readSetting(1) == 0 ? null : LoginSettings.credentials[1]);
            screenId = 15;
        } else {
            currentForm = new FormScreen(this, "mig33", 42, null);
            screenId = 42;
        }

        worker = new Thread(this);
        worker.start();

    }

    public static Image loadIcon(int index) {
        // retrieve icon for user list
        if (index < 0 || index > 40) {
            return null;
        }
        if (index != 40 && iconCache.get(new Integer(index)) == null) {
            // icons are 12x12 cells cut from the icon sheet
            final int row = index / 5;
            final int column = index % 5;
            Image bitmap = null;
            int y = row * 12;
            int x = column * 12;
            try {
                bitmap = RecordStoreHelper.loadImage("/j.png", -0x18, 0);
            } catch (Exception e) {
            }
            Image icon = Image.createImage(12, 12);
            icon.getGraphics().drawImage(bitmap, -y, -x, 0x14);
            iconCache.put(new Integer(index), icon);
        }
        return (Image) iconCache.get(new Integer(index));
    }

    public final void beginBusy() {
        synchronized (this) {
            this.busyCount++;
            this.blinking = true;
            try {
                this.notify();
            } catch (Exception e) {
            }
        }
    }

    public final void endBusy() {
        synchronized (this) {
            this.busyCount--;
            if (this.busyCount <= 0) {
                this.blinking = false;
            }
        }
    }

    private String protocolName() {
        if (imNetwork == 85) {
            return "MSN";
        }
        if (imNetwork == 86) {
            return "Yahoo!";
        }
        if (imNetwork == 87) {
            return "AIM";
        }
        return null;
    }

    // inherited from Canvas
    public final void paint(Graphics g) {

        FormScreen currentScreen = null;

        // check for popup dialog
        if (!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
            synchronized (pendingRequests) {
                popupForm = new FormScreen(this, "Contact Request", 8, pendingRequests.elementAt(0).toString());
                screenId = 8;
                subState = 0;
            }
        } else if (infoMessage != null && display.getCurrent() != inputBox) {
            showDialog(infoMessage, 43, "Info", 0, screenId, 20);
            infoMessage = null;
        }

        if (screenId != 10 && screenId != 6) {

            if (currentForm == null || currentForm.type != screenId) {
                switch (screenId) {
                    case 3:
                        this.currentForm = new FormScreen(this, "Add Contact", screenId, null);
                        break;
                    case 4:
                        this.currentForm = new FormScreen(this, "Add mig33 contact", screenId, null);
                        break;
                    case 15:
                        this.currentForm = new FormScreen(this, "Login", screenId, null);
                        LoginSettings.loadCredentials();
                        this.currentForm.setCredentials(LoginSettings.credentials[0], readSetting(1) == 1 ? LoginSettings.credentials[1] : null);
                        break;
                    case 20:
                        this.currentForm = new FormScreen(this, "My Account", screenId, null);
                        break;
                    case 25:
                        this.currentForm = new FormScreen(this, "Recharge", screenId, null);
                        break;
                    case 27:
                        this.currentForm = new FormScreen(this, "Voucher/Prepaid Card", screenId, null);
                        break;
                    case 29:
                        this.currentForm = new FormScreen(this, "Credit Card", screenId, null);
                        break;
                    case 30:
                        this.currentForm = new FormScreen(this, "Registration", screenId, null);
                        break;
                    case 9:
                        this.currentForm = new FormScreen(this, "Contact Details", screenId, null);
                        break;
                    case 5:
                        this.currentForm = new FormScreen(this, "Change Password", screenId, null);
                        break;
                    case 11:
                        this.currentForm = new FormScreen(this, "Create Room", screenId, null);
                        break;
                    case 17:
                        this.currentForm = new FormScreen(this, "Make Call", screenId, null);
                        break;
                    case 41:
                        this.currentForm = new FormScreen(this, "Authenticate Account", screenId, null);
                        break;
                    case 14:
                        this.currentForm = new FormScreen(this, "Forgot Details", screenId, null);
                        break;
                    case 34:
                        this.currentForm = new FormScreen(this, "Search Room", screenId, null);
                        break;
                    case 40:
                        this.currentForm = new FormScreen(this, "Resend Code", screenId, null);
                        break;
                    case 13:
                        this.currentForm = new FormScreen(this, "Connection Type", screenId, null);
                        break;
                    case 22:
                        this.currentForm = new FormScreen(this, this.imNetwork == 85 ? "MSN Setup" : this.imNetwork == 86 ? "Yahoo! Setup" : "AIM Setup", screenId, protocolName());
                        break;
                    case 23:
                        this.currentForm = new FormScreen(this, "Invite Friend", screenId, null);
                        break;
                    case 38:
                        this.currentForm = new FormScreen(this, "Transfer credit", screenId, null);
                        break;
                    case 42:
                        this.currentForm = new FormScreen(this, connectionTypeChosen ? "Connection Type" : "mig33", screenId, null);
                        break;
                    case 43:
                        this.currentForm = new FormScreen(this, "Welcome to mig33", screenId, null);
                        break;
                    default:
                        break;
                }
            }

            if (popupForm == null || popupForm.type != screenId) {
                if (screenId == 8) {
                    this.popupForm = new FormScreen(this, "Contact Request", screenId, " ");
                } else if (screenId == 1) {
                    this.popupForm = new FormScreen(this, "About mig33", screenId, null);
                }
            }

            switch (screenId) {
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
                    currentScreen = popupForm;
                    break;
                default:
                    currentScreen = currentForm;
                    break;
            }

            currentScreen.paint(g);

        } else {

            contactList.paint(g);

            // draw chat layout area
            g.setColor(142, 179, 231);
            g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);

            // draw chat background

            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(margin, headerHeight + margin, screenWidth - (2 * margin), contentHeight - (2 * margin));

            // setup clip
            g.setClip(margin, headerHeight + margin, screenWidth - (2 * margin), contentHeight - (2 * margin));

            // draw layout content
            if (contactList.selected == -1) {
                contactView.paint(g);
            } else {
                contactList.itemAt(contactList.selected).paint(g);
            }

            // draw border
            g.setColor(51, 85, 153);
            g.drawLine(margin, headerHeight + contentHeight - margin, margin, headerHeight + margin);
            g.drawLine(margin, headerHeight + margin, screenWidth - margin, headerHeight + margin);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - margin, headerHeight + margin, screenWidth - margin, headerHeight + contentHeight - margin);
            g.drawLine(screenWidth - margin, headerHeight + contentHeight - margin, margin, headerHeight + contentHeight - margin);
        }

        ScrollableMenu activePopup;

        // if there is a popup dialog active, draw it with a shadow
        g.setColor(160, 160, 160);
        if ((activePopup = activeDialog()) != null) {
            g.fillRect(((screenWidth - activePopup.width) / 2) + 3, ((contentHeight - activePopup.height) / 2) + headerHeight + 3, activePopup.width, activePopup.height);
            g.setClip((screenWidth - activePopup.width) / 2, ((contentHeight - activePopup.height) / 2) + headerHeight, activePopup.width, activePopup.height);
            activePopup.paint(g);
        }

        removeCommand(cmdSelect);
        removeCommand(cmdMenu);
        removeCommand(cmdWrite);
        removeCommand(cmdClose);
        removeCommand(cmdFinish);
        removeCommand(cmdEdit);
        removeCommand(cmdContinue);
        removeCommand(cmdExit);
        removeCommand(cmdBack);
        removeCommand(cmdUnblock);
        removeCommand(cmdBlank);

        if (subState > 0) {
            switch (subState) {
                case 8:
                    addCommand(cmdFinish);
                    cmdCurrent = cmdFinish;
                    break;
                case 20:
                    addCommand(cmdContinue);
                    cmdCurrent = cmdContinue;
                    return;
                case 21:
                case 23:
                case 33:
                    // create empty command for selecting
                    addCommand(cmdBlank);
                    addCommand(cmdBack);
                    cmdCurrent = cmdBack;
                    break;
                case 22:
                    addCommand(cmdContinue);
                    cmdCurrent = cmdContinue;
                    break;
                case 34:
                    addCommand(cmdUnblock);
                    cmdCurrent = cmdUnblock;
                    break;
                default:
                    addCommand(cmdSelect);
                    cmdCurrent = cmdSelect;
                    break;
            }
            addCommand(cmdBack);
        } else {
            switch (screenId) {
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
                    // check if current item is button
                    if (currentForm.getItemType(currentForm.focusIndex) == 5) {
                        addCommand(cmdContinue);
                        cmdCurrent = cmdContinue;
                    } else {
                        addCommand(cmdEdit);
                        cmdCurrent = cmdEdit;
                    }
                    if (screenId != 41 && screenId != 15 && screenId != 42) {
                        addCommand(cmdBack);
                    }
                    if (screenId == 15 || screenId == 42 && currentForm.title.equals("mig33")) {
                        addCommand(cmdExit);
                    } else if (screenId == 42 && currentForm.title.equals("Connection Type")) {
                        addCommand(cmdBack);
                    }
                    break;
                case 6:
                    addCommand(cmdMenu);
                    addCommand(cmdWrite);
                    cmdCurrent = cmdWrite;
                    break;
                case 10:
                    addCommand(cmdMenu);
                    cmdCurrent = cmdMenu;
                    break;
                case 1:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 39:
                    // create empty command for selecting
                    addCommand(cmdBlank);
                    addCommand(cmdClose);
                    cmdCurrent = cmdClose;
                    break;
                case 8:
                    if (popupForm.getItemType(popupForm.focusIndex) == 5) {
                        addCommand(cmdContinue);
                        cmdCurrent = cmdContinue;
                    } else {
                        addCommand(cmdEdit);
                        cmdCurrent = cmdEdit;
                    }
                    addCommand(cmdBack);
                    break;
                default:
                    break;
            }
        }

    }

    public static int readSetting(int setting) {
        RecordStore rs = null;
        int value = 1;
        try {
            switch (setting) {
                case 1:
                    rs = RecordStoreHelper.openStore("Save Password", true, -24, 0);
                    break;
                case 2:
                    rs = RecordStoreHelper.openStore("Sound", true, -24, 0);
                    break;
                case 4:
                    rs = RecordStoreHelper.openStore("MSN", true, -24, 0);
                    break;
                case 5:
                    rs = RecordStoreHelper.openStore("Yahoo!", true, -24, 0);
                    break;
                case 6:
                    rs = RecordStoreHelper.openStore("Show offline contacts", true, -24, 0);
                    break;
                case 7:
                    rs = RecordStoreHelper.openStore("AIM", true, -24, 0);
                    break;
                case 10:
                    rs = RecordStoreHelper.openStore("TCP", true, -24, 0);
                    break;
            }
            if (rs.getNumRecords() == 0) {
                if (setting == 4) {
                    value = msnDefault ? 1 : 0;
                } else if (setting == 5) {
                    value = yahooDefault ? 1 : 0;
                } else if (setting == 6) {
                    value = 0;
                } else if (setting == 7) {
                    value = aimDefault ? 1 : 0;
                } else if (setting == 10) {
                    value = -1;
                    return value;
                }
                byte[] data = ("" + value).getBytes();
                rs.addRecord(data, 0, data.length);
            } else {
                value = Integer.parseInt(new String(rs.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return value;
    }

    public static void writeSetting(int setting, int value) {
        RecordStore rs = null;
        byte[] data;
        try {
            switch (setting) {
                case 1:
                    rs = RecordStoreHelper.openStore("Save Password", true, -24, 0);
                    break;
                case 2:
                    rs = RecordStoreHelper.openStore("Sound", true, -24, 0);
                    break;
                case 4:
                    rs = RecordStoreHelper.openStore("MSN", true, -24, 0);
                    break;
                case 5:
                    rs = RecordStoreHelper.openStore("Yahoo!", true, -24, 0);
                    break;
                case 6:
                    rs = RecordStoreHelper.openStore("Show offline contacts", true, -24, 0);
                    break;
                case 7:
                    rs = RecordStoreHelper.openStore("AIM", true, -24, 0);
                    break;
                case 10:
                    rs = RecordStoreHelper.openStore("TCP", true, -24, 0);
                    break;
            }
            data = ("" + value).getBytes();
            if (setting == 10 && rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    public static String readServerSetting(int setting) {
        RecordStore rs = null;
        String value;
        try {
            switch (setting) {
                case 1:
                    rs = RecordStoreHelper.openStore("Server", true, -24, 0);
                    break;
                case 2:
                    rs = RecordStoreHelper.openStore("Port", true, -24, 0);
                    break;
            }
            if (rs.getNumRecords() == 0) {
                value = null;
            } else {
                value = new String(rs.getRecord(1));
            }
        } catch (Exception e) {
            value = null;
        } finally {
            closeStore(rs);
        }
        return value;
    }

    public static void writeServerSetting(int setting, String value) {
        RecordStore rs = null;
        byte[] data;
        try {
            switch (setting) {
                case 1:
                    rs = RecordStoreHelper.openStore("Server", true, -24, 0);
                    break;
                case 2:
                    rs = RecordStoreHelper.openStore("Port", true, -24, 0);
                    break;
            }
            data = value.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void addFrequent(String name) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStoreHelper.openStore("frms", true, -24, 0);
            re = rs.enumerateRecords(null, null, false);
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                String room = new String(re.nextRecord());
                if (name.compareTo(room) == 0) {
                    return;
                }
            }
            // keep at most five rooms, dropping the oldest
            re.reset();
            if (rs.getNumRecords() >= 5) {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.addRecord(name.getBytes(), 0, name.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
    }

    private static String loadFrequentNames() {
        String names = "";
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStoreHelper.openStore("frms", false, -24, 0);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                names += ";" + new String(re.nextRecord());
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
        return names;
    }

    public final void showDialog(String message, int mode, String title, int style, int returnScreen, int dialogType) {
        inputMode = mode;
        screenId = returnScreen;

        ScrollableMenu dialog;
        if (dialogType == 20) {
            infoDialog = new ScrollableMenu(this, dialogType, title, style);
            dialog = infoDialog;
        } else {
            errorDialog = new ScrollableMenu(this, dialogType, title, style);
            dialog = errorDialog;
        }
        dialog.wrapText(message);

        // set state to show dialog
        subState = dialogType;
    }

    private synchronized void showProgress(String title, int style, String message) {
        subState = 23;
        progressDialog = new ScrollableMenu(this, 23, title, style);
        progressDialog.wrapText(message);
        display.setCurrent(this);
        progressDialog.start();
    }

    public final synchronized void showAccountMenu() {
        int status = 0;
        String protocolName = null;
        if (imNetwork == 85) {
            protocolName = "MSN";
            if (msnDefault) {
                status = 1;
            }
        } else if (imNetwork == 86) {
            protocolName = "Yahoo!";
            if (yahooDefault) {
                status = 1;
            }
        } else if (imNetwork == 87) {
            protocolName = "AIM";
            if (aimDefault) {
                status = 1;
            }
        }
        activeList = new ScrollableMenu(this, 24, protocolName, subState);
        activeList.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeList.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeList.addItem(-1, null, (byte) 1, null, -1);
        activeList.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeList.addItem(-1, "Remove IM", status != 0 ? (byte) 1 : (byte) 2, null, -1);
        subState = 24;
    }

    public final synchronized void advanceLogin(int stage) {
        if (stage == 0 && readSetting(10) == Main.stateOnline && Main.currentState == Main.stateReady) {
            // show info message
            showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
            return;
        }
        if (stage <= 1 && !authenticated) {
            screenId = 41;
            needsAuthFlag = false;
            return;
        }
        if (stage <= 2 && announcement != null) {
            showDialog(announcement, 14, "Announcement", 0, screenId, 20);
            return;
        }
        if (stage <= 3) {
            imNetwork = 85;
            loginStage = 0;
            subState = 0;
            if (readSetting(4) == 1 && !msnDefault) {
                screenId = 22;
                currentForm = null;
                imNetwork = 85;
                return;
            }
            if (readSetting(5) == 1 && !yahooDefault) {
                screenId = 22;
                currentForm = null;
                imNetwork = 86;
                return;
            }
            if (readSetting(7) == 1 && !aimDefault) {
                screenId = 22;
                currentForm = null;
                imNetwork = 87;
                return;
            }
            loginStage = 1;
            screenId = 10;
            imNetwork = 85;
            connectNetwork();
        }
    }

    public final synchronized void connectNetwork() {
        if (readSetting(4) == 1 && imNetwork == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            netClient.sendImCommand((short) 206, 2, 1, showOffline);
            return;
        }
        if (readSetting(5) == 1 && imNetwork <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            netClient.sendImCommand((short) 206, 4, 1, showOffline);
            return;
        }
        if (readSetting(7) == 1 && imNetwork <= 87) {
            showProgress("Connect", 0, "Connecting to AIM");
            netClient.sendImCommand((short) 206, 3, 1, showOffline);
            return;
        }
        loginStage = 4;
        screenId = 10;
        subState = 0;
    }

    public static String truncateText(String input, int maxWidth, Graphics g) {

        int width = g.getFont().stringWidth(input);

        if (width <= maxWidth) {
            return input;
        }

        int index = 1;
        width = g.getFont().stringWidth(input.substring(0, index));

        while (index < input.length() && width < maxWidth - g.getFont().stringWidth("...")) {
            width = g.getFont().stringWidth(input.substring(0, ++index));
        }

        return input.substring(0, index).concat("...");

    }

    public final void onPointer(int x, int y) {
        contactList.setPresence(x, y);
    }

    private void trimTrailingNull() {
        if (inputBox.getConstraints() == TextField.PHONENUMBER) {
            if (inputBox.getString().length() > 0 && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\u0000') {
                inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
            }
        }
    }

    private void showChatRooms() {
        roomPage = 1;
        activeList = new ScrollableMenu(this, 7, "Chat Rooms", 0);
        for (int j = 0; j < chatRooms.size(); j++) {
            Packet packet = (Packet) chatRooms.elementAt(j);
            activeList.addItem(0, packet.getStringField(1), (byte) 1, "(" + packet.getIntField(4) + "/" + packet.getIntField(3) + ")", -1);
        }
        activeList.addItem(-1, null, (byte) 1, null, -1);
        activeList.addItem(-1, "More Rooms", (byte) 1, null, 1);
        activeList.addItem(-1, "Search", (byte) 1, null, 2);
        activeList.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenId = 10;
        subState = 7;
    }

    private void showMyAccount() {
        subState = 26;
        activeList = new ScrollableMenu(this, 26, "My Account", 0);
        activeList.addItem(-1, "My Balance", (byte) 1, null, -1);
        activeList.addItem(-1, "Recharge", (byte) 1, null, -1);
        activeList.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    private int chooseGroup(String title, int style) {
        groupChoiceList = new ScrollableMenu(this, 8, title, style);
        Vector topLevelGroups = ContactList2.getGroups();
        for (int i = 0; i < topLevelGroups.size(); i++) {
            groupChoiceList.addItem(-1, ((Contact) topLevelGroups.elementAt(i)).nickname, (byte) 1, null, ((Contact) topLevelGroups.elementAt(i)).status);
        }
        return groupChoiceList.getItemCount();
    }

    private void showChatMenu() {
        ChatLayout chat = contactList.itemAt(contactList.selected);
        subState = 29;
        activeList = new ScrollableMenu(this, 29, "Menu", 0);
        if (chat.kind == 3) {
            activeList.addItem(-1, "List Users", (byte) 1, null, -1);
            activeList.addItem(-1, "Private Chat", (byte) 1, null, -1);
            activeList.addItem(-1, "Kick User", (byte) 1, null, -1);
            activeList.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (chat.kind == 2) {
            activeList.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            activeList.addItem(-1, "Invite User", (byte) 1, null, -1);
            activeList.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (chat.getId() == -1) {
                activeList.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (chat.getText() != null) {
                activeList.addItem(-1, "Invite User", (byte) 1, null, -1);
                activeList.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            activeList.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        display.setCurrent(this);
    }

    private void updateStateForContact() {
        switch (ContactList2.getItem(ContactList2.getSelectedIndex()).state) {
            case 0:
                subState = 2;
                break;
            case 1:
                subState = 1;
                break;
            case 3:
                subState = 10;
                break;
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable source) {

        if (RecordStoreHelper.handleCommand(this, command, source)) {
            return;
        }

        if (command == cmdBlank) {
            // empty command for selects
        } else if (command == cmdClose) {
            switch (screenId) {
                case 1:
                    screenId = 10;
                    subState = 3;
                    break;
                case 12:
                    screenId = 11;
                    break;
                case 18:
                    screenId = currentForm.type;
                    break;
                case 26:
                    screenId = 29;
                    break;
                case 28:
                    screenId = 27;
                    break;
                case 35:
                    screenId = 34;
                    break;
                case 36:
                    screenId = 30;
                    break;
                case 37:
                    screenId = 25;
                    break;
                case 39:
                    screenId = 38;
                    break;
                default:
                    break;
            }
            repaint();
        } else if (command == cmdMenu) {
            if (screenId == 6) {
                showChatMenu();
            } else if (screenId == 10) {
                Contact selected = ContactList2.getItem(ContactList2.getSelectedIndex());
                if (selected.state == 3) {
                    // draw main menu
                    subState = 10;
                    mainMenu.reset();
                } else if (selected.state == 0) {
                    // draw group menu
                    if (selected.depth == 0) {
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenu.setItem(0, -1, selected.enabled ? "Expand" : "Collapse", (byte) 1, null, -1);
                    }
                    subState = 2;
                    groupMenu.reset();
                } else if (selected.state == 1) {
                    // draw contact menu
                    contactMenu.setItem(0, -1, "Chat", selected.hasData() && selected.channel != 99 ? (byte) 1 : (byte) 2, null, -1);
                    subState = 1;
                    contactMenu.reset();
                }
            }
            repaint();
        } else if (command == cmdUnblock) {
            showProgress("Blocked Users", subState, "Unblocking " + activeList.getItemText(activeList.selected));
            netClient.sendBlockUser(activeList.getItemText(activeList.selected), false);
        } else if (command == cmdBack) {
            if (subState > 0) {
                switch (subState) {
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                        subState = 0;
                        break;
                    case 3:
                    case 9:
                    case 25:
                    case 26:
                    case 27:
                        updateStateForContact();
                        break;
                    case 7:
                        if (activeList.getItemCode(activeList.getItemCount() - 1) <= 3
                                && activeList.getItemCode(activeList.getItemCount() - 1) != -1) {
                            subState = 10;
                        } else {
                            showChatRooms();
                        }
                        break;
                    case 8:
                        subState = (groupChoiceList.style == -1 ? 0 : groupChoiceList.style);
                        break;
                    case 21:
                        if (errorDialog.style == -1) {
                            screenId = 15;
                            ContactList2.clear();
                            subState = 0;
                            break;
                        }
                        subState = errorDialog.style;
                        if (errorDialog.style == 7) {
                            showChatRooms();
                        } else if (errorDialog.style == 29) {
                            showChatMenu();
                        }
                        // a failed IM connection moves on to the next network
                        if (loginStage == 1) {
                            if (imNetwork == 85) {
                                imNetwork = 86;
                                writeSetting(4, 0);
                                connectNetwork();
                            } else if (imNetwork == 86) {
                                imNetwork = 87;
                                writeSetting(5, 0);
                                connectNetwork();
                            } else {
                                writeSetting(7, 0);
                                screenId = 10;
                                subState = 0;
                            }
                        }
                        break;
                    case 22:
                        if (inputMode == 45)
                            inputMode = 0;
                        if (confirmDialog.style == 24) {
                            showAccountMenu();
                        } else {
                            subState = confirmDialog.style;
                        }
                        break;
                    case 23:
                        subState = progressDialog.style;
                        netClient.cancelWait();
                        progressDialog.stop();
                        break;
                    case 24:
                        loginStage = 2;
                        activeList = new ScrollableMenu(this, 27, "IMs", 0);
                        activeList.addItem(-1, "MSN", (byte) 1, null, -1);
                        activeList.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        activeList.addItem(-1, "AIM", (byte) 1, null, -1);
                        subState = 27;
                        break;
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        showChatMenu();
                        break;
                    case 34:
                        subState = 3;
                        break;
                    default:
                        break;
                }
            } else if (display.getCurrent() == inputBox) {
                switch (inputMode) {
                    case 0:
                    case 1:
                        updateStateForContact();
                        break;
                    case 2:
                        inputMode = 1;
                        showTextInput("SMS Message:", pendingText != null ? pendingText : "", 160, 0);
                        return;
                    case 4:
                        screenId = 3;
                        break;
                    case 5:
                        inputMode = 4;
                        showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                        return;
                    case 6:
                        screenId = 17;
                        break;
                    case 10:
                        subState = 2;
                        break;
                    case 13:
                        screenId = 41;
                        break;
                    case 15:
                        screenId = 40;
                        break;
                    case 38:
                        showChatMenu();
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
            } else if (subState != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
                switch (screenId) {
                    case 3:
                    case 17:
                    case 23:
                        updateStateForContact();
                        screenId = 10;
                        break;
                    case 4:
                        screenId = contactList.selected == -1 ? 3 : 6;
                        break;
                    case 5:
                    case 20:
                    case 25:
                        screenId = 10;
                        showMyAccount();
                        break;
                    case 9:
                        if (contactList.selected != -1) {
                            showChatMenu();
                        } else {
                            updateStateForContact();
                            screenId = 10;
                        }
                        break;
                    case 11:
                    case 34:
                        showChatRooms();
                        break;
                    case 13:
                        screenId = 42;
                        break;
                    case 22:
                        // leaving IM setup during login skips that network
                        if (loginStage == 0) {
                            switch (imNetwork) {
                                case 85:
                                    writeSetting(4, 0);
                                    break;
                                case 86:
                                    writeSetting(5, 0);
                                    break;
                                case 87:
                                    writeSetting(7, 0);
                                    break;
                                default:
                                    break;
                            }
                            advanceLogin(3);
                        } else if (loginStage == 2) {
                            loginStage = 4;
                            screenId = 10;
                            showAccountMenu();
                        }
                        break;
                    case 27:
                    case 29:
                        screenId = 25;
                        break;
                    case 38:
                        screenId = 20;
                        break;
                    case 40:
                        screenId = 41;
                        break;
                    default:
                        break;
                }
            } else {
                screenId = 15;
                subState = 0;
            }
            repaint();
        } else if (command == cmdSelect) {

            ScrollableMenu menu = activeDialog();

            // header items cannot be selected
            if (!menu.isHeaderItem(menu.selected)) {

                String selected = menu.getItemText(menu.selected);
                if (subState == 7) {
                    if (activeList.getItemCode(activeList.selected) != -1) {
                        if (activeList.getItemCode(activeList.selected) == 1) {
                            roomSearch = null;
                            showProgress("Chat Rooms", 0, "Retrieving...(www.chatportal.example)");
                            netClient.sendRoomListRequest(null, -1, null);
                        } else if (activeList.getItemCode(activeList.selected) == 2) {
                            screenId = 34;
                            subState = 0;
                        } else if (activeList.getItemCode(activeList.selected) == 3) {
                            roomSearch = null;
                            screenId = 11;
                            subState = 0;
                        } else if (activeList.getItemCode(activeList.selected) == 4) {
                            showProgress("Chat Rooms", 0, "Retrieving...(www.chatportal.example)");
                            netClient.sendRoomListRequest(roomSearch != null ? roomSearch : null, ++roomPage, null);
                        } else if (activeList.getItemCode(activeList.selected) == 5) {
                            showProgress("Chat Rooms", 0, "Retrieving...(www.chatportal.example)");
                            netClient.sendRoomListRequest(roomSearch != null ? roomSearch : null, --roomPage, null);
                        }
                        repaint();
                        return;
                    }
                    addFrequent(activeList.getItemText(activeList.selected));
                    showProgress("Chat Rooms", 7, "Joining Chat Room...(www.chatportal.example)");
                    netClient.sendCommandWithText((short) 703, activeList.getItemText(activeList.selected));
                } else if (subState == 9) {
                    int presence = 1;
                    switch (activeList.getIconId(activeList.selected)) {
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
                    showProgress("Presence", 0, "Changing Presence...(www.chatportal.example)");
                    netClient.sendPresence(presence);
                } else if (subState == 25) {
                    if (activeList.getItemText(activeList.selected).equals("mig33 chat")) {
                        contactList.upsertContact(selectedContact, 1, 1);
                    } else if (activeList.getItemText(activeList.selected).equals("MSN chat")) {
                        contactList.upsertContact(selectedContact, 4, 1);
                    } else if (activeList.getItemText(activeList.selected).equals("Yahoo! chat")) {
                        contactList.upsertContact(selectedContact, 6, 1);
                    } else if (activeList.getItemText(activeList.selected).equals("AIM chat")) {
                        contactList.upsertContact(selectedContact, 5, 1);
                    }
                    repaint();
                } else if (subState == 27) {
                    if (activeList.getItemText(activeList.selected).equals("MSN")) {
                        imNetwork = 85;
                    } else if (activeList.getItemText(activeList.selected).equals("Yahoo!")) {
                        imNetwork = 86;
                    } else if (activeList.getItemText(activeList.selected).equals("AIM")) {
                        imNetwork = 87;
                    }
                    showAccountMenu();
                    repaint();
                } else if (subState == 29) {
                    if (activeList.getItemText(activeList.selected).equals("List Users")) {
                        inputMode = 40;
                        showProgress("List Users", subState, "Listing room users...(www.chatportal.example)");
                        netClient.sendCommandWithText((short) 707, contactList.itemAt(contactList.selected).sender);
                    } else if (activeList.getItemText(activeList.selected).equals("Invite User")) {
                        activeList = new ScrollableMenu(this, 32, "Invite User", 0);
                        synchronized (contactView) {
                            for (int i = 0; i <= contactView.cursorIndex; i++) {
                                if (ContactList2.getItem(i).state == 1 && ContactList2.getItem(i).email != null
                                        && ContactList2.getItem(i).type != 99
                                        && !ContactList2.getItem(i).email.equals(LoginSettings.credentials[0])) {
                                    activeList.addItem(-1, ContactList2.getItem(i).email, (byte) 1, null, -1);
                                }
                            }
                        }
                        if (activeList.getItemCount() == 0) {
                            showDialog("None of your contacts are online.", inputMode, "Warning", 29, screenId, 21);
                        } else {
                            subState = 32;
                        }
                    } else if (activeList.getItemText(activeList.selected).equals("Private Chat")) {
                        inputMode = 41;
                        showProgress("Private Chat", 29, "Retrieving...(www.chatportal.example)");
                        netClient.sendCommandWithText((short) 707, contactList.itemAt(contactList.selected).sender);
                    } else if (activeList.getItemText(activeList.selected).equals("Kick User")) {
                        inputMode = 39;
                        showProgress("Kick User", 29, "Retrieving...(www.chatportal.example)");
                        netClient.sendCommandWithText((short) 707, contactList.itemAt(contactList.selected).sender);
                    } else if (activeList.getItemText(activeList.selected).equals("Leave Room")) {
                        showProgress("Leave Room", 0, "Processing...(www.chatportal.example)");
                        netClient.sendCommandWithText((short) 704, contactList.itemAt(contactList.selected).sender);
                    } else if (activeList.getItemText(activeList.selected).equals("Add to Contact List")) {
                        if (contactList.itemAt(contactList.selected).getText() == null) {
                            inputMode = 42;
                            showProgress("Group Chat", 0, "Retrieving User list...");
                            netClient.sendCommandWithText((short) 754, contactList.itemAt(contactList.selected).sender);
                        } else {
                            currentForm = new FormScreen(this, "Add mig33 contact", 4, contactList.itemAt(contactList.selected).getText());
                            screenId = 4;
                            subState = 0;
                        }
                    } else if (activeList.getItemText(activeList.selected).equals("Block User")) {
                        inputMode = 35;
                        confirmDialog = new ScrollableMenu(this, 22, "Block User", subState);
                        confirmDialog.wrapText("Are you sure you would like to block " + contactList.itemAt(contactList.selected).getText() + " ?");
                        subState = 22;
                    } else if (activeList.getItemText(activeList.selected).equals("Close Chat")) {
                        if (contactList.itemAt(contactList.selected).kind == 2) {
                            // send leave room command
                            showProgress("Leave Room", 0, "Leaving Group Chat...");
                            netClient.sendCommandWithText((short) 753, contactList.itemAt(contactList.selected).sender);
                        } else {
                            contactList.removeSelected();
                            subState = 0;
                        }
                    }
                    repaint();
                } else if (subState == 30) {
                    showProgress("Kick User", 0, "Request Kick...");
                    netClient.sendRoomAction(activeList.getItemText(activeList.selected), contactList.itemAt(contactList.selected).sender);
                } else if (subState == 31) {
                    if (activeList.selected == 0) {
                        inputMode = 38;
                        showTextInput("Enter Username", "", 320, 0);
                        return;
                    }
                    Contact user = new Contact(activeList.getItemText(activeList.selected), 1, 1, 0);
                    user.setField(57, activeList.getItemText(activeList.selected));
                    contactList.upsertContact(user, 1, 1);
                    subState = 0;
                    repaint();
                } else if (subState == 32) {
                    showProgress("Invite User", subState, "Inviting user...(www.chatportal.example)");
                    netClient.sendGroupChatInvite(contactList.itemAt(contactList.selected).sender != null ? null
                            : contactList.itemAt(contactList.selected).getText(),
                            activeList.getItemText(activeList.selected), contactList.itemAt(contactList.selected).sender);
                } else if (subState == 35) {
                    if (inputMode == 42) {
                        currentForm = new FormScreen(this, "Add mig33 contact", 4, activeList.getItemText(activeList.selected));
                        screenId = 4;
                        subState = 0;
                    }
                    repaint();
                } else {
                    if (selected.compareTo("Chat") == 0) {
                        int chatType = 1;
                        selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
                        activeList = new ScrollableMenu(this, 25, "Chat", subState);
                        if (selectedContact.email != null && selectedContact.type != 99) {
                            activeList.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                        }
                        if (msnChatEnabled && selectedContact.website != null && selectedContact.rank != 99) {
                            activeList.addItem(-1, "MSN chat", (byte) 1, null, -1);
                            chatType = 4;
                        }
                        if (yahooChatEnabled && selectedContact.altText != null && selectedContact.level != 99) {
                            activeList.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                            chatType = 6;
                        }
                        if (aimChatEnabled && selectedContact.notes != null && selectedContact.flags != 99) {
                            activeList.addItem(-1, "AIM chat", (byte) 1, null, -1);
                            chatType = 5;
                        }
                        if (activeList.getItemCount() > 1) {
                            subState = 25;
                        } else {
                            contactList.upsertContact(selectedContact, chatType, 1);
                        }
                        repaint();
                    } else if (selected.compareTo("View Details") == 0) {
                        selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
                        currentForm = new FormScreen(this, "Contact Details", 9, null);
                        for (int i = 0; i < currentForm.getItemCount(); i++) {
                            if (currentForm.getItemType(i) == 0) {
                                if (currentForm.getItemLabel(i).compareTo("Display Name") == 0) {
                                    currentForm.setItemText(i, selectedContact.title);
                                } else if (currentForm.getItemLabel(i).compareTo("mig33 Username") == 0 && selectedContact.email != null) {
                                    currentForm.setItemText(i, selectedContact.email);
                                } else if (currentForm.getItemLabel(i).compareTo("Mobile Number") == 0) {
                                    currentForm.setItemText(i, selectedContact.name);
                                } else if (currentForm.getItemLabel(i).compareTo("MSN Username") == 0) {
                                    currentForm.setItemText(i, selectedContact.website);
                                } else if (currentForm.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
                                    currentForm.setItemText(i, selectedContact.altText);
                                } else if (currentForm.getItemLabel(i).compareTo("AIM Username") == 0) {
                                    currentForm.setItemText(i, selectedContact.notes);
                                }
                            }
                        }
                        screenId = 9;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Sign In") == 0) {
                        showProgress("Connect", subState, "Connecting to " + protocolName());
                        netClient.sendImCommand((short) 206, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, 1, showOffline);
                    } else if (selected.compareTo("Sign Out") == 0) {
                        showProgress("Disconnect", subState, "Disconnecting from " + protocolName());
                        netClient.sendImCommand((short) 302, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, -1, false);
                    } else if (selected.compareTo("Add/Edit IM") == 0) {
                        loginStage = 2;
                        if (imDetails == null) {
                            showProgress("IM Details", subState, "Retrieving IM Details...");
                            netClient.sendCommand((short) 905);
                            return;
                        }
                        if (imNetwork == 85) {
                            currentForm = new FormScreen(this, "MSN Setup", 22, "MSN");
                            currentForm.setCredentials(imDetails.getStringField(15) != null ? imDetails.getStringField(15) : "", imDetails.getStringField(16) != null ? imDetails.getStringField(16) : "");
                        } else if (imNetwork == 86) {
                            currentForm = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
                            currentForm.setCredentials(imDetails.getStringField(18) != null ? imDetails.getStringField(18) : "", imDetails.getStringField(19) != null ? imDetails.getStringField(19) : "");
                        } else if (imNetwork == 87) {
                            currentForm = new FormScreen(this, "AIM Setup", 22, "AIM");
                            currentForm.setCredentials(imDetails.getStringField(21) != null ? imDetails.getStringField(21) : "", imDetails.getStringField(22) != null ? imDetails.getStringField(22) : "");
                        }
                        screenId = 22;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Open Chat Rooms") == 0) {
                        roomSearch = null;
                        chatRooms.removeAllElements();
                        showProgress("Chat Rooms", 0, "Retrieving...(www.chatportal.example)");
                        netClient.sendRoomListRequest(null, -1, loadFrequentNames());
                    } else if (selected.compareTo("Expand") == 0) {
                        synchronized (contactView) {
                            contactView.setExpanded(false, ContactList2.getSelectedIndex());
                        }
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Collapse") == 0) {
                        synchronized (contactView) {
                            contactView.setExpanded(true, ContactList2.getSelectedIndex());
                            ContactList2.setRedraw(true);
                        }
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Delete Contact") == 0) {
                        inputMode = 21;
                        selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
                        confirmDialog = new ScrollableMenu(this, 22, "Delete Contact?", subState);
                        confirmDialog.wrapText("You are about to delete \"" + selectedContact.title + "\" from your contact list."
                                + (selectedContact.website != null || selectedContact.altText != null ? "This will also delete this contact from your desktop IM." : ""));
                        subState = 22;
                        repaint();
                    } else if (selected.compareTo("Delete Group") == 0) {
                        selectedGroup = ContactList2.getItem(ContactList2.getSelectedIndex());
                        if (selectedGroup.depth == 0) {
                            if (ContactList2.getGroups().size() > 1) {
                                inputMode = 22;
                                confirmDialog = new ScrollableMenu(this, 22, "Delete Group?", subState);
                                confirmDialog.wrapText("You are about to delete the group \"" + selectedGroup.nickname + "\" from your contact list.");
                                subState = 22;
                            } else {
                                showDialog("You must have at least one group.", inputMode, "Warning", 2, screenId, 21);
                            }
                        } else {
                            showDialog("Group must be empty.", inputMode, "Warning", 2, screenId, 21);
                        }
                        repaint();
                    } else if (selected.compareTo("Exit") == 0) {
                        showProgress("Logout", 0, "Logging out...(www.chatportal.example)");
                        netClient.sendCommand((short) 300);
                    } else if (selected.compareTo("About mig33") == 0) {
                        screenId = 1;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Make Call") == 0) {
                        if (authenticated) {
                            boolean numberSet = false;
                            screenId = 17;
                            subState = 0;
                            currentForm = new FormScreen(this, "Make Call", 17, null);
                            Contact contact = ContactList2.getItem(ContactList2.getSelectedIndex());
                            for (int i = 0; i < currentForm.getItemCount(); i++) {
                                if (currentForm.getItemType(i) == 0) {
                                    if (currentForm.getItemLabel(i) != null && currentForm.getItemLabel(i).equals("Destination Number")) {
                                        if (contact.state == 1 && contact.name != null) {
                                            currentForm.setItemText(i, contact.name);
                                            numberSet = true;
                                        }
                                    } else if (currentForm.getItemLabel(i) != null && currentForm.getItemLabel(i).equals("Origin Number")) {
                                        currentForm.setItemText(i, originNumber);
                                        // with both numbers known, jump to the button
                                        if (numberSet) {
                                            while (currentForm.getItemType(i) != 5) {
                                                i++;
                                            }
                                            currentForm.scrollToItem(i);
                                        }
                                    }
                                }
                            }
                        } else {
                            needsAuthFlag = true;
                            confirmDialog = new ScrollableMenu(this, 22, "Info", subState);
                            confirmDialog.wrapText("You need to authenticate your account first.");
                            subState = 22;
                            inputMode = 23;
                        }
                        repaint();
                    } else if (selected.compareTo("Add Contact") == 0) {
                        screenId = 3;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Invite Friend") == 0) {
                        screenId = 23;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Add Group") == 0 || selected.compareTo("Rename Group") == 0) {
                        if (selected.compareTo("Add Group") == 0) {
                            inputMode = 0;
                        } else if (selected.compareTo("Rename Group") == 0) {
                            inputMode = 10;
                            selectedGroup = ContactList2.getItem(ContactList2.getSelectedIndex());
                        }
                        subState = 0;
                        showTextInput(selected.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
                    } else if (selected.compareTo("Send SMS") == 0) {
                        if (authenticated) {
                            inputMode = 1;
                            selectedContact = null;
                            selectedGroup = null;
                            if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 1) {
                                selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
                            }
                            subState = 0;
                            showTextInput("SMS Message", "", 160, 0);
                        } else {
                            needsAuthFlag = true;
                            inputMode = 23;
                            confirmDialog = new ScrollableMenu(this, 22, "Info", subState);
                            confirmDialog.wrapText("You need to authenticate your account first.");
                            subState = 22;
                            repaint();
                        }
                    } else if (selected.compareTo("Settings") == 0) {
                        subState = 3;
                        settingsMenu.reset();
                        settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.currentState == Main.stateReady ? "HTTP" : "TCP", -1);
                        repaint();
                    } else if (selected.compareTo("Move to Group") == 0) {
                        selectedContact = ContactList2.getItem(ContactList2.getSelectedIndex());
                        chooseGroup("Add to Group", subState);
                        subState = 8;
                        repaint();
                    } else if (selected.compareTo("Set Presence") == 0) {
                        activeList = new ScrollableMenu(this, 9, "Presence", 0);
                        activeList.addItem(10, "Online", (byte) 1, null, -1);
                        activeList.addItem(11, "Away", (byte) 1, null, -1);
                        activeList.addItem(12, "Busy", (byte) 1, null, -1);
                        activeList.addItem(14, "Appear Offline", (byte) 1, null, -1);
                        subState = 9;
                        repaint();
                    } else if (selected.compareTo("Other IM") == 0) {
                        activeList = new ScrollableMenu(this, 27, "IMs", 0);
                        activeList.addItem(-1, "MSN", (byte) 1, null, -1);
                        activeList.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        activeList.addItem(-1, "AIM", (byte) 1, null, -1);
                        subState = 27;
                        repaint();
                    } else if (selected.compareTo("Save Password") == 0) {
                        writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                        settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                        subState = 3;
                        repaint();
                    } else if (selected.compareTo("Sound") == 0) {
                        writeSetting(2, readSetting(2) == 1 ? 2 : 1);
                        settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                        subState = 3;
                        repaint();
                    } else if (selected.compareTo("My Account") == 0) {
                        showMyAccount();
                        repaint();
                    } else if (selected.compareTo("My Balance") == 0) {
                        showProgress("Account Balance", subState, "Retrieving Balance...");
                        netClient.sendCommand((short) 901);
                    } else if (selected.compareTo("Change Password") == 0) {
                        screenId = 5;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Recharge") == 0) {
                        screenId = 25;
                        subState = 0;
                        repaint();
                    } else if (selected.compareTo("Remove IM") == 0) {
                        inputMode = 30;
                        confirmDialog = new ScrollableMenu(this, 22, "Remove IM", 24);
                        confirmDialog.wrapText("Removing " + protocolName() + " IM will remove all " + protocolName() + " contacts as well as your login details for that messenger.");
                        subState = 22;
                        repaint();
                    } else if (selected.compareTo("Blocked Users") == 0) {
                        showProgress("Blocked Users", subState, "Retrieving...(www.chatportal.example)");
                        netClient.requestBlockList();
                    }
                }
            }
        } else if (command == cmdWrite) {
            inputMode = 7;
            subState = 0;
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(cmdSend);
            inputBox.addCommand(cmdBack);
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");
            display.setCurrent(inputBox);
            cmdCurrent = cmdSend;
        } else if (command == cmdFinish) {
            // group chosen for a pending add, move or accept
            if (screenId == 3) {
                if (currentForm.getItemLabel(currentForm.focusIndex).equals("Mobile Number")) {
                    showProgress("Add Contact", 8, "Processing...(www.chatportal.example)");
                    netClient.sendAddContact(inputBox.getString(), pendingText, null, null, null, null, groupChoiceList.getItemCode(groupChoiceList.selected), false);
                }
            } else if (screenId == 10) {
                showProgress("Move to Group", 8, "Processing...(www.chatportal.example)");
                netClient.sendMoveContact(selectedContact.id, groupChoiceList.getItemCode(groupChoiceList.selected));
            } else if (screenId == 4) {
                showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                netClient.sendAddContact(null, null, pendingText, null, null, null, groupChoiceList.getItemCode(groupChoiceList.selected), needsAuthFlag);
            } else if (screenId == 8) {
                showProgress("Accept Contact", 0, "Processing...(www.chatportal.example)");
                netClient.sendAcceptContactRequest(pendingRequests.firstElement().toString(), needsAuthFlag, shareMobileFlag, groupChoiceList.getItemCode(groupChoiceList.selected));
            }
        } else if (command == cmdEdit) {
            inputMode = 50;
            switch (screenId) {
                case 4:
                case 9:
                case 15:
                case 22:
                case 30:
                    if (currentForm.getItemType(currentForm.focusIndex) != 0 && currentForm.getItemType(currentForm.focusIndex) != 1) {
                        if (currentForm.getItemType(currentForm.focusIndex) == 6) {
                            currentForm.setItemChecked(currentForm.focusIndex, !currentForm.isItemChecked(currentForm.focusIndex));
                            repaint();
                        }
                        return;
                    }
                    if (screenId == 9) {
                        inputMode = 11;
                    } else if (screenId == 15) {
                        inputMode = 9;
                    } else if (screenId == 22) {
                        inputMode = 25;
                    }
                    showTextInput(currentForm.getItemLabel(currentForm.focusIndex),
                            currentForm.getItemText(currentForm.focusIndex) != null ? currentForm.getItemText(currentForm.focusIndex) : "", 320,
                            currentForm.getItemLabel(currentForm.focusIndex).equals("Mobile Number") ? TextField.PHONENUMBER
                            : currentForm.getItemLabel(currentForm.focusIndex).equals("Password") ? TextField.PASSWORD : 0);
                    return;
                case 8:
                    popupForm.setItemChecked(popupForm.focusIndex, !popupForm.isItemChecked(popupForm.focusIndex));
                    repaint();
                    return;
                default:
                    inputMode = 27;
                    int constraints = 0;
                    if (screenId == 23) {
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Mobile Number")) {
                            constraints = TextField.PHONENUMBER;
                        }
                    } else if (screenId == 17) {
                        inputMode = 6;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 29) {
                        if (!currentForm.getItemLabel(currentForm.focusIndex).equals("Name on Card")
                                && !currentForm.getItemLabel(currentForm.focusIndex).equals("Credit Card Number")) {
                            constraints = TextField.NUMERIC;
                        }
                    } else if (screenId == 40) {
                        inputMode = 15;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 14) {
                        inputMode = 24;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenId == 38 ? !currentForm.getItemLabel(currentForm.focusIndex).equals("Recipient username")
                            : screenId == 13 && currentForm.getItemLabel(currentForm.focusIndex).equals("Port")) {
                        constraints = TextField.NUMERIC;
                    }
                    showTextInput(currentForm.getItemLabel(currentForm.focusIndex),
                            currentForm.getItemText(currentForm.focusIndex) != null ? currentForm.getItemText(currentForm.focusIndex) : "", 320, constraints);
                    return;
            }
        } else if (command == cmdExit) {
            if (screenId != 15 && screenId != 42) {
                showProgress("Logout", 0, "Logging Out...");
                netClient.sendCommand((short) 300);
                return;
            }
            midlet.quit();
        } else if (command == cmdContinue || command == cmdSend) {
            if (subState > 0) {
                switch (inputMode) {
                    case 12:
                    case 16:
                    case 26:
                    case 44:
                        subState = 0;
                        if (inputMode == 12) {
                            screenId = 15;
                        }
                        break;
                    case 14:
                        announcement = null;
                        subState = 0;
                        inputMode = 0;
                        advanceLogin(3);
                        break;
                    case 15:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            showProgress("Resend Code", 0, "Requesting Authentication Code...");
                            netClient.sendCommandWithText((short) 205, inputBox.getString());
                        }
                        return;
                    case 18:
                        if (!needsAuthFlag) {
                            advanceLogin(1);
                        } else {
                            needsAuthFlag = false;
                            screenId = 10;
                            subState = 0;
                        }
                        break;
                    case 19:
                        subState = 3;
                        break;
                    case 20:
                        advanceLogin(1);
                        break;
                    case 21:
                        showProgress("Delete Contact", 0, "Processing...(www.chatportal.example)");
                        netClient.sendCommandWithInt((short) 406, selectedContact.id);
                        return;
                    case 22:
                        showProgress("Delete Group", 0, "Processing...(www.chatportal.example)");
                        netClient.sendCommandWithInt((short) 409, selectedGroup.status);
                        return;
                    case 23:
                        screenId = 41;
                        subState = 0;
                        break;
                    case 29:
                        showProgress("Make Call", 0, "Requesting CallBack...");
                        netClient.sendCallRequest(pendingText, secondaryText, 0);
                        break;
                    case 30:
                        loginStage = 3;
                        if (imDetails == null) {
                            imDetails = new Packet((short) 906);
                        }
                        if (imNetwork == 85) {
                            showProgress("Remove IM", subState, "Removing MSN...");
                            imDetails.putField(new DataValue(15, ""));
                            imDetails.putField(new DataValue(16, ""));
                        } else if (imNetwork == 86) {
                            showProgress("Remove IM", subState, "Removing Yahoo!...");
                            imDetails.putField(new DataValue(18, ""));
                            imDetails.putField(new DataValue(19, ""));
                        } else if (imNetwork == 87) {
                            showProgress("Remove IM", subState, "Removing AIM...");
                            imDetails.putField(new DataValue(21, ""));
                            imDetails.putField(new DataValue(22, ""));
                        }
                        netClient.sendProfileSync();
                        break;
                    case 34:
                        showMyAccount();
                        break;
                    case 35:
                        showProgress("Block User", 29, "Processing...(www.chatportal.example)");
                        netClient.sendBlockUser(contactList.itemAt(contactList.selected).getText(), true);
                        break;
                    case 38:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            Contact user = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
                            user.setField(57, inputBox.getString().toLowerCase());
                            contactList.upsertContact(user, 1, 1);
                            display.setCurrent(this);
                        }
                        break;
                    case 43:
                        subState = infoDialog.style;
                        break;
                    case 45:
                    case 46:
                        subState = 0;
                        commandAction(cmdContinue, this);
                        break;
                    default:
                        break;
                }
                repaint();
                return;
            }
            if (display.getCurrent() == inputBox) {
                // determine what to do with returned text
                switch (inputMode) {
                    case 0:
                    case 10:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            if (inputMode == 0) {
                                showProgress("Add Group", 0, "Processing...(www.chatportal.example)");
                                netClient.sendAddGroup(inputBox.getString());
                                return;
                            }
                            if (inputMode == 10) {
                                showProgress("Update", 0, "Processing...(www.chatportal.example)");
                                netClient.sendGroupUpdate(inputBox.getString(), selectedGroup.status);
                            }
                        }
                        return;
                    case 1:
                        pendingText = inputBox.getString();
                        inputMode = 2;
                        showTextInput("Mobile Number", selectedContact != null && selectedContact.name != null ? selectedContact.name : "", 320, TextField.PHONENUMBER);
                        return;
                    case 2:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            showProgress("SMS", 0, "Sending SMS...");
                            netClient.sendMessageWithId((short) 2, inputBox.getString(), -1, pendingText);
                        }
                        return;
                    case 4:
                        if (inputBox.getString().length() > 0) {
                            trimTrailingNull();
                            pendingText = inputBox.getString();
                            inputMode = 5;
                            showTextInput("Display Name", "", 320, 0);
                        }
                        return;
                    case 5:
                        if (chooseGroup("Add to Group", subState) > 1) {
                            subState = 8;
                            break;
                        }
                        showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                        netClient.sendAddContact(inputBox.getString(), pendingText, null, null, null, null, groupChoiceList.getItemCode(0), false);
                        return;
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                        if (((Screen) inputBox).getTitle().equals("Username")) {
                            currentForm.setItemText(currentForm.focusIndex, inputBox.getString().toLowerCase());
                        } else {
                            trimTrailingNull();
                            currentForm.setItemText(currentForm.focusIndex, inputBox.getString());
                        }
                        break;
                    case 7:
                        String text;
                        if ((text = inputBox.getString().trim()).length() > 0) {
                            synchronized (contactList) {
                                ChatLayout chat = contactList.itemAt(contactList.selected);
                                chat.addMessage(0, LoginSettings.credentials[0], text);
                                if (chat.sender != null) {
                                    netClient.sendMessageWithCode((short) chat.messageId, chat.sender, text, chat.kind);
                                } else {
                                    if (chat.getId() != -1) {
                                        String data = null;
                                        switch (chat.messageId) {
                                            case 1:
                                                data = chat.getText();
                                                break;
                                            case 4:
                                                data = chat.getSubject();
                                                break;
                                            case 5:
                                                data = chat.getNickname();
                                                break;
                                            case 6:
                                                data = chat.getEmail();
                                                break;
                                            default:
                                                break;
                                        }
                                        netClient.sendMessageWithId((short) chat.messageId, data, chat.getId(), text);
                                    } else if (chat.getText() != null) {
                                        netClient.sendMessageWithId((short) chat.messageId, chat.getText(), -1, text);
                                    }
                                }
                            }
                            screenId = 6;
                            break;
                        } else {
                            return;
                        }
                    case 13:
                        // activate account
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            showProgress("Activate Account", 0, "Processing...(www.chatportal.example)");
                            netClient.sendCommandWithText((short) 204, inputBox.getString());
                        }
                        break;
                    case 31:
                        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
                            if (currentForm.getItemLabel(currentForm.focusIndex).equals("MSN")) {
                                showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                                netClient.sendAddContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
                            } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Yahoo!")) {
                                showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                                netClient.sendAddContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
                            } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("AIM")) {
                                showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                                netClient.sendAddContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
                            }
                        }
                        return;
                    case 50:
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("mig33 Username") || currentForm.getItemLabel(currentForm.focusIndex).equals("Recipient username")) {
                            currentForm.setItemText(currentForm.focusIndex, inputBox.getString().toLowerCase());
                        } else {
                            currentForm.setItemText(currentForm.focusIndex, inputBox.getString());
                        }
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
                repaint();
                return;
            }
            switch (screenId) {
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
                    errorDialog = new ScrollableMenu(this, 21, "Error", 0);
                    if (currentForm.getItemLabel(currentForm.focusIndex).compareTo("Help?") == 0) {
                        if (screenId == 17) {
                            showProgress("Make Call", 0, "Retrieving help...");
                            netClient.sendHelpRequest(4);
                        } else if (screenId == 30) {
                            showProgress("Registration", 0, "Retrieving help...");
                            netClient.sendHelpRequest(5);
                        } else if (screenId == 11) {
                            showProgress("Create Room", 0, "Retrieving help...");
                            netClient.sendHelpRequest(2);
                        } else if (screenId == 34) {
                            showProgress("Search Room", 0, "Retrieving help...");
                            netClient.sendHelpRequest(1);
                        } else if (screenId == 27) {
                            showProgress("Voucher/Prepaid Card", 0, "Retrieving help...");
                            netClient.sendHelpRequest(6);
                        } else if (screenId == 38) {
                            showProgress("Transfer credit", 0, "Retrieving help...");
                            netClient.sendHelpRequest(17);
                        } else if (screenId == 29) {
                            showProgress("Credit Card", 0, "Retrieving help...");
                            netClient.sendHelpRequest(3);
                        }
                    } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("mig33")) {
                        screenId = 4;
                    } else {
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Mobile Number") && currentForm.getItemType(currentForm.focusIndex) == 5) {
                            inputMode = 4;
                            showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("MSN")) {
                            inputMode = 31;
                            showTextInput("MSN Username", "", 320, 0);
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("AIM")) {
                            inputMode = 31;
                            showTextInput("AIM Username", "", 320, 0);
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Yahoo!") && screenId == 3) {
                            inputMode = 31;
                            showTextInput("Yahoo! ID", "", 320, 0);
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Connection Type")) {
                            connectionTypeChosen = true;
                            screenId = 42;
                            repaint();
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Enter Code")) {
                            inputMode = 13;
                            showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                            return;
                        }
                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Resend Code")) {
                            screenId = 40;
                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Remind me later")) {
                            if (!needsAuthFlag) {
                                advanceLogin(2);
                            } else {
                                needsAuthFlag = false;
                                screenId = 10;
                            }
                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Forgot Details")) {
                            screenId = 14;
                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Credit Card")) {
                            screenId = 29;
                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Voucher/Prepaid Card")) {
                            screenId = 27;
                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Register")) {
                            screenId = 30;
                        } else if (!currentForm.getItemLabel(currentForm.focusIndex).equals("Send Money")) {
                            // collect and validate the form fields
                            boolean valid = true;
                            boolean useBit = false;
                            String username = null;
                            String password = null;
                            String mobileNumber = null;
                            String destination = null;
                            String origin = null;
                            String cardNumber = null;
                            String expiry = null;
                            String cvn = null;
                            String newPassword = null;
                            String roomName = null;
                            String migsUsername = null;
                            String displayName = null;
                            String msnDetails = null;
                            String code = null;
                            String amount = null;
                            String yahooDetails = null;
                            String serverURL = null;
                            String serverPort = null;
                            String aimDetails = null;
                            for (int i = 0; i < currentForm.getItemCount(); i++) {
                                String label = currentForm.getItemLabel(i);
                                String text = currentForm.getItemText(i);
                                boolean filled = text != null && text.length() > 0;
                                if (currentForm.getItemType(i) == 0) {
                                    if (label.equals("Username") || label.equals("Recipient username")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        username = text;
                                        if (screenId == 15) {
                                            migsUsername = text;
                                        }
                                    } else if (label.equals("Display Name") || label.equals("Name on Card") || label.equals("Your name")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        displayName = text;
                                    } else if (label.equals("mig33 Username")) {
                                        if (filled) {
                                            migsUsername = text;
                                        } else if (screenId != 9) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                    } else if (label.equals(amountLabel)) {
                                        if (filled) {
                                            amount = text;
                                        } else if (screenId != 9) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                    } else if (label.equals("Receipt number")) {
                                        if (filled) {
                                            code = text;
                                        } else if (screenId != 9) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                    } else if (label.equals("MSN Username")) {
                                        if (filled) {
                                            msnDetails = text;
                                        }
                                    } else if (label.equals("AIM Username")) {
                                        if (filled) {
                                            aimDetails = text;
                                        }
                                    } else if (label.equals("Yahoo! ID")) {
                                        if (filled) {
                                            yahooDetails = text;
                                        }
                                    } else if (label.equals("Password")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        password = text;
                                    } else if (label.equals("Mobile Number")) {
                                        if (filled) {
                                            mobileNumber = text;
                                        } else if (screenId != 9) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                    } else if (label.equals("Destination Number")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        destination = text;
                                    } else if (label.equals("Origin Number")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        origin = text;
                                    } else if (label.equals("Credit Card Number")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        cardNumber = text;
                                    } else if (label.equals("Expiry Date (MMYY)")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        expiry = text;
                                    } else if (label.equals("Verification N0. (CVN)")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        cvn = text;
                                    } else if (label.equals("New Password")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        newPassword = text;
                                    } else if (label.equals("Room Name") || label.equals("New room name")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        roomName = text;
                                    } else if (label.equals("Number")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        code = text;
                                    } else if (label.equals("Server")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        serverURL = text;
                                    } else if (label.equals("Port")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        serverPort = text;
                                    }
                                } else if (currentForm.getItemType(i) == 1) {
                                    if (label.equals("Password")) {
                                        if (!filled) {
                                            valid = false;
                                            errorDialog.setText(label + " is required.");
                                            break;
                                        }
                                        password = text;
                                        if (screenId == 15) {
                                            password = text.toString();
                                        }
                                    }
                                } else if (currentForm.getItemType(i) == 6) {
                                    if (text.equals("TC")) {
                                        if (!currentForm.isItemChecked(i)) {
                                            valid = false;
                                            errorDialog.setText("You must agree to the terms and conditions.");
                                            break;
                                        }
                                    } else if (text.equals("Share Mobile")) {
                                        useBit = currentForm.isItemChecked(i);
                                    } else if (text.equals("Save Password")) {
                                        writeSetting(1, currentForm.isItemChecked(i) ? 1 : 0);
                                        settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                                    } else {
                                        writeSetting(text.equals("MSN") ? 4 : text.equals("Yahoo!") ? 5 : text.equals("AIM") ? 7 : 6, currentForm.isItemChecked(i) ? 1 : 0);
                                        if (text.equals("Show offline contacts")) {
                                            MessengerScreen.showOffline = currentForm.isItemChecked(i);
                                        }
                                    }
                                }
                            }
                            if (valid) {
                                switch (screenId) {
                                    case 4:
                                        pendingText = migsUsername;
                                        needsAuthFlag = useBit;
                                        if (chooseGroup("Add to Group", subState) > 1) {
                                            subState = 8;
                                            repaint();
                                            break;
                                        }
                                        showProgress("Add Contact", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendAddContact(null, null, migsUsername, null, null, null, groupChoiceList.getItemCode(0), useBit);
                                        break;
                                    case 5:
                                        showProgress("Change Password", 0, "Changing password...");
                                        netClient.sendPasswordChange(password, newPassword);
                                        break;
                                    case 9:
                                        showProgress("Update Details", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendContactUpdate(displayName, mobileNumber, migsUsername, msnDetails, yahooDetails, aimDetails, selectedContact.id, selectedContact.status);
                                        break;
                                    case 11:
                                        // create a new room
                                        showProgress("Create Room", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendCommandWithText((short) 705, roomName);
                                        break;
                                    case 13:
                                        // test the manually entered connection
                                        Main.currentState = Main.stateOnline;
                                        GatewayConnection.host = serverURL;
                                        GatewayConnection.protocolVersion = serverPort;
                                        showProgress("Ping", 0, "Testing Connection...");
                                        netClient.sendCommand((short) 2);
                                        break;
                                    case 14:
                                        // retrieve login information
                                        showProgress("Forgot Details", 0, "Requesting Info...");
                                        netClient.sendForgotDetails(mobileNumber);
                                        break;
                                    case 15:
                                        // send login request
                                        showProgress("Login", 0, "Connecting.....(www.chatportal.example)");
                                        netClient.sendSignIn(migsUsername, password);
                                        break;
                                    case 17:
                                        // request callback
                                        showProgress("Make Call", 0, "Retrieving Info...");
                                        netClient.sendCallRequest(origin, destination, 1);
                                        break;
                                    case 22:
                                        if (imDetails == null) {
                                            imDetails = new Packet((short) 906);
                                        }
                                        if (imNetwork == 85) {
                                            showProgress("MSN Setup", subState, "Processing...(www.chatportal.example)");
                                            imDetails.putField(new DataValue(15, username));
                                            imDetails.putField(new DataValue(16, password));
                                            imDetails.putField(new DataValue(17, (byte) 0));
                                        } else if (imNetwork == 86) {
                                            showProgress("Yahoo! Setup", subState, "Processing...(www.chatportal.example)");
                                            imDetails.putField(new DataValue(18, username));
                                            imDetails.putField(new DataValue(19, password));
                                            imDetails.putField(new DataValue(20, (byte) 0));
                                        } else if (imNetwork == 87) {
                                            showProgress("AIM Setup", subState, "Processing...(www.chatportal.example)");
                                            imDetails.putField(new DataValue(21, username));
                                            imDetails.putField(new DataValue(22, password));
                                            imDetails.putField(new DataValue(23, (byte) 0));
                                        }
                                        netClient.sendProfileSync();
                                        break;
                                    case 23:
                                        showProgress("Invite Friend", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendInvite(mobileNumber, displayName);
                                        break;
                                    case 27:
                                        showProgress("Voucher/Prepaid Card", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendPayment(5, null, null, null, null, null, null, code);
                                        break;
                                    case 29:
                                        String coinAmount = "";
                                        if (currentForm.getItemLabel(currentForm.focusIndex).equals("Recharge AUD$10")) {
                                            coinAmount = "1000";
                                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Recharge AUD$20")) {
                                            coinAmount = "2000";
                                        } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Recharge AUD$50")) {
                                            coinAmount = "5000";
                                        }
                                        // the first press asks for confirmation
                                        if (inputMode == 45) {
                                            inputMode = 0;
                                            showProgress("Recharge", 0, "Processing...(www.chatportal.example)");
                                            netClient.sendPayment(3, cardNumber, expiry, coinAmount, cvn, displayName, null, null);
                                            break;
                                        }
                                        inputMode = 45;
                                        confirmDialog = new ScrollableMenu(this, 22, "Confirm", 0);
                                        confirmDialog.wrapText("You are about to recharge AUD$" + (Integer.parseInt(coinAmount) / 100) + " through credit card.");
                                        subState = 22;
                                        break;
                                    case 30:
                                        // send registration request
                                        showProgress("Registration", 0, "Registering User...");
                                        netClient.sendRegistration(username, password, mobileNumber);
                                        break;
                                    case 34:
                                        activeList = null;
                                        roomSearch = roomName;
                                        showProgress("Search Room", 0, "Retrieving Info...");
                                        netClient.sendRoomListRequest(roomName, -1, null);
                                        break;
                                    case 38:
                                        if (inputMode == 46) {
                                            showProgress("Transfer credit", 0, "Transfering credit...");
                                            netClient.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 2);
                                            break;
                                        }
                                        inputMode = 46;
                                        showProgress("Transfer credit", 0, "Acquiring confirmation...");
                                        netClient.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 1);
                                        break;
                                    case 40:
                                        showProgress("Resend Code", 0, "Processing...(www.chatportal.example)");
                                        netClient.sendCommandWithText((short) 205, mobileNumber);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                subState = 21;
                            }
                        } else {
                            showProgress("Recharge", 0, "Retrieving help...");
                            netClient.sendHelpRequest(16);
                        }
                    }
                    repaint();
                    return;
                case 8:
                    if (popupForm.getItemLabel(popupForm.focusIndex).equals("Allow")) {
                        needsAuthFlag = true;
                        shareMobileFlag = true;
                        for (int i = 0; i < popupForm.getItemCount(); i++) {
                            if (popupForm.getItemType(i) == 6) {
                                if (popupForm.getItemText(i).equals("Add to Contact List")) {
                                    if (!popupForm.isItemChecked(i)) {
                                        needsAuthFlag = false;
                                    }
                                } else if (popupForm.getItemText(i).equals("Share Mobile") && !popupForm.isItemChecked(i)) {
                                    shareMobileFlag = false;
                                }
                            }
                        }
                        if (chooseGroup("Add to Group", subState) > 1) {
                            subState = 8;
                            display.setCurrent(this);
                            repaint();
                            return;
                        }
                        showProgress("Accept Contact", 0, "Processing...(www.chatportal.example)");
                        netClient.sendAcceptContactRequest(pendingRequests.firstElement().toString(), needsAuthFlag, shareMobileFlag, groupChoiceList.getItemCode(0));
                        return;
                    }
                    if (popupForm.getItemLabel(popupForm.focusIndex).equals("Reject")) {
                        showProgress("Contact Request", 0, "Processing...(www.chatportal.example)");
                        netClient.sendCommandWithText((short) 414, pendingRequests.firstElement().toString());
                        return;
                    }
                    break;
                case 20:
                    screenId = currentForm.getItemLabel(currentForm.focusIndex).equals("Recharge") ? 25 : 38;
                    repaint();
                    return;
                case 42:
                    if (currentForm.getItemLabel(currentForm.focusIndex).equals("Manual")) {
                        screenId = 13;
                        repaint();
                        return;
                    }
                    if (currentForm.getItemLabel(currentForm.focusIndex).equals("HTTP")) {
                        Main.currentState = Main.stateReady;
                        writeSetting(10, Main.currentState);
                    } else {
                        Main.currentState = Main.stateOnline;
                    }
                    showProgress("Connection", 0, "Connecting to Server...");
                    netClient.sendCommand((short) 2);
                    return;
                case 43:
                    if (currentForm.getItemLabel(currentForm.focusIndex).equals("Login")) {
                        screenId = 15;
                    } else if (currentForm.getItemLabel(currentForm.focusIndex).equals("Registration")) {
                        screenId = 30;
                    }
                    repaint();
                    return;
                default:
                    return;
            }
        }
    }

    private void showTextInput(String title, String text, int maxSize, int constraints) {
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(cmdEdit);
        inputBox.removeCommand(cmdFinish);
        inputBox.removeCommand(cmdSend);
        inputBox.addCommand(cmdContinue);
        inputBox.addCommand(cmdBack);
        display.setCurrent(inputBox);
        cmdCurrent = cmdContinue;
    }

    public final void handleKey(int keyCode) {

        switch (getGameAction(keyCode)) {
            case Canvas.UP:

                // determine if there is an active modal dialog
                if (subState > 0) {
                    activeDialog().moveUp();
                } else {
                    switch (screenId) {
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
                            if (contactList.itemAt(contactList.selected).scrollUp()) {
                                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                            }
                            return;
                        case 10:
                            contactView.stepBack();
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                            return;
                        default:
                            ((screenId == 8) ? popupForm : currentForm).focusPrevious();
                            repaint();
                            return;
                    }
                }
                break;
            case Canvas.LEFT:
                if (subState == 0 && (screenId == 10 || screenId == 6)) {
                    contactList.moveSelection(1);
                } else {
                    return;
                }
                break;
            case Canvas.RIGHT:
                if (subState == 0 && (screenId == 10 || screenId == 6)) {
                    contactList.moveSelection(2);
                } else {
                    return;
                }
                break;
            case Canvas.DOWN:
                if (subState > 0) {
                    activeDialog().moveDown();
                } else {
                    switch (screenId) {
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
                        case 6:
                            if (contactList.itemAt(contactList.selected).scrollDown()) {
                                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                            }
                            return;
                        case 10:
                            contactView.skipNext();
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                            return;
                        default:
                            ((screenId == 8) ? popupForm : currentForm).focusNext();
                            repaint();
                            return;
                    }
                }
                break;
            case Canvas.FIRE:
                if (screenId == 10 && subState == 0) {
                    if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 3) {
                        subState = 10;
                        mainMenu.reset();
                    } else if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 1) {
                        subState = 1;
                        contactMenu.reset();
                    } else if (ContactList2.getItem(ContactList2.getSelectedIndex()).state == 0) {
                        subState = 2;
                        groupMenu.reset();
                    }
                    commandAction(cmdMenu, this);
                    commandAction(cmdSelect, this);
                    return;
                }
                if (cmdCurrent != null) {
                    commandAction(cmdCurrent, this);
                }
                return;
            default:
                if (subState == 0 && screenId == 10) {
                    if (keyCode == Canvas.KEY_NUM3) {
                        contactView.scrollUp();
                    } else if (keyCode == Canvas.KEY_NUM9) {
                        contactView.scrollDown();
                    } else if (keyCode == Canvas.KEY_NUM1) {
                        contactView.scrollToTop();
                    } else if (keyCode == Canvas.KEY_NUM7) {
                        contactView.scrollToBottom();
                    }
                } else {
                    return;
                }
                break;
        }

        repaint();
    }

    private ScrollableMenu activeDialog() {

        ScrollableMenu popupMenu = null;

        if (subState == 0) {
            return null;
        } else if (subState == 3) {
            popupMenu = settingsMenu;
        } else if (subState == 1) {
            popupMenu = contactMenu;
        } else if (subState == 2) {
            popupMenu = groupMenu;
        } else if (subState == 8) {
            popupMenu = groupChoiceList;
        } else if (subState == 10) {
            popupMenu = mainMenu;
        } else if (subState == 21) {
            popupMenu = errorDialog;
        } else if (subState == 20) {
            popupMenu = infoDialog;
        } else if (subState == 22) {
            popupMenu = confirmDialog;
        } else if (subState == 23) {
            popupMenu = progressDialog;
        } else {
            popupMenu = activeList;
        }

        return popupMenu;

    }

    public static void drawLeftArrow(Graphics g, int x, int y) {
        g.setColor(0x00, 0x00, 0x00);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + (i * 2), y);
            x--;
            y++;
        }
    }

    public static void drawRightArrow(Graphics g, int x, int y) {
        g.setColor(0x00, 0x00, 0x00);
        for (int i = 3; i >= 0; i--) {
            g.drawLine(x, y, x + 1 + (i * 2), y);
            x++;
            y++;
        }
    }

    public final void run() {
        // blink the header while busy, otherwise sleep until woken
        while (true) {
            if (blinking) {
                cursorVisible = !cursorVisible;
                repaint(0, 0, screenWidth, headerHeight);
                try {
                    Thread.sleep(750);
                } catch (Exception e) {
                }
            } else {
                synchronized (this) {
                    try {
                        this.wait(30000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static void cleanup() {
        originNumber = announcement = infoMessage = pendingNotice = pendingTitle = null;
        authenticated = msnChatEnabled = yahooChatEnabled = aimChatEnabled = msnDefault = yahooDefault = aimDefault = showOffline = false;
        needsAuthFlag = shareMobileFlag = connectionTypeChosen = false;
        iconCache = new Hashtable();
        inputMode = screenId = 0;
        margin = 2;
        pendingText = secondaryText = unusedText = "";
        amountLabel = "Amount (AUD$)";
        // kept: screenWidth, screenHeight, headerHeight, contentHeight, measureGraphics (from the screen; the views read them)
    }
}
