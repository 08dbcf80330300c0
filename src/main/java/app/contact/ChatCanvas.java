package app.contact;

import alerts.BaseCanvas;
import alerts.DisplayManager;
import alerts.RecordStoreHelper;
import app.contact.com.projectgoth.Roshan.Main;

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
 * The canvas of the variant: forms, roster and chat tabs, popup menus and dialogs. screenId is the
 * screen shown (10 roster, 6 chat, otherwise a form of that type), subState the popup over it.
 * selectedContact is the group and selectedChatContact the contact that a menu acts on.
 */
public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener {

    // screen and popup state
    public static int screenId;
    public static int pendingAction = 0;
    public int subState = 0;
    public int loginStage = 0;
    public int protocol = 85;
    public int roomPage = 1;
    private String roomSearch = null;
    // account state from the sign-in reply
    public static boolean authenticated;
    public static boolean msnEnabled = false;
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    public static boolean msnAutoLogin = false;
    public static boolean yahooAutoLogin = false;
    public static boolean aimAutoLogin = false;
    public static String callerNumber;
    public static String noticeText;
    public static String alertMessage;
    public static String amountLabel = "Amount (AUD$)";
    public static String announcement = null;
    public static String infoMessage = null;
    public static String balanceText = "";
    public static String phoneNumber = "";
    public static String destinationNumber = "";
    public static boolean connectionTypeChosen = false;
    public static boolean showOfflineContacts = false;
    private static boolean activationFromMenu = false;
    // screen metrics
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public int fontHeight;
    private static int margin = 2;
    private static Hashtable iconCache = new Hashtable();
    // popups and forms
    public ScrollList progressForm;
    public ScrollList currentMenu;
    public ScrollList alertForm;
    public ScrollList imNotice;
    private ScrollList infoDialog;
    private ScrollList contactMenu;
    private ScrollList groupMenu;
    private ScrollList mainMenu;
    private ScrollList settingsMenu;
    private ScrollList groupChooser;
    public FormScreen currentForm = null;
    public FormScreen requestForm = null;
    public Packet imAccount = null;
    public Vector chatRooms = new Vector();
    public Vector pendingRequests = new Vector();
    public Profile selectedChatContact;
    public Profile selectedContact;
    // blinking of unread tabs
    public int busyCount = 0;
    public boolean animating = false;
    public boolean cursorVisible = false;
    public DisplayManager display;
    private Main midlet;
    private ContactTree tree;
    ContactPanel panel;
    private LoginSettings client;
    private TextBox inputBox;
    // what the group chooser and the add-contact inputs are for
    private int chooseFor;
    private int addKind;
    private String[] pendingFields = new String[6];
    private boolean pendingShare;
    private boolean pendingAdd;
    private String smsText;
    Command cmdSelect;
    Command cmdMenu;
    Command cmdEdit;
    Command cmdContinue;
    Command cmdSend;
    Command cmdUnblock;
    Command cmdWrite;
    Command cmdBack;
    Command cmdClose;
    Command cmdExit;
    private Command shownPrimary;
    private Command shownSecond;

    public ChatCanvas(Main midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = measureFontHeight(measureGraphics);
        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;
        showOfflineContacts = readSetting(6) == 1;

        tree = new ContactTree(this);
        panel = new ContactPanel(this, tree);

        cmdSelect = new Command("Select", Command.SCREEN, 1);
        cmdMenu = new Command("Menu", Command.SCREEN, 1);
        cmdEdit = new Command("Edit", Command.SCREEN, 1);
        cmdContinue = new Command("Continue", Command.SCREEN, 1);
        cmdSend = new Command("Send", Command.SCREEN, 1);
        cmdUnblock = new Command("Unblock", Command.SCREEN, 1);
        cmdWrite = new Command("Write", Command.BACK, 1);
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdClose = new Command("Close", Command.BACK, 1);
        cmdExit = new Command("Exit", Command.BACK, 1);
        setCommandListener(this);

        display = DisplayManager.create(midlet);
        try {
            iconCache.put(new Integer(40), RecordStoreHelper.loadImage("/k.png", -24, 2));
        } catch (Exception e) {
        }

        contactMenu = menu(1, new String[]{"Chat", null, "Make Call", "Send SMS", "Add Contact", "Invite Friend", null, "My Account",
            "Other IM", "View Details", "Delete Contact", "Move to Group", null, "Add Group", "Set Presence", "Settings", "Exit"});
        groupMenu = menu(2, new String[]{"Collapse", null, "Make Call", "Send SMS", "Add Contact", "Invite Friend", null, "My Account",
            "Other IM", "Rename Group", "Delete Group", null, "Add Group", "Set Presence", "Settings", "Exit"});
        mainMenu = menu(10, new String[]{"Open Chat Rooms", null, "Make Call", "Send SMS", "Add Contact", "Invite Friend", null,
            "My Account", "Other IM", null, "Add Group", "Set Presence", "Settings", "Exit"});
        settingsMenu = menu(3, new String[]{"Save Password", "Sound", "Blocked Users", "Current Conn.", "About"});
        progressForm = new ScrollList(this, 23, "", 0);
        // the server chosen before, which a new connection test saves again
        if (readServerSetting(1) != null) {
            GatewayConnection.gatewayHost = readServerSetting(1);
            GatewayConnection.protocolVersion = readServerSetting(2);
        }

        client = new LoginSettings(this, midlet, tree, panel);
        client.start();

        // the login form when credentials are stored, else the connection type
        if (LoginSettings.loadCredentials()) {
            screenId = 15;
            form().setCredentials(LoginSettings.savedCredentials[0], readSetting(1) == 1 ? LoginSettings.savedCredentials[1] : null);
        } else {
            screenId = 42;
        }
        new Thread(this).start();
    }

    private ScrollList menu(int kind, String[] names) {
        ScrollList list = new ScrollList(this, kind, kind == 3 ? "Settings" : "Menu", 0);
        for (int i = 0; i < names.length; i++) {
            list.addItem(-1, names[i], (byte) 1, null, -1);
        }
        return list;
    }

    // ------------------------------------------------------------------ settings

    private static String settingName(int setting) {
        switch (setting) {
            case 1:
                return "Save Password";
            case 2:
                return "Sound";
            case 4:
                return "MSN";
            case 5:
                return "Yahoo!";
            case 6:
                return "Show offline contacts";
            case 7:
                return "AIM";
            case 10:
                return "TCP";
        }
        return null;
    }

    public static int readSetting(int setting) {
        RecordStore rs = null;
        try {
            rs = RecordStoreHelper.openStore(settingName(setting), true, -24, 2);
            if (rs.getNumRecords() > 0) {
                return Integer.parseInt(new String(rs.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        // defaults of a setting never stored
        switch (setting) {
            case 4:
                return msnAutoLogin ? 1 : 0;
            case 5:
                return yahooAutoLogin ? 1 : 0;
            case 7:
                return aimAutoLogin ? 1 : 0;
            case 6:
                return 0;
            case 10:
                return -1;
        }
        return 1;
    }

    private static void writeRecord(String name, String value) {
        RecordStore rs = null;
        try {
            rs = RecordStoreHelper.openStore(name, true, -24, 2);
            byte[] data = value.getBytes();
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

    public static void writeSetting(int setting, int value) {
        writeRecord(settingName(setting), String.valueOf(value));
    }

    public static String readServerSetting(int setting) {
        RecordStore rs = null;
        try {
            rs = RecordStoreHelper.openStore(setting == 1 ? "Server" : "Port", true, -24, 2);
            if (rs.getNumRecords() > 0) {
                return new String(rs.getRecord(1));
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return null;
    }

    public static void writeServerSetting(int setting, String value) {
        writeRecord(setting == 1 ? "Server" : "Port", value);
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Keeps the last five rooms joined or created, without duplicates.
    public static void addRecentNumber(String name) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStoreHelper.openStore("frms", true, -24, 2);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                if (name.equals(new String(re.nextRecord()))) {
                    return;
                }
            }
            re.reset();
            if (rs.getNumRecords() >= 5) {
                rs.deleteRecord(re.nextRecordId());
            }
            rs.addRecord(name.getBytes(), 0, name.getBytes().length);
        } catch (Exception e) {
        } finally {
            if (re != null) {
                re.destroy();
            }
            closeStore(rs);
        }
    }

    private static String recentRooms() {
        String names = "";
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStoreHelper.openStore("frms", true, -24, 2);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                names += ";" + new String(re.nextRecord());
            }
        } catch (Exception e) {
        } finally {
            if (re != null) {
                re.destroy();
            }
            closeStore(rs);
        }
        return names;
    }

    // ------------------------------------------------------------------ drawing helpers

    public static int measureFontHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() > 4) {
            return g.getFont().getBaselinePosition();
        }
        return g.getFont().getHeight();
    }

    public static String truncateText(String text, int width, Graphics g) {
        if (g.getFont().stringWidth(text) <= width) {
            return text;
        }
        int i = 1;
        while (i < text.length() && g.getFont().stringWidth(text.substring(0, i + 1)) < width - g.getFont().stringWidth("...")) {
            i++;
        }
        return text.substring(0, i) + "...";
    }

    // Icons 0-39 are 12x12 tiles of /j.png, five to a column; 40 is /k.png.
    public static Image getStatusIcon(int id) {
        if (id < 0 || id > 40) {
            return null;
        }
        if (iconCache.get(new Integer(id)) == null) {
            Image icon = Image.createImage(12, 12);
            try {
                icon.getGraphics().drawImage(RecordStoreHelper.loadImage(id == 40 ? "/k.png" : "/j.png", -24, 2), -12 * (id / 5), -12 * (id % 5), 20);
            } catch (Exception e) {
            }
            iconCache.put(new Integer(id), icon);
        }
        return (Image) iconCache.get(new Integer(id));
    }

    // small triangle pointing up: more above
    public static void drawArrowLeft(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x - i, y + i, x + i, y + i);
        }
    }

    // small triangle pointing down: more below
    public static void drawArrowRight(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x + i, y + i, x + 6 - i, y + i);
        }
    }

    // ------------------------------------------------------------------ busy blinking

    public final void beginBusy() {
        synchronized (this) {
            busyCount++;
            animating = true;
            notify();
        }
    }

    public final void endBusy() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0) {
                animating = false;
            }
        }
    }

    public final void scrollContacts(int contactId, int status) {
        panel.updatePresence(contactId, status);
    }

    public final void run() {
        while (true) {
            if (animating) {
                cursorVisible = !cursorVisible;
                repaint(0, 0, screenWidth, contentTop);
                try {
                    Thread.sleep(750);
                } catch (Exception e) {
                }
            } else {
                synchronized (this) {
                    try {
                        wait(30000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ dialogs and login stages

    public final void showNotice(String text, int action, String title, int returnState, int screen, int dialogType) {
        pendingAction = action;
        screenId = screen;
        ScrollList dialog = new ScrollList(this, dialogType, title, returnState);
        if (dialogType == 20) {
            infoDialog = dialog;
        } else {
            imNotice = dialog;
        }
        dialog.wrapText(text);
        subState = dialogType;
    }

    private void showProgress(String title, int returnState, String text) {
        progressForm = new ScrollList(this, 23, title, returnState);
        progressForm.wrapText(text);
        subState = 23;
        display.setCurrent(this);
        progressForm.start();
    }

    private void confirm(int action, String title, String text) {
        pendingAction = action;
        alertForm = new ScrollList(this, 22, title, subState);
        alertForm.wrapText(text);
        subState = 22;
    }

    private String protocolName() {
        return protocol == 85 ? "MSN" : protocol == 86 ? "Yahoo!" : "AIM";
    }

    public final void setLoginStage(int stage) {
        screenId = 10;
        if (stage == 0 && readSetting(10) == Main.MODE_SOCKET && Main.mode == Main.MODE_HTTP) {
            showNotice("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, 10, 20);
            return;
        }
        if (stage <= 1 && !authenticated) {
            activationFromMenu = false;
            screenId = 41;
            return;
        }
        if (stage <= 2 && announcement != null) {
            showNotice(announcement, 14, "Announcement", 0, 10, 20);
            return;
        }
        loginStage = 0;
        subState = 0;
        for (protocol = 85; protocol <= 87; protocol++) {
            if (readSetting(protocol == 85 ? 4 : protocol == 86 ? 5 : 7) == 1
                    && !(protocol == 85 ? msnAutoLogin : protocol == 86 ? yahooAutoLogin : aimAutoLogin)) {
                currentForm = null;
                screenId = 22;
                return;
            }
        }
        loginStage = 1;
        protocol = 85;
        connectToNetwork();
    }

    // Signs in to the next IM network, from protocol on, that is set to connect at login.
    public final void connectToNetwork() {
        for (; protocol <= 87; protocol++) {
            if (readSetting(protocol == 85 ? 4 : protocol == 86 ? 5 : 7) == 1) {
                showProgress("Connect", 0, "Connecting to " + protocolName());
                client.sendImCommand((short) 206, protocol == 85 ? 2 : protocol == 86 ? 4 : 3, 1, showOfflineContacts);
                return;
            }
        }
        loginStage = 4;
        screenId = 10;
        subState = 0;
    }

    // The menu of one IM network.
    public final void refreshScreen() {
        boolean configured = protocol == 85 ? msnAutoLogin : protocol == 86 ? yahooAutoLogin : aimAutoLogin;
        currentMenu = new ScrollList(this, 24, protocolName(), 0);
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", configured ? (byte) 1 : (byte) 2, null, -1);
        subState = 24;
    }

    private void showList(int kind, String title, String[] names) {
        currentMenu = new ScrollList(this, kind, title, 0);
        for (int i = 0; i < names.length; i++) {
            currentMenu.addItem(-1, names[i], (byte) 1, null, -1);
        }
        subState = kind;
    }

    private void showChatRooms() {
        roomPage = 1;
        currentMenu = new ScrollList(this, 7, "Chat Rooms", 10);
        for (int i = 0; i < chatRooms.size(); i++) {
            Packet room = (Packet) chatRooms.elementAt(i);
            currentMenu.addItem(0, room.getString(1), (byte) 1, "(" + room.getInt(4) + "/" + room.getInt(3) + ")", -1);
        }
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenId = 10;
        subState = 7;
    }

    private void showChatMenu() {
        ChatView chat = panel.get(panel.selected);
        if (chat.type == 3) {
            showList(29, "Menu", new String[]{"List Users", "Private Chat", "Kick User", "Leave Room"});
        } else if (chat.type == 2) {
            showList(29, "Menu", new String[]{"Add to Contact List", "Invite User", "Close Chat"});
        } else {
            showList(29, "Menu", new String[]{"Close Chat"});
            if (chat.getText() != null) {
                currentMenu.insertItem(-1, 0, "Block User", (byte) 1);
                currentMenu.insertItem(-1, 0, "Invite User", (byte) 1);
            }
            if (chat.getId() == -1) {
                currentMenu.insertItem(-1, 0, "Add to Contact List", (byte) 1);
            }
        }
        display.setCurrent(this);
    }

    // Lists the groups to choose from; returns how many there are.
    private int chooseGroup(int purpose) {
        chooseFor = purpose;
        groupChooser = new ScrollList(this, 8, "Add to Group", subState);
        Vector groups = ContactTree.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            groupChooser.addItem(-1, ((Profile) groups.elementAt(i)).avatarUrl, (byte) 1, null, ((Profile) groups.elementAt(i)).total);
        }
        return groupChooser.getItemCount();
    }

    // Sends what waited for a group: a new contact, a move or an accepted request.
    private void groupChosen(int group) {
        if (chooseFor == 10) {
            showProgress("Move to Group", 0, "Processing...");
            client.sendMoveContact(selectedChatContact.index, group);
        } else if (chooseFor == 8) {
            showProgress("Accept Contact", 0, "Processing...");
            client.sendAcceptContactRequest((String) pendingRequests.elementAt(0), pendingAdd, pendingShare, group);
        } else {
            showProgress("Add Contact", 0, "Processing...");
            client.sendAddContact(pendingFields[0], pendingFields[2], pendingFields[1], pendingFields[5], pendingFields[3], pendingFields[4], group, pendingShare);
        }
    }

    private void addWithGroup() {
        if (chooseGroup(4) > 1) {
            subState = 8;
        } else {
            groupChosen(groupChooser.getItemValue(0));
        }
    }

    private void needActivation() {
        confirm(23, "Info", "You need to authenticate your account first.");
    }

    private void showInput(String title, String text, int action, int constraints) {
        pendingAction = action;
        inputBox = new TextBox(title, text, 320, constraints);
        inputBox.addCommand(action == 7 ? cmdSend : cmdContinue);
        inputBox.addCommand(cmdBack);
        inputBox.setCommandListener(this);
        display.setCurrent(inputBox);
    }

    // ------------------------------------------------------------------ forms

    private static String formTitle(int type) {
        switch (type) {
            case 3:
            case 4:
                return "Add Contact";
            case 5:
                return "Change Password";
            case 9:
                return "Contact Details";
            case 11:
                return "Create Room";
            case 13:
                return "Manual";
            case 14:
                return "Forgot Details";
            case 15:
                return "Login";
            case 17:
                return "Make Call";
            case 20:
                return "My Balance";
            case 23:
                return "Invite Friend";
            case 25:
                return "Recharge";
            case 27:
                return "Voucher/Prepaid Card";
            case 29:
                return "Credit Card";
            case 30:
                return "Registration";
            case 34:
                return "Search Room";
            case 38:
                return "Transfer credit";
            case 40:
                return "Resend Code";
            case 41:
                return "Authenticate Account";
            case 42:
                return connectionTypeChosen ? "Connection Type" : "Roshan";
            case 43:
                return "Welcome";
        }
        return "";
    }

    private static boolean isPopup(int screen) {
        switch (screen) {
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
                return true;
        }
        return false;
    }

    // The form of the current screen, built when the screen has changed.
    FormScreen form() {
        if (isPopup(screenId)) {
            if (requestForm == null || requestForm.type != screenId) {
                requestForm = screenId == 8 ? new FormScreen(this, "Contact Request", 8, (String) pendingRequests.elementAt(0))
                        : new FormScreen(this, "About", 1, null);
            }
            return requestForm;
        }
        if (currentForm == null || currentForm.type != screenId) {
            if (screenId == 22) {
                currentForm = new FormScreen(this, protocolName() + " Setup", 22, protocolName());
            } else {
                currentForm = new FormScreen(this, formTitle(screenId), screenId, null);
                if (screenId == 15) {
                    LoginSettings.loadCredentials();
                    currentForm.setCredentials(LoginSettings.savedCredentials[0], readSetting(1) == 1 ? LoginSettings.savedCredentials[1] : null);
                }
            }
        }
        return currentForm;
    }

    // The entered texts of the form's fields, in form order; null when a required one is empty.
    private String[] fields(FormScreen f) {
        String[] values = new String[8];
        int n = 0;
        for (int i = 0; i < f.itemCount(); i++) {
            if (f.getItemType(i) == 0 || f.getItemType(i) == 1) {
                String text = f.getText(i);
                boolean optional = f.type == 9 && n > 0;
                if ((text == null || text.length() == 0) && !optional) {
                    showNotice(f.getLabel(i) + " is required.", pendingAction, "Error", 0, screenId, 21);
                    return null;
                }
                values[n++] = text != null && text.length() > 0 ? text : null;
            } else if (f.getItemType(i) == 6 && f.getText(i).equals("TC") && !f.isChecked(i)) {
                showNotice("You must agree to the terms and conditions.", pendingAction, "Error", 0, screenId, 21);
                return null;
            }
        }
        return values;
    }

    private boolean option(FormScreen f, String name) {
        for (int i = 0; i < f.itemCount(); i++) {
            if (f.getItemType(i) == 6 && name.equals(f.getText(i))) {
                return f.isChecked(i);
            }
        }
        return false;
    }

    private void setField(FormScreen f, int field, String text) {
        for (int i = 0, n = 0; i < f.itemCount(); i++) {
            if (f.getItemType(i) == 0 && n++ == field) {
                f.setText(i, text);
            }
        }
    }

    // A button of the current form was pressed.
    private void formButton(FormScreen f, String button) {
        String[] v;
        if (button.equals("Help?")) {
            int topic = screenId == 11 ? 2 : screenId == 17 ? 4 : screenId == 27 ? 6 : screenId == 29 ? 3
                    : screenId == 30 ? 5 : screenId == 34 ? 1 : 17;
            showProgress("Help", 0, "Retrieving help...");
            client.sendHelpRequest(topic);
            return;
        }
        switch (screenId) {
            case 42:
                if (button.equals("Manual")) {
                    screenId = 13;
                    return;
                }
                Main.mode = button.equals("HTTP") ? Main.MODE_HTTP : Main.MODE_SOCKET;
                showProgress("Connection", 0, "Connecting to Server...");
                client.sendCommand((short) 2);
                return;
            case 13:
                if ((v = fields(f)) != null) {
                    GatewayConnection.gatewayHost = v[0];
                    GatewayConnection.protocolVersion = v[1];
                    Main.mode = Main.MODE_SOCKET;
                    showProgress("Ping", 0, "Testing Connection...");
                    client.sendCommand((short) 2);
                }
                return;
            case 43:
                screenId = button.equals("Login") ? 15 : 30;
                return;
            case 15:
                if (button.equals("Register")) {
                    screenId = 30;
                } else if (button.equals("Forgot Details")) {
                    screenId = 14;
                } else if (button.equals("Connection Type")) {
                    connectionTypeChosen = true;
                    screenId = 42;
                } else if ((v = fields(f)) != null) {
                    writeSetting(1, option(f, "Save Password") ? 1 : 0);
                    writeSetting(4, option(f, "MSN") ? 1 : 0);
                    writeSetting(5, option(f, "Yahoo!") ? 1 : 0);
                    writeSetting(7, option(f, "AIM") ? 1 : 0);
                    writeSetting(6, option(f, "Show offline contacts") ? 1 : 0);
                    showOfflineContacts = option(f, "Show offline contacts");
                    showProgress("Login", 0, "Connecting...");
                    client.sendLogin(v[0], v[1]);
                }
                return;
            case 30:
                if ((v = fields(f)) != null) {
                    showProgress("Registration", 0, "Registering User...");
                    client.sendRegistration(v[0], v[1], v[2]);
                }
                return;
            case 14:
                if ((v = fields(f)) != null) {
                    showProgress("Forgot Details", 0, "Requesting Info...");
                    client.sendForgotDetails(v[0]);
                }
                return;
            case 41:
                if (button.equals("Enter Code")) {
                    showInput("Enter Code", "", 13, TextField.NUMERIC);
                } else if (button.equals("Resend Code")) {
                    screenId = 40;
                } else if (activationFromMenu) {
                    screenId = 10;
                } else {
                    setLoginStage(2);
                }
                return;
            case 40:
                if ((v = fields(f)) != null) {
                    showProgress("Resend Code", 0, "Requesting Authentication Code...");
                    client.sendCommandWithText((short) 205, v[0]);
                }
                return;
            case 3:
                pendingFields = new String[6];
                addKind = button.equals("Mobile Number") ? 2 : button.equals("MSN") ? 3 : button.equals("Yahoo!") ? 4 : button.equals("AIM") ? 5 : 1;
                if (addKind == 1) {
                    currentForm = new FormScreen(this, "Add Contact", 4, null);
                    screenId = 4;
                } else {
                    showInput(addKind == 2 ? "Display Name" : button.equals("Yahoo!") ? "Yahoo! ID" : button + " Username", "", addKind == 2 ? 3 : 5, 0);
                }
                return;
            case 4:
                if ((v = fields(f)) != null) {
                    pendingFields = new String[6];
                    pendingFields[1] = v[0];
                    pendingShare = option(f, "Share Mobile");
                    addWithGroup();
                }
                return;
            case 9:
                if ((v = fields(f)) != null) {
                    showProgress("Update Details", 0, "Processing...");
                    client.sendContactUpdate(v[0], v[2], v[1], v[3], v[4], v[5], selectedChatContact.index, selectedChatContact.total);
                }
                return;
            case 5:
                if ((v = fields(f)) != null) {
                    showProgress("Change Password", 0, "Changing password...");
                    client.sendChangePassword(v[0], v[1]);
                }
                return;
            case 11:
                if ((v = fields(f)) != null) {
                    showProgress("Create Room", 0, "Processing...");
                    client.sendCommandWithText((short) 705, v[0]);
                }
                return;
            case 34:
                if ((v = fields(f)) != null) {
                    roomSearch = v[0];
                    roomPage = 1;
                    showProgress("Search Room", 0, "Retrieving Info...");
                    client.sendRoomListRequest(v[0], -1, null);
                }
                return;
            case 17:
                if ((v = fields(f)) != null) {
                    showProgress("Make Call", 0, "Retrieving Info...");
                    client.sendCallRequest(v[1], v[0], 1);
                }
                return;
            case 20:
                screenId = button.equals("Recharge") ? 25 : 38;
                return;
            case 25:
                if (button.equals("Credit Card")) {
                    screenId = 29;
                } else if (button.equals("Send Money")) {
                    showProgress("Recharge", 0, "Retrieving help...");
                    client.sendHelpRequest(16);
                } else {
                    screenId = 27;
                }
                return;
            case 27:
                if ((v = fields(f)) != null) {
                    showProgress("Voucher/Prepaid Card", 0, "Processing...");
                    client.sendPaymentDetails(5, null, null, null, null, null, null, v[0]);
                }
                return;
            case 29:
                if ((v = fields(f)) != null) {
                    pendingFields = v;
                    pendingFields[4] = button.substring(button.indexOf('$') + 1) + "00";
                    confirm(45, "Confirm", "You are about to recharge AUD$" + button.substring(button.indexOf('$') + 1) + " through credit card.");
                }
                return;
            case 38:
                if ((v = fields(f)) != null) {
                    pendingFields = v;
                    pendingAction = 46;
                    showProgress("Transfer credit", 0, "Acquiring confirmation...");
                    client.sendCreditTransfer(v[0], Integer.parseInt(v[1]) * 100, 1);
                }
                return;
            case 22:
                if ((v = fields(f)) != null) {
                    if (imAccount == null) {
                        imAccount = new Packet((short) 906);
                    }
                    int key = protocol == 85 ? 15 : protocol == 86 ? 18 : 21;
                    imAccount.addField(new TypedValue(key, v[0]));
                    imAccount.addField(new TypedValue(key + 1, v[1]));
                    showProgress(protocolName() + " Setup", 0, "Processing...");
                    client.sendAccountInfo();
                }
                return;
            case 23:
                if ((v = fields(f)) != null) {
                    showProgress("Invite Friend", 0, "Processing...");
                    client.sendInvite(v[0], v[1]);
                }
                return;
            case 8:
                if (button.equals("Allow")) {
                    pendingAdd = option(f, "Add to Contact List");
                    pendingShare = option(f, "Share Mobile");
                    if (chooseGroup(8) > 1) {
                        screenId = 10;
                        subState = 8;
                    } else {
                        groupChosen(groupChooser.getItemValue(0));
                    }
                } else {
                    showProgress("Contact Request", 0, "Processing...");
                    client.sendCommandWithText((short) 414, (String) pendingRequests.elementAt(0));
                }
                return;
        }
    }

    // Back from a form.
    private void formBack() {
        switch (screenId) {
            case 5:
            case 20:
            case 25:
                screenId = 10;
                showList(26, "My Account", new String[]{"My Balance", "Recharge", "Change Password"});
                break;
            case 9:
                screenId = panel.selected == -1 ? 10 : 6;
                break;
            case 11:
            case 34:
                showChatRooms();
                break;
            case 13:
                screenId = 42;
                break;
            case 14:
            case 30:
            case 42:
                screenId = 15;
                break;
            case 22:
                if (loginStage == 0) {
                    writeSetting(protocol == 85 ? 4 : protocol == 86 ? 5 : 7, 0);
                    setLoginStage(3);
                } else {
                    loginStage = 4;
                    screenId = 10;
                    refreshScreen();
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
            case 1:
                screenId = 10;
                subState = 3;
                break;
            case 12:
                screenId = 11;
                break;
            case 18:
                screenId = 17;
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
                screenId = panel.selected == -1 ? 10 : 6;
                break;
        }
    }

    // ------------------------------------------------------------------ menus

    ScrollList activeDialog() {
        switch (subState) {
            case 0:
                return null;
            case 1:
                return contactMenu;
            case 2:
                return groupMenu;
            case 3:
                return settingsMenu;
            case 8:
                return groupChooser;
            case 10:
                return mainMenu;
            case 20:
                return infoDialog;
            case 21:
                return imNotice;
            case 22:
                return alertForm;
            case 23:
                return progressForm;
        }
        return currentMenu;
    }

    private Profile selectedRow() {
        return ContactTree.getItem(ContactTree.getCursor());
    }

    // Opens the menu of the selected roster row.
    private void openMenu() {
        Profile row = selectedRow();
        if (row.state == 3) {
            subState = 10;
            mainMenu.reset();
        } else if (row.state == 0) {
            groupMenu.setItem(0, -1, row.online ? "Expand" : "Collapse", row.depth == 0 ? (byte) 2 : (byte) 1, null, -1);
            subState = 2;
            groupMenu.reset();
        } else {
            subState = 1;
            contactMenu.reset();
        }
    }

    // An item of a popup list was chosen.
    private void menuSelect(ScrollList menu) {
        if (menu.getItemCount() == 0 || menu.isGreyed(menu.selected)) {
            return;
        }
        String item = menu.getItemText(menu.selected);
        ChatView chat = panel.selected == -1 ? null : panel.get(panel.selected);
        switch (subState) {
            case 7:
                switch (menu.getItemValue(menu.selected)) {
                    case 1:
                        roomSearch = null;
                        roomPage = 1;
                        showProgress("Chat Rooms", 0, "Retrieving...");
                        client.sendRoomListRequest(null, -1, null);
                        return;
                    case 2:
                        screenId = 34;
                        subState = 0;
                        return;
                    case 3:
                        screenId = 11;
                        subState = 0;
                        return;
                    case 4:
                    case 5:
                        roomPage += menu.getItemValue(menu.selected) == 4 ? 1 : -1;
                        showProgress("Chat Rooms", 0, "Retrieving...");
                        client.sendRoomListRequest(roomSearch, roomPage, null);
                        return;
                }
                showProgress("Chat Rooms", 7, "Joining Chat Room...");
                client.sendCommandWithText((short) 703, item);
                return;
            case 8:
                groupChosen(menu.getItemValue(menu.selected));
                return;
            case 9:
                showProgress("Presence", 0, "Changing Presence...");
                client.sendPresence(menu.selected == 0 ? 1 : menu.selected == 1 ? 4 : menu.selected == 2 ? 3 : 99);
                return;
            case 25:
                panel.addOrUpdate(selectedChatContact, item.startsWith("MSN") ? 4 : item.startsWith("Yahoo!") ? 6 : item.startsWith("AIM") ? 5 : 1, 1);
                return;
            case 27:
                protocol = item.equals("MSN") ? 85 : item.equals("Yahoo!") ? 86 : 87;
                refreshScreen();
                return;
            case 30:
                showProgress("Kick User", 0, "Request Kick...");
                client.sendRoomAction(item, chat.sender);
                return;
            case 31:
                if (menu.selected == 0) {
                    showInput("Enter Username", "", 38, 0);
                    return;
                }
                privateChat(item);
                return;
            case 32:
                showProgress("Invite User", 0, "Inviting user...");
                client.sendGroupChatInvite(chat.type == 2 ? null : chat.getText(), item, chat.type == 2 ? chat.sender : null);
                return;
            case 33:
                return;
            case 35:
                currentForm = new FormScreen(this, "Add Contact", 4, item);
                screenId = 4;
                subState = 0;
                return;
        }
        if (item.equals("Chat")) {
            selectedChatContact = selectedRow();
            Profile c = selectedChatContact;
            currentMenu = new ScrollList(this, 25, "Chat", subState);
            if (c.email != null) {
                currentMenu.addItem(-1, "Chat", (byte) 1, null, -1);
            }
            if (msnEnabled && c.city != null) {
                currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
            }
            if (yahooEnabled && c.country != null) {
                currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
            }
            if (aimEnabled && c.status != null) {
                currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
            }
            subState = 25;
            if (currentMenu.getItemCount() <= 1) {
                if (currentMenu.getItemCount() == 0) {
                    currentMenu.addItem(-1, "Chat", (byte) 1, null, -1);
                }
                menuSelect(currentMenu);
            }
        } else if (item.equals("Expand") || item.equals("Collapse")) {
            tree.setExpanded(item.equals("Collapse"), ContactTree.getCursor());
            ContactTree.setNeedsRedraw(true);
            subState = 0;
        } else if (item.equals("Make Call")) {
            if (!authenticated) {
                needActivation();
                return;
            }
            Profile row = selectedRow();
            screenId = 17;
            subState = 0;
            currentForm = new FormScreen(this, "Make Call", 17, null);
            setField(currentForm, 0, row.state == 1 ? row.description : null);
            setField(currentForm, 1, callerNumber);
        } else if (item.equals("Send SMS")) {
            if (!authenticated) {
                needActivation();
                return;
            }
            selectedChatContact = selectedRow().state == 1 ? selectedRow() : null;
            subState = 0;
            showInput("SMS Message", "", 1, 0);
        } else if (item.equals("Add Contact")) {
            screenId = 3;
            subState = 0;
        } else if (item.equals("Invite Friend")) {
            screenId = 23;
            subState = 0;
        } else if (item.equals("My Account")) {
            showList(26, "My Account", new String[]{"My Balance", "Recharge", "Change Password"});
        } else if (item.equals("My Balance")) {
            showProgress("Account Balance", subState, "Retrieving Balance...");
            client.sendCommand((short) 901);
        } else if (item.equals("Recharge")) {
            screenId = 25;
            subState = 0;
        } else if (item.equals("Change Password")) {
            screenId = 5;
            subState = 0;
        } else if (item.equals("Other IM")) {
            showList(27, "IMs", new String[]{"MSN", "Yahoo!", "AIM"});
        } else if (item.equals("Sign In")) {
            loginStage = 4;
            showProgress("Connect", subState, "Connecting to " + protocolName());
            client.sendImCommand((short) 206, protocol == 85 ? 2 : protocol == 86 ? 4 : 3, 1, showOfflineContacts);
        } else if (item.equals("Sign Out")) {
            showProgress("Disconnect", subState, "Disconnecting from " + protocolName());
            client.sendImCommand((short) 302, protocol == 85 ? 2 : protocol == 86 ? 4 : 3, 0, false);
        } else if (item.equals("Add/Edit IM")) {
            loginStage = 2;
            currentForm = null;
            if (imAccount == null) {
                showProgress("IM Details", subState, "Retrieving IM Details...");
                client.sendCommand((short) 905);
                return;
            }
            screenId = 22;
            subState = 0;
            int key = protocol == 85 ? 15 : protocol == 86 ? 18 : 21;
            form().setCredentials(imAccount.getString(key), imAccount.getString(key + 1));
        } else if (item.equals("Remove IM")) {
            confirm(30, "Remove IM", "Removing " + protocolName() + " IM will remove all " + protocolName() + " contacts as well as your login details for that messenger.");
            alertForm.previousState = 24;
        } else if (item.equals("View Details")) {
            Profile c = selectedChatContact = selectedRow();
            currentForm = new FormScreen(this, "Contact Details", 9, null);
            String[] values = {c.nickname, c.email, c.description, c.city, c.country, c.status};
            for (int i = 0; i < values.length; i++) {
                setField(currentForm, i, values[i]);
            }
            screenId = 9;
            subState = 0;
        } else if (item.equals("Delete Contact")) {
            selectedChatContact = selectedRow();
            confirm(21, "Delete Contact?", "You are about to delete \"" + selectedChatContact.nickname + "\" from your contact list.");
        } else if (item.equals("Move to Group")) {
            selectedChatContact = selectedRow();
            chooseGroup(10);
            subState = 8;
        } else if (item.equals("Add Group")) {
            subState = 0;
            showInput("Group Name", "", 0, 0);
        } else if (item.equals("Rename Group")) {
            selectedContact = selectedRow();
            subState = 0;
            showInput("New Group Name", "", 10, 0);
        } else if (item.equals("Delete Group")) {
            selectedContact = selectedRow();
            if (selectedContact.depth != 0) {
                showNotice("Group must be empty.", pendingAction, "Warning", 2, screenId, 21);
            } else if (ContactTree.getGroups().size() <= 1) {
                showNotice("You must have at least one group.", pendingAction, "Warning", 2, screenId, 21);
            } else {
                confirm(22, "Delete Group?", "You are about to delete the group \"" + selectedContact.avatarUrl + "\" from your contact list.");
            }
        } else if (item.equals("Set Presence")) {
            currentMenu = new ScrollList(this, 9, "Presence", 0);
            currentMenu.addItem(10, "Online", (byte) 1, null, -1);
            currentMenu.addItem(11, "Away", (byte) 1, null, -1);
            currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
            currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
            subState = 9;
        } else if (item.equals("Settings")) {
            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
            settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
            settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.mode == Main.MODE_HTTP ? "HTTP" : "TCP", -1);
            settingsMenu.reset();
            subState = 3;
        } else if (item.equals("Save Password")) {
            writeSetting(1, readSetting(1) == 1 ? 0 : 1);
            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
        } else if (item.equals("Sound")) {
            writeSetting(2, readSetting(2) == 1 ? 2 : 1);
            settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
        } else if (item.equals("Blocked Users")) {
            showProgress("Blocked Users", 3, "Retrieving...");
            client.requestBlockList();
        } else if (item.equals("About")) {
            screenId = 1;
            subState = 0;
        } else if (item.equals("Open Chat Rooms")) {
            roomSearch = null;
            chatRooms.removeAllElements();
            showProgress("Chat Rooms", 0, "Retrieving...");
            client.sendRoomListRequest(null, -1, recentRooms());
        } else if (item.equals("Exit")) {
            showProgress("Logout", 0, "Logging out...");
            client.sendCommand((short) 300);
        } else if (item.equals("List Users") || item.equals("Private Chat") || item.equals("Kick User")) {
            pendingAction = item.equals("Kick User") ? 39 : item.equals("List Users") ? 40 : 41;
            showProgress(item, 29, "Retrieving...");
            client.sendCommandWithText((short) 707, chat.sender);
        } else if (item.equals("Leave Room")) {
            showProgress("Leave Room", 0, "Processing...");
            client.sendCommandWithText((short) 704, chat.sender);
        } else if (item.equals("Close Chat")) {
            if (chat.type == 2) {
                showProgress("Leave Room", 0, "Leaving Group Chat...");
                client.sendCommandWithText((short) 753, chat.sender);
            } else {
                panel.removeSelected();
                subState = 0;
            }
        } else if (item.equals("Add to Contact List")) {
            if (chat.type == 2) {
                pendingAction = 42;
                showProgress("Group Chat", 29, "Retrieving User list...");
                client.sendCommandWithText((short) 754, chat.sender);
            } else {
                currentForm = new FormScreen(this, "Add Contact", 4, chat.getText());
                screenId = 4;
                subState = 0;
            }
        } else if (item.equals("Invite User")) {
            currentMenu = new ScrollList(this, 32, "Invite User", 29);
            // online contacts of the own network, up to the end of the roster
            try {
                for (int i = 0; ; i++) {
                    Profile c = ContactTree.getItem(i);
                    if (c.state == 1 && c.email != null && c.gender != 99 && !c.email.equals(LoginSettings.savedCredentials[0]) && !c.email.equals(chat.getText())) {
                        currentMenu.addItem(-1, c.email, (byte) 1, null, -1);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            if (currentMenu.getItemCount() == 0) {
                showNotice("None of your contacts are online.", pendingAction, "Warning", 29, screenId, 21);
            } else {
                subState = 32;
            }
        } else if (item.equals("Block User")) {
            confirm(35, "Block User", "Are you sure you would like to block " + chat.getText() + " ?");
        }
    }

    private void privateChat(String user) {
        Profile c = new Profile(user, 1, 1, 0);
        c.setField(57, user);
        panel.addOrUpdate(c, 1, 1);
    }

    // ------------------------------------------------------------------ commands and keys

    // The command FIRE stands for in the current state.
    private Command currentCommand() {
        if (subState > 0) {
            switch (subState) {
                case 20:
                case 22:
                    return cmdContinue;
                case 21:
                case 23:
                case 33:
                    return cmdBack;
                case 34:
                    return cmdUnblock;
            }
            return cmdSelect;
        }
        if (screenId == 10) {
            return cmdMenu;
        }
        if (screenId == 6) {
            return cmdWrite;
        }
        if (isPopup(screenId) && screenId != 8) {
            return cmdClose;
        }
        FormScreen f = form();
        return f.getItemType(f.selected) == 5 ? cmdContinue : cmdEdit;
    }

    // Shows the soft commands of the current state; a change of commands repaints, so only changes are made.
    private void updateCommands() {
        Command primary = currentCommand();
        Command second = null;
        if (primary == cmdBack || primary == cmdClose) {
            primary = null;
        }
        if (subState > 0) {
            second = subState == 20 ? cmdContinue : cmdBack;
        } else if (screenId == 6) {
            second = cmdMenu;
        } else if (screenId == 15 || (screenId == 42 && !connectionTypeChosen)) {
            second = cmdExit;
        } else if (isPopup(screenId) && screenId != 8) {
            second = cmdClose;
        } else if (screenId != 10 && screenId != 41 && screenId != 43 && screenId != 8) {
            second = cmdBack;
        }
        if (primary == shownPrimary && second == shownSecond) {
            return;
        }
        if (shownPrimary != null) {
            removeCommand(shownPrimary);
        }
        if (shownSecond != null) {
            removeCommand(shownSecond);
        }
        shownPrimary = primary;
        shownSecond = second;
        if (primary != null) {
            addCommand(primary);
        }
        if (second != null && second != primary) {
            addCommand(second);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (RecordStoreHelper.handleCommand(this, c, d)) {
            return;
        }
        if (d == inputBox && d != null) {
            textEntered(c == cmdBack ? null : inputBox.getString());
        } else if (c == cmdExit) {
            if (screenId == 15 || screenId == 42) {
                midlet.exit();
                return;
            }
        } else if (c == cmdMenu) {
            if (screenId == 6) {
                showChatMenu();
            } else {
                openMenu();
            }
        } else if (c == cmdWrite) {
            showInput("Write Message:", "", 7, 0);
        } else if (c == cmdSelect) {
            menuSelect(activeDialog());
        } else if (c == cmdUnblock) {
            showProgress("Blocked Users", 3, "Unblocking " + currentMenu.getItemText(currentMenu.selected));
            client.sendBlockUser(currentMenu.getItemText(currentMenu.selected), false);
        } else if (c == cmdClose) {
            formBack();
        } else if (c == cmdBack) {
            back();
        } else if (c == cmdContinue || c == cmdSend) {
            if (subState == 20 || subState == 22) {
                dialogContinue();
            } else if (subState == 0) {
                FormScreen f = form();
                formButton(f, f.getLabel(f.selected));
            }
        } else if (c == cmdEdit) {
            FormScreen f = form();
            if (f.getItemType(f.selected) == 6) {
                f.setChecked(f.selected, !f.isChecked(f.selected));
            } else if (f.getItemType(f.selected) <= 1) {
                // The sibling canvases' constraints: phone numbers, and digits for amounts, card fields and Port.
                String label = f.getLabel(f.selected);
                showInput(label, f.getText(f.selected) != null ? f.getText(f.selected) : "", 50,
                        f.getItemType(f.selected) == 1 || label.equals("Password") ? TextField.PASSWORD
                        : label.equals("Mobile Number") || screenId == 17 ? TextField.PHONENUMBER
                        : screenId == 29 ? (label.equals("Name on Card") || label.equals("Credit Card Number") ? TextField.ANY : TextField.NUMERIC)
                        : screenId == 38 ? (label.equals("Recipient username") ? TextField.ANY : TextField.NUMERIC)
                        : label.equals("Port") ? TextField.NUMERIC : TextField.ANY);
            }
        }
        repaint();
    }

    private void back() {
        switch (subState) {
            case 0:
                formBack();
                return;
            case 21:
                if (imNotice.previousState == -1) {
                    screenId = 15;
                    ContactTree.clearItems();
                    subState = 0;
                    return;
                }
                subState = imNotice.previousState;
                if (subState == 7) {
                    showChatRooms();
                } else if (subState == 29) {
                    showChatMenu();
                }
                // a failed IM sign-in at login moves on to the next network
                if (loginStage == 1) {
                    protocol++;
                    connectToNetwork();
                }
                return;
            case 22:
                if (alertForm.previousState == 24) {
                    refreshScreen();
                } else {
                    subState = alertForm.previousState;
                }
                return;
            case 23:
                subState = progressForm.previousState;
                client.cancelPending();
                progressForm.hide();
                return;
            case 7:
                if (currentMenu.previousState == 10) {
                    subState = 10;
                } else {
                    showChatRooms();
                }
                return;
            case 8:
                subState = groupChooser.previousState;
                return;
            case 24:
                showList(27, "IMs", new String[]{"MSN", "Yahoo!", "AIM"});
                return;
            case 25:
            case 26:
            case 27:
            case 3:
            case 9:
                openMenu();
                return;
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
                showChatMenu();
                return;
            case 34:
                subState = 3;
                return;
        }
        subState = 0;
    }

    private void dialogContinue() {
        switch (pendingAction) {
            case 12:
                subState = 0;
                screenId = 15;
                return;
            case 14:
                announcement = null;
                setLoginStage(3);
                return;
            case 18:
                if (activationFromMenu) {
                    subState = 0;
                    screenId = 10;
                } else {
                    setLoginStage(2);
                }
                return;
            case 20:
                setLoginStage(1);
                return;
            case 21:
                showProgress("Delete Contact", 0, "Processing...");
                client.sendCommandWithInt((short) 406, selectedChatContact.index);
                return;
            case 22:
                showProgress("Delete Group", 0, "Processing...");
                client.sendCommandWithInt((short) 409, selectedContact.total);
                return;
            case 23:
                activationFromMenu = true;
                screenId = 41;
                subState = 0;
                return;
            case 29:
                showProgress("Make Call", 0, "Requesting CallBack...");
                client.sendCallRequest(phoneNumber, destinationNumber, 0);
                return;
            case 30:
                loginStage = 3;
                if (imAccount == null) {
                    imAccount = new Packet((short) 906);
                }
                int key = protocol == 85 ? 15 : protocol == 86 ? 18 : 21;
                imAccount.addField(new TypedValue(key, ""));
                imAccount.addField(new TypedValue(key + 1, ""));
                showProgress("Remove IM", 24, "Removing " + protocolName() + "...");
                client.sendAccountInfo();
                return;
            case 34:
                showList(26, "My Account", new String[]{"My Balance", "Recharge", "Change Password"});
                return;
            case 35:
                showProgress("Block User", 29, "Processing...");
                client.sendBlockUser(panel.get(panel.selected).getText(), true);
                return;
            case 43:
                subState = infoDialog.previousState;
                return;
            case 45:
                showProgress("Recharge", 0, "Processing...");
                client.sendPaymentDetails(3, pendingFields[1], pendingFields[2], pendingFields[4], pendingFields[3], pendingFields[0], null, null);
                return;
            case 46:
                showProgress("Transfer credit", 0, "Transfering credit...");
                client.sendCreditTransfer(pendingFields[0], Integer.parseInt(pendingFields[1]) * 100, 2);
                return;
        }
        subState = 0;
    }

    // Text came back from the TextBox; null when it was left with Back.
    private void textEntered(String text) {
        display.setCurrent(this);
        if (text == null) {
            if (pendingAction == 38) {
                showChatMenu();
            }
            return;
        }
        if (text.length() == 0 && pendingAction != 50) {
            return;
        }
        switch (pendingAction) {
            case 50:
                FormScreen f = form();
                f.setText(f.selected, text);
                return;
            case 0:
                showProgress("Add Group", 0, "Processing...");
                client.sendAddGroup(text);
                return;
            case 10:
                showProgress("Update", 0, "Processing...");
                client.sendGroupUpdate(text, selectedContact.total);
                return;
            case 1:
                smsText = text;
                showInput("Mobile Number", selectedChatContact != null && selectedChatContact.description != null ? selectedChatContact.description : "", 2, TextField.PHONENUMBER);
                return;
            case 2:
                showProgress("Send SMS", 0, "Sending SMS...");
                client.sendMessageWithId((short) 2, text, -1, smsText);
                return;
            case 7:
                ChatView chat = panel.get(panel.selected);
                if (chat.type == 1) {
                    client.sendMessageWithId((short) chat.messageId, chat.messageId == 4 ? chat.getDate() : chat.messageId == 6 ? chat.getStatus()
                            : chat.messageId == 5 ? chat.getIcon() : chat.getText(), chat.getId(), text);
                } else {
                    client.sendMessageTo((short) chat.messageId, chat.sender, text, chat.type);
                }
                chat.addMessage(0, LoginSettings.savedCredentials[0], text);
                return;
            case 13:
                showProgress("Authenticate", 0, "Authenticating...");
                client.sendCommandWithText((short) 204, text);
                return;
            case 38:
                privateChat(text.toLowerCase());
                return;
            case 3:
                pendingFields[0] = text;
                showInput("Mobile Number", "", 4, TextField.PHONENUMBER);
                return;
            case 4:
            case 5:
                pendingFields[pendingAction == 4 ? 2 : addKind] = text;
                pendingShare = false;
                addWithGroup();
                return;
        }
    }

    public final void handleKey(int keyCode) {
        ScrollList popup = activeDialog();
        int action = getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            if (screenId == 10 && subState == 0) {
                openMenu();
                menuSelect(activeDialog());
            } else {
                commandAction(currentCommand(), this);
            }
        } else if (popup != null) {
            if (action == Canvas.UP) {
                popup.moveUp();
            } else if (action == Canvas.DOWN) {
                popup.moveDown();
            }
        } else if (screenId == 10 || screenId == 6) {
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                panel.move(action == Canvas.LEFT ? 1 : 2);
            } else if (screenId == 6 && action == Canvas.UP) {
                panel.get(panel.selected).scrollUp();
            } else if (screenId == 6 && action == Canvas.DOWN) {
                panel.get(panel.selected).scrollDown();
            } else if (action == Canvas.UP) {
                tree.moveUp();
            } else if (action == Canvas.DOWN) {
                tree.ensureCursorVisible();
            } else if (screenId == 10 && keyCode == Canvas.KEY_NUM3) {
                tree.scrollUp();
            } else if (screenId == 10 && keyCode == Canvas.KEY_NUM9) {
                tree.scrollDown();
            } else if (screenId == 10 && keyCode == Canvas.KEY_NUM1) {
                tree.scrollToTop();
            } else if (screenId == 10 && keyCode == Canvas.KEY_NUM7) {
                tree.scrollToBottom();
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            FormScreen f = form();
            if (isPopup(screenId) && screenId != 8) {
                if (action == Canvas.UP) {
                    f.scrollUp();
                } else {
                    f.scrollDown();
                }
            } else if (action == Canvas.UP) {
                f.focusPrevious();
            } else {
                f.focusNext();
            }
        }
        repaint();
    }

    // ------------------------------------------------------------------ paint

    public final void paint(Graphics g) {
        if (!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6) && subState == 0) {
            requestForm = null;
            screenId = 8;
        } else if (infoMessage != null && display.getCurrent() != inputBox) {
            showNotice(infoMessage, 43, "Info", subState, screenId, 20);
            infoMessage = null;
        }
        if (screenId != 10 && screenId != 6) {
            form().paint(g);
        } else {
            panel.paint(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, contentTop, screenWidth, contentHeight);
            g.setColor(255, 255, 255);
            g.fillRect(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
            g.setClip(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
            if (panel.selected == -1) {
                tree.paint(g);
            } else {
                panel.get(panel.selected).paint(g);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        ScrollList popup = activeDialog();
        if (popup != null) {
            int x = (screenWidth - popup.width) / 2;
            int y = (contentHeight - popup.height) / 2 + contentTop;
            g.setColor(160, 160, 160);
            g.fillRect(x + 3, y + 3, popup.width, popup.height);
            g.setClip(x, y, popup.width + 1, popup.height + 1);
            popup.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        updateCommands();
    }

    public static void cleanup() {
        screenId = pendingAction = 0;
        authenticated = msnEnabled = yahooEnabled = aimEnabled = msnAutoLogin = yahooAutoLogin = aimAutoLogin = false;
        connectionTypeChosen = showOfflineContacts = activationFromMenu = false;
        callerNumber = noticeText = alertMessage = announcement = infoMessage = null;
        amountLabel = "Amount (AUD$)";
        balanceText = phoneNumber = destinationNumber = "";
        margin = 2;
        iconCache = new Hashtable();
        // kept: screenWidth, screenHeight, contentTop, contentHeight, measureGraphics (from the screen; the views read them)
    }
}
