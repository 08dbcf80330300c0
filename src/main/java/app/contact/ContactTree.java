package app.contact;

import alerts.RecordStoreHelper;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactTree {
   
   private ChatCanvas owner;
   private static int rowHeight;
   private static int padding = 2;
   private static int gap = 3;
   /**
    * Computed once, when the class loads, from the ChatCanvas sizes.
    */
   private static int listHeight = ChatCanvas.contentHeight - padding * 2;
   private static int listWidth = ChatCanvas.screenWidth - padding * 2;
   private static int smallGap = 4;
   public int bottomIndex = 0;
   private static int topIndex = 0;
   private static int scrollDirection = 0;	// mode of the last paint: 0 == drawn from top, 1 == drawn from bottom
   private static int iconWidth = 12;
   private static boolean needsRedraw = false;
   
   // rows of the tree: groups (state 0), contacts (state 1) and the chat rooms entry (state 3)
   private static Vector items;
   private static int cursor;
   
   // Creates a new ContactTree
   public ContactTree(ChatCanvas owner) {
	this.owner = owner;
	items = new Vector();
	cursor = 0;
	// For example, fontHeight 10 gives 16, while fontHeight 5 gives 11, which is raised to 13.
	rowHeight = this.owner.fontHeight + 6;
	if (rowHeight < iconWidth + 1)
	   rowHeight = iconWidth + 1;	// at least as tall as a row icon
	// Row 0 is a plain Contact placeholder, and getGroups starts at 1 to skip it.
	items.addElement(new Profile());
   }
   
   public static void setNeedsRedraw(boolean boo) {
	needsRedraw = boo;
   }
   
    // Sets the cursor to the last item in the list
   public final void scrollToBottom() {
	synchronized (items) {
	   int upH = listHeight;
	   // If the last row is a hidden contact, the cursor moves back to its group. Rows are then
	   // counted upward, with a hidden run counting as its group's single row, until listHeight is
	   // used. topIndex is the first row that still fits.
	   int i = items.size() - 1;
	   if (getItem(i).state == 1 &&
		   getItem(i).flags == 1) {
		i--;
		while (getItem(i).state == 1)
		   i--;
	   }
	   bottomIndex = i;
	   cursor = i;
	   while (upH >= 0 &&
		   i >= 0) {
		if (getItem(i).state == 1 &&
			getItem(i).flags == 1) {
		   i--;
		   while (getItem(i).state == 1)
			i--;
		}
		upH -= rowHeight;
		i--;
	   }
	   topIndex = i + 1;
	}
   }

    // Moves the cursor one page down
   public final void scrollDown() {
	synchronized (items) {
	   int downH = 0;
	   int i;
	   if (cursor != bottomIndex) { // need to move cursor down first, before scrolling page-down
		cursor = bottomIndex;
	   }
	   else {
		topIndex = bottomIndex;
		i = bottomIndex;
		// For example, listHeight 100 and rowHeight 16 give seven rows, and the page ends on the
		// seventh. A shorter remainder goes to scrollToBottom instead.
		while (downH < listHeight &&
			i <= items.size() - 1) {
		   if (getItem(i).state == 0 &&
			   getItem(i).online) {
			i += getItem(i).depth;	// skip over the contacts of an expanded group
		   }
		   downH += rowHeight;
		   i++;
		}
		if (downH < listHeight) {
		   scrollToBottom();
		}
		else {
		   i--;
		   bottomIndex = i;
		   cursor = i;
		}
	   }
	}
   }

   //////////////////////////////////////////////////////////////////////////
    // Sets the cursor to the first item in the list
   public final void scrollToTop() {
	synchronized (items) {
	   cursor = topIndex = 0;
	   updateBottom(topIndex);
	}
   }

    // Moves the cursor one page up
   public final void scrollUp() {
	synchronized (items) {
	   int upH = listHeight;
	   int i;
	   if (cursor != topIndex) { // need to move cursor up first, before scrolling page-up
		cursor = topIndex;
	   }
	   else {
		bottomIndex = topIndex;
		i = topIndex;
		// Hidden contacts cost no height. Running past row 0 with height left goes to scrollToTop.
		while (upH >= 0 && i >= 0) {
		   if (getItem(i).state == 1 &&
			   getItem(i).flags == 1) {
		   } // move on...
		   else {
			upH -= rowHeight;
		   }
		   i--;
		}
		if (upH >= 0) {
		   scrollToTop();
		}
		else {
		   i++;
		   topIndex = i;
		   cursor = i;
		}
	   }
	}
   }

    // Moves the cursor one item down
   public final void ensureCursorVisible() {
	synchronized (items) {
	   if (cursor >= bottomIndex) { // need to scroll down first, before moving cursor down
		// There is no visible row below bottomIndex, so the cursor wraps to the top.
		if (nextVisibleIndex(bottomIndex) == bottomIndex) {
		   scrollToTop();
		   return;
		}
		topIndex = nextVisibleIndex(topIndex);
	   }
	   cursor = nextVisibleIndex(cursor);
	   updateBottom(topIndex);
	}
   }

    // Moves the cursor one item up
   public final void moveUp() {
	synchronized (items) {
	   if (cursor > 0) { // must move cursor before possibly scrolling up
		if (cursor == topIndex) { // need to scroll up first, before moving cursor up
		   cursor =
			   topIndex = prevVisibleIndex(topIndex);
		   needsRedraw = true;
		}
		else {
		   cursor = prevVisibleIndex(cursor);
		}
		updateBottom(topIndex);
	   }
	   else {
		// From row 0 the cursor wraps to the bottom.
		scrollToBottom();
	   }
	}
   }

   private static int prevVisibleIndex(int i) {
	synchronized (items) {
	   if (i > items.size() - 1)
		return i - 1;
	   // When the row above is a contact, the run of hidden contacts above is stepped over,
	   // landing on their group. From a chat rooms row (state 3) with a non-contact row above, the
	   // index does not change.
	   if (getItem(i - 1).state == 1) {
		while (getItem(i - 1).state == 1 &&
			getItem(i - 1).flags == 1) {
		   i--;
		}
	   }
	   else if (getItem(i).state == 3)
		return i;
	   return i - 1;
	}
   }

   //////////////////////////////////////////////////////////////////////////
   private static int nextVisibleIndex(int i) {
	synchronized (items) {
	   if (i + 1 > items.size() - 1)
		return i;	// can't increment any further
	   int _i = i;
	   if (getItem(i + 1).state == 1) {
		while (i + 1 <= items.size() - 1 &&
			getItem(i + 1).state == 1 &&
			getItem(i + 1).flags == 1) {
		   i++;
		}
	   }
	   if (i + 1 > items.size() - 1)
		return _i;	// always return a visible index!
	   i++;
	   return i;
	}
   }

   // steps back an index at or past the last row
   private int adjustIndex(int i) {
	synchronized (items) {
	   if (i >= items.size() - 1)
		return prevVisibleIndex(i);
	   return i;
	}
   }

   // Removes a contact
   public final boolean removeItem(Profile c) {
	synchronized (items) {
	   int i;
	   if ((i = indexOfItem(c)) == items.size())
		i = items.indexOf(c);	// contact appended without a matching group
	   if (i != -1) {
		// The owning group is looked up by the contact's total before the row is removed.
		if (c.state == 1 && indexOfGroup(c.total) != -1)
		   getItem(indexOfItem(new Profile("", c.total, false, 0))).adjustDepth(1, 1);
		items.removeElementAt(i);
		// Rows after i shift up by one. topIndex and cursor step back when the removed row was
		// before them, or when it was the last row and sat at topIndex.
		if (i < topIndex ||
			i == topIndex && i == items.size())
		   topIndex = prevVisibleIndex(topIndex);
		if (i < cursor ||
			i == topIndex && i == items.size())
		   cursor = prevVisibleIndex(cursor);
		cursor = adjustIndex(cursor);
		updateBottom(topIndex);
		return true;
	   }
	   return false;
	}
   }

    // Inserts a contact
   public final void insertItem(Profile c, boolean selected, boolean online) {
	synchronized (items) {
	   int i = 0;
	   if (c.state == 0) {
		// The group goes before the first group whose avatarUrl is not lower, ignoring case.
		// Contact rows between groups are passed over.
		while (i < items.size() &&
			!(getItem(i).state == 0 &&
			getItem(i).avatarUrl.toLowerCase().compareTo(c.avatarUrl.toLowerCase()) >= 0)) {
		   i++;	// groups are sorted by name
		}
	   }
	   else if (c.state == 1) {
		// The group is found by total and its child count is bumped. With no matching group, i
		// reaches the end and the contact is appended.
		while (i < items.size()) {
		   if (getItem(i).state == 0 &&
			   getItem(i).total == c.total) {
			getItem(i).adjustDepth(0, 1); // one more child in this group
			if (!online) // collapse the group
			   getItem(i).online = false;
			i++;
			if (getItem(i - 1).depth != 1)
			{ // if depth of group == 1, then don't bother looking for contactitems to insert before
			   if (!online) // reset the flags of the children
				setChildrenFlag(0, i);
			   // Contacts are sorted by nickname, ignoring case, with group 99 rows kept after the
			   // others. Only the row where sorting stops is checked for the same index.
			   if (c.group != 99) { // not "Create Room?" or any other slot
				while (i <= items.size() - 1 &&
					getItem(i).state == 1 &&
					getItem(i).group != 99) {
				   if (getItem(i).nickname.toLowerCase().compareTo(c.nickname.toLowerCase()) < 0) {
					i++;	// if contactitem, then have it be sorted within alphabet
					continue;
				   }
				   if (getItem(i).index == c.index) { // item already existed in group, need to delete the duplicate..
					items.removeElementAt(i);
					getItem(indexOfGroup(c.total)).adjustDepth(1, 1);
				   }
				   break;
				}
			   }
			   else {
				while (i <= items.size() - 1 &&
					getItem(i).state == 1 &&
					getItem(i).group != 99) {
				   i++;	// put at end of group but before "create room?" option!
				}
				while (i <= items.size() - 1 &&
					getItem(i).state == 1) {
				   if (getItem(i).nickname.toLowerCase().compareTo(c.nickname.toLowerCase()) < 0) {
					i++;	// continue onto sorted order
					continue;
				   }
				   if (getItem(i).index == c.index) { // item already existed in group, need to delete the duplicate..
					items.removeElementAt(i);
					getItem(indexOfGroup(c.total)).adjustDepth(1, 1);
				   }
				   break;
				}
			   }
			}
			break;
		   }
		   i++;
		}
	   }
	   items.insertElementAt(c, i);
	   if (!selected) { // insert was not explicitly at cursor
		// topIndex and cursor advance past the inserted row when it lands at or before them. If
		// the cursor then lies below bottomIndex, the view scrolls one row.
		if (i <= topIndex) {
		   topIndex = nextVisibleIndex(topIndex);
		}
		if (i <= cursor) {
		   cursor = nextVisibleIndex(cursor);
		}
		updateBottom(topIndex);
		if (bottomIndex < cursor) {
		   topIndex = nextVisibleIndex(topIndex);
		   updateBottom(topIndex);
		}
	   }
	   else { // insert was explicitly at cursor
		topIndex = i;
		cursor = i;
		updateBottom(topIndex);
		needsRedraw = true;
	   }
	}
   }

    // Sets the selected item
   public final void setSelectedIndex(int i) {
	synchronized (items) {
	   topIndex = i; // could be group or contactitem, have to accept differently..
	   cursor = topIndex;
	   updateBottom(topIndex);
	   needsRedraw = true;
	   RecordStoreHelper.out.println("selected:" + cursor);
	}
   }

    //////////////////////////////////////////////////////////////////////////
   // Recomputes the bottom visible item
	private boolean updateBottom(int topIndex) {
	 synchronized (items) {
	  // For example, listHeight 100 and rowHeight 16 fit seven rows from topIndex, and listH ends
	  // at -12.
	  int listH = listHeight;
	  int i = topIndex;
	  while (listH > 0 &&
			i <= items.size() - 1) {
	   // Each visible row costs rowHeight. A group with online true and depth > 0 counts as one
	   // row, and its depth children are skipped. If those children reach the last row, the walk
	   // stops there.
	   if (getItem(i).state == 0 &&
			getItem(i).depth > 0 &&
			getItem(i).online) {
	/**** Special stuff for handling size of groups & not getting dead space from top........ */
		if (i + getItem(i).depth == items.size() - 1) {
		 listH -= rowHeight;
		 i++;
		 break;
		}
	    // If this row uses up the last of the height, its children are not skipped and bottomIndex
	    // ends on the group.
	    if (listH - rowHeight > 0)// not quite, so check for depth to skip
		 i += getItem(i).depth;
	   }
	   listH -= rowHeight;
	   i++;
	  }
	  bottomIndex = i - 1;
      if (listH > 0) {
		needsRedraw = true;
		return true; // end of list is visible
	  }
      return false;
	 }
	}
	/**
	 * Rename selected contact. When the group was expanded, its
	 * contactitems are removed and inserted again as well, to keep
	 * the order and the group count of the list correct.
	 * @param name the new name
	 */
   public final void renameSelected(String name) {
	synchronized (items) {
	   owner.selectedContact.setField(55, name);
	 int i = indexOfItem(owner.selectedContact);
	 Vector expandedGroup = new Vector();
	 if (owner.selectedContact.depth > 0) {
	  // Children are copied in order, then removed from the last one back, so each index k still
	  // points at the same row.
	  for (int k=i+1;k<=i+owner.selectedContact.depth;k++)
	   expandedGroup.addElement(getItem(k));
	  for (int k=i+owner.selectedContact.depth;k>i;k--)
	   removeItem(getItem(k));
	 }
	 removeItem(owner.selectedContact);
	 // The group is reinserted as selected so the view follows it. Its children are reinserted
	 // with the group's online value.
	 insertItem(owner.selectedContact, true, owner.selectedContact.online);
	 for (int k=0;k<expandedGroup.size();k++)
	  insertItem((Profile)expandedGroup.elementAt(k),true,owner.selectedContact.online);
	 setSelectedIndex(indexOfItem(owner.selectedContact));
	}
   }

   // Update contact IM icons; a value of -1 leaves that icon unchanged
   public final void updateContactIcons(int index, int mig33Icon, int msnIcon, int yahooIcon, int aimIcon) {
	synchronized (items) {
	 int i = 0;
	 while (i < items.size()) {
	  if (getItem(i).state == 1 &&
		  getItem(i).index == index) {
		boolean selected = false;
		Profile c = getItem(i);
		if (mig33Icon != -1)
		 c.setField(58, String.valueOf(mig33Icon));
		if (msnIcon != -1)
		 c.setField(60, String.valueOf(msnIcon));
		if (yahooIcon != -1)
		 c.setField(76, String.valueOf(yahooIcon));
		if (aimIcon != -1)
		 c.setField(78, String.valueOf(aimIcon));
		// This picks the first network in the order email, city, country, status whose value is
		// not 99. It falls back to the first one that is set, and to 99 when none is. paint uses
		// the same order for imType.
		byte newGroup = 99;
		// Still need to determine which icon to use...
		if (c.email != null &&
			c.gender != 99)
		 newGroup = c.gender;
		else if (c.city != null &&
				c.age != 99)
		 newGroup = c.age;
		else if (c.country != null &&
				 c.privacy != 99)
		 newGroup = c.privacy;
		else if (c.status != null &&
				 c.level != 99)
		 newGroup = c.level;
		else if (c.email != null)
		 newGroup = c.gender; // in case was 99
		else if (c.city != null)
	     newGroup = c.age;
		else if (c.country != null)
		 newGroup = c.privacy;
		else if (c.status != null)
		 newGroup = c.level;
		owner.scrollContacts(index,newGroup);
		c.setField(69, String.valueOf(newGroup));
		if (i == cursor)
		 selected = true;
		// The row is reinserted when the contact has email or description, a group other than 99,
		// none of city, country and status, or offline contacts are shown. Otherwise it is only
		// removed. Only the first matching row is handled.
		if (c.description != null ||
		 c.email != null ||
		 newGroup != 99 ||
		 (c.city == null &&
		  c.country == null &&
		  c.status == null) ||
		 ChatCanvas.showOfflineContacts) {
		 removeItem(getItem(i));
		 insertItem(c, selected, c.flags == 1);
		}
		else
		 removeItem(getItem(i));
		break;
	   }
	  i++;
	 }
	}
   }

   // Removes all items from the tree
   public static void clearItems() {
	  synchronized (items) {
	   items.removeAllElements();
	   items.addElement(new Profile());
	  }
   }

   // set the flags for the children of groups...
   private static void setChildrenFlag(int i,int index) {
	 synchronized (items) {
	   // Rows are written from index only while they are contact rows. The loop stops at
	   // the first non-contact row or at the end of the list.
	   while (index <= items.size() -1 &&
				getItem(index).state == 1) {
		getItem(index).setField(70,String.valueOf(i));
		index++;
	   }
	 }
   }

   // Resets one IM network's icon on its contacts and rebuilds their rows
    public final void refreshIcons(int settings) {
	synchronized (items) {
	   Vector contacts = new Vector();
	   int i;
	   for (i = 0; i < items.size(); i++) {
		if (getItem(i).state == 1 &&
			(((settings == 1 &&
			getItem(i).city != null) ||
			(settings == 2 &&
			getItem(i).country != null)) ||
			(settings == 3 &&
			getItem(i).status != null))) {
		   contacts.addElement(getItem(i));
		}
	   }
	   boolean cantDelete = false;
	   int network = 0;
	   for (i = 0; i < contacts.size(); i++) {
		Profile c = (Profile)contacts.elementAt(i);
		cantDelete = false;
		// cantDelete is true when the contact has neither of the other two of city, country and
		// status. Such a contact is kept only if it has email or description.
		if (settings == 1) {
		   network = 60;
		   if (c.status == null &&
			   c.country == null)
			cantDelete = true;
		}
		else if (settings == 2) {
		   network = 76;
		   if (c.status == null &&
			   c.city == null)
			cantDelete = true;
		}
		else if (settings == 3) {
		   network = 78;
		   if (c.country == null &&
			   c.city == null)
			cantDelete = true;
		}
		c.setField(network, "99"); // set to defaults
		if (c.email != null ||
			c.description != null ||
			!cantDelete) {
		// not going to delete, so refresh corresponding group
		 removeItem(c);
		 // Field 69 is reset to 99 and then taken from the first set network in the order email,
		 // city, country, status. Each later one applies only while c.group is still 99.
		 c.setField(69, "99");
		 if (c.email != null)
		  c.setField(69, String.valueOf(c.gender));
		 if (c.city != null &&
			 c.group == 99)
		  c.setField(69, String.valueOf(c.age));
		 if (c.country != null &&
			 c.group == 99)
		  c.setField(69, String.valueOf(c.privacy));
		 if (c.status != null &&
			 c.group == 99)
		  c.setField(69, String.valueOf(c.level));
		 insertItem(c, false, c.flags == 1);	// add back to tree
		}
		else
		 removeItem(c);
	   }
	   // Every reinsert moved the cursor, so the view restarts at the top.
	   cursor = 0;
	   topIndex = 0;
	   updateBottom(0);
	}
   }
    // Returns the row of the contact with the given index.
   public static int indexOfContact(int index) {
	synchronized (items) {
	   int i = 0;
	   while (i < items.size()) {
		if (getItem(i).state == 1 &&
			getItem(i).index == index)
		   return i;
		i++;
	   }
	   return -1; // couldn't find contacts
	}
   }

   // returns index of group
    public static int indexOfGroup(int total) {
	synchronized (items) {
  	   int i = 0;
  	   while (i < items.size()) {
  		if (getItem(i).state == 0 &&
  			getItem(i).total == total)
  		   return i;
  		i++;
  	   }
  	   return -1; // couldn't find group
	}
   }

   // Returns the index of the node that corresponds to the given Object.
   private static int indexOfItem(Profile c) {
	// Groups are matched by total, and a contact is searched for only in the run of contact rows
	// right after its group. This returns -1 when the group exists but the contact is not in that
	// run, and items.size() when no group matches, including for state 3 rows.
	synchronized (items) {
	   int i = 0;
	   while (i < items.size()) {
	    if (getItem(i).state == 0) {
		 if (c.state == 1) {
		  if (getItem(i).total == c.total) {
		   i++;
		   while (i < items.size() &&
				  getItem(i).state == 1) {
			if (getItem(i).index == c.index)
			 return i;
		    i++;
		   }
		   return -1; // contact not found in its group
		  }
		 }
		 else if (c.state == 0) {
		  if (getItem(i).total == c.total)
		   return i;
		 }
	    }
	    i++;
	   }
	   return i;
	}
   }

    // Returns the index of the selected object.
   public static int getCursor() {
	return cursor;
   }
    // Returns a Vector of groups (Contact objects).
    public static Vector getGroups() {
	synchronized (items) {
	   Vector v = new Vector();
	   for (int i = 1; i < items.size(); i++) {
		if (getItem(i).state == 0)
		   v.addElement(getItem(i));
	   }
	   return v;
	}
    }

    //////////////////////////////////////////////////////////////////////////
   // Returns the Contact at the given index.
   public static Profile getItem(int index) {
	// This takes no lock itself. Multi-step callers hold the items lock.
	return (Profile)items.elementAt(index);
   }

    // Toggles the expanded state
   public final void setExpanded(boolean expanded, int i) {
	synchronized (items) {
	   // This reads the cursor row but writes flags from i + 1, so callers pass i equal to the
	   // cursor. A group whose online is true has its children's flags set to 1, and navigation
	   // and painting skip those rows.
	   getItem(cursor).online = expanded;
	   setChildrenFlag(expanded?1:0,i+1);
	   updateBottom(topIndex);
	}
   }

   // Paints the tree
   public final void paint(Graphics g) {
	synchronized (items) {
	   int mode = 0;
	   int x = padding;
	   int y = ChatCanvas.contentTop + padding + 2; // for chatrooms & contactlist, add 2 to account for top "arrow"

	   // background image in the middle of the list
	   g.drawImage(ChatCanvas.getStatusIcon(40), x + listWidth / 2, y + listHeight / 2, 3);

	   // A pending redraw request always paints from the top.
	   if (needsRedraw) {
		needsRedraw = false;
	   }
	   else if (topIndex != bottomIndex) {
		// With the cursor on bottomIndex, the rows from topIndex are measured. If they do not fit
		// in listHeight, the list is drawn upward from bottomIndex (mode 1) so the cursor row is
		// shown in full.
		if (cursor == bottomIndex) {
		   int downH = listHeight;
		   int i = topIndex;
		   while (downH > 0 &&
				  i <= bottomIndex) {
			if (getItem(i).state == 0 &&
				getItem(i).depth > 0 &&
				getItem(i).online) {
			   i += getItem(i).depth; // skip over contacts
			}
			downH -= rowHeight;
			i++;
		   }
		   mode = (downH > 0 ? 0 : 1);
		}
		else if (cursor != topIndex) {
		   mode = (scrollDirection == 0 ? 0 : 1);	// keep scrolling the same as the last mode by default
		}
	   }
	   scrollDirection = mode;	// used next painting

		// Mode 1 starts at the bottom edge and works upward. Mode 0 starts at topIndex and works
		// downward.
		int h = (mode == 0 ? 0 : listHeight - padding - 2);
		int i = (mode == 0 ? topIndex : bottomIndex);
	   if (mode == 0) {
		while (h < listHeight &&
			i <= items.size() - 1) {
		   if (getItem(i).state == 0) {
			drawGroup(x, y + h, i == cursor, getItem(i).avatarUrl, getItem(i).online, g);
			if (getItem(i).depth > 0 &&
				getItem(i).online) {
			   i += getItem(i).depth;
			}
		   }
		   else if (getItem(i).state == 1) {
			String imType = "mig33";
			if (getItem(i).email != null &&
				getItem(i).gender != 99)
				imType = "mig33";
			else if (getItem(i).city != null &&
				getItem(i).age != 99)
				imType = "MSN";
			else if (getItem(i).country != null &&
				getItem(i).privacy != 99)
				imType = "Yahoo!";
			else if (getItem(i).status != null &&
				getItem(i).level != 99)
				imType = "AIM";
			else if (getItem(i).email != null)
			 imType = "mig33";
			else if (getItem(i).city != null)
			 imType = "MSN";
			else if (getItem(i).country != null)
			 imType = "Yahoo!";
			else if (getItem(i).status != null)
			 imType = "AIM";
			drawContact(x, y + h, i == cursor, getItem(i).nickname, getItem(i).group, g, imType);
		   }
		   else if (getItem(i).state == 3) {
			drawGroup(x, y + h, i == cursor, null, false, g);
		   }
		   h += rowHeight;
		   i++;
		}
		if (h > listHeight) { // there are more contactitems appearing after list max render window
		 ChatCanvas.drawArrowRight(g, x + listWidth - 10, y + listHeight - 8);	// if yes, then draw arrow at bottom of list
		}
		if (topIndex != 0) { // there are more contactitems above current top
		 ChatCanvas.drawArrowLeft(g, x + listWidth - 6, y + 2);
		}
	   }

	   // <editor-fold defaultstate="collapsed" desc="mode = 1">
	   else {
		while (h > 0 && i >= 0) {
		   // Drawing upward skips hidden contacts by their flags, not by the group's depth.
		   if (getItem(i).state == 0) {
			drawGroup(x, y + h - rowHeight, i == cursor, getItem(i).avatarUrl, getItem(i).online, g);
			h -= rowHeight;
		   }
		   else if (getItem(i).state == 1) {
			if (getItem(i).flags == 0) {
			 String imType = "mig33";
			 if (getItem(i).email != null &&
				 getItem(i).gender != 99)
				 imType = "mig33";
			 else if (getItem(i).city != null &&
				 getItem(i).age != 99)
				 imType = "MSN";
			 else if (getItem(i).country != null &&
				 getItem(i).privacy != 99)
				 imType = "Yahoo!";
			 else if (getItem(i).status != null &&
				 getItem(i).level != 99)
				 imType = "AIM";
			 else if (getItem(i).email != null)
			  imType = "mig33";
			 else if (getItem(i).city != null)
			  imType = "MSN";
			 else if (getItem(i).country != null)
			  imType = "Yahoo!";
			 else if (getItem(i).status != null)
			  imType = "AIM";
			 drawContact(x, y + h - rowHeight, i == cursor, getItem(i).nickname, getItem(i).group, g, imType);
			 h -= rowHeight;
			}
		   }
		   else if (getItem(i).state == 3) {
			drawGroup(x, y + h - rowHeight, i == cursor, null, false, g);
			h -= rowHeight;
		   }
		   i--;
		}
		if (h < 0) { // there are more contactitems appearing above top of render window
		 ChatCanvas.drawArrowLeft(g, x + listWidth - 6, y + 2);	// if yes, then draw arrow at top of list
		}
		if (bottomIndex + 1 <= items.size() - 1 &&
			(getItem(bottomIndex + 1).state == 0 ||
			getItem(bottomIndex).state == 1 ||
			!getItem(bottomIndex).online ||
			getItem(bottomIndex).depth + bottomIndex != items.size() - 1))
		 ChatCanvas.drawArrowRight(g, x + listWidth - 10, y + listHeight - 8);
	   } // </editor-fold>
	}
   }

   // <editor-fold defaultstate="collapsed" desc="drawGroup()">
   private static void drawGroup(int x, int y, boolean selected, String url, boolean expanded, Graphics g) {
	   g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
	   int fh = ChatCanvas.measureFontHeight(g);
	   // A null url draws the "Chat Rooms" row. For a named group with listWidth 172, the text
	   // gets 172 - 6 - 12 - 10 = 144.
	   int w = listWidth - gap * 2 - iconWidth - (url != null ? 10 : 4);	// Should never be more than max width of list
	   String txt = (url != null ? url : "Chat Rooms");
	   txt = ChatCanvas.truncateText(txt, w, g);
	   if (selected) {
			  g.setColor(242, 245, 251);
			  g.fillRect(x + gap * 2 + iconWidth, y + 1, g.getFont().stringWidth(txt) + 3, rowHeight - 2);
			  g.setColor(51, 85, 153);
			  g.drawRect(x + gap * 2 + iconWidth, y + 1, g.getFont().stringWidth(txt) + 3, rowHeight - 2);
	   }
	   if (url != null) {
			  g.setColor(51, 85, 153);
			  g.drawString(txt, x + gap * 2 + iconWidth + 2, y + rowHeight / 2 - fh / 2, Graphics.LEFT | Graphics.TOP);
			  g.drawImage(ChatCanvas.getStatusIcon((expanded ? 6 : 5)), x + gap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
	   else {
			  g.setColor(0, 0, 0);
			  g.drawString(txt, x + gap * 2 + iconWidth + 2, y + rowHeight / 2 - fh / 2, Graphics.LEFT | Graphics.TOP);
			  g.drawImage(ChatCanvas.getStatusIcon(0), x + gap, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
   } // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="drawContact()">
   private static void drawContact(int x, int y, boolean selected, String nick, int group, Graphics g, String imType) {
	   g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
	   int w = listWidth - iconWidth - 3 * smallGap - 10;
	   nick = ChatCanvas.truncateText(nick, w, g);
	   if (selected) {
			  g.setColor(242, 245, 251);
			  g.fillRect(x + 3 * smallGap + iconWidth, y + 1, g.getFont().stringWidth(nick) + 3, rowHeight - 2);
			  g.setColor(51, 85, 153);
			  g.drawRect(x + 3 * smallGap + iconWidth, y + 1, g.getFont().stringWidth(nick) + 3, rowHeight - 2);
	   }
	   // The icon depends on the group (1, 4, 3 or 99) and the network. Any other group draws no
	   // icon.
	   if (group == 1) {
			  g.drawImage(ChatCanvas.getStatusIcon((imType.equals("mig33") ? 10 : (imType.equals("MSN") ? 15 : (imType.equals("Yahoo!") ? 30 : 35)))),
							x + smallGap * 2, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
	   else if (group == 4) {
			  g.drawImage(ChatCanvas.getStatusIcon((imType.equals("mig33") ? 11 : (imType.equals("MSN") ? 16 : (imType.equals("Yahoo!") ? 31 : 36)))),
							x + smallGap * 2, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
	   else if (group == 3) {
			  g.drawImage(ChatCanvas.getStatusIcon((imType.equals("mig33") ? 12 : (imType.equals("MSN") ? 17 : (imType.equals("Yahoo!") ? 32 : 37)))),
							x + smallGap * 2, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
	   else if (group == 99) {
			  g.drawImage(ChatCanvas.getStatusIcon((imType.equals("mig33") ? 14 : (imType.equals("MSN") ? 19 : (imType.equals("Yahoo!") ? 34 : 39)))),
							x + smallGap * 2, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
	   }
	   g.setColor(0, 0, 0);
	   g.drawString(nick, x + 3 * smallGap + iconWidth + 2, y + rowHeight / 2 - ChatCanvas.measureFontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
   } // </editor-fold>

   public static void cleanup() {
      rowHeight = topIndex = scrollDirection = cursor = 0;
      padding = 2;
      gap = 3;
      smallGap = 4;
      iconWidth = 12;
      needsRedraw = false;
      items = null;
      // kept: listHeight, listWidth (read from the screen once)
   }
}
