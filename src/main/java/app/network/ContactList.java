/*
 * Manages a strip of overlapping tabs, one per ChatPanel, with a leading "Contacts" tab that
 * stands for index -1. Presence changes and incoming messages find or create panels. A panel that
 * changes while it is not selected gets its autoScroll flag set and the canvas busy count raised;
 * that flag makes its tab blink orange until the user selects it. Only two neighbouring indices,
 * lowerBound and upperBound, are shown at once, and paint draws arrows when tabs lie outside them.
 * Methods that touch both locks take this before entries.
 */
package app.network;

import java.util.Vector;

import alerts.DisplayManager;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList {
  // Instance variables:
  private ChatCanvas canvas;
  private ContactTree source;
  /**
   * ChatPanel objects in tab order; index i here is tab i, drawn to the right of the Contacts tab.
   */
  private Vector entries;
  /**
   * The visible window is lowerBound..upperBound, normally two adjacent indices; -1 means the
   * Contacts tab. For example, setSelected(3) gives 2..3.
   */
  private int lowerBound = -1;
  private int upperBound = -1;
  /**
   * Index of the selected panel, or -1 when the Contacts tab is selected, which maps to screen 10
   * instead of 6.
   */
  public int selected = -1;

  // Tab bar dimensions:
  private static int width  = ChatCanvas.screenWidth;
  /**
   * Both are read once when the class loads; height is the height of the tab bar.
   */
  private static int height = ChatCanvas.contentTop;

  // Instantiates this object:
  public ContactList(ChatCanvas canvasIn, ContactTree sourceIn) {
    canvas = canvasIn;
    source = sourceIn;
    entries = new Vector();
  }

  // Returns the item at the specified position in the collection of contacts:
  public final ChatPanel getEntry(int index) { return (ChatPanel)entries.elementAt(index); }

  // Reports a presence change of the contact with the given serial number in its panel:
  public final void updatePresence(int serial, int kind) {
    synchronized(entries) {
      int which = -1;
      for (int x = 0; x < entries.size(); x++) {
        // A serial of -1 never matches, so panels without a serial are skipped.
        if (((ChatPanel)entries.elementAt(x)).getSerial() != -1 &&
            ((ChatPanel)entries.elementAt(x)).getSerial() == serial) { which = x; break; }
      }
      // A message is added only when the kind actually changes. Kinds 1, 3 and 4 read online, busy
      // and away, and any other value reads offline, so kind 2 gives "offline".
      if (which != -1 && ((ChatPanel)entries.elementAt(which)).getKind() != kind) {
        ((ChatPanel)entries.elementAt(which)).addMessage(
          3, "Info", new StringBuffer(
          String.valueOf(((ChatPanel)entries.elementAt(which)).getSender())).append(
          kind == 1 ? " is online" : kind == 3 ? " is busy" :
          kind == 4 ? " is away" : " is offline").toString().trim());
        // The flag is raised only once per panel, so beginBusy is called once for each unread
        // panel, and clearing the flag later undoes it.
        if (selected != which && !((ChatPanel)entries.elementAt(which)).autoScroll) {
          ((ChatPanel)entries.elementAt(which)).autoScroll = true;
          canvas.beginBusy();
        }
        // Setting 2 equal to 1 turns on the sound alert.
        if (ChatCanvas.readSetting(2) == 1)
          DisplayManager.playAlert(AlertType.INFO, canvas.display);
      }
    }
  }

  // Removes the selected element:
  public final void removeSelected() {
    synchronized(this) {
    synchronized(entries) {
      if (selected != -1) {
        entries.removeElementAt(selected);
        // Removing the right visible tab. If the next tab can slide into the same index, nothing
        // moves. If the list is now empty, selection falls to the Contacts tab. Otherwise
        // everything shifts left. With 3 entries, view 1..2 and selected 2, removal leaves size 2,
        // so the view becomes 0..1 and selected 1.
        if (selected == upperBound) {
          if ((entries.size() > 0 && upperBound == 0) || upperBound <= entries.size() -1) {
          } else if (entries.size() == 0 && upperBound == 0) {
            selected--;
            upperBound--;
          }
          else { selected--; upperBound--; lowerBound--; }
        } else if (selected == lowerBound) { selected--; lowerBound--; upperBound--; }
        // else outside view
      }
    }
    ChatCanvas.currentScreen = (selected == -1) ? 10 : 6;
    }
  }

  // Upserts the specified contact information into the chat panel, or inserts a new panel if one
  // does not exist associated with the given contact:
  public final void upsertContact(UserInfo record, int rowIndex, int prevRowIndex) {
    synchronized (this) {
    synchronized (entries) {
      int which = -1;
      for (int x = 0; x < entries.size(); x++) {
        // A panel matches when its text equals the address or its title equals the nickname; the
        // first match gets the fresh record.
        if ((((ChatPanel)entries.elementAt(x)).getText() != null &&
            ((ChatPanel)entries.elementAt(x)).getText().equals(record.address)) ||
            (((ChatPanel)entries.elementAt(x)).getTitle() != null &&
            ((ChatPanel)entries.elementAt(x)).getTitle().equals(record.nickname))) {
          ((ChatPanel)entries.elementAt(x)).message = record;
          which = x;
          break;
        }
      }
      if (which != -1) {
        ((ChatPanel)entries.elementAt(which)).sequence = rowIndex;
        // Selecting puts the panel at the right edge of the window.
        setSelected(which);
        if (((ChatPanel)entries.elementAt(which)).autoScroll) {
          ((ChatPanel)entries.elementAt(which)).autoScroll = false;
          // This clears the unread flag by counting the canvas counter down directly, and busy
          // turns false once the counter reaches zero or less.
          if (--canvas.busyCount <= 0) canvas.busy = false;
        }
      } else {
        // A new panel is appended and selected, with the last two tabs visible. For the first
        // panel the view is -1..0, so Contacts stays on its left.
        entries.addElement(new ChatPanel(record, rowIndex, null, 1));
        lowerBound = entries.size()-2;
        upperBound = entries.size()-1;
        selected = upperBound;
      }
    }
    canvas.menuState = 0;
    ChatCanvas.currentScreen = 6;
    }
  }

  // Turns the panel of the given contact, or the selected panel if none is given, into a group
  // chat with the given title:
  public final void setStatus(String status, String contact) {
    synchronized(this) {
      int which = -1;
      if (contact != null) {
        for (int x = 0; x < entries.size(); x++) {
          // With no contact given, the selected panel is used; if that is the Contacts tab (-1),
          // nothing changes.
          if (contact.equals(((ChatPanel)entries.elementAt(x)).getText())) { which = x; break; }
        }
      } else which = selected;
      if (which != -1) {
        ChatPanel chat = (ChatPanel)entries.elementAt(which);
        chat.title = status;
        chat.message = null;
        // maxLines 2 is what paintTab and receiveMessage read to treat a panel as a group chat.
        chat.maxLines = 2;
      }
    }
  }

  // Receives a message and adds it to the chat panel, or inserts a new panel if there is none
  // associated with the given contact or group:
  public final void receiveMessage(int kind, int rowIndex, String message, int type, String origin,
                                   String personalName, int chatType, String GroupChatName) {
    synchronized(this) {
    synchronized(entries) {
      int which = -1;
      for (int x = 0; x < entries.size(); x++) {
        ChatPanel chat = (ChatPanel)entries.elementAt(x);
        // The type picks which panel field is compared with origin: 1 text, 4 title, 6 url, 5
        // file. Chat types 2 and 3 are matched on title alone, even when origin is null.
        if (origin != null && type == 1 && chat.getText() != null && chat.getText().equals(origin)) { which = x; break; }
        else if (origin != null && type == 4 && chat.getTitle() != null && chat.getTitle().equals(origin)) { which = x; break; }
        else if (origin != null && type == 6 && chat.getUrl() != null && chat.getUrl().equals(origin)) { which = x; break; }
        else if (origin != null && type == 5 && chat.getFile() != null && chat.getFile().equals(origin)) { which = x; break; }
        // Chat types 2 and 3 are group chats, matched by their name:
        else if ((chatType == 3 || chatType == 2) && chat.title != null && chat.title.equals(GroupChatName)) { which = x; break; }
      }
      if (which != -1) {
        // Direct chats prefer the panel's own sender name and fall back to personalName.
        if (chatType != 3 && chatType != 2)
          ((ChatPanel)entries.elementAt(which)).addMessage(kind,
            ((ChatPanel)entries.elementAt(which)).getSender() != null ?
            ((ChatPanel)entries.elementAt(which)).getSender() : personalName, message.trim());
        else {
          // GroupChatName must be non-null here. A line whose sender equals the group name becomes
          // kind 3, labelled "Group Chat" in chat type 2.
          if (GroupChatName.equals(personalName)) kind = 3;
          ((ChatPanel)entries.elementAt(which)).addMessage(kind,
            kind == 3 && chatType == 2 ? "Group Chat" : personalName, message.trim());
        }
      }
      else {
        ChatPanel chat = null;
        if (chatType == 3 || chatType == 2) {
          chat = new ChatPanel(null, type, GroupChatName, chatType);
          if (GroupChatName.equals(personalName)) kind = 3;
        } else {
          // A known roster row takes its record from ContactTree; otherwise a minimal UserInfo is
          // built from origin alone.
          if (rowIndex != -1)
            chat = new ChatPanel(ContactTree.getItem(ContactTree.indexOfBuddy(rowIndex)), type, null, chatType);
          else {
            UserInfo record = new UserInfo(origin, -1, -1, 0);
            record.setField(57, origin);
            chat = new ChatPanel(record, type, null, chatType);
          }
        }
        entries.addElement(chat);
        which = entries.size()-1;
        // Both bounds are equal only when nothing is in view, for example -1 and -1 on an empty
        // list, so the new tab is made visible.
        if (upperBound == lowerBound) upperBound = which;
        ((ChatPanel)entries.elementAt(which)).addMessage(
          kind, (chat.getSender() != null ? chat.getSender() : (kind == 3 &&
          chat.maxLines == 2 ? "Group Chat" : personalName)), message.trim());
        // Only chat type 3 switches the view to the new panel.
        if (chatType == 3) {
          setSelected(which);
          ChatCanvas.currentScreen = 6;
        }
      }
      // A new type 3 panel is already selected here, so it is not flagged as unread.
      if (selected != which && !((ChatPanel)entries.elementAt(which)).autoScroll) {
        ((ChatPanel)entries.elementAt(which)).autoScroll = true;
        canvas.beginBusy();
      }
    }
    if (ChatCanvas.readSetting(2) == 1) DisplayManager.playAlert(AlertType.INFO, canvas.display);
    }
  }

  // Paints the contact panels:
  public final void paint(Graphics g) {
    synchronized(this) {
    synchronized(entries) {
      // Rows 0 to height-2 are a vertical gradient; the last row is a dark border line.
      for (int y = 0; y < height-1; y++) {
        int rgbX[] = interpolate(197, 218, 247, 243, 248, 254, y, 0, height-2);
        g.setColor(rgbX[0], rgbX[1], rgbX[2]);
        g.drawLine(0,y,width,y);
      }
      g.setColor(59,97,156);
      g.drawLine(0,height-1,width,height-1);

      boolean busy = false;
      // A left arrow appears when tabs lie left of the window. It blinks in step with blinkState,
      // with an orange fill, if any hidden panel there is unread.
      if (lowerBound >= 0) {
        for (int x = 0; x < lowerBound; x++) { if ((((ChatPanel)entries.elementAt(x)).autoScroll)) { busy = true; break; } }
        // h is the arrow's bottom; it spans h-8..h around the bar's middle.
        int h = height/2+3;
        if (busy) {
          if (canvas.blinkState) {
            g.setColor(0,0,0);
            g.drawLine(1,h-4,5,h-8); g.drawLine(5,h-8,5,h); g.drawLine(5,h,1,h-4);
            g.setColor(255,128,0);
            g.drawLine(2,h-4,2,h-4); g.drawLine(3,h-5,3,h-3); g.drawLine(4,h-6,4,h-2);
          }
        } else { g.setColor(0,0,0); g.drawLine(1,h-4,5,h-8); g.drawLine(5,h-8,5,h); g.drawLine(5,h,1,h-4); }
      }

      busy = false;
      // The right arrow follows the same rules for panels past upperBound.
      if (upperBound < entries.size()-1) {
        for (int x = entries.size()-1; x > upperBound; x--) { if ((((ChatPanel)entries.elementAt(x)).autoScroll)) { busy = true; break; } }
        int h = height/2+3;
        if (busy) {
          if (canvas.blinkState) {
            g.setColor(0,0,0);
            g.drawLine(width-2,h-4,width-6,h-8); g.drawLine(width-6,h-8,width-6,h); g.drawLine(width-6,h,width-2,h-4);
            g.setColor(255,128,0);
            g.drawLine(width-3,h-4,width-3,h-4); g.drawLine(width-4,h-5,width-4,h-3); g.drawLine(width-5,h-6,width-5,h-2);
          }
        }
        else { g.setColor(0,0,0); g.drawLine(width-2,h-4,width-6,h-8); g.drawLine(width-6,h-8,width-6,h); g.drawLine(width-6,h,width-2,h-4); }
      }


      int s_x = 8;
      int x = 8;

      // Tabs overlap by half the bar height, so each step is the tab width minus height/2. x
      // starts at the rightmost tab of the window, and tabs are drawn right to left so that left
      // tabs cover right ones.
      for (int y = lowerBound; y < upperBound; y++) { x += (width-12)/2 - height/2; }
      for (int which = upperBound; which >= lowerBound; which--) {
        // The selected tab is skipped and its x is saved, so it is drawn last, on top.
        if (which != selected) x -= paintTab(x, which, false, g) - height/2;
        else { s_x = x; x -= (width-12)/2 - height/2; }
      }

      // With no entries, the Contacts tab is drawn as selected.
      paintTab(s_x, (entries.size() == 0 ? -1 : selected), true, g);
    }
    }
  }

  /**
   * Draws one tab with a slanted left edge starting at x and returns the tab width, which is about
   * half the screen; the local width shadows the field.
   */
  private int paintTab(int x, int which, boolean selected, Graphics g) {
    int width = (ContactList.width-12)/2;

                  g.setColor(59,97,156);
             // Outline: slanted left edge, top edge, then right edge.
             g.drawLine(x, height-1, x+height-1, 0); g.drawLine(x+height-1, 0, x+width, 0);
    g.drawLine(x+width, 0, x+width, height-1);

             g.setColor(255,255,255);
    g.drawLine(x+2, height-2, x+height-1, 1);
    g.drawLine(x+height-1, 1, x+width-1, 1);

    // On the selected tab the right highlight runs to the bottom row, so the tab joins the content
    // below.
    g.drawLine(x+width-1, 2, x+width-1, selected ? height-1 : height-2);

    // Paint the tab's gradient background; unread tabs blink orange.
    for (int y = 2; y <= height-2; y++) {
      int rgbX[];
      // Unselected unread tabs switch to orange only while blinkState is true, which gives the
      // blink.
      if (selected) rgbX = interpolate(213,230,251,142,179,231,y,3,height-1);
      else {
        if (which != -1 && which<entries.size() && ((ChatPanel)entries.elementAt(which)).autoScroll && canvas.blinkState) {
          rgbX = interpolate(245, 194,  88, 255, 128, 0, y, 3, height-2);
        }
        else rgbX = interpolate(228, 238, 252, 192, 216, 249, y, 3, height-2);
      }
      g.setColor(rgbX[0], rgbX[1], rgbX[2]);
      // Each row starts further right as y decreases, following the slant.
      g.drawLine(x+height+1-y, y, x+width-2, y);
    }
    // The selected tab's bottom row covers the bar's border line, opening the tab onto the
    // content.
    if (selected) { g.setColor(142,179,231);
      g.drawLine(x+2, height-1, x+width-1, height-1);
      g.setColor(255,255,255);
      g.drawLine(x+1, height-1, x+1, height-1);
      g.drawLine(x+width-1, height-1, x+width-1, height-1);
    }
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
    String name = "Contacts";
    // maxLines 2 gives "Group Chat", 3 gives the panel title, and anything else gives the sender;
    // index -1 keeps "Contacts".
    if (which != -1)
     name = (((ChatPanel)entries.elementAt(which)).maxLines == 2 ?
     "Group Chat" : (((ChatPanel)entries.elementAt(which)).maxLines == 3 ? 
     ((ChatPanel)entries.elementAt(which)).title : ((ChatPanel)entries.elementAt(which)).getSender()));
    // The label is fitted to the area right of the slant and centred there.
    name = ChatCanvas.truncateText(name, width-height, g);
    g.setColor(0,0,0);
    g.drawString(name, x+height+(width-height)/2-g.getFont().stringWidth(name)/2, 2, Graphics.TOP|Graphics.LEFT);
    return width;
  }

  // Sets the selected tab:
  public final void setSelected(int index) {
    synchronized(this) {
    selected = index;
    // The chosen tab becomes the right edge of the window. For -1 the window is -1..0, or -1..-1
    // when there are no entries.
    if (index != -1) { lowerBound = index - 1;
                       upperBound = index; }
    else { lowerBound = -1;
           upperBound = (entries.size() > 0 ? index+1 : -1); }
    }
  }

  // Linearly interpolates between two RGB triples by the position i within min..max.
  public static int[] interpolate(int r0, int g0, int b0, int r1, int g1, int b1,
                                  int i, int min, int max) {
    // Weights grow linearly from min to max: i=min yields the first colour and i=max the second.
    // interpolate(0,0,0,255,255,255,5,0,10) gives 127 per channel.
    return new int[] {
      (r1*(i-min)+r0*(max-i))/(max-min),
      (g1*(i-min)+g0*(max-i))/(max-min),
      (b1*(i-min)+b0*(max-i))/(max-min) };
  }

  // Moves the selection one tab to the left (1) or to the right (2):
  public final void moveSelection(int action) {
    synchronized(this) {
    // Moving left can reach -1 (Contacts) and shifts the window when passing lowerBound; moving
    // right stops at the last entry.
    if (action == 1) {
      if (selected >= 0) {
        selected--;
        if (selected < lowerBound) { lowerBound--; upperBound--; }
      }
    } else if (action == 2) {
      if (selected < entries.size()-1) {
        selected++;
        if (selected > upperBound) { lowerBound++; upperBound++; }
      }
    }
    // Landing on an unread panel clears its flag and calls endBusy to balance the earlier
    // beginBusy.
    if (selected != -1 && ((ChatPanel)entries.elementAt(selected)).autoScroll) {
      ((ChatPanel)entries.elementAt(selected)).autoScroll = false;
      canvas.endBusy();
    }
    ChatCanvas.currentScreen = (selected == -1) ? 10 : 6;
    }
  }

  public static void cleanup() {
    // kept: width, height (read from the screen once)
  }
}
