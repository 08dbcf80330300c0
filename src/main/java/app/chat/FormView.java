/*
 * Builds and draws one scrollable form screen whose content is chosen by a numeric form type. The
 * constructor fills a Vector of entries (labels, text and masked fields, separators, tab buttons,
 * check rows), works out which slice fits below the header, and focuses a first item. selectNext,
 * selectPrevious, scrollUp and scrollDown move focus and shift the visible window
 * topIndex..bottomIndex, and drawFromBottom tells paint whether to lay items out downward from
 * topIndex or upward from bottomIndex. Row heights are static and shared by every instance: each
 * constructor resets them from the measuring font, and cleanup zeroes them. Public methods lock on
 * the instance.
 */
package app.chat;

import app.chat.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormView
{
	/**
	 * Drawn centred in the header bar by drawHeader.
	 */
	public String	title;
	/**
	 * Selects the layout in the constructor, the initial-focus rule, and whether paint draws the
	 * centred icon (type 42).
	 */
	public int type;
	
	/**
	 * These heights are static, so the form built most recently decides them for all instances;
	 * each is 0 after cleanup until a constructor runs again.
	 */
	private static int headerHeight;
	private static int tabHeight;
	/**
	 * A fixed pixel gap, not taken from the font; cleanup restores it to 3.
	 */
	private static int separatorHeight = 3;
	private static int labelHeight;
	private static int fieldHeight;
	private static int rowHeight;
	
	/**
	 * Left margin for labels and field boxes; tabs and check rows start at indent + 2.
	 */
	private static int indent = 4;
	
	/**
	 * First item drawn when paint lays out downward from the header.
	 */
	private int topIndex = 0;
	/**
	 * Last item in the window; it is the anchor when drawFromBottom is 1.
	 */
	private int bottomIndex = 0;
	/**
	 * 0 draws top-down from topIndex; 1 draws bottom-up from bottomIndex so the last item sits
	 * against the bottom edge.
	 */
	private int drawFromBottom = 0;
	/**
	 * Read from ChatCanvas.screenWidth once, when the instance is created; wrapped lines must
	 * measure no wider than this.
	 */
	private int wrapWidth = ChatCanvas.screenWidth - 6;
	/**
	 * Width of a field box, 20 pixels narrower than the wrap width.
	 */
	private int fieldWidth = wrapWidth - 20;
	
	/**
	 * Index into items, not a count of focusable entries; paint compares it with each index to
	 * choose the highlighted look.
	 */
	public int selectedIndex = 0;
	
	// item kinds: 0 text field, 1 password field, 2 label, 4 separator, 5 tab button, 6 check row
	private Vector items = new Vector();

	
	/**
	 * data is used by only some types: as a prefilled value (4, 34), as a name inserted into text
	 * (8), as the whole text of the plain panels, or compared in type 22; the types that call
	 * length() or equals() on it need it non-null.
	 */
	public FormView(ChatCanvas cc, String title, int type, String data)
	{
		this.title = title;
		this.type = type;
		
		// All three row heights are the measuring font height plus 2, and tabs are 2 taller; with
		// a 12-pixel font, labels, fields and check rows are 14 and tabs 16.
		labelHeight = rowHeight = fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
		headerHeight = labelHeight;
		tabHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
		
		switch (type)
		{
		case 1: // about
			addWrappedLine("Ver: " + Main.version);
			addWrappedLine("Web: www.chatservice.example");
			addWrappedLine("Wap: wap.chatservice.example");
			
			items.addElement(new ChatEntry(false, null, 4, null));
			
			addWrappedLine("Copyright 2006 Example Studio Inc.");
			break;
		case 3: // contact type
			addWrappedLine("Type of Contact:");
			items.addElement(new ChatEntry(false, null, 5, "mig33"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Mobile Number"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "MSN"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Yahoo!"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "AIM"));
			
			break;
		case 4:
			addLabeledField("mig33 Username", data);
			addWrappedCheckLine("Share my mobile number", false, "Share Mobile");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Continue"));
			break;
		case 5: // change password
			addWrappedLine("Username");
			addWrappedLine(ServerLink.credentials[0]);
			items.addElement(new ChatEntry(false, null, 4, null));
			addWrappedLine("Current Password");
			items.addElement(new ChatEntry(false, null, 0, "Password"));
			items.addElement(new ChatEntry(false, null, 4, null));
			addLabeledField("New Password", null);
			items.addElement(new ChatEntry(false, null, 5, "Update"));
			break;
		case 8: // contact request
			addWrappedLine(data + " has added you to his/her contact list.");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Allow"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Reject"));
			items.addElement(new ChatEntry(false, null, 4, null));
			addWrappedCheckLine("Add " + data + " to my contact list", true,
					"Add to Contact List");
			addWrappedCheckLine("Share my mobile number with " + data, false,
					"Share Mobile");
			break;
		case 9: // contact details
			addLabeledField("Display Name", null);
			addLabeledField("mig33 Username", null);
			addLabeledField("Mobile Number", null);
			addLabeledField("MSN Username", null);
			addLabeledField("Yahoo! ID", null);
			addLabeledField("AIM Username", null);
			items.addElement(new ChatEntry(false, null, 5, "Update"));
			break;
		case 11: // create room
			addLabeledField("New room name", null);
			items.addElement(new ChatEntry(false, null, 5, "Create"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		// Each segment between '\n' characters becomes wrapped labels, and an empty segment
		// becomes a separator.
		case 12: // plain text panels, one line per '\n'
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:

			// Trace for "a\n\nb": "a" is wrapped, the empty piece between the two newlines adds a
			// separator, then indexOf returns -1 and "b" is wrapped. A trailing '\n' adds nothing,
			// because the loop ends when lastpos reaches the length.
			int lastpos = 0;
			
			while (lastpos < data.length())
			{
				int pos = data.indexOf("\n", lastpos);
				if (pos == -1)
				{
					addWrappedLine(data.substring(lastpos, data.length()));
					break;
				}
				else
				{
					if (data.substring(lastpos, pos) == null
							|| data.substring(lastpos, pos).length() == 0)
					{
						items.addElement(new ChatEntry(false, null, 4, null));
					}
					else
					{
						addWrappedLine(data.substring(lastpos, pos));
					}
					lastpos = pos + 1;
				}
			}

			break;
		case 13: // server settings
			addLabeledField("Server", GatewayConnection.HOST);
			addLabeledField("Port", GatewayConnection.PROTOCOL_VERSION);
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Connect"));
			break;
		case 14: // forgot details
			addWrappedLine("Your username and password will be sent by SMS to your mobile phone.");
			items.addElement(new ChatEntry(false, null, 4, null));
			addLabeledField("Mobile Number", ChatCanvas.originNumber);
			items.addElement(new ChatEntry(false, null, 5, "Continue"));
			break;
		case 15: // login
			// setCredentials finds fields by the exact labels "Username" and "Password", so those
			// label strings act as keys.
			addLabeledField("Username", null);
			items.addElement(new ChatEntry(false, null, 2, "Password"));
			items.addElement(new ChatEntry(false, null, 1, "Password"));
			// The initial tick comes from a stored setting: the box starts checked only when
			// loadSetting returns 1.
			addWrappedCheckLine("Save Password", ChatCanvas
					.loadSetting(1) == 1,
					"Save Password");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Login"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Register"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5,
					"Forgot Details"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5,
					"Connection Type"));
			items.addElement(new ChatEntry(false, null, 4, null));
			addWrappedLine("Connect to:");
			addWrappedCheckLine("MSN", ChatCanvas
					.loadSetting(4) == 1, "MSN");
			addWrappedCheckLine("Yahoo!", ChatCanvas
					.loadSetting(5) == 1,
					"Yahoo!");
			addWrappedCheckLine("AIM", ChatCanvas
					.loadSetting(7) == 1, "AIM");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 4, null));
			addWrappedCheckLine(
					"Show offline contacts",
					ChatCanvas
							.loadSetting(6) == 1,
					"Show offline contacts");
			break;
		case 17: // call
			addLabeledField("Destination Number", null);
			addLabeledField("Origin Number", null);
			items.addElement(new ChatEntry(false, null, 5, "Call Now"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 20: // credit alert
			addWrappedLine(ChatCanvas.lastInput);
			items.addElement(new ChatEntry(false, null, 5, "Recharge"));
			items.addElement(new ChatEntry(false, null, 5,
					"Transfer credit"));
			break;
		case 22: // IM account login
			items.addElement(new ChatEntry(false, null, 2,
					"Username"));
			// The example hint line is added only for one value of data.
			if (data.equals("MSN"))
			{
				addWrappedLine("(e.g. user@mail.com)");
			}
			items
					.addElement(new ChatEntry(false, null, 0,
							"Username"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 2,
					"Password"));
			items.addElement(new ChatEntry(false, null, 1,
					"Password"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Save"));
			break;
		case 23: // invite friend
			addWrappedLine("Invite your friends to join mig33. Get bonus credit when they authenticate their account.");
			items.addElement(new ChatEntry(false, null, 4, null));
			addLabeledField("Mobile Number", null);
			addLabeledField("Your name", null); // the sender
			items.addElement(new ChatEntry(false, null, 5,
					"Invite Friend"));
			break;
		case 25: // recharge options
			addWrappedLine("Recharge by:");
			items.addElement(new ChatEntry(false, null, 5, "Credit Card"));
			items.addElement(
					new ChatEntry(false, null, 5,
					"Voucher/Prepaid Card"));
			items.addElement(
					new ChatEntry(false, null, 5, "Send Money"));
			break;
		case 27: // voucher number
			addLabeledField("Number", null);
			items.addElement(new ChatEntry(false, null, 5, "Recharge"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 29: // credit card
			addLabeledField("Name on Card", null);
			addLabeledField("Credit Card Number", null);
			addLabeledField("Expiry Date (MMYY)", null);
			addLabeledField("Verification N0. (CVN)", null);
			items.addElement(new ChatEntry(false, null, 5, "Recharge AUD$10"));
			items.addElement(new ChatEntry(false, null, 5, "Recharge AUD$20"));
			items.addElement(new ChatEntry(false, null, 5, "Recharge AUD$50"));
			// The optional status text sits between the amount buttons and the Help tab.
			if (ChatCanvas.statusText != null)
			{
				addWrappedLine(ChatCanvas.statusText);
			}
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 30: // registration
			addLabeledField("Username", null);
			addLabeledField("Password", null);
			items.addElement(new ChatEntry(false, null, 2,
					"Mobile Number"));
			items.addElement(new ChatEntry(false, null, 2,
					"(Inc. Country Code)"));
			items.addElement(new ChatEntry(false, null, 0,
					"Mobile Number"));
			items.addElement(new ChatEntry(false, null, 4, null));
			addWrappedCheckLine(
					"I agree to the terms and conditions (see www.chatservice.example)",
					true, "TC");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Submit"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 34: // room search
			addLabeledField("Room Name", data);
			items.addElement(new ChatEntry(false, null, 5, "Search"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 38: // credit transfer
			addLabeledField("Recipient username", null);
			addLabeledField(ChatCanvas.amountLabel, null);
			
			if (ChatCanvas.statusText != null)
			{
				addWrappedLine(ChatCanvas.statusText);
			}
			items.addElement(new ChatEntry(false, null, 5, "Submit"));
			items.addElement(new ChatEntry(false, null, 5, "Help?"));
			break;
		case 40: // mobile number check
			addWrappedLine("This is your mobile number. Please change it if it is incorrect.");
			items.addElement(new ChatEntry(false, null, 4, null));
			addLabeledField("Mobile Number", ChatCanvas.originNumber);
			items.addElement(new ChatEntry(false, null, 5, "Continue"));
			break;
		case 41: // activation
			addWrappedLine("Enter your activation code to make calls, send SMS and receive your free credit!");
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Enter Code"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Resend Code"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Remind me later"));
			break;
		case 42: // connection type
			addWrappedLine("Please select your connection type below. If you are unsure, try TCP first.");
			items.addElement(new ChatEntry(false, null, 5, "TCP"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "HTTP"));
			items.addElement(new ChatEntry(false, null, 4, null));
			items.addElement(new ChatEntry(false, null, 5, "Manual"));
			break;
		case 43: // connection test result
			// The message names TCP when Main.state equals STATE_ONLINE and HTTP otherwise.
			addWrappedLine("Connection test using " + (Main.state == Main.STATE_ONLINE ? "TCP" : "HTTP") + " is successful. Please select:");
			items.addElement(new ChatEntry(false, null, 5, "Login"));
			addWrappedLine("Or");
			items.addElement(new ChatEntry(false, null, 5, "Registration"));
			items.addElement(new ChatEntry(false, null, 4, null));
			break;
		}

		// Fits items from index 0 into the space under the header by subtracting each item's
		// height. Example: 86 pixels and five fields of 16 leave 70, 54, 38, 22, 6; a sixth gives
		// -10, so bottomIndex is 5, a partly visible item. If everything fits, idx ends at
		// items.size() and bottomIndex is the last index.
		topIndex = 0;
		int height = ChatCanvas.screenHeight - headerHeight;
		int idx = 0;
		while (idx < items.size() && (height = advanceY(idx, height)) >= 0)
			idx++;
		if (height < 0)
		{
			bottomIndex = idx;
		}
		else
		{
			bottomIndex = idx - 1;
		}
		
		// Picks the first focused item. The text panels and the about screen focus topIndex, which
		// is 0. Types 15 and 40 skip straight to their first tab, which both layouts contain. All
		// other types take the first field, masked field or tab.
		int firstIdx = 0;
		switch (this.type)
		{
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
			firstIdx = topIndex;
			break;
		case 15:
		case 40:
			while (getItemType(firstIdx) != 5)
			{
				firstIdx++;
			}
			break;
		default:
			while (getItemType(firstIdx) != 5
					&& getItemType(firstIdx) != 0
					&& getItemType(firstIdx) != 1
					&& firstIdx < items.size())
			{
				firstIdx++;
			}
			break;
		}

		// selectIndex also shifts the window when the chosen index lies past bottomIndex.
		selectIndex(firstIdx);
	}
	
	/**
	 * Adds a label, a text field that keeps the same label as its lookup key, and a separator, in
	 * that order. The field is kind 0, so its content is shown unmasked.
	 */
	private void addLabeledField(String label, String value)
	{
		items.addElement(new ChatEntry(false, null,
				2, label));
		items.addElement(new ChatEntry(false, value != null ? value : null,
				0, label));
		items.addElement(new ChatEntry(false, null, 4, null));
	}
	
	/**
	 * Moves the window down one item only when a rough overflow test passes: the item count times
	 * labelHeight + 1 exceeds the space below the header. For example, 6 items × 15 = 90 against
	 * 86 pixels passes. At the last item only the bottom-anchored mode is set.
	 */
	public final void scrollDown()
	{
		synchronized (this)
		{
			if (bottomIndex <= itemCount() - 1
					&& ChatCanvas.screenHeight - headerHeight - itemCount()
							* (labelHeight + 1) < 0)
			{
				if (bottomIndex != itemCount() - 1)
				{
					bottomIndex++;
					topIndex++;
				}
				drawFromBottom = 1;
			}
		}
	}
	
	/**
	 * Focusable entries are fields (0, 1), tabs (5), and check rows whose active flag is set. The
	 * flag marks the first row of a wrapped option, so continuation rows are skipped. If nothing
	 * focusable follows, the selection stays put.
	 */
	public final void selectNext()
	{
		synchronized (this)
		{
			if (selectedIndex < itemCount() - 1)
			{
				int idx = selectedIndex + 1;
				while (idx <= itemCount() - 1 && getItemType(idx) != 0
						&& getItemType(idx) != 1
						&& getItemType(idx) != 5
						&& (getItemType(idx) != 6
								|| getItemType(idx) == 6
								&& !isItemFlagged(idx)))
				{
					idx++;
				}
				if (idx > itemCount() - 1)
				{
					return;
				}
				else if (idx >= bottomIndex)
				{
					selectIndex(idx);
					// For a check option, bottomIndex is stretched over its continuation rows so
					// the whole wrapped text becomes visible.
					if (getItemType(idx) == 6)
					{
						while (idx + 1 <= itemCount() - 1
								&& getItemType(idx + 1) == 6
								&& !isItemFlagged(idx + 1))
						{
							idx++;
						}
					}
					bottomIndex = idx;
					
					// Walks backward from bottomIndex, subtracting heights. Example: 86 pixels and
					// tabs of 18 leave 68, 50, 32, 14, then -4, so the fifth item back becomes
					// topIndex, partly cut, and drawing switches to bottom-up. If the walk runs
					// past index 0 with space left, topIndex is 0 and drawing is top-down.
					int y = ChatCanvas.screenHeight - headerHeight;
					int bottom = bottomIndex;
					while (bottom >= 0 && (y = advanceY(bottom, y)) >= 0)
						bottom--;
					if (y > 0)
					{
						topIndex = bottom + 1;
						drawFromBottom = 0;
					}
					else
					{
						topIndex = bottom;
						drawFromBottom = 1;
					}
				}
				else
				{
					selectIndex(idx);
				}
			}
			return;
		}
	}
	
	/**
	 * Measures the whole list from index 0 to see whether it overflows the screen. Only then does
	 * it move the window up by one, while topIndex > 0, and return to top-down drawing.
	 */
	public final void scrollUp()
	{
		synchronized (this)
		{
			if (topIndex >= 0)
			{
				int height = ChatCanvas.screenHeight - headerHeight;
				int idx = 0;
				while (idx < itemCount() && (height = advanceY(idx++, height)) >= 0)
					;
				if (height < 0)
				{
					if (topIndex > 0)
					{
						bottomIndex--;
						topIndex--;
					}
					drawFromBottom = 0;
				}
			}
		}
	}
	
	/**
	 * Walks back past separators, labels and continuation check rows. A target is selected only
	 * when its index is above 0, so moving back never lands on the first entry.
	 */
	public final void selectPrevious()
	{
		synchronized (this)
		{
			if (selectedIndex > 0)
			{
				int idx = selectedIndex - 1;
				while (idx > 0 && (getItemType(idx) == 4
						|| getItemType(idx) == 2
						|| getItemType(idx) == 6
						&& !isItemFlagged(idx)))
				{
					idx--;
				}
				if (idx > 0)
				{
					selectIndex(idx);

					// Extends the view start upward over the labels and separators directly above
					// the target, so a field appears together with its caption.
					while (idx - 1 >= 0
							&& (getItemType(idx - 1) == 4 || getItemType(idx - 1) == 2))
					{
						--idx;
					}
					
					if (idx <= topIndex)
					{
						topIndex = idx;
						
						// Recomputes the bottom by filling forward from the new topIndex.
						// bottomIndex ends on the first item that does not fit, or on itemCount()
						// if all fit.
						int y = ChatCanvas.screenHeight - headerHeight;
						int top = topIndex;
						while (top < itemCount() && (y = advanceY(top, y)) >= 0)
							top++;
						bottomIndex = top;
						drawFromBottom = 0;
					}
				}
			}
			return;
		}
	}
	
	/**
	 * Returns y reduced by the item's height. Each amount matches what the corresponding draw
	 * method returns, so layout and painting stay in step. An unlisted kind returns 0 rather than
	 * a reduced y.
	 */
	private int advanceY(int idx, int y)
	{
		switch (getItemType(idx))
		{
		case 2:
			y -= labelHeight + 1;
			break;
		case 6:
			y -= rowHeight + 2;
			break;
		case 0:
		case 1:
			y -= fieldHeight + 2;
			break;
		case 4:
			y -= separatorHeight;
			break;
		case 5:
			y -= tabHeight + 2;
			break;
		default:
			return 0;
		}
		return y;
	}
	
	/**
	 * Each field labelled "Username" or "Password" is replaced by a new entry holding the value;
	 * the username becomes kind 0 and the password kind 1. lastUnset keeps the last empty
	 * username, or else the first empty password. At every tab after it, focus moves there.
	 * Example: username "x" and password "" focus the password field.
	 */
	public final synchronized void setCredentials(String username, String password)
	{
		int lastUnset = -1;
		for (int idx = 0; idx < itemCount(); idx++)
		{
			if (getItemType(idx) == 0 || getItemType(idx) == 1)
			{
				if (getItemLabel(idx).equals("Username"))
				{
					items.setElementAt(new ChatEntry(false, username,
							0, "Username"), idx);
					if (username == null || username.length() == 0)
					{
						lastUnset = idx;
					}
				}
				else if (getItemLabel(idx).equals("Password"))
				{
					items.setElementAt(new ChatEntry(false, password,
							1, "Password"), idx);
					if (password == null || password.length() == 0)
					{
						if (lastUnset == -1)
						{
							lastUnset = idx;
						}
					}
				}
			}
			else if (getItemType(idx) == 5)
			{
				if (lastUnset != -1)
				{
					selectIndex(lastUnset);
				}
			}
		}
	}
	
	public final synchronized int itemCount()
	{
		return items.size();
	}

	/**
	 * Indexes the Vector directly, so an index outside 0..itemCount()-1 throws.
	 */
	public final synchronized int getItemType(int idx)
	{
		return ((ChatEntry)items.elementAt(idx)).type;
	}
	
	/**
	 * For check rows, true only on the first row of a wrapped option.
	 */
	private synchronized boolean isItemFlagged(int idx)
	{
		return ((ChatEntry)items.elementAt(idx)).active;
	}
	
	/**
	 * The tick state; rows of one option share it through setItemChecked.
	 */
	public final synchronized boolean isItemChecked(int idx)
	{
		return ((ChatEntry)items.elementAt(idx)).marked;
	}
	
	public final synchronized void setItemChecked(int idx, boolean set)
	{
		((ChatEntry)items.elementAt(idx)).marked = set;
		// The further rows of a wrapped option take no focus; they follow its first row.
		while (++idx < items.size() && getItemType(idx) == 6 && !isItemFlagged(idx))
			((ChatEntry)items.elementAt(idx)).marked = set;
	}
	
	public final synchronized void setItemText(int idx, String s)
	{
		((ChatEntry)items.elementAt(idx)).name = s;
	}
	
	/**
	 * The field's current value, which may be null for an empty field.
	 */
	public final synchronized String getItemText(int idx)
	{
		return ((ChatEntry)items.elementAt(idx)).name;
	}
	
	/**
	 * The label text; for fields, the key that setCredentials matches on.
	 */
	public final synchronized String getItemLabel(int idx)
	{
		return ((ChatEntry)items.elementAt(idx)).detail;
	}
	
	/**
	 * Clears to white, draws the optional icon for type 42, then the items, and finally the header
	 * on top. Drawing the header last covers any item that overlaps the top.
	 */
	public final synchronized void paint(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);

		if (type == 42)
		{
			Image icon = ChatCanvas.getIcon(40);
			g.drawImage(icon,
					(ChatCanvas.screenWidth - icon.getWidth()) / 2,
					headerHeight + 1 + (ChatCanvas.screenHeight - headerHeight + 1 - icon
							.getHeight())
							/ 2, Graphics.TOP | Graphics.LEFT);
		}
		
		if (drawFromBottom == 0)
		{
			// Lays items downward starting under the header, and stops once y passes the screen
			// bottom, so the last item drawn may be clipped.
			int y = headerHeight;
			for (int idx = topIndex; y <= ChatCanvas.screenHeight
					&& idx <= itemCount() - 1; ++idx)
			{
				g.setStrokeStyle(Graphics.SOLID);
				switch (((ChatEntry) items.elementAt(idx)).type)
				{
				case 4:
					y += separatorHeight;
					break;
				case 2:
					y += drawLabel(g, ((ChatEntry) items.elementAt(idx)).detail, y);
					break;
				case 1:
					y += drawTextField(g, ((ChatEntry) items.elementAt(idx)).name,
							y, idx == selectedIndex, true);
					break;
				case 0:
					y += drawTextField(g, ((ChatEntry) items.elementAt(idx)).name,
							y, idx == selectedIndex, false);
					break;
				case 5:
					y += drawTab(g, ((ChatEntry) items.elementAt(idx)).detail,
							indent + 2, y, idx == selectedIndex);
					break;
				case 6:
					y += drawCheckRow(g,
							((ChatEntry) items.elementAt(idx)).detail,
							indent + 2, y,
							idx == selectedIndex,
							((ChatEntry) items.elementAt(idx)).active,
							((ChatEntry) items.elementAt(idx)).marked);
					break;
				}
			}
			
			drawHeader(g);
			
			// Scroll markers: one near the top when items are hidden above, one at the bottom when
			// drawing ran past the screen edge.
			if (topIndex > 0)
			{
				ChatCanvas.drawCornerLeft(g, ChatCanvas.screenWidth - 7,
						headerHeight + 4);
			}
			if (y > ChatCanvas.screenHeight)
			{
				ChatCanvas.drawCornerRight(g, ChatCanvas.screenWidth - 10,
						ChatCanvas.screenHeight - 7);
			}
		}
		else
		{
			// Starts one tab height plus 4 above the bottom edge. Each item is drawn with its top
			// at y, and then y moves up by that item's height.
			int y = ChatCanvas.screenHeight - tabHeight - 4;
			for (int idx = bottomIndex; y >= 0 && idx >= 0; idx--)
			{
				switch (((ChatEntry) items.elementAt(idx)).type)
				{
				case 4:
					y -= separatorHeight;
					break;
				case 2:
					y -= drawLabel(g, ((ChatEntry) items.elementAt(idx)).detail, y);
					break;
				case 1:
					y -= drawTextField(g, ((ChatEntry) items.elementAt(idx)).name,
							y, idx == selectedIndex, true);
					break;
				case 0:
					y -= drawTextField(g, ((ChatEntry) items.elementAt(idx)).name,
							y, idx == selectedIndex, false);
					break;
				case 5:
					y -= drawTab(g, ((ChatEntry) items.elementAt(idx)).detail,
							indent + 2, y, idx == selectedIndex);
					break;
				case 6:
					y -= drawCheckRow(g,
							((ChatEntry) items.elementAt(idx)).detail,
							indent + 2, y,
							idx == selectedIndex,
							((ChatEntry) items.elementAt(idx)).active,
							((ChatEntry) items.elementAt(idx)).marked);
					break;
				}
			}
			drawHeader(g);
			
			// In bottom-up mode, markers appear only when the items ran off the top. The lower
			// marker is skipped if the window already ends at the last item.
			if (y < 0)
			{
				if (topIndex >= 0)
				{
					ChatCanvas.drawCornerLeft(g, ChatCanvas.screenWidth - 7,
							headerHeight + 4);
				}
				if (bottomIndex != itemCount() - 1)
				{
					ChatCanvas.drawCornerRight(g, ChatCanvas.screenWidth - 10,
							ChatCanvas.screenHeight - 7);
				}
			}
		}
	}
	
	/**
	 * The icon appears only on an option's first row. Selected rows use icon 3 or 4 and others 1
	 * or 2, with the higher number when set. Text starts indent + 12 right of x and is vertically
	 * centred in the row.
	 */
	private static int drawCheckRow(Graphics g, String str, int x, int y,
			boolean selected, boolean first, boolean set)
	{
		g.setColor(0, 0, 0);
		if (first)
		{
			Image icon = selected ? ChatCanvas.getIcon(set ? 4
					: 3)
					: ChatCanvas.getIcon(set ? 2
							: 1);
			g.drawImage(icon, x, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString(str, x + indent + 12,
				y + rowHeight / 2
				- ChatCanvas.getFontHeight(g) / 2,
				Graphics.TOP | Graphics.LEFT);
		return rowHeight + 2;
	}
	
	/**
	 * Fills the header bar, centres the title, outlines the header and then the whole screen
	 * border.
	 */
	private void drawHeader(Graphics g)
	{
		g.setColor(170, 204, 238);
		g.fillRect(2, 2, ChatCanvas.screenWidth - 3, headerHeight - 1);
		g.setColor(0, 0, 0);
		g.drawString(title, ChatCanvas.screenWidth / 2, (headerHeight + 2) / 2
				- ChatCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(0, 0, ChatCanvas.screenWidth - 1, headerHeight + 1);
		g.drawRect(0, 0, ChatCanvas.screenWidth - 1,
				ChatCanvas.screenHeight - 1);
	}
	
	/**
	 * Returns labelHeight + 1, the same step advanceY uses for labels.
	 */
	private static int drawLabel(Graphics g, String str, int y)
	{
		g.setColor(0, 0, 0);
		g.drawString(str, indent, y + labelHeight / 2 - ChatCanvas.getFontHeight(g) / 2,
				Graphics.TOP | Graphics.LEFT);
		return labelHeight + 1;
	}
	
	/**
	 * A selected field gets a layered border of graded orange lines; others get a plain grey box.
	 * Masked fields show one '*' per character, so "abc" draws as "***". Text is ellipsized to fit
	 * fieldWidth - 6.
	 */
	private int drawTextField(Graphics g, String str, int y, boolean selected,
			boolean pass)
	{
		if (selected)
		{
			g.setColor(0, 0, 0);
			g.drawRect(indent, y, fieldWidth, fieldHeight);
			g.setColor(229, 151, 0);
			g.drawLine(indent + 1, y + 1, indent + fieldWidth - 1, y + 1);
			g.setColor(248, 179, 48);
			g.drawLine(indent + 1, y + 2, indent + fieldWidth - 1, y + 2);
			g.setColor(251, 202, 106);
			g.drawRect(indent + 1, y + 2, 1, fieldHeight - 3);
			g.drawRect(indent + fieldWidth - 2, y + 2, 1, fieldHeight - 3);
			g.setColor(253, 216, 137);
			g.drawLine(indent + 1, y + fieldHeight - 2, indent + fieldWidth - 1, y + fieldHeight - 2);
			g.setColor(255, 240, 207);
			g.drawLine(indent + 1, y + fieldHeight - 1, indent + fieldWidth - 1, y + fieldHeight - 1);
		}
		else
		{
			g.setColor(60, 60, 60);
			g.drawRect(indent, y, fieldWidth, fieldHeight);
		}
		
		if (str != null && str.length() > 0)
		{
			if (pass)
			{
				StringBuffer sb = new StringBuffer();
				int i;
				for (i = 0; i < str.length(); i++)
				{
					sb.append('*');
				}
				str = sb.toString();
			}
			g.setColor(0, 0, 0);
			g.drawString(ChatCanvas.ellipsize(str, fieldWidth - 6, g), indent + 4,
					y + fieldHeight / 2
					- ChatCanvas.getFontHeight(g) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		
		return fieldHeight + 2;
	}
	
	/**
	 * The tab is as wide as the text plus 10. Lighter top-left and darker bottom-right lines give
	 * a bevel. When selected, the rows of the fill carry the same highlight colours as a selected
	 * field, in reverse order.
	 */
	private static int drawTab(Graphics g, String str, int x, int y,
			boolean selected)
	{
		int x2 = x + g.getFont().stringWidth(str) + 10;
		int y2 = y + tabHeight;
		g.setColor(148, 149, 162);
		g.drawLine(x, y2 - 1, x, y + 1);
		g.drawLine(x + 1, y, x2 - 1, y);
		g.setColor(90, 91, 100);
		g.drawLine(x2, y + 1, x2, y2 - 1);
		g.drawLine(x2 - 1, y2, x + 1, y2);
		// Fill one row at a time with a colour from ContactList.blendColor between the two
		// given colours.
		for (int idx = y + 1; idx <= y2 - 1; ++idx)
		{
			int[] cgrad = ContactList.blendColor(255, 255, 255, 188, 212, 246, idx, y + 1, y2 - 1);
			g.setColor(cgrad[0], cgrad[1], cgrad[2]);
			g.drawLine(x + 1, idx, x2 - 1, idx);
		}
		if (selected)
		{
			g.setColor(255, 240, 207);
			g.drawLine(x + 1, y + 1, x2 - 1, y + 1);
			g.setColor(253, 216, 137);
			g.drawLine(x + 1, y + 2, x2 - 1, y + 2);
			g.setColor(251, 202, 106);
			g.drawRect(x + 1, y + 2, 1, y2 - y - 3);
			g.drawRect(x2 - 2, y + 2, 1, y2 - y - 3);
			g.setColor(248, 179, 48);
			g.drawLine(x + 1, y2 - 2, x2 - 1, y2 - 2);
			g.setColor(229, 151, 0);
			g.drawLine(x + 1, y2 - 1, x2 - 1, y2 - 1);
		}
		// Sets the small proportional font before measuring the height used to centre the text.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.drawString(str, x + 6,
				y + (y2 - y - ChatCanvas.getFontHeight(g)) / 2,
				Graphics.TOP | Graphics.LEFT);
		return tabHeight + 2;
	}
	
	/**
	 * Shifts the window by at most one step. Example: with window 0..5, selecting 9 gives window
	 * 1..9. Callers such as selectNext recompute topIndex afterwards when they need an exact fit.
	 */
	public final synchronized void selectIndex(int idx)
	{
		if (idx > bottomIndex)
		{
			bottomIndex = idx;
			topIndex++;
		}
		else if (idx < topIndex)
		{
			topIndex = idx;
			bottomIndex--;
		}
		selectedIndex = idx;
	}
	
	/**
	 * Counts words as the number of spaces plus one: when indexOf returns -1, ++pos becomes 0 and
	 * the loop ends, so "a b c" gives 3 and an empty string gives 0 and adds nothing. Words are
	 * then packed greedily. For example, if "aa bb" fits wrapWidth but "aa bb cc" does not, the
	 * labels are "aa bb" and "cc".
	 */
	private synchronized void addWrappedLine(String str)
	{
		String s = "";
		int pos = 0;
		int nwords = 0;

		if (str.length() > 0)
		{
			do
			{
				nwords++;
				pos = str.indexOf(" ", pos);
			}
			while (++pos > 0);
		}
		
		int lastpos = 0;
		for (int idx = 0; idx < nwords; idx++)
		{
			String w;

			if (idx < (nwords - 1))
			{
				w = str.substring(lastpos, str.indexOf(" ", lastpos));
				lastpos = str.indexOf(" ", lastpos) + 1;
			}
			else
			{
				w = str.substring(lastpos, str.length());
			}
			
			if (s.length() > 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(s + " " + w) <= wrapWidth)
			{
				s = s + " " + w;
			}
			else if (s.length() == 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(w) <= wrapWidth)
			{
				s = s + w;
			}
			else
			{
				items.addElement(new ChatEntry(false, null, 2, s));
				s = w;
			}
		
			if ((idx + 1) == nwords)
			{
				items.addElement(new ChatEntry(false, null, 2, s));
			}
		}
	}
	
	/**
	 * Wraps like addWrappedLine, but into a width 19 + indent (23) pixels narrower, leaving room
	 * for the check icon. Only the first row is flagged as focusable. Every row shares the checked
	 * state and the label key that identifies the option.
	 */
	private synchronized void addWrappedCheckLine(String str, boolean checked, String label)
	{
		String s = "";
		boolean first = true;
		int pos = 0;
		int nwords = 0;

		if (str.length() > 0)
		{
			do
			{
				nwords++;
				pos = str.indexOf(" ", pos);
			}
			while (++pos > 0);
		}
		
		int lastpos = 0;
		for (int idx = 0; idx < nwords; idx++)
		{
			String w;

			if (idx < (nwords - 1))
			{
				w = str.substring(lastpos, str.indexOf(" ", lastpos));
				lastpos = str.indexOf(" ", lastpos) + 1;
			}
			else
			{
				w = str.substring(lastpos, str.length());
			}
			int dc = 19 + indent;
			if (s.length() > 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(s + " " + w) <= wrapWidth - dc)
			{
				s = s + " " + w;
			}
			else if (s.length() == 0
					&& ChatCanvas.measureGraphics.getFont().stringWidth(w) <= wrapWidth - dc)
			{
				s = s + w;
			}
			else
			{
				items.addElement(new ChatEntry(first, checked, label, 6,
						s));
				first = false;
				s = w;
			}
			
			if ((idx + 1) == nwords)
			{
				items.addElement(new ChatEntry(first, checked, label, 6,
						s));
				first = false;
			}
		}
	}

	/**
	 * Resets the shared static sizes. Heights stay 0 until the next constructor recomputes them
	 * from the font.
	 */
	public static void cleanup() {
		headerHeight = tabHeight = labelHeight = fieldHeight = rowHeight = 0;
		separatorHeight = 3;
		indent = 4;
	}
}
