/*
 * Keeps the open chats as a Vector of ChatView items and draws them as a strip of slanted tabs
 * across the top row of the screen. A selected value of -1 stands for the leading Contacts tab;
 * firstVisible and lastVisible bound the window of tabs drawn, normally the selected tab and the
 * one before it. Incoming messages and presence changes go to the matching item, which is created
 * when none matches, and a tab that is not selected gets its visible flag set and starts the
 * controller's blinking, which paint shows in orange. Selecting a tab clears that flag, and
 * removeSelected and moveSelection set ChatCanvas.currentScreen to 10 for the Contacts tab and to
 * 6 for a chat. The public mutators and paint lock this, items or both.
 */
package app.chat;

import java.util.Vector;

import alerts.DisplayManager;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ----------------------------------------------------------------------------
//                                 ContactList

public final class ContactList  {

  /**
   * Controller whose blink state (beginBlink, endBlink, pauseCount, blinkEnabled, cursorVisible),
   * display and screenState this list reads and changes.
   */
  private ChatCanvas app;
  private ContactList2 contacts;
  // --------------------------------------------------------------------------
  //                               Constants

  private static int width = ChatCanvas.screenWidth;
  /**
   * Height of the tab row, read from ChatCanvas.contentTop when the class is initialised; tab
   * shapes, arrow positions and gradients are all derived from it.
   */
  private static int rowHeight = ChatCanvas.contentTop;

  // --------------------------------------------------------------------------
  //                                Variables

  private Vector items;
  /**
   * Index of the selected tab: -1 means the Contacts tab, otherwise an index into items.
   */
  public int selected = -1;
  /**
   * First and last indices of the tabs drawn; a firstVisible of -1 puts the Contacts tab in the
   * window.
   */
  private int firstVisible = -1;
  private int lastVisible = -1;
  public ContactList( ChatCanvas controller, ContactList2 contactList){
      app=controller;
      contacts=contactList;
      items = new Vector();

  }
  // --------------------------------------------------------------------------
  //                                 Access

  public final ChatView getItem(int contactIndex) {
    // Callers must pass 0..size-1; -1 for the Contacts tab would make elementAt throw.
    return (ChatView) items.elementAt(contactIndex);
  }
  /**
   * Posts a presence notice into the chat whose id equals fromContactId, but only when that chat's
   * status differs from presence. Codes 1, 3 and 4 read as online, busy and away, and any other
   * value as offline; for a name X and presence 4 the text is "X is away".
   */
  public final void updatePresence(int fromContactId, int presence){
      synchronized (items) {
      int index = -1;
      for (int i = 0; i < items.size(); ++i) {
        // Items with id -1 are skipped, so an argument of -1 never matches.
        if ( getItem(i).getId() != -1 && getItem(i).getId() == fromContactId) {
          index = i;
          break;
        }
      }
      if (index != -1 &&  getItem(index).getStatus() != presence ) {

          // trim drops the leading space that is left when getName returns an empty string.
          getItem(index).addMessage(3,"Info",(getItem(index).getName()+
              (presence==1 ?  " is online" :
               (presence==3 ? " is busy" : (presence==4 ? " is away" : " is offline")))).trim());
        // Only a background tab is flagged; the selected tab never gets the flag here.
        if (selected != index) {
          // Checking the flag first means beginBlink runs once per tab, as its flag goes from
          // false to true.
          if (! getItem(index).visible) {
             getItem(index).visible = true;
            app.beginBlink();
          }

        }
        // When setting 2 equals 1, every such notice also raises an INFO alert on the display.
        if (ChatCanvas.loadSetting(2) ==1) {
          DisplayManager.showAlert(AlertType.INFO, app.display);
        }

      }
    }
  }
  /**
   * Removes the selected chat and shifts the selection and window so they stay inside the shorter
   * list. Example: three items, window 1..2, selected 2; after removal the size is 2 and
   * lastVisible 2 is past the end, so all three drop by one to selected 1 and window 0..1. When
   * the removed tab was first in the window, all three also drop by one, so the tab to its left
   * becomes selected.
   */
  public final void removeSelected() {
    synchronized (this) {
      synchronized (items) {
      // Nothing is removed while the Contacts tab is selected, but currentScreen is still set
      // below.
      if (selected != -1) {
        items.removeElementAt(selected);
        if (selected == lastVisible) {
          // Empty branches: while lastVisible still names an item, the next item has moved into
          // the removed slot and stays selected.
          if (items.size() > 0 && lastVisible == 0) {}
          else if (lastVisible <= items.size() - 1) {}
          else if (items.size() == 0 && lastVisible == 0) {
            selected--;
            lastVisible--;
          } else {
            selected--;
            lastVisible--;
            firstVisible--;
          }
        } else {
          if (selected == firstVisible) {
            selected--;
            firstVisible--;
            lastVisible--;
          }
        }
      }
      }
      // currentScreen becomes 10 for the Contacts tab and 6 for a chat.
      ChatCanvas.currentScreen = selected == -1 ? 10 : 6;
    }
  }

  /**
   * Opens or focuses a chat for contact. An item whose nickname equals contact.label, or whose
   * group name equals contact.description, is reused with contact as its message and contactType
   * as its kind, and becomes selected. Otherwise a new ChatView is appended and selected, with the
   * window on the last two items.
   */
  public final void addContact(Contact contact,int contactType,int alignment) {
    synchronized (this) {

      synchronized (items) {
        int index = -1;
        for (int i = 0; i < items.size(); ++i) {
          if (  getItem(i).getNickname() != null && getItem(i).getNickname().equals(contact.label) ||
              getItem(i).getGroupName() != null && getItem(i).getGroupName().equals(contact.description) ) {
            getItem(i).message = contact;
            index = i;
            break;
          }
        }
        if (index != -1) {

          getItem(index).kind = contactType;

          setSelected(index);

          // Selecting a flagged tab clears its flag and takes one off app.pauseCount; at zero or
          // below, blinking is switched off.
          if ( getItem(index).visible) {
             getItem(index).visible = false;
            app.pauseCount--;
            if (app.pauseCount <= 0) {
              app.blinkEnabled = false;
            }
          }
        } else {
          ChatView item = new ChatView(contact,contactType, null,1);
          items.addElement(item);
          // With a single item this gives firstVisible 1 - 2 = -1, so the Contacts tab is drawn
          // beside the new chat.
          firstVisible = items.size() - 2;
          lastVisible = items.size() - 1;
          selected = lastVisible;
        }
      }
      // Runs whether the item was new or reused: screen state 0 and chat screen 6.
      app.screenState = 0;
      ChatCanvas.currentScreen = 6;

    }
  }

    /**
     * Sets the title of the chat whose nickname equals fromContactGroupId, or of the selected chat
     * when that argument is null, clears its message and sets alignment 2, which drawTab labels
     * "Group Chat". Nothing changes when no nickname matches, or when null is passed while the
     * Contacts tab is selected.
     */
    public final void setStatusText(String status,String fromContactGroupId)
    {
        synchronized(this)
        {
        int contactIndex=-1;
        if (fromContactGroupId!=null)
        {
            for (int i=0; i<items.size(); i++)
            {
                // Calling equals on the argument copes with items whose nickname is null.
                if (fromContactGroupId.equals( getItem(i).getNickname() ) )
                {
                    contactIndex=i;
                    break;
                }
            }
        }
        else
           contactIndex=selected;
        if (contactIndex!=-1)
        {
            ChatView cont=getItem(contactIndex);
            cont.title=status;
            cont.message=null;
            cont.alignment=2;


        }
        }
    }

  /**
   * Delivers messageBody to a chat found by name, creates the chat when none matches, and flags
   * the chat when it is not selected. kindOfname picks the field compared with name: 1 nickname, 4
   * group name, 6 status text, 5 client name; for contactType 2 or 3, an item whose title equals
   * id also matches. messageBody must be non-null, and id must be non-null for contactType 2 or 3,
   * since both are dereferenced.
   */
  public final void addMessage(int alignment, int kindOfRecord, String messageBody, int kindOfname,
                               String name, String author,int contactType,String id) {

    synchronized (this) {
      synchronized (items) {
        int index = -1;
        ChatView item;
        for (int i = 0; i < items.size(); ++i) {

           item = getItem(i);

          // The first item that passes any of these tests wins, even if a later item would match
          // on a different field.
          if (name != null && kindOfname == 1 && item.getNickname() != null &&
              item.getNickname().equals(name)) {
            index = i;
            break;
          } else if (name != null && kindOfname == 4 &&
                     item.getGroupName() != null && item.getGroupName().equals(name)) {
            index = i;
            break;
          } else if (name != null && kindOfname == 6 &&
                     item.getStatusText() != null && item.getStatusText().equals(name)) {
            index = i;
            break;
          } else if (name != null && kindOfname == 5 &&
                     item.getClientName() != null && item.getClientName().equals(name)) {
               index=i;
            break;
          }else if ((contactType == 3 || contactType == 2)
                    &&  item.title!=null
                      && item.title.equals(id) )
          {
            index=i;
            break;
          }

        }

      if (index != -1) {
          // Ordinary chats label the message with the item's name, or with author when getName is
          // null.
          if (contactType != 3 && contactType != 2)
         {
              getItem(index).addMessage(alignment, getItem(index).getName() !=
                          null ? getItem(index).getName() : author, messageBody.trim());
          } else
          {
              // A message whose author equals id gets alignment 3; in a contactType 2 chat it is
              // then labelled "Group Chat" instead of with the author.
              if (id.equals(author) )
                  alignment=3;
              getItem(index).addMessage(alignment, (alignment==3 && contactType==2?
                                  "Group Chat" : author), messageBody.trim());



          }
      }

        else {
          Contact message=null;
          // Chats of contactType 2 or 3 are created keyed by id, with no Contact behind them.
          if  (contactType == 3 || contactType == 2)
          {
              item= new ChatView( null,kindOfname, id,contactType );

              if (id.equals(author) )
                  alignment=3;

          }else
          {
              // kindOfRecord names a stored contact that is looked up through ContactList2. A
              // value of -1 means there is none, so a bare Contact is built from name, with
              // property 57 set to name.
              if (kindOfRecord!=-1)
                message=ContactList2.getItem( ContactList2.indexOfContact(kindOfRecord) );
              else
              {
                  message=new Contact(name,-1,-1,0);
                  message.setProperty(57,name);
              }
              item= new ChatView(message,kindOfname, null,contactType);
          }
          items.addElement(item);
        index = items.size() - 1;
        // On an empty list both are -1, so the new tab at index 0 becomes lastVisible and is drawn
        // beside the Contacts tab.
        if (lastVisible == firstVisible)
          lastVisible = index;
          // The first message is labelled with the new item's name; when that is null, an
          // alignment-3 message in an item with alignment 2 is labelled "Group Chat", and any
          // other message is labelled with author.
          getItem(index).addMessage(alignment, item.getName() != null ? item.getName()
                                  : (alignment == 3 && item.alignment == 2 ?
                                  "Group Chat" : author), messageBody.trim());
          // Only a new contactType 3 chat takes focus; other new chats stay in the background and
          // get flagged below.
          if (contactType == 3)
          {
            setSelected(index);
            ChatCanvas.currentScreen = 6;

          }
        }

        // Runs for both found and new chats, so a message to a background tab starts its blink if
        // the tab is not already flagged.
        if (selected != index) {
          if (! getItem(index).visible) {
            getItem(index).visible = true;
            app.beginBlink();
          }
      }
      }

      // With setting 2 equal to 1, every delivered message also raises an INFO alert.
      if (ChatCanvas.loadSetting(2) ==1) {
        DisplayManager.showAlert(AlertType.INFO, app.display);
      }
    }

  }

  // --------------------------------------------------------------------------
  //                                Drawing

  public final void paint(Graphics g) {
    // Draws the header background, the scroll arrows, then the tabs in the window from right to
    // left, so each tab covers the slanted edge of its right neighbour; the selected tab is drawn
    // last, on top.
    synchronized (this) {

      synchronized (items) {
        boolean hasArrow;
        int[] color1;

        // Vertical gradient from (197,218,247) at y = 0 to (243,248,254) at y = rowHeight-2, then
        // a dark blue rule on the last row.
        for (int y = 0; y < rowHeight - 1; ++y) {
          color1 = blendColor(197, 218, 247, 243, 248, 254, y, 0, rowHeight - 2);
          g.setColor(color1[0], color1[1], color1[2]);
          g.drawLine(0, y, width, y);
        }

        g.setColor(59, 97, 156);
        g.drawLine(0, rowHeight - 1, width, rowHeight - 1);

        // A firstVisible of 0 or more means the Contacts tab, and possibly other tabs, lie off
        // screen to the left, so a left arrow is drawn.
        if (firstVisible >= 0) {
          // The arrow is filled orange only when a hidden tab on the left is flagged, and then
          // only on frames where app.cursorVisible is set, so it blinks; otherwise an outline
          // triangle is drawn.
          hasArrow = false;
          for (int i = 0; i < firstVisible; ++i) {
            if (getItem(i).visible) {
              hasArrow = true;
              break;
            }
          }

          int x = 0;
          int mid = rowHeight / 2 + 3;
          if (hasArrow) {
  if (app.cursorVisible) {
              g.setColor(0, 0, 0);
              g.drawLine(x + 1, mid - 4, x + 5, mid - 8);
              g.drawLine(x + 5, mid - 8, x + 5, mid);
              g.drawLine(x + 5, mid, x + 1, mid - 4);
              g.setColor(255, 128, 0);
              g.drawLine(x + 2, mid - 4, x + 2, mid - 4);
              g.drawLine(x + 3, mid - 5, x + 3, mid - 3);
              g.drawLine(x + 4, mid - 6, x + 4, mid - 2);

  }
          } else {
            g.setColor(0, 0, 0);
            g.drawLine(x + 1, mid - 4, x + 5, mid - 8);
            g.drawLine(x + 5, mid - 8, x + 5, mid);
            g.drawLine(x + 5, mid, x + 1, mid - 4);
          }
        }

        hasArrow = false;
        // Same test on the right: tabs after lastVisible are off screen.
        if (lastVisible < items.size() - 1) {
          for (int i = items.size() - 1; i > lastVisible; --i) {
            if ( getItem(i).visible) {
              hasArrow = true;
              // Setting i to 0 cuts the scan short once a flagged tab is found.
              i = 0;
            }
          }

          int mid = rowHeight / 2 + 3;
          int x = width - 1;

          if (hasArrow) {
            if (app.cursorVisible) {
              g.setColor(0, 0, 0);
              g.drawLine(x - 1, mid - 4, x - 5, mid - 8);
              g.drawLine(x - 5, mid - 8, x - 5, mid);
              g.drawLine(x - 5, mid, x - 1, mid - 4);
              g.setColor(255, 128, 0);
              g.drawLine(x - 4, mid - 6, x - 4, mid - 2);
              g.drawLine(x - 3, mid - 5, x - 3, mid - 3);
              g.drawLine(x - 2, mid - 4, x - 2, mid - 4);
            }
          } else {
            g.setColor(0, 0, 0);
            g.drawLine(x - 1, mid - 4, x - 5, mid - 8);
            g.drawLine(x - 5, mid - 8, x - 5, mid);
            g.drawLine(x - 5, mid, x - 1, mid - 4);
          }

        }

        int left = 8;
        int selectedLeft = 8;
        int currentLeft = 8;

        // Tabs overlap by rowHeight/2, so each extra tab moves the rightmost one along by tabWidth
        // - rowHeight/2. Example: width 176 and rowHeight 20 give tabWidth 82 and a step of 72; a
        // window 0..1 puts the right tab at 80, and stepping back gives 8 for the left one.
        for (int i = firstVisible; i < lastVisible; ++i) {
          currentLeft += (width - 12) / 2 - rowHeight / 2;
        }

        // The selected tab is only remembered here; its width still counts toward the step, and it
        // is drawn after the loop so it lies over both neighbours.
        for (int i = lastVisible; i >= firstVisible; --i) {
          if (i == selected) {
            selectedLeft = currentLeft;
            left = (width - 12) / 2;
          } else {
            left = drawTab(currentLeft, i, false, g);
          }

          currentLeft -= left - rowHeight / 2;
        }


  // With no items, the selected tab is drawn as the Contacts tab (-1).
  drawTab(selectedLeft, items.size() == 0 ? -1 : selected, true, g);
      }
    }
  }

  /**
   * Draws one tab whose left edge slants up from (left, rowHeight-1) to (left+rowHeight-1, 0), and
   * returns its width, (width-12)/2. An itemPos of -1 draws the Contacts tab.
   */
  private int drawTab(int left, int itemPos, boolean isSelected, Graphics g) {
    int tabWidth = (width - 12) / 2;

    //draw border
    g.setColor(59, 97, 156);
    g.drawLine(left, rowHeight - 1, left + rowHeight - 1, 0);
    g.drawLine(left + rowHeight - 1, 0, left + tabWidth, 0);
    g.drawLine(left + tabWidth, 0, left + tabWidth, rowHeight - 1);

    //make a nice diagonal bit
    g.setColor(255, 255, 255);
    g.drawLine(left + 2, rowHeight - 2, left + rowHeight - 1, 1);
    g.drawLine(left + rowHeight - 1, 1, left + tabWidth - 1, 1);
    g.drawLine(left + tabWidth - 1, 2, left + tabWidth - 1, isSelected ? rowHeight - 1 : rowHeight - 2);

    int[] color1;

    //draw the shading
    for (int y = 2; y <= rowHeight - 2; ++y) {
      if (isSelected) {
        color1 = blendColor(213, 230, 251, 142, 179, 231, y, 3, rowHeight - 1);
      } else {
        if (itemPos != -1 && itemPos < items.size() &&  getItem(itemPos).visible && app.cursorVisible) {
          color1 = blendColor(245, 194, 88, 255, 128, 0, y, 3, rowHeight - 2);
        } else {
          color1 = blendColor(228, 238, 252, 192, 216, 249, y, 3, rowHeight - 2);
        }
      }
      g.setColor(color1[0], color1[1], color1[2]);
      g.drawLine(left + rowHeight + 1 - y, y, left + tabWidth - 2, y);
    }

    // The selected tab repaints the header's bottom rule in its own lower colour, with white
    // corner pixels, so no dark rule runs under it.
    if (isSelected) {
      g.setColor(142, 179, 231);
      g.drawLine(left + 2, rowHeight - 1, left + tabWidth - 1, rowHeight - 1);

      g.setColor(255, 255, 255);
      g.drawLine(left + 1, rowHeight - 1, left + 1, rowHeight - 1);
      g.drawLine(left + tabWidth - 1, rowHeight - 1, left + tabWidth - 1, rowHeight - 1);
    }

    int alignment= isSelected?Font.STYLE_BOLD :Font.STYLE_PLAIN;

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, alignment, Font.SIZE_SMALL));

    // Label: "Group Chat" for alignment 2, the title for alignment 3, otherwise the contact name;
    // it is ellipsized to the width right of the slant and centred there.
    String tabText = "Contacts";
    if (itemPos != -1) {
      tabText  = getItem(itemPos).alignment==2  ?
          "Group Chat" : ( getItem(itemPos).alignment==3 ?
        getItem(itemPos).title:    getItem(itemPos).getName());
    }

    tabText =  ChatCanvas.ellipsize(tabText, tabWidth - rowHeight, g);
    g.setColor(0, 0, 0);

    g.drawString(tabText,
                 left + rowHeight + ( (tabWidth - rowHeight) / 2) -
                 g.getFont().stringWidth(tabText) / 2, 2, Graphics.TOP | Graphics.LEFT);
    return tabWidth;
  }

  /**
   * Makes selected the right end of the window, with the previous tab to its left; for example, 3
   * gives the window 2..3. Selecting -1 shows the Contacts tab with item 0 beside it, or only the
   * Contacts tab on an empty list. Flags, blinking and currentScreen are left alone.
   */
  public final void setSelected(int selected) {

    synchronized (this) {
      this.selected = selected;
      if (selected != -1) {
        firstVisible = selected - 1;
        lastVisible = selected;
      } else {
        firstVisible = -1;
        lastVisible = items.size() > 0 ? selected + 1 : -1;
      }
    }
  }

  /**
   * Blends each channel linearly, giving the prev colour at pos = limit1 and the current colour at
   * pos = limit2, with integer division. Example: red 197 to 243, limits 0 and 18, pos 9 gives
   * (9*197 + 9*243)/18 = 220. limit1 and limit2 must differ, or the division throws
   * ArithmeticException.
   */
  public static int[] blendColor(int prevRed, int prevGreen, int prevBlue, int currentRed,
                                  int currentGreen, int currentBlue, int pos, int limit1,
                                  int limit2) {
    int newRed = ( (limit2 - pos) * prevRed + (pos - limit1) * currentRed) / (limit2 - limit1);
    int newGreen = ( (limit2 - pos) * prevGreen + (pos - limit1) * currentGreen) /
        (limit2 - limit1);
    int newBlue = ( (limit2 - pos) * prevBlue + (pos - limit1) * currentBlue) /
        (limit2 - limit1);

    return new int[] {
        newRed, newGreen, newBlue};
  }

  /**
   * Direction 1 moves left, down to -1 for the Contacts tab, and direction 2 moves right, up to
   * the last item; any other value moves nothing. The window slides by one when the selection
   * leaves it, and the selected chat loses its flag, with one endBlink call.
   */
  public final void moveSelection(int direction) {
    synchronized (this) {
      if (direction == 1) {
        if (selected >= 0) {
          --selected;
          if (selected < firstVisible) {
            --firstVisible;
            --lastVisible;
          }
        }
      } else if (direction == 2) {
        if (selected < items.size() - 1) {
          ++selected;
          if (selected > lastVisible) {
            ++firstVisible;
            ++lastVisible;
          }
        }
      }
      int newAction = selected == -1 ? 10 : 6;
      if (selected != -1) {
        ChatView tmp =  getItem(selected);
        if (tmp.visible) {
          tmp.visible = false;
          app.endBlink();
        }
      }

      if (ChatCanvas.currentScreen != newAction) {
        ChatCanvas.currentScreen = newAction;
      }
    }
  }

  public static void cleanup() {
    // kept: width, rowHeight (read from the screen once)
  }
}
