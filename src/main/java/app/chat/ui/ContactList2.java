package app.chat.ui;

import alerts.RecordStoreHelper;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable list of group and contact rows, kept in static fields shared by every instance.
 * items always holds at least one entry. firstVisible, lastVisible and selected are indexes into
 * items and are mostly changed while holding the items monitor.
 */
public final class ContactList2 {
    private MainCanvas owner;

    /**
     * This is static, so the most recently constructed list sets the height for all of them.
     */
    private static int rowHeight;

    private static int padding = 2;
    private static int iconGap = 3;

    /**
     * These are fixed when the class is initialised. Later changes to MainCanvas sizes are not
     * picked up. Example: a contentHeight of 200 with padding 2 gives 196.
     */
    private static int viewHeight =
      (MainCanvas.contentHeight - (2 * padding));
    private static int viewWidth = (MainCanvas.screenWidth - (2 * padding));

    private static int itemGap = 4;

    public int lastVisible = 0;

    private static int firstVisible = 0;

    /**
     * 0 draws top-down from firstVisible and 1 draws bottom-up from lastVisible. The value is kept
     * between paints.
     */
    private static int scrollDirection = 0;

    private static int indentWidth = 12;

    private static boolean dirty = false;

    /**
     * Shared by all instances. Each constructor replaces it.
     */
    private static Vector items;

    private static int selected;

    public ContactList2(MainCanvas owner) {
        this.owner = owner;
        items = new Vector();
        selected = 0;
        // Example: a font height of 5 gives 11, which is raised to 13. A font height of 16 gives
        // 22.
        rowHeight =
          owner.fontHeight +
          6; // increase it if width of indent is greater than item height
        if (rowHeight < 1 + indentWidth) {
            rowHeight = 1 + indentWidth;
        }
        // getGroups starts at index 1, so this first entry is never returned as a group.
        items.addElement(new ProfileData());
    }

    public static void setDirty(boolean paramBoolean) {
        dirty = paramBoolean;
    }

    // selects the last item and scrolls the view to the end of the list
    public final void selectLast() {
        int i = 0;
        synchronized (items) {
            // skip back over the hidden contacts at the end of the list
            i = items.size() - 1;
            // Once the last row is a state 1, flag 1 row, the inner loop steps back over every
            // trailing state 1 row, whatever its flag.
            if (getItem(i).state == 1 && getItem(i).flag == 1) {
                while (getItem(i).state == 1) {
                    i--;
                }
            }

            lastVisible = i;
            selected = i;
            // walk back one page from the last item to find the first visible one
            int j = viewHeight;

            // Each pass spends one rowHeight. A run of state 1, flag 1 rows is skipped at no
            // height cost. Example: viewHeight 196 and rowHeight 22 give 9 passes (196, 174, ...
            // 20, -2), so firstVisible ends 8 rows above lastVisible.
            while ((j >= 0) && (i >= 0)) {
                if ((getItem(i).state == 1) && (getItem(i).flag == 1)) {
                    do {
                        i--;
                    } while (getItem(i).state == 1);
                }
                j -= rowHeight;
                i--;
            }
            // The loop decrements once past the page, so this step puts firstVisible back on a
            // counted row.
            i++;
            firstVisible = i;
        }
    }

    // moves the selection one page down
    public final void pageDown() {
        int i = 0;
        synchronized (items) {
            // The first press only moves the selection to the bottom row. The next press scrolls.
            if (selected != lastVisible) {
                selected = lastVisible;
            } else {
                firstVisible = lastVisible;
                i = lastVisible;
                int j = 0;
                // Rows of an enabled state 0 row are jumped over by its depth, as paint does.
                while ((j < viewHeight) && (i <= items.size() - 1)) {
                    if ((getItem(i).state == 0) && (getItem(i).enabled)) {
                        i += getItem(i).depth;
                    }
                    j += rowHeight;
                    i++;
                }
                // A page that is not filled means the end was reached, so the last page is aligned
                // to the bottom.
                if (j < viewHeight) {
                    selectLast();
                } else {
                    // The loop over-increments by one.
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
            // The first press moves the selection to the top row. The next press scrolls.
            if (selected != firstVisible) {
                selected = firstVisible;
            } else {
                lastVisible = firstVisible;
                int i = viewHeight;
                int j = firstVisible;
                while ((i >= 0) && (j >= 0)) {
                    // State 1, flag 1 rows take no height.
                    if ((getItem(j).state != 1) ||
                        (getItem(j).flag != 1)) {
                        i -= rowHeight;
                    }
                    j--;
                }
                // Height left over means the start was reached.
                if (i >= 0) {
                    selectFirst();
                } else {
                    // j + 1 undoes the final decrement.
                    selected = (firstVisible = j + 1);
                }
            }
        }
    }

    // selects the next contact
    public final void selectNextItem() {
        synchronized (items) {
            // At the bottom row, when no row follows, the selection wraps to the start. Otherwise
            // the view scrolls by one row.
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
        boolean bool;
        synchronized (items) {
            // At index 0 the selection wraps to the last row.
            if (selected > 0) {
                if (selected == firstVisible) {
                    firstVisible = findPrevious(
                      firstVisible);
                    selected = firstVisible;

                    bool = true;
                    // Scrolling up forces a top-down draw on the next paint.
                    dirty = bool;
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
    private static int findPrevious(int paramInt) {
        synchronized (items) {
            // An index past the end, as left behind by a removal, simply steps back by one.
            if (paramInt > items.size() - 1) {
                return paramInt - 1;
            } else if (getItem(paramInt - 1).state == 1) {
                while ((getItem(paramInt - 1).state == 1) &&
                       (getItem(paramInt - 1).flag == 1)) {
                    paramInt--;
                }
            } else if (getItem(paramInt).state == 3) {
                return paramInt;
            }
            paramInt--;

            return paramInt;
        }
    }

    // finds the next item in list
    private static int findNext(int paramInt) {
        synchronized (items) {
            // At the last index there is no next row, and the input is returned unchanged.
            if (paramInt + 1 <= items.size() - 1) {
                int i = paramInt;
                if (getItem(paramInt + 1).state == 1) {
                    while ((paramInt + 1 <= items.size() - 1) &&
                           (getItem(paramInt + 1).state == 1) &&
                           (getItem(paramInt + 1).flag == 1)) {
                        paramInt++;
                    }
                }
                // If only state 1, flag 1 rows follow up to the end, the original index comes
                // back. selectNextItem reads that as "nothing after".
                if (paramInt + 1 > items.size() - 1) {
                    return i;
                }
                paramInt++;
                return paramInt;
            }

            return paramInt;
        }
    }

    private int fixIndex(int paramInt) {
        synchronized (items) {
            // This covers both the last valid index and any index beyond it.
            if (paramInt >= items.size() - 1) {
                return findPrevious(paramInt);
            }

            return paramInt;
        }
    }

    public final boolean removeItem(ProfileData paramItem) {
        synchronized (items) {
            int i;

            // A contact whose group has no row was appended at the end, so it is found by index.
            if (((i = indexOf(paramItem)) == -1) && (paramItem.state == 1) &&
                (indexOfGroup(paramItem.count) == -1)) {
                i = indexOfItem(paramItem.index);
            }
            if (i != -1) {
                // The row found by count is adjusted before the contact is removed, while the
                // indexes still match.
                if ((paramItem.state == 1) &&
                    (indexOfGroup(paramItem.count) != -1)) {
                    getItem(indexOfGroup(paramItem.count)).adjustDepth(1, 1);
                }
                items.removeElementAt(i);
                // After removal every later index drops by one. The top row steps back if the
                // removed row was above it, or was the top row and also the last one.
                if ((i < firstVisible) ||
                    ((i == firstVisible) && (i == items.size()))) {
                    firstVisible = findPrevious(
                      firstVisible);
                }
                if ((i < selected) ||
                    ((i == firstVisible) && (i == items.size()))) {
                    selected = findPrevious(selected);
                }
                // A selection at or past the last index is pulled back through findPrevious.
                selected = fixIndex(selected);
                computeBottom(firstVisible);
                return true;
            }

            return false;
        }
    }

    /**
     * paramBoolean1 set scrolls the new row to the top and selects it. For a state 1 row,
     * paramBoolean2 false sets the group's enabled to false and marks its children with 0.
     */
    public final void insertItem(ProfileData profileData,
                                 boolean paramBoolean1, boolean paramBoolean2) {
        synchronized (items) {
            int k = 0;
            // A state 0 row goes before the first state 0 row whose lower-cased name is not less
            // than its own. Rows of other states are stepped over.
            if (profileData.state == 0) {
                k = 0;
                while ((k < items.size()) &&
                       ((getItem(k).state != 0) ||
                        (getItem(k).name.toLowerCase().compareTo(
                          profileData.name.toLowerCase()) < 0))) {
                    k++;
                }
            } else if (profileData.state == 1) {
                // If no state 0 row matches count, the loop ends with k equal to items.size() and
                // the row is appended. Rows whose state is neither 0 nor 1 are inserted at 0.
                for (k = 0; k < items.size(); k++) {
                    if ((getItem(k).state == 0) &&
                        (getItem(k).count == profileData.count)) {
                        getItem(k).adjustDepth(0, 1);
                        if (!paramBoolean2) {
                            getItem(k).enabled = false;
                        }
                        // A depth of 1 after adjustment means the group had no other rows, so the
                        // new row goes straight after it.
                        if (getItem(k).depth == 1) {
                            k++;
                            break;
                        }
                        k++;
                        if (!paramBoolean2) {
                            markChildren(0, k);
                        }
                        // Mode 99 rows sit after all other rows of the group. Each section is
                        // ordered by lower-cased title.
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
                                    // An existing row with the same index at the insertion point
                                    // is removed, so the new row takes its place.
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

            items.insertElementAt(profileData, k);
            if (!paramBoolean1) {
                // Rows shift down by one at k or above, so firstVisible and selected move with
                // them to keep the same rows in view.
                if (k <= firstVisible) {
                    firstVisible = findNext(
                      firstVisible);
                }
                if (k <= selected) {
                    selected = findNext(selected);
                }

                computeBottom(firstVisible);
                // If the selection dropped below the page, the view scrolls by one row.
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
    public final void selectIndex(int paramInt) {
        synchronized (items) {
            firstVisible = paramInt;
            selected = paramInt;
            computeBottom(firstVisible);
            dirty = true;
            RecordStoreHelper.out.println(
              new StringBuffer().append("selected:").append(
                selected).toString());
        }
    }

    // compute the bottom index item in the viewport according to the passed parameter
    private boolean computeBottom(int paramInt) {
        int i = viewHeight;

        synchronized (items) {
            int j = paramInt;

            while ((i > 0) && (j <= items.size() - 1)) {
                if ((getItem(j).state == 0) && (getItem(j).depth > 0) &&
                    (getItem(j).enabled)) {
                    // If this row's children run to the end of the list, the row itself becomes
                    // lastVisible. The j++ here is undone by the j-- after the loop.
                    if (j + getItem(j).depth == items.size() - 1) {
                        j++;
                        i -= rowHeight;
                        break;
                    }
                    // Children are skipped only when at least one more row still fits below this
                    // one.
                    if (i - rowHeight > 0) {
                        j += getItem(j).depth;
                    }
                }
                j++;
                i -= rowHeight;
            }
            // The loop always leaves j one past the last row it counted.
            j--;

            lastVisible = j;
            // the items do not fill the whole viewport, so request a repaint
            if (i > 0) {
                dirty = true;
                return true;
            }
        }
        return false;
    }

    public final void addGroup(String paramString) {
        int i = 0;

        synchronized (items) {
            owner.selectedGroup.setField(55, paramString);
            i = indexOf(owner.selectedGroup);
            // Children are copied before any removal, because each removal shifts the indexes
            // behind it.
            Vector vector = new Vector();
            if (owner.selectedGroup.depth > 0) {
                for (int j = i + 1;
                     j <= i + owner.selectedGroup.depth; j++) {
                    vector.addElement(getItem(j));
                }
                // Removal runs from the last child back to the first, so the indexes still to be
                // removed stay valid.
                for (int j = i + owner.selectedGroup.depth; j > i;
                     j--) {
                    removeItem(getItem(j));
                }
            }
            // The group is removed and inserted again so it re-sorts under the name just set in
            // field 55. Its children follow.
            removeItem(owner.selectedGroup);
            insertItem(owner.selectedGroup, true,
                       owner.selectedGroup.enabled);
            for (int j = 0; j < vector.size(); j++) {
                insertItem((ProfileData) vector.elementAt(j), true,
                           owner.selectedGroup.enabled);
            }
            selectIndex(indexOf(owner.selectedGroup));
        }
    }

    /**
     * An argument of -1 leaves its field unchanged.
     */
    public final void updateItem(int paramInt1, int paramInt2, int paramInt3,
                                 int paramInt4, int paramInt5) {
        synchronized (items) {
            int i = 0;

            while (i < items.size()) {
                if ((getItem(i).state == 1) &&
                    (getItem(i).index == paramInt1)) {
                    boolean bool = false;
                    ProfileData localProfileData = getItem(i);
                    if (paramInt2 != -1) {
                        localProfileData.setField(58, new StringBuffer().
                                                    append(paramInt2).toString());
                    }
                    if (paramInt3 != -1) {
                        localProfileData.setField(60, new StringBuffer().
                                                    append(paramInt3).toString());
                    }
                    if (paramInt4 != -1) {
                        localProfileData.setField(76, new StringBuffer().
                                                    append(paramInt4).toString());
                    }
                    if (paramInt5 != -1) {
                        localProfileData.setField(78,
                                                  new StringBuffer().append(
                          paramInt5).toString());
                    }
                    // The first non-null field whose value is not 99 wins. Failing that, the first
                    // non-null field is used. b stays 99 when all four are null. paint applies the
                    // same order to pick the label.
                    byte b = 99;
                    if ((localProfileData.owner != null) &&
                        (localProfileData.rank != 99)) {
                        b = localProfileData.rank;
                    } else if ((localProfileData.category != null) &&
                               (localProfileData.type != 99)) {
                        b = localProfileData.type;
                    } else if ((localProfileData.description != null) &&
                               (localProfileData.status != 99)) {
                        b = localProfileData.status;
                    } else if ((localProfileData.comment != null) &&
                               (localProfileData.priority != 99)) {
                        b = localProfileData.priority;
                    } else if (localProfileData.owner != null) {
                        b = localProfileData.rank;
                    } else if (localProfileData.category != null) {
                        b = localProfileData.type;
                    } else if (localProfileData.description != null) {
                        b = localProfileData.status;
                    } else if (localProfileData.comment != null) {
                        b = localProfileData.priority;
                    }
                    owner.onPointerPressed(paramInt1, b);
                    localProfileData.setField(69,
                                              new StringBuffer().append(
                            (int) b).
                                              toString());

                    if (i == selected) {
                        bool = true;
                    }
                    // Under this condition the row is dropped instead of reinserted, and only
                    // while MainCanvas.showOfflineContacts is false.
                    if ((localProfileData.subject == null) &&
                        (localProfileData.owner == null) && (b == 99) &&
                        ((localProfileData.category != null) ||
                         (localProfileData.description != null) ||
                         (localProfileData.comment != null)) &&
                        (!MainCanvas.showOfflineContacts)) {
                        removeItem(getItem(i));
                    } else {
                        // Removal and reinsertion re-sort the row. bool keeps it selected if it
                        // was selected before.
                        removeItem(getItem(i));
                        insertItem(localProfileData, bool,
                                   localProfileData.flag == 1);
                    }
                    break;
                }
                i++;
            }
        }
    }

    /**
     * One entry always remains, so items is never empty after a clear.
     */
    public static void clearItems() {
        synchronized (items) {
            items.removeAllElements();
            items.addElement(new ProfileData());
        }
    }

    /**
     * The start row is always written, even when it is not state 1, so paramInt2 must be a valid
     * index. Writing continues over the following state 1 rows.
     */
    private static void markChildren(int paramInt1, int paramInt2) {
        synchronized (items) {
            do {
                getItem(paramInt2).setField(70, new StringBuffer().append(
                  paramInt1).toString());
                paramInt2++;
            } while ((paramInt2 <= items.size() - 1) &&
                     (getItem(paramInt2).state == 1));
        }
    }

    public final void refreshByType(int paramInt) {
        int i = 0;
        int k = 0;
        synchronized (items) {
            // Matches are gathered first, since removeItem and insertItem shift indexes during the
            // second loop.
            Vector localVector = new Vector();
            for (int j = 0; j < items.size(); j++) {
                if ((getItem(j).state == 1) && (((paramInt == 1) &&
                     (getItem(j).category != null)) ||
                    ((paramInt == 2) &&
                     (getItem(j).description != null)) ||
                    ((paramInt == 3) &&
                     (getItem(j).comment != null)))) {
                    localVector.addElement(getItem(j));
                }
            }
            for (int j = 0; j < localVector.size(); j++) {
                ProfileData localProfileData = (ProfileData) localVector.
                  elementAt(j);
                k = 0;
                if (paramInt == 1) {
                    i = 60;
                    if ((localProfileData.comment == null) &&
                        (localProfileData.description == null)) {
                        k = 1;
                    }
                } else if (paramInt == 2) {
                    i = 76;
                    if ((localProfileData.comment == null) &&
                        (localProfileData.category == null)) {
                        k = 1;
                    }
                } else if (paramInt == 3) {
                    i = 78;
                    if ((localProfileData.description == null) &&
                        (localProfileData.category == null)) {
                        k = 1;
                    }
                }
                // The field for the chosen type (1, 2 or 3 picks 60, 76 or 78) is reset to "99".
                localProfileData.setField(i, "99");
                // k is reset for each row before the checks above.
                if ((localProfileData.owner == null) &&
                    (localProfileData.subject == null) && (k != 0)) {
                    removeItem(localProfileData);
                } else {
                    removeItem(localProfileData);
                    // Later checks overwrite earlier ones, so with mode 99 the last non-null of
                    // category, description and comment decides field 69.
                    localProfileData.setField(69, "99");
                    if (localProfileData.owner != null) {
                        localProfileData.setField(69, new StringBuffer().
                                                  append(
                          localProfileData.rank).toString());
                    }
                    if ((localProfileData.category != null) &&
                        (localProfileData.mode == 99)) {
                        localProfileData.setField(69, new StringBuffer().
                                                  append(
                          localProfileData.type).toString());
                    }
                    if ((localProfileData.description != null) &&
                        (localProfileData.mode == 99)) {
                        localProfileData.setField(69, new StringBuffer().
                                                  append(
                          localProfileData.status).toString());
                    }
                    if ((localProfileData.comment != null) &&
                        (localProfileData.mode == 99)) {
                        localProfileData.setField(69, new StringBuffer().
                                                  append(
                          localProfileData.priority).toString());
                    }
                    insertItem(localProfileData, false,
                               localProfileData.flag == 1);
                }
            }
            // Reinsertion can move any row, so the view goes back to the top.
            firstVisible = (selected = 0);
            computeBottom(0);
        }
    }

    public static int indexOfItem(int paramInt) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((getItem(i).state == 1) &&
                    (getItem(i).index == paramInt)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public static int indexOfGroup(int paramInt) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((getItem(i).state == 0) &&
                    (getItem(i).count == paramInt)) {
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
    private static int indexOf(ProfileData profileDatapd) {
        int i = 0;
        synchronized (items) {
            for (i = 0; i < items.size(); i++) {
                if (getItem(i).state == 0) {
                    if (profileDatapd.state == 1) {
                        if (getItem(i).count == profileDatapd.count) {
                            i++;
                            while ((i < items.size()) &&
                                   (getItem(i).state == 1)) {
                                if (getItem(i).index ==
                                      profileDatapd.index) {
                                    return i;
                                }
                                i++;
                            }
                            i = -1;
                            break;
                        }
                    } else if (profileDatapd.state == 0) {
                        if (getItem(i).count == profileDatapd.count) {
                            return i;
                        }
                    }
                }
            }
            return i < items.size() ? i : -1;
        }
    }
    
    public static int getSelected() {
        return selected;
    }

    public static int getCount() {
        return items.size();
    }

    public static Vector getGroups() {
        synchronized (items) {
            Vector localVector = new Vector();
            for (int i = 1; i < items.size(); i++) {
                if (getItem(i).state == 0) {
                    localVector.addElement(getItem(i));
                }
            }

            return localVector;
        }
    }

    /**
     * This takes no lock. Callers hold the items monitor, and an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ProfileData getItem(int paramInt) {
        return (ProfileData) items.elementAt(paramInt);
    }

    /**
     * This acts on the selected row. paramInt should be its index, since children are marked from
     * paramInt + 1.
     */
    public final void setExpanded(boolean paramBoolean, int paramInt) {
        synchronized (items) {
            getItem(selected).enabled = paramBoolean;
            markChildren(paramBoolean ? 1 : 0, paramInt + 1);
            computeBottom(firstVisible);
        }
    }

    public final void paint(Graphics paramGraphics) {
        int i = 0;
        Object localObject;

        synchronized (items) {
            int j = 0;
            int k = padding;
            int l = MainCanvas.headerHeight + padding + 2;

            // Anchor 3 centres the image in the view.
            paramGraphics.drawImage(MainCanvas.getIcon(40),
                                    k + (viewWidth / 2),
                                    l + (viewHeight / 2), 3);

            // A dirty flag forces a top-down draw from firstVisible and is then cleared.
            if (dirty) {
                dirty = false;
            } else if (firstVisible != lastVisible) {
                // With the selection on the bottom row, the rows are re-measured. A page that is
                // not filled is drawn top-down, and a full page is drawn bottom-up from
                // lastVisible.
                if (selected == lastVisible) {
                    int i1 = viewHeight;
                    int i2 = firstVisible;
                    for (; i1 > 0; i2++) {
                        if (i2 > lastVisible) {
                            break;
                        }
                        if ((getItem(i2).state == 0) && (getItem(i2).depth > 0) &&
                            (getItem(i2).enabled)) {
                            i2 += getItem(i2).depth;
                        }
                        i1 -= rowHeight;
                    }
                    i = i1 > 0 ? 0 : 1;
                } else if (selected != firstVisible) {
                    // Otherwise the previous direction is kept, so the page does not jump between
                    // paints.
                    i = scrollDirection == 0 ? 0 : 1;
                }
            }
            scrollDirection = i;
            // A bottom-up draw starts near the bottom of the view and works upward.
            j = i == 0 ? 0 : viewHeight - padding - 2;
            int m = i == 0 ? firstVisible : lastVisible;
            if (i == 0) {
                while ((j < viewHeight) && (m <= items.size() - 1)) {
                    if (getItem(m).state == 0) {
                        drawGroup(k, l + j, m == selected, getItem(m).name,
                                  getItem(m).enabled, paramGraphics);
                        // When enabled is true a group's children are not drawn, matching what
                        // computeBottom and pageDown count.
                        if ((getItem(m).depth > 0) && (getItem(m).enabled)) {
                            m += getItem(m).depth;
                        }
                    } else if (getItem(m).state == 1) {
                        localObject = getItem(m);
                        // The label chosen here picks the icon set in drawContact.
                        String str2 = "mig33";
                        if ((((ProfileData) localObject).owner != null) &&
                            (((ProfileData) localObject).rank != 99)) {
                            str2 = "mig33";
                        } else if ((((ProfileData) localObject).category != null) &&
                                   (((ProfileData) localObject).type != 99)) {
                            str2 = "MSN";
                        } else if ((((ProfileData) localObject).description != null) &&
                                   (((ProfileData) localObject).status != 99)) {
                            str2 = "Yahoo!";
                        } else if ((((ProfileData) localObject).comment != null) &&
                                   (((ProfileData) localObject).priority != 99)) {
                            str2 = "AIM";
                        } else if (((ProfileData) localObject).owner != null) {
                            str2 = "mig33";
                        } else if (((ProfileData) localObject).category != null) {
                            str2 = "MSN";
                        } else if (((ProfileData) localObject).description != null) {
                            str2 = "Yahoo!";
                        } else if (((ProfileData) localObject).comment != null) {
                            str2 = "AIM";
                        }
                        drawContact(k, l + j, m == selected,
                                    ((ProfileData) localObject).title,
                                    ((ProfileData) localObject).mode,
                                    paramGraphics, str2);
                    } else if (getItem(m).state == 3) {
                        drawGroup(k, l + j, m == selected, null, false,
                                  paramGraphics);
                    }
                    j += rowHeight;
                    m++;
                }
                // j only exceeds viewHeight when the last row drawn overflowed the page.
                if (j > viewHeight) {
                    MainCanvas.drawDownArrow(paramGraphics,
                                             k + viewWidth - 10,
                                             l + viewHeight - 8);
                }
                if (firstVisible != 0) {
                    MainCanvas.drawUpArrow(paramGraphics,
                                           k + viewWidth - 6, l + 2);
                }

            } else {
                // In a bottom-up draw, rows whose flag is not 0 are neither drawn nor given space.
                // Groups do not skip their children here.
                while ((j > 0) && (m >= 0)) {
                    if (getItem(m).state == 0) {
                        drawGroup(k, l + j - rowHeight, m == selected,
                                  getItem(m).name, getItem(m).enabled,
                                  paramGraphics);
                        j -= rowHeight;
                    } else if (getItem(m).state == 1) {
                        localObject = getItem(m);
                        String str3 = "mig33";
                        if ((((ProfileData) localObject).owner != null) &&
                            (((ProfileData) localObject).rank != 99)) {
                            str3 = "mig33";
                        } else if ((((ProfileData) localObject).category != null) &&
                                   (((ProfileData) localObject).type != 99)) {
                            str3 = "MSN";
                        } else if ((((ProfileData) localObject).description != null) &&
                                   (((ProfileData) localObject).status != 99)) {
                            str3 = "Yahoo!";
                        } else if ((((ProfileData) localObject).comment != null) &&
                                   (((ProfileData) localObject).priority != 99)) {
                            str3 = "AIM";
                        } else if (((ProfileData) localObject).owner != null) {
                            str3 = "mig33";
                        } else if (((ProfileData) localObject).category != null) {
                            str3 = "MSN";
                        } else if (((ProfileData) localObject).description != null) {
                            str3 = "Yahoo!";
                        } else if (((ProfileData) localObject).comment != null) {
                            str3 = "AIM";
                        }
                        if (((ProfileData) localObject).flag == 0) {
                            drawContact(k, l + j - rowHeight, m == selected,
                                        ((ProfileData) localObject).title,
                                        ((ProfileData) localObject).mode,
                                        paramGraphics, str3);
                            j -= rowHeight;
                        }
                    } else if (getItem(m).state == 3) {
                        drawGroup(k, l + j - rowHeight, m == selected, null,
                                  false, paramGraphics);
                        j -= rowHeight;
                    }
                    m--;
                }
                if (j < 0) {
                    MainCanvas.drawUpArrow(paramGraphics,
                                           k + viewWidth - 6, l + 2);
                }
                // The down arrow shows while rows follow lastVisible. The exception is when
                // lastVisible is an enabled group whose children end the list.
                if ((lastVisible + 1 <= items.size() - 1) &&
                    ((getItem(lastVisible + 1).state == 0) ||
                     (getItem(lastVisible).state == 1) ||
                     (!getItem(lastVisible).enabled) ||
                     (getItem(lastVisible).depth + lastVisible != items.size() -
                      1))) {
                    MainCanvas.drawDownArrow(paramGraphics,
                                             k + viewWidth - 10,
                                             l + viewHeight - 8);
                }
            }
        }
    }

    private static void drawGroup(int paramInt1, int paramInt2,
                                  boolean paramBoolean1, String paramString,
                                  boolean paramBoolean2,
                                  Graphics paramGraphics) {
        // Proportional face and small size are used, with bold for the selected row.
        paramGraphics.setFont(Font.getFont(64, paramBoolean1 ? 1 : 0, 8));
        int i = MainCanvas.getFontHeight(paramGraphics);

        String str = null;
        // A null name draws the fixed "Chat Rooms" row in black with icon 0.
        str = paramString != null ? paramString : "Chat Rooms";
        str = MainCanvas.truncateText(str,
                                      viewWidth - (2 * iconGap) -
                                      indentWidth -
                                      (paramString != null ? 10 : 4),
                                      paramGraphics);
        if (paramBoolean1) {
            paramGraphics.setColor(242, 245, 251);
            paramGraphics.fillRect(paramInt1 + (2 * iconGap) + indentWidth,
                                   paramInt2 + 1,
                                   paramGraphics.getFont().stringWidth(str) + 3,
                                   rowHeight - 2);
            paramGraphics.setColor(51, 85, 153);
            paramGraphics.drawRect(paramInt1 + (2 * iconGap) + indentWidth,
                                   paramInt2 + 1,
                                   paramGraphics.getFont().stringWidth(str) + 3,
                                   rowHeight - 2);
        }
        if (paramString != null) {
            paramGraphics.setColor(51, 85, 153);
            // Anchor 20 is TOP | LEFT.
            paramGraphics.drawString(str,
                                     paramInt1 + (2 * iconGap) + indentWidth +
                                     2,
                                     paramInt2 + (rowHeight / 2) - (i / 2),
                                     20);
            // Anchor 6 is LEFT | VCENTER, so the icon is centred on the row.
            paramGraphics.drawImage(MainCanvas.getIcon(paramBoolean2 ? 6 :
                5), paramInt1 + iconGap, paramInt2 + (rowHeight / 2), 6);
        } else {
            paramGraphics.setColor(0, 0, 0);
            paramGraphics.drawString(str,
                                     paramInt1 + (2 * iconGap) + indentWidth +
                                     2,
                                     paramInt2 + (rowHeight / 2) - (i / 2),
                                     20);
            paramGraphics.drawImage(MainCanvas.getIcon(0), paramInt1 + iconGap,
                                    paramInt2 + (rowHeight / 2), 6);
        }
    }

    private static void drawContact(int paramInt1, int paramInt2,
                                    boolean paramBoolean, String paramString1,
                                    int paramInt3, Graphics paramGraphics,
                                    String paramString2) {
        paramGraphics.setFont(Font.getFont(64, paramBoolean ? 1 : 0, 8));

        String str = null;
        str = MainCanvas.truncateText(paramString1,
                                      viewWidth - indentWidth - (3 * itemGap) -
                                      10, paramGraphics);
        if (paramBoolean) {
            paramGraphics.setColor(242, 245, 251);
            paramGraphics.fillRect(paramInt1 + (3 * itemGap) + indentWidth,
                                   paramInt2 + 1,
                                   paramGraphics.getFont().stringWidth(str) + 3,
                                   rowHeight - 2);
            paramGraphics.setColor(51, 85, 153);
            paramGraphics.drawRect(paramInt1 + (3 * itemGap) + indentWidth,
                                   paramInt2 + 1,
                                   paramGraphics.getFont().stringWidth(str) + 3,
                                   rowHeight - 2);
        }
        // Modes other than 1, 4, 3 and 99 draw no icon. Any label not matched falls through to the
        // last icon of each set.
        if (paramInt3 == 1) {
            paramGraphics.drawImage(MainCanvas.getIcon(paramString2.
                equals("mig33") ? 10 : paramString2.equals("MSN") ? 15 : paramString2.
                equals("Yahoo!") ? 30 : 35),
                                    paramInt1 + (2 * itemGap),
                                    paramInt2 + (rowHeight / 2), 6);
        } else if (paramInt3 == 4) {
            paramGraphics.drawImage(MainCanvas.getIcon(paramString2.
                equals("mig33") ? 11 : paramString2.equals("MSN") ? 16 : paramString2.
                equals("Yahoo!") ? 31 : 36),
                                    paramInt1 + (2 * itemGap),
                                    paramInt2 + (rowHeight / 2), 6);
        } else if (paramInt3 == 3) {
            paramGraphics.drawImage(MainCanvas.getIcon(paramString2.
                equals("mig33") ? 12 : paramString2.equals("MSN") ? 17 : paramString2.
                equals("Yahoo!") ? 32 : 37),
                                    paramInt1 + (2 * itemGap),
                                    paramInt2 + (rowHeight / 2), 6);
        } else if (paramInt3 == 99) {
            paramGraphics.drawImage(MainCanvas.getIcon(paramString2.
                equals("mig33") ? 14 : paramString2.equals("MSN") ? 19 : paramString2.
                equals("Yahoo!") ? 34 : 39),
                                    paramInt1 + (2 * itemGap),
                                    paramInt2 + (rowHeight / 2), 6);
        }

        paramGraphics.setColor(0, 0, 0);
        paramGraphics.drawString(str,
                                 paramInt1 + (3 * itemGap) + indentWidth + 2,
                                 paramInt2 + (rowHeight / 2) -
                                 (MainCanvas.getFontHeight(paramGraphics) /
                                  2), 20);
    }

    public static void cleanup() {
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
