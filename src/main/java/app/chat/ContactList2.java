/*
 * Keeps the chat roster as one flat Vector shared by every instance, in which group headers (state
 * 0) are followed by their contacts (state 1), alongside other rows such as state 3; the
 * constructor and clear put a new Contact() at index 0 as a placeholder. Insert, remove, rename,
 * status and service updates keep groups ordered by title and contacts ordered by name inside
 * their group, then repair the scroll window. The window runs from topIndex to bottomIndex with
 * selectedIndex inside it, and computeBottom re-derives bottomIndex from topIndex by charging one
 * itemHeight per visible row. paint draws that window either downward from topIndex or upward from
 * bottomIndex. Most methods lock on the items Vector, so the constructor must run before use and
 * again after cleanup.
 */
package app.chat;

import alerts.RecordStoreHelper;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactList2
{
    private ChatCanvas owner;
    /**
     * Row height in pixels: the constructor sets it to the font height plus 6, raised to at least
     * textIndent + 1, so a 10-pixel font gives 16 and a 5-pixel font gives 13.
     */
    private static int itemHeight;
    private static int margin = 2;
    private static int iconGap = 3;
    /**
     * Computed once when the class is initialized, from the ChatCanvas values at that moment; with
     * a content height of 200 and margin 2 it is 196.
     */
    private static int listHeight = ChatCanvas.contentHeight - 2 * margin;
    private static int listWidth = ChatCanvas.screenWidth - 2 * margin;
    private static int iconSpacing = 4;
    /**
     * Last row index inside the window; unlike topIndex and selectedIndex it belongs to the
     * instance, and it is rewritten by computeBottom, the paging methods and scrollToBottom.
     */
    public int bottomIndex = 0;
    private static int topIndex = 0;
    /**
     * 1 when the last paint drew upward from bottomIndex, 0 when it drew downward; paint reuses it
     * while the selection sits strictly inside the window, so the list does not jump between the
     * two layouts.
     */
    private static int lastScrollState = 0;
    private static int textIndent = 12;
    /**
     * When set, the next paint draws downward from topIndex and clears the flag; selection jumps
     * set it, and so does computeBottom when the rows do not fill the height.
     */
    private static boolean dirty = false;
    static Vector items;
    private static int selectedIndex;

    public ContactList2(final ChatCanvas own)
    {
        this.owner = own;
        // Assigns the static field, so a list built through another instance is discarded here.
        this.items = new Vector();
        this.selectedIndex = 0;
        ContactList2.itemHeight = this.owner.fontHeight + 6;
        if (ContactList2.itemHeight < ContactList2.textIndent + 1)
        {
            ContactList2.itemHeight = ContactList2.textIndent + 1;
        }
        // Placeholder at index 0; getContactItems starts after it.
        ContactList2.items.addElement(new Contact());
    }

    public static void setDirty(final boolean dirt)
    {
        ContactList2.dirty = dirt;
    }

    public final void scrollToBottom()
    {
        synchronized (ContactList2.items)
        {
            // If the last item is a flags-1 contact it is not drawn, so i backs up over the run of
            // contacts to the item just before them.
            int i = ContactList2.items.size() - 1;
            if (getItem(i).state == 1 && getItem(i).flags == 1)
            {
                do
                {
                    --i;
                }
                while (getItem(i).state == 1);
            }
            this.bottomIndex = i;
            this.selectedIndex = i;
            // Each pass charges one row. When it lands on a flags-1 contact, the inner loop
            // rewinds to the item before the run and the loop's own --i steps past that item, so a
            // header and its hidden contacts share one row. With listHeight 100 and itemHeight 20,
            // h takes 100, 80, 60, 40, 20 and 0, giving six rows.
            for (int h = ContactList2.listHeight; h >= 0 && i >= 0; h -= ContactList2.itemHeight, --i)
            {
                if (getItem(i).state != 1 || getItem(i).flags != 1)
                {
                    continue;
                }
                do
                {
                    --i;
                }
                while (getItem(i).state == 1);
            }
            // i stops one before the first row that fit.
            ContactList2.topIndex = i + 1;
        }
    }

    public final void pageDown()
    {
        synchronized (ContactList2.items)
        {
            // The first press only moves the selection to the bottom row; a second press turns the
            // page.
            if (this.selectedIndex != this.bottomIndex)
            {
                this.selectedIndex = this.bottomIndex;
            }
            else
            {
                // The old bottom row becomes the new top.
                this.topIndex = this.bottomIndex;
                int h = 0;
                int i;
                // Rows are counted down from there; an enabled group uses one row, and its
                // openCount contacts are jumped over.
                for (i = this.bottomIndex; h < ContactList2.listHeight && i <= ContactList2.items.size() - 1; h += ContactList2.itemHeight, ++i)
                {
                    if (getItem(i).state == 0 && getItem(i).enabled)
                    {
                        i += getItem(i).openCount;
                    }
                }

                // If what remains is shorter than a page, scrollToBottom aligns the end of the
                // list instead of leaving blank space.
                if (h < ContactList2.listHeight)
                {
                    this.scrollToBottom();
                }
                else
                {
                    // i is one past the last counted row.
                    this.bottomIndex = i - 1;
                    this.selectedIndex = i - 1;
                }
            }
        }
    }

    public final void scrollToTop()
    {
        synchronized (ContactList2.items)
        {
            this.selectedIndex = 0;
            this.topIndex = 0;
            // bottomIndex must be recomputed because topIndex changed.
            this.computeBottom(this.topIndex);
        }
    }

    public final void pageUp()
    {
        synchronized (ContactList2.items)
        {
            // Mirror of pageDown: the first press selects the top row, and a second press turns
            // the page upward.
            if (this.selectedIndex != this.topIndex)
            {
                this.selectedIndex = this.topIndex;
            }
            else
            {
                this.bottomIndex = this.topIndex;
                int h = ContactList2.listHeight;
                int i;
                // Counts rows upward and skips flags-1 contacts. With listHeight 100, itemHeight
                // 20, topIndex 10 and no hidden rows, h reaches -20 once index 5 is counted, the
                // loop exits at i = 4, and the new top is 5.
                for (i = this.topIndex; h >= 0 && i >= 0; --i)
                {
                    if (getItem(i).state != 1 || getItem(i).flags != 1)
                    {
                        h -= ContactList2.itemHeight;
                    }
                }

                // A non-negative h means the start of the list was reached with room to spare.
                if (h >= 0)
                {
                    this.scrollToTop();
                }
                else
                {
                    this.topIndex = i + 1;
                    this.selectedIndex = i + 1;
                }
            }
        }
    }

    public final void selectNext()
    {
        synchronized (ContactList2.items)
        {
            // At the bottom row the window has to move; if no visible row follows, the selection
            // wraps to the top.
            if (this.selectedIndex >= this.bottomIndex)
            {
                if (findNext(this.bottomIndex) == this.bottomIndex)
                {
                    this.scrollToTop();
                    return;
                }

                // Otherwise the window scrolls down by one visible row.
                this.topIndex = findNext(this.topIndex);
            }

            this.selectedIndex = findNext(this.selectedIndex);
            // The selection advances past hidden contacts, and bottomIndex is refreshed for the
            // possibly moved top.
            this.computeBottom(this.topIndex);
        }
    }

    public final void selectPrevious()
    {
        synchronized (ContactList2.items)
        {
            // Moving up from the first row wraps the selection to the end of the list.
            if (this.selectedIndex <= 0)
            {
                this.scrollToBottom();
                return;
            }

            // At the top row the window scrolls up one visible row and the selection follows it;
            // dirty makes the next paint draw downward from the new top.
            if (this.selectedIndex == this.topIndex)
            {
                this.topIndex = findPrevious(this.topIndex);
                this.selectedIndex = this.topIndex;
                this.dirty = true;
            }
            else
            {
                this.selectedIndex = findPrevious(this.selectedIndex);
            }

            this.computeBottom(this.topIndex);
        }
    }

    private static int findPrevious(int index)
    {
        synchronized (ContactList2.items)
        {
            // An index past the end, as left after a removal, simply steps back by one.
            if (index > ContactList2.items.size() - 1)
            {
                return index - 1;
            }
            // When the preceding items are flags-1 contacts, the whole run is skipped and the item
            // before it is returned. Example: with a header at 4, hidden contacts at 5 and 6 and
            // index 7, index falls to 5 and 4 is returned.
            if (getItem(index - 1).state == 1)
            {
                while (getItem(index - 1).state == 1 && getItem(index - 1).flags == 1)
                {
                    --index;
                }
            }
             else if (getItem(index).state == 3)
            {
                // A state-3 item at index is returned as it is.
                return index;
            }

            return index - 1;
        }
    }

    private static int findNext(int index)
    {
        synchronized (ContactList2.items)
        {
            // With no item after index, index itself is returned, which selectNext reads as the
            // end of the list.
            if (index + 1 <= ContactList2.items.size() - 1)
            {
                // The starting index is kept so it can be returned when only hidden contacts
                // follow.
                final int i = index;
                if (getItem(index + 1).state == 1)
                {
                    // Skips forward over flags-1 contacts. With a header at 4, hidden contacts at
                    // 5 and 6 and another item at 7, index ends at 6 and 7 is returned.
                    while (index + 1 <= ContactList2.items.size() - 1 && getItem(index + 1).state == 1 && getItem(index + 1).flags == 1)
                    {
                        ++index;
                    }
                }

                // Only hidden contacts remained after index, so there is no visible next row.
                if (index + 1 > ContactList2.items.size() - 1)
                {
                    return i;
                }

                index = index + 1;
            }

            return index;
        }
    }

    private int adjustIndex(final int index)
    {
        synchronized (ContactList2.items)
        {
            // An index at or past the last position is moved back one visible step; in a five-item
            // list, index 4 becomes findPrevious(4).
            if (index >= ContactList2.items.size() - 1)
            {
                return findPrevious(index);
            }
        }
        return index;
    }

    public final boolean removeItem(final Contact contact)
    {
        synchronized (ContactList2.items)
        {
            int index = this.indexOf(contact);
            // A contact whose group has no header was appended at the end, so it is looked up by id.
            if (contact.state == 1 && index == ContactList2.items.size())
            {
                index = indexOfContact(contact.id);
            }
            // Both -1 (contact not under its group) and the list size (no match) skip removal and
            // lead to false.
            if (index != -1 && index < ContactList2.items.size())
            {
                // The group's openCount is adjusted with the same (1, 1) call that insertItem
                // makes when it drops a duplicate; insertItem makes the (0, 1) call when a contact
                // joins.
                if (contact.state == 1 && indexOfGroup(contact.level) != -1)
                {
                    this.getItem(indexOfGroup(contact.level)).adjustOpenCount(1, 1);
                }

                ContactList2.items.removeElementAt(index);
                // Removing a row above the window shifts every later index down by one, so
                // topIndex steps back. It also steps back when the removed row was at topIndex and
                // was the last item.
                if (index < this.topIndex || (index == this.topIndex && index == ContactList2.items.size()))
                {
                    this.topIndex = findPrevious(this.topIndex);
                }

                // The same shift is applied to the selection.
                if (index < this.selectedIndex || (index == this.topIndex && index == ContactList2.items.size()))
                {
                    this.selectedIndex = findPrevious(this.selectedIndex);
                }

                // adjustIndex then pulls a selection left at or past the end back onto a visible
                // row.
                this.selectedIndex = this.adjustIndex(this.selectedIndex);
                this.computeBottom(this.topIndex);
                return true;
            }

        }
        return false;
    }

    public final void insertItem(final Contact contact, final boolean select, final boolean collapse)
    {
        synchronized (ContactList2.items)
        {
            int index = 0;
            // Group headers skip every non-group item and every group whose lower-case title sorts
            // before the new one, so the group lands just before the first group with an equal or
            // later title, or at the end. Example: with groups Family and Work, a new Friends goes
            // just before Work.
            if (contact.state == 0)
            {
                while (index < ContactList2.items.size() && (getItem(index).state != 0 || getItem(index).title.toLowerCase().compareTo(contact.title.toLowerCase()) < 0))
                {
                    ++index;
                }
            }
             else if (contact.state == 1)
            {
                // Contacts look for the header with the same level; with no such header, index
                // runs to the size and the contact is appended at the end.
                while (index < ContactList2.items.size())
                {
                    if (getItem(index).state == 0 && getItem(index).level == contact.level)
                    {
                        // openCount is adjusted before the position is chosen; if it then reads 1,
                        // the contact goes directly after the header.
                        getItem(index).adjustOpenCount(0, 1);
                        // Passing collapse as false clears enabled, so paint's downward pass stops
                        // jumping over this group's contacts.
                        if (!collapse)
                        {
                            getItem(index).enabled = false;
                        }
                        if (getItem(index).openCount == 1)
                        {
                            ++index;
                            break;
                        }

                        ++index;
                        if (!collapse)
                        {
                            // With collapse false, the group's current contacts get property 70
                            // set to 0.
                            this.markChildren(0, index);
                        }
                        // Contacts of a kind other than 99 are placed in lower-case name order
                        // among the leading block of non-99 contacts.
                        if (contact.kind != 99)
                        {
                            while (index <= ContactList2.items.size() - 1 && getItem(index).state == 1 && getItem(index).kind != 99)
                            {
                                if (getItem(index).name.toLowerCase().compareTo(contact.name.toLowerCase()) < 0)
                                {
                                    ++index;
                                }
                                else
                                {
                                    // An entry with the same id found at the insertion point is
                                    // removed and its count adjustment reversed, so the new object
                                    // replaces it.
                                    if (getItem(index).id == contact.id)
                                    {
                                        ContactList2.items.removeElementAt(index);
                                        getItem(indexOfGroup(contact.level)).adjustOpenCount(1, 1);
                                    }
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Kind-99 contacts sort after all other contacts of the group: the
                            // non-99 block is skipped first, then the contact is placed by name
                            // among the rest.
                            while (index <= ContactList2.items.size() - 1 && getItem(index).state == 1 && getItem(index).kind != 99)
                            {
                                ++index;
                            }
                            while (index <= ContactList2.items.size() - 1 && getItem(index).state == 1)
                            {
                                if (getItem(index).name.toLowerCase().compareTo(contact.name.toLowerCase()) < 0)
                                {
                                    ++index;
                                }
                                else
                                {
                                    if (getItem(index).id == contact.id)
                                    {
                                        ContactList2.items.removeElementAt(index);
                                        getItem(indexOfGroup(contact.level)).adjustOpenCount(1, 1);
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    else
                    {
                        ++index;
                    }
                }
            }

            ContactList2.items.insertElementAt(contact, index);
            // Without select the view stays on the same rows: an insertion at or above topIndex or
            // selectedIndex pushes that index forward one visible step.
            if (!select)
            {
                if (index <= this.topIndex)
                {
                    this.topIndex = findNext(this.topIndex);
                }
                if (index <= this.selectedIndex)
                {
                    this.selectedIndex = findNext(this.selectedIndex);
                }
                this.computeBottom(this.topIndex);
                // If the selection slid below the recomputed bottom, the window scrolls one more
                // row to keep it visible.
                if (this.bottomIndex < this.selectedIndex)
                {
                    this.topIndex = findNext(this.topIndex);
                    this.computeBottom(this.topIndex);
                }
            }
            else
            {
                // With select, the new row becomes both the top and the selection.
                this.topIndex = index;
                this.selectedIndex = index;
                this.computeBottom(this.topIndex);
                this.dirty = true;
            }
        }
    }

    public final void selectIndex(final int index)
    {
        synchronized (ContactList2.items)
        {
            this.topIndex = index;
            this.selectedIndex = index;
            this.computeBottom(this.topIndex);
            this.dirty = true;
            // Writes the new index to RecordStoreHelper.out as "selected:" followed by the number.
            RecordStoreHelper.out.println(new StringBuffer("selected:").append(this.selectedIndex).toString());
        }
    }

    private boolean computeBottom(final int top)
    {
        synchronized (ContactList2.items)
        {
            int i;
            int h;
            // Walks down from top, taking itemHeight per row. Example: listHeight 100, itemHeight
            // 20 and no groups give five rows, so bottomIndex is top + 4, h ends at 0, and false
            // is returned.
            for (h = ContactList2.listHeight, i = top; h > 0 && i <= ContactList2.items.size() - 1; h -= ContactList2.itemHeight, ++i)
            {
                // An enabled group with contacts takes one row, and its contacts are hidden.
                if (getItem(i).state == 0 && getItem(i).openCount > 0 && getItem(i).enabled)
                {
                    // If those contacts run to the end of the list, the header is the final row.
                    // break skips the loop update, so the row is charged and i advanced here by
                    // hand, which leaves bottomIndex on the header.
                    if (i + getItem(i).openCount == ContactList2.items.size() - 1)
                    {
                        h -= ContactList2.itemHeight;
                        ++i;
                        break;
                    }
                    // The contacts are jumped only if another row still fits; otherwise the loop
                    // ends on the next test anyway.
                    if (h - ContactList2.itemHeight > 0)
                    {

                        i += getItem(i).openCount;
                    }
                }
            }

            this.bottomIndex = i - 1;
            // Space left over means the list ended before the window filled; dirty makes paint
            // draw downward, and true is returned.
            if (h > 0)
            {
                this.dirty = true;
                return true;
            }
        }
        return false;
    }

    public final void renameItem(final String newName)
    {
        synchronized (ContactList2.items)
        {
            // Property 55 is written before the group is removed and inserted again, so the group
            // is placed again from its updated fields.
            this.owner.selectedGroup.setProperty(55, newName);
            final int index = this.indexOf(this.owner.selectedGroup);
            final Vector items = new Vector();
            // The contacts are copied first, because each removeItem call changes the group's
            // openCount.
            if (this.owner.selectedGroup.openCount > 0)
            {
                for (int i = index + 1; i <= index + this.owner.selectedGroup.openCount; ++i)
                {
                    items.addElement(getItem(i));
                }

                // They are removed from last to first, so the indexes of the contacts still
                // waiting stay valid.
                for (int j = index + this.owner.selectedGroup.openCount; j > index; --j)
                {
                    this.removeItem(getItem(j));
                }
            }

            this.removeItem(this.owner.selectedGroup);
            // The group goes back in at its sorted place, then each saved contact is inserted
            // under it, with the group's enabled flag passed as the collapse argument.
            this.insertItem(this.owner.selectedGroup, true, this.owner.selectedGroup.enabled);
            for (int k = 0; k < items.size(); ++k)
            {
                this.insertItem((Contact)items.elementAt(k), true, this.owner.selectedGroup.enabled);
            }
            // Each insert moved the window to the inserted row, so the view is finally placed on
            // the group itself.
            this.selectIndex(this.indexOf(this.owner.selectedGroup));
        }
    }

    public final void updateStatus(final int userId, final int status, final int description, final int note, final int blogHeadline)
    {
        synchronized (ContactList2.items)
        {
            for (int i = 0; i < ContactList2.items.size(); ++i)
            {
                if (getItem(i).state == 1 && getItem(i).id == userId)
                {
                    boolean sel = false;
                    final Contact cont = getItem(i);
                    // -1 leaves a field unchanged; other values are stored as decimal strings in
                    // properties 58, 60, 76 and 78.
                    if (status != -1)
                    {
                        cont.setProperty(58, new StringBuffer().append(status).toString());
                    }
                    if (description != -1)
                    {
                        cont.setProperty(60, new StringBuffer().append(description).toString());
                    }
                    if (note != -1)
                    {
                        cont.setProperty(76, new StringBuffer().append(note).toString());
                    }
                    if (blogHeadline != -1)
                    {
                        cont.setProperty(78, new StringBuffer().append(blogHeadline).toString());
                    }

                    // bestRank takes the rank of the first present field whose rank is not 99,
                    // trying label/mode, then description/priority, summary/rank and note/status;
                    // failing that, it takes the first present field's rank, and with none present
                    // it stays 99. Example: a label with mode 99 and a description with priority 2
                    // give 2.
                    byte bestRank = 99;

                    if (cont.label != null && cont.mode != 99)
                    {
                        bestRank = cont.mode;
                    }
                    else if (cont.description != null && cont.priority != 99)
                    {
                        bestRank = cont.priority;
                    }
                    else if (cont.summary != null && cont.rank != 99)
                    {
                        bestRank = cont.rank;
                    }
                    else if (cont.note != null && cont.status != 99)
                    {
                        bestRank = cont.status;
                    }
                    else if (cont.label != null)
                    {
                        bestRank = cont.mode;
                    }
                    else if (cont.description != null)
                    {
                        bestRank = cont.priority;
                    }
                    else if (cont.summary != null)
                    {
                        bestRank = cont.rank;
                    }
                    else if (cont.note != null)
                    {
                        bestRank = cont.status;
                    }

                    // The owner receives the new rank, which is also stored as property 69.
                    owner.scrollRoster(userId, bestRank);
                    cont.setProperty(69, new StringBuffer().append(bestRank).toString());
                    if (i == this.selectedIndex)
                    {
                        sel = true;
                    }
                    // A contact with no value or label, rank 99 and at least one of the other
                    // three fields is dropped when ChatCanvas.showOfflineContacts is false. Any
                    // other match is removed and inserted again so it moves to its sorted place,
                    // and it keeps the selection if it had it.
                    if (cont.value == null && cont.label == null && bestRank == 99 && (cont.description != null || cont.summary != null || cont.note != null) && !ChatCanvas.showOfflineContacts)
                    {
                        this.removeItem(this.getItem(i));
                    }
                    else
                    {
                        this.removeItem(this.getItem(i));
                        this.insertItem(cont, sel, cont.flags == 1);
                    }
                    // Only the first contact with this id is updated.
                    return;
                }
            }
        }
    }

    public static void clear()
    {
        synchronized (ContactList2.items)
        {
            // Only a fresh placeholder is left at index 0, so getItem(0) stays valid; the window
            // indexes are not reset here.
            ContactList2.items.removeAllElements();
            ContactList2.items.addElement(new Contact());
        }
    }

    private static void markChildren(final int value, int index)
    {
        synchronized (ContactList2.items)
        {
            // Property 70 is written on the item at index and on each following contact up to the
            // next non-contact. The do-while marks the first item without checking it, so index
            // must lie inside the list or getItem throws.
            do
            {
                getItem(index).setProperty(70, new StringBuffer().append(value).toString());
                ++index;
            }
            while (index <= ContactList2.items.size() - 1 && getItem(index).state == 1);
        }
    }

    public final void updateService(final int service)
    {
        synchronized (ContactList2.items)
        {
            final Vector results = new Vector();
            for (int j = 0; j < ContactList2.items.size(); ++j)
            {
                // Services 1, 2 and 3 collect the contacts whose description, summary or note
                // field, respectively, is non-null.
                if (getItem(j).state == 1 && ((service == 1 && getItem(j).description != null) || (service == 2 && getItem(j).summary != null) || (service == 3 && getItem(j).note != null)))
                {
                    results.addElement(getItem(j));
                }
            }
            int type = 0;
            int prop = 0;
            for (int i = 0; i < results.size(); ++i)
            {
                final Contact c = (Contact)results.elementAt(i);
                // type becomes 1 when the contact has neither of the other two service fields;
                // prop is this service's property: 60, 76 or 78.
                type = 0;
                if (service == 1)
                {
                    prop = 60;
                    if (c.note == null && c.summary == null)
                    {
                        type = 1;
                    }
                }
                else if (service == 2)
                {
                    prop = 76;
                    if (c.note == null && c.description == null)
                    {
                        type = 1;
                    }
                }
                else if (service == 3)
                {
                    prop = 78;
                    if (c.summary == null && c.description == null)
                    {
                        type = 1;
                    }
                }
                c.setProperty(prop, "99");
                // A contact with no label and no value that relied only on this service is
                // dropped.
                if (c.label == null && c.value == null && type != 0)
                {
                    this.removeItem(c);
                }
                else
                {
                    this.removeItem(c);
                    // Property 69 is rebuilt: first 99, then the label's mode if present, then for
                    // kind 99 each present service field overwrites it in turn, so note wins over
                    // summary and summary wins over description.
                    c.setProperty(69, "99");
                    if (c.label != null)
                    {
                        c.setProperty(69, new StringBuffer().append(c.mode).toString());
                    }
                    if (c.description != null && c.kind == 99)
                    {
                        c.setProperty(69, new StringBuffer().append(c.priority).toString());
                    }
                    if (c.summary != null && c.kind == 99)
                    {
                        c.setProperty(69, new StringBuffer().append(c.rank).toString());
                    }
                    if (c.note != null && c.kind == 99)
                    {
                        c.setProperty(69, new StringBuffer().append(c.status).toString());
                    }
                    this.insertItem(c, false, c.flags == 1);
                }
            }
            // After all changes the view is reset to the top of the list.
            this.selectedIndex = 0;
            this.topIndex = 0;
            this.computeBottom(0);
        }
    }

    public static int indexOfContact(final int id)
    {
        synchronized (ContactList2.items)
        {
            for (int i = 0; i < ContactList2.items.size(); ++i)
            {
                // Linear scan; returns the first contact with this id in any group, or -1.
                if (getItem(i).state == 1 && getItem(i).id == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOfGroup(final int level)
    {
        synchronized (ContactList2.items)
        {
            for (int i = 0; i < ContactList2.items.size(); ++i)
            {
                // Linear scan; returns the first header with this level, or -1.
                if (getItem(i).state == 0 && getItem(i).level == level)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    // Returns -1 for a contact missing from its group, or the list size when no matching group exists.
    private static int indexOf(final Contact contact)
    {
        synchronized (ContactList2.items)
        {
            int index;
            for (index = 0; index < ContactList2.items.size(); ++index)
            {
                // A group is matched by level and returns its own index. For a contact, the scan
                // stops at the first header of its level and then searches only the contiguous
                // contacts under it; every other case ends with the list size.
                if (getItem(index).state == 0)
                {
                    if (contact.state == 1)
                    {
                        if (getItem(index).level == contact.level)
                        {
                            for (++index; index < ContactList2.items.size() && getItem(index).state == 1; ++index)
                            {
                                if (getItem(index).id == contact.id)
                                {
                                    return index;
                                }
                            }
                            return -1;
                        }
                    }
                    else if (contact.state == 0 && getItem(index).level == contact.level)
                    {
                        return index;
                    }
                }
            }
            return index;
        }
    }

    public static int getSelectedIndex()
    {
        return ContactList2.selectedIndex;
    }

    public static Vector getContactItems()
    {
        synchronized (ContactList2.items)
        {
            final Vector temp = new Vector();
            // Starts at 1 to skip the placeholder and returns only the group headers (state 0), in
            // list order, in a new Vector.
            for (int i = 1; i < ContactList2.items.size(); ++i)
            {
                if (getItem(i).state == 0)
                {
                    temp.addElement(getItem(i));
                }
            }
            return temp;
        }
    }

    public static Contact getItem(final int pos)
    {
        // No lock and no bounds check: an index outside 0..size-1 makes Vector.elementAt throw
        // ArrayIndexOutOfBoundsException.
        return (Contact)ContactList2.items.elementAt(pos);
    }

    public final void setItemExpanded(final boolean expanded, final int index)
    {
        synchronized (ContactList2.items)
        {
            // enabled is written on the row at selectedIndex, while property 70 is marked from
            // index + 1 onward, set to 1 when expanded is true.
            this.getItem(ContactList2.selectedIndex).enabled = expanded;
            this.markChildren(expanded ? 1 : 0, index + 1);
            // The visible row count changes when contacts are shown or hidden, so bottomIndex is
            // recomputed.
            this.computeBottom(ContactList2.topIndex);
        }
    }

    public final void paint(final Graphics g)
    {
        synchronized (ContactList2.items)
        {
            boolean top = false;
            final int x = ContactList2.margin;
            final int y = ChatCanvas.contentTop + ContactList2.margin + 2;
            // Icon 40 is drawn centered in the list area before any rows.
            g.drawImage(ChatCanvas.getIcon(40), x + ContactList2.listWidth / 2, y + ContactList2.listHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (ContactList2.dirty)
            {
                top = false;
                ContactList2.dirty = false;
            }
            else if (ContactList2.topIndex != this.bottomIndex)
            {
                // With the selection on the bottom row, the rows from topIndex are measured; if
                // they fill the height, drawing upward from bottomIndex keeps that row against the
                // lower edge.
                if (ContactList2.selectedIndex == this.bottomIndex)
                {
                    int h = ContactList2.listHeight;
                    int i;
                    for (i = ContactList2.topIndex; h > 0 && i <= this.bottomIndex; h -= ContactList2.itemHeight, ++i)
                    {
                        if (getItem(i).state == 0 && getItem(i).openCount > 0 && getItem(i).enabled)
                        {
                            i += getItem(i).openCount;
                        }
                    }

                    if (h > 0)
                    {
                        top = false;
                    }
                    else
                    {
                        top = true;
                    }
                }
                else if (ContactList2.selectedIndex != ContactList2.topIndex)
                {
                    // A selection strictly inside the window keeps the previous direction.
                    if (ContactList2.lastScrollState == 0)
                    {
                        top = false;
                    }
                    else
                    {
                        top = true;
                    }
                }
            }

            // When "top" is set, the list is drawn upwards from the bottom index.
            ContactList2.lastScrollState = (top ? 1 : 0);
            // The upward pass starts near the lower edge: with listHeight 196 and margin 2, the
            // first row's bottom sits at offset 192.
            int offset = top ? (ContactList2.listHeight - ContactList2.margin - 2) : 0;
            int i = top ? this.bottomIndex : ContactList2.topIndex;

            if (!top)
            {
                // Every item takes one row, even one whose state matches none of the branches.
                while (offset < ContactList2.listHeight && i <= ContactList2.items.size() - 1)
                {
                    if (getItem(i).state == 0)
                    {
                        drawGroup(x, y + offset, i == ContactList2.selectedIndex, getItem(i).title, getItem(i).enabled, g);
                        if (getItem(i).openCount > 0 && getItem(i).enabled)
                        {
                            i += getItem(i).openCount;
                        }
                    }
                    else if (getItem(i).state == 1)
                    {
                        final Contact contact = getItem(i);

                        // network whose icon is shown for the contact
                        String network = "mig33";
                        // The network string follows the same precedence as bestRank in
                        // updateStatus: a label whose mode is not 99 keeps the default string,
                        // then description, summary and note whose rank is not 99, then the first
                        // of those present when the label is absent.
                        if (contact.label == null || contact.mode == 99)
                        {
                            if (contact.description != null && contact.priority != 99)
                            {
                                network = "MSN";
                            }
                            else if (contact.summary != null && contact.rank != 99)
                            {
                                network = "Yahoo!";
                            }
                            else if (contact.note != null && contact.status != 99)
                            {
                                network = "AIM";
                            }
                            else if (contact.label == null)
                            {
                                if (contact.description != null)
                                {
                                    network = "MSN";
                                }
                                else if (contact.summary != null)
                                {
                                    network = "Yahoo!";
                                }
                                else if (contact.note != null)
                                {
                                    network = "AIM";
                                }
                            }
                        }

                        drawContact(x, y + offset, i == ContactList2.selectedIndex, contact.name, contact.kind, g, network);
                    }
                    else if (getItem(i).state == 3)
                    {
                        // State-3 rows go through drawGroup with no name, which shows the fixed
                        // "Chat Rooms" title and icon 0.
                        drawGroup(x, y + offset, i == ContactList2.selectedIndex, null, false, g);
                    }

                    offset += ContactList2.itemHeight;
                    ++i;
                }
                // A marker is drawn at the lower right when the rows' total height passed the list
                // height, and one near the top when rows exist above topIndex.
                if (offset > ContactList2.listHeight)
                {
                    ChatCanvas.drawCornerRight(g, x + ContactList2.listWidth - 10, y + ContactList2.listHeight - 8);
                }
                if (ContactList2.topIndex != 0)
                {
                    ChatCanvas.drawCornerLeft(g, x + ContactList2.listWidth - 6, y + 2);
                }
            }
            else
            {
                // The upward pass does no openCount skipping; flags-1 contacts and items of other
                // states are passed over without using space.
                while (offset > 0 && i >= 0)
                {
                    if (getItem(i).state == 0)
                    {
                        drawGroup(x, y + offset - ContactList2.itemHeight, i == ContactList2.selectedIndex, getItem(i).title, getItem(i).enabled, g);
                        offset -= ContactList2.itemHeight;
                    }
                    else if (getItem(i).state == 1)
                    {
                        final Contact contact = getItem(i);

                        // network whose icon is shown for the contact
                        String network = "mig33";
                        if (contact.label == null || contact.mode == 99)
                        {
                            if (contact.description != null && contact.priority != 99)
                            {
                                network = "MSN";
                            }
                            else if (contact.summary != null && contact.rank != 99)
                            {
                                network = "Yahoo!";
                            }
                            else if (contact.note != null && contact.status != 99)
                            {
                                network = "AIM";
                            }
                            else if (contact.label == null)
                            {
                                if (contact.description != null)
                                {
                                    network = "MSN";
                                }
                                else if (contact.summary != null)
                                {
                                    network = "Yahoo!";
                                }
                                else if (contact.note != null)
                                {
                                    network = "AIM";
                                }
                            }
                        }

                        if (contact.flags == 0)
                        {
                            drawContact(x, y + offset - ContactList2.itemHeight, i == ContactList2.selectedIndex, contact.name, contact.kind, g, network);
                            offset -= ContactList2.itemHeight;
                        }
                    }
                    else if (getItem(i).state == 3)
                    {
                        drawGroup(x, y + offset - ContactList2.itemHeight, i == ContactList2.selectedIndex, null, false, g);
                        offset -= ContactList2.itemHeight;
                    }
                    --i;
                }
                // A negative offset means a row was cut at the top, so more lies above.
                if (offset < 0)
                {
                    ChatCanvas.drawCornerLeft(g, x + ContactList2.listWidth - 6, y + 2);
                }
                // The lower marker appears when items follow bottomIndex, unless they are only the
                // contacts of an enabled bottom group that reaches the end of the list.
                if (this.bottomIndex + 1 <= ContactList2.items.size() - 1 && (getItem(this.bottomIndex + 1).state == 0 || getItem(this.bottomIndex).state == 1 || !getItem(this.bottomIndex).enabled || getItem(this.bottomIndex).openCount + this.bottomIndex != ContactList2.items.size() - 1))
                {
                    ChatCanvas.drawCornerRight(g, x + ContactList2.listWidth - 10, y + ContactList2.listHeight - 8);
                }
            }
        }
    }

    private static void drawGroup(final int x, final int y, final boolean isCurrent, final String name, final boolean openEnabled, final Graphics g)
    {
        // Font.getFont(64, style, 8) selects the proportional face at small size, bold for the
        // selected row.
        g.setFont(Font.getFont(64, isCurrent ? 1 : 0, 8));
        final int h = ChatCanvas.getFontHeight(g);
        // With listWidth 172, a named group's text is cut to 172 - 6 - 12 - 10 = 144 pixels; the
        // unnamed row gets 150.
        final String str = ChatCanvas.ellipsize(name != null ? name : "Chat Rooms", ContactList2.listWidth - 2 * ContactList2.iconGap - ContactList2.textIndent - (name != null ? 10 : 4), g);
        if (isCurrent)
        {
            g.setColor(242, 245, 251);
            // The highlight box fits the text: it is 3 pixels wider than the string and inset one
            // pixel from the row's top and bottom.
            g.fillRect(x + 2 * ContactList2.iconGap + ContactList2.textIndent, y + 1, g.getFont().stringWidth(str) + 3, ContactList2.itemHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 2 * ContactList2.iconGap + ContactList2.textIndent, y + 1, g.getFont().stringWidth(str) + 3, ContactList2.itemHeight - 2);
        }
        if (name != null)
        {
            g.setColor(51, 85, 153);
            // Anchor 20 is TOP | LEFT; the text is centered vertically by subtracting half the
            // font height from the row's middle.
            g.drawString(str, x + 2 * ContactList2.iconGap + ContactList2.textIndent + 2, y + ContactList2.itemHeight / 2 - h / 2, 20);
            // Icon 6 when enabled is true, 5 otherwise.
            g.drawImage(ChatCanvas.getIcon(openEnabled ? 6 : 5), x + ContactList2.iconGap, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        else
        {
            g.setColor(0, 0, 0);
            g.drawString(str, x + 2 * ContactList2.iconGap + ContactList2.textIndent + 2, y + ContactList2.itemHeight / 2 - h / 2, 20);
            g.drawImage(ChatCanvas.getIcon(0), x + ContactList2.iconGap, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    private static void drawContact(final int x, final int y, final boolean isCurrent, final String name, final int state, final Graphics g, final String recip)
    {
        g.setFont(Font.getFont(64, isCurrent ? 1 : 0, 8));
        // The text budget is listWidth - 12 - 12 - 10, which is 138 pixels with listWidth 172.
        final String str = ChatCanvas.ellipsize(name, ContactList2.listWidth - ContactList2.textIndent - 3 * ContactList2.iconSpacing - 10, g);
        if (isCurrent)
        {
            g.setColor(242, 245, 251);
            g.fillRect(x + 3 * ContactList2.iconSpacing + ContactList2.textIndent, y + 1, g.getFont().stringWidth(str) + 3, ContactList2.itemHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(x + 3 * ContactList2.iconSpacing + ContactList2.textIndent, y + 1, g.getFont().stringWidth(str) + 3, ContactList2.itemHeight - 2);
        }
        // The icon is chosen by the state argument, which is the contact's kind, and by the
        // network string, each string having its own icon family; states other than 1, 4, 3 and 99
        // draw no icon.
        if (state == 1)
        {
            g.drawImage(ChatCanvas.getIcon(recip.equals("mig33") ? 10 : (recip.equals("MSN") ? 15 : (recip.equals("Yahoo!") ? 30 : 35))), x + 2 * ContactList2.iconSpacing, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        else if (state == 4)
        {
            g.drawImage(ChatCanvas.getIcon(recip.equals("mig33") ? 11 : (recip.equals("MSN") ? 16 : (recip.equals("Yahoo!") ? 31 : 36))), x + 2 * ContactList2.iconSpacing, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        else if (state == 3)
        {
            g.drawImage(ChatCanvas.getIcon(recip.equals("mig33") ? 12 : (recip.equals("MSN") ? 17 : (recip.equals("Yahoo!") ? 32 : 37))), x + 2 * ContactList2.iconSpacing, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        else if (state == 99)
        {
            g.drawImage(ChatCanvas.getIcon(recip.equals("mig33") ? 14 : (recip.equals("MSN") ? 19 : (recip.equals("Yahoo!") ? 34 : 39))), x + 2 * ContactList2.iconSpacing, y + ContactList2.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
        g.drawString(str, x + 3 * ContactList2.iconSpacing + ContactList2.textIndent + 2, y + ContactList2.itemHeight / 2 - ChatCanvas.getFontHeight(g) / 2, 20);
    }

    public static void cleanup() {
        // Layout values return to their initial settings and the window indexes to 0; itemHeight
        // stays 0 until a constructor sets it again. Because items becomes null, any synchronized
        // block on it throws NullPointerException until a new instance is constructed.
        itemHeight = topIndex = lastScrollState = selectedIndex = 0;
        margin = 2;
        iconGap = 3;
        iconSpacing = 4;
        textIndent = 12;
        dirty = false;
        items = null;
        // kept: listHeight, listWidth (read from the screen once)
    }
}
