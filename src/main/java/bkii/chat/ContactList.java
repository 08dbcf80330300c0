package bkii.chat;

import java.util.Vector;

import alerts.DisplayManager;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <strong>ContactList</strong> keeps the open chat tabs and paints the tab
 * bar of the chat screen.
 */
public final class ContactList {

    /** A reference to the associated chat screen */
    private MessengerScreen owner;
    /** A reference to the associated buddy list */
    private ContactList2 resources;
    /** A vector to hold the list entries */
    private Vector items;
    /**
     * The visible window holds two tabs, left and right. Index -1 is the Contacts tab, so topIndex
     * -1 shows Contacts beside tab 0, and selected -1 means Contacts is chosen.
     */
    private int topIndex = -1, bottomIndex = -1;
    public int selected = -1;
    /**
     * Read once when the class is initialised; later changes to the screen size are not seen here.
     */
    private static int width = MessengerScreen.screenWidth, height = MessengerScreen.headerHeight;

    /** Creates the contact list */
    public ContactList(MessengerScreen owner, ContactList2 resources) {
        this.owner = owner;
        this.resources = resources;
        items = new Vector();
    }

    /** Returns the tab content at the designated index */
    public final ChatLayout itemAt(int index) {
        // Index -1, the Contacts tab, has no entry and throws.
        return (ChatLayout) items.elementAt(index);
    }

    /** Posts a presence notice to the tab of the contact with the given id */
    public final void setPresence(int contactId, int latestOn) {
        // Takes only the items lock. Where both locks are taken, this always comes before items,
        // and that order must hold to avoid deadlock.
        synchronized (items) {
            int selected = -1;
            for (int i = 0; i < items.size(); i++) {
                if (((ChatLayout) items.elementAt(i)).getId() != -1 && ((ChatLayout) items.elementAt(i)).getId() == contactId) {
                    selected = i;
                    break;
                }
            }
            if (selected != -1) {
                // A notice is posted only when latestOn differs from the tab's timestamp. Codes: 1
                // online, 3 busy, 4 away, anything else offline.
                if (((ChatLayout) items.elementAt(selected)).getTimestamp() != latestOn) {
                    ((ChatLayout) items.elementAt(selected)).addMessage(3, "Info", (((ChatLayout) items.elementAt(selected)).getSenderName() + (latestOn == 1 ? " is online" : latestOn == 3 ? " is busy" : (latestOn == 4 ? " is away" : " is offline"))).trim());
                    // The bold check makes beginBusy run at most once per unread tab, matching the
                    // single decrement made when the mark is cleared.
                    if (this.selected != selected && !((ChatLayout) items.elementAt(selected)).bold) {
                        ((ChatLayout) items.elementAt(selected)).bold = true;
                        owner.beginBusy();
                    }
                    // Setting 2 equal to 1 turns on the sound alert.
                    if (MessengerScreen.readSetting(2) == 1) {
                        DisplayManager.playAlert(AlertType.INFO, owner.display);
                    }
                }
            }
        }
    }

    /**
     * With the Contacts tab selected (-1) nothing is removed. Otherwise the element is removed
     * before the window is adjusted.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (items) {
                if (selected != -1) {
                    items.removeElementAt(selected);
                    if (selected == bottomIndex) {
                        // The window shifts left only when the removed tab was on the right and
                        // the window now runs past the end. Tabs 0..2 with window 1-2, removing 2,
                        // give window 0-1 with 1 selected.
                        if (!(items.size() > 0 && bottomIndex == 0) && bottomIndex > items.size() - 1) {
                            // The last chat tab is gone, so the selection and right edge drop to
                            // -1, leaving only Contacts.
                            if (items.size() == 0 && bottomIndex == 0) {
                                selected--;
                                bottomIndex--;
                            } else {
                                selected--;
                                bottomIndex--;
                                topIndex--;
                            }
                        }
                    } else if (selected == topIndex) {
                        // The removed tab was on the left, so the whole window slides one step
                        // left.
                        selected--;
                        topIndex--;
                        bottomIndex--;
                    }
                }
            }
            // Screen 10 goes with the Contacts tab and 6 with a chat tab; moveSelection uses the
            // same mapping.
            MessengerScreen.screenId = selected == -1 ? 10 : 6;
        }
    }

    public final void upsertContact(Contact newChat, int id, int type) {
        synchronized (this) {
            synchronized (items) {
                int activeContact = -1;
                for (int i = 0; i < items.size(); i++) {
                    // A tab matches if its text equals the new email or its subject equals the new
                    // website. The first match takes the new profile.
                    if ((((ChatLayout) items.elementAt(i)).getText() != null && ((ChatLayout) items.elementAt(i)).getText().equals(newChat.email)) || ((ChatLayout) items.elementAt(i)).getSubject() != null && ((ChatLayout) items.elementAt(i)).getSubject().equals(newChat.website)) {
                        activeContact = i;
                        ((ChatLayout) items.elementAt(i)).message = newChat;
                        break;
                    }
                }
                if (activeContact != -1) {
                    ((ChatLayout) items.elementAt(activeContact)).messageId = id;
                    // Reopening an unread tab clears its mark and lowers busyCount. Blinking stops
                    // once the count reaches zero or less.
                    select(activeContact);
                    if (((ChatLayout) items.elementAt(activeContact)).bold) {
                        ((ChatLayout) items.elementAt(activeContact)).bold = false;
                        owner.busyCount--;
                        if (owner.busyCount <= 0) {
                            owner.blinking = false;
                        }
                    }
                } else {
                    ChatLayout selectTab = new ChatLayout(newChat, id, null, 1);
                    items.addElement(selectTab);
                    // The new tab goes last and shows on the right. With one tab, topIndex is -1,
                    // so Contacts sits on the left.
                    topIndex = items.size() - 2;
                    bottomIndex = items.size() - 1;
                    selected = bottomIndex;
                }
            }
            owner.subState = 0;
            MessengerScreen.screenId = 6;
        }
    }

    public final void updateStatus(String title, String previous) {
        synchronized (this) {
            int active = -1;
            // With previous null the selected tab changes; otherwise the first tab whose text
            // equals previous. No match changes nothing.
            if (previous == null) {
                active = selected;
            } else {
                for (int i = 0; i < items.size(); i++) {
                    if (previous.equals(((ChatLayout) items.elementAt(i)).getText())) {
                        active = i;
                        break;
                    }
                }
            }
            if (active != -1) {
                ChatLayout messageList;
                (messageList = (ChatLayout) items.elementAt(active)).sender = title;
                messageList.message = null;
                // Kind 2 is labelled "Group Chat" in the tab bar; the profile is dropped.
                messageList.kind = 2;
            }
        }
    }

    /**
     * title must be non-null, and so must senderId for chatType 2 or 3.
     */
    public final void receiveMessage(int roomType, int contactId, String title, int columnType, String columnText, String sender, int chatType, String senderId) {
        synchronized (this) {
            synchronized (items) {
                int contactIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    ChatLayout tab = (ChatLayout) items.elementAt(i);
                    // Matching depends on columnType: 1 text, 4 subject, 6 email, 5 nickname, each
                    // compared with columnText. For chatType 2 or 3, a tab whose sender equals
                    // senderId also matches.
                    if (columnText != null && columnType == 1 && tab.getText() != null && tab.getText().equals(columnText)) {
                        contactIndex = i;
                        break;
                    } else if (columnText != null && columnType == 4 && tab.getSubject() != null && tab.getSubject().equals(columnText)) {
                        contactIndex = i;
                        break;
                    } else if (columnText != null && columnType == 6 && tab.getEmail() != null && tab.getEmail().equals(columnText)) {
                        contactIndex = i;
                        break;
                    } else if (columnText != null && columnType == 5 && tab.getNickname() != null && tab.getNickname().equals(columnText)) {
                        contactIndex = i;
                        break;
                    } else if (chatType == 3 || chatType == 2) {
                        if (tab.sender != null && tab.sender.equals(senderId)) {
                            contactIndex = i;
                            break;
                        }
                    }
                }
                if (contactIndex != -1) {
                    if (chatType == 3 || chatType == 2) {
                        // A message from senderId itself gets roomType 3; with chatType 2 it is
                        // labelled "Group Chat".
                        if (senderId.equals(sender)) {
                            roomType = 3;
                        }
                        ((ChatLayout) items.elementAt(contactIndex)).addMessage(roomType, roomType == 3 && chatType == 2 ? "Group Chat" : sender, title.trim());
                    } else {
                        ((ChatLayout) items.elementAt(contactIndex)).addMessage(roomType, ((ChatLayout) items.elementAt(contactIndex)).getSenderName() != null ? ((ChatLayout) items.elementAt(contactIndex)).getSenderName() : sender, title.trim());
                    }
                } else {
                    ChatLayout tab;
                    if (chatType == 3 || chatType == 2) {
                        tab = new ChatLayout(null, columnType, senderId, chatType);
                        if (senderId.equals(sender)) {
                            roomType = 3;
                        }
                    } else if (contactId != -1) {
                        // A known contactId takes its profile from ContactList2. Otherwise a bare
                        // profile is built from columnText, also stored as field 57.
                        tab = new ChatLayout(ContactList2.getItem(ContactList2.findContactIndex(contactId)), columnType, null, chatType);
                    } else {
                        Contact c = new Contact(columnText, -1, -1, 0);
                        c.setField(57, columnText);
                        tab = new ChatLayout(c, columnType, null, chatType);
                    }
                    items.addElement(tab);
                    contactIndex = items.size() - 1;
                    // The edges are equal only while the window holds no chat tab, so the first
                    // new tab fills the right slot.
                    if (bottomIndex == topIndex) {
                        bottomIndex = contactIndex;
                    }
                    ((ChatLayout) items.elementAt(contactIndex)).addMessage(roomType, tab.getSenderName() != null ? tab.getSenderName() : (roomType == 3 && tab.kind == 2 ? "Group Chat" : sender), title.trim());
                    // Only chatType 3 switches to the new tab; others stay in the background and
                    // are marked unread below.
                    if (chatType == 3) {
                        select(contactIndex);
                        MessengerScreen.screenId = 6;
                    }
                }
                // A tab not selected is marked unread once, and beginBusy counts it.
                if (selected != contactIndex && !((ChatLayout) items.elementAt(contactIndex)).bold) {
                    ((ChatLayout) items.elementAt(contactIndex)).bold = true;
                    owner.beginBusy();
                }
            }
            // The alert sounds for every message, even on the selected tab.
            if (MessengerScreen.readSetting(2) == 1) {
                DisplayManager.playAlert(AlertType.INFO, owner.display);
            }
        }
    }

    /** Paints the tab bar on the screen */
    public final void paint(Graphics g) {
        synchronized (this) {
            synchronized (items) {
                int y = 0;
                int[] msg = null;
                int x = 0;
                // The header gradient covers rows 0 to height-2; the last row holds the border.
                for (y = 0; y < height - 1; y++) {
                    msg = blendColor(197, 218, 247, 243, 248, 254, y, 0, height - 2);
                    g.setColor(msg[0], msg[1], msg[2]);
                    g.drawLine(0, y, width, y);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, height - 1, width, height - 1);         //bottom border
                // Contacts and tabs before topIndex are hidden on the left, so a left arrow is
                // drawn.
                if (topIndex >= 0) {
                    boolean hasLeftUnread = false;
                    for (int i = 0; i < topIndex; i++) {
                        if (((ChatLayout) items.elementAt(i)).bold) {
                            hasLeftUnread = true;
                            break;
                        }
                    }
                    y = height / 2 + 3;
                    if (hasLeftUnread) {
                        x = 1;
                        // While a hidden tab is unread, the arrow shows only when cursorVisible is
                        // set, so it blinks orange.
                        if (owner.cursorVisible) {
                            g.setColor(0, 0, 0);
                            g.drawLine(x, y - 4, x + 4, y - 8);       //major slash
                            g.drawLine(x + 4, y - 8, x + 4, y);       //right vertical
                            g.drawLine(x + 4, y, x, y - 4);           //minor slash
                            g.setColor(255, 128, 0);
                            g.drawLine(x + 1, y - 4, x + 1, y - 4);
                            g.drawLine(x + 2, y - 5, x + 2, y - 3);
                            g.drawLine(x + 3, y - 6, x + 3, y - 2);
                        }
                    } else {
                        g.setColor(0, 0, 0);
                        x = 1;
                        g.drawLine(x, y - 4, x + 4, y - 8);       //major slash
                        g.drawLine(x + 4, y - 8, x + 4, y);       //right vertical
                        g.drawLine(x + 4, y, x, y - 4);           //minor slash
                    }
                }
                boolean hasRightUnread = false;
                // A right arrow is drawn when tabs past bottomIndex are hidden.
                if (bottomIndex < items.size() - 1) {
                    for (int i = items.size() - 1; i > bottomIndex; i--) {
                        if (((ChatLayout) items.elementAt(i)).bold) {
                            hasRightUnread = true;
                            break;
                        }
                    }
                    y = height / 2 + 3;
                    if (hasRightUnread) {
                        x = width - 5;
                        if (owner.cursorVisible) {
                            g.setColor(0, 0, 0);
                            g.drawLine(x + 3, y - 4, x - 1, y - 8);      //major slash
                            g.drawLine(x - 1, y - 8, x - 1, y);         //left vertical
                            g.drawLine(x - 1, y, x + 3, y - 4);        //minor slash
                            g.setColor(255, 128, 0);
                            g.drawLine(x + 0, y - 6, x + 0, y - 2);
                            g.drawLine(x + 1, y - 5, x + 1, y - 3);
                            g.drawLine(x + 2, y - 4, x + 2, y - 4);
                        }
                    } else {
                        g.setColor(0, 0, 0);
                        x = width - 5;
                        g.drawLine(x + 3, y - 4, x - 1, y - 8);       //major slash
                        g.drawLine(x - 1, y - 8, x - 1, y);          //left vertical
                        g.drawLine(x - 1, y, x + 3, y - 4);         //minor slash
                    }
                }
                x = 8;
                // Two tabs fit, and neighbours overlap by height/2 so their slanted edges
                // interlock. With width 176 and height 20: tabWidth 82, step 72, tabs at x 8 and
                // 80.
                int tabWidth = (width - 12) / 2;
                int selectedX = x;
                // Advances x to the rightmost visible tab before painting leftwards.
                for (int i = topIndex; i < bottomIndex; i++) {
                    x += tabWidth - height / 2;
                }
                // paint the unselected tabs right to left, the selected one last on top
                for (int i = bottomIndex; i >= topIndex; i--) {
                    if (i == selected) {
                        selectedX = x;
                        // The skipped selected slot still moves x one step, so tabs to its left
                        // keep their place.
                        x -= tabWidth - height / 2;
                    } else {
                        x -= paintTab(x, i, false, g) - height / 2;
                    }
                }
                // With no chat tabs, the Contacts tab is drawn as selected.
                paintTab(selectedX, items.size() == 0 ? -1 : selected, true, g);
            }
        }
    }

    /**
     * Draws one tab at x and returns its width. Index -1 is the Contacts tab. Selected tabs get a
     * bold title and an open bottom edge.
     */
    private int paintTab(int x, int index, boolean selected, Graphics g) {
        int y = 0;
        int tabWidth = (width - 12) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(x, height - 1, x + height - 1, y);       //left slash
        g.drawLine(x + height - 1, y, x + tabWidth, y);     //top line
        g.drawLine(x + tabWidth, y, x + tabWidth, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, height - 2, x + height - 1, 1 + y);
        g.drawLine(x + height - 1, 1 + y, x + tabWidth - 1, 1 + y);
        g.drawLine(x + tabWidth - 1, 2 + y, x + tabWidth - 1, height - (selected ? 1 : 2));
        int[] msg = null;
        for (y = 2; y <= height - 2; y++) {
            if (selected) {
                // The selected gradient runs to height-1 to blend into the bottom line drawn
                // below. Unread tabs pulse orange with cursorVisible.
                msg = blendColor(213, 230, 251, 142, 179, 231, y, 3, height - 1);
            } else if (index != -1 && index < items.size() && ((ChatLayout) items.elementAt(index)).bold && owner.cursorVisible) {
                msg = blendColor(245, 194, 88, 255, 128, 0, y, 3, height - 2);
            } else {
                msg = blendColor(228, 238, 252, 192, 216, 249, y, 3, height - 2);
            }
            g.setColor(msg[0], msg[1], msg[2]);
            // Each row starts two pixels right of the slanted outline, which moves one pixel left
            // per row downward.
            g.drawLine(x + height + 1 - y, y, x + tabWidth - 2, y); // skewed gradient
        }
        if (selected) {
            g.setColor(142, 179, 231);
            // The bottom row is filled in the tab colour instead of the outline, joining the
            // selected tab to the area beneath.
            g.drawLine(x + 2, height - 1, x + tabWidth - 1, height - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, height - 1, x + 1, height - 1);
            g.drawLine(x + tabWidth - 1, height - 1, x + tabWidth - 1, height - 1);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String dropTitle = "Contacts";
        if (index != -1) {
            dropTitle = ((ChatLayout) items.elementAt(index)).kind == 2 ? "Group Chat" : (((ChatLayout) items.elementAt(index)).kind == 3 ? ((ChatLayout) items.elementAt(index)).sender : ((ChatLayout) items.elementAt(index)).getSenderName());
        }
        dropTitle = MessengerScreen.truncateText(dropTitle, tabWidth - height, g);
        g.setColor(0, 0, 0);
        // Centred in the text area right of the slant; anchor 20 is TOP|LEFT.
        g.drawString(dropTitle, x + height + (tabWidth - height) / 2 - g.getFont().stringWidth(dropTitle) / 2, 2, 20);
        return tabWidth;
    }

    /**
     * Puts the chosen tab on the right with its predecessor on the left. With -1, Contacts is on
     * the left and tab 0, if any, on the right.
     */
    public final void select(int selectTab) {
        synchronized (this) {
            selected = selectTab;
            if (selectTab != -1) {
                topIndex = selectTab - 1;
                bottomIndex = selectTab;
            } else {
                topIndex = -1;
                bottomIndex = items.size() > 0 ? selectTab + 1 : -1;
            }
        }
    }

    /**
     * Linear blend: idx equal to start gives the first colour, idx equal to len gives the second,
     * and integer division truncates. From 0 to 100 with start 0, len 10, idx 5 gives 50. len must
     * differ from start, or it divides by zero.
     */
    public static int[] blendColor(int r1, int g1, int b1, int r2, int g2, int b2, int idx, int start, int len) {
        int r = (r1 * (len - idx) + r2 * (idx - start)) / (len - start), g = (g1 * (len - idx) + g2 * (idx - start)) / (len - start), b = (b1 * (len - idx) + b2 * (idx - start)) / (len - start);
        return new int[]{r, g, b};
    }

    /** Moves the selection one tab to the left (1) or to the right (2) */
    public final void moveSelection(int keyz) {
        synchronized (this) {
            if (keyz == 1) {
                // Left stops at -1, the Contacts tab; right stops at the last tab. The window
                // slides one step when the selection leaves it.
                if (selected >= 0) {
                    selected--;
                    if (selected < topIndex) {
                        topIndex--;
                        bottomIndex--;
                    }
                }
            } else if (keyz == 2) {
                if (selected < items.size() - 1) {
                    selected++;
                    if (selected > bottomIndex) {
                        topIndex++;
                        bottomIndex++;
                    }
                }
            }
            int screen;
            if (selected == -1) {
                screen = 10;
            } else {
                // Landing on an unread tab clears it through endBusy.
                if (((ChatLayout) items.elementAt(selected)).bold) {
                    ((ChatLayout) items.elementAt(selected)).bold = false;
                    owner.endBusy();
                }
                screen = 6;
            }
            MessengerScreen.screenId = screen;
        }
    }

    public static void cleanup() {
        // kept: width, height (read from the screen once)
    }
}
