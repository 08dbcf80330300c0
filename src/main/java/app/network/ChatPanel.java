package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The chat window displaying the message history
public final class ChatPanel {
    
	// Chat panel visual parameters
	private static int top = ChatCanvas.contentTop; // Top position
	/**
	 * Read once when the class is first used, so ChatCanvas must have its layout sizes set before
	 * any panel exists.
	 */
	private static int padding = 3; // Size in pixels of the border
	/**
	 * Room for rows once the border is taken off both sides, e.g. content height 130 with padding
	 * 3 gives 124.
	 */
	private static int viewHeight = ChatCanvas.contentHeight - 2 * padding; // Chat panel height in pixels
	private static int viewWidth = ChatCanvas.screenWidth - 2 * padding; // Chat panel width in pixels
    
    // Private data members
	private Vector lines; // Vector containing the texts to display in the chat panel
    private int lineHeight;  // Line height in the current display font
    private int firstLine = 0; // Line used as first visible line
    private int lastLine = 0; // Last visible or last loaded line
    
    // Public data members
    public boolean autoScroll = false;
    public int sequence;
    public String title = null; // Chat panel title
    public int maxLines = 0;
    public UserInfo message = null;
    
    // Private helper members
    private static int MODE_DOWN = 0; // Scrolling mode visible messages from top
    private static int MODE_UP = 1; // Scrolling mode visible messages from bottom
    private int mode = MODE_DOWN; // Scrolling mode
    
    // Smileys
    private static final String[] smileys = {":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@"};

	// Creates a chat panel
	public ChatPanel(UserInfo prototype, int num, String t, int maxURL) {
		message = prototype;
		sequence = num;
		title = t;
		maxLines = maxURL;
		lines = new Vector();
		// Three extra pixels of spacing between rows beyond the font height.
		lineHeight = ChatCanvas.getFontHeight(ChatCanvas.measureGraphics) + 3;
	}

    // Paints the chat panel image on the chat canvas
	public final void paint(Graphics g) {
		synchronized (this) {
    		
            if (lines.size() > 0) { // Paints the chat panel only if there is some message
		        g.setFont (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		        // MODE_DOWN paints from firstLine downwards starting at the top; MODE_UP paints
		        // from lastLine upwards starting at the bottom row slot.
		        int i = (mode == MODE_DOWN ? firstLine : lastLine);
		        int y = (mode == MODE_DOWN ? top + padding : top + padding + viewHeight - lineHeight);
		        int x = padding + 3;
		        while (mode == MODE_DOWN ? i <= lastLine : i >= firstLine) {
		        	RosterRow row = (RosterRow)lines.elementAt(i);
		    	    int j = 0;
		    	    int txtPos = 0;
		    	    int iconPos = x;
		    	    if (row.detail != null) { // Draws the message sender in the chat panel
		        	    // Sender colour index; values outside 0 to 4 leave the current colour
		        	    // unchanged.
		        	    switch (row.count) {
		        		    case 0: g.setColor(0x086834); break;
		        		    case 1: g.setColor(0x406ac0); break;
		        		    case 2: g.setColor(0xff0000); break;
		        		    case 3: g.setColor(0xff7300); break;
		        		    case 4: g.setColor(0xfcc504); break;
		        		    default: break;
		        	    }
		        	    g.drawString (row.detail, x, y, Graphics.LEFT | Graphics.TOP);
		        	    // kind holds the sender name width from addMessage, so the text starts
		        	    // right after the name.
		        	    iconPos += row.kind;
		    	    }
				    String smiley;
				    int len = row.title.length();
				    g.setColor(0x000000);
				    while (j < len) { // Substitutes smiley with icons in the chat panel
					    // Text since the last smiley is drawn first, then the icon, then scanning
					    // resumes after the smiley.
					    if ((smiley = smileyAt(row.title, j)).length() > 0) {
						    String s = row.title.substring(txtPos, j);
						    g.drawString (s, iconPos, y, Graphics.LEFT | Graphics.TOP);
						    iconPos += g.getFont().stringWidth(s);
						    int icon = 0;
						    for (int n = 0; n < smileys.length; n++) {
							    // Both spellings of a smiley map to the same icon.
							    if (smiley.compareTo(":)") == 0 || smiley.compareTo(":-)") == 0) { icon = 20; break; }
							    if (smiley.compareTo(":|") == 0 || smiley.compareTo(":-|") == 0) { icon = 21; break; }
							    if (smiley.compareTo(":(") == 0 || smiley.compareTo(":-(") == 0) { icon = 22; break; }
							    if (smiley.compareTo(":d") == 0 || smiley.compareTo(":-d") == 0) { icon = 23; break; }
							    if (smiley.compareTo(";)") == 0 || smiley.compareTo(";-)") == 0) { icon = 24; break; }
							    if (smiley.compareTo(":s") == 0 || smiley.compareTo(":-s") == 0) { icon = 25; break; }
							    if (smiley.compareTo(":p") == 0 || smiley.compareTo(":-p") == 0) { icon = 26; break; }
							    if (smiley.compareTo(":o") == 0 || smiley.compareTo(":-o") == 0) { icon = 27; break; }
							    if (smiley.compareTo(":*") == 0 || smiley.compareTo(":-*") == 0) { icon = 28; break; }
							    if (smiley.compareTo(":x") == 0) { icon = 29; break; }
							    if (smiley.compareTo(":@") == 0) { icon = 9; break; }
						    }
						    g.drawImage(ChatCanvas.loadIcon(icon), iconPos, y, Graphics.LEFT | Graphics.TOP);
						    // Icons take 12 pixels, the same width addMessage assumes when
						    // wrapping.
						    iconPos += 12;
						    j += smiley.length();
						    txtPos = j;						
					    }
					    else j++;
				    }
				    g.drawString (row.title.substring(txtPos), iconPos, y, Graphics.LEFT | Graphics.TOP);
				    if (mode == MODE_DOWN) { y += lineHeight; i++; }
				    else { y -= lineHeight; i--; }
                }
		        // Draws an up arrow if there are messages not visible
		        if (firstLine > 0 || (firstLine == 0 && mode != MODE_DOWN && y < top + padding)) {
		        	int ar_x = padding + viewWidth - 6;
		        	int ar_y = top + padding + 2;
		            g.setColor(0x000000);
		            // Four rows of widths 1, 3, 5 and 7 pixels, each moved one pixel left, form an
		            // upward triangle.
		            for(int i2 = 0; i2 < 4; i2++) {
		                g.drawLine(ar_x, ar_y, ar_x + 1 + i2 * 2, ar_y);
		                ar_x--;
		                ar_y++;
		            }
		        }
		        // Draws a down arrow if there are messages not visible
		        if (lastLine < lines.size() - 1 || (lastLine == lines.size() - 1 && mode != MODE_UP && y > top + viewHeight + padding)) {
		        	int ar_x = padding + viewWidth - 10;
		        	int ar_y = top + padding + viewHeight - 6;
		            g.setColor(0x000000);
		            // Widths run 7, 5, 3, 1, giving a downward triangle.
		            for (int i2 = 3; i2 >= 0; i2--) {
		                g.drawLine(ar_x, ar_y, ar_x + 1 + i2 * 2, ar_y);
		                ar_x++;
		                ar_y++;
		            }
		        }
            }
    	}
    }
    
    // Methods used to retrieve the data members of Contact class
	public final String getSender() { if (message != null) return message.name; return null; }
	public final int getKind() { if (message != null) return message.mode; return -1; }
	public final int getSerial() { if (message != null) return message.index; return -1; }
	public final String getText() { if (message != null) return message.address; return null; }
	public final String getFile() { if (message != null) return message.avatar; return null; }
	public final String getTitle() { if (message != null) return message.nickname; return null; }
	public final String getUrl() { if (message != null) return message.status; return null; }

    // Adds a message to the chat panel
    public final synchronized void addMessage(int state, String s, String a) {
		// Re-entering the same monitor is allowed, so this nested lock does not block.
		synchronized (this) {
    		
        	int offset = 0;
        	String word = null;
        	int i = 0;
        	int lineCount = 0;
    		int txtCh = 0;
        	int combCh = 0;
        	int txtChLine = 0;
        	int combChLine = 0;
        	int maxWidth = viewWidth - 17;  // Line width in pixels: visible area minus a margin
    	    Font f = ChatCanvas.measureGraphics.getFont();
        	RosterRow item = new RosterRow();

		    // Leaves room for the ":" that starts the first row.
		    item.detail = ChatCanvas.truncateText (s, maxWidth - f.stringWidth(":"), ChatCanvas.measureGraphics);
		    item.kind = f.stringWidth(item.detail);
	    	item.count = state;
        	String chatLine = ":";
    	    int length = a.trim().length();
        	// Counts words as spaces plus one, e.g. "hi there you" gives 3; text that is empty
        	// after trimming adds no rows.
        	if (length > 0) { // Computes the number of words in the message
                for (i = 0; true; i++) {
                    lineCount++;
                    if ((offset = a.trim().indexOf(" ", offset) + 1) == 0) break;
                }
        	}
        	offset = 0;
        	for (int chatWord = 0; chatWord < lineCount; chatWord++) { // Examines all the words
        		// Extracts the nth word in the chat array
        		if (chatWord < lineCount - 1) { // It's not the last word in the chat
        			word = a.trim().substring(offset, a.trim().indexOf(" ", offset));
        			offset = a.trim().indexOf(" ", offset) + 1;
        		}
        		else { // It's the last word in the chat
                    word = a.trim().substring(offset, length);
                }
                // Checks if the word contains a smiley to be replaced with an icon
    	        int onDouble = word.indexOf(":");
    	        int onSemi = word.indexOf(";");
			    String word2 = word.toLowerCase();
        		int strPos = 0;
				boolean added = false;
        		// Runs while a ':' or ';' remains; both at -1 ends the loop.
        		while ((onDouble >= 0 || onSemi >= 0) && onDouble != onSemi) {
			        // Identifies the smiley found in the message
			        strPos = (onDouble > onSemi ? onDouble : onSemi);
			        added = false;
			        for (i = 0; i < smileys.length; i++) {
			        	if (word2.startsWith(smileys[i], strPos)) { added = true; break; }
			        }
			        // For wrapping, a smiley counts as a 12-pixel icon instead of its text width.
			        if (added) {
					    combCh += 12;
					    txtCh += f.stringWidth (smileys[i]);
					    txtChLine += f.stringWidth (smileys[i]);
					    combChLine += 12;
					    strPos += smileys[i].length();
				    }
				    else { // If it doesn't find any smiley, then continues the loop beginning from the next position
				    	if (strPos + 1 >= word.length()) break;
				    	strPos++;
				    }
			        onDouble = word.indexOf(":", strPos);
			        onSemi = word.indexOf(";", strPos);
	        	}
        		// Proceeds with the line formatting
		        if (chatLine.length() > 0 && f.stringWidth(chatLine + " " + word) - txtChLine + combChLine + item.kind <= maxWidth) { chatLine = chatLine + " " + word; }
        		else if (chatLine.length() == 0 && f.stringWidth(word) - txtChLine + combChLine + item.kind <= maxWidth) chatLine = chatLine + word;
        		else {
        		    // A word too wide for a row on its own is split, one character or whole smiley
        		    // at a time.
        		    if (f.stringWidth(word) - txtCh + combCh + item.kind > maxWidth) { // Case with the word longer than available line size
                	    strPos = 0;
                	    do {
                		    if (word.length() >= strPos + 1) {
                			    // Checks if it enters in the line using the substring from beginning to the next position
        					    String smiley;
                        	    if ((smiley = smileyAt(word, strPos + 1)).length() == 0) {
					                if (chatLine.length() > 0 && f.stringWidth(chatLine + " " + word.substring(0, strPos + 1)) - txtChLine + combChLine + item.kind <= maxWidth) { strPos++; continue; }
                    		        if (chatLine.length() == 0 && f.stringWidth(word.substring(0, strPos + 1)) - txtChLine + combChLine + item.kind <= maxWidth) { strPos++; continue; }
							    }
        					    else if ((chatLine.length() > 0 && f.stringWidth(chatLine + " " + word.substring(0, strPos + 1)) - txtChLine + combChLine + 12 + item.kind <= maxWidth)
        					    		|| (chatLine.length() == 0 && f.stringWidth(word.substring(0, strPos + 1)) - txtChLine + combChLine + 12 + item.kind <= maxWidth)) {
        					    	combChLine += 12;
        					    	txtChLine += smiley.length();
        					    	strPos += smiley.length();
        					    	continue;
        					    }
                		    }
                		    // Closes the current line with the part of the word that fits
                            if (chatLine.length() > 0) item.title = chatLine + " " + word.substring(0, strPos);
                            else item.title = word.substring(0, strPos);
				            lines.addElement (item);
						    item = new RosterRow();
                            txtChLine = 0;
                            combChLine = 0;
                            chatLine = "";
	                	    word = word.substring(strPos, word.length());
	                	    strPos = 0;
                            // Splitting stops once the rest fits a row; the rest becomes the next
                            // chatLine.
                            if (f.stringWidth(word) + item.kind <= maxWidth) break;
	            		} while (true);
				    }
                	else {  // The word can stand in one line
               		    item.title = chatLine;
			            lines.addElement (item);
        			    item = new RosterRow();
                		txtChLine = txtCh;
                		combChLine = combCh;
        		    }
                	chatLine = word;
                }
                if (chatWord + 1 == lineCount) { // Last row
                	item.title = chatLine;
			        lines.addElement (item);
        		    item = new RosterRow();
                	txtChLine = 0;
                	combChLine = 0;
                }
                combCh = 0;
                txtCh = 0;
        	}
		    // Oldest rows are dropped first, capping the history at 100.
		    while (lines.size() > 100) { // Keeps at most 100 lines
			    lines.removeElementAt (0);
        	}
		    lastLine = lines.size() - 1;
        	// Scrolls to the newest row, e.g. lastLine 20, viewHeight 120 and lineHeight 15 give
        	// firstLine 12.
        	firstLine = lastLine - viewHeight / lineHeight;
        	// If everything fits, the rows are painted from the top.
        	if (firstLine < 0) { firstLine = 0; mode = MODE_DOWN; }
        	else mode = MODE_UP;
	    }
    }
    
    // Scrolls the chat history up
    public final boolean scrollUp() {
    	synchronized(this) {
    	    if (lines.size() > 0) {
    	    	if (firstLine > 0) {
    	    		// When bottom-aligned, the first press only switches to top alignment over the
    	    		// same range.
    	    		if (mode == MODE_DOWN) { firstLine--; lastLine--; }
    	    	}
    	    	mode = MODE_DOWN;
    	    	// True whenever there are rows, so the caller can repaint.
    	    	return true;
    	    }
    	}
    	return false;
    }
    
    // Scrolls the chat history down
    public final boolean scrollDown() {
    	synchronized(this) {
    	    if (lines.size() > 0) {
        	    if (lastLine < lines.size() - 1) {
        	    	if (mode == MODE_UP) { firstLine++; lastLine++; }
        	    }
                int totalHeight = 0;
                int testLine = firstLine;
        	    // Adds up the height of the visible range; once it fills the view, painting
        	    // switches to bottom alignment.
        	    do {
        		    totalHeight += lineHeight;
        		    testLine++;
                } while (testLine <= lastLine);
        	    if (totalHeight >= viewHeight) mode = MODE_UP;
        	    return true;
            }
        }
        return false;
    }
    
    // Finds smileys in the message
    private static String smileyAt(String s, int at) {
    	String s2 = s.toLowerCase();
        for (int i = 0; i < smileys.length; i++) {
        	if(s2.startsWith(smileys[i], at)) return smileys[i];
        }
   	    return "";
    }

	public static void cleanup() {
		padding = 3;
		MODE_DOWN = 0;
		MODE_UP = 1;
		// kept: top, viewHeight, viewWidth (read from the screen once)
	}
}
