/*
 * Builds and draws a scrollable form. The constructor fills a vector of ChatInfo items chosen by
 * the screen type, measures which of them fit, and focuses the first selectable one. Each item's
 * level is its kind: 2 label, 0 text field, 1 masked field, 5 button, 4 spacer, 6 option row.
 * selectNext, selectPrevious, scrollDown and scrollUp move the focus and the visible window held
 * in topIndex and bottomIndex. paintMenu draws that window either downward from topIndex or upward
 * from bottomIndex, depending on layoutMode. measureItem and the draw helpers must agree on
 * per-kind heights, which live in static fields set by each constructor and zeroed by cleanup.
 */
package app.chat.ui;

import bkii.d.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen {

	/**
	 * These heights are static, so building any form resets them for every form, and both
	 * measureItem and the draw methods read them. A 12-pixel font gives 14 for text, box, label
	 * and header.
	 */
	private static int textHeight;
	private static int boxHeight;
	private static int labelHeight;
	private static int headerHeight;
	/**
	 * Button height is the font height plus 4, e.g. 16 for a 12-pixel font; measureItem and
	 * drawButton each add 2 more.
	 */
	private static int rowHeight;
	/**
	 * Spacer height and left margin in pixels; cleanup restores these defaults.
	 */
	private static int gap = 3;
	private static int indent = 4;
	public String title;
	public int type;
	/**
	 * Index of the focused item; paintMenu highlights only this index.
	 */
	public int selected = 0;
	/**
	 * Together with bottomIndex this bounds the visible window. bottomIndex may name an item that
	 * only partly fits, and selectPrevious can leave it at getItemCount().
	 */
	private int topIndex = 0;
	private int bottomIndex = 0;
	// 0: items are laid out downwards from topIndex, 1: upwards from bottomIndex
	private int layoutMode = 0;
	/**
	 * Taken from the screen width when the form is built: width 176 gives 170 for wrapped text and
	 * 150 for input boxes.
	 */
	private int maxTextWidth = MainCanvas.screenWidth - 3 * 2;
	private int fieldWidth = maxTextWidth - 20;

	/**
	 * Items in display order; selected, topIndex and bottomIndex are indices into this vector, and
	 * its order is the focus order.
	 */
	private Vector items = new Vector();

	/**
	 * The line-splitting types and type 22 call methods on text, so they need it non-null; other
	 * types only put it into a label, field or option, or ignore it.
	 */
	public FormScreen(MainCanvas canvas, String title, int type, String text) {
		this.title = title;
		this.type = type;
		// Labels, boxes, option rows and the header all share the font height plus 2.
		int lineHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
		headerHeight = labelHeight = boxHeight = textHeight = lineHeight;
		rowHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
		switch (this.type) {
		case 1:
			addWrappedLabel(new StringBuffer().append("Ver: ")
					.append(Main.appVersion).toString());
			addWrappedLabel("Web: www.chatnet.example");
			addWrappedLabel("Wap: wap.chatnet.example");
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedLabel("Copyright 2006 Example Software Pty Ltd.");
			break;
		case 15:
			addLabeledField("Username", null);
			// The Password caption and masked box are added directly, not through addLabeledField,
			// so no spacer follows them before the Save Password option.
			items.addElement(new ChatInfo(false, null, 2, "Password"));
			items.addElement(new ChatInfo(false, null, 1, "Password"));
			// The checked state comes from stored setting 1; the last argument is stored with
			// every row of the option.
			addWrappedOption("Save Password",
					MainCanvas.readSetting(1) == 1, "Save Password");
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Login"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Register"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Forgot Details"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Connection Type"));
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedLabel("Connect to:");
			addWrappedOption("MSN", MainCanvas.readSetting(4) == 1, "MSN");
			addWrappedOption("Yahoo!", MainCanvas.readSetting(5) == 1,
					"Yahoo!");
			addWrappedOption("AIM", MainCanvas.readSetting(7) == 1, "AIM");
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedOption("Show offline contacts",
					MainCanvas.readSetting(6) == 1,
					"Show offline contacts");
			break;
		case 30:
			addLabeledField("Username", null);
			addLabeledField("Password", null);
			items.addElement(new ChatInfo(false, null, 2, "Mobile Number"));
			items.addElement(new ChatInfo(false, null, 2,
					"(Inc. Country Code)"));
			items.addElement(new ChatInfo(false, null, 0, "Mobile Number"));
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedOption(
					"I agree to the terms and conditions (see www.chatnet.example)",
					true, "TC");
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Submit"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 34:
			addLabeledField("Room Name", text);
			items.addElement(new ChatInfo(false, null, 5, "Search"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 11:
			addLabeledField("New room name", null);
			items.addElement(new ChatInfo(false, null, 5, "Create"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 27:
			addLabeledField("Number", null);
			items.addElement(new ChatInfo(false, null, 5, "Recharge"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 29:
			addLabeledField("Name on Card", null);
			addLabeledField("Credit Card Number", null);
			addLabeledField("Expiry Date (MMYY)", null);
			addLabeledField("Verification N0. (CVN)", null);
			items.addElement(new ChatInfo(false, null, 5, "Recharge AUD$10"));
			items.addElement(new ChatInfo(false, null, 5, "Recharge AUD$20"));
			items.addElement(new ChatInfo(false, null, 5, "Recharge AUD$50"));
			// The extra label appears only when MainCanvas.pendingTitle is set.
			if (MainCanvas.pendingTitle != null)
				addWrappedLabel(MainCanvas.pendingTitle);
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 25:
			addWrappedLabel("Recharge by:");
			items.addElement(new ChatInfo(false, null, 5, "Credit Card"));
			items.addElement(new ChatInfo(false, null, 5,
					"Voucher/Prepaid Card"));
			items.addElement(new ChatInfo(false, null, 5, "Send Money"));
			break;
		case 38:
			addLabeledField("Recipient username", null);
			addLabeledField(MainCanvas.amountLabel, null);
			if (MainCanvas.pendingTitle != null)
				addWrappedLabel(MainCanvas.pendingTitle);
			items.addElement(new ChatInfo(false, null, 5, "Submit"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 20:
			addWrappedLabel(MainCanvas.lastStatus);
			items.addElement(new ChatInfo(false, null, 5, "Recharge"));
			items.addElement(new ChatInfo(false, null, 5, "Transfer credit"));
			break;
		case 23:
			addWrappedLabel("Invite your friends to join mig33. Get bonus credit when they authenticate their account.");
			items.addElement(new ChatInfo(false, null, 4, null));
			addLabeledField("Mobile Number", null);
			addLabeledField("Your name", null);
			items.addElement(new ChatInfo(false, null, 5, "Invite Friend"));
			break;
		case 4:
			addLabeledField("mig33 Username", text);
			addWrappedOption("Share my mobile number", false, "Share Mobile");
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Continue"));
			break;
		case 8:
			addWrappedLabel(new StringBuffer().append(text).append(
					" has added you to his/her contact list.").toString());
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Allow"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Reject"));
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedOption(new StringBuffer()
					.append("Add ").append(text).append(
							" to my contact list").toString(), true,
					"Add to Contact List");
			addWrappedOption(new StringBuffer("Share my mobile number with ")
					.append(text).toString(), false, "Share Mobile");
			break;
		case 9:
			addLabeledField("Display Name", null);
			addLabeledField("mig33 Username", null);
			addLabeledField("Mobile Number", null);
			addLabeledField("MSN Username", null);
			addLabeledField("Yahoo! ID", null);
			addLabeledField("AIM Username", null);
			items.addElement(new ChatInfo(false, null, 5, "Update"));
			break;
		case 5:
			addWrappedLabel("Username");
			addWrappedLabel(ServerConnectionThread.credentials[0]);
			items.addElement(new ChatInfo(false, null, 4, null));
			addWrappedLabel("Current Password");
			items.addElement(new ChatInfo(false, null, 0, "Password"));
			items.addElement(new ChatInfo(false, null, 4, null));
			addLabeledField("New Password", null);
			items.addElement(new ChatInfo(false, null, 5, "Update"));
			break;
		case 17:
			addLabeledField("Destination Number", null);
			addLabeledField("Origin Number", null);
			items.addElement(new ChatInfo(false, null, 5, "Call Now"));
			items.addElement(new ChatInfo(false, null, 5, "Help?"));
			break;
		case 14:
			addWrappedLabel("Your username and password will be sent by SMS to your mobile phone.");
			items.addElement(new ChatInfo(false, null, 4, null));
			addLabeledField("Mobile Number", MainCanvas.originNumber);
			items.addElement(new ChatInfo(false, null, 5, "Continue"));
			break;
		case 40:
			addWrappedLabel("This is your mobile number. Please change it if it is incorrect.");
			items.addElement(new ChatInfo(false, null, 4, null));
			addLabeledField("Mobile Number", MainCanvas.originNumber);
			items.addElement(new ChatInfo(false, null, 5, "Continue"));
			break;
		case 41:
			addWrappedLabel("Enter your activation code to make calls, send SMS and receive your free credit!");
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Enter Code"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Resend Code"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Remind me later"));
			break;
		case 42:
			addWrappedLabel("Please select your connection type below. If you are unsure, try TCP first.");
			items.addElement(new ChatInfo(false, null, 5, "TCP"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "HTTP"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Manual"));
			break;
		case 43:
			// Which protocol is named depends on whether Main.state equals STATE_ONLINE at
			// construction.
			addWrappedLabel(new StringBuffer().append(
					"Connection test using ").append(
					(Main.state == Main.STATE_ONLINE ? "TCP" : "HTTP"))
					.append(" is successful. Please select:").toString());
			items.addElement(new ChatInfo(false, null, 5, "Login"));
			addWrappedLabel("Or");
			items.addElement(new ChatInfo(false, null, 5, "Registration"));
			items.addElement(new ChatInfo(false, null, 4, null));
			break;
		case 3:
			addWrappedLabel("Type of Contact:");
			items.addElement(new ChatInfo(false, null, 5, "mig33"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Mobile Number"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "MSN"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Yahoo!"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "AIM"));
			break;
		case 13:
			// Both fields are prefilled from the current GatewayConnection values.
			addLabeledField("Server", GatewayConnection.gatewayHost);
			addLabeledField("Port", GatewayConnection.protocolVersion);
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Connect"));
			break;
		case 22:
			items.addElement(new ChatInfo(false, null, 2, "Username"));
			// The hint label is added only when text equals MSN.
			if (text.equals("MSN"))
				addWrappedLabel("(e.g. user@mail.com)");
			items.addElement(new ChatInfo(false, null, 0, "Username"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 2, "Password"));
			items.addElement(new ChatInfo(false, null, 1, "Password"));
			items.addElement(new ChatInfo(false, null, 4, null));
			items.addElement(new ChatInfo(false, null, 5, "Save"));
			break;
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
			// one wrapped label per line, empty lines become spacers
			for (int start = 0; start < text.length();) {
				int end = text.indexOf("\n", start);
				if (end == -1) {
					addWrappedLabel(text.substring(start, text
							.length()));
					break;
				}
				if (text.substring(start, end) == null
						|| (text.substring(start, end).length() == 0))
					items.addElement(new ChatInfo(false, null, 4, null));
				else
					addWrappedLabel(text.substring(start, end));
				start = end + 1;
			}
			break;
		}
		// Measures from item 0 in the space below the header. The loop stops at the first item
		// that drives space negative, and that item becomes the partly visible bottomIndex; if all
		// fit, bottomIndex is the last index. E.g. type 34 at height 208 with a 12-pixel font:
		// 15+16+3+18+18 = 70 of 194 pixels, so bottomIndex is 4.
		topIndex = 0;
		int space = MainCanvas.screenHeight - headerHeight;
		int index = 0;
		for (; index < items.size(); index++) {
			if ((space = measureItem(index, space)) < 0)
				break;
		}
		if (space < 0)
			bottomIndex = index;
		else
			bottomIndex = index - 1;
		// Picks the initial focus: text-only screens and type 1 use index 0, types 15 and 40 the
		// first button, and all others the first field or button.
		int first = 0;
		switch (this.type) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
			first = topIndex;
			break;
		case 15:
		case 40:
			// Stops at the first kind-5 item, so type 15 starts focused on Login rather than the
			// Username box, and type 40 on Continue.
			for (; getItemType(first) != 5; first++) {
				/* empty */
			}
			break;
		default:
			// E.g. type 34 begins with a caption and then its box, so first ends at 1.
			for (; (((getItemType(first) != 5)
					&& (getItemType(first) != 0) && (getItemType(first) != 1))
					&& first < items.size()); first++) {
				/* empty */
			}
			break;
		}
		// scrollToItem records the focus; while first is within bottomIndex the window stays as
		// measured.
		scrollToItem(first);
	}

	/**
	 * Appends a caption (kind 2), a box (kind 0) holding the initial value, and a spacer, all
	 * under the same label text that updateCredentials matches on. With a 12-pixel font this costs
	 * 15+16+3 = 34 pixels.
	 */
	private void addLabeledField(String label, String value) {
		items.addElement(new ChatInfo(false, null, 2, label));
		items.addElement(new ChatInfo(false, (value != null ? value
				: null), 0, label));
		items.addElement(new ChatInfo(false, null, 4, null));
	}

	/**
	 * Shifts the window down one item without moving focus, and switches to bottom-up painting so
	 * the last window item sits at the screen bottom.
	 */
	public final void scrollDown() {
		synchronized (this) {
			// Returns when bottomIndex is already past the end, or when a rough estimate of label
			// height plus 1 per item fits below the header. E.g. 12 items at 15 pixels is 180,
			// within 194, so nothing scrolls.
			if (bottomIndex > getItemCount() - 1
					|| (MainCanvas.screenHeight - headerHeight
							- (getItemCount() * (labelHeight + 1))) >= 0)
				return;
			// At the last item only layoutMode changes.
			if (bottomIndex != getItemCount() - 1) {
				bottomIndex++;
				topIndex++;
			}
			layoutMode = 1;
		}
	}

	/**
	 * Moves focus to the next field, button or first option row, and rebuilds the window when that
	 * item is at or below bottomIndex.
	 */
	public final void selectNext() {
		synchronized (this) {
			if (selected >= getItemCount() - 1)
				return;
			int i = selected + 1;
			// Skips labels, spacers and the continuation rows of wrapped options; running past the
			// end returns with focus unchanged.
			for (; (i <= getItemCount() - 1
					&& getItemType(i) != 0 && getItemType(i) != 1
					&& getItemType(i) != 5 && (getItemType(i) != 6
					|| getItemType(i) == 6 && !isItemWrapped(i)));
					i++) {
				/* empty */
			}
			if (i > getItemCount() - 1)
				return;
			if (i >= bottomIndex) {
				scrollToItem(i);
				// For an option, extends i to its last continuation row so every row of the option
				// lands inside the window.
				if (getItemType(i) == 6) {
					while (i + 1 <= getItemCount() - 1
							&& getItemType(i + 1) == 6 && !isItemWrapped(i + 1))
						i++;
				}
				bottomIndex = i;
				// Measures upward from the new bottom item. If the loop runs past index 0 with
				// space left, everything up to bottomIndex fits, so painting goes top-down from 0;
				// otherwise the overflowing item becomes topIndex and painting anchors to the
				// bottom.
				int space = MainCanvas.screenHeight - headerHeight;
				int index = bottomIndex;
				for (; index >= 0; index--) {
					if ((space = measureItem(index, space)) < 0)
						break;
				}
				if (space > 0) {
					topIndex = index + 1;
					layoutMode = 0;
				} else {
					topIndex = index;
					layoutMode = 1;
				}
			} else
				scrollToItem(i);
		}
	}

	/**
	 * Shifts the window up one item without moving focus, and switches to top-down painting.
	 */
	public final void scrollUp() {
		synchronized (this) {
			if (topIndex < 0)
				return;
			// A full measure from index 0 decides whether anything can scroll; when everything
			// fits, neither the indices nor layoutMode change.
			int space = MainCanvas.screenHeight - headerHeight;
			int index = 0;
			for (; index < getItemCount(); index++) {
				if ((space = measureItem(index, space)) < 0)
					break;
			}
			if (space < 0) {
				if (topIndex > 0) {
					bottomIndex--;
					topIndex--;
				}
				layoutMode = 0;
			}
		}
	}

	/**
	 * Moves focus back to the previous field, button or first option row.
	 */
	public final void selectPrevious() {
		synchronized (this) {
			if (selected <= 0)
				return;
			int i = selected - 1;
			// Walks over spacers, labels and option continuation rows; the walk stops at index 0,
			// and focus changes only for a result above 0.
			for (; i > 0 && (getItemType(i) == 4 || getItemType(i) == 2
					|| getItemType(i) == 6 && !isItemWrapped(i)); i--) {
				/* empty */
			}
			if (i > 0) {
				scrollToItem(i);
				// Extends back over the captions and spacers just above the focused item so a
				// field shows with its label. E.g. a box at 4, caption at 3 and spacer at 2 give i
				// = 2.
				for (; (i - 1 >= 0 && (getItemType(i - 1) == 4
						|| getItemType(i - 1) == 2)); i--) {
					/* empty */
				}
				// The window is rebuilt only when that top reaches above it: topIndex becomes i,
				// and bottomIndex becomes the first item that no longer fits, or getItemCount()
				// when the rest fits.
				if (i <= topIndex) {
					topIndex = i;
					int space = MainCanvas.screenHeight - headerHeight;
					int index = topIndex;
					for (; (index < getItemCount()
							&& (space = measureItem(index, space)) >= 0); index++) {
						/* empty */
					}
					bottomIndex = index;
					layoutMode = 0;
				}
			}
		}
	}

	// subtracts the height of the item from the remaining space
	private int measureItem(int index, int space) {
		// Each case subtracts the same height that paintMenu advances by for that kind. An unknown
		// kind returns 0 rather than the remaining space.
		switch (getItemType(index)) {
		case 2:
			// With a 12-pixel font: label 15, option row 16, box 16, button 18, spacer 3.
			space -= labelHeight + 1;
			break;
		case 6:
			space -= textHeight + 2;
			break;
		case 0:
		case 1:
			space -= boxHeight + 2;
			break;
		case 5:
			space -= rowHeight + 2;
			break;
		case 4:
			space -= gap;
			break;
		default:
			return 0;
		}
		return space;
	}

	/**
	 * Writes the given values into every field labelled Username or Password; any Password field
	 * is rebuilt as masked kind 1, even one added as kind 0. Focus goes to Username when its value
	 * is null or empty, else to the first empty Password field. The move happens only when a later
	 * button is reached, so without a button after that field the focus stays put.
	 */
	public final synchronized void updateCredentials(String username,
			String password) {
		int focus = -1;
		for (int index = 0; index < getItemCount(); index++) {
			if (getItemType(index) == 0 || getItemType(index) == 1) {
				if (getItemLabel(index).equals("Username")) {
					items
							.setElementAt(new ChatInfo(false, username, 0,
									"Username"), index);
					if (username == null || username.length() == 0)
						focus = index;
				} else if (getItemLabel(index).equals("Password")) {
					items
							.setElementAt(new ChatInfo(false, password, 1,
									"Password"), index);
					if ((password == null || password.length() == 0)
							&& focus == -1)
						focus = index;
				}
			} else if (getItemType(index) == 5 && focus != -1)
				scrollToItem(focus);
		}
	}

	public final synchronized int getItemCount() {
		return items.size();
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
	 * getItemCount()-1, as in every accessor here.
	 */
	public final synchronized int getItemType(int i) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		return item.level;
	}

	/**
	 * True for the first row of an option and false for its continuation rows, which is how
	 * navigation and setItemChecked tell them apart.
	 */
	private synchronized boolean isItemWrapped(int i) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		return item.enabled;
	}

	public final synchronized boolean isItemChecked(int i) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		return item.pinned;
	}

	/**
	 * Expects i to be an option's first row; the state is copied down so every row of the option
	 * reports it through isItemChecked.
	 */
	public final synchronized void setItemChecked(int i, boolean checked) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		item.pinned = checked;
		// The further rows of a wrapped option take no focus; they follow its first row.
		while (++i < items.size() && getItemType(i) == 6 && !isItemWrapped(i))
			((ChatInfo) items.elementAt(i)).pinned = checked;
	}

	/**
	 * Sets the value that paintMenu draws inside a field box and that getItemText returns.
	 */
	public final synchronized void setItemText(int i, String text) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		item.name = text;
	}

	public final synchronized String getItemText(int i) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		return item.name;
	}

	/**
	 * Returns the caption, button text or row text that paintMenu draws for kinds 2, 5 and 6, and
	 * that updateCredentials matches for fields.
	 */
	public final synchronized String getItemLabel(int i) {
		ChatInfo item = (ChatInfo) items.elementAt(i);
		return item.note;
	}

	/**
	 * Clears the screen, draws the visible items, then draws the header and scroll arrows over
	 * them.
	 */
	public final synchronized void paintMenu(Graphics graphics) {
		// Font.getFont(64, 0, 8) selects the proportional face, plain style, small size.
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight);
		// Type 42 draws icon 40 centred in the area below the header before the items, so the
		// items paint over it.
		if (type == 42) {
			Image image = MainCanvas.getIcon(40);
			graphics.drawImage(image,
					((MainCanvas.screenWidth - image.getWidth()) / 2),
					(((MainCanvas.screenHeight - headerHeight + 1 - image
							.getHeight()) / 2) + headerHeight + 1), 20);
		}
		int y = headerHeight;
		int height = 0;
		// In mode 0 each item is drawn at y, and y advances by the height its drawer returns until
		// it passes the screen bottom.
		if (layoutMode == 0) {
			for (int index = topIndex; (y <= MainCanvas.screenHeight
					&& index <= getItemCount() - 1); index++) {
				graphics.setStrokeStyle(0);
				switch (((ChatInfo) items.elementAt(index)).level) {
				case 2:
					height = drawLabel(graphics,
							((ChatInfo) items.elementAt(index)).note, y);
					break;
				case 0:
					height = (drawInputField(graphics,
							((ChatInfo) items.elementAt(index)).name, y,
							index == selected, false));
					break;
				case 1:
					height = (drawInputField(graphics,
							((ChatInfo) items.elementAt(index)).name, y,
							index == selected, true));
					break;
				case 5:
					height = (drawButton(graphics,
							((ChatInfo) items.elementAt(index)).note,
							indent + 2, y, index == selected));
					break;
				case 4:
					height = gap;
					break;
				case 6:
					height = (drawTextItem(graphics,
							((ChatInfo) items.elementAt(index)).note,
							indent + 2, y, index == selected,
							((ChatInfo) items.elementAt(index)).enabled,
							((ChatInfo) items.elementAt(index)).pinned));
					break;
				default:
					// continue skips the y advance for an unknown kind.
					continue;
				}
				y += height;
			}
			drawHeader(graphics);
			if (topIndex > 0)
				MainCanvas.drawUpArrow(graphics,
						(MainCanvas.screenWidth - 7),
						headerHeight + 4);
			// The down arrow shows when the last drawn item ended past the bottom edge; the up
			// arrow shows when items above topIndex are hidden.
			if (y > MainCanvas.screenHeight)
				MainCanvas.drawDownArrow(graphics, MainCanvas.screenWidth
						- 10, MainCanvas.screenHeight - 7);
		} else {
			// In mode 1 bottomIndex is drawn with its top at screen height minus rowHeight minus
			// 4, e.g. 208-16-4 = 188. Each earlier item is then drawn at y after subtracting the
			// height just returned.
			y = (MainCanvas.screenHeight - rowHeight - 4);
			for (int index = bottomIndex; y >= 0 && index >= 0; index--) {
				switch (((ChatInfo) items.elementAt(index)).level) {
				case 2:
					height = drawLabel(graphics,
							((ChatInfo) items.elementAt(index)).note, y);
					break;
				case 0:
					height = (drawInputField(graphics,
							((ChatInfo) items.elementAt(index)).name, y,
							index == selected, false));
					break;
				case 1:
					height = (drawInputField(graphics,
							((ChatInfo) items.elementAt(index)).name, y,
							index == selected, true));
					break;
				case 5:
					height = (drawButton(graphics,
							((ChatInfo) items.elementAt(index)).note,
							indent + 2, y, index == selected));
					break;
				case 4:
					height = gap;
					break;
				case 6:
					height = (drawTextItem(graphics,
							((ChatInfo) items.elementAt(index)).note,
							indent + 2, y, index == selected,
							((ChatInfo) items.elementAt(index)).enabled,
							((ChatInfo) items.elementAt(index)).pinned));
					break;
				default:
					continue;
				}
				y -= height;
			}
			// The header is drawn last so it covers rows that run up into the title bar.
			drawHeader(graphics);
			// Arrows appear only when drawing ran above the top edge.
			if (y < 0) {
				if (topIndex >= 0)
					MainCanvas.drawUpArrow(graphics,
							(MainCanvas.screenWidth - 7),
							headerHeight + 4);
				if (bottomIndex != getItemCount() - 1)
					MainCanvas.drawDownArrow(graphics,
							(MainCanvas.screenWidth - 10),
							(MainCanvas.screenHeight - 7));
			}
		}
	}

	/**
	 * Draws one option row. Only the first row gets an icon, chosen from 1 to 4 by focus and
	 * checked state, and the text starts indent plus 12 to the right of x. Returns textHeight + 2,
	 * the same as measureItem.
	 */
	private static int drawTextItem(Graphics graphics, String text, int x,
			int y, boolean highlighted, boolean firstLine, boolean checked) {
		graphics.setColor(0, 0, 0);
		if (firstLine) {
			if (highlighted)
				graphics.drawImage(MainCanvas.getIcon(checked ? 4 : 3), x,
						y + 2, 20);
			else
				graphics.drawImage(MainCanvas.getIcon(checked ? 2 : 1), x,
						y + 2, 20);
		}
		// Centres the font vertically within textHeight; anchor 20 is TOP|LEFT.
		graphics.drawString(text, x + indent + 12, y
				+ (textHeight / 2)
				- (MainCanvas.getFontHeight(graphics) / 2), 20);
		return textHeight + 2;
	}

	/**
	 * Fills the title bar to headerHeight, draws the title centred (anchor 17 is TOP|HCENTER),
	 * then frames the header and the whole screen.
	 */
	private void drawHeader(Graphics graphics) {
		graphics.setColor(170, 204, 238);
		graphics.fillRect(2, 2, MainCanvas.screenWidth - 3, headerHeight - 1);
		graphics.setColor(0, 0, 0);
		graphics.drawString(title, MainCanvas.screenWidth / 2,
				((headerHeight + 2) / 2)
						- (MainCanvas.getFontHeight(graphics) / 2), 17);
		graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, headerHeight + 1);
		graphics.drawRect(0, 0, MainCanvas.screenWidth - 1,
				MainCanvas.screenHeight - 1);
	}

	/**
	 * Draws a caption at the left margin, centred within labelHeight; returns labelHeight + 1 to
	 * match measureItem.
	 */
	private static int drawLabel(Graphics graphics, String text, int y) {
		graphics.setColor(0, 0, 0);
		graphics.drawString(text, indent, y + (labelHeight / 2)
				- (MainCanvas.getFontHeight(graphics) / 2), 20);
		return labelHeight + 1;
	}

	/**
	 * Draws a box fieldWidth wide and boxHeight high at the left margin. A focused box gets a dark
	 * frame with coloured bands inside, others a grey frame. Returns boxHeight + 2.
	 */
	private int drawInputField(Graphics graphics, String text, int y,
			boolean highlighted, boolean masked) {
		if (highlighted) {
			graphics.setColor(0, 0, 0);
			graphics.drawRect(indent, y, fieldWidth, boxHeight);
			graphics.setColor(229, 151, 0);
			graphics.drawLine(indent + 1, y + 1, (indent + fieldWidth - 1),
					y + 1);
			graphics.setColor(248, 179, 48);
			graphics.drawLine(indent + 1, y + 2, (indent + fieldWidth - 1),
					y + 2);
			graphics.setColor(251, 202, 106);
			graphics.drawRect(indent + 1, y + 2, 1, boxHeight - 3);
			graphics.drawRect((indent + fieldWidth - 2), y + 2, 1,
					boxHeight - 3);
			graphics.setColor(253, 216, 137);
			graphics.drawLine(indent + 1, (y + boxHeight - 2),
					(indent + fieldWidth - 1), y + boxHeight - 2);
			graphics.setColor(255, 240, 207);
			graphics.drawLine(indent + 1, (y + boxHeight - 1),
					(indent + fieldWidth - 1), y + boxHeight - 1);
		} else {
			graphics.setColor(60, 60, 60);
			graphics.drawRect(indent, y, fieldWidth, boxHeight);
		}
		if (text != null && (text.length() > 0)) {
			String shown = text;
			// Masking shows one '*' per character, so a 6-character password shows six stars.
			if (masked) {
				StringBuffer stringbuffer = new StringBuffer();
				for (int index = 0; index < shown.length(); index++)
					stringbuffer.append('*');
				shown = stringbuffer.toString();
			}
			graphics.setColor(0, 0, 0);
			// Text is cut to 6 pixels less than the box so it stays inside the frame after the
			// 4-pixel left inset.
			shown = MainCanvas.truncateText(shown, fieldWidth - 6,
					graphics);
			graphics.drawString(shown, indent + 4, y
					+ (boxHeight / 2)
					- (MainCanvas.getFontHeight(graphics) / 2), 20);
		}
		return boxHeight + 2;
	}

	/**
	 * Draws a bevelled button sized to its text: text width plus 10 wide and rowHeight high, so
	 * 40-pixel text at x 6 spans 6 to 56. Returns rowHeight + 2 to match measureItem.
	 */
	private static int drawButton(Graphics graphics, String text, int x,
			int y, boolean highlighted) {
		int right = (x + graphics.getFont().stringWidth(text) + 10);
		int bottom = y + rowHeight;
		graphics.setColor(148, 149, 162);
		graphics.drawLine(x, bottom - 1, x, y + 1);
		graphics.drawLine(x + 1, y, right - 1, y);
		graphics.setColor(90, 91, 100);
		graphics.drawLine(right, y + 1, right, bottom - 1);
		graphics.drawLine(right - 1, bottom, x + 1, bottom);
		// vertical gradient fill
		for (int row = y + 1; row <= bottom - 1; row++) {
			// blendColor gets both end colours, the current row, and the first and last inner
			// rows; its three returned values become that row's colour.
			int[] rgb = ContactList.blendColor(255, 255, 255, 188, 212, 246,
					row, y + 1, bottom - 1);
			graphics.setColor(rgb[0], rgb[1], rgb[2]);
			graphics.drawLine(x + 1, row, right - 1, row);
		}
		// Focus adds coloured bands over the fill, the same colours as a focused field but in
		// reverse order.
		if (highlighted) {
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
		// The font is set again before the label, and the text is centred vertically between y and
		// bottom.
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(0, 0, 0);
		graphics.drawString(text, x + 6,
				y
						+ ((bottom - y - MainCanvas
								.getFontHeight(graphics)) / 2), 20);
		return rowHeight + 2;
	}

	/**
	 * Records focus and nudges the window by one step without measuring heights. An index past
	 * bottomIndex advances topIndex by one and becomes the bottom; one above topIndex becomes the
	 * top and pulls bottomIndex back by one. selectNext and selectPrevious recompute the window
	 * after calling this.
	 */
	public final synchronized void scrollToItem(int i) {
		if (i > bottomIndex) {
			topIndex++;
			bottomIndex = i;
		} else if (i < topIndex) {
			topIndex = i;
			bottomIndex--;
		}
		selected = i;
	}

	/**
	 * Splits text at single spaces and packs the words greedily into label items no wider than
	 * maxTextWidth in the measuring font.
	 */
	private synchronized void addWrappedLabel(String text) {
		int pos = 0;
		int wordCount = 0;
		String line = "";
		// The word count is the number of spaces plus one: for "a b c" the steps find spaces at 1
		// and 3, then -1 ends the loop at 3. Empty text gives 0 and adds nothing, and a doubled
		// space counts an empty word.
		if (text.length() > 0) {
			do {
				wordCount++;
			} while ((pos = text.indexOf(" ", pos) + 1) > 0);
		}
		pos = 0;
		for (int word = 0; word < wordCount; word++) {
			String current = "";
			if (word < wordCount - 1) {
				current = text.substring(pos, text.indexOf(" ", pos));
				pos = text.indexOf(" ", pos) + 1;
			} else
				current = text.substring(pos, text.length());
			// A word joins the current line while the combined width fits; otherwise the line is
			// emitted and the word starts a new one.
			if (line.length() > 0
					&& (MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer()
							.append(line).append(" ").append(
									current).toString()) <= maxTextWidth))
				line = line.concat(" " + current);
			else {
				if (line.length() != 0
						|| (MainCanvas.measureGraphics.getFont().stringWidth(current) > maxTextWidth))
					items.addElement(new ChatInfo(false, null, 2, line));
				line = current;
			}
			// The last word always flushes the remaining line.
			if (word + 1 == wordCount)
				items.addElement(new ChatInfo(false, null, 2, line));
		}
	}

	/**
	 * Uses the same word packing as addWrappedLabel, but each line becomes an option row carrying
	 * checked and key. Lines are limited to maxTextWidth - 19 - indent, e.g. 170 - 19 - 4 = 147,
	 * to leave room for the icon. Only the first emitted row is flagged as first; later rows are
	 * continuation rows that navigation skips.
	 */
	private synchronized void addWrappedOption(String text, boolean checked,
			String key) {
		int pos = 0;
		int wordCount = 0;
		String line = "";
		boolean firstLine = true;
		if (text.length() > 0) {
			do {
				wordCount++;
			} while ((pos = text.indexOf(" ", pos) + 1) > 0);
		}
		pos = 0;
		for (int word = 0; word < wordCount; word++) {
			String current = "";
			if (word < wordCount - 1) {
				current = text.substring(pos, text.indexOf(" ", pos));
				pos = text.indexOf(" ", pos) + 1;
			} else
				current = text.substring(pos, text.length());
			if (line.length() > 0
					&& (MainCanvas.measureGraphics.getFont().stringWidth(new StringBuffer()
							.append(line).append(" ").append(
									current).toString()) <= (maxTextWidth
							- 19 - indent)))
				line = line.concat(" " + current);
			else {
				if (line.length() != 0
						|| (MainCanvas.measureGraphics.getFont().stringWidth(current) > (maxTextWidth
								- 19 - indent))) {
					items.addElement(new ChatInfo(firstLine, checked,
							key, 6, line));
					firstLine = false;
				}
				line = current;
			}
			if (word + 1 == wordCount) {
				items.addElement(new ChatInfo(firstLine, checked, key,
						6, line));
				firstLine = false;
			}
		}
	}

	/**
	 * Zeroes the shared heights and restores the spacing defaults. A form built afterwards sets
	 * the heights again, but forms built earlier then measure and draw with zeros.
	 */
	public static void cleanup() {
		textHeight = boxHeight = labelHeight = headerHeight = rowHeight = 0;
		gap = 3;
		indent = 4;
	}
}
