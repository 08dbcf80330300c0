package bkii.chat;

import java.util.Vector;

import alerts.RecordStoreHelper;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList2 {

    // members
    public int cursorIndex;
    private MessengerScreen owner;
    private static int rowHeight;
    private static int margin = 2;
    private static int iconGap = 3;
    /**
     * These are fixed once, when the class is first initialised, from MessengerScreen's sizes at
     * that moment. margin is declared above, so it is already 2 here. For example, contentHeight
     * 200 gives viewHeight 196.
     */
    private static int viewHeight = MessengerScreen.contentHeight - (2 * margin);
    private static int viewWidth = MessengerScreen.screenWidth - (2 * margin);
    private static int itemGap = 4;
    private static int topIndex = 0;
    private static int scrollDirection = 0;
    private static int iconSize = 12;
    private static boolean needsRedraw = false;
    /**
     * The list and the view indices are static, so every instance shares them. Each constructor
     * replaces the list.
     */
    private static Vector items;
    private static int selectedIndex;

    /**
     * Create new ContactList instance.
     */
    public ContactList2(MessengerScreen owner) {
        cursorIndex = 0;
        // store parameters
        this.owner = owner;
        // initialize list state
        items = new Vector();
        selectedIndex = 0;
        // Rows are at least 13 pixels high so the 12-pixel icon fits. A fontHeight of 5 would give
        // 11, which is raised to 13.
        rowHeight = this.owner.fontHeight + 6;
        if (rowHeight < iconSize + 1) rowHeight = iconSize + 1;
        // The list always keeps this first entry; clear restores it and getGroups skips it.
        items.addElement(new Contact());
    }

    /**
     * Initiate redraw.
     */
    public static void setRedraw(boolean value) {
        needsRedraw = value;
    }

    /**
     * Scoll to very bottom of the list.
     */
    public final void scrollToBottom() {
        synchronized (items) {
            // find last item
            int index = items.size() - 1;
            // The inner loop stops at the first item above that is not a contact, so a trailing
            // hidden run puts the cursor on its header.
            if (getItem(index).state == 1 && getItem(index).mode == 1) { // jump back over the contact run
                index--;
                while (getItem(index).state == 1) index--;
            }
            // work upwards
            cursorIndex = index;
            selectedIndex = index;
            int height = ContactList2.viewHeight;
            // Rows are counted up until the budget goes negative. With viewHeight 196 and
            // rowHeight 13 that is 16 rows, so the last row may be partly clipped.
            while (height >= 0 && index >= 0) {
                if (getItem(index).state == 1 && getItem(index).mode == 1) { // jump back over the contact run
                    index--;
                    while (getItem(index).state == 1) index--;
                }
                height = height - ContactList2.rowHeight;
                index--;
            }
            // set top index
            ContactList2.topIndex = index + 1;
        }
    }

    /**
     * Navigate list downwards by "page" (exactly or in index+1 depedning whether cursor at top index or at the end of list).
     */
    public final void scrollDown() {
        synchronized (items) {
            // not at bottom index
            if (selectedIndex != cursorIndex) selectedIndex = cursorIndex; // move cursor down first
            // at index
            else {
                // draw top index group
                topIndex = cursorIndex;
                // calculate how much can we get
                int height = 0;
                int index = cursorIndex;
                // A group with enabled set costs one row and its depth members are stepped over,
                // as in the top-down paint.
                for (; height < ContactList2.viewHeight && index <= items.size() - 1; index++) {
                    if (getItem(index).state == 0 && getItem(index).enabled) {
                        // its a group
                        index = index + getItem(index).depth;
                    }
                    height = height + ContactList2.rowHeight;
                }
                // not possible anymore to scroll down
                if (height < ContactList2.viewHeight) scrollToBottom();
                else {
                    // When a full page was counted, index is one past its last row. If the page
                    // was short, scrollToBottom runs instead.
                    cursorIndex = index - 1;
                    selectedIndex = index - 1;
                }
            }
        }
    }

    /**
     * Scoll to very top of the list.
     */
    public final void scrollToTop() {
        synchronized (items) {
            topIndex = 0;
            selectedIndex = 0;
            fitFrom(topIndex);
        }
    }

    /**
     * Navigate list upwards by "page" (exactly or in index-1 depedning whether cursor at top index or at the end of list).
     */
    public final void scrollUp() {
        synchronized (items) {
            // not at top
            if (selectedIndex != topIndex) selectedIndex = topIndex; // move cursor up first
            // at index
            else {
                // draw top index group
                cursorIndex = topIndex;
                // calculate how much can we get
                int height = ContactList2.viewHeight;
                int index = topIndex;
                while (height >= 0 && index >= 0) {
                    // Hidden contacts (state 1 with mode 1) take no height when paging up.
                    if (getItem(index).state != 1 || getItem(index).mode != 1) height = height - ContactList2.rowHeight;
                    index--;
                }
                // not possible anymore to scroll up
                if (height >= 0) scrollToTop();
                else {
                    // When the rows above did not all fit, the loop ended one above the new top.
                    topIndex = index + 1;
                    selectedIndex = index + 1;
                }
            }
        }
    }

    /**
     * Select next item in list.
     */
    public final void skipNext() {
        synchronized (items) {
            // if its at the end
            if (selectedIndex >= cursorIndex) {
                // if it cant move down, scroll to top
                if (nextSelectable(cursorIndex) == cursorIndex) {
                    // When nothing selectable follows the bottom row, the selection wraps to the
                    // top. The caller detects this by nextSelectable returning its argument
                    // unchanged.
                    scrollToTop();
                    return;
                }
                // move window down
                topIndex = nextSelectable(topIndex);
            }
            // fitFrom then recomputes cursorIndex for the shifted window.
            selectedIndex = nextSelectable(selectedIndex);
            fitFrom(topIndex);
        }
    }

    /**
     * Select previous item in list.
     */
    public final void stepBack() {
        synchronized (items) {
            // if possible to scroll up
            if (selectedIndex > 0) {
                // if was at top, move window(top index) up
                if (selectedIndex == topIndex) {
                    // At the top row the window moves up one selectable item and the selection
                    // goes with it.
                    topIndex = prevSelectable(topIndex);
                    selectedIndex = topIndex;
                    ContactList2.needsRedraw = true;
                }
                else selectedIndex = prevSelectable(selectedIndex);
                fitFrom(topIndex);
            }
            else scrollToBottom();
        }
    }

    // recalculating methods

    /**
     * Helper method returns valid previous index which we can select.
     * @param index
     * @return the index
     */
    private static int prevSelectable(int index) {
        synchronized (items) {
            // Past the end, this simply steps back one. Otherwise index - 1 is read, so index must
            // be at least 1.
            if (index > items.size() - 1) return index - 1;
            // This steps over a run of hidden contacts above. An app item stays where it is when
            // no contact is above it.
            if (getItem(index - 1).state == 1) while (getItem(index - 1).state == 1 && getItem(index - 1).mode == 1) index--;
            else if (getItem(index).state == 3) return index; // app item
            return index - 1;
        }
    }

    /**
     * Helper method returns valid next index which we can select.
     * @param index
     * @return the index
     */
    private static int nextSelectable(int index) {
        synchronized (items) {
            if (index + 1 <= items.size() - 1) {
                int ret = index;
                // Hidden contacts are skipped. If they reach the end of the list, the original
                // index is returned so there is no move.
                if (getItem(index + 1).state == 1) while (index + 1 <= items.size() - 1 && getItem(index + 1).state == 1 && getItem(index + 1).mode == 1) index++;
                if (index + 1 > items.size() - 1) return ret;
                return index + 1;
            }
            return index;
        }
    }

    /**
     * Helper method returns the previous selectable index if index is at or past the end of list.
     * @param index
     * @return the index
     */
    private int clampIndex(int index) {
        synchronized (items) {
            // The last element itself is also moved back one selectable step.
            if (index >= items.size() - 1) index = prevSelectable(index);
            return index;
        }
    }

    /**
     * Remove an item from list.
     * @param pf to remove
     */
    public final boolean removeItem(Contact pf) {
        synchronized (items) {
            int index = findItemIndex(pf);
            // A contact whose status has no header was appended at the end, so it is looked up by id.
            if (pf.state == 1 && index == items.size()) index = findContactIndex(pf.id);
            if (index != -1) { // found it
                // update group capacity
                if (pf.state == 1 && findGroupIndex(pf.status) != -1) getItem(findGroupIndex(pf.status)).adjustDepth(1, 1);
                // remove item
                items.removeElementAt(index);
                // move indexes up
                if (index < topIndex || (index == topIndex && index == items.size())) topIndex = prevSelectable(topIndex);
                if (index < selectedIndex || (index == topIndex && index == items.size())) selectedIndex = prevSelectable(selectedIndex);
                // This keeps the selection inside the shortened list.
                selectedIndex = clampIndex(selectedIndex);
                // update
                fitFrom(topIndex);
                return true;
            }
            return false;
        }
    }

    /**
     * Add an item to list.
     * @param pf to insert
     */
    public final void insertItem(Contact pf, boolean selectMode, boolean enabled) {
        synchronized (items) {
            // find index according to item
            int index = 0;
            // A group goes before the first group whose name is the same or greater, compared
            // case-insensitively. Any other state value is inserted at index 0.
            if (pf.state == 0) { // insert by group
                while (index < items.size() && (getItem(index).state != 0 || getItem(index).nickname.toLowerCase().compareTo(pf.nickname.toLowerCase()) < 0)) index++; // same or lower
            }
            else if (pf.state == 1) { // insert by contact
                while (index < items.size()) {
                    // A contact only goes under the header whose status equals its own. If no
                    // header matches, the loop runs to the end and the contact is appended after
                    // the last item.
                    if (getItem(index).state == 0 && getItem(index).status == pf.status) { // reached status
                        getItem(index).adjustDepth(0, 1);
                        if (!enabled) getItem(index).enabled = false;
                        // The first member of a group goes straight after the header. Later
                        // members are placed in sorted order, case-insensitively by title.
                        if (getItem(index).depth == 1) {
                            index++;
                            break;
                        }
                        else {
                            index++;
                            // Inserting a disabled contact also rewrites the status field of every
                            // existing member of that run.
                            if (!enabled) setChildrenStatus(0, index);
                            // contacts with channel other than 99 are sorted among themselves
                            if (pf.channel != 99) while (index <= items.size() - 1 && getItem(index).state == 1 && getItem(index).channel != 99) {
                                // Contacts with channel other than 99 form the front of the run. A
                                // channel-99 contact skips all of them first, so the two kinds
                                // never interleave.
                                if (getItem(index).title.toLowerCase().compareTo(pf.title.toLowerCase()) < 0) index++;
                                else {
                                    // Only a same-id entry at the exact insertion point is
                                    // removed, so a duplicate with a different title stays in the
                                    // list.
                                    if (getItem(index).id == pf.id) { // duplicate
                                        items.removeElementAt(index);
                                        getItem(findGroupIndex(pf.status)).adjustDepth(1, 1);
                                    }
                                    break;
                                }
                            }
                            // contacts with channel 99 go after them
                            else {
                                while (index <= items.size() - 1 && getItem(index).state == 1 && getItem(index).channel != 99) index++;
                                while (index <= items.size() - 1 && getItem(index).state == 1) { // skip contacts
                                    if (getItem(index).title.toLowerCase().compareTo(pf.title.toLowerCase()) < 0) index++; // lower
                                    else {
                                        if (getItem(index).id == pf.id) { // duplicate
                                            items.removeElementAt(index);
                                            getItem(findGroupIndex(pf.status)).adjustDepth(1, 1);
                                        }
                                        break; // same or higher
                                    }
                                }
                            }
                            break;
                        }
                    }
                    index++;
                }
            }
            // insert
            items.insertElementAt(pf, index);
            // shift indexes
            if (!selectMode) {
                // Without selectMode, the view stays on the same items: top and selection shift
                // down when the insert is at or above them.
                if (index <= topIndex) topIndex = nextSelectable(topIndex);
                if (index <= selectedIndex) selectedIndex = nextSelectable(selectedIndex);
                fitFrom(topIndex);
                // additional top index move
                if (cursorIndex < selectedIndex) {
                    // If the selection fell below the last fitted row, the window scrolls one more
                    // step.
                    topIndex = nextSelectable(topIndex);
                    fitFrom(topIndex);
                }
            }
            else {
                // With selectMode, the new item becomes both the top row and the selection.
                topIndex = index;
                selectedIndex = index;
                fitFrom(topIndex);
                needsRedraw = true;
            }
        }
    }

    /**
     * Select specified index.
     * @param index
     */
    public final void selectIndex(int index) {
        synchronized (items) {
            ContactList2.topIndex = index;
            ContactList2.selectedIndex = index;
            fitFrom(ContactList2.topIndex);
            ContactList2.needsRedraw = true;
            RecordStoreHelper.out.println("selected:" + selectedIndex);
        }
    }

    /**
     * Go through items from specified index and determine what index should be most bottom valid one (also set it to cursorIndex).
     * @param index fit from
     * @return whether space is left
     */
    private boolean fitFrom(int index) {
        synchronized (items) {
            int height = ContactList2.viewHeight;
            while (height > 0/* SPACE LEFT */ && index <= items.size() - 1/* END CONDITION */) {
                if (getItem(index).state == 0 && getItem(index).depth > 0 && getItem(index).enabled) {
                    // A shown group whose members run to the end of the list ends the fit on its
                    // header row. cursorIndex then becomes the header's index.
                    if (index + getItem(index).depth == items.size() - 1) {
                        index++;
                        height = height - ContactList2.rowHeight;
                        break;
                    }
                    else if (height - ContactList2.rowHeight > 0) index = index + getItem(index).depth; // skip group members
                }
                index++;
                height = height - ContactList2.rowHeight; // it took space now
            }
            // The loop leaves index one past the last fitted row. With viewHeight 196 and
            // rowHeight 13 from index 0, 16 rows fit (196 - 15*13 = 1 > 0), so cursorIndex is 15.
            cursorIndex = index - 1;
            // Space left means the list ended before the view filled. That forces a top-down
            // redraw.
            if (height > 0) {
                ContactList2.needsRedraw = true;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Rename selected group.
     * @param name to give to
     */
    public final void renameSelected(String name) {
        synchronized (items) {
            owner.selectedGroup.setField(55, name);
            int index = findItemIndex(owner.selectedGroup);
            Vector save = new Vector();
            if (owner.selectedGroup.depth > 0) {
                for (int i = index + 1; i <= index + owner.selectedGroup.depth; i++) save.addElement(getItem(i));
                // Members are removed from the highest index down so the lower indices still point
                // at members. The header is removed after them and reinserted so it sorts under
                // its new name. The saved members are then reinserted under it by status.
                for (int i = index + owner.selectedGroup.depth; i > index; i--) removeItem(getItem(i));
            }
            removeItem(owner.selectedGroup);
            insertItem(owner.selectedGroup, true, owner.selectedGroup.enabled);
            for (int i = 0; i < save.size(); i++) insertItem((Contact)save.elementAt(i), true, owner.selectedGroup.enabled);
            selectIndex(findItemIndex(owner.selectedGroup));
        }
    }

    /**
     * Update contact in list.
     * @param id of contact to update
     * @param status code
     * @param rank
     * @param level
     * @param flags
     */
    public final void updateContact(int id, int status, int rank, int level, int flags) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (getItem(i).state == 1 && getItem(i).id == id) {
                    // take item
                    boolean savedSelected = false;
                    Contact pf = getItem(i);
                    // apply new values
                    if (status != -1) pf.setField(58, "" + status);
                    if (rank != -1) pf.setField(60, "" + rank);
                    if (level != -1) pf.setField(76, "" + level);
                    if (flags != -1) pf.setField(78, "" + flags);
                    // update pointer
                    byte pointer = 99;
                    // The first protocol that is present and not 99 wins. Otherwise the first one
                    // present wins, and 99 remains if none are present. paint uses the same
                    // precedence to pick the protocol label.
                    if (pf.email != null && pf.type != 99) pointer = pf.type;
                    else if (pf.website != null && pf.rank != 99) pointer = pf.rank;
                    else if (pf.altText != null && pf.level != 99) pointer = pf.level;
                    else if (pf.notes != null && pf.flags != 99) pointer = pf.flags;
                    else if (pf.email != null) pointer = pf.type;
                    else if (pf.website != null) pointer = pf.rank;
                    else if (pf.altText != null) pointer = pf.level;
                    else if (pf.notes != null) pointer = pf.flags;
                    owner.onPointer(id, pointer);
                    pf.setField(69, "" + pointer);
                    // save cursor selection
                    if (i == selectedIndex) savedSelected = true;
                    // Such a contact is dropped without reinsertion while offline contacts are
                    // hidden. Every other contact is reinserted so it moves to the group and
                    // sorted position its new status gives, and keeps the selection if it had it.
                    if (pf.name == null && pf.email == null && pointer == 99 && /* nothing else */(pf.website != null || pf.altText != null || pf.notes != null) && !MessengerScreen.showOffline) { // shouldnt add it
                        removeItem(getItem(i));
                    }
                    else {
                        removeItem(getItem(i));
                        insertItem(pf, savedSelected, pf.mode == 1);
                    }
                    // Removing and reinserting shifts indices, so only the first contact with this
                    // id is updated.
                    break;
                }
            }
        }
    }

    /**
     * Clean reset of the list.
     */
    public static void clear() {
        synchronized (items) {
            items.removeAllElements();
            items.addElement(new Contact());
        }
    }

    /**
     * Set status field for all group contacts.
     * @param status to set
     * @param index of the contact from which you want to start
     */
    private static void setChildrenStatus(int status, int index) {
        synchronized (items) {
            // The first item is always written, even if it is not a contact. After it, only the
            // contiguous contacts are written. index must be inside the list.
            do {
                getItem(index).setField(70, "" + status);
                index++;
            }
            while (index <= items.size() - 1 && getItem(index).state == 1);
        }
    }

    /**
     * Reset status of the given protocol (1, 2 or 3) for all contacts using it and reinsert them.
     * @param identifier protocol to reset
     */
    public final void rebuildIcons(int identifier) {
        synchronized (items) {
            // pass one
            Vector save = new Vector();
            // Matches are collected first because removeItem and insertItem shift indices during
            // the pass.
            for (int i = 0; i < items.size(); i++) {
                if (getItem(i).state == 1 && ((identifier == 1 && getItem(i).website != null) || (identifier == 2 && getItem(i).altText != null) || (identifier == 3 && getItem(i).notes != null))) save.addElement(getItem(i));
            }
            // add back removed it
            int targetEntry = 0;
            for (int i = 0; i < save.size(); i++) {
                Contact pf = (Contact)save.elementAt(i);
                boolean noIcons = false;
                // remove icon
                if (identifier == 1) {
                    targetEntry = 60;
                    if (pf.notes == null && pf.altText == null) noIcons = true;
                }
                else if (identifier == 2) {
                    targetEntry = 76;
                    if (pf.notes == null && pf.website == null) noIcons = true;
                }
                else if (identifier == 3) {
                    targetEntry = 78;
                    if (pf.altText == null && pf.website == null) noIcons = true;
                }
                // 99 is the value this method writes to clear the chosen protocol's field.
                pf.setField(targetEntry, "99");
                // dont include iff set to be removed
                if (pf.email == null && pf.name == null && noIcons) removeItem(pf);
                else {
                    removeItem(pf);
                    pf.setField(69, "99");
                    // Later lines overwrite earlier ones, so the last present protocol in this
                    // order wins. The last three apply only when channel is 99.
                    if (pf.email != null) pf.setField(69, "" + pf.type);
                    if (pf.website != null && pf.channel == 99) pf.setField(69, "" + pf.rank);
                    if (pf.altText != null && pf.channel == 99) pf.setField(69, "" + pf.level);
                    if (pf.notes != null && pf.channel == 99) pf.setField(69, "" + pf.flags);
                    insertItem(pf, false, pf.mode == 1);
                }
            }
            // resync
            selectedIndex = 0;
            // Every matching contact has been moved, so the view restarts at the top.
            topIndex = 0;
            fitFrom(0); // recalculate indexes use item
        }
    }

    /**
     * Find (in mode of, contact!) a item in list.
     * @param id requires to identify conact
     * @return index in list or -1
     */
    public static int findContactIndex(int id) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).state == 1 && getItem(i).id == id) return i;
            return -1;
        }
    }

    /**
     * Find (in mode of, group!) a item in list.
     * @param status to search by
     * @return index in list
     */
    public static int findGroupIndex(int status) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).state == 0 && getItem(i).status == status) return i;
            return -1;
        }
    }

    /**
     * Find an item in list.
     * @param pf
     * @return index in list
     */
    private static int findItemIndex(Contact pf) {
        synchronized (items) {
            int i = 0;
            for (i = 0; i < items.size(); i++) {
                if (getItem(i).state == 0) {
                    if (pf.state == 1) {
                        if (getItem(i).status == pf.status) {
                            // A contact is searched only in the run of contacts that directly
                            // follows its group header.
                            i++;
                            while (i < items.size() && getItem(i).state == 1) {
                                if (getItem(i).id == pf.id) return i;
                                i++;
                            }
                            return -1;
                        }
                    }
                    else if (pf.state == 0) {
                        if (getItem(i).status == pf.status) return i;
                    }
                }
            }
            // A group that is not found, or a contact whose status has no header, yields
            // items.size(), not -1.
            return i;
        }
    }

    /**
     * Get selected index.
     * @return the index
     */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Create list of groups found in list.
     * @return the list
     */
    public static Vector getGroups() {
        synchronized (items) {
            Vector ret = new Vector();
            for (int i = 1/* no need for application item */; i < items.size(); i++) {
                if (getItem(i).state == 0) ret.addElement(getItem(i));
            }
            return ret;
        }
    }

    /**
     * Get item at index.
     * @return the item
     */
    public static Contact getItem(int index) {
        return (Contact)items.elementAt(index);
    }

    /**
     * Expand group at selected index.
     * @param opposite boolean state
     * @param childIndex after the header
     */
    public final void setExpanded(boolean opposite, int childIndex) {
        synchronized (items) {
            getItem(selectedIndex).enabled = opposite;
            // The first item written is childIndex + 1, so childIndex is the header's index.
            setChildrenStatus(opposite ? 1 : 0, childIndex + 1);
            fitFrom(topIndex);
        }
    }

    /**
     * Render list.
     * @param g object to draw on
     */
    public final void paint(Graphics g) {
        synchronized (items) {
            g.drawImage(MessengerScreen.loadIcon(40), margin + viewWidth / 2, margin + MessengerScreen.headerHeight + 2 + viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // determine scroll direction (if on group or on lowest contact, insufficient height)
            int direction = 0; // initial down
            // A pending redraw forces top-down drawing from topIndex and clears the flag.
            if (needsRedraw) {
                needsRedraw = false;
            }
            else {
                if (topIndex != cursorIndex) {
                    if (selectedIndex == cursorIndex) {
                        // With the selection on the bottom row, the rows are re-measured. If they
                        // do not fit, drawing goes bottom-up so that row is fully shown.
                        int height = ContactList2.viewHeight;
                        for (int index = topIndex; height > 0 && index <= cursorIndex; index++, height = height - ContactList2.rowHeight) {
                            if (getItem(index).state == 0 && getItem(index).depth > 0 && getItem(index).enabled) { // its group and enabled and contains members
                                index = index + getItem(index).depth;
                            }
                        }
                        if (height > 0) direction = 0;
                        else direction = 1;
                    }
                    else if (selectedIndex != topIndex) {
                        // With the selection strictly inside the window, the previous direction is
                        // kept.
                        direction = scrollDirection == 0 ? 0 : 1; // keep previous direction
                    }
                }
            }
            // remember and specify
            scrollDirection = direction;
            // Bottom-up drawing starts near the view's bottom edge. Each row is drawn above the
            // current offset.
            int offset = direction > 0 ? viewHeight - margin - 2 : 0;
            int firstIndex = direction > 0 ? cursorIndex : topIndex;

            // determine how many can be drawn (redraw this part to threads, draw only selected index)
            if (direction > 0) {
                // Here every index is visited: groups are always drawn and contacts only when mode
                // is 0. A negative offset afterwards means rows were cut at the top.
                for (int index = firstIndex; offset > 0 && index >= 0; index--) {
                    // draw item
                    if (getItem(index).state == 0) {
                        paintGroup(margin, margin + MessengerScreen.headerHeight + 2 + offset - ContactList2.rowHeight, index == selectedIndex, getItem(index).nickname, getItem(index).enabled, g); // enabled ONLY matters for group, since it indicates if to have + or -
                        offset = offset - ContactList2.rowHeight; // moved
                    }
                    else if (getItem(index).state == 1) {
                        Contact entry = getItem(index);
                        String protocol = "mig33";
                        // When no present protocol is usable, the label falls back to the first
                        // present one. The default label is kept when only the email is present.
                        if (entry.email != null && entry.type != 99) protocol = "mig33"; // if its enabled use mig33
                        else if (entry.website != null && entry.rank != 99) protocol = "MSN"; // if its enabled use msn
                        else if (entry.altText != null && entry.level != 99) protocol = "Yahoo!"; // if its enabled use yahoo
                        else if (entry.notes != null && entry.flags != 99) protocol = "AIM"; // if its enabled use aim
                        else if (entry.email == null) {
                            if (entry.website != null) protocol = "MSN";
                            else if (entry.altText != null) protocol = "Yahoo!";
                            else if (entry.notes != null) protocol = "AIM";
                        }
                        if (entry.mode == 0) {
                            paintContact(margin, margin + MessengerScreen.headerHeight + 2 + offset - ContactList2.rowHeight, index == selectedIndex, entry.title, entry.channel, g, protocol);
                            offset = offset - ContactList2.rowHeight; // moved
                        }
                    }
                    // app
                    else if (getItem(index).state == 3) {
                        paintGroup(margin, margin + MessengerScreen.headerHeight + 2 + offset - ContactList2.rowHeight, index == selectedIndex, null, false, g); // special painting
                        offset = offset - ContactList2.rowHeight; // moved
                    }
                }
                // draw arrows
                if (offset < 0) MessengerScreen.drawLeftArrow(g, margin + viewWidth - 6, margin + MessengerScreen.headerHeight + 2 + 2);
                // more items below the bottom index
                if (cursorIndex + 1 <= items.size() - 1 && (getItem(cursorIndex + 1).state == 0 || getItem(cursorIndex).state == 1 || !getItem(cursorIndex).enabled || getItem(cursorIndex).depth + cursorIndex != items.size() - 1)) MessengerScreen.drawRightArrow(g, margin + viewWidth - 10, margin + MessengerScreen.headerHeight + 2 + viewHeight - 8);
            }
            else {
                // determine how many can be drawn (redraw this part to threads, draw only selected index)
                for (int index = firstIndex; offset < ContactList2.viewHeight && index <= items.size() - 1; index++, offset = offset + ContactList2.rowHeight) {
                    // draw item
                    if (getItem(index).state == 0) {
                        paintGroup(margin, margin + MessengerScreen.headerHeight + 2 + offset, index == selectedIndex, getItem(index).nickname, getItem(index).enabled, g); // enabled ONLY matters for group, since it indicates if to have + or -
                        // A group with enabled set and members takes one row, and its members are
                        // stepped over.
                        if (getItem(index).depth > 0 && getItem(index).enabled) index = index + getItem(index).depth; // skip group members
                    }
                    else if (getItem(index).state == 1) {
                        Contact entry = getItem(index);
                        String protocol = "mig33";
                        if (entry.email != null && entry.type != 99) protocol = "mig33"; // if its enabled use mig33
                        else if (entry.website != null && entry.rank != 99) protocol = "MSN"; // if its enabled use msn
                        else if (entry.altText != null && entry.level != 99) protocol = "Yahoo!"; // if its enabled use yahoo
                        else if (entry.notes != null && entry.flags != 99) protocol = "AIM"; // if its enabled use aim
                        else if (entry.email == null) {
                            if (entry.website != null) protocol = "MSN";
                            else if (entry.altText != null) protocol = "Yahoo!";
                            else if (entry.notes != null) protocol = "AIM";
                        }
                        paintContact(margin, margin + MessengerScreen.headerHeight + 2 + offset, index == selectedIndex, entry.title, entry.channel, g, protocol);
                    }
                    // app
                    else if (getItem(index).state == 3) {
                        paintGroup(margin, margin + MessengerScreen.headerHeight + 2 + offset, index == selectedIndex, null, false, g); // special painting
                    }
                }
                // draw arrows
                if (offset > ContactList2.viewHeight) MessengerScreen.drawRightArrow(g, margin + viewWidth - 10, margin + MessengerScreen.headerHeight + 2 + viewHeight - 8);
                // In top-down mode, any top index other than 0 means rows exist above, so the
                // top-right arrow is drawn.
                if (topIndex != 0) MessengerScreen.drawLeftArrow(g, margin + viewWidth - 6, margin + MessengerScreen.headerHeight + 2 + 2);
            }
        }
    }

    /**
     * Paints group with a + or - according to whether expanded or collapsed.
     * @param x at
     * @param y at
     * @param selected context
     * @param title to show
     * @param graphics object
     * @param enabled whether expanded it
     */
    private static void paintGroup(int x, int y, boolean selected, String title, boolean enabled, Graphics g) {
        // prepare
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = MessengerScreen.fontHeight(g);
        // The app row (title null) reserves 4 pixels and groups reserve 10. With viewWidth 236 a
        // group gets 236 - 6 - 12 - 10 = 208 pixels.
        int truncationWidth = (ContactList2.viewWidth - 2 * ContactList2.iconGap - ContactList2.iconSize) - (title != null ? 10 : 4);
        String text = MessengerScreen.truncateText(title != null ? title : "Chat Rooms", truncationWidth, g);
        // background
        if (selected) {
            g.setColor(242, 245, 251);
            // The highlight fits the truncated text plus 3 pixels, inset one pixel top and bottom.
            g.fillRect(x + iconGap * 2 + iconSize, y + 1, g.getFont().stringWidth(text) + 3, ContactList2.rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + iconGap * 2 + iconSize, y + 1, g.getFont().stringWidth(text) + 3, ContactList2.rowHeight - 2);
        }
        // content
        if (title != null) {
            g.setColor(51, 85, 153);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(text, 2 * iconGap + iconSize + x + 2, y + ContactList2.rowHeight / 2 - fontHeight / 2, 20);
            g.drawImage(MessengerScreen.loadIcon(enabled ? 6 : 5), x + iconGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        else {
            // special painting
            g.setColor(0, 0, 0);
            g.drawString(text, 2 * iconGap + iconSize + x + 2, y + ContactList2.rowHeight / 2 - fontHeight / 2, 20);
            g.drawImage(MessengerScreen.loadIcon(0), x + iconGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Paints contact with status depending on the pointer.
     * @param x at
     * @param y at
     * @param selected context
     * @param title to show
     * @param status - pointer
     * @param graphics
     * @param protocol
     */
    private static void paintContact(int x, int y, boolean selected, String title, int status, Graphics g, String protocol) {
        // prepare
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Titles get viewWidth minus 34 pixels. Only status 1, 4, 3 and 99 draw an icon, and any
        // label other than the first three takes the fourth icon of each set.
        title = MessengerScreen.truncateText(title, (ContactList2.viewWidth - ContactList2.iconSize - (ContactList2.itemGap * 3) - 10), g);
        // background
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + itemGap * 3 + iconSize, y + 1, g.getFont().stringWidth(title) + 3, ContactList2.rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + itemGap * 3 + iconSize, y + 1, g.getFont().stringWidth(title) + 3, ContactList2.rowHeight - 2);
        }
        // content
        if (status == 1) g.drawImage(MessengerScreen.loadIcon(protocol.equals("mig33") ? 10 : protocol.equals("MSN") ? 15 : protocol.equals("Yahoo!") ? 30 : 35), x + 2 * ContactList2.itemGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        else if (status == 4) g.drawImage(MessengerScreen.loadIcon(protocol.equals("mig33") ? 11 : protocol.equals("MSN") ? 16 : protocol.equals("Yahoo!") ? 31 : 36), x + 2 * ContactList2.itemGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        else if (status == 3) g.drawImage(MessengerScreen.loadIcon(protocol.equals("mig33") ? 12 : protocol.equals("MSN") ? 17 : protocol.equals("Yahoo!") ? 32 : 37), x + 2 * ContactList2.itemGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        else if (status == 99) g.drawImage(MessengerScreen.loadIcon(protocol.equals("mig33") ? 14 : protocol.equals("MSN") ? 19 : protocol.equals("Yahoo!") ? 34 : 39), x + 2 * ContactList2.itemGap, y + ContactList2.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        // title
        g.setColor(0, 0, 0);
        // Text starts 26 pixels right of x, past the 12-pixel icon and the gaps.
        g.drawString(title, 3 * ContactList2.itemGap + iconSize + x + 2, y + ContactList2.rowHeight / 2 - MessengerScreen.fontHeight(g) / 2, 20);
    }

    public static void cleanup() {
        rowHeight = topIndex = scrollDirection = selectedIndex = 0;
        margin = 2;
        iconGap = 3;
        itemGap = 4;
        iconSize = 12;
        needsRedraw = false;
        items = null;
        // kept: viewHeight, viewWidth (read from the screen once)
    }
}
