package bkii.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu implements Runnable {
    private Vector items;
    private int topIndex;
    private int bottomIndex;
    private int scrollState;
    public int selected; public int type;
    public String title;
    public int style;
    public int width; public int height;
    private static int headerHeight;
    private static int itemHeight;
    private static int separatorHeight;
    private static int padding;
    private int loadingIndex;
    private boolean loadingDirection;
    private volatile Thread thread;
    private MessengerScreen canvas;

    public ScrollableMenu(MessengerScreen canvas, final int type, final String title, final int style) {
        this.scrollState = 0;
        this.selected = 0;
        this.topIndex = 0;
        this.bottomIndex = 0;
        ScrollableMenu.separatorHeight = 3;
        ScrollableMenu.padding = 4;
        this.loadingIndex = 1;
        this.loadingDirection = true;
        this.thread = null;
        this.canvas = canvas;
        this.type = type;
        this.title = title;
        this.style = style;
        ScrollableMenu.headerHeight = canvas.fontHeight + 6;
        ScrollableMenu.itemHeight = ScrollableMenu.headerHeight;
        this.width = MessengerScreen.screenWidth / 8 * 7;
        this.height = MessengerScreen.contentHeight / 16 * 15;
        this.items = new Vector();
    }

    public final void reset() {
        synchronized (this) {
            this.bottomIndex = 0;
            this.topIndex = this.bottomIndex;
            this.setSelected(this.bottomIndex);
        }
    }

    public final void addItem(int id, final String s, final byte b, final String s2, final int n) {
        synchronized (this.items) {
            this.items.addElement(new Entry(this, id, s, b, s2, n));
        }
    }

    public final void insertItem(final int id, final int n, final String s, final byte b) {
        synchronized (this.items) {
            this.items.insertElementAt(new Entry(this, id, s, b, "", -1), n);
        }
    }

    public final String getItemText(final int n) {
        return ((Entry) this.items.elementAt(n)).text;
    }

    public final boolean isHeaderItem(final int n) {
        return ((Entry) this.items.elementAt(n)).kind == 2;
    }

    public final int getItemCode(final int n) {
        return ((Entry) this.items.elementAt(n)).length;
    }

    private String getItemHint(final int n) {
        return ((Entry) this.items.elementAt(n)).label;
    }

    public final void setText(final String s) {
        synchronized (this.items) {
            this.items.removeAllElements();
            this.wrapText(s);
        }
    }

    private void setSelected(final int selected) {
        synchronized (this) {
            if (selected > this.bottomIndex) {
                ++this.topIndex;
                this.bottomIndex = selected;
            } else if (selected < this.topIndex) {
                this.topIndex = selected;
                --this.bottomIndex;
            }
            this.selected = selected;
        }
    }

    public final void setItem(final int n, final int id, final String s, final byte b, final String s2, final int n2) {
        synchronized (this.items) {
            this.items.setElementAt(new Entry(this, id, s, b, s2, n2), n);
        }
    }

    public final int getIconId(final int n) {
        return ((Entry) this.items.elementAt(n)).code;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void moveDown() {
        synchronized (this.items) {
            if (this.type == 23) {
                return;
            }
            if (this.type == 21 || this.type == 20 || this.type == 22) {
                if (this.bottomIndex <= this.items.size() - 1 && this.height - ScrollableMenu.itemHeight * (this.items.size() + 1) <= 0) {
                    if (this.bottomIndex != this.items.size() - 1) {
                        ++this.bottomIndex;
                        ++this.topIndex;
                    }
                    this.scrollState = 1;
                    return;
                }
                return;
            } else if (this.selected < this.items.size() - 1 && this.selected < this.bottomIndex) {
                this.setSelected(this.selected + 1);
                if (this.getItemText(this.selected) == null) {
                    this.setSelected(this.selected + 1);
                }
                if (this.selected <= this.items.size() - 1 && this.selected > this.bottomIndex) {
                    ++this.bottomIndex;
                }
            } else if (this.selected < this.items.size() - 1 && this.selected == this.bottomIndex) {
                this.setSelected(++this.bottomIndex);
                if (this.getItemText(this.selected) == null) {
                    this.setSelected(++this.bottomIndex);
                }
            } else {
                this.setSelected(this.topIndex = 0);
            }
        }
    }

    public final void moveUp() {
        synchronized (this.items) {
            if (this.type == 23) {
                return;
            }
            if (this.type == 21 || this.type == 20 || this.type == 22) {
                if (this.topIndex >= 0 && this.height - ScrollableMenu.itemHeight * (this.items.size() + 1) <= 0) {
                    if (this.topIndex > 0) {
                        --this.bottomIndex;
                        --this.topIndex;
                    }
                    this.scrollState = 0;
                }
            } else if (this.selected > 0 && this.selected > this.topIndex) {
                this.setSelected(this.selected - 1);
                if (this.getItemText(this.selected) == null) {
                    this.setSelected(this.selected - 1);
                }
                if (this.selected >= 0 && this.selected < this.topIndex) {
                    --this.topIndex;
                }
            } else if (this.selected > 0 && this.selected == this.topIndex) {
                this.setSelected(this.selected - 1);
                --this.bottomIndex;
                if (this.getItemText(this.selected) == null) {
                    this.setSelected(this.selected - 1);
                    --this.bottomIndex;
                }
            } else {
                this.setSelected(this.items.size() - 1);
                this.bottomIndex = this.items.size() - 1;
            }
        }
    }

    public final void wrapText(final String s) {
        synchronized (this.items) {
            int indexOfSpace = 0;
            int i = 0;
            int index = 0;
            String s2 = "";
            if (s.length() > 0) {
                do {
                    ++i;
                    indexOfSpace = s.indexOf(" ", indexOfSpace);
                } while (++indexOfSpace > 0);
            }
            for (int j = 0; j < i; ++j) {
                String s4;
                if (j < i - 1) {
                    s4 = s.substring(index, s.indexOf(" ", index));
                    index = s.indexOf(" ", index) + 1;
                }
                else {
                    s4 = s.substring(index, s.length());
                }
                if (s2.length() > 0 && MessengerScreen.measureGraphics.getFont().stringWidth(String.valueOf(s2) + " " + s4) <= this.width - 4) {
                    s2 = s2.concat(" " + s4);
                }
                else if (s2.length() == 0 && MessengerScreen.measureGraphics.getFont().stringWidth(s4) <= this.width - 4) {
                    s2 = s2.concat(s4);
                }
                else {
                    this.items.addElement(s2);
                    s2 = s4;
                }
                if (j + 1 == i) {
                    this.items.addElement(s2);
                }
            }
            this.topIndex = 0;
            int defaultHeight=0;
            for (int n2 = this.height - ScrollableMenu.itemHeight; n2 > 0 && defaultHeight < this.items.size(); n2 -= ScrollableMenu.itemHeight, ++defaultHeight) {}
            this.bottomIndex = defaultHeight - 1;
        }
    }

    public final void paint(final Graphics graphics) {
        synchronized (this.items) {
            graphics.setFont(Font.getFont(64, 0, 8));
            final int x = (MessengerScreen.screenWidth - this.width) / 2;
            final int y = (MessengerScreen.contentHeight - this.height) / 2 + MessengerScreen.headerHeight;
            if (this.type != 21 && this.type != 22 && this.type != 20) {
                if (this.type != 23) {
                    if (this.selected == this.topIndex) {
                        this.scrollState = 0;
                        this.paintItems(graphics, x, y);
                    }
                    else if (this.selected == this.bottomIndex) {
                        int i = ScrollableMenu.itemHeight;
                        int index = this.items.size() - 1;
                        while (index >= 0 && i <= this.height) {
                            i += ((this.getItemText(index) == null) ? ScrollableMenu.separatorHeight : ScrollableMenu.itemHeight);
                            --index;
                        }
                        this.scrollState = ((i > this.height) ? 1 : 0);
                    }
                }
                else {
                    this.scrollState = 0;
                }
            }
            if (this.scrollState == 0) {
                this.paintItems(graphics, x, y);
            }
            else {
                this.paintScrolled(graphics, x, y);
            }
        }
    }

    // Paints the list upwards from bottomIndex, so the last visible item sits at the bottom edge.
    private void paintScrolled(final Graphics graphics, final int n, final int n2) {
        final int fontHeight = MessengerScreen.fontHeight(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(n, n2, this.width, this.height);
        int j = this.height - 2;
        int n3 = this.bottomIndex;
        graphics.setColor(0, 0, 0);
        if (this.type != 21 && this.type != 20 && this.type != 22) {
            if (this.type != 23) {
                for (; j > ScrollableMenu.itemHeight && n3 >= 0; --n3) {
                    if (n3 == this.selected) {
                        int n4 = n + (ScrollableMenu.padding << 1) - 3;
                        if (this.getIconId(n3) != -1 && MessengerScreen.loadIcon(this.getIconId(n3)) != null) {
                            n4 += 12;
                        }
                        graphics.setColor(242, 245, 251);
                        graphics.fillRect(n4 + 1, n2 + j + 2 - ScrollableMenu.itemHeight, graphics.getFont().stringWidth(this.getItemText(n3)) + 3, ScrollableMenu.itemHeight - 3);
                        graphics.setColor(51, 85, 153);
                        graphics.drawRect(n4, n2 + j + 1 - ScrollableMenu.itemHeight, graphics.getFont().stringWidth(this.getItemText(n3)) + 4, ScrollableMenu.itemHeight - 2);
                    }
                    graphics.setColor(0, 0, 0);
                    if (this.getIconId(n3) != -1 && MessengerScreen.loadIcon(this.getIconId(n3)) != null) {
                        j -= ScrollableMenu.itemHeight;
                        graphics.drawImage(MessengerScreen.loadIcon(this.getIconId(n3)), n + ScrollableMenu.padding, n2 + j + (ScrollableMenu.itemHeight - 12) / 2, 20);
                        graphics.drawString(this.getItemText(n3), n + (ScrollableMenu.padding << 1) + 12, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 20);
                        if (this.getItemHint(n3) == null || this.getItemHint(n3).length() <= 0) {
                            continue;
                        }
                    }
                    else {
                        if (this.getItemText(n3) == null) {
                            graphics.setColor(160, 160, 160);
                            j -= ScrollableMenu.separatorHeight;
                            graphics.drawLine(n + 4, n2 + j + 1, n + this.width - 4, n2 + j + 1);
                            continue;
                        }
                        j -= ScrollableMenu.itemHeight;
                        if (this.isHeaderItem(n3)) {
                            graphics.setColor(192, 192, 192);
                        }
                        graphics.drawString(this.getItemText(n3), n + (ScrollableMenu.padding << 1), n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 20);
                        if (this.getItemHint(n3) == null || this.getItemHint(n3).length() <= 0) {
                            continue;
                        }
                    }
                    graphics.drawString(this.getItemHint(n3), n + this.width - 8, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 24);
                }
            }
        }
        else {
            for (int k = j - ScrollableMenu.itemHeight; k > 0 && n3 >= 0; k -= ScrollableMenu.itemHeight, --n3) {
                graphics.drawString((String) this.items.elementAt(n3), n + this.width / 2, n2 + k + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 17);
            }
        }
        this.topIndex = n3 + 1;
        if (this.type == 21) {
            graphics.setColor(255, 128, 128);
        }
        else {
            graphics.setColor(170, 204, 238);
        }
        graphics.fillRect(n + 2, n2 + 2, this.width - 3, ScrollableMenu.itemHeight - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, n + this.width / 2, n2 + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 17);
        if (this.type != 23) {
            if (this.topIndex >= 0) {
                MessengerScreen.drawLeftArrow(graphics, n + this.width - 8, n2 + ScrollableMenu.itemHeight + 3);
            }
            if (this.bottomIndex < this.items.size() - 1) {
                MessengerScreen.drawRightArrow(graphics, n + this.width - 11, n2 + this.height - 7);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.drawRect(n, n2, this.width - 1, this.height - 1);
        graphics.drawRect(n, n2, this.width, ScrollableMenu.itemHeight);
    }

    private void paintItems(final Graphics graphics, final int n, final int n2) {
        final int fontHeight = MessengerScreen.fontHeight(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(n, n2, this.width, this.height);
        if (this.type == 21) {
            graphics.setColor(255, 128, 128);
        }
        else {
            graphics.setColor(170, 204, 238);
        }
        graphics.fillRect(n + 2, n2 + 2, this.width - 3, ScrollableMenu.headerHeight - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, n + this.width / 2, n2 + ScrollableMenu.headerHeight / 2 - fontHeight / 2, 17);
        int j = ScrollableMenu.headerHeight;
        int n3 = this.topIndex;
        if (this.type != 21 && this.type != 20 && this.type != 22 && this.type != 23) {
            while (j < this.height && n3 <= this.items.size() - 1) {
                if (n3 == this.selected) {
                    int n4 = n + (ScrollableMenu.padding << 1) - 3;
                    if (this.getIconId(n3) != -1 && MessengerScreen.loadIcon(this.getIconId(n3)) != null) {
                        n4 += 12;
                    }
                    graphics.setColor(242, 245, 251);
                    graphics.fillRect(n4 + 1, n2 + j + 2, graphics.getFont().stringWidth(this.getItemText(n3)) + 3, ScrollableMenu.itemHeight - 3);
                    graphics.setColor(51, 85, 153);
                    graphics.drawRect(n4, n2 + j + 1, graphics.getFont().stringWidth(this.getItemText(n3)) + 4, ScrollableMenu.itemHeight - 2);
                }
                graphics.setColor(0, 0, 0);
                if (MessengerScreen.loadIcon(this.getIconId(n3)) != null) {
                    graphics.drawImage(MessengerScreen.loadIcon(this.getIconId(n3)), n + ScrollableMenu.padding, n2 + j + (ScrollableMenu.itemHeight - 12) / 2, 20);
                    if (this.isHeaderItem(n3)) {
                        graphics.setColor(192, 192, 192);
                    }
                    graphics.drawString(this.getItemText(n3), n + (ScrollableMenu.padding << 1) + 12, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 20);
                    if (this.getItemHint(n3) != null && this.getItemHint(n3).length() > 0) {
                        graphics.drawString(this.getItemHint(n3), n + this.width - 8, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 24);
                    }
                    j += ScrollableMenu.itemHeight;
                }
                else if (this.getItemText(n3) == null) {
                    graphics.setColor(160, 160, 160);
                    graphics.drawLine(n + 4, n2 + j + 1, n + this.width - 4, n2 + j + 1);
                    j += ScrollableMenu.separatorHeight;
                }
                else {
                    if (this.isHeaderItem(n3)) {
                        graphics.setColor(192, 192, 192);
                    }
                    graphics.drawString(this.getItemText(n3), n + (ScrollableMenu.padding << 1), n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 20);
                    if (this.getItemHint(n3) != null && this.getItemHint(n3).length() > 0) {
                        graphics.drawString(this.getItemHint(n3), n + this.width - 8, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 24);
                    }
                    j += ScrollableMenu.itemHeight;
                }
                ++n3;
            }
            this.bottomIndex = n3 - 1;
        }
        else {
            while (j < this.height && n3 <= this.items.size() - 1) {
                graphics.drawString((String) this.items.elementAt(n3), n + this.width / 2, n2 + j + ScrollableMenu.itemHeight / 2 - fontHeight / 2, 17);
                j += ScrollableMenu.itemHeight;
                ++n3;
            }
            if (this.type == 23) {
                final int n5 = (this.width - 10) / 16;
                final int n6 = n + (this.width - n5 * 16) / 2;
                final int n7 = n2 + this.height - 20;
                for (int k = 0; k < n5; ++k) {
                    if ((this.loadingDirection && k < this.loadingIndex) || (!this.loadingDirection && k >= this.loadingIndex)) {
                        graphics.drawImage(MessengerScreen.loadIcon(7), n6 + k * 16, n7, 20);
                    }
                    else {
                        graphics.drawImage(MessengerScreen.loadIcon(8), n6 + k * 16, n7, 20);
                    }
                }
                ++this.loadingIndex;
                if (this.loadingIndex > n5) {
                    this.loadingDirection = !this.loadingDirection;
                    this.loadingIndex = 1;
                }
            }
        }
        if (this.type != 23) {
            if (this.topIndex > 0) {
                MessengerScreen.drawLeftArrow(graphics, n + this.width - 8, n2 + ScrollableMenu.itemHeight + 3);
            }
            if (j > this.height && this.bottomIndex <= this.items.size() - 1 && this.bottomIndex != this.topIndex) {
                MessengerScreen.drawRightArrow(graphics, n + this.width - 11, n2 + this.height - 7);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.drawRect(n, n2, this.width - 1, this.height - 1);
        graphics.drawRect(n, n2, this.width, ScrollableMenu.headerHeight);
    }

    public final synchronized void start() {
        (this.thread = new Thread(this)).start();
    }

    public final synchronized void stop() {
        this.thread = null;
    }

    public final void run() {
        final Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == this.thread) {
                ((Canvas) this.canvas).repaint();
                Thread.sleep(1000L);
            }
        }
        catch (Exception ex) {}
    }

    public static void cleanup() {
        headerHeight = itemHeight = separatorHeight = padding = 0;
    }
}
