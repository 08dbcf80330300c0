/*
 * Keeps up to 100 pre-wrapped chat lines for one conversation and paints them into the content
 * area, with smiley codes drawn as icons. addMessage splits a message into space-separated words
 * and measures each word with its smileys counted as 12-pixel icons instead of their text. It
 * packs the words into Attribute lines no wider than the view, then moves the visible window to
 * the newest lines. paint walks the firstIndex..lastIndex window top-down or bottom-up depending
 * on scrollMode, and scrollUp and scrollDown shift that window. All of these lock on the instance,
 * so drawing never sees lines or indices that are only half updated.
 */
package app.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////////////////////

// Name: 'MessageList' object

// Description: Holds wrapped chat message lines and draws them with smileys

/////////////////////////////////////////////////////////////////////////////

public final class MessageList

{    // view parameters

    /**
     * The view geometry is read from MainCanvas when this class is first initialised, so
     * MainCanvas sizes must already be set before any MessageList is used.
     */
    private static int topMargin = MainCanvas.headerHeight;

    private static int padding = 3;

    /**
     * Height left for text after padding is taken from both the top and the bottom of the content
     * area.
     */
    private static int viewHeight = MainCanvas.contentHeight - (2 * padding);

    private static int viewWidth = MainCanvas.screenWidth - (2 * padding);

    // message lines

    private Vector lines;    // wrapped message lines

    /**
     * Font height plus 3 pixels of spacing, used both for painting and for working out how many
     * lines fit in viewHeight.
     */
    private int lineHeight;    // line height

    /**
     * Inclusive range of line indices shown; addMessage resets it to end at the newest line and
     * the scroll methods shift it.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;
    public boolean highlighted = false;

    //

    public int msgType;

    public String author = null;

    public int status = 0;

    public ProfileData source = null;
    // current scrolling mode
    private static int FLAG_NONE = 0;
    /**
     * In SCROLL_BOTTOM mode paint pins lastIndex to the bottom edge and draws upward; in FLAG_NONE
     * mode it pins firstIndex to the top and draws downward.
     */
    private static int SCROLL_BOTTOM = 1;
    private int scrollMode = FLAG_NONE;

    /**
     * Order matters, because smileyAt and the measuring loop take the first code that matches;
     * every code is lowercase because the text is lowercased before matching.
     */
    private static final String[] SMILEYS = new String[]{    // smiley-codes
            ":)", ":-)", ":|", ":-|", ":(", ":-(", // 0...5
            ":d", ":-d", ":s", ":-s", ":p", ":-p", // 6...11
            ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@", // 12...19
    };

    /**

     * Class constructor.

     */

    public MessageList(ProfileData source, int msgType, String author, int status) {
        this.source = source;
        this.msgType = msgType;
        this.author = author;
        this.status = status;
        lines = new Vector();
        // Uses the same measuring graphics that addMessage uses for word widths.
        lineHeight = MainCanvas.getFontHeight(MainCanvas.measureGraphics) + 3;
    }

    /**

     * Draws history to specified graphics context.

     */


    public final void paint(Graphics g) {
        synchronized (this) {
            if (lines.size() > 0) {
                Graphics canvasGraphics = g;
                // Proportional, plain, small font, per the MIDP Font constants.
                canvasGraphics.setFont(Font.getFont(64, 0, 8));
                // Bottom mode starts at the newest visible line, on the last baseline that fits
                // inside the view, and works upward.
                int startIndex = (scrollMode == FLAG_NONE) ? firstIndex : lastIndex;
                int baseY = (scrollMode == FLAG_NONE) ? (topMargin + padding) : (topMargin + padding + viewHeight - lineHeight);
                int xStart = padding + 3;
                // Ascends to lastIndex from the top in FLAG_NONE mode, or descends to firstIndex
                // from the bottom otherwise.
                for (int l = startIndex; scrollMode == FLAG_NONE ? l <= lastIndex : l >= firstIndex; l = scrollMode == FLAG_NONE ? l + 1 : l - 1) {
                    Graphics tempGraphics = g;
                    int penX = xStart;
                    Attribute currentLine = (Attribute) lines.elementAt(l);
                    int k = 0;
                    int tempIndex = 0;
                    String visibleText = currentLine.name;
                    // Only a line that carries a name value draws the author prefix, and the
                    // prefix width stored in kind shifts the message text to the right.
                    if (currentLine.value != null) {
                        // order holds the row passed to addMessage and picks the name colour; any
                        // value outside 0 to 4 keeps whatever colour was set before.
                        switch (currentLine.order) {
                            case 0:
                                tempGraphics.setColor(550964);
                                break;
                            case 1:
                                tempGraphics.setColor(64, 106, 192);
                                break;
                            case 2:
                                tempGraphics.setColor(255, 0, 0);
                                break;
                            case 3:
                                tempGraphics.setColor(255, 115, 0);
                                break;
                            case 4:
                                tempGraphics.setColor(252, 197, 4);
                                break;
                        }
                        tempGraphics.drawString(currentLine.value, penX, baseY, 16 | 4);
                        penX += currentLine.kind;
                    }
                    int textLength = visibleText.length();
                    // Message text is drawn in black after the coloured name.
                    tempGraphics.setColor(0, 0, 0);
                    // Scans one character at a time; the plain text since the last smiley is drawn
                    // in one drawString just before each icon.
                    while (k < textLength) {
                        // smileyAt lowercases the text, so ':D' and ':d' are treated alike.
                        String str = smileyAt(visibleText, k);
                        if (str.length() > 0) {
                            // icon id of the smiley image
                            int iconId = 0;
                            tempGraphics.drawString(visibleText.substring(tempIndex, k), penX, baseY, 16 | 4);
                            penX += tempGraphics.getFont().stringWidth(visibleText.substring(tempIndex, k));
                            // Every code that smileyAt can return matches one branch on the first
                            // pass, so iconId is always set before the image is drawn.
                            for (int s = 0; s < SMILEYS.length; s++) {
                                String smiley = str;
                                if (smiley.compareTo(":)") == 0 || smiley.compareTo(":-)") == 0) {
                                    iconId = 20;
                                    break;
                                }
                                if (smiley.compareTo(":|") == 0 || smiley.compareTo(":-|") == 0) {
                                    iconId = 21;
                                    break;
                                }
                                if (smiley.compareTo(":(") == 0 || smiley.compareTo(":-(") == 0) {
                                    iconId = 22;
                                    break;
                                }
                                if (smiley.compareTo(":d") == 0 || smiley.compareTo(":-d") == 0) {
                                    iconId = 23;
                                    break;
                                }
                                if (smiley.compareTo(";)") == 0 || smiley.compareTo(";-)") == 0) {
                                    iconId = 24;
                                    break;
                                }
                                if (smiley.compareTo(":-p") == 0 || smiley.compareTo(":p") == 0) {
                                    iconId = 26;
                                    break;
                                }
                                if (smiley.compareTo(":s") == 0 || smiley.compareTo(":-s") == 0) {
                                    iconId = 25;
                                    break;
                                }
                                if (smiley.compareTo(":o") == 0 || smiley.compareTo(":-o") == 0) {
                                    iconId = 27;
                                    break;
                                }
                                if (smiley.compareTo(":*") == 0 || smiley.compareTo(":-*") == 0) {
                                    iconId = 28;
                                    break;
                                }
                                if (smiley.compareTo(":x") == 0) {
                                    iconId = 29;
                                    break;
                                }
                                if (smiley.compareTo(":@") == 0) {
                                    iconId = 9;
                                    break;
                                }
                            }
                            tempGraphics.drawImage(MainCanvas.getIcon(iconId), penX, baseY, 16 | 4);
                            // Each icon advances the pen a fixed 12 pixels, the same width
                            // addMessage reserves for each smiley when wrapping.
                            penX += 12;
                            // Skips past the whole code, so ':-)' is not rescanned from its '-',
                            // and the next text run starts after it.
                            tempIndex = k + str.length();
                            k += str.length();
                        } else {
                            k++;
                        }
                    }
                    // Draws what follows the last smiley, or the whole line if it had none.
                    tempGraphics.drawString(visibleText.substring(tempIndex), penX, baseY, 16 | 4);
                    if (scrollMode == FLAG_NONE) {
                        baseY += lineHeight;
                    } else {
                        baseY -= lineHeight;
                    }
                }
                if (firstIndex > 0 || (firstIndex == 0 && scrollMode != FLAG_NONE && baseY < topMargin + padding)) {
                    int yStart = topMargin + padding;
                    Graphics tempGraphics = g;
                    int arrowX = padding + viewWidth - 6;
                    int arrowY = yStart + 2;
                    tempGraphics.setColor(0, 0, 0);
                    // Each row starts one pixel further left and one pixel lower than the row
                    // above and ends one pixel further right, forming an upward triangle near the
                    // top right corner.
                    for (int i = 0; i < 4; i++) {
                        tempGraphics.drawLine(arrowX, arrowY, arrowX + ((2 * i) + 1), arrowY);
                        arrowX--;
                        arrowY++;
                    }
                }
                // Down arrow when newer lines lie past lastIndex, or, at the last line in top
                // mode, when the baseline left after the loop is beyond the bottom edge.
                if (lastIndex < lines.size() - 1 || (lastIndex == lines.size() - 1 && scrollMode != SCROLL_BOTTOM && baseY > topMargin + viewHeight + padding)) {
                    int yStart = topMargin + padding;
                    Graphics tempGraphics = g;
                    int arrowX = padding + viewWidth - 10;
                    int arrowY = yStart + viewHeight - 6;
                    tempGraphics.setColor(0, 0, 0);
                    // Rows shrink by one pixel on each side going down, forming a downward
                    // triangle near the bottom right corner.
                    for (int i = 3; i >= 0; i--) {
                        tempGraphics.drawLine(arrowX, arrowY, arrowX + ((2 * i) + 1), arrowY);
                        arrowX++;
                        arrowY++;
                    }
                }
            }
        }
    }

    /**

     * Returns the source's title, or null without a source.

     */


    public final String getSourceName() {
        // A MessageList may have no source, so each getter checks for one first.
        if (source != null) {
            return this.source.title;
        } else {
            return null;
        }
    }

    /**

     * Returns the source's mode, or -1 without a source.

     */


    public final int getSourceKind() {
        if (source != null) {
            return this.source.mode;
        } else {
            return -1;
        }
    }

    /**

     * Returns the source's index, or -1 without a source.

     */


    public final int getSourceId() {
        if (source != null) {
            return this.source.index;
        } else {
            return -1;
        }
    }

    /**

     * Returns the source's owner, or null without a source.

     */


    public final String getSourceTitle() {
        if (source != null) {
            return this.source.owner;
        } else {
            return null;
        }
    }

    /**

     * Returns the source's comment, or null without a source.

     */


    public final String getSourceSubtitle() {
        if (source != null) {
            return this.source.comment;
        } else {
            return null;
        }
    }

    /**

     * Returns the source's category, or null without a source.

     */


    public final String getSourceAddress() {
        if (source != null) {
            return this.source.category;
        } else {
            return null;
        }
    }

    /**

     * Returns the source's description, or null without a source.

     */


    public final String getSourceSummary() {
        if (source != null) {
            return this.source.description;
        } else {
            return null;
        }
    }

    /**

     * Adds a message, wrapping it into lines that fit the view.

     */


    public final synchronized void addMessage(int row, String name, String message) {
        // Trimming keeps end spaces from adding empty words to the count below; runs of inner
        // spaces still produce empty words.
        String text = message.trim();
        int j = text.length();
        // 17 pixels of the view width are held back from every line.
        int width = viewWidth - 17;
        int count = 0;
        int spaceIndex = 0;
        int capacity = 0;
        int smileyCount = 0;
        int partWidth = 0;
        int smileyWidth = 0;
        // Widths are measured with the measuring graphics' font, while paint sets its own font.
        Font currentFont = MainCanvas.measureGraphics.getFont();
        Attribute packet = new Attribute();
        // The name is cut so it fits together with the ':' that the line starts with; its width,
        // kept in kind, counts against every width check while this packet is open.
        packet.value = MainCanvas.truncateText(name, width - currentFont.stringWidth(":"), MainCanvas.measureGraphics);
        packet.kind = currentFont.stringWidth(packet.value);
        // The row value becomes the colour selector that paint reads from order.
        packet.order = row;
        // The first line's text starts with ':' so it reads as the name followed by a colon.
        String line = ":";
        // count the space separated words
        if (j > 0) {
            // count ends as the number of spaces plus one, so 'hi there you' gives 3; an empty
            // message leaves count at 0 and adds no line.
            do {
                count++;
            } while ((spaceIndex = text.indexOf(" ", spaceIndex) + 1) > 0);
        }
        int beginIndex = 0;
        for (int m = 0; m < count; m++) {
            String word;
            // Each word but the last ends at the next space; the last word runs to the end of the
            // text.
            if (m < count - 1) {
                word = text.substring(beginIndex, text.indexOf(" ", beginIndex));
                beginIndex = text.indexOf(" ", beginIndex) + 1;
            } else {
                word = text.substring(beginIndex, j);
            }
            // Finds smiley codes in the word so each one can be measured as a 12-pixel icon
            // instead of as its characters.
            int left = word.indexOf(":");
            int right = word.indexOf(";");
            String lowerWord = word.toLowerCase();
            // measure the smileys contained in the word
            while ((left >= 0 || right >= 0) && left != right) {
                boolean found = false;
                // The loop ends once no ':' or ';' remains, since left equals right only when both
                // are -1; each pass looks at the later of the two markers.
                int k = left > right ? left : right;
                int s;
                for (s = 0; s < SMILEYS.length; s++) {
                    if (lowerWord.startsWith(SMILEYS[s], k)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // If ':)' measured, say, 8 pixels, partWidth and capacity gain 8 while
                    // smileyWidth and smileyCount gain 12, so the word counts 4 pixels wider than
                    // its text.
                    smileyWidth += 12;
                    partWidth += currentFont.stringWidth(SMILEYS[s]);
                    capacity += currentFont.stringWidth(SMILEYS[s]);
                    smileyCount += 12;
                    left = word.indexOf(":", k + SMILEYS[s].length());
                    right = word.indexOf(";", k + SMILEYS[s].length());
                } else {
                    // No code starts here, so the search stops at the word's last character or
                    // otherwise resumes one position on.
                    if (k + 1 >= word.length()) {
                        break;
                    }
                    k++;
                    left = word.indexOf(":", k);
                    right = word.indexOf(";", k);
                }
            }
            // To append, the line plus the word, minus the text width of its smiley codes, plus 12
            // per icon and the name prefix width, must stay within width.
            if (line.length() > 0 && currentFont.stringWidth(line + " " + word) - capacity + smileyCount + packet.kind <= width) {
                line = line.concat(" " + word);
            } else if (line.length() == 0 && currentFont.stringWidth(word) - capacity + smileyCount + packet.kind <= width) {
                // Reached only when the line is empty after a split; the word alone passed the
                // same test.
                line = line.concat(word);
            } else {
                // The word does not fit on the current line; if it is too wide even on its own, it
                // is broken across lines.
                if (currentFont.stringWidth(word) - partWidth + smileyWidth + packet.kind > width) {
                    // the word alone is too wide: split it over several lines
                    while (true) {
                        // Each pass grows the prefix length t by one character, or by one whole
                        // smiley, while the line plus the prefix still fits, then emits that line
                        // and keeps the rest of the word.
                        int t = 0;
                        while (word.length() >= t + 1) {
                            // Checks for a smiley at the next position so that a code is taken
                            // whole and never split across lines.
                            String smiley = smileyAt(word, t + 1);
                            if (smiley.length() == 0) {
                                if (line.length() > 0 && currentFont.stringWidth(line + " " + word.substring(0, t + 1)) - capacity + smileyCount + packet.kind <= width) {
                                    t++;
                                    continue;
                                }
                                if (line.length() == 0 && currentFont.stringWidth(word.substring(0, t + 1)) - capacity + smileyCount + packet.kind <= width) {
                                    t++;
                                    continue;
                                }
                            } else if (line.length() > 0 && currentFont.stringWidth(line + " " + word.substring(0, t + 1)) - capacity + smileyCount + 12 + packet.kind <= width
                                    || line.length() == 0 && currentFont.stringWidth(word.substring(0, t + 1)) - capacity + smileyCount + 12 + packet.kind <= width) {
                                smileyCount += 12;
                                capacity += smiley.length();
                                t += smiley.length();
                                continue;
                            }
                            break;
                        }
                        if (line.length() > 0) {
                            packet.name = line + " " + word.substring(0, t);
                            lines.addElement(packet);
                            packet = new Attribute();
                        } else {
                            packet.name = word.substring(0, t);
                            lines.addElement(packet);
                            packet = new Attribute();
                        }
                        // A new line starts empty, with no smiley correction.
                        capacity = 0;
                        smileyCount = 0;
                        line = "";
                        word = word.substring(t, word.length());
                        // Stops once the remaining piece fits on a line by itself; that piece then
                        // opens the next line.
                        if (currentFont.stringWidth(word) + packet.kind <= width) {
                            break;
                        }
                    }
                } else {
                    // The word fits on its own, so the current line is emitted and the new line's
                    // correction starts with just this word's smileys.
                    packet.name = line;
                    lines.addElement(packet);
                    packet = new Attribute();
                    capacity = partWidth;
                    smileyCount = smileyWidth;
                }
                // The word, or the leftover piece of a split word, opens the next line.
                line = word;
            }
            // After the last word the open line is always emitted, so every non-empty message adds
            // at least one line.
            if (m + 1 == count) {
                packet.name = line;
                lines.addElement(packet);
                packet = new Attribute();
                capacity = 0;
                smileyCount = 0;
            }
            // Per-word smiley totals restart for the next word.
            smileyWidth = 0;
            partWidth = 0;
        }
        // keep at most 100 lines
        while (lines.size() > 100) {
            // The oldest lines are dropped first, so at most 100 remain.
            lines.removeElementAt(0);
        }
        // With viewHeight 120 and lineHeight 15, 20 lines give lastIndex 19 and firstIndex 11; 8
        // or fewer lines make firstIndex negative, so it is clamped to 0 and the lines are drawn
        // from the top.
        lastIndex = lines.size() - 1;
        firstIndex = lastIndex - (viewHeight / lineHeight);
        if (firstIndex < 0) {
            firstIndex = 0;
            scrollMode = FLAG_NONE;
        } else {
            scrollMode = SCROLL_BOTTOM;
        }
    }

    /**

     * Scrolls up.

     */


    public final boolean scrollUp() {
        synchronized (this) {
            if (lines.size() > 0) {
                if (firstIndex > 0 && scrollMode == FLAG_NONE) {
                    firstIndex--;
                    lastIndex--;
                }
                scrollMode = FLAG_NONE;
                // Returns true whenever there are lines, even if the window did not move.
                return true;
            }
            return false;
        }
    }

    /**

     * Scrolls down.

     */


    public final boolean scrollDown() {
        synchronized (this) {
            if (lines.size() > 0) {
                // Moves the window down one line only while it is pinned to the bottom and newer
                // lines remain.
                if (lastIndex < lines.size() - 1 && scrollMode == SCROLL_BOTTOM) {
                    firstIndex++;
                    lastIndex++;
                }
                // Sums (lastIndex - firstIndex + 1) line heights, at least one; 9 lines of 15 make
                // 135, which fills 120, so the view is pinned to the bottom again.
                int totalHeight = 0;
                int j = firstIndex;
                do {
                    totalHeight += lineHeight;
                    j++;
                } while (j <= lastIndex);
                if (totalHeight >= viewHeight) {
                    scrollMode = SCROLL_BOTTOM;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns smiley located at given position.
     */
    private static String smileyAt(String text, int i) {
        // Matching ignores case because the text is lowercased and every code is lowercase.
        text = text.toLowerCase();

        // Returns the first code in SMILEYS that starts at i, or the empty string when none does,
        // including when i is past the end of the text.
        for (int k = 0; k < SMILEYS.length; k++) {
            if (text.startsWith(SMILEYS[k], i)) {
                return SMILEYS[k];
            }
        }
        return "";
    }

    /**
     * Resets padding and both mode flags to the values they start with.
     */
    public static void cleanup() {
        padding = 3;
        FLAG_NONE = 0;
        SCROLL_BOTTOM = 1;
        // kept: topMargin, viewHeight, viewWidth (read from the screen once)
    }
}
