/*
 * Wraps chat text into screen-width lines and draws them with smiley codes shown as icons, inside
 * a scrolling view sized from MessengerScreen's static metrics. addMessage splits a message into
 * ListEntry lines, gives the first line a colored sender name, and appends the lines to a vector
 * capped at 100 entries. It then moves the visible window to the newest line. paint, scrollUp and
 * scrollDown read and move the window bounds topIndex and bottomIndex, and scrollMode chooses
 * whether drawing is anchored at the top or the bottom of the view. All four lock the instance, so
 * lines added on one thread and painted on another see consistent bounds.
 */
package bkii.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatLayout {
    /**
     * These are copied from MessengerScreen when this class is initialized, so the screen metrics
     * must be set before ChatLayout is first used.
     */
    private static int top = MessengerScreen.headerHeight;
    private static int margin = 3;
    /**
     * With margin 3, the text area is the content height less 6 pixels; viewHeight / lineHeight is
     * the number of lines that fit.
     */
    private static int viewHeight = (MessengerScreen.contentHeight - (margin * 2));
    private static int viewWidth = (MessengerScreen.screenWidth - (margin * 2));
    /**
     * Holds wrapped ListEntry lines rather than whole messages, oldest first.
     */
    private Vector messages;
    private int lineHeight;
    /**
     * topIndex and bottomIndex form the inclusive range of lines in view.
     */
    private int topIndex = 0;
    private int bottomIndex = 0;
    public boolean bold = false;
    public int messageId;
    public String sender = null;
    public int kind = 0;
    public Contact message = null;
    /**
     * With SCROLL_NONE, paint draws downward from topIndex at the top of the view. With
     * SCROLL_DOWN, it draws upward from bottomIndex at the bottom, so the newest line sits on the
     * bottom edge.
     */
    private static int SCROLL_NONE = 0;
    private static int SCROLL_DOWN = 1;
    private int scrollMode = SCROLL_NONE;
    /**
     * Matching is done on lowercased text, so ":D" matches ":d" and ":P" matches ":p".
     */
    private static final String[] smileyCodes = new String[]{":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@"};

    public ChatLayout(Contact profileField, int messageId, String sender, int kind) {
        this.message = profileField;
        this.messageId = messageId;
        this.sender = sender;
        this.kind = kind;
        this.messages = new Vector();
        // Line height is the measured font height plus 3 pixels of spacing.
        this.lineHeight = MessengerScreen.fontHeight(MessengerScreen.measureGraphics) + 3;
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (this.messages.size() > 0) {
                // The MIDP constants select a proportional face, plain style and small size.
                graphics.setFont(Font.getFont(64, 0, 8));
                int index = this.scrollMode == SCROLL_NONE ? this.topIndex : this.bottomIndex;
                // In SCROLL_DOWN the first line drawn, bottomIndex, sits one line above the view's
                // bottom. For example, top 20, margin 3, viewHeight 100 and lineHeight 15 give y =
                // 20 + 3 + 85 = 108.
                int y = this.scrollMode == SCROLL_NONE ? top + margin : (top + margin) + (viewHeight - this.lineHeight);
                int left = margin + 3;
                while (this.scrollMode == SCROLL_NONE ? index <= this.bottomIndex : index >= this.topIndex) {
                    ListEntry listEntry = (ListEntry) this.messages.elementAt(index);
                    int pos = 0;
                    int start = 0;
                    int x = left;
                    if (listEntry.subtitle != null) {
                        // order picks the color of the sender name; any order outside 0 to 4 keeps
                        // whatever color was set last.
                        switch (listEntry.order) {
                            case 0:
                                graphics.setColor(550964);
                                break;
                            case 1:
                                graphics.setColor(64, 106, 192);
                                break;
                            case 2:
                                graphics.setColor(255, 0, 0);
                                break;
                            case 3:
                                graphics.setColor(255, 115, 0);
                                break;
                            case 4:
                                graphics.setColor(252, 197, 4);
                                break;
                        }
                        graphics.drawString(listEntry.subtitle, left, y, 20);
                        // unread holds the name's pixel width, set in addMessage, so the text
                        // starts right after the name.
                        x += listEntry.unread;
                    }
                    int length = listEntry.title.length();
                    graphics.setColor(0, 0, 0);
                    // Text before each smiley code is drawn as a string and the code itself as an
                    // icon; whatever follows the last code is drawn after the loop.
                    while (pos < length) {
                        String smiley = smileyAt(listEntry.title, pos);
                        if (smiley.length() > 0) {
                            String substring = listEntry.title.substring(start, pos);
                            graphics.drawString(substring, x, y, 20);
                            x += graphics.getFont().stringWidth(substring);
                            // map the smiley code to its icon number
                            int icon;
                            // Every entry of smileyCodes has a branch below, so the first pass
                            // settles the icon; for example, ":-P" is lowercased to ":-p" and
                            // gives icon 26.
                            int attempt = 0;
                            while (true) {
                                if (attempt >= smileyCodes.length) {
                                    icon = 0;
                                    break;
                                }
                                if (smiley.compareTo(":)") == 0 || smiley.compareTo(":-)") == 0) {
                                    icon = 20;
                                    break;
                                }
                                if (smiley.compareTo(":|") == 0 || smiley.compareTo(":-|") == 0) {
                                    icon = 21;
                                    break;
                                }
                                if (smiley.compareTo(":(") == 0 || smiley.compareTo(":-(") == 0) {
                                    icon = 22;
                                    break;
                                }
                                if (smiley.compareTo(":d") == 0 || smiley.compareTo(":-d") == 0) {
                                    icon = 23;
                                    break;
                                }
                                if (smiley.compareTo(";)") == 0 || smiley.compareTo(";-)") == 0) {
                                    icon = 24;
                                    break;
                                }
                                if (smiley.compareTo(":-p") == 0 || smiley.compareTo(":p") == 0) {
                                    icon = 26;
                                    break;
                                }
                                if (smiley.compareTo(":s") == 0 || smiley.compareTo(":-s") == 0) {
                                    icon = 25;
                                    break;
                                }
                                if (smiley.compareTo(":o") == 0 || smiley.compareTo(":-o") == 0) {
                                    icon = 27;
                                    break;
                                }
                                if (smiley.compareTo(":*") == 0 || smiley.compareTo(":-*") == 0) {
                                    icon = 28;
                                    break;
                                }
                                if (smiley.compareTo(":x") == 0) {
                                    icon = 29;
                                    break;
                                }
                                if (smiley.compareTo(":@") == 0) {
                                    icon = 9;
                                    break;
                                }
                                attempt++;
                            }
                            graphics.drawImage(MessengerScreen.loadIcon(icon), x, y, 20);
                            // This advances by the same fixed 12 pixel icon width that addMessage
                            // assumes when it measures lines.
                            x += 12;
                            pos += smiley.length();
                            start = pos;
                        } else {
                            pos++;
                        }
                    }
                    graphics.drawString(listEntry.title.substring(start), x, y, 20);
                    if (this.scrollMode == SCROLL_NONE) {
                        y += this.lineHeight;
                        index++;
                    } else {
                        y -= this.lineHeight;
                        index--;
                    }
                }
                // arrow hinting at older lines above
                if (this.topIndex > 0 || (this.topIndex == 0 && this.scrollMode != 0 && y < (top + margin))) {
                    int arrowX = margin + (viewWidth - 6);
                    int arrowY = top + margin + 2;
                    graphics.setColor(0, 0, 0);
                    // Four rows of width 1, 3, 5 and 7 pixels, each one pixel lower and further
                    // left, form an upward triangle in the top-right corner.
                    for (int row = 0; row < 4; row++) {
                        graphics.drawLine(arrowX, arrowY, arrowX + 1 + (row * 2), arrowY);
                        arrowX--;
                        arrowY++;
                    }
                }
                // arrow hinting at newer lines below
                if (this.bottomIndex < this.messages.size() - 1 || (this.bottomIndex == this.messages.size() - 1 && this.scrollMode != SCROLL_DOWN && y > (top + viewHeight) + margin)) {
                    int arrowX = margin + (viewWidth - 10);
                    int arrowY = top + margin + (viewHeight - 6);
                    graphics.setColor(0, 0, 0);
                    // Rows of width 7, 5, 3 and 1, each shifted right and down, form a downward
                    // triangle near the bottom-right corner.
                    for (int row = 3; row >= 0; row--) {
                        graphics.drawLine(arrowX, arrowY, arrowX + 1 + (row * 2), arrowY);
                        arrowX++;
                        arrowY++;
                    }
                }
            }
        }
    }

    /**
     * These getters expose fields of the attached Contact under other names; each returns null or
     * -1 when the layout was built without a Contact.
     */
    public final String getSenderName() {
        return this.message != null ? this.message.title : null;
    }

    public final int getTimestamp() {
        return this.message != null ? this.message.channel : -1;
    }

    public final int getId() {
        return this.message != null ? this.message.id : -1;
    }

    public final String getText() {
        return this.message != null ? this.message.email : null;
    }

    public final String getNickname() {
        return this.message != null ? this.message.notes : null;
    }

    public final String getSubject() {
        return this.message != null ? this.message.website : null;
    }

    public final String getEmail() {
        return this.message != null ? this.message.altText : null;
    }

    /**
     * Word-wraps body into lines whose width fits within maxWidth once the name width is added. In
     * that measure, each smiley code counts as a 12 pixel icon instead of its text width.
     */
    public final synchronized void addMessage(int order, String name, String body) {
        synchronized (this) {
            String text = body.trim();
            int length = text.length();
            // Text starts at margin + 3, so it ends by margin + viewWidth - 14, clear of the
            // arrows drawn from viewWidth - 10 onward.
            int maxWidth = viewWidth - 17;
            int wordCount = 0;
            int searchFrom = 0;
            int lineCodeWidth = 0;
            int lineIconWidth = 0;
            int wordCodeWidth = 0;
            int wordIconWidth = 0;
            Font font = MessengerScreen.measureGraphics.getFont();
            ListEntry listEntry = new ListEntry();
            // The name is cut short so that the name plus ":" fits. Its pixel width goes into
            // unread, which paint uses as the text indent and the width checks below add to each
            // line.
            listEntry.subtitle = MessengerScreen.truncateText(name, maxWidth - font.stringWidth(":"), MessengerScreen.measureGraphics);
            listEntry.unread = font.stringWidth(listEntry.subtitle);
            listEntry.order = order;
            // The wrapped text begins with ":" so that the first line reads as name: text.
            String line = ":";
            if (length > 0) {
                // one word per space plus the last one
                do {
                    wordCount++;
                } while ((searchFrom = text.indexOf(" ", searchFrom) + 1) > 0);
            }
            int wordStart = 0;
            for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                String word;
                if (wordIndex < wordCount - 1) {
                    word = text.substring(wordStart, text.indexOf(" ", wordStart));
                    wordStart = text.indexOf(" ", wordStart) + 1;
                } else {
                    word = text.substring(wordStart, length);
                }
                int colon = word.indexOf(":");
                int semicolon = word.indexOf(";");
                String toLowerCase = word.toLowerCase();
                // smiley codes are drawn as 12 pixel icons instead of their text
                while ((colon >= 0 || semicolon >= 0) && colon != semicolon) {
                    boolean found = false;
                    int at = colon > semicolon ? colon : semicolon;
                    int code;
                    for (code = 0; code < smileyCodes.length; code++) {
                        if (toLowerCase.startsWith(smileyCodes[code], at)) {
                            found = true;
                            break;
                        }
                    }
                    int next;
                    // A match adds the code's text width and 12 icon pixels to both the word
                    // totals and the line totals, so the width checks can swap one for the other.
                    if (found) {
                        wordIconWidth += 12;
                        wordCodeWidth += font.stringWidth(smileyCodes[code]);
                        lineCodeWidth += font.stringWidth(smileyCodes[code]);
                        lineIconWidth += 12;
                        next = at + smileyCodes[code].length();
                    } else {
                        // An unmatched mark at the word's last character ends the scan.
                        if (at + 1 >= word.length()) {
                            break;
                        }
                        next = at + 1;
                    }
                    colon = word.indexOf(":", next);
                    semicolon = word.indexOf(";", next);
                }
                // Three cases follow: the word joins the current line after a space, it fills an
                // empty line, or it starts a new line. For example, with maxWidth 100, a name 30
                // wide and "line word" 60 wide, 60 + 30 = 90 is within 100, so the word joins.
                if (line.length() > 0 && font.stringWidth(new StringBuffer(line).append(" ").append(word).toString()) - lineCodeWidth + lineIconWidth + listEntry.unread <= maxWidth) {
                    line = line.concat(new StringBuffer(" ").append(word).toString());
                } else if (line.length() == 0 && font.stringWidth(word) - lineCodeWidth + lineIconWidth + listEntry.unread <= maxWidth) {
                    line = line.concat(word);
                } else {
                    // A word too wide for a whole line is cut into pieces, each of which fills the
                    // space that remains.
                    if (font.stringWidth(word) - wordCodeWidth + wordIconWidth + listEntry.unread > maxWidth) {
                        // the word is too wide for a line of its own: split it
                        while (true) {
                            int end = 0;
                            // end grows one character at a time, or by a whole smiley code when
                            // one starts at end + 1, for as long as the prefix still fits.
                            while (word.length() >= end + 1) {
                                String smiley = smileyAt(word, end + 1);
                                if (smiley.length() == 0) {
                                    if (line.length() > 0 && font.stringWidth(new StringBuffer(line).append(" ").append(word.substring(0, end + 1)).toString()) - lineCodeWidth + lineIconWidth + listEntry.unread <= maxWidth
                                            || line.length() == 0 && font.stringWidth(word.substring(0, end + 1)) - lineCodeWidth + lineIconWidth + listEntry.unread <= maxWidth) {
                                        end++;
                                        continue;
                                    }
                                } else if (line.length() > 0 && font.stringWidth(new StringBuffer(line).append(" ").append(word.substring(0, end + 1)).toString()) - lineCodeWidth + lineIconWidth + 12 + listEntry.unread <= maxWidth
                                        || line.length() == 0 && font.stringWidth(word.substring(0, end + 1)) - lineCodeWidth + lineIconWidth + 12 + listEntry.unread <= maxWidth) {
                                    lineIconWidth += 12;
                                    lineCodeWidth += smiley.length();
                                    end += smiley.length();
                                    continue;
                                }
                                break;
                            }
                            // Each piece completes the current line and is stored. The rest of the
                            // word continues on fresh lines, with the line totals reset.
                            if (line.length() > 0) {
                                listEntry.title = new StringBuffer(line).append(" ").append(word.substring(0, end)).toString();
                            } else {
                                listEntry.title = word.substring(0, end);
                            }
                            this.messages.addElement(listEntry);
                            listEntry = new ListEntry();
                            lineCodeWidth = 0;
                            lineIconWidth = 0;
                            line = "";
                            word = word.substring(end, word.length());
                            // The cutting stops once the remainder fits on a line; the remainder
                            // then becomes line through the assignment after this block.
                            if (font.stringWidth(word) + listEntry.unread <= maxWidth) {
                                break;
                            }
                        }
                    } else {
                        // The word fits on a line of its own, so the current line is stored and
                        // the word's smiley totals carry over to the new line.
                        listEntry.title = line;
                        this.messages.addElement(listEntry);
                        listEntry = new ListEntry();
                        lineCodeWidth = wordCodeWidth;
                        lineIconWidth = wordIconWidth;
                    }
                    line = word;
                }
                // The last word always flushes the pending line, so each message ends on its own
                // line.
                if (wordIndex + 1 == wordCount) {
                    listEntry.title = line;
                    this.messages.addElement(listEntry);
                    listEntry = new ListEntry();
                    lineCodeWidth = 0;
                    lineIconWidth = 0;
                }
                wordIconWidth = 0;
                wordCodeWidth = 0;
            }
            // Drops the oldest lines beyond 100; adding a 4-line message to 98 lines removes two
            // lines from the front.
            while (this.messages.size() > 100) {
                this.messages.removeElementAt(0);
            }
            // Jumps to the newest line. With 30 lines, viewHeight 100 and lineHeight 15,
            // bottomIndex is 29 and topIndex is 29 - 6 = 23. When fewer lines exist than fit,
            // topIndex is held at 0 and drawing starts from the top.
            this.bottomIndex = this.messages.size() - 1;
            this.topIndex = this.bottomIndex - (viewHeight / this.lineHeight);
            if (this.topIndex < 0) {
                this.topIndex = 0;
                this.scrollMode = 0;
            } else {
                this.scrollMode = SCROLL_DOWN;
            }
        }
    }

    /**
     * The first call in SCROLL_DOWN only switches to SCROLL_NONE, which draws the same range from
     * the top. Later calls move the window up one line until topIndex reaches 0. The method
     * returns false only when there are no lines.
     */
    public final boolean scrollUp() {
        synchronized (this) {
            if (this.messages.size() > 0) {
                if (this.topIndex > 0 && this.scrollMode == 0) {
                    this.topIndex--;
                    this.bottomIndex--;
                }
                this.scrollMode = 0;
                return true;
            }
            return false;
        }
    }

    /**
     * The window moves only while in SCROLL_DOWN and not yet at the last line. The method then
     * sums lineHeight over the window and switches to SCROLL_DOWN once those lines fill
     * viewHeight; for example, 7 lines at 15 pixels make 105, which is at least 100.
     */
    public final boolean scrollDown() {
        synchronized (this) {
            int height;
            if (this.messages.size() > 0) {
                if (this.bottomIndex < this.messages.size() - 1 && this.scrollMode == SCROLL_DOWN) {
                    this.topIndex++;
                    this.bottomIndex++;
                }
                height = this.lineHeight + 0;
                int index = this.topIndex;
                while (true) {
                    index++;
                    if (index > this.bottomIndex) {
                        break;
                    }
                    height = this.lineHeight + height;
                }
                if (height >= viewHeight) {
                    this.scrollMode = SCROLL_DOWN;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the first code in smileyCodes that starts at offset in the lowercased text, or an
     * empty string. An offset past the end never matches.
     */
    private static String smileyAt(String text, int offset) {
        String toLowerCase = text.toLowerCase();
        int index = 0;
        while (index < smileyCodes.length) {
            if (toLowerCase.startsWith(smileyCodes[index], offset)) {
                return smileyCodes[index];
            }
            index++;
        }
        return "";
    }

    /**
     * Resets the reassignable statics to their starting values.
     */
    public static void cleanup() {
        margin = 3;
        SCROLL_NONE = 0;
        SCROLL_DOWN = 1;
        // kept: top, viewHeight, viewWidth (read from the screen once)
    }
}
