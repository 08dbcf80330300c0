/*
 * Builds and draws a scrollable form for a small-screen client. The constructor fills a Vector of
 * StatusInfo items chosen by the form type: labels, text and password inputs, spacers, buttons and
 * check options. It then sizes a visible window of items and picks the first focus. The focus and
 * scroll methods move focusIndex and the topIndex/bottomIndex window using the per-type heights
 * from layoutItem. paint draws downward from topIndex or upward from bottomIndex, depending on
 * scrollMode. Row heights are static: each constructor sets them from the measuring font and
 * cleanup zeroes them, so every instance shares them, and a form must be constructed after cleanup
 * before it is painted.
 */
package bkii.chat;

import bkii.chat.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Items are kept in display order, and every index-based method expects 0 <= index <
 * getItemCount(), since Vector.elementAt throws ArrayIndexOutOfBoundsException outside that range.
 */
public final class FormScreen {
   /**
    * These heights are static and every constructor recomputes them, so building one form also
    * changes the row sizes used by any other form still being painted. With a 14-pixel font,
    * itemHeight, inputHeight, lineHeight and titleHeight are all 16.
    */
   private static int itemHeight;
   private static int inputHeight;
   private static int lineHeight;
   private static int titleHeight;
   private static int separatorHeight;
   /**
    * Only cleanup assigns spacerHeight and margin after class loading, and it puts back these same
    * values.
    */
   private static int spacerHeight = 3;
   private static int margin = 4;
   /**
    * wrapWidth is the pixel budget for one wrapped text row and fieldWidth is the drawn width of
    * an input box. On a 176-pixel-wide screen they are 170 and 150.
    */
   private int wrapWidth;
   private int fieldWidth;
   private Vector items;
   public String title;
   public int type;
   /**
    * Within this class, only scrollToItem assigns focusIndex.
    */
   public int focusIndex = 0;
   /**
    * topIndex and bottomIndex bound the window of items shown below the title. bottomIndex may
    * name an item that is only partly visible.
    */
   private int topIndex;
   private int bottomIndex;
   /**
    * scrollMode 0 paints the window from topIndex downward. Mode 1 paints it from bottomIndex
    * upward, so the last item sits against the screen bottom.
    */
   private int scrollMode;

   /**
    * text is only read by some form types. It prefills an input for 4 and 34 and is named in the
    * message for 8. It is split for the multi-line types and compared for 22, so it must be
    * non-null there. Types with no case get no items.
    */
   public FormScreen(MessengerScreen screen, String title, int type, String text) {
      this.items = new Vector();
      this.topIndex = 0;
      this.bottomIndex = 0;
      this.scrollMode = 0;
      this.wrapWidth = MessengerScreen.screenWidth - 6;
      this.fieldWidth = this.wrapWidth - 20;
      this.title = title;
      this.type = type;
      // The four row heights are the font height plus 2. separatorHeight adds 4 instead, which
      // makes buttons taller: a 14-pixel font gives 16 and 18.
      itemHeight = inputHeight = lineHeight = titleHeight = MessengerScreen.measureGraphics.getFont().getHeight() + 2;
      separatorHeight = MessengerScreen.measureGraphics.getFont().getHeight() + 4;
      // Each case appends items in display order. A field from addField is three items (caption,
      // input, spacer), so its input is at the caption's index plus one, and callers that address
      // items by index depend on this order.
      switch(this.type) {
         case 1:
            this.addWrappedText("Ver: ".concat(String.valueOf(Main.appVersion)));
            this.addWrappedText("Web: www.chatservice.example");
            this.addWrappedText("Wap: wap.chatservice.example");
            // Type 4 items are 3-pixel spacers that take no focus and only add vertical space.
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addWrappedText("Copyright 2006 Example Software Ltd.");
            break;
         case 3:
            this.addWrappedText("Type of Contact:");
            // For type 5 items, the fourth constructor argument is the caption that paint draws on
            // the button.
            this.items.addElement(new StatusInfo(false, (String)null, 5, "mig33"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Mobile Number"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "MSN"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Yahoo!"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "AIM"));
            break;
         case 4:
            // The username input starts out holding the passed text, which may be null for an
            // empty box.
            this.addField("mig33 Username", text);
            this.addWrappedOption("Share my mobile number", false, "Share Mobile");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Continue"));
            break;
         case 5:
            this.addWrappedText("Username");
            // The first credentials entry is shown as a plain label, so it is read-only on this
            // form.
            this.addWrappedText(LoginSettings.credentials[0]);
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addWrappedText("Current Password");
            // This input is type 0, so it is drawn unmasked. If setCredentials runs on this form,
            // it replaces any input captioned "Password" with a masked type 1 item.
            this.items.addElement(new StatusInfo(false, (String)null, 0, "Password"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addField("New Password", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Update"));
            break;
         case 8:
            // String.valueOf turns a null text into the four letters "null" instead of failing.
            this.addWrappedText(String.valueOf(text) + " has added you to his/her contact list.");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Allow"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Reject"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            // This option starts ticked, and the last argument is the key shared by every row the
            // wrapped text produces.
            this.addWrappedOption("Add ".concat(String.valueOf(text)).concat(" to my contact list"), true, "Add to Contact List");
            this.addWrappedOption("Share my mobile number with ".concat(String.valueOf(text)), false, "Share Mobile");
            break;
         case 9:
            this.addField("Display Name", (String)null);
            this.addField("mig33 Username", (String)null);
            this.addField("Mobile Number", (String)null);
            this.addField("MSN Username", (String)null);
            this.addField("Yahoo! ID", (String)null);
            this.addField("AIM Username", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Update"));
            break;
         case 11:
            this.addField("New room name", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Create"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 12:
         case 18:
         case 26:
         case 28:
         case 35:
         case 36:
         case 37:
         case 39:
            // Each line of the text becomes wrapped labels; empty lines become spacers
            int start = 0;

            // Lines are cut at each newline. For example, "a\n\nb" gives a label "a", then a
            // spacer for the empty line, then a label "b".
            int lineEnd;
            while(start < text.length()) {
               lineEnd = text.indexOf("\n", start);
               if(lineEnd == -1) {
                  // The text after the last newline is wrapped here. A trailing newline adds
                  // nothing more, because start then equals text.length() and the loop ends.
                  this.addWrappedText(text.substring(start, text.length()));
                  break;
               }

               if(text.substring(start, lineEnd) != null && text.substring(start, lineEnd).length() != 0) {
                  this.addWrappedText(text.substring(start, lineEnd));
               } else {
                  this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
               }

               // Stepping past the newline keeps indexOf from finding the same break again.
               start = lineEnd + 1;
            }
            break;
         case 13:
            this.addField("Server", GatewayConnection.host);
            this.addField("Port", GatewayConnection.protocolVersion);
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Connect"));
            break;
         case 14:
            this.addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addField("Mobile Number", MessengerScreen.originNumber);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Continue"));
            break;
         case 15:
            this.addField("Username", (String)null);
            // The password pair is built by hand instead of with addField, so its input is type 1
            // (masked) and no spacer separates it from the save option below.
            this.items.addElement(new StatusInfo(false, (String)null, 2, "Password"));
            this.items.addElement(new StatusInfo(false, (String)null, 1, "Password"));
            // Each option starts ticked only when its readSetting slot holds exactly 1.
            this.addWrappedOption("Save Password", MessengerScreen.readSetting(1) == 1, "Save Password");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Login"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Register"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Forgot Details"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Connection Type"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addWrappedText("Connect to:");
            this.addWrappedOption("MSN", MessengerScreen.readSetting(4) == 1, "MSN");
            this.addWrappedOption("Yahoo!", MessengerScreen.readSetting(5) == 1, "Yahoo!");
            this.addWrappedOption("AIM", MessengerScreen.readSetting(7) == 1, "AIM");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addWrappedOption("Show offline contacts", MessengerScreen.readSetting(6) == 1, "Show offline contacts");
            break;
         case 17:
            this.addField("Destination Number", (String)null);
            this.addField("Origin Number", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Call Now"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 20:
            this.addWrappedText(MessengerScreen.unusedText);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Recharge"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Transfer credit"));
            break;
         case 22:
            this.items.addElement(new StatusInfo(false, (String)null, 2, "Username"));
            // The hint row is added only for "MSN", which moves every later item down one index on
            // that form.
            if(text.equals("MSN")) {
               this.addWrappedText("(e.g. user@mail.com)");
            }

            this.items.addElement(new StatusInfo(false, (String)null, 0, "Username"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 2, "Password"));
            this.items.addElement(new StatusInfo(false, (String)null, 1, "Password"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Save"));
            break;
         case 23:
            this.addWrappedText("Invite your friends to join mig33. Get bonus credit when they authenticate their account.");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addField("Mobile Number", (String)null);
            this.addField("Your name", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Invite Friend"));
            break;
         case 25:
            this.addWrappedText("Recharge by:");
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Credit Card"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Voucher/Prepaid Card"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Send Money"));
            break;
         case 27:
            this.addField("Number", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Recharge"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 29:
            this.addField("Name on Card", (String)null);
            this.addField("Credit Card Number", (String)null);
            this.addField("Expiry Date (MMYY)", (String)null);
            this.addField("Verification N0. (CVN)", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Recharge AUD$10"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Recharge AUD$20"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Recharge AUD$50"));
            // The optional notice row sits between the amount buttons and Help, and shifts Help by
            // however many rows the notice wraps into.
            if(MessengerScreen.pendingNotice != null) {
               this.addWrappedText(MessengerScreen.pendingNotice);
            }

            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 30:
            this.addField("Username", (String)null);
            this.addField("Password", (String)null);
            this.items.addElement(new StatusInfo(false, (String)null, 2, "Mobile Number"));
            this.items.addElement(new StatusInfo(false, (String)null, 2, "(Inc. Country Code)"));
            this.items.addElement(new StatusInfo(false, (String)null, 0, "Mobile Number"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addWrappedOption("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Submit"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 34:
            this.addField("Room Name", text);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Search"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 38:
            this.addField("Recipient username", (String)null);
            this.addField(MessengerScreen.amountLabel, (String)null);
            if(MessengerScreen.pendingNotice != null) {
               this.addWrappedText(MessengerScreen.pendingNotice);
            }

            this.items.addElement(new StatusInfo(false, (String)null, 5, "Submit"));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Help?"));
            break;
         case 40:
            this.addWrappedText("This is your mobile number. Please change it if it is incorrect.");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.addField("Mobile Number", MessengerScreen.originNumber);
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Continue"));
            break;
         case 41:
            this.addWrappedText("Enter your activation code to make calls, send SMS and receive your free credit!");
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Enter Code"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Resend Code"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Remind me later"));
            break;
         case 42:
            this.addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
            this.items.addElement(new StatusInfo(false, (String)null, 5, "TCP"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "HTTP"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Manual"));
            break;
         case 43:
            // The wording of the first label depends on whether Main.currentState equals
            // Main.stateOnline.
            this.addWrappedText("Connection test using " + (Main.currentState == Main.stateOnline ? "TCP" : "HTTP") + " is successful. Please select:");
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Login"));
            this.addWrappedText("Or");
            this.items.addElement(new StatusInfo(false, (String)null, 5, "Registration"));
            this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
            break;
         default:
            break;
      }

      this.topIndex = 0;
      // The initial window subtracts each item's height from the space below the title until it
      // goes negative. For example, with a 208-pixel screen and a 16-pixel title, 192 pixels are
      // available, and the item that first drives the total below zero becomes bottomIndex, the
      // partly visible last row.
      int remaining = MessengerScreen.screenHeight - titleHeight;

      int index;
      for(index = 0; index < this.items.size(); ++index) {
         if((remaining = this.layoutItem(index, remaining)) < 0) {
            break;
         }
      }

      // If no item overflowed, index has reached the item count, so bottomIndex becomes the last
      // item.
      if(remaining < 0) {
         this.bottomIndex = index;
      } else {
         this.bottomIndex = index - 1;
      }

      index = 0;
      // Initial focus: the read-only text forms start at topIndex. Forms 15 and 40 start at their
      // first button (Login or Continue), skipping the inputs above it. All others start at the
      // first button or input. The 15/40 loop has no bound and depends on those forms containing a
      // button.
      switch(this.type) {
         case 1:
         case 12:
         case 18:
         case 26:
         case 28:
         case 35:
         case 36:
         case 37:
         case 39:
            index = this.topIndex;
            break;
         case 15:
         case 40:
            for(; this.getItemType(index) != 5; ++index) {
               ;
            }
            break;
         default:
            for(; this.getItemType(index) != 5 && this.getItemType(index) != 0 && this.getItemType(index) != 1 && index < this.items.size(); ++index) {
               ;
            }
      }

      // scrollToItem sets focusIndex and moves the window one row when the chosen item lies
      // outside it.
      this.scrollToItem(index);
   }

   /**
    * A field is three items: a caption label, the input carrying the optional prefill and the same
    * caption, and a spacer. setCredentials finds inputs by that caption.
    */
   private void addField(String label, String value) {
      this.items.addElement(new StatusInfo(false, (String)null, 2, label));
      this.items.addElement(new StatusInfo(false, value == null?null:value, 0, label));
      this.items.addElement(new StatusInfo(false, (String)null, 4, (String)null));
   }

   /**
    * Scrolls the window one row down without moving focus.
    */
   public final void scrollDown() {
      synchronized(this) {
         if(this.bottomIndex <= this.getItemCount() - 1) {
            // The total height here is estimated as every item costing lineHeight+1, not its real
            // per-type height. Scrolling happens only when that estimate exceeds the space below
            // the title.
            int remaining = MessengerScreen.screenHeight - titleHeight - this.getItemCount() * (lineHeight + 1);
            if(remaining < 0) {
               // At the last item, only the paint mode changes to bottom-anchored. Otherwise both
               // ends of the window move down by one.
               if(this.bottomIndex != this.getItemCount() - 1) {
                  ++this.bottomIndex;
                  ++this.topIndex;
               }

               this.scrollMode = 1;
            }
         }
      }
   }

   /**
    * Moves focus to the next item that can take it, scrolling when the target is at or past the
    * bottom of the window.
    */
   public final void focusNext() {
      synchronized(this) {
         if(this.focusIndex < this.getItemCount() - 1) {
            int next = this.focusIndex + 1;

            // Inputs (0, 1), buttons (5) and the first row of a check option can take focus.
            // Labels, spacers and continuation rows of an option are skipped.
            while(next <= this.getItemCount() - 1 && this.getItemType(next) != 0 && this.getItemType(next) != 1 && this.getItemType(next) != 5 && (this.getItemType(next) != 6 || this.getItemType(next) == 6 && !this.isSelectable(next))) {
               ++next;
            }

            // When nothing below can take focus, focus and window stay as they are.
            if(next > this.getItemCount() - 1) {
               return;
            }

            // The target is at or past the last visible row, so the window is rebuilt to end on
            // it.
            if(next >= this.bottomIndex) {
               this.scrollToItem(next);
               // For an option, bottomIndex is pushed over its continuation rows so all of the
               // wrapped text is shown together with its icon row.
               if(this.getItemType(next) == 6) {
                  while(next + 1 <= this.getItemCount() - 1 && this.getItemType(next + 1) == 6 && !this.isSelectable(next + 1)) {
                     ++next;
                  }
               }

               this.bottomIndex = next;
               int remaining = MessengerScreen.screenHeight - titleHeight;

               // This walks upward from bottomIndex, summing heights. top stops at the first item
               // that does not fully fit, or at -1 when every item from 0 fits.
               int top;
               for(top = this.bottomIndex; top >= 0; --top) {
                  remaining = this.layoutItem(top, remaining);
                  if(remaining < 0) {
                     break;
                  }
               }

               // When space is left over, everything from top+1 fits and painting goes top-down.
               // Otherwise the partly hidden item at top becomes topIndex, and painting anchors at
               // the bottom so the focused item is fully shown.
               if(remaining > 0) {
                  this.topIndex = top + 1;
                  this.scrollMode = 0;
                  return;
               }

               this.topIndex = top;
               this.scrollMode = 1;
               return;
            }

            // The target is already inside the window, so scrollToItem only moves focus.
            this.scrollToItem(next);
         }

      }
   }

   /**
    * Scrolls the window one row up without moving focus.
    */
   public final void scrollUp() {
      synchronized(this) {
         if(this.topIndex >= 0) {
            // This re-measures from item 0 to find out whether the whole list overflows the
            // screen. Only then does the window move up by one, and painting returns to top-down.
            int remaining = MessengerScreen.screenHeight - titleHeight;

            for(int index = 0; index < this.getItemCount(); ++index) {
               remaining = this.layoutItem(index, remaining);
               if(remaining < 0) {
                  break;
               }
            }

            if(remaining < 0) {
               if(this.topIndex > 0) {
                  --this.bottomIndex;
                  --this.topIndex;
               }

               this.scrollMode = 0;
            }
         }

      }
   }

   /**
    * Moves focus to the previous item that can take it, bringing that item's caption rows into
    * view.
    */
   public final void focusPrevious() {
      synchronized(this) {
         if(this.focusIndex > 0) {
            int previous;
            // The walk back skips spacers, labels and option continuation rows, and it never goes
            // below index 0.
            for(previous = this.focusIndex - 1; previous > 0 && (this.getItemType(previous) == 4 || this.getItemType(previous) == 2 || this.getItemType(previous) == 6 && !this.isSelectable(previous)); --previous) {
               ;
            }

            // When the walk reaches index 0, focus does not move, even if item 0 itself could take
            // focus.
            if(previous > 0) {
               this.scrollToItem(previous);

               // This backs up over the labels and spacers just above the new focus so a field's
               // caption scrolls in with it. On the login form, moving up from the password input
               // lands on the username input at 1, then backs up to its caption at 0, so topIndex
               // becomes 0.
               while(previous - 1 >= 0 && (this.getItemType(previous - 1) == 4 || this.getItemType(previous - 1) == 2)) {
                  --previous;
               }

               if(previous <= this.topIndex) {
                  this.topIndex = previous;
                  int remaining = MessengerScreen.screenHeight - titleHeight;

                  int bottom;
                  // bottomIndex is recomputed forward from the new top. It ends on the first item
                  // that does not fully fit, or on the item count when all of them fit.
                  for(bottom = this.topIndex; bottom < this.getItemCount(); ++bottom) {
                     remaining = this.layoutItem(bottom, remaining);
                     if(remaining < 0) {
                        break;
                     }
                  }

                  this.bottomIndex = bottom;
                  this.scrollMode = 0;
               }
            }
         }

      }
   }

   // Item types: 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 check option
   private int layoutItem(int index, int remaining) {
      // Each case subtracts exactly what paint's matching draw method returns, so layout and
      // drawing agree. With 16-pixel rows, an input costs 18, a label 17, a spacer 3, a button 20
      // and an option row 18.
      int result = 0;
      switch(this.getItemType(index)) {
         case 0:
         case 1:
            result = remaining - (inputHeight + 2);
            break;
         case 2:
            result = remaining - (lineHeight + 1);
            break;
         case 3:
         default:
            break;
         case 4:
            result = remaining - spacerHeight;
            break;
         case 5:
            result = remaining - (separatorHeight + 2);
            break;
         case 6:
            result = remaining - (itemHeight + 2);
      }

      return result;
   }

   /**
    * Fills every input captioned "Username" or "Password" and moves focus to the first one left
    * empty.
    */
   public final synchronized void setCredentials(String username, String password) {
      int emptyIndex = -1;

      for(int index = 0; index < this.getItemCount(); ++index) {
         if(this.getItemType(index) != 0 && this.getItemType(index) != 1) {
            // Focus moves to the recorded empty input once a button is passed. The check repeats
            // at each later button, always with the same index.
            if(this.getItemType(index) == 5 && emptyIndex != -1) {
               this.scrollToItem(emptyIndex);
            }
         } else if(this.getItemLabel(index).equals("Username")) {
            // The replacement item is always type 0 for Username and type 1 for Password, whatever
            // type the old item had. An empty username records its index even if an empty password
            // was recorded earlier.
            this.items.setElementAt(new StatusInfo(false, username, 0, "Username"), index);
            if(username == null || username.length() == 0) {
               emptyIndex = index;
            }
         } else if(this.getItemLabel(index).equals("Password")) {
            this.items.setElementAt(new StatusInfo(false, password, 1, "Password"), index);
            // An empty password records its index only when nothing has been recorded yet.
            if((password == null || password.length() == 0) && emptyIndex == -1) {
               emptyIndex = index;
            }
         }
      }

   }

   public final synchronized int getItemCount() {
      return this.items.size();
   }

   /**
    * The item type is kept in StatusInfo's priority field, with the codes listed above layoutItem.
    */
   public final synchronized int getItemType(int index) {
      return ((StatusInfo)this.items.elementAt(index)).priority;
   }

   /**
    * visible is what marks the focusable first row of a check option. Continuation rows have it
    * false.
    */
   private synchronized boolean isSelectable(int index) {
      return ((StatusInfo)this.items.elementAt(index)).visible;
   }

   public final synchronized boolean isItemChecked(int index) {
      return ((StatusInfo)this.items.elementAt(index)).selected;
   }

   public final synchronized void setItemChecked(int index, boolean checked) {
      ((StatusInfo)this.items.elementAt(index)).selected = checked;
      // The further rows of a wrapped option take no focus; they follow its first row.
      while(++index < this.items.size() && this.getItemType(index) == 6 && !this.isSelectable(index)) {
         ((StatusInfo)this.items.elementAt(index)).selected = checked;
      }
   }

   /**
    * The label field holds what an input shows. paint draws inputs from it, while labels, buttons
    * and options are drawn from value.
    */
   public final synchronized void setItemText(int index, String text) {
      ((StatusInfo)this.items.elementAt(index)).label = text;
   }

   public final synchronized String getItemText(int index) {
      return ((StatusInfo)this.items.elementAt(index)).label;
   }

   /**
    * This returns the value field, the caption that setCredentials compares and that paint draws
    * on labels, buttons and options.
    */
   public final synchronized String getItemLabel(int index) {
      return ((StatusInfo)this.items.elementAt(index)).value;
   }

   public final synchronized void paint(Graphics graphics) {
      // The arguments are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
      graphics.setFont(Font.getFont(64, 0, 8));
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, MessengerScreen.screenWidth, MessengerScreen.screenHeight);
      int y;
      // For form 42, the image from loadIcon(40) is centred in the area below the title. Here y
      // holds the image's x position.
      if(this.type == 42) {
         Image image = MessengerScreen.loadIcon(40);
         y = (MessengerScreen.screenWidth - image.getWidth()) / 2;
         int imageY = (MessengerScreen.screenHeight - titleHeight + 1 - image.getHeight()) / 2 + titleHeight + 1;
         graphics.drawImage(image, y, imageY, 20);
      }

      // Top-down mode starts just below the title and draws until y passes the screen bottom or
      // the items run out. Unknown types are skipped without taking space.
      if(this.scrollMode == 0) {
         y = titleHeight;
         int index = this.topIndex;

         while(y <= MessengerScreen.screenHeight && index <= this.getItemCount() - 1) {
            graphics.setStrokeStyle(0);
            int itemY;
            int height;
            switch(((StatusInfo)this.items.elementAt(index)).priority) {
               case 0:
                  itemY = y;
                  height = this.drawTextField(graphics, ((StatusInfo)this.items.elementAt(index)).label, y, index == this.focusIndex, false);
                  break;
               case 1:
                  itemY = y;
                  height = this.drawTextField(graphics, ((StatusInfo)this.items.elementAt(index)).label, y, index == this.focusIndex, true);
                  break;
               case 2:
                  itemY = y;
                  height = drawLabel(graphics, ((StatusInfo)this.items.elementAt(index)).value, y);
                  break;
               case 3:
               default:
                  ++index;
                  continue;
               case 4:
                  itemY = y;
                  height = spacerHeight;
                  break;
               case 5:
                  itemY = y;
                  height = drawButton(graphics, ((StatusInfo)this.items.elementAt(index)).value, margin + 2, y, index == this.focusIndex);
                  break;
               case 6:
                  itemY = y;
                  height = drawIconText(graphics, ((StatusInfo)this.items.elementAt(index)).value, margin + 2, y, index == this.focusIndex, ((StatusInfo)this.items.elementAt(index)).visible, ((StatusInfo)this.items.elementAt(index)).selected);
            }

            y = itemY + height;
            ++index;
         }

         // The title bar is drawn after the items in both modes, so it covers any row that reaches
         // into it.
         this.drawTitleBar(graphics);
         if(this.topIndex > 0) {
            MessengerScreen.drawLeftArrow(graphics, MessengerScreen.screenWidth - 7, titleHeight + 4);
         }

         // y past the bottom means the last drawn row was cut off, so the lower marker is drawn.
         if(y > MessengerScreen.screenHeight) {
            MessengerScreen.drawRightArrow(graphics, MessengerScreen.screenWidth - 10, MessengerScreen.screenHeight - 7);
         }

      } else {
         // Bottom-up mode places the first item separatorHeight+4 above the bottom edge, which
         // leaves room for a button of height separatorHeight+2. Each step then moves y up by the
         // height of the item just drawn.
         y = MessengerScreen.screenHeight - separatorHeight - 4;
         int index = this.bottomIndex;

         while(y >= 0 && index >= 0) {
            int itemY;
            int height;
            switch(((StatusInfo)this.items.elementAt(index)).priority) {
               case 0:
                  itemY = y;
                  height = this.drawTextField(graphics, ((StatusInfo)this.items.elementAt(index)).label, y, index == this.focusIndex, false);
                  break;
               case 1:
                  itemY = y;
                  height = this.drawTextField(graphics, ((StatusInfo)this.items.elementAt(index)).label, y, index == this.focusIndex, true);
                  break;
               case 2:
                  itemY = y;
                  height = drawLabel(graphics, ((StatusInfo)this.items.elementAt(index)).value, y);
                  break;
               case 3:
               default:
                  --index;
                  continue;
               case 4:
                  itemY = y;
                  height = spacerHeight;
                  break;
               case 5:
                  itemY = y;
                  height = drawButton(graphics, ((StatusInfo)this.items.elementAt(index)).value, margin + 2, y, index == this.focusIndex);
                  break;
               case 6:
                  itemY = y;
                  height = drawIconText(graphics, ((StatusInfo)this.items.elementAt(index)).value, margin + 2, y, index == this.focusIndex, ((StatusInfo)this.items.elementAt(index)).visible, ((StatusInfo)this.items.elementAt(index)).selected);
            }

            y = itemY - height;
            --index;
         }

         this.drawTitleBar(graphics);
         // The markers appear only when the rows reached above the top. The lower marker is
         // skipped when bottomIndex is the last item.
         if(y < 0) {
            if(this.topIndex >= 0) {
               MessengerScreen.drawLeftArrow(graphics, MessengerScreen.screenWidth - 7, titleHeight + 4);
            }

            if(this.bottomIndex != this.getItemCount() - 1) {
               MessengerScreen.drawRightArrow(graphics, MessengerScreen.screenWidth - 10, MessengerScreen.screenHeight - 7);
            }
         }

      }
   }

   /**
    * The icon follows focus and tick: unfocused and unticked uses loadIcon(1), unfocused and
    * ticked 2, focused and unticked 3, focused and ticked 4. Rows with showIcon false draw no
    * icon, but their text is indented the same so wrapped rows line up. Anchor 20 is TOP|LEFT.
    */
   private static int drawIconText(Graphics graphics, String text, int x, int y, boolean focused, boolean showIcon, boolean checked) {
      graphics.setColor(0, 0, 0);
      if(showIcon) {
         if(focused) {
            int focusedIcon = checked?4:3;
            graphics.drawImage(MessengerScreen.loadIcon(focusedIcon), x, y + 2, 20);
         } else {
            int icon = checked?2:1;
            graphics.drawImage(MessengerScreen.loadIcon(icon), x, y + 2, 20);
         }
      }

      int textY = y + itemHeight / 2 - MessengerScreen.fontHeight(graphics) / 2;
      int textX = x + margin + 12;
      graphics.drawString(text, textX, textY, 20);
      return itemHeight + 2;
   }

   /**
    * Draws the filled title band with the centred title, then outlines both the band and the whole
    * screen.
    */
   private void drawTitleBar(Graphics graphics) {
      graphics.setColor(170, 204, 238);
      graphics.fillRect(2, 2, MessengerScreen.screenWidth - 3, titleHeight - 1);
      graphics.setColor(0, 0, 0);
      int centerX = MessengerScreen.screenWidth / 2;
      int textY = (titleHeight + 2) / 2 - MessengerScreen.fontHeight(graphics) / 2;
      // Anchor 17 is TOP|HCENTER, so the title is centred on centerX.
      graphics.drawString(this.title, centerX, textY, 17);
      graphics.drawRect(0, 0, MessengerScreen.screenWidth - 1, titleHeight + 1);
      graphics.drawRect(0, 0, MessengerScreen.screenWidth - 1, MessengerScreen.screenHeight - 1);
   }

   /**
    * Draws text at the left margin, centred vertically in a lineHeight row, and returns the row
    * height plus a 1-pixel gap.
    */
   private static int drawLabel(Graphics graphics, String text, int y) {
      graphics.setColor(0, 0, 0);
      int textY = y + lineHeight / 2 - MessengerScreen.fontHeight(graphics) / 2;
      int textX = margin;
      graphics.drawString(text, textX, textY, 20);
      return lineHeight + 1;
   }

   /**
    * Focused inputs get a black frame with orange shaded bands inside. Unfocused ones get a grey
    * frame.
    */
   private int drawTextField(Graphics graphics, String text, int y, boolean focused, boolean masked) {
      if(focused) {
         graphics.setColor(0, 0, 0);
         graphics.drawRect(margin, y, this.fieldWidth, inputHeight);
         graphics.setColor(229, 151, 0);
         graphics.drawLine(margin + 1, y + 1, margin + this.fieldWidth - 1, y + 1);
         graphics.setColor(248, 179, 48);
         graphics.drawLine(margin + 1, y + 2, margin + this.fieldWidth - 1, y + 2);
         graphics.setColor(251, 202, 106);
         graphics.drawRect(margin + 1, y + 2, 1, inputHeight - 3);
         graphics.drawRect(margin + this.fieldWidth - 2, y + 2, 1, inputHeight - 3);
         graphics.setColor(253, 216, 137);
         graphics.drawLine(margin + 1, y + inputHeight - 2, margin + this.fieldWidth - 1, y + inputHeight - 2);
         graphics.setColor(255, 240, 207);
         graphics.drawLine(margin + 1, y + inputHeight - 1, margin + this.fieldWidth - 1, y + inputHeight - 1);
      } else {
         graphics.setColor(60, 60, 60);
         graphics.drawRect(margin, y, this.fieldWidth, inputHeight);
      }

      if(text != null && text.length() > 0) {
         String shown;
         // A masked value is drawn as one '*' per character: "abc" becomes "***". The length
         // shows, but the characters do not.
         if(masked) {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < text.length(); ++i) {
               buffer.append('*');
            }

            shown = buffer.toString();
         } else {
            shown = text;
         }

         graphics.setColor(0, 0, 0);
         // The shown text is cut to fit fieldWidth-6 pixels, leaving a 4-pixel inset on the left.
         shown = MessengerScreen.truncateText(shown, this.fieldWidth - 6, graphics);
         int textX = margin + 4;
         int textY = y + inputHeight / 2 - MessengerScreen.fontHeight(graphics) / 2;
         graphics.drawString(shown, textX, textY, 20);
      }

      return inputHeight + 2;
   }

   /**
    * The button width follows its caption: 40-pixel text at x=6 gives right=56. Light top and left
    * edges and dark bottom and right edges frame a filled interior. The returned height is
    * separatorHeight+2, matching layoutItem.
    */
   private static int drawButton(Graphics graphics, String text, int x, int y, boolean focused) {
      int right = x + graphics.getFont().stringWidth(text) + 10;
      int bottom = y + separatorHeight;
      graphics.setColor(148, 149, 162);
      graphics.drawLine(x, bottom - 1, x, y + 1);
      graphics.drawLine(x + 1, y, right - 1, y);
      graphics.setColor(90, 91, 100);
      graphics.drawLine(right, y + 1, right, bottom - 1);
      graphics.drawLine(right - 1, bottom, x + 1, bottom);

      for(int row = y + 1; row <= bottom - 1; ++row) {
         // Each inner row gets its own color from ContactList.blendColor, given the two RGB
         // triples and the row's place within y+1 to bottom-1.
         int[] color = ContactList.blendColor(255, 255, 255, 188, 212, 246, row, y + 1, bottom - 1);
         graphics.setColor(color[0], color[1], color[2]);
         graphics.drawLine(x + 1, row, right - 1, row);
      }

      // Focus adds orange highlight rows over the fill without changing the button's size.
      if(focused) {
         graphics.setColor(255, 240, 207);
         graphics.drawLine(x + 1, y + 1, right - 1, y + 1);
         graphics.setColor(253, 216, 137);
         graphics.drawLine(x + 1, y + 2, right - 1, y + 2);
         graphics.setColor(251, 202, 106);
         graphics.drawRect(x + 1, y + 2, 1, bottom - y - 3);
         graphics.drawRect(right - 2, y + 2, 1, bottom - y - 3);
         graphics.setColor(248, 179, 48);
         graphics.drawLine(x + 1, bottom - 2, right - 1, bottom - 2);
         graphics.setColor(229, 151, 0);
         graphics.drawLine(x + 1, bottom - 1, right - 1, bottom - 1);
      }

      // The font is set again here, so the caption always uses the small plain proportional font
      // whatever the caller left set.
      graphics.setFont(Font.getFont(64, 0, 8));
      graphics.setColor(0, 0, 0);
      int textX = x + 6;
      int fontHeight = MessengerScreen.fontHeight(graphics);
      graphics.drawString(text, textX, y + (bottom - y - fontHeight) / 2, 20);
      return separatorHeight + 2;
   }

   /**
    * Only moves the window by one row. When index is several rows past bottomIndex, topIndex still
    * grows by one while bottomIndex jumps to index, and focusNext recomputes topIndex afterwards.
    */
   public final synchronized void scrollToItem(int index) {
      if(index > this.bottomIndex) {
         ++this.topIndex;
         this.bottomIndex = index;
      } else if(index < this.topIndex) {
         this.topIndex = index;
         --this.bottomIndex;
      }

      this.focusIndex = index;
   }

   /**
    * Splits text into words and packs them greedily into label rows no wider than wrapWidth, as
    * measured with the measuring font.
    */
   private synchronized void addWrappedText(String text) {
      int index = 0;
      int start = 0;
      int wordCount = 0;
      String line = "";
      // The word count is one more than the number of spaces: the loop ends when indexOf returns
      // -1, because ++index then yields 0. "Type of Contact:" gives 3 words, and an empty text
      // gives none, so no row is added. Two adjacent spaces produce an empty word.
      if(text.length() > 0) {
         do {
            ++wordCount;
            index = text.indexOf(" ", index);
         } while(++index > 0);
      }

      for(index = 0; index < wordCount; ++index) {
         String word;
         if(index < wordCount - 1) {
            word = text.substring(start, text.indexOf(" ", start));
            start = text.indexOf(" ", start) + 1;
         } else {
            word = text.substring(start, text.length());
         }

         if(line.length() > 0 && MessengerScreen.measureGraphics.getFont().stringWidth(String.valueOf(line) + " " + word) <= this.wrapWidth) {
            line = line.concat(" " + word);
         } else if(line.length() == 0 && MessengerScreen.measureGraphics.getFont().stringWidth(word) <= this.wrapWidth) {
            line = line.concat(word);
         } else {
            this.items.addElement(new StatusInfo(false, (String)null, 2, line));
            line = word;
         }

         // The row still being built is emitted when the last word has been placed, so each
         // non-empty text adds at least one row.
         if(index + 1 == wordCount) {
            this.items.addElement(new StatusInfo(false, (String)null, 2, line));
         }
      }

   }

   /**
    * Wraps option text the same way, but within wrapWidth-19-margin pixels (147 when wrapWidth is
    * 170), leaving room for the icon column. Every row shares the same tick state and key. Only
    * the first row gets the firstLine flag, so the rest are continuation rows that take no focus
    * and follow the first row's tick.
    */
   private synchronized void addWrappedOption(String text, boolean checked, String key) {
      int index = 0;
      int start = 0;
      int wordCount = 0;
      String line = "";
      boolean firstLine = true;
      if(text.length() > 0) {
         do {
            ++wordCount;
            index = text.indexOf(" ", index);
         } while(++index > 0);
      }

      for(index = 0; index < wordCount; ++index) {
         String word;
         if(index < wordCount - 1) {
            word = text.substring(start, text.indexOf(" ", start));
            start = text.indexOf(" ", start) + 1;
         } else {
            word = text.substring(start, text.length());
         }

         if(line.length() > 0 && MessengerScreen.measureGraphics.getFont().stringWidth(String.valueOf(line) + " " + word) <= this.wrapWidth - 19 - margin) {
            line = line.concat(" " + word);
         } else if(line.length() == 0 && MessengerScreen.measureGraphics.getFont().stringWidth(word) <= this.wrapWidth - 19 - margin) {
            line = line.concat(word);
         } else {
            this.items.addElement(new StatusInfo(firstLine, checked, key, 6, line));
            firstLine = false;
            line = word;
         }

         if(index + 1 == wordCount) {
            this.items.addElement(new StatusInfo(firstLine, checked, key, 6, line));
            firstLine = false;
         }
      }

   }

   /**
    * Zeroes the shared heights and restores the spacer and margin defaults. A form painted after
    * this, without a new constructor, would lay out and draw with zero-height rows.
    */
   public static void cleanup() {
      itemHeight = inputHeight = lineHeight = titleHeight = separatorHeight = 0;
      spacerHeight = 3;
      margin = 4;
   }
}
