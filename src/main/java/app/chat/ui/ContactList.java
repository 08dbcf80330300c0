/*
 * Keeps an ordered Vector of MessageList conversations and draws them as a strip of overlapping
 * slanted tabs in the header row, where position -1 stands for a fixed "Contacts" tab. Incoming
 * events (receiveEntry, setPresence, addContact) find or append an entry and add a message to it.
 * If that entry is not selected, they mark it highlighted and call the canvas's beginBusy so paint
 * blinks it; moving onto it clears the mark. firstVisible, lastVisible and selected form a
 * scrolling window that each mutator keeps in step. MainCanvas.currentScreen becomes 10 on the
 * Contacts tab and 6 otherwise.
 */
package app.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alerts.DisplayManager;

public final class ContactList {
    /**
     * Index of the leftmost tab in view; -1 means the Contacts tab is the leftmost one shown.
     */
    private int firstVisible = -1;
    /**
     * Index of the rightmost tab in view; paint lays out every tab from firstVisible to
     * lastVisible inclusive.
     */
    private int lastVisible = -1;
    /**
     * Selected tab index, with -1 meaning the Contacts tab rather than a conversation.
     */
    public int selected = -1;

    private MainCanvas canvas;
    private ContactList2 roster;

    /**
     * MessageList conversations in tab order. The Vector also serves as a lock: methods that take
     * both locks take this first and entries second.
     */
    private Vector entries;
    /**
     * Copied from MainCanvas once, when the class is initialised, so later changes there are not
     * seen here.
     */
    private static int width = MainCanvas.screenWidth;
    private static int rowHeight = MainCanvas.headerHeight;

    public ContactList(MainCanvas c, ContactList2 m) {
        canvas = c;
        roster = m;
        entries = new Vector();
    }

    /**
     * contactId is a position in entries, not the source id that setPresence matches on, and it is
     * not range-checked here.
     */
    public final MessageList getEntry(int contactId) {
        return (MessageList) entries.elementAt(contactId);
    }

    /**
     * Posts a presence change as an info line into the conversation whose source id equals uin; no
     * entry matching means nothing happens.
     */
    public final void setPresence(int uin, int presence) {
        // find in contact list
        synchronized (entries) {
            int idx = -1;
            for (int i = 0; i < entries.size(); i++) {
                // Entries whose source id is -1 are skipped, so a uin of -1 never matches.
                if ((((MessageList) entries.elementAt(i)).getSourceId() != -1) && (((MessageList) entries.elementAt(i)).getSourceId() == uin)) {
                    idx = i;
                    break;
                }
            }

            // Only a presence that differs from the entry's current source kind produces a
            // message.
            if (idx != -1 && (((MessageList) entries.elementAt(idx)).getSourceKind() != presence)) {
                String status = null;

                // Codes 1, 3 and 4 have their own wording; any other value, including 0, is
                // reported as offline.
                if (presence == 1) {
                    status = " is online";
                } else if (presence == 3) {
                    status = " is busy";
                } else if (presence == 4) {
                    status = " is away";
                } else {
                    status = " is offline"; // offline
                }

                ((MessageList) entries.elementAt(idx)).addMessage(3, "Info", (((MessageList) entries.elementAt(idx)).getSourceName() + status).trim());
                // beginBusy runs only on the transition to highlighted, so each highlighted entry
                // accounts for one busy count that moveSelection later releases with endBusy.
                if ((selected != idx) && !((MessageList) entries.elementAt(idx)).highlighted) {
                    ((MessageList) entries.elementAt(idx)).highlighted = true;
                    (canvas).beginBusy();
                }
                // play short sound if enabled
                if (MainCanvas.readSetting(2) == 1) {
                    // The alert only plays when setting 2 equals 1.
                    DisplayManager.playAlert(AlertType.INFO, canvas.screenManager);
                }
            }
        }

    }

    /**
     * Removes the selected conversation and slides the window so the selection stays on a valid
     * tab. With the Contacts tab selected (-1), nothing is removed.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (entries) {
                if (selected != -1) {
                    entries.removeElementAt(selected);
                    // When the removed tab was rightmost and was also the last element, the window
                    // moves one left. Example: 3 entries, window 1..2, selected 2; after removal
                    // the size is 2, so selected and lastVisible become 1 and firstVisible becomes
                    // 0.
                    if (selected == lastVisible) {
                        if ((entries.size() <= 0 || lastVisible != 0) && lastVisible > entries.size() - 1) {
                            // When the only remaining entry is gone, selected and lastVisible fall
                            // to -1 and firstVisible stays at -1, which leaves just the Contacts
                            // tab.
                            if (entries.size() == 0 && lastVisible == 0) {
                                selected--;
                                lastVisible--;
                            } else {
                                selected--;
                                lastVisible--;
                                firstVisible--;
                            }
                        }
                    } else if (selected == firstVisible) {
                        selected--;
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            // With a selection of -1 after removal, the Contacts screen is shown; otherwise the
            // conversation screen is shown.
            if (selected == -1) {
                MainCanvas.currentScreen = 10;
            } else {
                MainCanvas.currentScreen = 6;
            }
        }
    }

    /**
     * Opens a conversation for source, reusing an existing entry whose title equals source.owner
     * or whose address equals source.category. The result always lands on screen 6.
     */
    public final void addContact(ProfileData source, int msg_type, int contact_type) {
        synchronized (this) {
            synchronized (entries) {
                int idx = -1;
                // search for duplicate
                for (int i = 0; i < entries.size(); i++) {
                    // The first entry matching either key wins, and its source is replaced by the
                    // new ProfileData.
                    if ((((MessageList) entries.elementAt(i)).getSourceTitle() != null && ((MessageList) entries.elementAt(i)).getSourceTitle().equals(source.owner)) || (((MessageList) entries.elementAt(i)).getSourceAddress() != null && ((MessageList) entries.elementAt(i)).getSourceAddress().equals(source.category))) {
                        // reassign
                        ((MessageList) entries.elementAt(i)).source = source;

                        idx = i;

                        break;
                    }
                }
                // An existing entry is brought into view and selected. If it was blinking, the
                // busy count is dropped here directly, and animation stops once no busy entries
                // remain.
                if (idx != -1) {
                    ((MessageList) entries.elementAt(idx)).msgType = msg_type;
                    setSelected(idx);
                    if (((MessageList) entries.elementAt(idx)).highlighted) {
                        ((MessageList) entries.elementAt(idx)).highlighted = false;
                        --(canvas).busyCount;
                        if (canvas.busyCount <= 0) {
                            canvas.animating = false;
                        }
                    }
                } else {
                    // create message list
                    MessageList list = null;

                    list = new MessageList(source, msg_type, null, 1);
                    // add contact to list
                    entries.addElement(list);

                    // A new entry is appended and becomes the selected rightmost tab, with its
                    // neighbour to the left. Example: the size reaches 3, so the window is 1..2
                    // and selected is 2. With one entry, firstVisible is -1, which is the Contacts
                    // tab.
                    firstVisible = entries.size() - 2;

                    lastVisible = entries.size() - 1;
                    selected = lastVisible;

                }
            }
            canvas.uiState = 0;

            MainCanvas.currentScreen = 6;
        }
    }

    /**
     * Turns a conversation into group form. The entry whose title equals owner is used, or the
     * selected entry when owner is null; a missing match or a -1 selection changes nothing.
     */
    public final void setStatus(String status, String owner) {
        synchronized (this) {
            int idx = -1;
            if (owner != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (owner.equals(((MessageList) entries.elementAt(i)).getSourceTitle())) {
                        idx = i;
                        break;
                    }
                }
            } else {
                idx = selected;
            }
            if (idx != -1) {
                MessageList list = (MessageList) entries.elementAt(idx);

                list.author = status;
                list.source = null;
                // Status 2 makes paintHeader label the tab "Group Chat", and clearing source
                // detaches it from its profile.
                list.status = 2;
            }
        }
    }

    /**
     * Routes one incoming message to a conversation, creating the conversation if needed. msg_text
     * must be non-null because it is trimmed, and msg_author must be non-null for groups 2 and 3.
     */
    public final void receiveEntry(int msg_type, int parent_id, String msg_text, int section_type, String section_title, String source_icon_title, int group, String msg_author) {
        synchronized (this) {
            synchronized (entries) {
                int idx = -1;
                MessageList list = null;
                // check if entry exists and update it
                for (int i = 0; i < entries.size(); i++) {
                    list = (MessageList) entries.elementAt(i);

                    // section_type chooses which source field is compared with section_title: 1 is
                    // title, 4 is address, 6 is summary and 5 is subtitle. Groups 2 and 3 match on
                    // the entry's author instead. The first entry satisfying any test wins.
                    if ((section_title != null) && (section_type == 1) && (list.getSourceTitle() != null && list.getSourceTitle().equals(section_title))) {
                        idx = i;

                        break;
                    }
                    if ((section_title != null) && (section_type == 4) && (list.getSourceAddress() != null && list.getSourceAddress().equals(section_title))) {
                        idx = i;

                        break;
                    }
                    if ((section_title != null) && (section_type == 6) && (list.getSourceSummary() != null && list.getSourceSummary().equals(section_title))) {
                        idx = i;

                        break;
                    }
                    if ((section_title != null) && (section_type == 5) && (list.getSourceSubtitle() != null && list.getSourceSubtitle().equals(section_title))) {
                        idx = i;

                        break;
                    }
                    if (((group == 3) || (group == 2)) && (list.author != null && list.author.equals(msg_author))) {
                        idx = i;

                        break;
                    }
                }

                if (idx != -1) {
                    if ((group == 3) || (group == 2)) {
                        // A group message whose author equals source_icon_title is turned into
                        // type 3, and in group 2 that type is labelled "Group Chat".
                        if (msg_author.equals(source_icon_title)) {
                            msg_type = 3;
                        }
                        ((MessageList) entries.elementAt(idx)).addMessage(msg_type, (msg_type == 3 && group == 2) ? "Group Chat" : source_icon_title, msg_text.trim());
                    } else {
                        ((MessageList) entries.elementAt(idx)).addMessage(msg_type, (((MessageList) entries.elementAt(idx)).getSourceName() != null) ? ((MessageList) entries.elementAt(idx)).getSourceName() : source_icon_title, msg_text.trim());
                    }
                } else {

                    // Group conversations carry the author and no source. Other messages use the
                    // roster item for parent_id, or a fresh ProfileData built from section_title
                    // when parent_id is -1.
                    if ((group == 3) || (group == 2)) {
                        list = new MessageList(null, section_type, msg_author, group);
                        if (msg_author.equals(source_icon_title)) {
                            msg_type = 3;
                        }
                    } else {
                        if (parent_id != -1) {
                            list = new MessageList(ContactList2.getItem(ContactList2.indexOfItem(parent_id)), section_type, null, group);
                        } else {
                            ProfileData profile = new ProfileData(section_title, -1, -1, 0);
                            profile.setField(57, section_title);
                            list = new MessageList(profile, section_type, null, group);
                        }
                    }

                    // add contact to list
                    entries.addElement(list);

                    idx = (entries.size() - 1);

                    // In the empty initial state both bounds are -1, so the first new entry
                    // stretches the window to show it next to the Contacts tab.
                    if (lastVisible == firstVisible) {
                        lastVisible = idx;
                    }
                    ((MessageList) entries.elementAt(idx)).addMessage(msg_type, (list.getSourceName() != null) ? list.getSourceName() : ((msg_type == 3 && list.status == 2) ? "Group Chat" : source_icon_title), msg_text.trim());

                    // Only group 3 creates and jumps straight to its conversation; other new
                    // entries appear unselected and highlighted.
                    if ((group == 3)) {
                        setSelected(idx);
                        MainCanvas.currentScreen = 6;
                    }
                }

                if ((selected != idx) && !((MessageList) entries.elementAt(idx)).highlighted) {
                    ((MessageList) entries.elementAt(idx)).highlighted = true;
                    (canvas).beginBusy();
                }
            }
            // play short sound if enabled
            if (MainCanvas.readSetting(2) == 1) {
                // The alert sounds for every received message, found or new, when setting 2 is 1.
                DisplayManager.playAlert(AlertType.INFO, canvas.screenManager);
            }
        }
    }

    /**
     * Paints the tab strip: a vertical gradient background, then left and right scroll arrows,
     * then the visible tabs.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            synchronized (entries) {
                // background
                for (int i = 0; i < rowHeight - 1; i++) {
                    // Row i blends from the top colour at row 0 to the bottom colour at row
                    // rowHeight-2; the last row gets a solid blue line.
                    int[] headerColor = blendColor(197, 218, 247, 243, 248, 254,
                            i, 0, rowHeight - 2);
                    g.setColor(headerColor[0], headerColor[1], headerColor[2]);
                    g.drawLine(0, i, width, i);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, rowHeight - 1, width, rowHeight - 1);

                // A left arrow appears only when tabs are hidden on the left. It blinks orange in
                // step with canvas.blinkState if any hidden tab is highlighted, and is otherwise a
                // black outline.
                if (firstVisible >= 0) {
                    boolean check = false;
                    for (int i = 0; i < firstVisible; i++) {
                        if (((MessageList) entries.elementAt(i)).highlighted) {
                            check = true;

                            break;
                        }
                    }
                    int pos = rowHeight / 2 + 3;
                    if (check) {
                        if (canvas.blinkState) {
                            g.setColor(0, 0, 0);
                            g.drawLine(1, pos - 4, 5, pos - 8);
                            g.drawLine(5, pos - 8, 5, pos);
                            g.drawLine(5, pos, 1, pos - 4);
                            g.setColor(255, 128, 0);
                            g.drawLine(2, pos - 4, 2, pos - 4);
                            g.drawLine(3, pos - 5, 3, pos - 3);
                            g.drawLine(4, pos - 6, 4, pos - 2);
                        }
                    } else {
                        g.setColor(0, 0, 0);
                        g.drawLine(1, pos - 4, 5, pos - 8);
                        g.drawLine(5, pos - 8, 5, pos);
                        g.drawLine(5, pos, 1, pos - 4);
                    }
                }
                {
                    boolean check = false;
                    // The right arrow follows the same rules for tabs hidden beyond lastVisible.
                    if (lastVisible < entries.size() - 1) {
                        for (int i = entries.size() - 1; i > lastVisible; i--) {
                            if ((((MessageList) entries.elementAt(i)).highlighted)) {
                                check = true;

                                break;
                            }
                        }
                        int pos = rowHeight / 2 + 3;
                        if (check) {
                            if (canvas.blinkState) {
                                g.setColor(0, 0, 0);
                                g.drawLine(width - 2, pos - 4, width - 6, pos - 8);
                                g.drawLine(width - 6, pos - 8, width - 6, pos);
                                g.drawLine(width - 6, pos, width - 2, pos - 4);
                                g.setColor(255, 128, 0);
                                g.drawLine(width - 5, pos - 6, width - 5, pos - 2);
                                g.drawLine(width - 4, pos - 5, width - 4, pos - 3);
                                g.drawLine(width - 3, pos - 4, width - 3, pos - 4);
                            }
                        } else {
                            g.setColor(0, 0, 0);
                            g.drawLine(width - 2, pos - 4, width - 6, pos - 8);
                            g.drawLine(width - 6, pos - 8, width - 6, pos);
                            g.drawLine(width - 6, pos, width - 2, pos - 4);
                        }
                    }
                }

                // Each tab after the first starts half a row height before the previous tab ends,
                // so tabs overlap. Example: width 176 and rowHeight 20 give a step of 82-10=72, so
                // a window of 2..3 puts tab 3 at x=80 and tab 2 at x=8.
                int next = 8;
                int next2 = 8;
                for (int i = firstVisible; i < lastVisible; i++) {
                    next += (width - 12) / 2 - rowHeight / 2;
                }

                // the selected tab is only measured here and drawn last, on top
                for (int i = lastVisible; i >= firstVisible; i--) {
                    if (i == selected) {
                        next2 = next;
                        next -= (width - 12) / 2 - rowHeight / 2;
                    } else {
                        next -= paintHeader(next, i, false, g) - rowHeight / 2;
                    }
                }

                // With no entries the Contacts tab (-1) is drawn as the selected one.
                paintHeader(next2, (entries.size() == 0) ? -1 : selected, true,
                        g);
            }
        }
    }

    /**
     * Draws one tab whose left edge slants up from (x, bottom) over one row height, and returns
     * its width so the caller can step to the next tab. idx -1 draws the Contacts tab.
     */
    private int paintHeader(int x, int idx, boolean selected, Graphics g) {
        int entryHeight = rowHeight;

        int entryWidth = (width - 12) / 2;

        g.setColor(59, 97, 156);
        g.drawLine(x, entryHeight - 1, x + entryHeight - 1, 0);
        g.drawLine(x + entryHeight - 1, 0, x + entryWidth, 0);
        g.drawLine(x + entryWidth, 0, x + entryWidth, entryHeight - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, entryHeight - 2, x + entryHeight - 1, 1);
        g.drawLine(x + entryHeight - 1, 1, x + entryWidth - 1, 1);
        if (selected) {
            // The selected tab's white right edge runs down to the last row, so it appears to open
            // into the area below.
            g.drawLine(x + entryWidth - 1, 2, x + entryWidth - 1,
                    entryHeight - 1);
        } else {
            g.drawLine(x + entryWidth - 1, 2, x + entryWidth - 1,
                    entryHeight - 2);
        }
        for (int i = 2; i <= entryHeight - 2; i++) {
            // gradient
            int[] headerColor = blendColor(selected ? 213 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 245 : 228),
                    selected ? 230 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 194 : 238),
                    selected ? 251 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 88 : 252),
                    selected ? 142 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 255 : 192),
                    selected ? 179 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 128 : 216),
                    selected ? 231 : ((idx != -1 && idx < entries.size() && ((MessageList) entries.elementAt(idx)).highlighted && (canvas).blinkState) ? 0 : 249),
                    i, 3, (selected ? entryHeight - 1 : entryHeight - 2));
            g.setColor(headerColor[0], headerColor[1], headerColor[2]);
            g.drawLine(x + entryHeight + 1 - i, i, x + entryWidth - 2, i);
        }

        // make a bottom part of current selected tab(contact) blue
        if (selected) {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, entryHeight - 1, x + entryWidth - 1,
                    entryHeight - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, entryHeight - 1, x + 1, entryHeight - 1);
            g.drawLine(x + entryWidth - 1, entryHeight - 1, x + entryWidth - 1,
                    entryHeight - 1);
        }
        Font f = Font.getFont(Font.FACE_PROPORTIONAL,
                selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        g.setFont(f);

        // draw tab text
        String feed = "Contacts";
        if (idx != -1) {
            // The label is "Group Chat" for status 2, the author for status 3 and the source name
            // otherwise. It is truncated to the width after the slant and centred in that space.
            feed = (((MessageList) entries.elementAt(idx)).status == 2) ? "Group Chat" : (((MessageList) entries.elementAt(idx)).status == 3) ? ((MessageList) entries.elementAt(idx)).author : ((MessageList) entries.elementAt(idx)).getSourceName();
        }
        feed = MainCanvas.truncateText(feed, entryWidth - entryHeight, g);
        g.setColor(0, 0, 0);
        g.drawString(feed, x + entryHeight + (entryWidth - entryHeight) / 2
                - g.getFont().stringWidth(feed) / 2, 2, Graphics.TOP | Graphics.LEFT);

        return entryWidth;
    }

    /**
     * Selects idx and shows it as the rightmost tab with its left neighbour. Choosing -1 shows the
     * Contacts tab, followed by entry 0 if one exists.
     */
    public final void setSelected(int idx) {
        synchronized (this) {
            selected = idx;
            if (idx != -1) {
                firstVisible = idx - 1;
                lastVisible = idx;
            } else {
                firstVisible = -1;
                lastVisible = (entries.size() > 0) ? idx + 1 : -1;
            }
        }
    }

    /**
     * Linearly interpolates each channel from the start colour at ybegin to the end colour at
     * yend, using integer division; yend must differ from ybegin. Example: 197 to 243 over 0..18
     * gives (243*9+197*9)/18 = 220 at y=9.
     */
    public static int[] blendColor(int rs, int gs, int bs, int re, int ge,
            int be, int y, int ybegin, int yend) {
        int r, g, b;

        r = (re * (y - ybegin) + rs * (yend - y)) / (yend - ybegin);
        g = (ge * (y - ybegin) + gs * (yend - y)) / (yend - ybegin);
        b = (be * (y - ybegin) + bs * (yend - y)) / (yend - ybegin);

        return new int[] { r, g, b };
    }

    /**
     * Direction 1 moves one tab left and can reach the Contacts tab at -1; direction 2 moves one
     * tab right. Any other value only re-applies the screen choice. The window shifts one step
     * whenever the selection leaves it.
     */
    public final void moveSelection(int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (selected >= 0) {
                    selected--;
                    if (selected < firstVisible) {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            } else if (direction == 2) {
                if (selected < entries.size() - 1) {
                    selected++;
                    if (selected > lastVisible) {
                        firstVisible++;
                        lastVisible++;
                    }
                }
            }

            if (selected == -1) {
                MainCanvas.currentScreen = 10;
            } else {
                // Landing on a highlighted tab clears it and releases its busy count through
                // endBusy.
                if (((MessageList) entries.elementAt(selected)).highlighted) {
                    ((MessageList) entries.elementAt(selected)).highlighted = false;
                        (canvas).endBusy();
                }
                MainCanvas.currentScreen = 6;
            }
        }
    }

    public static void cleanup() {
        // kept: width, rowHeight (read from the screen once)
    }
}
