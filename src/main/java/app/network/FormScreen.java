/*
 * Builds and draws a scrolling form screen with the MIDP lcdui API. The constructor picks a fixed
 * list of rows for a kind code: labels, text and password fields, buttons, spacers and check-box
 * options, with text wrapped to the screen width. It then fits those rows into the space below the
 * title to set the visible window and the initial focus. The key handlers move selectedIndex and
 * shift the window using consumeHeight, whose heights must match what the draw methods return.
 * paint draws either downward from firstVisible or upward from lastVisible, as drawFromBottom
 * says. The row metrics are static, set by each construction and zeroed by cleanup.
 */
package app.network;

import app.network.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Navigation, the row accessors and paint all lock the instance, so a key handler and a repaint
 * run one at a time.
 */
public final class FormScreen {

    /**
     * Row metrics are static and shared by every form; each constructor resets them from the
     * current measuring font.
     */
    private static int titleHeight;
    private static int linkHeight;
    /**
     * Height in pixels of an empty spacer row (type 4); cleanup restores it to 3.
     */
    private static int gapHeight = 3;
    private static int labelHeight;
    private static int fieldHeight;
    private static int rowHeight;
    /**
     * Left margin for labels, fields and buttons; options start at indent+2, and their text starts
     * further in.
     */
    private static int indent = 4;
    /**
     * Wrap width for labels: screen width minus 6, e.g. 170 on a 176-pixel screen; option rows
     * wrap 23 pixels narrower.
     */
    private int textWidth;
    public String title;
    /**
     * Width of a text field box, 20 less than textWidth (150 in that example); field text is cut
     * to 6 pixels less than this.
     */
    private int fieldWidth;
    /**
     * Form code given by the caller; it picks the rows, the initial focus rule, and whether paint
     * adds the centered icon (kind 42).
     */
    public int kind;
    /**
     * Each row is a Notice: level is its row type, label a field's value, hint the caption that is
     * drawn, active marks an option's first row, locked its checked state.
     */
    private Vector items;
    /**
     * Index into items of the focused row; the focus methods only land on fields, buttons or an
     * option's first row.
     */
    public int selectedIndex;
    /**
     * Bounds of the rows on screen: firstVisible drives top-down painting and lastVisible
     * bottom-up painting, and lastVisible may name a row that only partly fits.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * 0 paints downward from firstVisible, 1 paints upward from lastVisible; the scroll and focus
     * methods switch it.
     */
    private int drawFromBottom;
    
    /**
     * s supplies text that depends on the kind: a name, a prefilled value, or newline-separated
     * text. Kinds that read it call methods on it, so it must not be null for them.
     */
    public FormScreen(final ChatCanvas chatCanvas, final String title, final int kind, final String s) {
        this.textWidth = ChatCanvas.screenWidth - 6;
        this.fieldWidth = this.textWidth - 20;
        this.items = new Vector();
        this.selectedIndex = 0;
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.drawFromBottom = 0;
        this.title = title;
        this.kind = kind;
        // All four row metrics equal the font height plus 2, and linkHeight adds 4: with a
        // 12-pixel font rows are 14 pixels high and buttons 16.
        titleHeight = (FormScreen.fieldHeight = (FormScreen.labelHeight = (FormScreen.rowHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2)));
        FormScreen.linkHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
        // A kind not listed here leaves the form with no rows.
        switch (this.kind) {
            // A column of buttons, with spacer rows between them.
            case 3: {
                this.addWrappedLabel("Type of Contact:");
                this.items.addElement(new Notice(false, null, 5, "mig33"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Mobile Number"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "MSN"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Yahoo!"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "AIM"));
                break;
            }
            case 29: {
                this.addField("Name on Card", null);
                this.addField("Credit Card Number", null);
                this.addField("Expiry Date (MMYY)", null);
                this.addField("Verification N0. (CVN)", null);
                this.items.addElement(new Notice(false, null, 5, "Recharge AUD$10"));
                this.items.addElement(new Notice(false, null, 5, "Recharge AUD$20"));
                this.items.addElement(new Notice(false, null, 5, "Recharge AUD$50"));
                // The extra text is added only when ChatCanvas has it set.
                if (ChatCanvas.reserveTextA != null) {
                    this.addWrappedLabel(ChatCanvas.reserveTextA);
                }
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 41: {
                this.addWrappedLabel("Enter your activation code to make calls, send SMS and receive your free credit!");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Enter Code"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Resend Code"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Remind me later"));
                break;
            }
            case 42: {
                this.addWrappedLabel("Please select your connection type below. If you are unsure, try TCP first.");
                this.items.addElement(new Notice(false, null, 5, "TCP"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "HTTP"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Manual"));
                break;
            }
            case 43: {
                // The wording follows Main.state: TCP when it equals stateOnline, otherwise HTTP.
                this.addWrappedLabel("Connection test using " + ((Main.state == Main.stateOnline) ? "TCP" : "HTTP") + " is successful. Please select:");
                this.items.addElement(new Notice(false, null, 5, "Login"));
                this.addWrappedLabel("Or");
                this.items.addElement(new Notice(false, null, 5, "Registration"));
                this.items.addElement(new Notice(false, null, 4, null));
                break;
            }
            case 13: {
                // The server and port fields start out holding the current GatewayConnection
                // values.
                this.addField("Server", GatewayConnection.host);
                this.addField("Port", GatewayConnection.version);
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Connect"));
                break;
            }
            case 40: {
                this.addWrappedLabel("This is your mobile number. Please change it if it is incorrect.");
                this.items.addElement(new Notice(false, null, 4, null));
                this.addField("Mobile Number", ChatCanvas.originNumber);
                this.items.addElement(new Notice(false, null, 5, "Continue"));
                break;
            }
            case 22: {
                // The caption and field are built row by row so an example line can sit between
                // them for one value of s; the password field is type 1, so it paints masked.
                this.items.addElement(new Notice(false, null, 2, "Username"));
                if (s.equals("MSN")) {
                    this.addWrappedLabel("(e.g. user@mail.com)");
                }
                this.items.addElement(new Notice(false, null, 0, "Username"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 2, "Password"));
                this.items.addElement(new Notice(false, null, 1, "Password"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Save"));
                break;
            }
            case 30: {
                this.addField("Username", null);
                this.addField("Password", null);
                this.items.addElement(new Notice(false, null, 2, "Mobile Number"));
                this.items.addElement(new Notice(false, null, 2, "(Inc. Country Code)"));
                this.items.addElement(new Notice(false, null, 0, "Mobile Number"));
                this.items.addElement(new Notice(false, null, 4, null));
                // The terms option starts out checked.
                this.addWrappedLink("I agree to the terms and conditions (see www.chatapp.example)", true, "TC");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Submit"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 23: {
                this.addWrappedLabel("Invite your friends to join mig33. Get bonus credit when they authenticate their account.");
                this.items.addElement(new Notice(false, null, 4, null));
                this.addField("Mobile Number", null);
                this.addField("Your name", null);
                this.items.addElement(new Notice(false, null, 5, "Invite Friend"));
                break;
            }
            case 25: {
                this.addWrappedLabel("Recharge by:");
                this.items.addElement(new Notice(false, null, 5, "Credit Card"));
                this.items.addElement(new Notice(false, null, 5, "Voucher/Prepaid Card"));
                this.items.addElement(new Notice(false, null, 5, "Send Money"));
                break;
            }
            case 38: {
                this.addField("Recipient username", null);
                this.addField(ChatCanvas.amountLabel, null);
                if (ChatCanvas.reserveTextA != null) {
                    this.addWrappedLabel(ChatCanvas.reserveTextA);
                }
                this.items.addElement(new Notice(false, null, 5, "Submit"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 27: {
                this.addField("Number", null);
                this.items.addElement(new Notice(false, null, 5, "Recharge"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 34: {
                this.addField("Room Name", s);
                this.items.addElement(new Notice(false, null, 5, "Search"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 17: {
                this.addField("Destination Number", null);
                this.addField("Origin Number", null);
                this.items.addElement(new Notice(false, null, 5, "Call Now"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 11: {
                this.addField("New room name", null);
                this.items.addElement(new Notice(false, null, 5, "Create"));
                this.items.addElement(new Notice(false, null, 5, "Help?"));
                break;
            }
            case 20: {
                this.addWrappedLabel(ChatCanvas.reserveTextC);
                this.items.addElement(new Notice(false, null, 5, "Recharge"));
                this.items.addElement(new Notice(false, null, 5, "Transfer credit"));
                break;
            }
            case 5: {
                this.addWrappedLabel("Username");
                this.addWrappedLabel(SessionThread.savedSignIn[0]);
                this.items.addElement(new Notice(false, null, 4, null));
                this.addWrappedLabel("Current Password");
                this.items.addElement(new Notice(false, null, 0, "Password"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.addField("New Password", null);
                this.items.addElement(new Notice(false, null, 5, "Update"));
                break;
            }
            case 9: {
                this.addField("Display Name", null);
                this.addField("mig33 Username", null);
                this.addField("Mobile Number", null);
                this.addField("MSN Username", null);
                this.addField("Yahoo! ID", null);
                this.addField("AIM Username", null);
                this.items.addElement(new Notice(false, null, 5, "Update"));
                break;
            }
            case 4: {
                this.addField("mig33 Username", s);
                this.addWrappedLink("Share my mobile number", false, "Share Mobile");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Continue"));
                break;
            }
            case 8: {
                this.addWrappedLabel(String.valueOf(s) + " has added you to his/her contact list.");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Allow"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Reject"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.addWrappedLink("Add " + s + " to my contact list", true, "Add to Contact List");
                this.addWrappedLink("Share my mobile number with " + s, false, "Share Mobile");
                break;
            }
            case 14: {
                this.addWrappedLabel("Your username and password will be sent by SMS to your mobile phone.");
                this.items.addElement(new Notice(false, null, 4, null));
                this.addField("Mobile Number", ChatCanvas.originNumber);
                this.items.addElement(new Notice(false, null, 5, "Continue"));
                break;
            }
            case 15: {
                this.addField("Username", null);
                this.items.addElement(new Notice(false, null, 2, "Password"));
                this.items.addElement(new Notice(false, null, 1, "Password"));
                // Each option's starting state comes from ChatCanvas.readSetting, checked when the
                // stored value is 1.
                this.addWrappedLink("Save Password", ChatCanvas.readSetting(1) == 1, "Save Password");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Login"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Register"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Forgot Details"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 5, "Connection Type"));
                this.items.addElement(new Notice(false, null, 4, null));
                this.addWrappedLabel("Connect to:");
                this.addWrappedLink("MSN", ChatCanvas.readSetting(4) == 1, "MSN");
                this.addWrappedLink("Yahoo!", ChatCanvas.readSetting(5) == 1, "Yahoo!");
                this.addWrappedLink("AIM", ChatCanvas.readSetting(7) == 1, "AIM");
                this.items.addElement(new Notice(false, null, 4, null));
                this.items.addElement(new Notice(false, null, 4, null));
                this.addWrappedLink("Show offline contacts", ChatCanvas.readSetting(6) == 1, "Show offline contacts");
                break;
            }
            case 1: {
                this.addWrappedLabel("Ver: " + Main.appVersion);
                this.addWrappedLabel("Web: www.chatapp.example");
                this.addWrappedLabel("Wap: wap.chatapp.example");
                this.items.addElement(new Notice(false, null, 4, null));
                this.addWrappedLabel("Copyright 2006 Example Media Pty Ltd.");
                break;
            }
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39: {
                // One label block per line; empty lines become gaps
                int n = 0;
                // Text after the last newline becomes the final block, and a trailing newline adds
                // nothing more. Example: "A\n\nB" gives label A, a spacer, then label B.
                while (n < s.length()) {
                    final int index = s.indexOf("\n", n);
                    if (index == -1) {
                        this.addWrappedLabel(s.substring(n, s.length()));
                        break;
                    }
                    if (s.substring(n, index) == null || s.substring(n, index).length() == 0) {
                        this.items.addElement(new Notice(false, null, 4, null));
                    }
                    else {
                        this.addWrappedLabel(s.substring(n, index));
                    }
                    n = index + 1;
                }
                break;
            }
        }
        // Fit rows from the top into the height below the title, subtracting each row's height
        // until the budget goes negative.
        this.firstVisible = 0;
        int n2 = ChatCanvas.screenHeight - FormScreen.titleHeight;
        int i;
        for (i = 0; i < this.items.size(); ++i) {
            final int consumeHeight = this.consumeHeight(i, n2);
            n2 = consumeHeight;
            if (consumeHeight < 0) {
                break;
            }
        }
        // If every row fit, i equals the item count, so lastVisible is the last row; otherwise it
        // is the row that overflowed. Example: with 146 pixels free and rows of 15, rows 0 to 8
        // use 135, row 9 takes the budget to -4, so lastVisible is 9.
        this.lastVisible = ((n2 >= 0) ? (i - 1) : i);
        int firstVisible = 0;
        // Initial focus: forms of plain text focus row 0, kinds 15 and 40 go to their first
        // button, and all others take the first field or button.
        switch (this.kind) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39: {
                firstVisible = this.firstVisible;
                break;
            }
            case 15:
            case 40: {
                // Both of these kinds contain a button, where the scan stops; in kind 15 this
                // passes over the user name and password fields and lands on Login.
                while (this.getItemType(firstVisible) != 5) {
                    ++firstVisible;
                }
                break;
            }
            default: {
                while (this.getItemType(firstVisible) != 5 && this.getItemType(firstVisible) != 0 && this.getItemType(firstVisible) != 1 && firstVisible < this.items.size()) {
                    ++firstVisible;
                }
                break;
            }
        }
        // Selects the chosen row and moves the window only if that row lies past lastVisible.
        this.ensureVisible(firstVisible);
    }
    
    /**
     * Appends a three-row group: a caption label, an editable type-0 field holding s2, and a
     * spacer. Both the caption and the field carry s as their hint, which is how getLabel and
     * setLoginValues find a field by name.
     */
    private void addField(final String s, final String s2) {
        this.items.addElement(new Notice(false, null, 2, s));
        this.items.addElement(new Notice(false, (s2 != null) ? s2 : null, 0, s));
        this.items.addElement(new Notice(false, null, 4, null));
    }
    
    public final void scrollDown() {
        synchronized (this) {
            // Scrolls only when the form is estimated to be taller than the screen, counting every
            // row as a label height plus 1. At the end it keeps the window where it is and only
            // switches to bottom-up drawing, so the last row sits at the bottom.
            if (this.lastVisible <= this.itemCount() - 1 && ChatCanvas.screenHeight - FormScreen.titleHeight - this.itemCount() * (FormScreen.labelHeight + 1) < 0) {
                if (this.lastVisible != this.itemCount() - 1) {
                    ++this.lastVisible;
                    ++this.firstVisible;
                }
                this.drawFromBottom = 1;
            }
        }
    }
    
    public final void focusNext() {
        synchronized (this) {
            if (this.selectedIndex < this.itemCount() - 1) {
                int n = this.selectedIndex + 1;
                // The rows that can take focus are fields (0, 1), buttons (5) and the first rows
                // of options; spacers, labels and continuation rows are skipped.
                while (n <= this.itemCount() - 1 && this.getItemType(n) != 0 && this.getItemType(n) != 1 && this.getItemType(n) != 5 && (this.getItemType(n) != 6 || (this.getItemType(n) == 6 && !this.isSelectable(n)))) {
                    ++n;
                }
                // Nothing below can take focus, so the focus stays where it is.
                if (n > this.itemCount() - 1) {
                    return;
                }
                // The target is at or past the bottom of the window, so the window is rebuilt to
                // end at the target.
                if (n >= this.lastVisible) {
                    this.ensureVisible(n);
                    // Extend the bottom past the option's continuation rows so the whole wrapped
                    // option is shown.
                    if (this.getItemType(n) == 6) {
                        while (n + 1 <= this.itemCount() - 1 && this.getItemType(n + 1) == 6 && !this.isSelectable(n + 1)) {
                            ++n;
                        }
                    }
                    this.lastVisible = n;
                    // Walk upward from the new bottom row, spending the screen height below the
                    // title.
                    int n2 = ChatCanvas.screenHeight - FormScreen.titleHeight;
                    int lastVisible;
                    for (lastVisible = this.lastVisible; lastVisible >= 0; --lastVisible) {
                        final int consumeHeight = this.consumeHeight(lastVisible, n2);
                        n2 = consumeHeight;
                        if (consumeHeight < 0) {
                            break;
                        }
                    }
                    // Budget left after the walk reaches index -1 means every row from 0 on fits,
                    // so painting runs top-down from row 0. Otherwise the row that overflowed
                    // becomes the first row and painting runs bottom-up, keeping the target at the
                    // bottom.
                    if (n2 > 0) {
                        this.firstVisible = lastVisible + 1;
                        this.drawFromBottom = 0;
                    }
                    else {
                        this.firstVisible = lastVisible;
                        this.drawFromBottom = 1;
                    }
                }
                else {
                    // The target is already in the window, so only the focus moves.
                    this.ensureVisible(n);
                }
            }
        }
    }
    
    public final void scrollUp() {
        synchronized (this) {
            if (this.firstVisible >= 0) {
                // Measures the whole form from row 0; if it fits on one screen, n stays
                // non-negative and nothing scrolls.
                int n = ChatCanvas.screenHeight - FormScreen.titleHeight;
                int n2;
                for (n2 = 0; n2 < this.itemCount(); ++n2) {
                    final int consumeHeight = this.consumeHeight(n2, n);
                    n = consumeHeight;
                    if (consumeHeight < 0) {
                        break;
                    }
                }
                // Move the window up one row unless it is already at the top, and paint top-down.
                if (n < 0) {
                    if (this.firstVisible > 0) {
                        --this.lastVisible;
                        --this.firstVisible;
                    }
                    this.drawFromBottom = 0;
                }
            }
        }
    }
    
    public final void focusPrevious() {
        synchronized (this) {
            if (this.selectedIndex > 0) {
                int n = this.selectedIndex - 1;
                // Skips spacers, labels and option continuation rows; only a target at index 1 or
                // above is taken.
                while (n > 0 && (this.getItemType(n) == 4 || this.getItemType(n) == 2 || (this.getItemType(n) == 6 && !this.isSelectable(n)))) {
                    --n;
                }
                if (n > 0) {
                    this.ensureVisible(n);
                    // After focusing, back up over the spacers and labels just above, so a field's
                    // caption comes into view along with it.
                    while (n - 1 >= 0 && (this.getItemType(n - 1) == 4 || this.getItemType(n - 1) == 2)) {
                        --n;
                    }
                    // If that caption row lies at or above the top of the window, it becomes the
                    // top and the window is refilled downward. lastVisible becomes the first row
                    // that overflows, or the item count when the rest fits.
                    if (n <= this.firstVisible) {
                        this.firstVisible = n;
                        int n2 = ChatCanvas.screenHeight - FormScreen.titleHeight;
                        int n3;
                        for (n3 = this.firstVisible; n3 < this.itemCount(); ++n3) {
                            final int consumeHeight = this.consumeHeight(n3, n2);
                            n2 = consumeHeight;
                            if (consumeHeight < 0) {
                                break;
                            }
                        }
                        this.lastVisible = n3;
                        this.drawFromBottom = 0;
                    }
                }
            }
        }
    }
    
    // Item types: 0 text field, 1 password field, 2 label, 4 gap, 5 button, 6 option row
    private int consumeHeight(final int n, final int n2) {
        // Returns the budget n2 left after row n, using the same heights the draw methods return,
        // so layout and painting agree. With fieldHeight 14, a field costs 16, a label 15, a
        // spacer 3, a button 18 and an option row 16. An unknown type returns 0 rather than n2.
        switch (this.getItemType(n)) {
            case 0:
            case 1: {
                return n2 - (FormScreen.fieldHeight + 2);
            }
            case 2: {
                return n2 - (FormScreen.labelHeight + 1);
            }
            case 4: {
                return n2 - FormScreen.gapHeight;
            }
            case 5: {
                return n2 - (FormScreen.linkHeight + 2);
            }
            case 6: {
                return n2 - (FormScreen.rowHeight + 2);
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Puts user name s and password s2 into the fields whose hint is Username or Password,
     * replacing each with a new Notice: type 0 for the name and type 1 so the password paints
     * masked. The first of them left empty, user name first, is remembered, and any button row
     * after it moves the focus there through ensureVisible.
     */
    public final synchronized void setLoginValues(final String s, final String s2) {
        int n = -1;
        for (int i = 0; i < this.itemCount(); ++i) {
            // Only field rows are matched, so caption labels with the same text are left alone.
            if (this.getItemType(i) == 0 || this.getItemType(i) == 1) {
                if (this.getLabel(i).equals("Username")) {
                    this.items.setElementAt(new Notice(false, s, 0, "Username"), i);
                    if (s == null || s.length() == 0) {
                        n = i;
                    }
                }
                else {
                    if (!this.getLabel(i).equals("Password")) {
                        continue;
                    }
                    this.items.setElementAt(new Notice(false, s2, 1, "Password"), i);
                    if ((s2 == null || s2.length() == 0) && n == -1) {
                        n = i;
                    }
                }
            }
            else {
                if (this.getItemType(i) != 5 || n == -1) {
                    continue;
                }
                this.ensureVisible(n);
            }
        }
    }
    
    public final synchronized int itemCount() {
        return this.items.size();
    }
    
    /**
     * The row type is the Notice level, using the type codes listed above consumeHeight.
     */
    public final synchronized int getItemType(final int n) {
        return ((Notice) this.items.elementAt(n)).level;
    }
    
    /**
     * True only for an option's first row, which carries the check box and can take focus.
     */
    private synchronized boolean isSelectable(final int n) {
        return ((Notice) this.items.elementAt(n)).active;
    }
    
    public final synchronized boolean isChecked(final int n) {
        return ((Notice) this.items.elementAt(n)).locked;
    }
    
    /**
     * n is expected to be an option's first row; the loop then stops at the first following row
     * that is not one of its continuation rows.
     */
    public final synchronized void setChecked(final int n, final boolean locked) {
        ((Notice) this.items.elementAt(n)).locked = locked;
        // The further rows of a wrapped option take no focus; they follow its first row.
        for (int i = n + 1; i < this.items.size() && this.getItemType(i) == 6 && !this.isSelectable(i); i++) {
            ((Notice) this.items.elementAt(i)).locked = locked;
        }
    }
    
    /**
     * Replaces a field's value, the Notice label; the caption in hint is left unchanged.
     */
    public final synchronized void setText(final int n, final String label) {
        ((Notice) this.items.elementAt(n)).label = label;
    }
    
    /**
     * The value held by a field row; it is null when the field was built without one.
     */
    public final synchronized String getText(final int n) {
        return ((Notice) this.items.elementAt(n)).label;
    }
    
    /**
     * The caption (hint) of a row: a field's name, a label's text or a button's text.
     */
    public final synchronized String getLabel(final int n) {
        return ((Notice) this.items.elementAt(n)).hint;
    }
    
    public final synchronized void paint(final Graphics graphics) {
        // Font 64, 0, 8 is the MIDP proportional, plain, small font, the same one drawButton sets
        // back; the white fill clears the previous frame.
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        // Kind 42 draws icon 40 centered in the area below the title; anchor 20 is TOP|LEFT.
        if (this.kind == 42) {
            final Image loadIcon = ChatCanvas.loadIcon(40);
            graphics.drawImage(loadIcon, (ChatCanvas.screenWidth - loadIcon.getWidth()) / 2, (ChatCanvas.screenHeight - FormScreen.titleHeight + 1 - loadIcon.getHeight()) / 2 + FormScreen.titleHeight + 1, 20);
        }
        // Top-down mode places rows from firstVisible, starting just under the title, until it
        // runs past the screen bottom or out of rows.
        if (this.drawFromBottom == 0) {
            int n = FormScreen.titleHeight;
            int firstVisible = this.firstVisible;
            while (n <= ChatCanvas.screenHeight && firstVisible <= this.itemCount() - 1) {
                graphics.setStrokeStyle(0);
                int n2 = 0;
                final Notice item = (Notice) this.items.elementAt(firstVisible);
                switch (item.level) {
                    case 4: {
                        n2 = FormScreen.gapHeight;
                        break;
                    }
                    case 0: {
                        n2 = this.drawTextField(graphics, item.label, n, firstVisible == this.selectedIndex, false);
                        break;
                    }
                    case 1: {
                        n2 = this.drawTextField(graphics, item.label, n, firstVisible == this.selectedIndex, true);
                        break;
                    }
                    case 6: {
                        n2 = drawOption(graphics, item.hint, FormScreen.indent + 2, n, firstVisible == this.selectedIndex, item.active, item.locked);
                        break;
                    }
                    case 2: {
                        n2 = drawLabel(graphics, item.hint, n);
                        break;
                    }
                    case 5: {
                        n2 = drawButton(graphics, item.hint, FormScreen.indent + 2, n, firstVisible == this.selectedIndex);
                        break;
                    }
                }
                // Each draw method returns the height of its row, which matches consumeHeight for
                // that type.
                n += n2;
                ++firstVisible;
            }
            // The title bar is drawn after the rows, so it covers any row that reaches into the
            // top band.
            this.drawTitleBar(graphics);
            // A marker at the top right shows there are rows above the window; a marker at the
            // bottom shows the last row drawn ran off the screen.
            if (this.firstVisible > 0) {
                ChatCanvas.drawLeftArrow(graphics, ChatCanvas.screenWidth - 7, FormScreen.titleHeight + 4);
            }
            if (n > ChatCanvas.screenHeight) {
                ChatCanvas.drawRightArrow(graphics, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
            }
        }
        else {
            // Lay out upward from the last visible item
            int n3 = ChatCanvas.screenHeight - FormScreen.linkHeight - 4;
            // Starts one button height plus 4 above the bottom edge and steps upward by each drawn
            // height until it passes the top or runs before row 0.
            int n4 = this.lastVisible;
            while (n3 >= 0 && n4 >= 0) {
                int n5 = 0;
                final Notice item = (Notice) this.items.elementAt(n4);
                switch (item.level) {
                    case 4: {
                        n5 = FormScreen.gapHeight;
                        break;
                    }
                    case 0: {
                        n5 = this.drawTextField(graphics, item.label, n3, n4 == this.selectedIndex, false);
                        break;
                    }
                    case 1: {
                        n5 = this.drawTextField(graphics, item.label, n3, n4 == this.selectedIndex, true);
                        break;
                    }
                    case 6: {
                        n5 = drawOption(graphics, item.hint, FormScreen.indent + 2, n3, n4 == this.selectedIndex, item.active, item.locked);
                        break;
                    }
                    case 2: {
                        n5 = drawLabel(graphics, item.hint, n3);
                        break;
                    }
                    case 5: {
                        n5 = drawButton(graphics, item.hint, FormScreen.indent + 2, n3, n4 == this.selectedIndex);
                        break;
                    }
                }
                n3 -= n5;
                --n4;
            }
            this.drawTitleBar(graphics);
            // Markers appear only when rows were cut off at the top, and the bottom marker is left
            // out when the last row is inside the window.
            if (n3 < 0) {
                if (this.firstVisible >= 0) {
                    ChatCanvas.drawLeftArrow(graphics, ChatCanvas.screenWidth - 7, FormScreen.titleHeight + 4);
                }
                if (this.lastVisible != this.itemCount() - 1) {
                    ChatCanvas.drawRightArrow(graphics, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
                }
            }
        }
    }
    
    /**
     * Draws one option row. The box icon appears only on a first row (b2) and is picked by focus b
     * and checked state b3: icon 4 for focused and checked, 3 for focused, 2 for checked, 1
     * otherwise. The text is indented past the box and centered in the row height, and the method
     * returns rowHeight+2.
     */
    private static int drawOption(final Graphics graphics, final String s, final int n, final int n2, final boolean b, final boolean b2, final boolean b3) {
        graphics.setColor(0, 0, 0);
        if (b2) {
            graphics.drawImage(b ? (b3 ? ChatCanvas.loadIcon(4) : ChatCanvas.loadIcon(3)) : (b3 ? ChatCanvas.loadIcon(2) : ChatCanvas.loadIcon(1)), n, n2 + 2, 20);
        }
        graphics.drawString(s, n + FormScreen.indent + 12, n2 + FormScreen.rowHeight / 2 - ChatCanvas.getFontHeight(graphics) / 2, 20);
        return FormScreen.rowHeight + 2;
    }
    
    /**
     * Fills a light blue band, centers the title in it with anchor 17 (TOP|HCENTER), then frames
     * both the title band and the whole screen.
     */
    private void drawTitleBar(final Graphics graphics) {
        graphics.setColor(170, 204, 238);
        graphics.fillRect(2, 2, ChatCanvas.screenWidth - 3, FormScreen.titleHeight - 1);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, ChatCanvas.screenWidth / 2, (FormScreen.titleHeight + 2) / 2 - ChatCanvas.getFontHeight(graphics) / 2, 17);
        graphics.drawRect(0, 0, ChatCanvas.screenWidth - 1, FormScreen.titleHeight + 1);
        graphics.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight - 1);
    }
    
    /**
     * Draws the label text at the left margin, centered vertically in labelHeight, and returns
     * labelHeight+1 as consumeHeight expects.
     */
    private static int drawLabel(final Graphics graphics, final String s, final int n) {
        graphics.setColor(0, 0, 0);
        graphics.drawString(s, FormScreen.indent, n + FormScreen.labelHeight / 2 - ChatCanvas.getFontHeight(graphics) / 2, 20);
        return FormScreen.labelHeight + 1;
    }
    
    /**
     * A focused field gets a black frame lined inside with orange shades; an unfocused one gets a
     * grey frame. b2 masks the value with one '*' per character. Null or empty text draws only the
     * frame, and longer text is cut by ChatCanvas.truncateText to fieldWidth-6 pixels.
     */
    private int drawTextField(final Graphics graphics, final String text, final int n, final boolean b, final boolean b2) {
        if (b) {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(FormScreen.indent, n, this.fieldWidth, FormScreen.fieldHeight);
            graphics.setColor(229, 151, 0);
            graphics.drawLine(FormScreen.indent + 1, n + 1, FormScreen.indent + this.fieldWidth - 1, n + 1);
            graphics.setColor(248, 179, 48);
            graphics.drawLine(FormScreen.indent + 1, n + 2, FormScreen.indent + this.fieldWidth - 1, n + 2);
            graphics.setColor(251, 202, 106);
            graphics.drawRect(FormScreen.indent + 1, n + 2, 1, FormScreen.fieldHeight - 3);
            graphics.drawRect(FormScreen.indent + this.fieldWidth - 2, n + 2, 1, FormScreen.fieldHeight - 3);
            graphics.setColor(253, 216, 137);
            graphics.drawLine(FormScreen.indent + 1, n + FormScreen.fieldHeight - 2, FormScreen.indent + this.fieldWidth - 1, n + FormScreen.fieldHeight - 2);
            graphics.setColor(255, 240, 207);
            graphics.drawLine(FormScreen.indent + 1, n + FormScreen.fieldHeight - 1, FormScreen.indent + this.fieldWidth - 1, n + FormScreen.fieldHeight - 1);
        }
        else {
            graphics.setColor(60, 60, 60);
            graphics.drawRect(FormScreen.indent, n, this.fieldWidth, FormScreen.fieldHeight);
        }
        String string = text;
        if (text != null && text.length() > 0) {
            if (b2) {
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); ++i) {
                    sb.append('*');
                }
                string = sb.toString();
            }
            graphics.setColor(0, 0, 0);
            graphics.drawString(ChatCanvas.truncateText(string, this.fieldWidth - 6, graphics), FormScreen.indent + 4, n + FormScreen.fieldHeight / 2 - ChatCanvas.getFontHeight(graphics) / 2, 20);
        }
        // Returns fieldHeight+2 whether or not any text was drawn.
        return FormScreen.fieldHeight + 2;
    }
    
    private static int drawButton(final Graphics graphics, final String text, final int n, final int n2, final boolean b) {
        // The button is as wide as its text plus 10 in the current font. It gets light top and
        // left edges, dark right and bottom edges, and a white-to-light-blue vertical gradient
        // drawn one line at a time from ContactList.interpolate.
        final int n3 = n + graphics.getFont().stringWidth(text) + 10;
        final int n4 = n2 + FormScreen.linkHeight;
        graphics.setColor(148, 149, 162);
        graphics.drawLine(n, n4 - 1, n, n2 + 1);
        graphics.drawLine(n + 1, n2, n3 - 1, n2);
        graphics.setColor(90, 91, 100);
        graphics.drawLine(n3, n2 + 1, n3, n4 - 1);
        graphics.drawLine(n3 - 1, n4, n + 1, n4);
        for (int i = n2 + 1; i <= n4 - 1; ++i) {
            final int[] interpolate = ContactList.interpolate(255, 255, 255, 188, 212, 246, i, n2 + 1, n4 - 1);
            graphics.setColor(interpolate[0], interpolate[1], interpolate[2]);
            graphics.drawLine(n + 1, i, n3 - 1, i);
        }
        // Focus adds an orange highlight inside the edges, drawn over the gradient.
        if (b) {
            graphics.setColor(255, 240, 207);
            graphics.drawLine(n + 1, n2 + 1, n3 - 1, n2 + 1);
            graphics.setColor(253, 216, 137);
            graphics.drawLine(n + 1, n2 + 2, n3 - 1, n2 + 2);
            graphics.setColor(251, 202, 106);
            graphics.drawRect(n + 1, n2 + 2, 1, n4 - n2 - 3);
            graphics.drawRect(n3 - 2, n2 + 2, 1, n4 - n2 - 3);
            graphics.setColor(248, 179, 48);
            graphics.drawLine(n + 1, n4 - 2, n3 - 1, n4 - 2);
            graphics.setColor(229, 151, 0);
            graphics.drawLine(n + 1, n4 - 1, n3 - 1, n4 - 1);
        }
        // Sets the font again before drawing the text 6 pixels in, centered between the top and
        // bottom edges; the height returned is linkHeight+2.
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, n + 6, n2 + (n4 - n2 - ChatCanvas.getFontHeight(graphics)) / 2, 20);
        return FormScreen.linkHeight + 2;
    }
    
    public final synchronized void ensureVisible(final int selectedIndex) {
        // A row past the bottom becomes lastVisible and the top moves down by one; a row above the
        // top becomes firstVisible and the bottom moves up by one. focusNext and focusPrevious
        // recompute the other edge after calling this.
        if (selectedIndex > this.lastVisible) {
            ++this.firstVisible;
            this.lastVisible = selectedIndex;
        }
        else if (selectedIndex < this.firstVisible) {
            this.firstVisible = selectedIndex;
            --this.lastVisible;
        }
        this.selectedIndex = selectedIndex;
    }
    
    private synchronized void addWrappedLabel(final String s) {
        // Wraps s greedily into label rows (type 2) no wider than textWidth, measured with the
        // ChatCanvas measuring font; an empty string adds no rows.
        int n = 0;
        int n2 = 0;
        String s2 = "";
        // Count words separated by single spaces
        if (s.length() > 0) {
            // The word count is the number of spaces plus one: "Recharge by:" gives 2.
            int n3;
            do {
                ++n2;
                n3 = s.indexOf(" ", n);
                n = n3 + 1;
            } while (n3 + 1 > 0);
        }
        int index = 0;
        for (int i = 0; i < n2; ++i) {
            String s3;
            // Every word but the last ends at the next space; the last word runs to the end of s.
            if (i < n2 - 1) {
                s3 = s.substring(index, s.indexOf(" ", index));
                index = s.indexOf(" ", index) + 1;
            }
            else {
                s3 = s.substring(index, s.length());
            }
            // A word joins the current line if the line plus a space and the word still fits;
            // otherwise the line is added as a label and the word starts a new line.
            if (s2.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(String.valueOf(s2) + " " + s3) <= this.textWidth) {
                s2 = s2.concat(" " + s3);
            }
            else if (s2.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(s3) <= this.textWidth) {
                s2 = s2.concat(s3);
            }
            else {
                this.items.addElement(new Notice(false, null, 2, s2));
                s2 = s3;
            }
            // After the last word, the line still pending is added as the final label.
            if (i + 1 == n2) {
                this.items.addElement(new Notice(false, null, 2, s2));
            }
        }
    }
    
    private synchronized void addWrappedLink(final String s, final boolean b, final String s2) {
        // Wraps text the same way as addWrappedLabel, but emits option rows (type 6) and limits
        // width to textWidth - 19 - indent to leave room for the check box: 147 pixels when
        // textWidth is 170. Every row is built with the same b and s2.
        int n = 0;
        int n2 = 0;
        String s3 = "";
        boolean b2 = true;
        // Count words separated by single spaces
        if (s.length() > 0) {
            int n3;
            do {
                ++n2;
                n3 = s.indexOf(" ", n);
                n = n3 + 1;
            } while (n3 + 1 > 0);
        }
        int index = 0;
        for (int i = 0; i < n2; ++i) {
            String value;
            if (i < n2 - 1) {
                value = s.substring(index, s.indexOf(" ", index));
                index = s.indexOf(" ", index) + 1;
            }
            else {
                value = s.substring(index, s.length());
            }
            if (s3.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(String.valueOf(s3) + " " + value) <= this.textWidth - 19 - FormScreen.indent) {
                s3 = s3.concat(" " + value);
            }
            else if (s3.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(value) <= this.textWidth - 19 - FormScreen.indent) {
                s3 = s3.concat(value);
            }
            else {
                // Only the first row of an option carries the check box
                this.items.addElement(new Notice(b2, b, s2, 6, s3));
                // Rows after the first are continuation rows: they take no focus, draw no box, and
                // setChecked keeps them in step with the first row.
                b2 = false;
                s3 = value;
            }
            if (i + 1 == n2) {
                this.items.addElement(new Notice(b2, b, s2, 6, s3));
                b2 = false;
            }
        }
    }

    public static void cleanup() {
        // Puts the static metrics back to their starting values; the row heights stay 0 until the
        // next FormScreen constructor sets them again.
        titleHeight = linkHeight = labelHeight = fieldHeight = rowHeight = 0;
        gapHeight = 3;
        indent = 4;
    }
}
