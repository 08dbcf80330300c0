/*
 * Builds and draws a scrolling form on the canvas, made of labels, text and password fields,
 * buttons, spacers and check options. The constructor fills one Vector of LinkInfo items with a
 * fixed layout for the numeric screen type, word-wrapping long text into several items. Item
 * indexes are shared by all other code. focusNext, focusPrevious, scrollDown and scrollUp move the
 * selected index and a visible window bounded by topIndex and lastVisible. paint draws that window
 * either downward from topIndex or upward from lastVisible, depending on bottomAnchored. Item
 * heights live in static fields that each constructor sets from the measuring font and cleanup
 * resets.
 */
package app.contact;

import app.contact.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The navigation methods lock on this, and every public instance method and paint is synchronized
 * on the same object, so window updates, accessor calls and painting never interleave.
 */
public final class FormScreen
{
    /**
     * Form items in display order. selected, topIndex, lastVisible and every accessor address
     * positions in this Vector. Items are appended only while the constructor runs, and are later
     * replaced in place only by setCredentials, so indexes stay stable after construction.
     */
    private Vector items;

    /**
     * Like the other height fields, static: shared by every FormScreen and overwritten by each
     * constructor from the font of ChatCanvas.measureGraphics.
     */
    private static int titleHeight;

    /**
     * Button body height, font height + 4. In layout a button takes buttonHeight + 2 pixels.
     */
    private static int buttonHeight;

    public String title;

    /**
     * Index of the focused item. paint compares each drawn index with it to pick focused styling,
     * and the focus methods step it over labels and spacers.
     */
    public int selected = 0;

    /**
     * Pixels taken by a spacer item (kind 4), both in layout and in paint.
     */
    private static int spacerHeight = 3;

    /**
     * Row height of a label line; a label uses lineHeight + 1 pixels including its gap.
     */
    private static int lineHeight;

    /**
     * Height of a text or password field's box; each field takes fieldHeight + 2 pixels.
     */
    private static int fieldHeight;

    /**
     * Row height of one check-option line; each line takes checkHeight + 2 pixels.
     */
    private static int checkHeight;

    /**
     * Left margin for labels and field boxes. Buttons and check items are drawn at indent + 2.
     */
    private static int indent = 4;

    /**
     * Width limit for wrapped label lines, read from ChatCanvas.screenWidth when the object is
     * created, so the screen width must already be set. For example, 176 gives 170.
     */
    private int wrapWidth = ChatCanvas.screenWidth - 6;

    /**
     * Width of a field's box, for example 150 on a 176-pixel screen. The text inside is truncated
     * to 6 pixels less than this.
     */
    private int fieldWidth = wrapWidth - 20;

    /**
     * Screen kind passed by the caller. It selects the item list and the initial focus rule in the
     * constructor, and 42 also draws a centred icon in paint.
     */
    public int type;

    /**
     * First item painted when the form is drawn top-down. It is also moved by the scroll and focus
     * methods.
     */
    private int topIndex = 0;

    /**
     * Last item inside the window, possibly only partly shown. In bottom-anchored mode paint
     * starts from this item and works upward.
     */
    private int lastVisible = 0;

    /**
     * 0 makes paint lay items downward from topIndex under the title; 1 makes it lay them upward
     * from lastVisible near the bottom edge.
     */
    private int bottomAnchored = 0;

    /**
     * Sets the shared heights, appends the item list for the given type, measures how many items
     * fit from the top, then picks the first focused item. data is used only by the types that
     * read it: as a default field value, a name inside sentences, or multi-line text.
     */
    public FormScreen(ChatCanvas canvas, String title, int type, String data)
    {
        this.items = new Vector();
        this.title = title;
        this.type = type;
        checkHeight = fieldHeight = lineHeight = titleHeight = ChatCanvas.measureGraphics
                .getFont().getHeight() + 2;
        buttonHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
        // Each case appends items in display order. addField adds three items (caption, field,
        // spacer), and the wrap helpers add one item per wrapped line, so item indexes are not
        // known until construction ends.
        switch (this.type) {
            case 3:
                addWrappedLabel("Type of Contact:");
                this.items.addElement(new LinkInfo(false, null, 5, "mig33"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Mobile Number"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "MSN"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Yahoo!"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "AIM"));
                break;
            case 4:
                addField("mig33 Username", data);
                addWrappedOption("Share my mobile number", false, "Share Mobile");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Continue"));
                break;
            case 5:
                addWrappedLabel("Username");
                addWrappedLabel(LoginSettings.savedCredentials[0]);
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedLabel("Current Password");
                this.items.addElement(new LinkInfo(false, null, 0, "Password"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addField("New Password", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Update"));
                break;
            case 11:
                addField("New room name", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Create"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 8:
                addWrappedLabel(data + " has added you to his/her contact list.");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Allow"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Reject"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedOption("Add " + data + " to my contact list", true,
                        "Add to Contact List");
                addWrappedOption("Share my mobile number with " + data, false, "Share Mobile");
                break;
            case 9:
                addField("Display Name", null);
                addField("mig33 Username", null);
                addField("Mobile Number", null);
                addField("MSN Username", null);
                addField("Yahoo! ID", null);
                addField("AIM Username", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Update"));
                break;
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                // Splits data at each newline: non-empty lines become wrapped labels and empty
                // lines become spacers. For example, "A\n\nB" yields label A, a spacer and label
                // B. A trailing newline adds nothing more, because the loop ends once startAt
                // reaches the length.
                int startAt = 0;
                while (startAt < data.length()) {
                    int cr = data.indexOf("\n", startAt);
                    if (cr == -1) {
                        addWrappedLabel(data.substring(startAt, data.length()));
                        break;
                    }
                    if (data.substring(startAt, cr) != null
                            && data.substring(startAt, cr).length() != 0) {
                        addWrappedLabel(data.substring(startAt, cr));
                    } else {
                        this.items.addElement(new LinkInfo(false, null, 4, null));
                    }
                    startAt = cr + 1;
                }
                break;
            case 13:
                addField("Server", GatewayConnection.gatewayHost);
                addField("Port", GatewayConnection.protocolVersion);
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Connect"));
                break;
            case 14:
                addWrappedLabel("Your username and password will be sent by SMS to your mobile phone.");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addField("Mobile Number", ChatCanvas.callerNumber);
                this.items.addElement(new LinkInfo(false, null, 5, "Continue"));
                break;
            case 15:
                addField("Username", null);
                this.items.addElement(new LinkInfo(false, null, 2, "Password"));
                this.items.addElement(new LinkInfo(false, null, 1, "Password"));
                // Each stored setting ticks its option when it equals 1.
                addWrappedOption("Save Password", ChatCanvas.readSetting(1) == 1, "Save Password");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Login"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Register"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Forgot Details"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Connection Type"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedLabel("Connect to:");
                addWrappedOption("MSN", ChatCanvas.readSetting(4) == 1, "MSN");
                addWrappedOption("Yahoo!", ChatCanvas.readSetting(5) == 1, "Yahoo!");
                addWrappedOption("AIM", ChatCanvas.readSetting(7) == 1, "AIM");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedOption("Show offline contacts", ChatCanvas.readSetting(6) == 1,
                        "Show offline contacts");
                break;
            case 17:
                addField("Destination Number", null);
                addField("Origin Number", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Call Now"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 20:
                addWrappedLabel(ChatCanvas.balanceText);
                this.items.addElement(new LinkInfo(false, null, 5, "Recharge"));
                this.items.addElement(new LinkInfo(false, null, 5, "Transfer credit"));
                break;
            case 22:
                this.items.addElement(new LinkInfo(false, null, 2, "Username"));
                // For MSN only, a hint label sits between the Username caption and its field.
                if (data.equals("MSN")) {
                    addWrappedLabel("(e.g. user@mail.com)");
                }
                this.items.addElement(new LinkInfo(false, null, 0, "Username"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 2, "Password"));
                this.items.addElement(new LinkInfo(false, null, 1, "Password"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Save"));
                break;
            case 23:
                addWrappedLabel("Invite your friends to join mig33. Get bonus credit when they authenticate their account.");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addField("Mobile Number", null);
                addField("Your name", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Invite Friend"));
                break;
            case 25:
                addWrappedLabel("Recharge by:");
                this.items.addElement(new LinkInfo(false, null, 5, "Credit Card"));
                this.items.addElement(new LinkInfo(false, null, 5, "Voucher/Prepaid Card"));
                this.items.addElement(new LinkInfo(false, null, 5, "Send Money"));
                break;
            case 27:
                addField("Number", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Recharge"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 29:
                addField("Name on Card", null);
                addField("Credit Card Number", null);
                addField("Expiry Date (MMYY)", null);
                addField("Verification N0. (CVN)", null);
                this.items.addElement(new LinkInfo(false, null, 5, "Recharge AUD$10"));
                this.items.addElement(new LinkInfo(false, null, 5, "Recharge AUD$20"));
                this.items.addElement(new LinkInfo(false, null, 5, "Recharge AUD$50"));
                // The pending alert text, when present, appears between the amount buttons and
                // Help.
                if (ChatCanvas.alertMessage != null) {
                    addWrappedLabel(ChatCanvas.alertMessage);
                }
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 30:
                addField("Username", null);
                addField("Password", null);
                this.items.addElement(new LinkInfo(false, null, 2, "Mobile Number"));
                this.items.addElement(new LinkInfo(false, null, 2, "(Inc. Country Code)"));
                this.items.addElement(new LinkInfo(false, null, 0, "Mobile Number"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedOption("I agree to the terms and conditions (see www.chatservice.example)",
                        true,
                        "TC");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Submit"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 34:
                addField("Room Name", data);
                this.items.addElement(new LinkInfo(false, null, 5, "Search"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 38:
                addField("Recipient username", null);
                addField(ChatCanvas.amountLabel, null);
                if (ChatCanvas.alertMessage != null) {
                    addWrappedLabel(ChatCanvas.alertMessage);
                }
                this.items.addElement(new LinkInfo(false, null, 5, "Submit"));
                this.items.addElement(new LinkInfo(false, null, 5, "Help?"));
                break;
            case 40:
                addWrappedLabel("This is your mobile number. Please change it if it is incorrect.");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addField("Mobile Number", ChatCanvas.callerNumber);
                this.items.addElement(new LinkInfo(false, null, 5, "Continue"));
                break;
            case 41:
                addWrappedLabel("Enter your activation code to make calls, send SMS and receive your free credit!");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Enter Code"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Resend Code"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Remind me later"));
                break;
            case 42:
                addWrappedLabel("Please select your connection type below. If you are unsure, try TCP first.");
                this.items.addElement(new LinkInfo(false, null, 5, "TCP"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "HTTP"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                this.items.addElement(new LinkInfo(false, null, 5, "Manual"));
                break;
            case 43:
                addWrappedLabel("Connection test using " +
                        (Main.mode == Main.MODE_SOCKET ? "TCP" : "HTTP") + " is successful. Please select:");
                this.items.addElement(new LinkInfo(false, null, 5, "Login"));
                addWrappedLabel("Or");
                this.items.addElement(new LinkInfo(false, null, 5, "Registration"));
                this.items.addElement(new LinkInfo(false, null, 4, null));
                break;
            case 1:
                addWrappedLabel("Ver: " + Main.version);
                addWrappedLabel("Web: www.chatservice.example");
                addWrappedLabel("Wap: wap.chatservice.example");
                this.items.addElement(new LinkInfo(false, null, 4, null));
                addWrappedLabel("Copyright 2006 Example Software Inc.");
                break;
        }
        // Walks items from index 0, subtracting each item's cost from the space under the title.
        // For example, a 100-pixel screen with a 14-pixel title leaves 86. The type-11 form costs
        // 15+16+3+18+18, leaving 16, so every item fits and lastVisible becomes 4.
        this.topIndex = 0;
        int i = 0;
        int space = ChatCanvas.screenHeight - titleHeight;
        do {
            if ((i >= this.items.size())
                    || ((space = consumeSpace(i, space)) < 0)) {
                break;
            }
            i++;
        } while (true);
        // When the walk overflowed, i is the item that did not fully fit and counts as visible.
        // Otherwise i has run one past the end, so the last index is used.
        if (space < 0) {
            this.lastVisible = i;
        } else {
            this.lastVisible = (i - 1);
        }
        i = 0;
        // Information screens focus topIndex, which is 0. Types 15 and 40 focus their first
        // button, so the login form starts on Login rather than the Username field. Every other
        // type stops at the first field, password field or button.
        switch (this.type) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                i = this.topIndex;
                break;
            case 15:
            case 40:
                while (getItemType(i) != 5) {
                    i++;
                }
                break;
            default:
                while ((getItemType(i) != 5) && (getItemType(i) != 0) && (getItemType(i) != 1)
                        && (i < this.items.size())) {
                    i++;
                }
        }
        // selectItem may shift the window if the chosen item lies past lastVisible.
        selectItem(i);
    }

    /**
     * A field takes three items: a caption label, the field itself and a trailing spacer. Its
     * caption is what getLabel matches later, and defaultText is the initial content.
     */
    private void addField(String caption, String defaultText) {
        this.items.addElement(new LinkInfo(false, null, 2, caption));
        this.items.addElement(new LinkInfo(false,
                defaultText == null ? null
                        : defaultText, 0, caption));
        this.items.addElement(new LinkInfo(false, null, 4, null));
    }

    /**
     * Moves the window down one item and switches paint to bottom-anchored drawing.
     */
    public final void scrollDown() {
        synchronized (this) {
            // Overflow is estimated by pricing every item as a label. With 86 pixels under the
            // title and 15 per item, scrolling is allowed only from 6 items up. At the last item
            // the indexes stay put, but anchoring is still set.
            if ((this.lastVisible <= itemCount() - 1)
                    && (ChatCanvas.screenHeight - titleHeight -
                    itemCount() * (lineHeight + 1) < 0)) {
                if (this.lastVisible != itemCount() - 1) {
                    this.lastVisible += 1;
                    this.topIndex += 1;
                }
                this.bottomAnchored = 1;
            }
        }
    }

    /**
     * Moves focus to the next focusable item: a field, a button, or a check line for which
     * isVisibleItem holds. If the target lies at or beyond lastVisible, the window is rebuilt so
     * the target is the bottom item.
     */
    public final void focusNext() {
        synchronized (this) {
            if (this.selected < itemCount() - 1) {
                int j = this.selected + 1;
                // Continuation lines of a wrapped option fail the isVisibleItem test and are
                // skipped. drawCheckItem draws the box only under the same flag.
                do {
                    if ((j > itemCount() - 1)
                            || (getItemType(j) == 0)
                            || (getItemType(j) == 1)
                            || (getItemType(j) == 5)
                            || ((getItemType(j) == 6) && (isVisibleItem(j)))) {
                        break;
                    }
                    j++;
                } while (true);
                // No focusable item follows, so focus and window are left unchanged.
                if (j > itemCount() - 1) {
                    return;
                }
                if (j >= this.lastVisible) {
                    selectItem(j);
                    // For a check option, extends j over its following unflagged lines so the
                    // whole wrapped option ends up on screen.
                    if (getItemType(j) == 6) {
                        while (((j + 1 <= itemCount() - 1) && (getItemType(j + 1) == 6))
                                && (!isVisibleItem(j + 1)))
                            j++;
                    }
                    this.lastVisible = j;
                    // Walks backward from the new bottom item, spending the space under the title,
                    // to find how far up the window reaches.
                    int space = ChatCanvas.screenHeight - titleHeight;
                    int i = this.lastVisible;
                    for (; ; ) {
                        if (i >= 0) {
                            space = consumeSpace(i, space);
                            if (space < 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                        i--;
                    }
                    // If the walk ran past index 0 with space left, the whole prefix fits, so
                    // drawing restarts top-down from index 0. Otherwise i is the item cut off at
                    // the top, and paint anchors at the bottom.
                    if (space > 0) {
                        this.topIndex = (i + 1);
                        this.bottomAnchored = 0;
                    } else {
                        this.topIndex = i;
                        this.bottomAnchored = 1;
                    }
                    return;
                }
                // The target is already above the bottom item; selectItem adjusts the window only
                // if it lies above topIndex.
                selectItem(j);
            }
        }
    }

    /**
     * Moves the window up one item when the full list is taller than the screen, measured with
     * real item costs. It also returns paint to top-down mode.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (this.topIndex >= 0) {
                int space = ChatCanvas.screenHeight - titleHeight;
                int i = 0;
                // Measures from index 0, not from topIndex, so the result depends only on whether
                // the whole form overflows.
                while (i < itemCount()) {
                    space = consumeSpace(i, space);
                    if (space < 0) {
                        break;
                    }
                    i++;
                }
                // When the form fits the screen, nothing changes, including the anchoring mode.
                if (space < 0) {
                    if (this.topIndex > 0) {
                        this.lastVisible -= 1;
                        this.topIndex -= 1;
                    }
                    this.bottomAnchored = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the previous field, button, or flagged check line, skipping labels, spacers
     * and option continuation lines. If the target is above the window, the window is rebuilt from
     * it downward.
     */
    public final void focusPrevious() {
        synchronized (this) {
            if (this.selected > 0) {
                int j = this.selected - 1;
                do {
                    // The search stops at index 0 without testing it, and the j > 0 check below
                    // then leaves focus unchanged, so index 0 is never focused from here.
                    if ((j <= 0) || ((getItemType(j) != 4) && (getItemType(j) != 2) &&
                            ((getItemType(j) != 6) || ((getItemType(j) == 6) && (isVisibleItem(j)))))) {
                        break;
                    }
                    j--;
                } while (true);
                if (j > 0) {
                    selectItem(j);
                    // Walks j back over captions and spacers just above the target, so a field's
                    // caption scrolls into view with it.
                    while ((j - 1 >= 0)
                            && ((getItemType(j - 1) == 4) || (getItemType(j - 1) == 2)))
                        j--;
                    // Only when that caption row is at or above the current top is the window
                    // recomputed, top-down from it.
                    if (j <= this.topIndex) {
                        this.topIndex = j;
                        int space = ChatCanvas.screenHeight - titleHeight;
                        int i = this.topIndex;
                        for (; ; ) {
                            if ((i >= itemCount()) || ((space = consumeSpace(i, space)) < 0))
                                break;
                            i++;
                        }
                        // i is the first item that does not fully fit, or itemCount() when
                        // everything from topIndex fits.
                        this.lastVisible = i;
                        this.bottomAnchored = 0;
                    }
                }
            }
        }
    }

    // Item kinds: 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 check option
    private int consumeSpace(int i, int space)
    {
        // Returns the space left after item i. Each kind costs the same height its draw method
        // returns, so layout and painting agree on where items fall.
        switch (getItemType(i)) {
            case 2:
                return space - (lineHeight + 1);
            case 0:
            case 1:
                return space - (fieldHeight + 2);
            case 6:
                return space - (checkHeight + 2);
            case 5:
                return space - (buttonHeight + 2);
            case 4:
                return space - spacerHeight;
        }
        // An unknown kind returns 0 instead of the remaining space, so the running total starts
        // again from zero at that item.
        return 0;
    }

    /**
     * Replaces every field whose caption is "Username" or "Password" with a fresh field holding u
     * or p. Password replacements are always of kind 1, so their text is drawn masked even if the
     * form built them as plain fields. Focus goes to an empty Username if there is one, otherwise
     * to an empty Password.
     */
    public final synchronized void setCredentials(String u, String p) {
        int focus = -1;
        for (int i = 0; i < itemCount(); i++) {
            if ((getItemType(i) == 0) || getItemType(i) == 1) {
                if (getLabel(i).equals("Username")) {
                    this.items.setElementAt(new LinkInfo(false,
                            u, 0, "Username"), i);
                    // An empty username takes focus unconditionally. An empty password takes it
                    // only if nothing was chosen yet, so with both empty the Username field, which
                    // comes first, wins.
                    if ((u == null) || (u.length() == 0)) {
                        focus = i;
                    }
                } else if (getLabel(i).equals("Password")) {
                    this.items.setElementAt(new LinkInfo(false,
                            p, 1, "Password"), i);
                    if (((p == null) || (p.length() == 0)) &&
                            (focus == -1)) {
                        focus = i;
                    }
                }

            } else if ((getItemType(i) == 5)
                    && (focus != -1))
                selectItem(focus);
        }
    }

    public final synchronized int itemCount() {
        return this.items.size();
    }

    /**
     * Kind code of item i, as listed above consumeSpace. An index outside the Vector makes
     * elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final synchronized int getItemType(int i) {
        return ((LinkInfo) this.items.elementAt(i)).priority;
    }

    /**
     * Flag that makes a check line focusable and gives it a drawn box; false on continuation lines
     * of a wrapped option.
     */
    private synchronized boolean isVisibleItem(int i) {
        return ((LinkInfo) this.items.elementAt(i)).enabled;
    }

    /**
     * Ticked state of a check line. paint passes it to drawCheckItem to choose the icon.
     */
    public final synchronized boolean isChecked(int i) {
        return ((LinkInfo) this.items.elementAt(i)).hidden;
    }

    /**
     * Changes only the stored flag; the change shows at the next paint.
     */
    public final synchronized void setChecked(int i, boolean checked) {
        ((LinkInfo) this.items.elementAt(i)).hidden = checked;
    }

    /**
     * Sets the text shown inside a field. Password fields are masked at draw time, not here.
     */
    public final synchronized void setText(int i, String text) {
        ((LinkInfo) this.items.elementAt(i)).label = text;
    }

    public final synchronized String getText(int i) {
        return ((LinkInfo) this.items.elementAt(i)).label;
    }

    /**
     * Caption text: the words of a label, button or check line, or the name a field was created
     * with.
     */
    public final synchronized String getLabel(int i) {
        return ((LinkInfo) this.items.elementAt(i)).value;
    }

    /**
     * Clears the screen, draws the visible items in the mode chosen by bottomAnchored, then draws
     * the title and frame, then the scroll markers.
     */
    public final synchronized void paint(Graphics g) {
        // Font.getFont(64, 0, 8) is the proportional, plain, small MIDP font; drawButton sets the
        // same font again before its caption.
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        int i;
        int y;
        // Type 42 centres icon 40 in the area below the title. Anchor 20 is TOP|LEFT, so the
        // offsets are computed from the image's top-left corner.
        if (this.type == 42) {
            Image icon = ChatCanvas.getStatusIcon(40);
            g.drawImage(icon, (ChatCanvas.screenWidth - icon.getWidth()) / 2, (ChatCanvas.screenHeight -
                    titleHeight + 1 - icon.getHeight()) / 2 + titleHeight + 1, 20);
        }
        if (this.bottomAnchored == 0) {
            int y1 = titleHeight;
            int i1 = this.topIndex;
            // Top-down mode: starts right under the title and stops once y passes the bottom edge
            // or the items run out. Each draw returns its height, which moves y down.
            for (; (y1 <= ChatCanvas.screenHeight) && (i1 <= itemCount() - 1); i1++) {
                g.setStrokeStyle(0);
                switch (((LinkInfo) this.items.elementAt(i1)).priority) {
                    case 2:
                        y1 += drawLabel(g, ((LinkInfo) this.items.elementAt(i1)).value, y1);
                        break;
                    case 0:
                    case 1:
                        y1 += drawTextField(g, ((LinkInfo) this.items.elementAt(i1)).label, y1, i1 == this.selected,
                                ((LinkInfo) this.items.elementAt(i1)).priority == 1);
                        break;
                    case 6:
                        y1 += drawCheckItem(g, ((LinkInfo) this.items.elementAt(i1)).value, indent + 2,
                                y1, i1 == this.selected, ((LinkInfo) this.items.elementAt(i1)).enabled,
                                ((LinkInfo) this.items.elementAt(i1)).hidden);
                        break;
                    case 5:
                        y1 += drawButton(g, ((LinkInfo) this.items.elementAt(i1)).value, indent + 2, y1,
                                i1 == this.selected);
                        break;
                    case 4:
                        y1 += spacerHeight;
                }
            }
            y = y1;
            // The title is drawn after the items so its band and frame sit over anything painted
            // beneath them.
            drawTitle(g);
            // A marker near the top shows when items exist above topIndex. A marker near the
            // bottom shows when drawing ran past the screen's bottom.
            if (this.topIndex > 0) {
                ChatCanvas.drawArrowLeft(g, ChatCanvas.screenWidth - 7, titleHeight + 4);
            }
            if (y > ChatCanvas.screenHeight) {
                ChatCanvas.drawArrowRight(g, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
            }
        } else {
            // Bottom-anchored mode: the item at lastVisible is drawn with its top at screenHeight
            // - buttonHeight - 4, for example 80 on a 100-pixel screen. Each earlier item is then
            // placed higher by the height the just-drawn item returned.
            i = ChatCanvas.screenHeight - buttonHeight - 4;
            y = i;
            i = this.lastVisible;
            // Stops once y goes negative or index 0 has been drawn. Items reaching into the title
            // band are covered by drawTitle afterward.
            for (; (y >= 0) && (i >= 0); i--) {
                switch (((LinkInfo) this.items.elementAt(i)).priority) {
                    case 2:
                        y -= drawLabel(g, ((LinkInfo) this.items.elementAt(i)).value, y);
                        break;
                    case 0:
                    case 1:
                        y -= drawTextField(g, ((LinkInfo) this.items.elementAt(i)).label, y, i == this.selected,
                                ((LinkInfo) this.items.elementAt(i)).priority == 1);
                        break;
                    case 6:
                        y -= drawCheckItem(g, ((LinkInfo) this.items.elementAt(i)).value, indent + 2, y,
                                i == this.selected, ((LinkInfo) this.items.elementAt(i)).enabled,
                                ((LinkInfo) this.items.elementAt(i)).hidden);
                        break;
                    case 4:
                        y -= spacerHeight;
                        break;
                    case 5:
                        y -= drawButton(g, ((LinkInfo) this.items.elementAt(i)).value, indent + 2, y,
                                i == this.selected);
                }
            }
            drawTitle(g);
            // Scroll markers appear only if drawing ran off the top. The lower one is omitted when
            // the last item is already the bottom one.
            if (y < 0) {
                if (this.topIndex >= 0) {
                    ChatCanvas.drawArrowLeft(g, ChatCanvas.screenWidth - 7, titleHeight + 4);
                }
                if (this.lastVisible != itemCount() - 1) {
                    ChatCanvas.drawArrowRight(g, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
                }
            }
        }
    }

    /**
     * Draws one check line and returns its layout height. The icon encodes focus and ticked state:
     * focused and ticked 4, focused only 3, ticked only 2, neither 1. Continuation lines
     * (highlighted false) get text only.
     */
    private static int drawCheckItem(Graphics g, String caption, int x, int y, boolean focus,
                              boolean highlighted, boolean checked) {
        g.setColor(0, 0, 0);
        if (highlighted) {
            Image img = ChatCanvas.getStatusIcon(focus ? checked ? 4 : 3 : checked ? 2 : 1);

            g.drawImage(img, x, y + 2, 20);
        }
        // With x = indent + 2 = 6, the caption starts at 22, leaving room for the icon. The
        // caption is centred vertically within checkHeight.
        g.drawString(caption, x + indent + 12, y + checkHeight / 2 -
                ChatCanvas.measureFontHeight(g) / 2, 20);
        return checkHeight + 2;
    }

    /**
     * Paints the light-blue title band with its centred caption, a box around the band, and a
     * border around the whole screen.
     */
    private void drawTitle(Graphics g) {
        g.setColor(170, 204, 238);
        g.fillRect(2, 2, ChatCanvas.screenWidth - 3, titleHeight - 1);
        g.setColor(0, 0, 0);
        // Anchor 17 is TOP|HCENTER, so the x coordinate is the caption's centre.
        g.drawString(this.title, ChatCanvas.screenWidth / 2, (titleHeight + 2) / 2 -
                ChatCanvas.measureFontHeight(g) / 2, 17);
        g.drawRect(0, 0, ChatCanvas.screenWidth - 1, titleHeight + 1);
        g.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight - 1);
    }

    /**
     * Draws one label line at the left margin, centred vertically in lineHeight, and returns
     * lineHeight + 1.
     */
    private static int drawLabel(Graphics g, String caption, int y) {
        g.setColor(0, 0, 0);
        g.drawString(caption, indent, y + lineHeight / 2 -
                ChatCanvas.measureFontHeight(g) / 2, 20);
        return lineHeight + 1;
    }

    /**
     * Draws a field box, with orange bands inside when focused and a grey outline otherwise, then
     * its text. The boolean hidden marks a password field.
     */
    private int drawTextField(Graphics g, String text, int y, boolean focus, boolean hidden) {
        if (focus) {
            g.setColor(0, 0, 0);
            g.drawRect(indent, y, this.fieldWidth, fieldHeight);
            g.setColor(229, 151, 0);
            g.drawLine(indent + 1, y + 1, indent + this.fieldWidth - 1,
                    y + 1);
            g.setColor(248, 179, 48);
            g.drawLine(indent + 1, y + 2, indent + this.fieldWidth - 1,
                    y + 2);
            g.setColor(251, 202, 106);
            g.drawRect(indent + 1, y + 2, 1, fieldHeight - 3);
            g.drawRect(indent + this.fieldWidth - 2, y + 2, 1, fieldHeight - 3);
            g.setColor(253, 216, 137);
            g.drawLine(indent + 1, y + fieldHeight - 2, indent + this.fieldWidth -
                    1, y + fieldHeight - 2);
            g.setColor(255, 240, 207);
            g.drawLine(indent + 1, y + fieldHeight - 1, indent + this.fieldWidth -
                    1, y + fieldHeight - 1);
        } else {
            g.setColor(60, 60, 60);
            g.drawRect(indent, y, this.fieldWidth, fieldHeight);
        }
        // A null or empty value draws only the empty box.
        if ((text != null) && (text.length() > 0)) {
            if (hidden) {
                // Each character becomes '*', so a masked password keeps its length on screen.
                StringBuffer masked = new StringBuffer();
                for (int j = 0; j < text.length(); j++) {
                    masked.append('*');
                }
                text = masked.toString();
            }
            g.setColor(0, 0, 0);
            // The text is passed to ChatCanvas.truncateText with the box width less 6 as the
            // limit, and drawn 4 pixels inside the box.
            g.drawString(
                    ChatCanvas.truncateText(text, this.fieldWidth - 6, g), indent +
                            4, y + fieldHeight / 2 -
                            ChatCanvas.measureFontHeight(g) / 2, 20);
        }
        return fieldHeight + 2;
    }

    /**
     * Draws a bevelled button sized to its caption and returns buttonHeight + 2. The variables
     * width and height hold the right and bottom edge coordinates, not sizes. For example, x 6,
     * caption width 40 and y 50 give a right edge at 56 and a bottom edge at 66.
     */
    private static int drawButton(Graphics g, String caption, int x, int y, boolean focus) {
        int width = x + g.getFont().stringWidth(caption) + 10;
        int height = y + buttonHeight;
        g.setColor(148, 149, 162);
        // Light grey top and left edges and dark grey right and bottom edges form the bevel around
        // the shaded body.
        g.drawLine(x, height - 1, x, y + 1);
        g.drawLine(x + 1, y, width - 1, y);
        g.setColor(90, 91, 100);
        g.drawLine(width, y + 1, width, height - 1);
        g.drawLine(width - 1, height, x + 1, height);
        // Each inner row takes its colour from ContactPanel.interpolate between white and the given
        // light blue, over rows y+1 to height-1.
        for (int i = y + 1; (i <= height - 1); i++) {
            int[] color = ContactPanel.interpolate(255, 255, 255, 188, 212,
                    246, i, y + 1, height - 1);
            g.setColor(color[0], color[1], color[2]);
            g.drawLine(x + 1, i, width - 1, i);
        }
        // Focus overdraws the top two and bottom two inner rows and both side columns in orange
        // shades.
        if (focus) {
            g.setColor(255, 240, 207);
            g.drawLine(x + 1, y + 1, width - 1, y + 1);
            g.setColor(253, 216, 137);
            g.drawLine(x + 1, y + 2, width - 1, y + 2);
            g.setColor(251, 202, 106);
            g.drawRect(x + 1, y + 2, 1, height - y - 3);
            g.drawRect(width - 2, y + 2, 1, height - y - 3);
            g.setColor(248, 179, 48);
            g.drawLine(x + 1, height - 2, width - 1, height - 2);
            g.setColor(229, 151, 0);
            g.drawLine(x + 1, height - 1, width - 1, height - 1);
        }
        // The font is set again so the caption width matches the stringWidth used for the edges
        // above.
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0, 0, 0);
        // The caption sits 6 pixels in from the left edge and is centred between y and the bottom
        // edge.
        g.drawString(caption, x + 6, y + (height - y - ChatCanvas.measureFontHeight(g)) / 2, 20);

        return buttonHeight + 2;
    }

    /**
     * Focuses item i, shifting the window by at most one step. A target below lastVisible becomes
     * the new bottom and moves topIndex down by one. A target above topIndex becomes the new top
     * and moves lastVisible up by one.
     */
    public final synchronized void selectItem(int i) {
        if (i > this.lastVisible) {
            this.topIndex += 1;
            this.lastVisible = i;
        } else if (i < this.topIndex) {
            this.topIndex = i;
            this.lastVisible -= 1;
        }
        this.selected = i;
    }

    /**
     * Greedy word wrap: words join the current line while it stays within wrapWidth, and each
     * finished line is appended as a label item. For example, if adding " will" to "Your username
     * and password" exceeds 170 pixels, those four words form one label and "will" starts the
     * next.
     */
    private synchronized void addWrappedLabel(String text) {
        int spaceIndex = 0;
        int count = 0;
        String lineText = "";
        // The word count is the number of spaces plus one. The loop ends when indexOf returns -1,
        // which the increment turns into 0. An empty string gives a count of 0, so no item is
        // added.
        if (text.length() > 0) {
            do {
                count++;
                spaceIndex = text.indexOf(" ", spaceIndex);
            } while (++spaceIndex > 0);
        }
        int idx = 0;
        for (int i = 0; i < count; i++) {
            String nextWord;
            if (i < count - 1) {
                // Every word but the last ends at the next space. The last word runs to the end of
                // the text.
                nextWord = text.substring(idx, text.indexOf(" ", idx));
                idx = text.indexOf(" ", idx) + 1;
            } else {
                nextWord = text.substring(idx, text.length());
            }
            if ((lineText.length() > 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(lineText +
                    ' ' + nextWord) <= this.wrapWidth)) {
                lineText += ' ' + nextWord;
            } else if ((lineText.length() == 0) &&
                    (ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= this.wrapWidth)) {
                lineText += nextWord;
            } else {
                // A line is flushed when the next word would overflow it. A single word wider than
                // the limit on an empty line lands here too: an empty label is added first, and
                // the word becomes its own overlong line.
                this.items.addElement(new LinkInfo(false, null, 2, lineText));
                lineText = nextWord;
            }
            // After the last word, the pending line is always appended, even right after a flush.
            if (i + 1 == count) {
                this.items.addElement(new LinkInfo(false, null, 2, lineText));
            }
        }
    }

    /**
     * Wraps an option's text like addWrappedLabel, but appends check items that all carry the same
     * ticked state and the same third string. Only the first line added gets first set to true.
     */
    private synchronized void addWrappedOption(String text, boolean ticked, String hidden) {
        int spaceIndex = 0;
        int count = 0;
        String lineText = "";
        boolean first = true;
        if (text.length() > 0) {
            do {
                count++;
                spaceIndex = text.indexOf(" ", spaceIndex);
            } while (++spaceIndex > 0);
        }
        int idx = 0;
        for (int i = 0; i < count; i++) {
            String nextWord;
            if (i < count - 1) {
                nextWord = text.substring(idx, text.indexOf(" ", idx));
                idx = text.indexOf(" ", idx) + 1;
            } else {
                nextWord = text.substring(idx, text.length());
            }
            if ((lineText.length() > 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(lineText +
                    ' ' + nextWord) <= this.wrapWidth - 19 - indent)) {
                lineText += ' ' + nextWord;
            } else if ((lineText.length() == 0) &&
                    (ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= this.wrapWidth - 19 -
                            indent)) {
                lineText += nextWord;
            } else {
                this.items.addElement(new LinkInfo(first, ticked, hidden, 6, lineText));
                first = false;
                lineText = nextWord;
            }
            if (i + 1 == count) {
                this.items.addElement(new LinkInfo(first, ticked, hidden, 6, lineText));
                first = false;
            }
        }
    }

    /**
     * Resets the shared heights to zero and restores the default spacer and margin sizes. The next
     * constructor measures the font again to set the heights.
     */
    public static void cleanup() {
        titleHeight = buttonHeight = lineHeight = fieldHeight = checkHeight = 0;
        spacerHeight = 3;
        indent = 4;
    }
}
