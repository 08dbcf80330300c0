/*
 * Keeps a contact list as one shared Vector of UserInfo rows, where each group row (state 0) is
 * followed by its member rows (state 1), and paints a scrolling window over it. insertItem and
 * removeItem put rows in order and then shift topIndex and focusIndex, after which fitViewFrom
 * recomputes bottomIndex as the last row that fits in visibleHeight. The navigation methods move
 * the focus and the window through skipGroupForward and skipGroupBack, which pass over members
 * with flags 1, while layout and downward painting jump over the counter members of any group
 * whose online flag is true. paint draws downward from topIndex or upward from bottomIndex, with
 * arrows when rows lie beyond either edge. The list, focus, top index, metrics and redraw flag are
 * static and so shared by all instances; apart from getItem and the constructor, every method that
 * reads the list locks it, and nested calls re-enter that monitor.
 */
package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import debug.DebugConsole;

/**
 * The constructor has to run before any other use, because it creates the list that the static
 * methods lock. After cleanup that list is null, so synchronized(items) throws a
 * NullPointerException. A second instance replaces the shared list and resets the focus.
 */
public final class ContactTree
{
	// paint modes: rows laid out from the top index downwards, or from the bottom index upwards
	private static final int DOWN = 0;
	private static final int UP = 1;
	
	private ChatCanvas host;
	
	/**
	 * Rows in display order; index 0 starts as the blank UserInfo added by the constructor and
	 * clear, which getGroups skips.
	 */
	private static Vector items;
	private static int focusIndex;
	
	/**
	 * Last row of the visible window, written by fitViewFrom and the paging methods; unlike the
	 * other indices it belongs to the instance.
	 */
	public int bottomIndex;
	private static int topIndex;
	/**
	 * Mode of the previous paint, kept so that a focus strictly inside the window does not flip
	 * the layout direction.
	 */
	private static int scrollDirection;
	
	private static int rowHeight;
	
	private static int padding = 2;
	
	private static int indentWidth = 12;
	
	private static int iconGap = 3;
	
	/**
	 * Read once when the class is initialised, so later changes to the canvas size are not picked
	 * up.
	 */
	private static int visibleHeight = ChatCanvas.contentHeight - 2*padding;
	private static int visibleWidth = ChatCanvas.screenWidth - 2*padding;
	
	private static int iconSpacing = 4;
	
	private static boolean needsRedraw;
	
	public ContactTree(ChatCanvas host)
	{
		bottomIndex = 0;
		
		this.host = host;
		
		items = new Vector();
		
		focusIndex = 0;
		
		// Font height plus 6, but never under indentWidth + 1: a 12-pixel font gives 18, while a
		// 5-pixel font gives 11, which is raised to 13.
		if((rowHeight = this.host.fontHeight + 6) < (indentWidth + 1))
			rowHeight = indentWidth + 1;
		
		items.addElement(new UserInfo());
	}
	
	public static void setNeedsRedraw(boolean b)
	{
		needsRedraw = b;
	}
	
	/**
	 * Moves the focus to the last visible row and finds topIndex by counting rows back from it. If
	 * the last row is a member with flags 1, it first walks back past every state 1 row above it.
	 */
	public final void scrollToBottom()
	{
		synchronized(items)
		{
			int index = items.size() - 1;
			
			if(getItem(index).state == 1 && getItem(index).flags == 1)
				while(getItem(--index).state == 1);

			bottomIndex = index;
			focusIndex = index;
			
			int spaceLeft = visibleHeight;
			
			// The loop runs while spaceLeft is still >= 0, so it counts one row more than fits:
			// with visibleHeight 100, rowHeight 20 and plain rows 0..9, index ends at 3 and
			// topIndex becomes 4.
			while(spaceLeft >= 0 && index >= 0)
			{
				// hidden members of a collapsed group are skipped
				if(getItem(index).state == 1 && getItem(index).flags == 1)
				{
					while(getItem(--index).state == 1);
				}
				
				spaceLeft -= rowHeight;
				index--;
			}
			
			topIndex = index + 1;
		}
	}
	
	/**
	 * Pages down. If the focus is not yet on bottomIndex it only moves there; otherwise the old
	 * bottom becomes the new top and rows are counted forward, jumping the members of online
	 * groups.
	 */
	public final void focusNext()
	{
		synchronized(items)
		{
			int index;
			
			if(bottomIndex != focusIndex)
			{
				focusIndex = index = bottomIndex;
			}
			else
			{
				topIndex = bottomIndex;
				index = topIndex;
				
				int spaceUsed = 0;
				
				while(spaceUsed < visibleHeight && index <= items.size()-1)
				{
					if(getItem(index).state == 0 && getItem(index).online == true)
					{
						index += getItem(index).counter;
					}
					
					spaceUsed += rowHeight;
					index++;
				}
				
				// Running out of rows before the view is full means this is the last page, so
				// scrollToBottom takes over; otherwise the last counted row becomes both focus and
				// bottom.
				if(spaceUsed < visibleHeight)
					scrollToBottom();
				else
					focusIndex = bottomIndex = index - 1;
			}
		}
	} 
	
	public final void scrollToTop()
	{
		synchronized(items)
		{
			topIndex = 0;
			focusIndex = 0;
			
			fitViewFrom(topIndex);
		}
	}
	
	/**
	 * Pages up, mirroring focusNext: the first call moves the focus to topIndex; the next makes
	 * the old top the new bottom and counts backward.
	 */
	public final void focusPrevious()
	{
		synchronized(items)
		{
			int index;
			
			if(focusIndex != topIndex)
			{
				index = topIndex;
				
				focusIndex = index;
			}
			else
			{
				bottomIndex = index = topIndex;
				
				int spaceLeft = visibleHeight;
				
				while(spaceLeft >= 0 && index >= 0)
				{
					// hidden members of a collapsed group take no space
					if(!(getItem(index).state == 1 && getItem(index).flags == 1))
						spaceLeft -= rowHeight;

					index--;
				}
				
				// Space still left at row 0 means the start was reached, so the first page is
				// shown; otherwise the row after the one that overflowed becomes focus and top.
				if(spaceLeft >= 0)
					scrollToTop();
				else
					focusIndex = topIndex = index + 1;
			}
		}
	}
	
	/**
	 * Moves the focus down one visible row. When the focus is already at the bottom, the window
	 * first scrolls one row, or wraps to the top if nothing follows bottomIndex.
	 */
	public final void adjustFocusDown() 
	{
		synchronized(items)
		{
			if(focusIndex >= bottomIndex)
			{
				// skipGroupForward returns its argument unchanged exactly when no visible row
				// follows it, which makes this the wrap test.
				if(skipGroupForward(bottomIndex) == bottomIndex)
				{
					scrollToTop();
					return;
				}
				
				topIndex = skipGroupForward(topIndex);
			}
			
			focusIndex = skipGroupForward(focusIndex);
			
			fitViewFrom(topIndex);
		}
	}
	
	/**
	 * Moves the focus up one visible row, dragging topIndex along when the focus is on the top
	 * row; from row 0 it wraps to the end.
	 */
	public final void adjustFocusUp()
	{
		synchronized(items)
		{
			// The guard also keeps skipGroupBack from reading row -1.
			if(focusIndex > 0)
			{
				if(focusIndex == topIndex)
				{
					focusIndex = skipGroupBack(topIndex);
					
					topIndex = skipGroupBack(topIndex);
					
					needsRedraw = true;
				}
				else
				{
					focusIndex = skipGroupBack(focusIndex);
				}
				
				fitViewFrom(topIndex);
			}
			else
			{
				scrollToBottom();
				return;
			}
		}
	}
	
	/**
	 * Returns the row above index, passing upward over any run of members with flags 1. With a
	 * group at 1, flagged members at 2 and 3 and a group at 4, skipGroupBack(4) walks to 2 and
	 * returns 1.
	 */
	private static int skipGroupBack(int index)
	{
		synchronized(items)
		{			
			if(index > items.size() - 1)
				return index - 1;
			else
			{
				if(getItem(index - 1).state == 1)
				{
					while(getItem(index - 1).state == 1 && getItem(index - 1).flags == 1)
						index--;
				}
				else
				{
					// A state 3 row not preceded by a member returns its own index, so the focus
					// does not move up from it.
					if(getItem(index).state == 3)
						return index;
				}
			}
			
			return index - 1;
		}
	}
	
	/**
	 * Returns the next visible row after index, passing over the flagged members that follow it.
	 * With the rows above, skipGroupForward(1) returns 4. If the skipped run reaches the end, or
	 * index is already the last row, index itself comes back.
	 */
	private static int skipGroupForward(int index)
	{
		synchronized(items)
		{
			if(index + 1 <= items.size() - 1)
			{
				final int start = index;
				
				if(getItem(index + 1).state == 1)
					while((index + 1 <= items.size() - 1) && (getItem(index + 1).state == 1 && getItem(index + 1).flags == 1))
						index++;

				return index + 1 > items.size() - 1 ? start : index + 1;
			}
		}
		
		return index;
	}
	
	/**
	 * An index at or past the last row is stepped upward through skipGroupBack, so after a removal
	 * the focus does not point beyond the list.
	 */
	private int clampIndex(int index)
	{
		synchronized(items)
		{
			if(index >= items.size() - 1)
				return skipGroupBack(index);
			
			return index;
		}
	}
	
	public final boolean removeItem(UserInfo item)
	{
		synchronized(items)
		{
			int index;
			
			// A member whose header is missing was appended at the end, so it is found by index.
			if((index = indexOfItem(item)) == -1 && item.state == 1 && indexOfGroup(item.total) == -1)
				index = indexOfBuddy(item.index);
			
			// indexOfItem looks for a member only under its own header, so the search of the whole
			// list by buddy index runs only when that header is absent.
			if(index != -1)
			{
				if(item.state == 1 && indexOfGroup(item.total) != -1)
				{
					// Counterpart of the group.step(0, 1) that insertItem does when a member is
					// added. The group row is looked up by the member's total.
					getItem(indexOfGroup(item.total)).step(1, 1);		
				}
				
				items.removeElementAt(index);
				
				// A removal above topIndex or focusIndex shifts those rows up by one, so each
				// index steps back to stay on its row; so does removing the last row when it was
				// at topIndex.
				if(index < topIndex || (index == topIndex && index == items.size()))
					topIndex = skipGroupBack(topIndex);
				
				if(index < focusIndex || (index == topIndex && index == items.size()))
					focusIndex = skipGroupBack(focusIndex);
				
				focusIndex = clampIndex(focusIndex);
				
				fitViewFrom(topIndex);
				
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Inserts item at its sorted place: a group before the first group whose lower-cased country
	 * is not smaller, a member into the group with the same total, and any other state at position
	 * 0. isNewGroup true moves top and focus onto the new row.
	 */
	public final void insertItem(UserInfo item, boolean isNewGroup, boolean expand)
	{
		synchronized(items)
		{
			int index = 0;
			
			if(item.state == 0)
			{
				// groups are kept sorted by name
				while(index < items.size())
				{
					if(getItem(index).state == 0)
					{
						// The empty branch keeps scanning past groups that sort earlier; non-group
						// rows are stepped over, so a new group lands after the previous group's
						// members, or at the end.
						if(getItem(index).country.toLowerCase().compareTo(item.country.toLowerCase()) < 0)
						{
							
						}
						else
							break;
					}

					index++;
				}
			}
			else if(item.state == 1)
			{
				while(index < items.size())
				{
					if(getItem(index).state == 0 && getItem(index).total == item.total)
					{
						UserInfo group;
						group = getItem(index);
						group.step(0, 1);
						
						if(expand == false)
							group.online = false;
						
						// counter is read right after the header's step call; a value of 1 puts
						// the member directly under the header.
						if(getItem(index).counter == 1)
						{
							index++;
							break;
						}
						
						index++;
						
						// Inserting with expand false also clears the header's online flag and
						// writes status 0 to every member already below it.
						if(expand == false)
							markGroupStatus(0, index);
						
						if(item.mode != 99)
						{
							while(index <= items.size() - 1
									&& getItem(index).state == 1
									&& getItem(index).mode != 99)
							{
								if(getItem(index).name.toLowerCase().compareTo(item.name.toLowerCase()) < 0)
								{
									index++;
									continue;
								}
								
								// Only the row where the scan stops is compared with the new
								// member's index; a match there is dropped and the header stepped
								// back, so re-inserting a contact under the same name leaves no
								// duplicate.
								if(getItem(index).index == item.index)
								{
									items.removeElementAt(index);
									group.step(1, 1);
								}
								
								break;
							}
							
							break;
						}
						else
						{
							// members with mode 99 are placed after all the others
							while(index <= items.size() - 1
									&& getItem(index).state == 1
									&& getItem(index).mode != 99)
							{
								index++;
							}
							
							while(index <= items.size() - 1 && getItem(index).state == 1)
							{
								if(getItem(index).name.toLowerCase().compareTo(item.name.toLowerCase()) < 0)
								{
									index++;
									continue;
								}
								
								if(getItem(index).index == item.index)
								{
									items.removeElementAt(index);
									group.step(1, 1);
								}
								
								break;
							}

							break;
						}
					}

					index++;
				}
			}
			
			// When no header has the member's total, the scan ends at items.size() and the member
			// is appended at the end.
			items.insertElementAt(item, index);
			
			if(isNewGroup == false)
			{
				// An insertion at or above topIndex or focusIndex pushes those rows down, so each
				// moves on to the next visible row.
				if(index <= topIndex)
					topIndex = skipGroupForward(topIndex);
				
				if(index <= focusIndex)
					focusIndex = skipGroupForward(focusIndex);
				
				fitViewFrom(topIndex);
				
				// If refitting left the focus below bottomIndex, the window scrolls one more row
				// so the focus stays visible.
				if(bottomIndex < focusIndex)
				{
					topIndex = skipGroupForward(topIndex);
					
					fitViewFrom(topIndex);
				}
			}
			else
			{
				topIndex = focusIndex = index;
				
				fitViewFrom(topIndex);
				
				needsRedraw = true;
			}
		}
	}
	
	public final void selectIndex(int index)
	{
		synchronized(items)
		{
			topIndex = index;
			focusIndex = index;
			
			fitViewFrom(topIndex);
			
			needsRedraw = true;
			
			DebugConsole.out.println("selected:" + focusIndex);
		}
	}

	/**
	 * Sets bottomIndex to the last row that fits when laying out from index, and returns true,
	 * also setting needsRedraw, when the list ends before the height is used. With visibleHeight
	 * 100 and rowHeight 20, starting at plain row 3, rows 3..7 fill it and bottomIndex becomes 7.
	 */
	private boolean fitViewFrom(int index) 
	{
		synchronized(items)
		{
			int spaceLeft = visibleHeight;
			
			while(spaceLeft > 0 && index <= items.size() - 1)
			{
				if(getItem(index).state == 0
						&& getItem(index).counter > 0 
						&& getItem(index).online)
				{
					// Two cases stop on the header rather than on its last member: when its
					// members reach the end of the list, and when the header is the last row that
					// fits.
					if(index + getItem(index).counter == items.size() - 1)
					{
						spaceLeft -= rowHeight;
						index++;
						break;
					}
					else if(!(spaceLeft - rowHeight > 0))
					{
						index++;
						spaceLeft -= rowHeight;
						continue;
					}
					
					index += getItem(index).counter;
				}
				
				spaceLeft -= rowHeight;
				index++;
			}
			
			index--;
			
			bottomIndex = index;
			
			if(spaceLeft > 0)
			{
				needsRedraw = true;
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Writes the new name to field 55 of the selected group, then takes the group and its counter
	 * members out and inserts them again, so the group moves to its new sorted place with its
	 * members; the view ends on the group.
	 */
	public final void updateGroupName(String name)
	{
		synchronized(items)
		{
			host.selectedGroup.setField(55, name);
			int id = indexOfItem(host.selectedGroup);
		
			// This local list shadows the static one; the lock above was already taken on the
			// static list, and getItem still reads that list.
			Vector items = new Vector();
			
			if(host.selectedGroup.counter > 0)
			{
				for(int i = id + 1; i <= id + host.selectedGroup.counter; i++)
					items.addElement(getItem(i));
				
				// Removing from the last member upward keeps the indices of the rows still to be
				// removed.
				for(int i = id + host.selectedGroup.counter; i > id; i--)
					removeItem(getItem(i));
			}
		
			removeItem(host.selectedGroup);
			insertItem(host.selectedGroup, true, host.selectedGroup.online);
			
			for(int i = 0; i < items.size(); i++)
				insertItem((UserInfo) items.elementAt(i), true, host.selectedGroup.online);
			
			selectIndex(indexOfItem(host.selectedGroup));
		}
	}
	
	/**
	 * Writes each status argument that is not -1 to the member whose index is itemIndex, picks its
	 * display mode, and moves it to the place that mode sorts to.
	 */
	public final void updateItemStatus(int itemIndex, int mig33Status, int msnStatus, int yahooStatus, int aimStatus)
	{
		synchronized(items)
		{
			for(int i = 0; i < items.size(); i++)
			{
				if(getItem(i).state == 1 && getItem(i).index == itemIndex)
				{
					UserInfo item = getItem(i);
					
					if(mig33Status != -1) item.setField(58, mig33Status + "");
					
					if(msnStatus != -1) item.setField(60, msnStatus + "");
					
					if(yahooStatus != -1) item.setField(76, yahooStatus + "");
					
					if(aimStatus != -1) item.setField(78, aimStatus + "");
					
					// prefer the first service with a known state, else the first service present
					byte mode = 99;
					
					// Example: address null and nickname set with level 1 gives mode 1; when every
					// service present has status 99, mode stays 99.
					if(item.address != null && item.type != 99)
					{
						mode = item.type;
					}
					else if(item.nickname != null && item.level != 99)
					{
						mode = item.level;
					}
					else if(item.status != null && item.rank != 99)
					{
						mode = item.rank;
					}
					else if(item.avatar != null && item.group != 99)
					{
						mode = item.group;
					}
					else
					{
						if(item.address != null)
						{
							mode = item.type;
						}
						else if(item.nickname != null)
						{
							mode = item.level;
						}
						else if(item.status != null)
						{
							mode = item.rank;
						}
						else if(item.avatar != null)
						{
							mode = item.group;
						}
					}
					
					host.scrollContacts(itemIndex, mode);
					item.setField(69, mode + "");
					
					boolean isFocused = false;
					
					// The focus flag becomes insertItem's isNewGroup, so a focused contact keeps
					// the focus at its new position; the expand argument comes from flags == 1.
					if(i == focusIndex)
						isFocused = true;
					
					// A contact with neither value nor address, mode 99, and at least one other
					// service is put back only while showOfflineContacts is set.
					if(item.value == null && item.address == null && mode == 99
							&& (item.nickname != null || item.status != null || item.avatar != null))
					{					
						if(ChatCanvas.showOfflineContacts == false)
							removeItem(getItem(i));
						else
						{	
							removeItem(getItem(i));
							insertItem(item, isFocused, item.flags == 1);
						}
					}
					else
					{			
						removeItem(getItem(i));
						insertItem(item, isFocused, item.flags == 1);
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Resets the list to the single blank row; topIndex, focusIndex and bottomIndex keep their old
	 * values.
	 */
	public static void clear()
	{
		synchronized(items)
		{
			items.removeAllElements();
			items.addElement(new UserInfo());
		}
	}
	
	/**
	 * Writes status to field 70 of the row at index and of each state 1 row right after it; the
	 * do-while writes the first row even when it is not a member, so index has to be a valid row.
	 */
	private static void markGroupStatus(int status, int index)
	{
		synchronized(items)
		{
			int count = index;
	
			do
			{
				getItem(count).setField(70, status + "");
				count++;
			}
			while(count <= items.size() - 1 && getItem(count).state == 1);
		}
	}
	
	/**
	 * Drops one service from every contact that has it: codes 1, 2 and 3 pick the nickname, status
	 * and avatar entries and write "99" to fields 60, 76 and 78, the fields updateItemStatus uses
	 * for its msn, yahoo and aim arguments. Other codes match no contact.
	 */
	public final void refreshByService(int serviceCode) 
	{
		synchronized(items)
		{
			Vector items = new Vector();
	
			for(int i = 0; i < ContactTree.items.size(); i++)
			{
				// Matches are gathered first because the loop below removes and reinserts rows,
				// which would shift indices during a direct walk.
				if(getItem(i).state == 1)
					if((serviceCode == 1 && getItem(i).nickname != null)
					|| (serviceCode == 2 && getItem(i).status != null)
					|| (serviceCode == 3 && getItem(i).avatar != null))
						items.addElement(getItem(i));
			}
	
			UserInfo item;
	
			boolean servicesLeft = false;
			
			int field = 0;
	
			for(int i = 0; i < items.size(); i++)
			{
				item = (UserInfo) items.elementAt(i);
				
				servicesLeft = false;
	
				if(serviceCode == 1)
				{
					field = 60;
					
					if(item.avatar == null && item.status == null)
						servicesLeft = true;
				}
				else if(serviceCode == 2)
				{
					field = 76;
					
					if(item.avatar == null && item.nickname == null)
						servicesLeft = true;
				}
				else
				{
					if(serviceCode == 3)
					{
						field = 78;
						
						if(item.status == null && item.nickname == null)
							servicesLeft = true;
					}
				}
			
				item.setField(field, "99");
	
				// A contact with no address, no value and none of the other two services is
				// removed for good.
				if(item.address == null && item.value == null && servicesLeft == true)
				{
					removeItem(item);			
					continue;
				}
				
				removeItem(item);	
				
				// Field 69 is reset and refilled in the order address, nickname, status, avatar;
				// the three later steps write only while item.mode is still 99.
				item.setField(69, "99");
				
				if(item.address != null)
					item.setField(69, item.type + "");
				
				if(item.nickname != null && item.mode == 99)
					item.setField(69, item.level + "");
				
				if(item.status != null && item.mode == 99)
					item.setField(69, item.rank + "");
				
				if(item.avatar != null && item.mode == 99)
					item.setField(69, item.group + "");
				
				insertItem(item, false, item.flags == 1);
			}
	
			focusIndex = 0;
			topIndex = 0;
			
			fitViewFrom(0);
		}
	}

	public static int indexOfBuddy(int buddyIndex)
	{
		synchronized(items)
		{
			for(int i = 0; i < items.size(); i++)
			{
				if(getItem(i).state == 1 
						&& getItem(i).index == buddyIndex)
					return i;
			}
	
			return -1;
		}
	}

	public static int indexOfGroup(int groupTotal)
	{
		synchronized(items)
		{
			for(int i = 0; i < items.size(); i++)
			{
				if(getItem(i).state == 0 && getItem(i).total == groupTotal)
					return i;
			}
	
			return -1;
		}
	}

	/**
	 * A group is matched by total; a member is looked for only in the run of state 1 rows under
	 * the header with its total, so a member stored anywhere else gives -1.
	 */
	private static int indexOfItem(UserInfo item)
	{
		synchronized(items)
		{
			int index = 0;
			
			while(index < items.size())
			{
				if(getItem(index).state == 0)
				{
					if(item.state == 1)
					{
						if(getItem(index).total == item.total)
						{
							// search only among the members of the item's group
							index++;
							
							while(index < items.size())
							{
								if(!(getItem(index).state == 1))
									break;
								
								if(getItem(index).index == item.index)
									return index;						
								
								index++;
							}
							
							return -1;
						}
					}
					else if(item.state == 0)
					{
						if(getItem(index).total == item.total)
							return index;
					}
				}

				index++;
			}

			return -1;
		}
	}
	
	public static int getFocusIndex() { return focusIndex; }
	
	/**
	 * Returns a new Vector of the headers, starting at row 1 to skip the blank row.
	 */
	public static Vector getGroups()
	{
		synchronized(items)
		{
			Vector items = new Vector();
		
			for(int i = 1; i < ContactTree.items.size(); i++)
			{
				if(getItem(i).state == 0)
					items.addElement(getItem(i));
			}
		
			return items;
		}
	}
	
	/**
	 * Takes no lock and does no bounds check: callers hold the list lock, and an index outside the
	 * list makes elementAt throw ArrayIndexOutOfBoundsException.
	 */
	public static UserInfo getItem(int index) 
	{	
		return (UserInfo) ContactTree.items.elementAt(index);
	}	
	
	/**
	 * The online flag goes to the focused row, while members are marked from index + 1, so index
	 * is expected to be focusIndex.
	 */
	public final void setGroupExpanded(boolean expand, int index)
	{
		synchronized(items)
		{
			getItem(focusIndex).online = expand;
			
			markGroupStatus(expand == false ? 0 : 1, index+1);
			
			fitViewFrom(topIndex);
		}
	}
	
	/**
	 * needsRedraw or a one-row window gives DOWN. With the focus on bottomIndex, UP is used only
	 * when the rows from topIndex overflow the height. A focus strictly inside the window keeps
	 * the previous mode, and a focus on topIndex gives DOWN.
	 */
	public final void paint(Graphics gfx) 
	{	
		synchronized(items)
		{
			int mode = DOWN;
			
			int x0 = padding, y0 = ChatCanvas.contentTop + padding + 2;
			
			// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred in the
			// visible area.
			gfx.drawImage(ChatCanvas.loadIcon(40), 
					x0 + visibleWidth/2, y0 + visibleHeight/2, 3);
			
			if(needsRedraw == true)
			{
				needsRedraw = false;
			}
			else if(topIndex != bottomIndex)
			{
				if(focusIndex == bottomIndex)
				{
					int index = topIndex, spaceLeft = visibleHeight;
				
					// check whether the rows from the top index fill the view
					while(spaceLeft > 0 && index <= bottomIndex)
					{
						if(getItem(index).state == 0 
								&& getItem(index).counter > 0 && getItem(index).online == true)
						{
							index += getItem(index).counter;
						}
						
						spaceLeft -= rowHeight;
						index++;
					}
					
					mode = spaceLeft > 0 ? DOWN : UP;
				}
				else if(focusIndex != topIndex)
				{
					mode = scrollDirection == DOWN ? DOWN : UP;
				}
			}
			
			scrollDirection = mode;
			
			// In UP mode offset marks where the next row ends, starting near the bottom edge: with
			// visibleHeight 100 and padding 2 it starts at 96.
			int offset = (mode == DOWN) ? 0 : visibleHeight - padding - 2;
			
			int index = (mode == DOWN ? topIndex : bottomIndex);
			
			if(mode == DOWN)
			{
				while(offset < visibleHeight && index <= items.size() - 1)
				{
					UserInfo buddy;
				
					int buddyMode;
				
					if(getItem(index).state == 0)
					{
						drawGroupRow(x0, y0 + offset, 
								index == focusIndex,
								getItem(index).country, 
								getItem(index).online, gfx);
						
						if(getItem(index).counter > 0  && getItem(index).online == true)
							index += getItem(index).counter;
					}
					else if(getItem(index).state == 1)
					{
						buddy = getItem(index);
					
						buddyMode = buddy.mode;
					
						String serviceName = "mig33";
						
						if(buddy.address != null && buddy.type != 99)
							serviceName = "mig33";
						else if(buddy.nickname != null && buddy.level != 99)
							serviceName = "MSN";
						else if(buddy.status != null && buddy.rank != 99)
							serviceName = "Yahoo!";
						else if(buddy.avatar != null && buddy.group != 99)
							serviceName = "AIM";
						else
						{
							if(buddy.address != null)
								serviceName = "mig33";
							else if(buddy.nickname != null)
								serviceName = "MSN";
							else if(buddy.status != null)
								serviceName = "Yahoo!";
							else if(buddy.avatar != null)
								serviceName = "AIM";
						}
	
						drawBuddyRow(x0, y0 + offset, 
								index == focusIndex,
								buddy.name,
								buddyMode,
								gfx,
								serviceName);
					}
					else if(getItem(index).state == 3)
					{
						drawGroupRow(x0, y0 + offset, 
								index == focusIndex,
								null,
								false,
								gfx);					
					}
				
					// Every row takes a row height here, including rows of states that draw
					// nothing.
					offset += rowHeight;
					index++;
				}
			
				// Example: visibleHeight 90, rowHeight 20, rows drawn at 0..80 leave offset 100,
				// past 90, so the lower arrow appears; the upper one shows whenever topIndex is
				// not 0.
				if(offset > visibleHeight)
					ChatCanvas.drawRightArrow(gfx, x0 + visibleWidth - 10, y0 + visibleHeight-8);
			
				if(topIndex != 0)
					ChatCanvas.drawLeftArrow(gfx, x0 + visibleWidth - 6, y0 + 2);
			}
			else
			{
				UserInfo buddy;
				
				while(offset > 0 && index >= 0)
				{
					if(getItem(index).state == 0)
					{
						// Rows end at offset, so each is drawn rowHeight above it; rows of states
						// other than 0, 1 and 3 take no space going up.
						drawGroupRow(x0, y0 + offset - rowHeight, 
								index == focusIndex,
								getItem(index).country, 
								getItem(index).online, gfx);
						
						offset -= rowHeight;
					}
					else if(!(getItem(index).state == 1))
					{
						if(getItem(index).state == 3)
						{
							drawGroupRow(x0, y0 + offset - rowHeight, 
									index == focusIndex,
									null, 
									false, gfx);
							
							offset -= rowHeight;
						}
					}
					else
					{
						buddy = getItem(index);
						
						String serviceName = "mig33";
						
						if(buddy.address != null && buddy.type != 99)
							serviceName = "mig33";
						else if(buddy.nickname != null && buddy.level != 99)
							serviceName = "MSN";
						else if(buddy.status != null && buddy.rank != 99)
							serviceName = "Yahoo!";
						else if(buddy.avatar != null && buddy.group != 99)
							serviceName = "AIM";
						else
						{
							if(buddy.address != null)
								serviceName = "mig33";
							else if(buddy.nickname != null)
								serviceName = "MSN";
							else if(buddy.status != null)
								serviceName = "Yahoo!";
							else if(buddy.avatar != null)
								serviceName = "AIM";
						}

						// Upward drawing skips members whose flags is set and gives them no
						// space.
						if(buddy.flags == 0)
						{
							drawBuddyRow(x0, y0 + offset - rowHeight, 
									index == focusIndex,
									buddy.name,
									buddy.mode,
									gfx, serviceName);
							
							offset -= rowHeight;
						}
					}
				
					index--;
				}
			
				if(offset < 0)
					ChatCanvas.drawLeftArrow(gfx, x0 + visibleWidth - 6, y0 + 2);
				
				// Shows the lower arrow when a row follows bottomIndex, unless the next row is not
				// a header and bottomIndex is a non-member with online true whose counter members
				// end at the last row.
				if(bottomIndex + 1 <= items.size()-1
						&& (getItem(bottomIndex + 1).state == 0
						|| getItem(bottomIndex).state == 1
						|| getItem(bottomIndex).online == false
						|| getItem(bottomIndex).counter + bottomIndex != items.size() - 1))
					ChatCanvas.drawRightArrow(gfx, x0 + visibleWidth - 10, y0 + visibleHeight-8);
			}
		}
	}
	
	/**
	 * A null name draws the "Chat Rooms" row with its own icon and black text; the text is cut to
	 * the width left after the icon column and the indent.
	 */
	private static void drawGroupRow(int x, int y, boolean isFocused, String groupName, boolean isOnline, Graphics g)
	{
		// 0x40 is Font.FACE_PROPORTIONAL and style 1 is Font.STYLE_BOLD, so the focused row is
		// bold.
		Font font = Font.getFont(0x40, isFocused ? 1 : 0, Font.SIZE_SMALL);
		g.setFont(font);
		
		int h = ChatCanvas.getFontHeight(g);
		
		String text = groupName != null ? groupName : "Chat Rooms";
		
		text = ChatCanvas.truncateText(text, 
				visibleWidth - 2*iconGap - indentWidth 
				- (groupName != null ? 10 : 4), g);
		
		if(isFocused == true)
		{
			g.setColor(0xf2, 0xf5, 0xfb);
			g.fillRect(x + 2*iconGap + indentWidth, y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2); 
			g.setColor(0x33, 0x55, 0x99);
			g.drawRect(x + 2*iconGap + indentWidth, y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2); 
		}
		
		if(groupName != null)
		{
			g.setColor(0x33, 0x55, 0x99);
		
			// Anchor 20 is Graphics.TOP | Graphics.LEFT; the top is moved to centre the text, so
			// rowHeight 18 and font height 12 put it 3 pixels below the row top.
			g.drawString(text, 
					x + 2*iconGap + indentWidth + 2,
					y + rowHeight/2 - h/2,
					20);
		
			g.drawImage(ChatCanvas.loadIcon(isOnline ? 6 : 5), 
					x + iconGap, 
					y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
		}
		else
		{
			g.setColor(0x00, 0x00, 0x00);
		
			g.drawString(text, 
					x + 2*iconGap + indentWidth + 2,
					y + rowHeight/2 - h/2,
					20);
		
			g.drawImage(ChatCanvas.loadIcon(0), 
					x + iconGap, 
					y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
		}
	}
	
	private static void drawBuddyRow(int x, int y, boolean isFocused, String buddyName, int mode, Graphics g, String serviceName)
	{
		Font font = Font.getFont(0x40, isFocused ? 1 : 0, Font.SIZE_SMALL);
		g.setFont(font);

		String text = ChatCanvas.truncateText(buddyName, 
				visibleWidth - indentWidth - 3*iconSpacing - 10, g);

		if(isFocused == true)
		{
			g.setColor(0xf2, 0xf5, 0xfb);
			g.fillRect(x + 3*iconSpacing + indentWidth, y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2); 
			g.setColor(0x33, 0x55, 0x99);
			g.drawRect(x + 3*iconSpacing + indentWidth, y + 1, g.getFont().stringWidth(text) + 3, rowHeight - 2); 
		}

		// the status icon depends on both the mode and the service
		if(mode == 1)
		{
			// serviceName picks one of four icon blocks and mode picks the entry in it; any name
			// other than "mig33", "MSN" or "Yahoo!" falls to the last choice. Modes other than 1,
			// 4, 3 and 99 draw no icon.
			g.drawImage(ChatCanvas.loadIcon(serviceName.equals("mig33") ? 10 : serviceName.equals("MSN") ? 15 
					: serviceName.equals("Yahoo!") ? 30 : 35), 
					x + 2*iconSpacing, 
					y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
		}
		else if(mode == 4)
		{
			g.drawImage(ChatCanvas.loadIcon(serviceName.equals("mig33") ? 11 : serviceName.equals("MSN") ? 16
					: serviceName.equals("Yahoo!") ? 31 : 36),
					x + 2*iconSpacing, 
					y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
		}
		else if(mode == 3)
		{
			g.drawImage(ChatCanvas.loadIcon(serviceName.equals("mig33") ? 12 : serviceName.equals("MSN") ? 17
					: serviceName.equals("Yahoo!") ? 32 : 37), 
					x + 2*iconSpacing, 
					y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
		}
		else
		{
			if(mode == 99)
			{
				g.drawImage(ChatCanvas.loadIcon(serviceName.equals("mig33") ? 14 : serviceName.equals("MSN") ? 19
						: serviceName.equals("Yahoo!") ? 34: 39), 
						x + 2*iconSpacing, 
						y + rowHeight/2, Graphics.VCENTER|Graphics.LEFT);
			}
		}
		
		g.setColor(0x00, 0x00, 0x00);
		
		g.drawString(text, 
				x + 3*iconSpacing + indentWidth + 2,
				y + rowHeight/2 - ChatCanvas.getFontHeight(g)/2,
				20);
	}

	/**
	 * Releases the list and resets the shared state; a constructor has to run before any further
	 * use.
	 */
	public static void cleanup() {
		items = null;
		focusIndex = topIndex = scrollDirection = rowHeight = 0;
		padding = 2;
		indentWidth = 12;
		iconGap = 3;
		iconSpacing = 4;
		needsRedraw = false;
		// kept: visibleHeight, visibleWidth (read from the screen once)
	}
}
