/*
 * Keeps a scrollable, word-wrapped chat transcript and draws it on a Graphics surface, showing
 * emoticon text as icons. addMessage splits incoming text into ContactInfo lines sized to the
 * view, puts the ellipsized sender and its pixel width on the first line, keeps at most 100 lines
 * and moves the visible window to the newest line. paint draws that window either from firstLine
 * downward (STATE_UP) or from lastLine upward (STATE_DOWN), and scrollUp and scrollDown shift the
 * window and choose the anchor. All of them lock the instance, so wrapping and painting see one
 * consistent line list and window. The getters read the optional Contact and fall back to null or
 * -1.
 */
package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView {

    // static members

    private static int top = ChatCanvas.contentTop;

    /**
     * Read by the static initializers below when the class loads, so viewHeight and viewWidth keep
     * the inset computed from 3 even if padding changes later.
     */
    private static int padding = 3;

    /**
     * Height left for rows after top and bottom padding; paint puts the bottom row at viewHeight -
     * lineHeight, and addMessage divides it by lineHeight to size the window.
     */
    private static int viewHeight =
        ChatCanvas.contentHeight - 2 * padding;

    /**
     * addMessage wraps against viewWidth - 17, and paint places the scroll arrows near its right
     * edge.
     */
    private static int viewWidth =
        ChatCanvas.screenWidth - 2 * padding;

    // instance members

    private Vector lines;

    private int lineHeight;

    /**
     * STATE_UP draws from the top starting with firstLine; STATE_DOWN draws from the bottom
     * starting with lastLine and moving upward.
     */
    private int scrollState;

    /**
     * firstLine and lastLine bound, inclusively, the lines paint walks in either direction.
     */
    private int firstLine = 0;

    private int lastLine = 0;

    public boolean visible = false;
    
    public int kind;

    public String title = null;

    public int alignment = 0;

    public Contact message = null;

    // scroll state enumeration

    private static int STATE_UP   = 0;
    /**
     * Non-final so that cleanup can reassign them.
     */
    private static int STATE_DOWN = 1;

    /**
     * Matched against lowercased text, and the first entry matching at a position wins. paint maps
     * each entry to an icon, while addMessage counts 12 pixels for it.
     */
    private static final String[] emoticons = {":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s",
            ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@"};

    // constructor

    public ChatView(
        Contact message, int kind, String title, int align) {
        // A new view starts top-anchored; addMessage switches to STATE_DOWN once the lines
        // outnumber the window.
        scrollState = STATE_UP;
        this.message = message;
        this.kind = kind;
        this.title = title;
        alignment = align;

        // initialize the message list
        lines = new Vector();

        // initialize the line height in pixels
        int fontHeight = ChatCanvas.getFontHeight(
            ChatCanvas.measureGraphics);
        lineHeight = fontHeight + 3;
    }

    // implementation

    // paint message
    public final void paint(Graphics g) {
        // The lock covers the whole draw, so addMessage cannot change lines or the window halfway
        // through.
        synchronized (this) {
        if (lines.size() > 0) {
            g.setFont(Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Top-anchored drawing starts at firstLine on the first row. Bottom-anchored drawing
            // starts at lastLine on the last row, at top + padding + viewHeight - lineHeight.
            int currentLine = (scrollState == STATE_UP) ?
                            firstLine : lastLine;
            int y = (scrollState == STATE_UP) ?
                top + padding : top + padding + viewHeight - lineHeight;
            int left = padding + 3;

            // The loop walks forward to lastLine or backward to firstLine and draws every line in
            // the window, with no check against the view bounds.
            while ((scrollState == STATE_UP) ?
                currentLine <= lastLine : currentLine >= firstLine) {

                // draw the line
                ContactInfo line =
                    (ContactInfo)lines.elementAt(currentLine);
                int pos = 0;
                int start = 0;
                int x = left;
                // Only lines with a sender title draw it. The color follows priority 0 to 4, and
                // any other priority keeps the current color.
                if (line.title != null) {
                    switch (line.priority) {
                        case 0:
                            g.setColor(0x086834);
                            break;
                        case 1:
                            g.setColor(64, 106, 192);
                            break;
                        case 2:
                            g.setColor(255, 0, 0);
                            break;
                        case 3:
                            g.setColor(255, 115, 0);
                            break;
                        case 4:
                            g.setColor(252, 197, 4);
                            break;
                        default:
                            break;
                    }
                    g.drawString(line.title, left, y, Graphics.TOP | Graphics.LEFT);
                    // unread holds the title's pixel width, set in addMessage, so the body starts
                    // just after the sender name.
                    x += line.unread;
                }
                int length = line.body.length();
                g.setColor(0, 0, 0);
                // The body is scanned one character at a time. start marks the first character of
                // the text run not yet drawn, and each emoticon flushes that run before drawing
                // its icon.
                while (pos < length) {
                    String emoticon = matchEmoticon(line.body, pos);
                    if (emoticon.length() > 0) {
                        // draw the text before the emoticon, then its icon
                        String part = line.body.substring(start, pos);
                        g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                        x += g.getFont().stringWidth(part);
                        int icon;
                        // Both spellings of an emoticon share one index for ChatCanvas.getIcon.
                        // Every entry of emoticons has a branch here, so the final else covers
                        // only strings outside the table.
                        if (emoticon.equals(":)") || emoticon.equals(":-)")) {
                            icon = 20;
                        } else if (emoticon.equals(":|") || emoticon.equals(":-|")) {
                            icon = 21;
                        } else if (emoticon.equals(":(") || emoticon.equals(":-(")) {
                            icon = 22;
                        } else if (emoticon.equals(":d") || emoticon.equals(":-d")) {
                            icon = 23;
                        } else if (emoticon.equals(";)") || emoticon.equals(";-)")) {
                            icon = 24;
                        } else if (emoticon.equals(":-p") || emoticon.equals(":p")) {
                            icon = 26;
                        } else if (emoticon.equals(":s") || emoticon.equals(":-s")) {
                            icon = 25;
                        } else if (emoticon.equals(":o") || emoticon.equals(":-o")) {
                            icon = 27;
                        } else if (emoticon.equals(":*") || emoticon.equals(":-*")) {
                            icon = 28;
                        } else if (emoticon.equals(":x")) {
                            icon = 29;
                        } else if (emoticon.equals(":@")) {
                            icon = 9;
                        } else {
                            icon = 0;
                        }
                        g.drawImage(ChatCanvas.getIcon(icon), x, y, Graphics.TOP | Graphics.LEFT);
                        // Same 12 pixels per icon that addMessage counts when wrapping.
                        x += 12;
                        pos += emoticon.length();
                        start = pos;
                        continue;
                    }
                    pos++;
                }
                g.drawString(line.body.substring(start), x, y, Graphics.TOP | Graphics.LEFT);

                // set next co-ordinates
                if (scrollState == STATE_UP) {
                    y += lineHeight;
                    currentLine++;
                } else {
                    y -= lineHeight;
                    currentLine--;
                }
            }

            // arrow pointing up when there are lines above
            if (firstLine > 0 || firstLine == 0 && scrollState != STATE_UP && y < top + padding) {
                int arrowX = padding + (viewWidth - 6);
                int arrowY = top + padding + 2;
                g.setColor(0, 0, 0);
                for (int row = 0; row < 4; row++) {
                    g.drawLine(arrowX, arrowY, arrowX + 1 + row * 2, arrowY);
                    arrowX--;
                    arrowY++;
                }
            }

            // arrow pointing down when there are lines below
            if (lastLine < lines.size() - 1 || lastLine == lines.size() - 1
                    && scrollState != STATE_DOWN && y > top + viewHeight + padding) {
                int arrowX = padding + (viewWidth - 10);
                int arrowY = top + padding + (viewHeight - 6);
                g.setColor(0, 0, 0);
                for (int row = 3; row >= 0; row--) {
                    g.drawLine(arrowX, arrowY, arrowX + 1 + row * 2, arrowY);
                    arrowX++;
                    arrowY++;
                }
            }
        }
        }
    }

    /**
     * These getters return fields of the attached Contact, or null (-1 for ints) when there is
     * none.
     */
    public final String getName() {
        if (message != null) {
            return message.name;
        }
        return null;
    }

    public final int getStatus() {
        if (message != null) {
            return message.kind;
        }
        return -1;
    }

    public final int getId() {
        if (message != null) {
            return message.id;
        }
        return -1;
    }

    public final String getNickname() {
        if (message != null) {
            return message.label;
        }
        return null;
    }

    public final String getGroupName() {
        if (message != null) {
            return message.description;
        }
        return null;
    }

    public final String getStatusText() {
        if (message != null) {
            return message.summary;
        }
        return null;
    }

    public final String getClientName() {
        if (message != null) {
            return message.note;
        }
        return null;
    }

    // update the message cache: wrap the text into lines that fit the view
    public final synchronized void addMessage(int colorType, String sender, String text) {
        synchronized (this) {
            // An empty trimmed text gives zero words, so no line is added, but the window is still
            // recomputed below.
            String trimmed = text.trim();
            int length = trimmed.length();
            int maxWidth = viewWidth - 17;
            int wordCount = 0;
            int searchFrom = 0;
            int lineTextWidth = 0;
            // Only emoticons are tracked. For the current line, the text counters sum the string
            // widths of its emoticons and the icon counters add 12 per icon; the word counters do
            // the same for the current word. Fit tests subtract the text widths and add the icon
            // widths.
            int lineIconWidth = 0;
            int wordTextWidth = 0;
            int wordIconWidth = 0;
            Font font = ChatCanvas.measureGraphics.getFont();
            ContactInfo current = new ContactInfo();
            // The sender is shortened to leave room for the colon that follows it.
            current.title = ChatCanvas.ellipsize(sender, maxWidth - font.stringWidth(":"),
                    ChatCanvas.measureGraphics);
            current.unread = font.stringWidth(current.title);
            current.priority = colorType;
            // pending holds the text of the line being built. It starts as ":" so the first line
            // reads as the title, a colon, then the words.
            String pending = ":";

            // count the space separated words
            if (length > 0) {
                // Words are counted as spaces plus one, because indexOf returns -1 after the last
                // space, which makes searchFrom 0. For "hi there", the space at 2 gives 3, then -1
                // gives 0, so wordCount is 2.
                do {
                    wordCount++;
                } while ((searchFrom = trimmed.indexOf(" ", searchFrom) + 1) > 0);
            }

            int wordStart = 0;
            for (int w = 0; w < wordCount; w++) {
                String word;
                if (w < wordCount - 1) {
                    word = trimmed.substring(wordStart, trimmed.indexOf(" ", wordStart));
                    wordStart = trimmed.indexOf(" ", wordStart) + 1;
                } else {
                    word = trimmed.substring(wordStart, length);
                }

                // measure the emoticons in this word
                int colon = word.indexOf(":");
                int semicolon = word.indexOf(";");
                String lower = word.toLowerCase();
                // Runs while a colon or semicolon remains; the two indexes are equal only when
                // both are -1. The larger position is tested against the table. After a match the
                // search resumes past the emoticon, otherwise one character later.
                while ((colon >= 0 || semicolon >= 0) && colon != semicolon) {
                    boolean found = false;
                    int at = colon > semicolon ? colon : semicolon;
                    int e;
                    for (e = 0; e < emoticons.length; e++) {
                        if (lower.startsWith(emoticons[e], at)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        wordIconWidth += 12;
                        wordTextWidth += font.stringWidth(emoticons[e]);
                        lineTextWidth += font.stringWidth(emoticons[e]);
                        lineIconWidth += 12;
                        colon = word.indexOf(":", at + emoticons[e].length());
                        semicolon = word.indexOf(";", at + emoticons[e].length());
                    } else {
                        if (at + 1 >= word.length()) {
                            break;
                        }
                        at++;
                        colon = word.indexOf(":", at);
                        semicolon = word.indexOf(";", at);
                    }
                }

                String joined;
                // The word joins the line if pending, a space and the word, with emoticons counted
                // as icons and unread added, fit maxWidth. On an empty line no space is added.
                if (pending.length() > 0 && font.stringWidth(pending + " " + word)
                        - lineTextWidth + lineIconWidth + current.unread <= maxWidth) {
                    joined = pending.concat(" " + word);
                } else if (pending.length() == 0 && font.stringWidth(word)
                        - lineTextWidth + lineIconWidth + current.unread <= maxWidth) {
                    joined = pending.concat(word);
                } else {
                    // A word too wide even for a line of its own is split. Otherwise pending is
                    // closed as a line and the word opens the next one.
                    if (font.stringWidth(word) - wordTextWidth + wordIconWidth + current.unread > maxWidth) {
                        // the word alone is too wide: break it over several lines
                        while (true) {
                            int end = 0;
                            // end grows by one character while the prefix, after the pending text,
                            // fits. When an emoticon starts at end + 1 and its 12-pixel icon also
                            // fits, end jumps by the emoticon's length and the icon is counted.
                            while (true) {
                                if (word.length() >= end + 1) {
                                    String emoticon = matchEmoticon(word, end + 1);
                                    if (emoticon.length() == 0) {
                                        if (pending.length() > 0 && font.stringWidth(pending + " "
                                                + word.substring(0, end + 1)) - lineTextWidth + lineIconWidth
                                                + current.unread <= maxWidth
                                                || pending.length() == 0 && font.stringWidth(word.substring(0, end + 1))
                                                - lineTextWidth + lineIconWidth + current.unread <= maxWidth) {
                                            end++;
                                            continue;
                                        }
                                    } else if (pending.length() > 0 && font.stringWidth(pending + " "
                                            + word.substring(0, end + 1)) - lineTextWidth + lineIconWidth + 12
                                            + current.unread <= maxWidth
                                            || pending.length() == 0 && font.stringWidth(word.substring(0, end + 1))
                                            - lineTextWidth + lineIconWidth + 12 + current.unread <= maxWidth) {
                                        lineIconWidth += 12;
                                        lineTextWidth += emoticon.length();
                                        end += emoticon.length();
                                        continue;
                                    }
                                }
                                break;
                            }
                            // The fitted prefix is emitted as a finished line, and the rest of the
                            // word continues on a fresh line with empty pending text.
                            if (pending.length() > 0) {
                                current.body = pending + " " + word.substring(0, end);
                            } else {
                                current.body = word.substring(0, end);
                            }
                            lines.addElement(current);
                            current = new ContactInfo();
                            lineTextWidth = 0;
                            lineIconWidth = 0;
                            pending = "";
                            word = word.substring(end, word.length());
                            // Splitting stops once the remainder fits by itself; it then becomes
                            // the pending text.
                            if (font.stringWidth(word) + current.unread <= maxWidth) {
                                break;
                            }
                        }
                    } else {
                        // This word's emoticon widths carry over into the new line's counters.
                        current.body = pending;
                        lines.addElement(current);
                        current = new ContactInfo();
                        lineTextWidth = wordTextWidth;
                        lineIconWidth = wordIconWidth;
                    }
                    joined = word;
                }
                pending = joined;
                // The last word closes the line, so each message ends on its own line and the next
                // message starts fresh.
                if (w + 1 == wordCount) {
                    current.body = pending;
                    lines.addElement(current);
                    current = new ContactInfo();
                    lineTextWidth = 0;
                    lineIconWidth = 0;
                }
                wordIconWidth = 0;
                wordTextWidth = 0;
            }

            while (lines.size() > 100) {
                lines.removeElementAt(0);
            }
            // The window is placed on the newest line, viewHeight / lineHeight lines below
            // firstLine. With viewHeight 120, lineHeight 15 and 20 lines, lastLine is 19 and
            // firstLine is 11. With fewer lines the window starts at 0 and draws from the top.
            lastLine = lines.size() - 1;
            firstLine = lastLine - viewHeight / lineHeight;
            if (firstLine < 0) {
                firstLine = 0;
                scrollState = STATE_UP;
            } else {
                scrollState = STATE_DOWN;
            }
        }
    }

    /**
     * In bottom-anchored mode the first call only switches to top-anchored drawing of the same
     * window. Later calls move the window up one line until firstLine is 0. Returns false only
     * when there are no lines.
     */
    public final boolean scrollUp() {
        synchronized (this) {
            if (lines.size() > 0) {
                if (firstLine > 0 && scrollState == STATE_UP) {
                    firstLine--;
                    lastLine--;
                }
                scrollState = STATE_UP;
                return true;
            }
            return false;
        }
    }

    /**
     * Moves the window down one line only when already bottom-anchored and lines remain below. It
     * then sums lineHeight over at least one line of the window and switches to bottom anchoring
     * once the total reaches viewHeight, so a short window stays drawn from the top.
     */
    public final boolean scrollDown() {
        synchronized (this) {
            if (lines.size() > 0) {
                if (lastLine < lines.size() - 1 && scrollState == STATE_DOWN) {
                    firstLine++;
                    lastLine++;
                }
                int height = 0;
                int index = firstLine;
                do {
                    height += lineHeight;
                    index++;
                } while (index <= lastLine);
                if (height >= viewHeight) {
                    scrollState = STATE_DOWN;
                }
                return true;
            }
            return false;
        }
    }

    // return the emoticon starting at the given position, or an empty string
    private static String matchEmoticon(String text, int pos) {
        // Lowercasing lets ":D" match ":d". A position at or past the end matches nothing and
        // gives the empty string.
        String lower = text.toLowerCase();
        for (int i = 0; i < emoticons.length; i++) {
            if (lower.startsWith(emoticons[i], pos)) {
                return emoticons[i];
            }
        }
        return "";
    }

    /**
     * Restores padding to 3 and the scroll states to 0 and 1.
     */
    public static void cleanup() {
        padding = 3;
        STATE_UP = 0;
        STATE_DOWN = 1;
        // kept: top, viewHeight, viewWidth (read from the screen once)
    }
}
