package app.contact;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Popup list and dialog drawn over the canvas. kind 20 info, 21 error, 22 confirm and 23 progress
 * hold wrapped text lines; every other kind is a menu of Record rows, where a null text is a
 * separator and flag 2 greys the row. previousState is the popup state to return to.
 */
public final class ScrollList implements Runnable {
    private Vector items = new Vector();
    private ChatCanvas canvas;
    public int kind;
    public String title;
    public int previousState;
    public int selected = 0;
    private int topIndex = 0;
    public int width;
    public int height;
    private static int rowHeight;
    private static int separatorHeight = 3;
    private static int padding = 4;
    private int progressIndex = 1;
    private volatile Thread thread = null;

    public ScrollList(ChatCanvas canvas, int kind, String title, int previousState) {
        this.canvas = canvas;
        this.kind = kind;
        this.title = title;
        this.previousState = previousState;
        rowHeight = canvas.fontHeight + 6;
        this.width = ChatCanvas.screenWidth / 8 * 7;
        this.height = ChatCanvas.contentHeight / 16 * 15;
    }

    private boolean isText() {
        return kind == 20 || kind == 21 || kind == 22 || kind == 23;
    }

    public final synchronized void reset() {
        topIndex = 0;
        selected = 0;
    }

    public final void addItem(int iconId, String text, byte flag, String hint, int value) {
        synchronized (items) {
            items.addElement(new Record(this, iconId, text, flag, hint, value));
            // a list that starts with a separator selects its first row
            if (getItemText(selected) == null) {
                selected = items.size() - 1;
            }
        }
    }

    public final void insertItem(int iconId, int pos, String text, byte flag) {
        synchronized (items) {
            items.insertElementAt(new Record(this, iconId, text, flag, null, -1), pos);
        }
    }

    public final void setItem(int pos, int iconId, String text, byte flag, String hint, int value) {
        synchronized (items) {
            items.setElementAt(new Record(this, iconId, text, flag, hint, value), pos);
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    public final String getItemText(int i) {
        return ((Record) items.elementAt(i)).text;
    }

    public final int getItemValue(int i) {
        return ((Record) items.elementAt(i)).count;
    }

    public final int getIconId(int i) {
        return ((Record) items.elementAt(i)).code;
    }

    public final boolean isGreyed(int i) {
        return ((Record) items.elementAt(i)).flag == 2;
    }

    // Appends the text word by word, in lines that fit the dialog.
    public final void wrapText(String text) {
        synchronized (items) {
            String line = "";
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf(' ', start);
                if (end == -1) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) > width - 8) {
                    items.addElement(new Record(this, -1, line, (byte) 1, null, -1));
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                start = end + 1;
            }
            items.addElement(new Record(this, -1, line, (byte) 1, null, -1));
        }
    }

    public final void setText(String text) {
        synchronized (items) {
            items.removeAllElements();
            topIndex = 0;
            wrapText(text);
        }
    }

    // Replaces the text of a shown dialog.
    public final void show(String text) {
        setText(text);
        canvas.repaint();
    }

    // Ends the progress animation.
    public final synchronized void hide() {
        thread = null;
    }

    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Thread current = Thread.currentThread();
        try {
            while (current == thread) {
                canvas.repaint();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
        }
    }

    private int visibleRows() {
        return (height - rowHeight - (kind == 23 ? 20 : 0)) / rowHeight;
    }

    public final void moveDown() {
        synchronized (items) {
            if (isText()) {
                if (topIndex + visibleRows() < items.size()) {
                    topIndex++;
                }
                return;
            }
            do {
                selected = selected < items.size() - 1 ? selected + 1 : 0;
            } while (getItemText(selected) == null);
            if (selected < topIndex) {
                topIndex = selected;
            }
            while (selected >= topIndex + visibleRows()) {
                topIndex++;
            }
        }
    }

    public final void moveUp() {
        synchronized (items) {
            if (isText()) {
                if (topIndex > 0) {
                    topIndex--;
                }
                return;
            }
            do {
                selected = selected > 0 ? selected - 1 : items.size() - 1;
            } while (getItemText(selected) == null);
            if (selected < topIndex) {
                topIndex = selected;
            }
            while (selected >= topIndex + visibleRows()) {
                topIndex++;
            }
        }
    }

    public final void paint(Graphics g) {
        synchronized (items) {
            g.setFont(Font.getFont(64, 0, 8));
            int fh = ChatCanvas.measureFontHeight(g);
            int x = (ChatCanvas.screenWidth - width) / 2;
            int y = (ChatCanvas.contentHeight - height) / 2 + ChatCanvas.contentTop;
            g.setColor(255, 255, 255);
            g.fillRect(x, y, width, height);
            if (kind == 21) {
                g.setColor(255, 128, 128);
            } else {
                g.setColor(170, 204, 238);
            }
            g.fillRect(x + 2, y + 2, width - 3, rowHeight - 2);
            g.setColor(0, 0, 0);
            g.drawString(title, x + width / 2, y + rowHeight / 2 - fh / 2, 17);
            int j = rowHeight;
            int i = topIndex;
            for (; i < items.size() && j + rowHeight <= height - (kind == 23 ? 20 : 0); i++) {
                String text = getItemText(i);
                if (isText()) {
                    g.setColor(0, 0, 0);
                    g.drawString(text, x + width / 2, y + j + rowHeight / 2 - fh / 2, 17);
                    j += rowHeight;
                    continue;
                }
                if (text == null) {
                    g.setColor(160, 160, 160);
                    g.drawLine(x + 4, y + j + 1, x + width - 4, y + j + 1);
                    j += separatorHeight;
                    continue;
                }
                int tx = x + (padding << 1);
                if (getIconId(i) != -1) {
                    g.drawImage(ChatCanvas.getStatusIcon(getIconId(i)), x + padding, y + j + (rowHeight - 12) / 2, 20);
                    tx += 12;
                }
                if (i == selected) {
                    g.setColor(242, 245, 251);
                    g.fillRect(tx - 2, y + j + 2, g.getFont().stringWidth(text) + 3, rowHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(tx - 3, y + j + 1, g.getFont().stringWidth(text) + 4, rowHeight - 2);
                }
                g.setColor(isGreyed(i) ? 0xc0c0c0 : 0);
                g.drawString(text, tx, y + j + rowHeight / 2 - fh / 2, 20);
                if (((Record) items.elementAt(i)).label != null) {
                    g.drawString(((Record) items.elementAt(i)).label, x + width - 8, y + j + rowHeight / 2 - fh / 2, 24);
                }
                j += rowHeight;
            }
            if (kind == 23) {
                // progress bar of 16 px cells, one more lit on every repaint
                int cells = (width - 10) / 16;
                int cx = x + (width - cells * 16) / 2;
                for (int k = 0; k < cells; k++) {
                    g.drawImage(ChatCanvas.getStatusIcon(k < progressIndex ? 7 : 8), cx + k * 16, y + height - 20, 20);
                }
                progressIndex = progressIndex < cells ? progressIndex + 1 : 1;
            } else {
                if (topIndex > 0) {
                    ChatCanvas.drawArrowLeft(g, x + width - 8, y + rowHeight + 3);
                }
                if (i < items.size()) {
                    ChatCanvas.drawArrowRight(g, x + width - 11, y + height - 7);
                }
            }
            g.setColor(0, 0, 0);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x, y, width, rowHeight);
        }
    }

    public static void cleanup() {
        rowHeight = 0;
        separatorHeight = 3;
        padding = 4;
    }
}
