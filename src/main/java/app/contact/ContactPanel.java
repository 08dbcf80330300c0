/*
 * Keeps the open conversation tabs of a chat screen and draws them as a strip of slanted,
 * overlapping tabs across the top of the canvas. Tabs are ChatView entries in a Vector, index -1
 * stands for a fixed contacts tab to their left, and scrollStart..scrollEnd is the window of tabs
 * drawn, usually two wide with the selected tab on the right. addEntry, updatePresence and
 * addOrUpdate find or append a tab, and a tab that is not selected is flagged dirty while
 * beginBusy is called on the canvas. move and addOrUpdate clear that flag when the tab is reached.
 * Every method that takes both locks takes this first and then items.
 */
package app.contact;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alerts.DisplayManager;

public final class ContactPanel {
    private ContactTree resolver;
    private ChatCanvas app;
    /**
     * Read once when the class is first initialised, so ChatCanvas.screenWidth and contentTop must
     * already hold the screen values by then; later changes to them are not seen here.
     */
    private static int itemWidth = ChatCanvas.screenWidth;
    /**
     * Serves both as the strip height and as the horizontal run of each tab's slanted left edge.
     */
    private static int itemHeight = ChatCanvas.contentTop;
    /**
     * -1 selects the contacts tab, otherwise an index into items. Assigning it directly leaves
     * scrollStart and scrollEnd as they were; setSelected moves them too.
     */
    public int selected = -1;
    private Vector items;
    /**
     * First and last tab indexes drawn, inclusive, where -1 is the contacts tab; both are -1 until
     * a tab is opened, so paint then shows the contacts tab alone.
     */
    private int scrollStart = -1;
    private int scrollEnd = -1;

    public ContactPanel(ChatCanvas chatCanvas, ContactTree contactTree) {
        this.app = chatCanvas;
        this.resolver = contactTree;
        this.items = new Vector();
    }

    /**
     * No lock and no range check: an index outside 0..size()-1, including -1 for the contacts tab,
     * makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final ChatView get(int index) {
        return (ChatView)this.items.elementAt(index);
    }

    /**
     * Posts a presence line into the tab whose getId() equals id, only when that tab's
     * getTimestamp() value differs from status; tabs with id -1 never match. Status 1 reads
     * online, 3 busy, 4 away and any other value offline, so status 4 on a tab named Ann adds the
     * Info line "Ann is away". Locks items only, not this.
     */
    public final void updatePresence(int id, int status) {
        synchronized (this.items) {
            int index = -1;
            for (int i = 0; i < this.items.size(); ++i) {
                if (((ChatView)this.items.elementAt(i)).getId() == -1 || ((ChatView)this.items.elementAt(i)).getId() != id) continue;
                index = i;
                break;
            }
            if (index != -1 && ((ChatView)this.items.elementAt(index)).getTimestamp() != status) {
                ((ChatView)this.items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((ChatView)this.items.elementAt(index)).getName())).append(status == 1 ? " is online" : (status == 3 ? " is busy" : (status == 4 ? " is away" : " is offline"))).toString().trim());
                // Only the first marking of an unselected tab calls beginBusy, so each dirty tab
                // is matched by one call, which move's endBusy or addOrUpdate's busyCount
                // decrement undoes when the tab is reached.
                if (this.selected != index && !((ChatView)this.items.elementAt(index)).dirty) {
                    ((ChatView)this.items.elementAt(index)).dirty = true;
                    this.app.beginBusy();
                }
                // The alert plays only when setting 2 reads 1, and also when the changed tab is
                // the selected one.
                if (ChatCanvas.readSetting(2) == 1) {
                    DisplayManager.playAlert(AlertType.INFO, this.app.display);
                }
            }
        }
    }

    /**
     * Closes the selected tab and shifts selection and window so they stay on existing tabs;
     * nothing is removed while the contacts tab (-1) is selected.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (this.items) {
                if (this.selected != -1) {
                    this.items.removeElementAt(this.selected);
                    // Closing the right-hand tab: if it was the last tab, everything steps one
                    // left. Example: three tabs, window 1..2, selected 2; after removal size is 2
                    // and scrollEnd 2 > 1, so selected becomes 1 and the window 0..1. If a later
                    // tab existed, it slides into the same index and nothing moves.
                    if (this.selected == this.scrollEnd) {
                        if ((this.items.size() <= 0 || this.scrollEnd != 0) && this.scrollEnd > this.items.size() - 1) {
                            // Only when the very last tab went away (size 0, scrollEnd 0) does
                            // scrollStart stay at -1, leaving selected -1 and window -1..-1, the
                            // contacts tab alone.
                            if (this.items.size() != 0 || this.scrollEnd != 0) {
                                this.selected--;
                                this.scrollEnd--;
                                this.scrollStart--;
                            } else {
                                this.selected--;
                                this.scrollEnd--;
                            }
                        }
                    } else if (this.selected == this.scrollStart) {
                        // Closing the left-hand tab shifts everything one left: tabs A B C with
                        // window 0..1 and A selected become B C with window -1..0 and the contacts
                        // tab selected.
                        this.selected--;
                        this.scrollStart--;
                        this.scrollEnd--;
                    }
                }
            }
            // Screen id 10 is chosen when the contacts tab ends up selected and 6 otherwise, the
            // same choice move makes.
            ChatCanvas.screenId = this.selected == -1 ? 10 : 6;
        }
    }

    /**
     * Opens or focuses the tab for contact. An existing tab matches when its getText() equals
     * contact.email or its getDate() equals contact.city; it then takes contact as its message and
     * the given messageId.
     */
    public final void addOrUpdate(Profile contact, int messageId, int flags) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                for (int i = 0; i < this.items.size(); ++i) {
                    if (((ChatView)this.items.elementAt(i)).getText() != null && ((ChatView)this.items.elementAt(i)).getText().equals(contact.email) || ((ChatView)this.items.elementAt(i)).getDate() != null && ((ChatView)this.items.elementAt(i)).getDate().equals(contact.city)) {
                        ((ChatView)this.items.elementAt(i)).message = contact;
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    ((ChatView)this.items.elementAt(index)).messageId = messageId;
                    // setSelected puts the found tab in the right slot of a two-tab window with
                    // its left neighbour beside it.
                    this.setSelected(index);
                    // Reaching a dirty tab clears it and undoes its beginBusy by decrementing
                    // busyCount directly; animating is switched off once the count drops to zero
                    // or below.
                    if (((ChatView)this.items.elementAt(index)).dirty) {
                        ((ChatView)this.items.elementAt(index)).dirty = false;
                        this.app.busyCount--;
                        if (this.app.busyCount <= 0) {
                            this.app.animating = false;
                        }
                    }
                } else {
                    // A new tab is appended and selected, with the window on the last two tabs;
                    // with three tabs already open it becomes tab 3 and the window 2..3.
                    ChatView chatView = new ChatView(contact, messageId, null, 1);
                    this.items.addElement(chatView);
                    this.scrollStart = this.items.size() - 2;
                    this.scrollEnd = this.items.size() - 1;
                    this.selected = this.scrollEnd;
                }
            }
            // Both branches end on screen 6 with subState reset to 0, outside the items lock but
            // still holding this.
            this.app.subState = 0;
            ChatCanvas.screenId = 6;
        }
    }

    /**
     * Turns a tab into type 2, which paintTab labels "Group Chat", with sender set and its message
     * dropped. The tab is the first whose getText() equals text, or the selected one when text is
     * null; a null text while the contacts tab is selected, or no match, changes nothing. Locks
     * this only, not items.
     */
    public final void setMessage(String sender, String text) {
        synchronized (this) {
            int index = -1;
            if (text != null) {
                for (int i = 0; i < this.items.size(); ++i) {
                    if (!text.equals(((ChatView)this.items.elementAt(i)).getText())) continue;
                    index = i;
                    break;
                }
            } else {
                index = this.selected;
            }
            if (index != -1) {
                ChatView chatView = (ChatView)this.items.elementAt(index);
                chatView.sender = sender;
                chatView.message = null;
                chatView.type = 2;
            }
        }
    }

    /**
     * Appends an incoming line to the tab it belongs to, opening a tab first when none matches. A
     * tab matches by address on the field addressType picks (1 getText, 4 getDate, 6 getStatus, 5
     * getIcon) or, for chatType 2 or 3, by sender equal to room; the first tab in order passing
     * any test wins. text must be non-null, and room too for chatType 2 or 3, since both are
     * dereferenced.
     */
    public final void addEntry(int kind, int contactId, String text, int addressType, String address, String from, int chatType, String room) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                ChatView chatView = null;
                for (int i = 0; i < this.items.size(); ++i) {
                    if (address != null && addressType == 1 && ((ChatView)this.items.elementAt(i)).getText() != null && ((ChatView)this.items.elementAt(i)).getText().equals(address)) {
                        index = i;
                        break;
                    }
                    if (address != null && addressType == 4 && ((ChatView)this.items.elementAt(i)).getDate() != null && ((ChatView)this.items.elementAt(i)).getDate().equals(address)) {
                        index = i;
                        break;
                    }
                    if (address != null && addressType == 6 && ((ChatView)this.items.elementAt(i)).getStatus() != null && ((ChatView)this.items.elementAt(i)).getStatus().equals(address)) {
                        index = i;
                        break;
                    }
                    if (address != null && addressType == 5 && ((ChatView)this.items.elementAt(i)).getIcon() != null && ((ChatView)this.items.elementAt(i)).getIcon().equals(address)) {
                        index = i;
                        break;
                    }
                    if (chatType != 3 && chatType != 2 || ((ChatView)this.items.elementAt(i)).sender == null || !((ChatView)this.items.elementAt(i)).sender.equals(room)) continue;
                    index = i;
                    break;
                }
                if (index != -1) {
                    if (chatType == 3 || chatType == 2) {
                        // A line whose from equals room comes from the room itself and is stored
                        // as kind 3; in a chatType 2 room it is labelled "Group Chat" instead of
                        // with from.
                        if (room.equals(from)) {
                            kind = 3;
                        }
                        ((ChatView)this.items.elementAt(index)).addMessage(kind, kind == 3 && chatType == 2 ? "Group Chat" : from, text.trim());
                    } else {
                        ((ChatView)this.items.elementAt(index)).addMessage(kind, ((ChatView)this.items.elementAt(index)).getName() != null ? ((ChatView)this.items.elementAt(index)).getName() : from, text.trim());
                    }
                } else {
                    // New tab source: a room tab keyed by room for chatType 2 or 3, the contact
                    // tree's profile for a known contactId, or else a bare Profile built from
                    // address with field 57 set to address.
                    if (chatType == 3 || chatType == 2) {
                        chatView = new ChatView(null, addressType, room, chatType);
                        if (room.equals(from)) {
                            kind = 3;
                        }
                    } else if (contactId != -1) {
                        chatView = new ChatView(ContactTree.getItem(ContactTree.indexOfContact(contactId)), addressType, null, chatType);
                    } else {
                        Profile contact = new Profile(address, -1, -1, 0);
                        contact.setField(57, address);
                        chatView = new ChatView(contact, addressType, null, chatType);
                    }
                    this.items.addElement(chatView);
                    index = this.items.size() - 1;
                    // True when the window holds a single slot, as on an empty panel where both
                    // are -1; the first tab then opens beside the contacts tab as window -1..0.
                    // Otherwise the window stays put and the new tab lies right of it, shown by
                    // the right arrow.
                    if (this.scrollEnd == this.scrollStart) {
                        this.scrollEnd = index;
                    }
                    ((ChatView)this.items.elementAt(index)).addMessage(kind, chatView.getName() != null ? chatView.getName() : (kind == 3 && chatView.type == 2 ? "Group Chat" : from), text.trim());
                    // Only chatType 3 brings a new tab to the front; other new tabs stay in the
                    // background and are marked dirty below.
                    if (chatType == 3) {
                        this.setSelected(index);
                        ChatCanvas.screenId = 6;
                    }
                }
                // Shared ending for found and new tabs: an unselected tab gets dirty and one
                // beginBusy call, as in updatePresence.
                if (this.selected != index && !((ChatView)this.items.elementAt(index)).dirty) {
                    ((ChatView)this.items.elementAt(index)).dirty = true;
                    this.app.beginBusy();
                }
            }
            // The alert check runs after the items lock is released but while this is still held.
            if (ChatCanvas.readSetting(2) == 1) {
                DisplayManager.playAlert(AlertType.INFO, this.app.display);
            }
        }
    }

    /**
     * Draws the tab strip over rows 0..itemHeight-1: gradient background, dark bottom border,
     * scroll arrows, then the tabs of the window, where tab -1 paints as the contacts tab.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            synchronized (this.items) {
                // Gradient background of the tab bar
                for (int row = 0; row < itemHeight - 1; ++row) {
                    // The background fades from the first colour at row 0 to the second at row
                    // itemHeight-2; the last row is kept for the border line.
                    int[] color = ContactPanel.interpolate(197, 218, 247, 243, 248, 254, row, 0, itemHeight - 2);
                    graphics.setColor(color[0], color[1], color[2]);
                    graphics.drawLine(0, row, itemWidth, row);
                }
                graphics.setColor(59, 97, 156);
                graphics.drawLine(0, itemHeight - 1, itemWidth, itemHeight - 1);
                // Left scroll arrow, blinking when a hidden tab on the left has unread messages
                if (this.scrollStart >= 0) {
                    // The arrow shows whenever scrollStart >= 0, because the contacts tab and any
                    // tabs before scrollStart are then hidden. If any of those tabs is dirty, it
                    // is drawn only while app.cursorVisible is true, so it blinks with that flag,
                    // and gets an orange fill.
                    int unread = 0;
                    for (int i = 0; i < this.scrollStart; ++i) {
                        if (!((ChatView)this.items.elementAt(i)).dirty) continue;
                        unread = 1;
                        break;
                    }
                    // Left-pointing triangle with its tip at x 1, y arrowY-4 and its flat side on
                    // x 5 from arrowY-8 to arrowY; itemHeight 20 gives arrowY 13 and a side
                    // spanning rows 5..13.
                    int arrowY = itemHeight / 2 + 3;
                    if (unread != 0) {
                        if (this.app.cursorVisible) {
                            graphics.setColor(0, 0, 0);
                            graphics.drawLine(0 + 1, arrowY - 4, 0 + 5, arrowY - 8);
                            graphics.drawLine(0 + 5, arrowY - 8, 0 + 5, arrowY);
                            graphics.drawLine(0 + 5, arrowY, 0 + 1, arrowY - 4);
                            graphics.setColor(255, 128, 0);
                            graphics.drawLine(0 + 2, arrowY - 4, 0 + 2, arrowY - 4);
                            graphics.drawLine(0 + 3, arrowY - 5, 0 + 3, arrowY - 3);
                            graphics.drawLine(0 + 4, arrowY - 6, 0 + 4, arrowY - 2);
                        }
                    } else {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(0 + 1, arrowY - 4, 0 + 5, arrowY - 8);
                        graphics.drawLine(0 + 5, arrowY - 8, 0 + 5, arrowY);
                        graphics.drawLine(0 + 5, arrowY, 0 + 1, arrowY - 4);
                    }
                }
                // Right scroll arrow, blinking when a hidden tab on the right has unread messages
                if (this.scrollEnd < this.items.size() - 1) {
                    // Mirror of the left arrow for tabs after scrollEnd, scanned from the end,
                    // drawn 2 to 6 pixels in from the right edge.
                    int unread = 0;
                    for (int i = this.items.size() - 1; i > this.scrollEnd; --i) {
                        if (!((ChatView)this.items.elementAt(i)).dirty) continue;
                        unread = 1;
                        break;
                    }
                    int arrowY = itemHeight / 2 + 3;
                    if (unread != 0) {
                        if (this.app.cursorVisible) {
                            graphics.setColor(0, 0, 0);
                            graphics.drawLine(itemWidth - 2, arrowY - 4, itemWidth - 6, arrowY - 8);
                            graphics.drawLine(itemWidth - 6, arrowY - 8, itemWidth - 6, arrowY);
                            graphics.drawLine(itemWidth - 6, arrowY, itemWidth - 2, arrowY - 4);
                            graphics.setColor(255, 128, 0);
                            graphics.drawLine(itemWidth - 5, arrowY - 6, itemWidth - 5, arrowY - 2);
                            graphics.drawLine(itemWidth - 4, arrowY - 5, itemWidth - 4, arrowY - 3);
                            graphics.drawLine(itemWidth - 3, arrowY - 4, itemWidth - 3, arrowY - 4);
                        }
                    } else {
                        graphics.setColor(0, 0, 0);
                        graphics.drawLine(itemWidth - 2, arrowY - 4, itemWidth - 6, arrowY - 8);
                        graphics.drawLine(itemWidth - 6, arrowY - 8, itemWidth - 6, arrowY);
                        graphics.drawLine(itemWidth - 6, arrowY, itemWidth - 2, arrowY - 4);
                    }
                }
                // Tabs are drawn right to left so that the selected one is painted last, on top
                int x = 8;
                int selectedX = 8;
                // Advances x to the left edge of the rightmost visible tab: each tab is
                // (itemWidth-12)/2 wide and the next starts itemHeight/2 before it ends, so
                // neighbours overlap along the slant. With itemWidth 176 and itemHeight 20 the
                // width is 82 and the step 72, so window -1..0 puts tab 0 at x 80 and the contacts
                // tab at 8.
                for (int i = this.scrollStart; i < this.scrollEnd; ++i) {
                    x += (itemWidth - 12) / 2 - itemHeight / 2;
                }
                // The selected tab is skipped in this pass and only its x is recorded; if selected
                // lies outside the window, selectedX stays 8.
                for (int tab = this.scrollEnd; tab >= this.scrollStart; --tab) {
                    int width;
                    if (tab == this.selected) {
                        selectedX = x;
                        width = (itemWidth - 12) / 2;
                    } else {
                        width = this.paintTab(x, tab, false, graphics);
                    }
                    x -= width - itemHeight / 2;
                }
                // With no tabs at all the index is forced to -1, so the contacts tab is what gets
                // painted active.
                this.paintTab(selectedX, this.items.size() == 0 ? -1 : this.selected, true, graphics);
            }
        }
    }

    /**
     * Draws one tab from x and returns its width, always (itemWidth-12)/2. active picks the blue
     * fill, a bold label and an open bottom; an inactive dirty tab is filled orange only while
     * app.cursorVisible is true, so it blinks, and all others get the pale fill.
     */
    private int paintTab(int x, int index, boolean active, Graphics graphics) {
        int width = (itemWidth - 12) / 2;
        graphics.setColor(59, 97, 156);
        // Outline: the left edge rises one row per column over itemHeight columns, then the top
        // and right edges follow; white lines one pixel inside give a bevel.
        graphics.drawLine(x, itemHeight - 1, x + itemHeight - 1, 0);
        graphics.drawLine(x + itemHeight - 1, 0, x + width, 0);
        graphics.drawLine(x + width, 0, x + width, itemHeight - 1);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(x + 2, itemHeight - 2, x + itemHeight - 1, 1);
        graphics.drawLine(x + itemHeight - 1, 1, x + width - 1, 1);
        // For the active tab the inner right highlight runs one row lower, onto the strip's bottom
        // row.
        graphics.drawLine(x + width - 1, 2, x + width - 1, active ? itemHeight - 1 : itemHeight - 2);
        for (int row = 2; row <= itemHeight - 2; ++row) {
            int startRed;
            int startGreen;
            int startBlue;
            int endRed;
            int endGreen;
            int endBlue;
            if (active) {
                startRed = 213;
                startGreen = 230;
                startBlue = 251;
                endRed = 142;
                endGreen = 179;
                endBlue = 231;
            } else if (index != -1 && index < this.items.size() && ((ChatView)this.items.elementAt(index)).dirty && this.app.cursorVisible) {
                startRed = 245;
                startGreen = 194;
                startBlue = 88;
                endRed = 255;
                endGreen = 128;
                endBlue = 0;
            } else {
                startRed = 228;
                startGreen = 238;
                startBlue = 252;
                endRed = 192;
                endGreen = 216;
                endBlue = 249;
            }
            // The fill gradient spans rows 3 to the last fill row, one row lower for the active
            // tab.
            int[] color = ContactPanel.interpolate(startRed, startGreen, startBlue, endRed, endGreen, endBlue, row, 3, active ? itemHeight - 1 : itemHeight - 2);
            graphics.setColor(color[0], color[1], color[2]);
            // Each fill row starts just right of the slant at that row, x+itemHeight+1-row, and
            // stops two pixels before the right edge.
            graphics.drawLine(x + itemHeight + 1 - row, row, x + width - 2, row);
        }
        // The active tab repaints the dark border row drawn by paint in its own end colour, with
        // white corner pixels, so it looks joined to the area below.
        if (active) {
            graphics.setColor(142, 179, 231);
            graphics.drawLine(x + 2, itemHeight - 1, x + width - 1, itemHeight - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x + 1, itemHeight - 1, x + 1, itemHeight - 1);
            graphics.drawLine(x + width - 1, itemHeight - 1, x + width - 1, itemHeight - 1);
        }
        // MIDP font constants: proportional face, small size, bold when active and plain
        // otherwise.
        graphics.setFont(Font.getFont(64, active ? 1 : 0, 8));
        String label = "Contacts";
        if (index != -1) {
            // Labels are "Group Chat" for type 2, the sender for type 3 and getName() otherwise;
            // -1 keeps "Contacts".
            label = ((ChatView)this.items.elementAt(index)).type == 2 ? "Group Chat" : (((ChatView)this.items.elementAt(index)).type == 3 ? ((ChatView)this.items.elementAt(index)).sender : ((ChatView)this.items.elementAt(index)).getName());
        }
        // Truncated to the width right of the slant and centred within it; anchor 20 is TOP|LEFT,
        // with the text top at y 2.
        label = ChatCanvas.truncateText(label, width - itemHeight, graphics);
        graphics.setColor(0, 0, 0);
        graphics.drawString(label, x + itemHeight + (width - itemHeight) / 2 - graphics.getFont().stringWidth(label) / 2, 2, 20);
        return width;
    }

    /**
     * Selects index and puts it in the right slot of the window index-1..index, so index 2 gives
     * window 1..2. For -1 the window starts at the contacts tab and, when any tab exists, also
     * shows tab 0; with none it is -1..-1. The index is not range-checked.
     */
    public final void setSelected(int index) {
        synchronized (this) {
            this.selected = index;
            if (index != -1) {
                this.scrollStart = index - 1;
                this.scrollEnd = index;
            } else {
                this.scrollStart = -1;
                this.scrollEnd = this.items.size() > 0 ? index + 1 : -1;
            }
        }
    }

    // Linear interpolation of an RGB color: the start color at position "to", the end color at position "from".
    public static int[] interpolate(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int pos, int from, int to) {
        // Weights the two colours by distance from each end: pos == from yields the start colour,
        // pos == to the end colour, and integer division truncates. For 197 to 243 over 0..10 at
        // pos 5: (5*243 + 5*197)/10 = 220. from and to must differ, or the division throws
        // ArithmeticException.
        int[] color = new int[]{(pos - from) * endRed + (to - pos) * startRed, (pos - from) * endGreen + (to - pos) * startGreen, (pos - from) * endBlue + (to - pos) * startBlue};
        color[0] = color[0] / (to - from);
        color[1] = color[1] / (to - from);
        color[2] = color[2] / (to - from);
        return color;
    }

    /**
     * Direction 1 steps left, down to the contacts tab at -1, and 2 steps right, up to the last
     * tab; the window slides one place only when the selection leaves it. From window 1..2 with 1
     * selected, moving left selects 0 and shifts the window to 0..1. Any other direction moves
     * nothing but still runs the steps below. Locks this only.
     */
    public final void move(int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (this.selected >= 0) {
                    this.selected--;
                    if (this.selected < this.scrollStart) {
                        this.scrollStart--;
                        this.scrollEnd--;
                    }
                }
            } else if (direction == 2 && this.selected < this.items.size() - 1) {
                this.selected++;
                if (this.selected > this.scrollEnd) {
                    this.scrollStart++;
                    this.scrollEnd++;
                }
            }
            if (this.selected == -1) {
                ChatCanvas.screenId = 10;
            } else {
                // Landing on a dirty tab clears it and calls endBusy, undoing the beginBusy that
                // marked it.
                if (((ChatView)this.items.elementAt(this.selected)).dirty) {
                    ((ChatView)this.items.elementAt(this.selected)).dirty = false;
                    this.app.endBusy();
                }
                ChatCanvas.screenId = 6;
            }
        }
    }

    public static void cleanup() {
        // kept: itemWidth, itemHeight (read from the screen once)
    }
}
