/*
 * Keeps the contact list drawn on MainCanvas as one shared Vector of ProfileData rows. Group rows
 * (state 0) are followed by their contact rows (state 1), and state 3 rows are drawn with the
 * fixed label "Chat Rooms". insertItem and updateItem place rows in sorted order and keep each
 * group's depth in step through adjustDepth. The navigation methods move the selection and the
 * window from firstVisible to lastVisible, stepping over contacts whose flag is 1. Most changes
 * end with computeBottom so lastVisible fits the current top, and paint draws that window top-down
 * or bottom-up. The list, selection, top index and dirty flag are static, and list walks lock the
 * Vector, so a constructor must run before use and again after cleanup.
 */
package app.chat.ui;

import alerts.RecordStoreHelper;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactList2 {
    /**
     * Supplies fontHeight, selectedGroup and onPointerPressed. Together with lastVisible, it is
     * the only per-instance state.
     */
    private MainCanvas owner;

    /**
     * Pixel height of every row, set by the constructor. All paging and layout arithmetic counts
     * whole rows of this size.
     */
    private static int rowHeight;

    private static int padding = 2;
    private static int iconGap = 3;

    /**
     * Static initializers run in declaration order, so padding already holds 2 here. With a
     * contentHeight of 200 the view is 196 pixels tall.
     */
    private static int viewHeight =
      (MainCanvas.contentHeight - (2 * padding));
    private static int viewWidth = (MainCanvas.screenWidth - (2 * padding));

    private static int itemGap = 4;

    /**
     * Index of the last row that fits in the view, written by computeBottom, selectLast and the
     * paging methods. Unlike firstVisible it belongs to the instance.
     */
    public int lastVisible = 0;

    private static int firstVisible = 0;

    /**
     * Carries paint's drawing direction from one repaint to the next: 0 lays rows top-down from
     * firstVisible, 1 lays them bottom-up from lastVisible.
     */
    private static int scrollDirection = 0;

    private static int indentWidth = 12;

    /**
     * Set when the view jumps or leaves space below its rows. paint clears it and then draws
     * top-down.
     */
    private static boolean dirty = false;

    /**
     * Rows in display order. Row 0 is the ProfileData added by the constructor and clearItems, and
     * getGroups leaves it out. The Vector is also the lock for every synchronized block.
     */
    private static Vector items;

    private static int selected;

    /**
     * items is static, so building a second instance replaces the rows that every other instance
     * reads.
     */
    public ContactList2(MainCanvas owner) {
        this.owner = owner;
        items = new Vector();
        selected = 0;
        rowHeight =
          owner.fontHeight +
          6; // increase it if width of indent is greater than item height
        // For a font height of 5 the sum 11 is raised to 13, so the 12-pixel indent still fits
        // inside one row.
        if (rowHeight < 1 + indentWidth) {
            rowHeight = 1 + indentWidth;
        }
        items.addElement(new ProfileData());
    }

    /**
     * Lets other code make the next paint clear the flag and draw top-down from firstVisible.
     */
    public static void setDirty(boolean value) {
        dirty = value;
    }

    // selects the last item and scrolls the view to the end of the list
    public final void selectLast() {
        int i = 0;
        synchronized (items) {
            // skip back over the hidden contacts at the end of the list
            i = items.size() - 1;
            // The walk starts only when the last row is a flagged contact (state 1, flag 1). It
            // then backs up over every contact row, flagged or not, and stops at the nearest row
            // whose state is not 1.
            if (getItem(i).state == 1 && getItem(i).flag == 1) {
                while (getItem(i).state == 1) {
                    i--;
                }
            }

            lastVisible = i;
            selected = i;
            // walk back one page from the last item to find the first visible one
            int height = viewHeight;

            // With viewHeight 100, rowHeight 20 and no flagged rows, the loop runs six times as
            // height goes from 100 down to 0. The i++ afterwards leaves firstVisible at
            // lastVisible - 5. A run of flagged contacts is stepped over within a single pass.
            while ((height >= 0) && (i >= 0)) {
                if ((getItem(i).state == 1) && (getItem(i).flag == 1)) {
                    do {
                        i--;
                    } while (getItem(i).state == 1);
                }
                height -= rowHeight;
                i--;
            }
            i++;
            firstVisible = i;
        }
    }

    // moves the selection one page down
    public final void pageDown() {
        int i = 0;
        synchronized (items) {
            // The first press only moves the selection to the bottom row. The page turns on a
            // second press.
            if (selected != lastVisible) {
                selected = lastVisible;
            } else {
                // The old bottom row becomes the new top, so one row stays in view across the page
                // turn.
                firstVisible = lastVisible;
                i = lastVisible;
                int height = 0;
                while ((height < viewHeight) && (i <= items.size() - 1)) {
                    // An enabled group's children are stepped over with its depth and take no
                    // height, matching computeBottom.
                    if ((getItem(i).state == 0) && (getItem(i).enabled)) {
                        i += getItem(i).depth;
                    }
                    height += rowHeight;
                    i++;
                }
                // The list ran out before the page filled, so the last page is shown instead.
                // Example: with viewHeight 100, rowHeight 20 and no groups, five passes fill the
                // page and the new bottom is the old bottom plus 4.
                if (height < viewHeight) {
                    selectLast();
                } else {
                    lastVisible = i - 1;
                    selected = (i - 1);
                }
            }
        }
    }

    // selects the first contact
    public final void selectFirst() {
        synchronized (items) {
            firstVisible = (selected = 0);
            computeBottom(firstVisible);
        }
    }

    // moves the selection one page up
    public final void pageUp() {
        synchronized (items) {
            // As in pageDown, the first press only moves the selection, here to the top row.
            if (selected != firstVisible) {
                selected = firstVisible;
            } else {
                // The old top becomes the new bottom. The loop walks back one page and charges
                // height only for rows that are not flagged contacts.
                lastVisible = firstVisible;
                int height = viewHeight;
                int j = firstVisible;
                while ((height >= 0) && (j >= 0)) {
                    if ((getItem(j).state != 1) ||
                        (getItem(j).flag != 1)) {
                        height -= rowHeight;
                    }
                    j--;
                }
                // A height that is still non-negative means the walk passed row 0 before the page
                // filled, so the view resets to the start.
                if (height >= 0) {
                    selectFirst();
                } else {
                    selected = (firstVisible = j + 1);
                }
            }
        }
    }

    // selects the next contact
    public final void selectNextItem() {
        synchronized (items) {
            // At the bottom edge the view must scroll as well. If findNext finds no row after
            // lastVisible, the selection wraps to row 0.
            if (selected >= lastVisible) {
                if (findNext(lastVisible) == lastVisible) {
                    selectFirst();
                    return;
                }
                firstVisible = findNext(firstVisible);
            }
            selected = findNext(selected);
            computeBottom(firstVisible);
        }
    }

    // selects the previous contact
    public final void selectPreviousItem() {
        boolean scrolled;
        synchronized (items) {
            // From row 0 the selection wraps to the last row through selectLast.
            if (selected > 0) {
                // Moving above the top row scrolls the view up one row. dirty makes paint redraw
                // top-down from the new top.
                if (selected == firstVisible) {
                    firstVisible = findPrevious(
                      firstVisible);
                    selected = firstVisible;

                    scrolled = true;
                    dirty = scrolled;
                } else {
                    selected = findPrevious(selected);
                }
                computeBottom(firstVisible);
            } else {
                selectLast();
            }
        }
    }

    // finds the previous item in list
    private static int findPrevious(int index) {
        // Returns index - 1 when index is past the end. Returns index itself for a state 3 row
        // whose previous row is not a contact. Otherwise it steps back over flagged contacts and
        // returns the row before them. An in-range index must be at least 1, since index - 1 is
        // read. Example: rows 4 and 5 are flagged contacts and row 3 is a group, so
        // findPrevious(6) walks to 4 and returns 3.
        synchronized (items) {
            if (index > items.size() - 1) {
                return index - 1;
            } else if (getItem(index - 1).state == 1) {
                while ((getItem(index - 1).state == 1) &&
                       (getItem(index - 1).flag == 1)) {
                    index--;
                }
            } else if (getItem(index).state == 3) {
                return index;
            }
            index--;

            return index;
        }
    }

    // finds the next item in list
    private static int findNext(int index) {
        // Steps over flagged contacts after index and returns the next row. When only flagged
        // contacts remain, or index is already the last row, index itself comes back, which
        // callers treat as nothing further. Example: rows 5 and 6 are flagged and row 7 is a
        // group, so findNext(4) gives 7. If the list ends at 6, it gives 4.
        synchronized (items) {
            if (index + 1 <= items.size() - 1) {
                int i = index;
                if (getItem(index + 1).state == 1) {
                    while ((index + 1 <= items.size() - 1) &&
                           (getItem(index + 1).state == 1) &&
                           (getItem(index + 1).flag == 1)) {
                        index++;
                    }
                }
                if (index + 1 > items.size() - 1) {
                    return i;
                }
                index++;
                return index;
            }

            return index;
        }
    }

    /**
     * An index on or past the last row is stepped back with findPrevious. After the final row is
     * removed, a selection equal to the new size becomes size - 1. A selection on the last row
     * also moves back one.
     */
    private int fixIndex(int index) {
        synchronized (items) {
            if (index >= items.size() - 1) {
                return findPrevious(index);
            }

            return index;
        }
    }

    /**
     * Returns true after removing the row, and false when neither lookup finds it.
     */
    public final boolean removeItem(ProfileData item) {
        synchronized (items) {
            int i;

            // A contact whose group has no row was appended at the end, so it is found by index.
            if (((i = indexOf(item)) == -1) && (item.state == 1) &&
                (indexOfGroup(item.count) == -1)) {
                i = indexOfItem(item.index);
            }
            if (i != -1) {
                // For a contact inside a group, adjustDepth(1, 1) on the group row pairs with the
                // adjustDepth(0, 1) that insertItem makes when adding a contact.
                if ((item.state == 1) &&
                    (indexOfGroup(item.count) != -1)) {
                    getItem(indexOfGroup(item.count)).adjustDepth(1, 1);
                }
                items.removeElementAt(i);
                // Rows below the removed one shift up, so a top or selection beyond it follows the
                // rows back. Removing the top row when it was also the final row moves the top
                // back too.
                if ((i < firstVisible) ||
                    ((i == firstVisible) && (i == items.size()))) {
                    firstVisible = findPrevious(
                      firstVisible);
                }
                if ((i < selected) ||
                    ((i == firstVisible) && (i == items.size()))) {
                    selected = findPrevious(selected);
                }
                // Keeps the selection from pointing past the shortened list.
                selected = fixIndex(selected);
                computeBottom(firstVisible);
                return true;
            }

            return false;
        }
    }

    /**
     * select set scrolls the new row to the top and selects it. For a state 1 row,
     * collapsed false sets the group's enabled to false and marks its children with 0.
     */
    public final void insertItem(ProfileData profileData,
                                 boolean select, boolean collapsed) {
        synchronized (items) {
            int k = 0;
            // Group rows: k stops at the first group whose lowercase name is not below the new
            // one, passing over contacts and other rows. Groups stay in case-insensitive order,
            // and the new group lands after the previous group's contacts, or at the end when no
            // such group exists.
            if (profileData.state == 0) {
                k = 0;
                while ((k < items.size()) &&
                       ((getItem(k).state != 0) ||
                        (getItem(k).name.toLowerCase().compareTo(
                          profileData.name.toLowerCase()) < 0))) {
                    k++;
                }
            } else if (profileData.state == 1) {
                // Contact rows: when no group row has the contact's count, the loop ends with k
                // equal to the size and the contact is appended at the end.
                for (k = 0; k < items.size(); k++) {
                    if ((getItem(k).state == 0) &&
                        (getItem(k).count == profileData.count)) {
                        getItem(k).adjustDepth(0, 1);
                        if (!collapsed) {
                            getItem(k).enabled = false;
                        }
                        // When the group's depth is 1 after the adjustment, the contact goes
                        // straight after the group row with no sorting.
                        if (getItem(k).depth == 1) {
                            k++;
                            break;
                        }
                        k++;
                        if (!collapsed) {
                            markChildren(0, k);
                        }
                        // Within a group, contacts whose mode is not 99 come first, then mode 99
                        // contacts, each block sorted by lowercase title. A mode 99 contact first
                        // skips the whole first block.
                        if (profileData.mode == 99) {
                            while ((k <= items.size() - 1) &&
                                   (getItem(k).state == 1) &&
                                   (getItem(k).mode != 99)) {
                                k++;
                            }
                            while ((k <= items.size() - 1) &&
                                   (getItem(k).state == 1)) {
                                if (getItem(k).title.toLowerCase().
                                      compareTo(profileData.title.toLowerCase()) >=
                                    0) {
                                    // A row with the same contact index at the insertion point is
                                    // dropped and the group's depth readjusted, so the contact is
                                    // not listed twice. Only that one row is checked, and the
                                    // non-99 block below repeats the same check.
                                    if (getItem(k).index ==
                                          profileData.index) {
                                        items.removeElementAt(k);
                                        getItem(indexOfGroup(profileData.count)).adjustDepth(1, 1);
                                    }
                                    break;
                                }
                                k++;
                            }
                            break;
                        }
                        while ((k <= items.size() - 1) &&
                               (getItem(k).state == 1) &&
                               (getItem(k).mode != 99)) {
                            if (getItem(k).title.toLowerCase().
                                  compareTo(profileData.title.toLowerCase()) >=
                                0) {
                                if (getItem(k).index ==
                                      profileData.index) {
                                    items.removeElementAt(k);
                                    getItem(indexOfGroup(profileData.count)).adjustDepth(1, 1);
                                }
                                break;
                            }
                            k++;
                        }
                        break;
                    }
                }

            }

            // Rows whose state is neither 0 nor 1 keep k at 0 and go in at the top.
            items.insertElementAt(profileData, k);
            // Without select the view keeps showing the same rows. An insertion at or above the
            // top or the selection pushes those rows down, so each index moves to the following
            // row.
            if (!select) {
                if (k <= firstVisible) {
                    firstVisible = findNext(
                      firstVisible);
                }
                if (k <= selected) {
                    selected = findNext(selected);
                }

                computeBottom(firstVisible);
                // If the selection has fallen below the recomputed bottom, the view scrolls one
                // more row to bring it back.
                if (lastVisible < selected) {
                    firstVisible = findNext(
                      firstVisible);
                    computeBottom(firstVisible);
                }
            } else {
                firstVisible = k;
                selected = k;
                computeBottom(firstVisible);
                dirty = true;
            }
        }
    }

    // selects the item at the given index and scrolls it to the top of the view
    public final void selectIndex(int index) {
        // index must be a valid row. It becomes both the top and the selection, and the new value
        // is logged through RecordStoreHelper.out.
        synchronized (items) {
            firstVisible = index;
            selected = index;
            computeBottom(firstVisible);
            dirty = true;
            RecordStoreHelper.out.println(
              new StringBuffer().append("selected:").append(
                selected).toString());
        }
    }

    // compute the bottom index item in the viewport according to the passed parameter
    private boolean computeBottom(int top) {
        // From top, each counted row costs rowHeight. Example: with viewHeight 100, rowHeight 20
        // and no groups, five passes leave j at top + 5, lastVisible at top + 4 and height at 0,
        // so false is returned. With only three rows from top, height ends at 40, so dirty is set
        // and true returned.
        int height = viewHeight;

        synchronized (items) {
            int j = top;

            while ((height > 0) && (j <= items.size() - 1)) {
                if ((getItem(j).state == 0) && (getItem(j).depth > 0) &&
                    (getItem(j).enabled)) {
                    // When an enabled group's children run to the last row, the group is counted
                    // and the walk stops, since no row follows them.
                    if (j + getItem(j).depth == items.size() - 1) {
                        j++;
                        height -= rowHeight;
                        break;
                    }
                    // The children are skipped only while another row still fits below the group.
                    if (height - rowHeight > 0) {
                        j += getItem(j).depth;
                    }
                }
                j++;
                height -= rowHeight;
            }
            j--;

            lastVisible = j;
            // the items do not fill the whole viewport, so request a repaint
            if (height > 0) {
                dirty = true;
                return true;
            }
        }
        return false;
    }

    public final void addGroup(String name) {
        int i = 0;

        synchronized (items) {
            // Writes name into field 55 of the selected group, then repositions the group and its
            // contacts.
            owner.selectedGroup.setField(55, name);
            i = indexOf(owner.selectedGroup);
            Vector vector = new Vector();
            // The children are collected first. They are then removed from the highest index down,
            // so the lower indices still point at the intended rows while the loop runs.
            if (owner.selectedGroup.depth > 0) {
                for (int j = i + 1;
                     j <= i + owner.selectedGroup.depth; j++) {
                    vector.addElement(getItem(j));
                }
                for (int j = i + owner.selectedGroup.depth; j > i;
                     j--) {
                    removeItem(getItem(j));
                }
            }
            removeItem(owner.selectedGroup);
            // Reinsertion sorts the group again and puts each contact back under it. When the
            // group's enabled is false, passing it as collapsed makes each contact reinsertion
            // mark the children with 0.
            insertItem(owner.selectedGroup, true,
                       owner.selectedGroup.enabled);
            for (int j = 0; j < vector.size(); j++) {
                insertItem((ProfileData) vector.elementAt(j), true,
                           owner.selectedGroup.enabled);
            }
            // Ends with the group scrolled to the top and selected.
            selectIndex(indexOf(owner.selectedGroup));
        }
    }

    public final void updateItem(int contactId, int chatStatus, int msnStatus,
                                 int yahooStatus, int aimStatus) {
        synchronized (items) {
            int i = 0;

            // Only the first contact row carrying contactId is updated. A status of -1 leaves its
            // field unchanged.
            while (i < items.size()) {
                if ((getItem(i).state == 1) &&
                    (getItem(i).index == contactId)) {
                    boolean wasSelected = false;
                    ProfileData contact = getItem(i);
                    if (chatStatus != -1) {
                        contact.setField(58, new StringBuffer().
                                                    append(chatStatus).toString());
                    }
                    if (msnStatus != -1) {
                        contact.setField(60, new StringBuffer().
                                                    append(msnStatus).toString());
                    }
                    if (yahooStatus != -1) {
                        contact.setField(76, new StringBuffer().
                                                    append(yahooStatus).toString());
                    }
                    if (aimStatus != -1) {
                        contact.setField(78,
                                                  new StringBuffer().append(
                          aimStatus).toString());
                    }
                    // The first non-null field whose value is not 99 wins. Failing that, the first
                    // non-null field is used. mode stays 99 when all four are null. paint applies the
                    // same order to pick the label.
                    byte mode = 99;
                    if ((contact.owner != null) &&
                        (contact.rank != 99)) {
                        mode = contact.rank;
                    } else if ((contact.category != null) &&
                               (contact.type != 99)) {
                        mode = contact.type;
                    } else if ((contact.description != null) &&
                               (contact.status != 99)) {
                        mode = contact.status;
                    } else if ((contact.comment != null) &&
                               (contact.priority != 99)) {
                        mode = contact.priority;
                    } else if (contact.owner != null) {
                        mode = contact.rank;
                    } else if (contact.category != null) {
                        mode = contact.type;
                    } else if (contact.description != null) {
                        mode = contact.status;
                    } else if (contact.comment != null) {
                        mode = contact.priority;
                    }
                    // onPointerPressed receives the chosen mode, and the same value is then
                    // written into field 69.
                    owner.onPointerPressed(contactId, mode);
                    contact.setField(69,
                                              new StringBuffer().append(
                            (int) mode).
                                              toString());

                    if (i == selected) {
                        wasSelected = true;
                    }
                    // A contact that meets all of these conditions is removed and not reinserted:
                    // no subject or owner, mode 99, at least one of category, description or
                    // comment set, and showOfflineContacts false.
                    if ((contact.subject == null) &&
                        (contact.owner == null) && (mode == 99) &&
                        ((contact.category != null) ||
                         (contact.description != null) ||
                         (contact.comment != null)) &&
                        (!MainCanvas.showOfflineContacts)) {
                        removeItem(getItem(i));
                    } else {
                        // Removal and reinsertion re-sort the row. wasSelected keeps it selected if it
                        // was selected before.
                        removeItem(getItem(i));
                        insertItem(contact, wasSelected,
                                   contact.flag == 1);
                    }
                    break;
                }
                i++;
            }
        }
    }

    public static void clearItems() {
        synchronized (items) {
            // The row-0 ProfileData is put back, so the list is not left empty. selected,
            // firstVisible and lastVisible keep their old values.
            items.removeAllElements();
            items.addElement(new ProfileData());
        }
    }

    /**
     * The start row is always written, even when it is not state 1, so index must be a valid
     * index. Writing continues over the following state 1 rows.
     */
    private static void markChildren(int flag, int index) {
        synchronized (items) {
            do {
                getItem(index).setField(70, new StringBuffer().append(
                  flag).toString());
                index++;
            } while ((index <= items.size() - 1) &&
                     (getItem(index).state == 1));
        }
    }

    public final void refreshByType(int network) {
        int fieldTag = 0;
        int noOtherNetwork = 0;
        synchronized (items) {
            // Matches are collected first because each one is removed and reinserted, which would
            // shift indices during a direct walk. Only network values 1, 2 and 3 can match. Any
            // other value changes nothing except the view reset at the end.
            Vector matches = new Vector();
            for (int j = 0; j < items.size(); j++) {
                if ((getItem(j).state == 1) && (((network == 1) &&
                     (getItem(j).category != null)) ||
                    ((network == 2) &&
                     (getItem(j).description != null)) ||
                    ((network == 3) &&
                     (getItem(j).comment != null)))) {
                    matches.addElement(getItem(j));
                }
            }
            for (int j = 0; j < matches.size(); j++) {
                ProfileData contact = (ProfileData) matches.
                  elementAt(j);
                noOtherNetwork = 0;
                // Each network maps to one status tag. noOtherNetwork is set when the contact has
                // neither of the other two network entries.
                if (network == 1) {
                    fieldTag = 60;
                    if ((contact.comment == null) &&
                        (contact.description == null)) {
                        noOtherNetwork = 1;
                    }
                } else if (network == 2) {
                    fieldTag = 76;
                    if ((contact.comment == null) &&
                        (contact.category == null)) {
                        noOtherNetwork = 1;
                    }
                } else if (network == 3) {
                    fieldTag = 78;
                    if ((contact.description == null) &&
                        (contact.category == null)) {
                        noOtherNetwork = 1;
                    }
                }
                contact.setField(fieldTag, "99");
                // noOtherNetwork is reset for each row before the checks above.
                if ((contact.owner == null) &&
                    (contact.subject == null) && (noOtherNetwork != 0)) {
                    // With no owner, no subject and no other network entry, the contact is removed
                    // and not reinserted.
                    removeItem(contact);
                } else {
                    removeItem(contact);
                    // Field 69 starts as "99" and is overwritten with rank when owner is set. Each
                    // later check runs only if mode is 99 at that point.
                    contact.setField(69, "99");
                    if (contact.owner != null) {
                        contact.setField(69, new StringBuffer().
                                                  append(
                          contact.rank).toString());
                    }
                    if ((contact.category != null) &&
                        (contact.mode == 99)) {
                        contact.setField(69, new StringBuffer().
                                                  append(
                          contact.type).toString());
                    }
                    if ((contact.description != null) &&
                        (contact.mode == 99)) {
                        contact.setField(69, new StringBuffer().
                                                  append(
                          contact.status).toString());
                    }
                    if ((contact.comment != null) &&
                        (contact.mode == 99)) {
                        contact.setField(69, new StringBuffer().
                                                  append(
                          contact.priority).toString());
                    }
                    // Reinserting without select keeps the current view, but the view is reset to
                    // row 0 once all matches are done.
                    insertItem(contact, false,
                               contact.flag == 1);
                }
            }
            firstVisible = (selected = 0);
            computeBottom(0);
        }
    }

    /**
     * Linear scan for the first contact row with this contactId, in any group. Returns -1 when
     * there is none.
     */
    public static int indexOfItem(int contactId) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((getItem(i).state == 1) &&
                    (getItem(i).index == contactId)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Linear scan for the first group row whose count equals groupId. Returns -1 when there is
     * none.
     */
    public static int indexOfGroup(int groupId) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((getItem(i).state == 0) &&
                    (getItem(i).count == groupId)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * When no group row matches, the loop runs out and this returns -1. A contact found
     * in its group returns its index, and a contact missing from its matching group returns -1.
     * Contacts are searched only inside the run of state 1 rows that follows the group whose count
     * matches.
     */
    private static int indexOf(ProfileData item) {
        // An item whose state is neither 0 nor 1 never matches, so the result is -1.
        int i = 0;
        synchronized (items) {
            for (i = 0; i < items.size(); i++) {
                if (getItem(i).state == 0) {
                    if (item.state == 1) {
                        if (getItem(i).count == item.count) {
                            i++;
                            while ((i < items.size()) &&
                                   (getItem(i).state == 1)) {
                                if (getItem(i).index ==
                                      item.index) {
                                    return i;
                                }
                                i++;
                            }
                            i = -1;
                            break;
                        }
                    } else if (item.state == 0) {
                        if (getItem(i).count == item.count) {
                            return i;
                        }
                    }
                }
            }
            return i < items.size() ? i : -1;
        }
    }
    
    public static int getSelected() {
        // Read without the lock.
        return selected;
    }

    public static int getCount() {
        // Read without the lock. Throws NullPointerException after cleanup until a new instance is
        // constructed.
        return items.size();
    }

    public static Vector getGroups() {
        synchronized (items) {
            Vector groups = new Vector();
            // Starts at 1 to leave out row 0, and returns the group rows in list order.
            for (int i = 1; i < items.size(); i++) {
                if (getItem(i).state == 0) {
                    groups.addElement(getItem(i));
                }
            }

            return groups;
        }
    }

    public static ProfileData getItem(int index) {
        // No lock is taken here, so callers that walk the list hold it themselves. An index
        // outside the list makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (ProfileData) items.elementAt(index);
    }

    /**
     * This acts on the selected row. row should be its index, since children are marked from
     * row + 1.
     */
    public final void setExpanded(boolean collapsed, int row) {
        // With collapsed true, enabled is set and the contacts get flag 1. Layout then skips them
        // by depth and navigation steps over them. With false, both are cleared.
        synchronized (items) {
            getItem(selected).enabled = collapsed;
            markChildren(collapsed ? 1 : 0, row + 1);
            computeBottom(firstVisible);
        }
    }

    public final void paint(Graphics g) {
        int direction = 0;
        Object contact;

        synchronized (items) {
            int offset = 0;
            int x = padding;
            int y = MainCanvas.headerHeight + padding + 2;

            // Background icon 40, centred in the view. Anchor 3 is Graphics.HCENTER |
            // Graphics.VCENTER.
            g.drawImage(MainCanvas.getIcon(40),
                                    x + (viewWidth / 2),
                                    y + (viewHeight / 2), 3);

            // A pending dirty flag forces top-down drawing. Otherwise, with the selection on the
            // bottom row, the rows from top to bottom are measured, and a full page is drawn
            // bottom-up so the selected row meets the bottom edge. A selection between top and
            // bottom keeps the previous direction. A selection on the top row draws top-down.
            if (dirty) {
                dirty = false;
            } else if (firstVisible != lastVisible) {
                if (selected == lastVisible) {
                    int height = viewHeight;
                    int row = firstVisible;
                    for (; height > 0; row++) {
                        if (row > lastVisible) {
                            break;
                        }
                        if ((getItem(row).state == 0) && (getItem(row).depth > 0) &&
                            (getItem(row).enabled)) {
                            row += getItem(row).depth;
                        }
                        height -= rowHeight;
                    }
                    direction = height > 0 ? 0 : 1;
                } else if (selected != firstVisible) {
                    direction = scrollDirection == 0 ? 0 : 1;
                }
            }
            scrollDirection = direction;
            // Bottom-up drawing starts its offset at viewHeight - padding - 2 and subtracts one
            // row height before each draw.
            offset = direction == 0 ? 0 : viewHeight - padding - 2;
            int row = direction == 0 ? firstVisible : lastVisible;
            if (direction == 0) {
                while ((offset < viewHeight) && (row <= items.size() - 1)) {
                    // Top-down drawing skips the children of enabled groups by depth, as
                    // computeBottom does, and draws every other contact.
                    if (getItem(row).state == 0) {
                        drawGroup(x, y + offset, row == selected, getItem(row).name,
                                  getItem(row).enabled, g);
                        if ((getItem(row).depth > 0) && (getItem(row).enabled)) {
                            row += getItem(row).depth;
                        }
                    } else if (getItem(row).state == 1) {
                        contact = getItem(row);
                        // The label chooses the icon set in drawContact and is never drawn as
                        // text.
                        String network = "mig33";
                        if ((((ProfileData) contact).owner != null) &&
                            (((ProfileData) contact).rank != 99)) {
                            network = "mig33";
                        } else if ((((ProfileData) contact).category != null) &&
                                   (((ProfileData) contact).type != 99)) {
                            network = "MSN";
                        } else if ((((ProfileData) contact).description != null) &&
                                   (((ProfileData) contact).status != 99)) {
                            network = "Yahoo!";
                        } else if ((((ProfileData) contact).comment != null) &&
                                   (((ProfileData) contact).priority != 99)) {
                            network = "AIM";
                        } else if (((ProfileData) contact).owner != null) {
                            network = "mig33";
                        } else if (((ProfileData) contact).category != null) {
                            network = "MSN";
                        } else if (((ProfileData) contact).description != null) {
                            network = "Yahoo!";
                        } else if (((ProfileData) contact).comment != null) {
                            network = "AIM";
                        }
                        drawContact(x, y + offset, row == selected,
                                    ((ProfileData) contact).title,
                                    ((ProfileData) contact).mode,
                                    g, network);
                    } else if (getItem(row).state == 3) {
                        drawGroup(x, y + offset, row == selected, null, false,
                                  g);
                    }
                    offset += rowHeight;
                    row++;
                }
                // offset only exceeds viewHeight when the last row drawn overflowed the page.
                if (offset > viewHeight) {
                    MainCanvas.drawDownArrow(g,
                                             x + viewWidth - 10,
                                             y + viewHeight - 8);
                }
                // The up arrow shows whenever the view does not start at row 0.
                if (firstVisible != 0) {
                    MainCanvas.drawUpArrow(g,
                                           x + viewWidth - 6, y + 2);
                }

            } else {
                while ((offset > 0) && (row >= 0)) {
                    // Bottom-up drawing does not skip by depth. Instead it leaves out contacts
                    // whose flag is not 0, so collapsed children take no space when they carry
                    // flag 1.
                    if (getItem(row).state == 0) {
                        drawGroup(x, y + offset - rowHeight, row == selected,
                                  getItem(row).name, getItem(row).enabled,
                                  g);
                        offset -= rowHeight;
                    } else if (getItem(row).state == 1) {
                        contact = getItem(row);
                        String network = "mig33";
                        if ((((ProfileData) contact).owner != null) &&
                            (((ProfileData) contact).rank != 99)) {
                            network = "mig33";
                        } else if ((((ProfileData) contact).category != null) &&
                                   (((ProfileData) contact).type != 99)) {
                            network = "MSN";
                        } else if ((((ProfileData) contact).description != null) &&
                                   (((ProfileData) contact).status != 99)) {
                            network = "Yahoo!";
                        } else if ((((ProfileData) contact).comment != null) &&
                                   (((ProfileData) contact).priority != 99)) {
                            network = "AIM";
                        } else if (((ProfileData) contact).owner != null) {
                            network = "mig33";
                        } else if (((ProfileData) contact).category != null) {
                            network = "MSN";
                        } else if (((ProfileData) contact).description != null) {
                            network = "Yahoo!";
                        } else if (((ProfileData) contact).comment != null) {
                            network = "AIM";
                        }
                        if (((ProfileData) contact).flag == 0) {
                            drawContact(x, y + offset - rowHeight, row == selected,
                                        ((ProfileData) contact).title,
                                        ((ProfileData) contact).mode,
                                        g, network);
                            offset -= rowHeight;
                        }
                    } else if (getItem(row).state == 3) {
                        drawGroup(x, y + offset - rowHeight, row == selected, null,
                                  false, g);
                        offset -= rowHeight;
                    }
                    row--;
                }
                // A negative offset means the top row drawn was cut off, so more rows lie above
                // it.
                if (offset < 0) {
                    MainCanvas.drawUpArrow(g,
                                           x + viewWidth - 6, y + 2);
                }
                // The down arrow is left out when lastVisible is the final row. It is also left
                // out when the next row is not a group and lastVisible is an enabled group whose
                // children run to the end of the list.
                if ((lastVisible + 1 <= items.size() - 1) &&
                    ((getItem(lastVisible + 1).state == 0) ||
                     (getItem(lastVisible).state == 1) ||
                     (!getItem(lastVisible).enabled) ||
                     (getItem(lastVisible).depth + lastVisible != items.size() -
                      1))) {
                    MainCanvas.drawDownArrow(g,
                                             x + viewWidth - 10,
                                             y + viewHeight - 8);
                }
            }
        }
    }

    private static void drawGroup(int x, int y,
                                  boolean isSelected, String name,
                                  boolean collapsed,
                                  Graphics g) {
        // Font.getFont(64, style, 8) is the proportional face at small size, bold when selected.
        g.setFont(Font.getFont(64, isSelected ? 1 : 0, 8));
        int fontHeight = MainCanvas.getFontHeight(g);

        String text = null;
        // A null name comes from a state 3 row. It is drawn as "Chat Rooms" in black with icon 0
        // instead of an expand icon.
        text = name != null ? name : "Chat Rooms";
        text = MainCanvas.truncateText(text,
                                      viewWidth - (2 * iconGap) -
                                      indentWidth -
                                      (name != null ? 10 : 4),
                                      g);
        // The highlight box starts at x + 2 * iconGap + indentWidth, 18 pixels in with the
        // defaults, and is 3 pixels wider than the truncated text.
        if (isSelected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + (2 * iconGap) + indentWidth,
                                   y + 1,
                                   g.getFont().stringWidth(text) + 3,
                                   rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + (2 * iconGap) + indentWidth,
                                   y + 1,
                                   g.getFont().stringWidth(text) + 3,
                                   rowHeight - 2);
        }
        if (name != null) {
            g.setColor(51, 85, 153);
            // The text is centred vertically: with rowHeight 13 and a font height of 10 it is
            // drawn at y + 1. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(text,
                                     x + (2 * iconGap) + indentWidth +
                                     2,
                                     y + (rowHeight / 2) - (fontHeight / 2),
                                     20);
            // The group's enabled arrives as collapsed and picks icon 6 over icon 5. Anchor 6 is
            // Graphics.LEFT | Graphics.VCENTER.
            g.drawImage(MainCanvas.getIcon(collapsed ? 6 :
                5), x + iconGap, y + (rowHeight / 2), 6);
        } else {
            g.setColor(0, 0, 0);
            g.drawString(text,
                                     x + (2 * iconGap) + indentWidth +
                                     2,
                                     y + (rowHeight / 2) - (fontHeight / 2),
                                     20);
            g.drawImage(MainCanvas.getIcon(0), x + iconGap,
                                    y + (rowHeight / 2), 6);
        }
    }

    private static void drawContact(int x, int y,
                                    boolean isSelected, String title,
                                    int mode, Graphics g,
                                    String network) {
        g.setFont(Font.getFont(64, isSelected ? 1 : 0, 8));

        String text = null;
        // With the defaults this leaves room for a 24-pixel indent plus 10 more: a viewWidth of
        // 176 gives the text 142 pixels.
        text = MainCanvas.truncateText(title,
                                      viewWidth - indentWidth - (3 * itemGap) -
                                      10, g);
        if (isSelected) {
            g.setColor(242, 245, 251);
            g.fillRect(x + (3 * itemGap) + indentWidth,
                                   y + 1,
                                   g.getFont().stringWidth(text) + 3,
                                   rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + (3 * itemGap) + indentWidth,
                                   y + 1,
                                   g.getFont().stringWidth(text) + 3,
                                   rowHeight - 2);
        }
        // Modes 1, 4, 3 and 99 each pick one of four icons by network label. Any other mode draws
        // the text with no icon.
        if (mode == 1) {
            g.drawImage(MainCanvas.getIcon(network.
                equals("mig33") ? 10 : network.equals("MSN") ? 15 : network.
                equals("Yahoo!") ? 30 : 35),
                                    x + (2 * itemGap),
                                    y + (rowHeight / 2), 6);
        } else if (mode == 4) {
            g.drawImage(MainCanvas.getIcon(network.
                equals("mig33") ? 11 : network.equals("MSN") ? 16 : network.
                equals("Yahoo!") ? 31 : 36),
                                    x + (2 * itemGap),
                                    y + (rowHeight / 2), 6);
        } else if (mode == 3) {
            g.drawImage(MainCanvas.getIcon(network.
                equals("mig33") ? 12 : network.equals("MSN") ? 17 : network.
                equals("Yahoo!") ? 32 : 37),
                                    x + (2 * itemGap),
                                    y + (rowHeight / 2), 6);
        } else if (mode == 99) {
            g.drawImage(MainCanvas.getIcon(network.
                equals("mig33") ? 14 : network.equals("MSN") ? 19 : network.
                equals("Yahoo!") ? 34 : 39),
                                    x + (2 * itemGap),
                                    y + (rowHeight / 2), 6);
        }

        g.setColor(0, 0, 0);
        // With the defaults the text starts at x + 26, 2 pixels inside the highlight box that
        // begins at x + 24.
        g.drawString(text,
                                 x + (3 * itemGap) + indentWidth + 2,
                                 y + (rowHeight / 2) -
                                 (MainCanvas.getFontHeight(g) /
                                  2), 20);
    }

    public static void cleanup() {
        // items becomes null, so any method that locks or reads it throws NullPointerException
        // until a new ContactList2 is constructed. lastVisible and owner are instance fields and
        // keep their values.
        rowHeight = firstVisible = scrollDirection = selected = 0;
        padding = 2;
        iconGap = 3;
        itemGap = 4;
        indentWidth = 12;
        dirty = false;
        items = null;
        // kept: viewHeight, viewWidth (read from the screen once)
    }
}
