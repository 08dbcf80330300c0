/*
 * Keeps one conversation's text as a list of wrapped display lines and draws a scrollable window
 * of them on a canvas. addMessage splits each message into space-separated words and measures
 * them, with each emoticon counted as a 12-pixel icon. It wraps the words to the visible width,
 * trims the history to 100 lines and moves the window to the newest lines. paint walks that window
 * downward from firstLine or upward from lastLine, depending on scrollState, and draws the colored
 * author prefix, the text, the emoticon icons and the scroll arrows. scrollUp and scrollDown shift
 * the window, and all four lock on the instance so wrapping and drawing never interleave.
 */
package app.contact;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatView {

	/**
	 * Layout sizes are read from ChatCanvas once, at class load, and shared by every instance. The
	 * visible area is the content area minus the padding on each side.
	 */
	private static int top = ChatCanvas.contentTop;
	private static int padding = 3;
	private static int visibleHeight = ChatCanvas.contentHeight - 2 * padding;
	private static int visibleWidth = ChatCanvas.screenWidth - 2 * padding;

	/**
	 * Wrapped display lines as Info objects, oldest first; addMessage keeps at most 100 of them.
	 */
	private Vector lines;
	private int lineHeight;
	/**
	 * firstLine and lastLine bound the visible window inclusively, as indexes into lines.
	 */
	private int firstLine = 0;
	private int lastLine = 0;

	public boolean dirty = false;
	public int messageId;
	public String sender = null;
	public int type = 0;
	public Profile message = null;

	/**
	 * Values of scrollState: STATE_TOP draws down from firstLine, while STATE_BOTTOM draws up from
	 * lastLine so the newest line sits at the bottom edge.
	 */
	private static int STATE_TOP = 0;
	private static int STATE_BOTTOM = 1;
	private int scrollState = 0;
	/**
	 * Spellings come in pairs that share one icon. All are lowercase because lookups are done on
	 * lowercased text, and order matters in emoticonAt, which returns the first entry that matches
	 * at a position.
	 */
	private static final String[] EMOTICONS = { ":)", ":-)", ":|", ":-|", ":(",
            ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@" };

	public ChatView(Profile message, int messageId, String sender, int type) {
		this.message = message;
		this.messageId = messageId;
		this.sender = sender;
		this.type = type;
		lines = new Vector();
		// Line pitch is the measuring font's height plus a 3-pixel gap.
		lineHeight = ChatCanvas.measureFontHeight(ChatCanvas.measureGraphics) + 3;
	}

	public final void paint(Graphics graphics) {
        synchronized (this) {
            if (lines.size() > 0) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // In top state drawing starts at firstLine at the top edge and moves down; in
                // bottom state it starts at lastLine one line above the bottom edge and moves up.
                int i = scrollState == STATE_TOP ? firstLine : lastLine;
                int y = scrollState == STATE_TOP ? top + padding
                        : (top + padding) + visibleHeight - lineHeight;
                int left = padding + 3;
                int x = left;
                while (true) {
                    // The loop runs until the index leaves the window; that branch then draws any
                    // scroll arrows and returns.
                    if (scrollState == STATE_TOP ? i <= lastLine : i >= firstLine) {
                        int iconId;
                        int x2;
                        Info info = (Info) lines.elementAt(i);
                        int pos = 0, pos2 = 0;
                        // Lines without an author part start their text at the left margin.
                        x = left;
                        if (info.body != null) {
                            // flags picks the author color; values outside 0 to 4 keep whatever
                            // color is current.
                            switch (info.flags) {
                                case 0:
                                    graphics.setColor(0x86834);
                                    break;
                                case 1:
                                    graphics.setColor(0x406ac0);
                                    break;
                                case 2:
                                    graphics.setColor(0xff0000);
                                    break;
                                case 3:
                                    graphics.setColor(0xff7300);
                                    break;
                                case 4:
                                    graphics.setColor(252, 197, 4);
                                    break;
                            }
                            graphics.drawString(info.body, left, y, Graphics.LEFT | Graphics.TOP);
                            // kind holds the author's pixel width, so the text follows the author
                            // name on the same row.
                            x = left + info.kind;
                        }
                        int message_length = info.title.length();
                        graphics.setColor(0x000000);
                        // pos scans for emoticons while pos2 marks the start of text not yet
                        // drawn, so plain text is drawn in runs between emoticons.
                        while (pos < message_length) {
                            String substring = emoticonAt(info.title, pos);
                            if (substring.length() > 0) {
                                // Draws the text run before the emoticon, then places the icon
                                // right after that run's measured width.
                                String substring2 = info.title.substring(pos2, pos);
                                graphics.drawString(substring2, x, y, Graphics.LEFT | Graphics.TOP);
                                int x3 = x + graphics.getFont().stringWidth(substring2);
                                int emoticonIndex = 0;
                                while (true) {
                                    if (emoticonIndex >= EMOTICONS.length) {
                                        iconId = 0;
                                        break;
                                    }
                                    // Both spellings of a face map to one icon; for example ":)"
                                    // and ":-)" both give icon 20.
                                    if (substring.compareTo(EMOTICONS[0]) == 0 || substring.compareTo(EMOTICONS[1]) == 0) {
                                        iconId = 20;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[2]) == 0 || substring.compareTo(EMOTICONS[3]) == 0) {
                                        iconId = 21;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[4]) == 0 || substring.compareTo(EMOTICONS[5]) == 0) {
                                        iconId = 22;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[6]) == 0 || substring.compareTo(EMOTICONS[7]) == 0) {
                                        iconId = 23;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[8]) == 0 || substring.compareTo(EMOTICONS[9]) == 0) {
                                        iconId = 25;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[10]) == 0 || substring.compareTo(EMOTICONS[11]) == 0) {
                                        iconId = 26;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[12]) == 0 || substring.compareTo(EMOTICONS[13]) == 0) {
                                        iconId = 24;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[14]) == 0 || substring.compareTo(EMOTICONS[15]) == 0) {
                                        iconId = 27;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[16]) == 0 || substring.compareTo(EMOTICONS[17]) == 0) {
                                        iconId = 28;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[18]) == 0) {
                                        iconId = 29;
                                        break;
                                    } else if (substring.compareTo(EMOTICONS[19]) == 0) {
                                        iconId = 9;
                                        break;
                                    } else {
                                        emoticonIndex++;
                                    }
                                }
                                graphics.drawImage(ChatCanvas.getStatusIcon(iconId), x3, y, Graphics.LEFT | Graphics.TOP);
                                // Each icon takes 12 pixels, the same width addMessage reserved
                                // for it. Moving pos and pos2 past the emoticon's characters keeps
                                // them out of the next text run.
                                x2 = x3 + 12;
                                pos = pos + substring.length();
                                pos2 = pos;
                            } else {
                                // Ordinary characters only advance the scan; x stays put until a
                                // run is drawn.
                                pos++;
                                x2 = x;
                            }
                            x = x2;
                        }
                        // Draws whatever follows the last emoticon, or the whole text if there was
                        // none.
                        graphics.drawString(info.title.substring(pos2), x, y, Graphics.LEFT | Graphics.TOP);
                        // Example: with lineHeight 15 in bottom state, rows are drawn at y, y-15,
                        // y-30 and so on until firstLine has been drawn.
                        if (scrollState == STATE_TOP) {
                            y += lineHeight;
                            i++;
                        } else {
                            y -= lineHeight;
                            i--;
                        }
                    } else {
                        // arrow pointing up: more lines above
                        if (firstLine > 0 || (firstLine == 0
                                && scrollState != STATE_TOP
                                && y < top + padding)) {
                            // The up arrow shows when lines sit above firstLine, or in bottom
                            // state when the drawn rows ran above the top edge.
                            int baseX = padding;
                            int startX = baseX;
                            int baseY = top + padding;
                            int originX = startX;
                            int arrowX = originX + (visibleWidth - 6);
                            int arrowY = baseY + 2;
                            graphics.setColor(0x000000);
                            int lineY = arrowY;
                            int lineX = arrowX;
                            // Four rows of 2, 4, 6 and 8 pixels, each one pixel lower and starting
                            // one pixel further left, form a triangle pointing up near the top
                            // right corner.
                            for (int row = 0; row < 4; row++) {
                                graphics.drawLine(lineX, lineY, lineX + 1 + (row * 2), lineY);
                                lineX--;
                                lineY++;
                            }
                        }
                        // arrow pointing down: more lines below
                        if (lastLine < lines.size() - 1 || (lastLine == lines.size() - 1
                                && scrollState != STATE_BOTTOM
                                && y > top + visibleHeight + padding)) {
                            // The down arrow shows when lines follow lastLine, or in top state
                            // when the drawn rows ran past the bottom edge.
                            int baseX = padding;
                            int startX = baseX;
                            int baseY = top + padding;
                            int arrowX = startX + (visibleWidth - 10);
                            int arrowY = baseY + (visibleHeight - 6);
                            graphics.setColor(0x000000);
                            int lineY = arrowY;
                            int lineX = arrowX;
                            // Rows shrink from 8 to 2 pixels while shifting right, giving a
                            // triangle pointing down near the bottom right corner.
                            for (int row = 3; row >= 0; row--) {
                                graphics.drawLine(lineX, lineY, lineX + 1 + (row * 2), lineY);
                                lineX++;
                                lineY++;
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }
	}

	/**
	 * The accessors return fields of the attached Profile, or null for strings and -1 for numbers
	 * when no Profile is attached.
	 */
	public final String getName() {
		if (message != null) {
            return message.nickname;
        } else {
            return null;
        }
	}

	public final int getTimestamp() {
		if (message != null) {
            return message.group;
        } else {
            return -1;
        }
	}

	public final int getId() {
		if (message != null) {
            return message.index;
        } else {
            return -1;
        }
	}

	public final String getText() {
		if (message != null) {
            return message.email;
        } else {
            return null;
        }
	}

	public final String getIcon() {
		if (message != null) {
            return message.status;
        } else {
            return null;
        }
	}

	public final String getDate() {
		if (message != null) {
            return message.city;
        } else {
            return null;
        }
	}

	public final String getStatus() {
		if (message != null) {
            return message.country;
        } else {
            return null;
        }
	}

	/**
	 * Wraps one message into display lines and appends them. The first line begins with the
	 * author, truncated so that it plus ":" fits, drawn in the color chosen by flags, and its text
	 * starts with ":". Widths are compared against visibleWidth minus 17. message_text_orig must
	 * be non-null because it is trimmed directly.
	 */
	public final synchronized void addMessage(int flags, String author,
			String message_text_orig) {
        synchronized (this) {
            int lines_count = 0;
            int pos = 0;
            int prev_word_len = 0;
            String prev_word = ":";
            int next_space = 0;
            int line_width = 0;
            int emoticons_width = 0;
            int word_text_width = 0;
            int word_emoticons_width = 0;
            int word_start_pos;
            // Trimming drops leading and trailing spaces, so the word count gains no empty words
            // at the ends; repeated inner spaces still yield empty words.
            String message_text = message_text_orig.trim();
            int message_length = message_text.length();
            int line_width_limit = visibleWidth - 17;
            Font font = ChatCanvas.measureGraphics.getFont();
            Info line = new Info();
            line.body = ChatCanvas.truncateText(author, line_width_limit
                    - font.stringWidth(":"),
                    ChatCanvas.measureGraphics);
            // The author's width is kept in kind so paint can start the text right after it, and
            // every fit test below adds it.
            line.kind = font.stringWidth(line.body);
            line.flags = flags;
            // Counts words as spaces plus one; for example "hi there you" gives 3. An empty
            // message gives 0 words, so no line at all is added.
            if (message_length > 0) {
                do {
                    lines_count++;
                } while ((next_space = message_text.indexOf(" ", next_space) + 1) > 0);
            }
            for (pos = 0; pos < lines_count; pos++) {
                String current_word;
                // Every word except the last ends at the next space; prev_word_len holds the start
                // of the following word.
                if (pos < lines_count - 1) {
                    current_word = message_text.substring(prev_word_len, message_text.indexOf(" ", prev_word_len));
                    prev_word_len = message_text.indexOf(" ", prev_word_len) + 1;
                } else {
                    current_word = message_text.substring(prev_word_len, message_length);
                }
                // Emoticons inside a word are found from their ':' or ';' and tallied twice: the
                // word_* totals cover the word alone, and the line totals cover the row it may
                // join.
                int sm = current_word.indexOf(":");
                int bm = current_word.indexOf(";");
                String info_lc = current_word.toLowerCase();
                // measure the emoticons contained in the word
                while (sm >= 0 || bm >= 0) {
                    // The two positions can only be equal when both are -1, meaning no candidate
                    // is left.
                    if (sm == bm) {
                        break;
                    }
                    // Checks the later of the two candidates; a -1 never wins over a found
                    // position.
                    word_start_pos = sm > bm ? sm : bm;
                    boolean hit_flag = false;
                    int emoticon_index;
                    for (emoticon_index = 0; emoticon_index < EMOTICONS.length; emoticon_index++) {
                        if (info_lc.startsWith(EMOTICONS[emoticon_index], word_start_pos)) {
                            hit_flag = true;
                            break;
                        }
                    }

                    // A match adds 12 pixels of icon width and the emoticon's text width, so a fit
                    // test can subtract the text and add the icon. Example: a ':)' that is 8
                    // pixels wide counts as 12. The search resumes after the emoticon.
                    if (hit_flag) {
                        word_emoticons_width += 12;
                        word_text_width += font.stringWidth(EMOTICONS[emoticon_index]);
                        line_width += font.stringWidth(EMOTICONS[emoticon_index]);
                        emoticons_width += 12;
                        sm = current_word.indexOf(":", word_start_pos + EMOTICONS[emoticon_index].length());
                        bm = current_word.indexOf(";", word_start_pos + EMOTICONS[emoticon_index].length());
                        continue;
                    }

                    // No emoticon here, so the search goes on from the next character and stops at
                    // the word's end.
                    if (word_start_pos + 1 < current_word.length()) {
                        sm = current_word.indexOf(":", word_start_pos + 1);
                        bm = current_word.indexOf(";", word_start_pos + 1);
                    } else {
                        break;
                    }

                }
                // A word joins the current row when the row's text plus a space and the word, with
                // emoticon text swapped for 12-pixel icons and the author width added, stays
                // within the limit.
                if (prev_word.length() > 0 && (font.stringWidth(
                        prev_word + " " + current_word) - line_width) + emoticons_width + line.kind <= line_width_limit) {
                    // append word to current line
                    prev_word = prev_word + " " + current_word;
                } else if (prev_word.length() == 0 && (font.stringWidth(
                        current_word) - line_width) + emoticons_width + line.kind <= line_width_limit) {
                    // An empty row, left after splitting a long word, takes the word without a
                    // leading space.
                    prev_word = prev_word + current_word;
                } else if (font.stringWidth(
                            current_word) - word_text_width + word_emoticons_width + line.kind <= line_width_limit) {
                    // add word to new line
                    line.title = prev_word;
                    // The word fits on a fresh row, so the current row is stored and the word
                    // starts the next one, carrying its own emoticon widths.
                    lines.addElement(line);
                    line = new Info();
                    prev_word = current_word;
                    line_width = word_text_width;
                    emoticons_width = word_emoticons_width;
                } else { // the word is too long
                    // splits the word and add to multiple lines
                    appended_word:
                    do {
                    // The word is too long for any row, so it is cut into prefixes: word_start_pos
                    // grows by one character, or by one whole emoticon, while the prefix still
                    // fits on the current row.
                    word_start_pos = 0;
                    while (current_word.length() >= word_start_pos + 1) {
                        // Looks for an emoticon starting at the next character so the cut never
                        // falls inside one.
                        String sl = emoticonAt(current_word, word_start_pos + 1);
                        if (sl.length() == 0) {
                            if (prev_word.length() > 0 && (font.stringWidth(
                                    prev_word + " "
                                    + current_word.substring(0, word_start_pos + 1)) - line_width) + emoticons_width + line.kind
                                    <= line_width_limit) {
                                word_start_pos++;
                                continue;
                            } else if (prev_word.length() == 0 && (font.stringWidth(
                                current_word.substring(0, word_start_pos + 1)) - line_width) + emoticons_width + line.kind
                                    <= line_width_limit) {
                                word_start_pos++;
                                continue;
                            }
                        } else if (prev_word.length() > 0 && (font.stringWidth(
                                prev_word + " "
                                + current_word.substring(0, word_start_pos + 1)) - line_width) + emoticons_width + 12 + line.kind
                                <= line_width_limit) {
                            emoticons_width += 12;
                            line_width += sl.length();
                            word_start_pos += sl.length();
                            continue;
                        } else if (prev_word.length() == 0 && (font.stringWidth(
                                current_word.substring(0, word_start_pos + 1)) - line_width) + emoticons_width + 12 + line.kind
                                <= line_width_limit) {
                            emoticons_width += 12;
                            line_width += sl.length();
                            word_start_pos += sl.length();
                            continue;
                        }
                        break;
                    }
                    // The fitting prefix completes the row and the rest of the word moves to an
                    // empty row; this repeats until the remainder fits on its own.
                    if (prev_word.length() > 0) {
                        line.title = prev_word + " "
                                + current_word.substring(0, word_start_pos);
                    } else {
                        line.title = current_word.substring(0, word_start_pos);
                    }
                    lines.addElement(line);
                    line = new Info();
                    line_width = 0;
                    emoticons_width = 0;
                    prev_word = "";
                    current_word = current_word.substring(word_start_pos, current_word.length());
                    if (font.stringWidth(
                            current_word) + line.kind <= line_width_limit) {
                        break appended_word;
                    }
                    } while (true);
                    // The remainder that fits becomes the start of the next row.
                    prev_word = current_word;
                }
                // After the last word the open row is stored, so every message ends on a row of
                // its own.
                if (pos + 1 == lines_count) {
                    line.title = prev_word;
                    lines.addElement(line);
                    line = new Info();
                    line_width = 0;
                    emoticons_width = 0;
                }
                // Per-word emoticon tallies restart for each word.
                word_emoticons_width = 0;
                word_text_width = 0;
            }
            // History is capped at 100 lines by dropping the oldest ones.
            while (lines.size() > 100) {
                lines.removeElementAt(0);
            }
            lastLine = lines.size() - 1;
            // The window shows visibleHeight / lineHeight + 1 lines ending at the newest. Example:
            // visibleHeight 200 and lineHeight 15 give 13, so with 30 lines the window is 16 to 29
            // in bottom state. With 10 lines firstLine would be negative, so it is clamped to 0
            // and top state is used.
            firstLine = lastLine - visibleHeight / lineHeight;
            if (firstLine < 0) {
                firstLine = 0;
                scrollState = 0;
            } else {
                scrollState = 1;
            }
        }
	}

	/**
	 * Returns false only when there are no lines.
	 */
	public final boolean scrollUp() {
        synchronized (this) {
            if (lines.size() > 0) {
                // The window moves only when already in top state. From bottom state the first
                // call just switches to drawing down from firstLine, showing the window's first
                // line without moving the window.
                if (firstLine > 0 && scrollState == STATE_TOP) {
                    firstLine--; /* up */
                    lastLine--;
                }
                scrollState = STATE_TOP; /* top */
                return true;
            }
            return false;
        }
	}

	public final boolean scrollDown() {
        synchronized (this) {
            if (lines.size() > 0) {
                // Mirrors scrollUp: the window moves one line only in bottom state and only while
                // lines remain after lastLine.
                if (lastLine < lines.size() - 1 && scrollState == STATE_BOTTOM) {
                    firstLine++;
                    lastLine++;
                }
                // Adds one lineHeight per line from firstLine to lastLine. Switching to bottom
                // state only when they fill visibleHeight keeps a short conversation drawn from
                // the top; for example, 3 lines of 15 pixels give 45, which keeps top state when
                // visibleHeight is larger.
                int height = 0;
                int i = firstLine;
                while (true) {
                    height += lineHeight;
                    i++;
                    if (i > lastLine) {
                        break;
                    }
                }
                if (height >= visibleHeight) {
                    scrollState = 1;
                }
                return true;
            }
            return false;
        }
	}

	/**
	 * Returns the table entry that matches at pos, ignoring case, or an empty string when none
	 * matches. The result is the lowercase table spelling, so its length equals the matched text's
	 * length; for example "ok :P" at 3 gives ":p".
	 */
	private static String emoticonAt(String line, int pos) {
		String msg = line.toLowerCase();
		for (int i = 0; i < EMOTICONS.length; i++) {
			if (msg.startsWith(EMOTICONS[i], pos))
				return EMOTICONS[i];
		}
		return "";
	}

	/**
	 * Restores static values that may have changed; padding 3 matches the value the derived sizes
	 * were computed with at class load.
	 */
	public static void cleanup() {
		padding = 3;
		STATE_TOP = 0;
		STATE_BOTTOM = 1;
		// kept: top, visibleHeight, visibleWidth (read from the screen once)
	}
}
