package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *
 * List menu class
 *
 */
public final class ListMenu implements Runnable {

    // types of lists
    public static final int TYPE_MESSAGES = 20;
    public static final int TYPE_ROOMLIST = 21;
    public static final int TYPE_INV_CUR_LIST = 22;
    public static final int TYPE_ATTENTION = 23;
    // Scroll modes
    private static final int SCROLLMODE_SCROLL = 0;
    private static final int SCROLLMODE_SPECIAL = 1;
    private int scrollMode = SCROLLMODE_SCROLL;
    // Layout metrics
    private static int titleHeight;
    private static int separatorHeight = 3;
    private static int itemHeight;
    private static int padding = 4;
    // Vector for text window storage
    private Vector items;
    // Selected item index
    public int selectedIndex = 0;
    private int firstVisible = 0;
    private int lastVisible = 0;
    // Style of menu
    public int type;
    // Title of menu
    public String title;
    // Menu ID
    public int menuId;
    // Animation atribute
    private int animFrame = 1; // Actual frame number
    private boolean animForward = true; // Forward/backward animation
    private volatile Thread thread = null;
    private ChatCanvas canvas;
    public int width;
    public int height;
    /**
     * Constructor: Initializes Items for dialogue
     *
     * @param canvas ChatCanvas
     * @param type Menu style
     * @param title Menu title
     * @param menuId Menu ID
     */
    public ListMenu(ChatCanvas canvas, int type, String title, int menuId) {
        this.canvas = canvas;
        this.type = type;
        this.title = title;
        this.menuId = menuId;
        this.titleHeight = this.itemHeight = this.canvas.fontHeight + 6;
        // Sets window size
        this.width = (ChatCanvas.screenWidth / 8) * 7;
        this.height = (ChatCanvas.contentHeight / 16) * 15;
        items = new Vector();
    }

    /**
     * Reset configuration to the initial position
     */
    public final void reset() {
        synchronized (this) {
            firstVisible = 0;
            lastVisible = 0;
            setSelected(0);
        }
    }

    /**
     * Adds item to dialogue menu
     *
     * @param id Image id
     * @param text Text uf Item
     * @param highlight Highlight item
     */
    public final void addItem(int id, String text, byte highlight, String subtext, int value) {
        synchronized (items) {
            items.addElement(new Token(this, id, text, highlight, subtext, value));
        }
    }

    public final void insertItem(int id, int position, String text, byte highlight) {
        synchronized (items) {
            items.insertElementAt(new Token(this, id, text, highlight, "", -1), position);
        }
    }

    /**
     * Returns text for item selected by index
     *
     * @param index Item index
     * @return Item text
     */
    public final String getText(int index) {
        return ((Token) items.elementAt(index)).text;
    }

    public final boolean isHeading(int index) {
        if (((Token) items.elementAt(index)).kind == 2) {
            return true;
        } else {
            return false;
        }
    }

    public final int getValue(int index) {
        return ((Token) items.elementAt(index)).index;
    }

    /**
     * Sets selected item by index
     *
     * @param index Item index
     */
    private void setSelected(int index) {
        synchronized (this) {
            if (index > lastVisible) {
                firstVisible++;
                lastVisible = index;
            } else if (index < firstVisible) {
                firstVisible = index;
                lastVisible--;
            }
            selectedIndex = index;
        }
    }

    /**
     * Modifies item by index
     *
     * @param id Image id
     * @param index Item index
     * @param text Item text
     * @param highlight Item highlight
     */
    public final void setItem(int index, int id, String text, byte highlight, String subtext, int value) {
        synchronized (items) {
            items.setElementAt(new Token(this, id, text, highlight, subtext, value), index);
        }
    }

    /**
     * Returns image id for selected item
     *
     * @param index Item index
     * @return Image id
     */
    public final int getIconId(int index) {
        return ((Token) items.elementAt(index)).id;
    }

    /**
     * Returns number of items in menu
     *
     * @return Number of items
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Moves scrollbar down
     */
    public final void moveDown() {
        synchronized (items) {
            if (type == ListMenu.TYPE_ATTENTION) {
                return;
            }
            if (type == ListMenu.TYPE_ROOMLIST || type == ListMenu.TYPE_MESSAGES || type == ListMenu.TYPE_INV_CUR_LIST) {
                if (lastVisible <= (items.size() - 1)) {
                    if ((height) - (itemHeight * (items.size() + 1)) <= 0) {
                        if (lastVisible != (items.size() - 1)) {
                            lastVisible++;
                            firstVisible++;
                        }
                        scrollMode = SCROLLMODE_SPECIAL;
                    }
                }
            } else {
                if ((selectedIndex < (items.size() - 1)) && (selectedIndex < lastVisible)) {
                    setSelected(selectedIndex + 1); // Cursor in window
                    if (getText(selectedIndex) == null) {
                        setSelected(selectedIndex + 1); // If is separator, use next item
                    }
                    if ((selectedIndex <= items.size() - 1) && (selectedIndex > lastVisible)) {
                        lastVisible++; // If cursor is out of window
                    }
                } else if ((selectedIndex < (items.size() - 1)) && (selectedIndex == lastVisible)) {
                    setSelected(++lastVisible); // Cursor on last visible item
                    if (getText(selectedIndex) == null) {
                        setSelected(++lastVisible); // If is separator, use next item
                    }
                } else {
                    firstVisible = 0; // Move to first - last index not changes
                    setSelected(0);
                }
            }
        }
    }

    /**
     * Move scrollbar up
     */
    public final void moveUp() {
        synchronized (items) {
            if (type == ListMenu.TYPE_ATTENTION) {
                return;
            }
            if (type == ListMenu.TYPE_ROOMLIST || type == ListMenu.TYPE_MESSAGES || type == ListMenu.TYPE_INV_CUR_LIST) {
                if (firstVisible >= 0) {
                    if ((height) - (itemHeight * (items.size() + 1)) <= 0) {
                        if (firstVisible > 0) {
                            lastVisible--;
                            firstVisible--;
                        }
                        scrollMode = SCROLLMODE_SCROLL;
                    }
                }
            } else {
                if ((selectedIndex > 0) && (selectedIndex > firstVisible)) {
                    setSelected(selectedIndex - 1); // Cursor in window
                    if (getText(selectedIndex) == null) {
                        setSelected(selectedIndex - 1); // If is separator, use previous item
                    }
                    if ((selectedIndex >= 0) && (selectedIndex < firstVisible)) {
                        firstVisible--;
                    }
                } else if ((selectedIndex > 0) && (selectedIndex == firstVisible)) {
                    setSelected(selectedIndex - 1); // Cursor on first visible item
                    lastVisible--; // Moves up
                    if (getText(selectedIndex) == null) {
                        setSelected(selectedIndex - 1); // If is separator, use previous item
                        lastVisible--;
                    }
                } else { // Moves to end
                    setSelected(items.size() - 1);
                    lastVisible = items.size() - 1;
                }
            }
        }
    }

    /**
     * Returns subtext for selected item
     *
     * @param index Item index
     * @return Item subtext
     */
    private String getSubtext(int index) {
        return ((Token) items.elementAt(index)).url;
    }

    /**
     * Formats source text and adds Items into menu.
     *
     * @param text Source text
     */
    public final void setText(String text) {
        synchronized (items) {
            items.removeAllElements();
            wrapText(text);
        }
    }

    /**
     * Adds source text into menu
     *
     * @param text Source text
     */
    public final void wrapText(String text) {
        synchronized (items) {
            int pos = 0;
            int items = 0;
            String line = "";
            String substring = "";
            // Counts number of spaces in source text
            if (text.length() > 0) {
                do {
                    items++; // Numbers of words in source text
                    pos = text.indexOf(" ", pos);
                } while (++pos > 0);
            }//End counting spaces
            pos = 0;
            for (int i = 0; i < items; i++) {
                if (i < items - 1) {
                    substring = text.substring(pos, text.indexOf(" ", pos)); // Substracts one word
                    pos = text.indexOf(" ", pos) + 1;
                } else {
                    substring = text.substring(pos, text.length()); // Rest of text (one word without space)
                }
                if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + substring) <= width - padding) {
                    line = line + " " + substring; // Adds one word
                } else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(substring) <= width - padding) {
                    line = line + substring; // Word fits whole menu width
                } else { // Word does not fit whole menu width
                    this.items.addElement(line); // Adds new line
                    line = substring; // Continue with new line with current word added
                }
                if ((i + 1) == items) { // last word is end of source text
                    this.items.addElement(line);
                }
            }
            //Sets Visible window
            firstVisible = 0;
            int itemsInWindow = height - itemHeight;
            int count = 0;
            while (itemsInWindow > 0 && count < this.items.size()) {
                itemsInWindow -= itemHeight;
                count++;
            }
            lastVisible = count - 1;
        } // End synchronized
    }

    /**
     * Custom paint method
     *
     * @param g Graphic for declare draw objects
     */
    public final void paint(Graphics g) {
        synchronized (items) {

            int yy;
            //Set Font
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            //Calculate position of top-left rectangle corner
            int x = ((ChatCanvas.screenWidth - width) / 2);
            int y = ((ChatCanvas.contentHeight - height) / 2) + ChatCanvas.contentTop;

            //Types 21, 22 and 20 keep the scroll mode set while scrolling
            if (type == ListMenu.TYPE_ROOMLIST || type == ListMenu.TYPE_INV_CUR_LIST || type == ListMenu.TYPE_MESSAGES) {
                // scroll mode unchanged
            } else if (type == ListMenu.TYPE_ATTENTION) {
                scrollMode = SCROLLMODE_SCROLL;
            } else if (selectedIndex == firstVisible) {
                scrollMode = SCROLLMODE_SCROLL;
                paintItems(g, x, y);
            } else if (selectedIndex == lastVisible) {
                yy = itemHeight;
                //Iteration through last dialogue items
                for (int i = items.size() - 1; i >= 0; i--) {
                    //Stop when the window is filled
                    if (yy > height) {
                        break;
                    }
                    if (getText(i) == null) {
                        yy += separatorHeight;
                    } //Separator
                    else {
                        yy += itemHeight;
                    } //Regular item
                }
                //If isnt able to fit on screen, set to page

                scrollMode = yy > height ? SCROLLMODE_SPECIAL : SCROLLMODE_SCROLL;
            }
            if (scrollMode == SCROLLMODE_SCROLL) {
                paintItems(g, x, y);
            } else {

                //Calc height
                int fontHeight = ChatCanvas.getFontHeight(g);
                g.setColor(255, 255, 255);
                g.fillRect(x, y, width, height);

                //Border calculation
                yy = height - 2;
                int i = lastVisible;
                g.setColor(0, 0, 0);

                //Type 21,22 and 20: no cursor
                //MESSAGES LISTS
                if (type == ListMenu.TYPE_ROOMLIST || type == ListMenu.TYPE_MESSAGES || type == ListMenu.TYPE_INV_CUR_LIST) {
                    yy -= itemHeight;
                    for (i = lastVisible; yy > 0; i--) {
                        if (i < 0) {
                            break;
                        }
                        g.drawString((String) items.elementAt(i), x + width / 2, y + yy + itemHeight / 2 - fontHeight / 2,
                                Graphics.HCENTER | Graphics.TOP);
                        yy -= itemHeight;
                    }
                } //LIST WITH CURSOR
                else if (type != ListMenu.TYPE_ATTENTION) {
                    while (true) {
                        //Check cursor if out of window
                        if ((yy <= itemHeight) || (i < 0)) {
                            break;
                        }
                        //Draws cursor
                        if (i == selectedIndex) {
                            int offset = 0;
                            if (getIconId(i) != -1 && ChatCanvas.getIcon(getIconId(i)) != null) {
                                offset = 12;
                            }
                            g.setColor(242, 245, 251);
                            g.fillRect(x + 2 * padding - 3 + 1 + offset, y + yy + 2 - itemHeight, g.getFont().stringWidth(getText(i)) + 3, itemHeight - 3);
                            g.setColor(51, 85, 153);
                            g.drawRect(x + 2 * padding - 3 + offset, y + yy + 1 - itemHeight, g.getFont().stringWidth(getText(i)) + 4, itemHeight - 2);
                        }
                        //Draws text
                        g.setColor(0, 0, 0);// original color
                        //If is icon avaliable
                        if (getIconId(i) != -1 && ChatCanvas.getIcon(getIconId(i)) != null) {
                            yy -= itemHeight;
                            g.drawImage(ChatCanvas.getIcon(getIconId(i)), x + padding, y + yy + (itemHeight - 12) / 2,
                                    Graphics.LEFT | Graphics.TOP);
                            g.drawString(getText(i), x + 2 * padding + 12, y + yy + itemHeight / 2 - fontHeight / 2,
                                    Graphics.LEFT | Graphics.TOP);
                            if (getSubtext(i) != null && getSubtext(i).length() > 0) {
                                g.drawString(getSubtext(i), x + width - 8, y + yy + itemHeight / 2 - fontHeight / 2, Graphics.RIGHT | Graphics.TOP);
                            }
                        } else {
                            //Is separator
                            if (getText(i) == null) {
                                yy -= separatorHeight;
                                g.setColor(160, 160, 160);
                                //Draws separator line
                                g.drawLine(x + 4, y + yy + 1, x + width - 4, y + yy + 1);
                            } else {
                                //Not separator
                                yy -= itemHeight;
                                //Highlighted color
                                if (isHeading(i)) {
                                    g.setColor(192, 192, 192);
                                }
                                //Draw text
                                g.drawString(getText(i), x + 2 * padding, y + yy + itemHeight / 2 - fontHeight / 2,
                                        Graphics.LEFT | Graphics.TOP);
                                if (getSubtext(i) != null && getSubtext(i).length() > 0) {
                                    g.drawString(getSubtext(i), x + width - 8, y + yy + itemHeight / 2 - fontHeight / 2,
                                            Graphics.RIGHT | Graphics.TOP);
                                }
                            }
                        }

                        i--;
                    }
                }

                //Remeber window
                firstVisible = i + 1;
                //Draw Title
                if (type == ListMenu.TYPE_ROOMLIST) {
                    g.setColor(255, 128, 128);
                } else {
                    g.setColor(170, 204, 238);
                }
                g.fillRect(x + 2, y + 2, width - 3, itemHeight - 2);
                g.setColor(0, 0, 0);
                g.drawString(title, x + width / 2, y + itemHeight / 2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);

                //Draw up/down arrows
                if (type != ListMenu.TYPE_ATTENTION) {
                    //Is up arrow in window
                    if (firstVisible >= 0) {
                        ChatCanvas.drawCornerLeft(g, x + width - 8, y + itemHeight + 3);
                    }
                    //Is down arror in window
                    if (lastVisible < (items.size() - 1)) {
                        ChatCanvas.drawCornerRight(g, x + width - 11, y + height - 7);
                    }
                }
                //Border drawing
                g.setColor(0, 0, 0);
                g.drawRect(x, y, width - 1, height - 1);
                g.drawRect(x, y, width, itemHeight);
            }
        }
    }

    private void paintItems(Graphics g, int x, int y) {
        int fontHeight = ChatCanvas.getFontHeight(g);
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        if (type == ListMenu.TYPE_ROOMLIST) {
            g.setColor(255, 128, 128);
        } else {
            g.setColor(170, 204, 238);
        }
        g.fillRect(x + 2, y + 2, width - 3, titleHeight - 2);
        g.setColor(0, 0, 0);
        g.drawString(title, x + width / 2, y + titleHeight / 2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);

        //Draw items
        int yy = titleHeight;
        int i = firstVisible;

        //Type 21,22 and 20: no cursor
        //LIST OF MESSAGES
        if (type == ListMenu.TYPE_ROOMLIST || type == ListMenu.TYPE_INV_CUR_LIST || type == ListMenu.TYPE_MESSAGES || type == ListMenu.TYPE_ATTENTION) {
            while (true) {
                //Break on bottom border
                if ((yy >= height) || i > items.size() - 1) {
                    break;
                }
                g.drawString((String) items.elementAt(i), x + width / 2, y + yy + itemHeight / 2 - fontHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                yy += itemHeight;
                i++;
            }
            //Draw Box for progress bar
            if (type == ListMenu.TYPE_ATTENTION) {
                // Draws animated progress bar in the bottom of menu
                int numIcons = (width - 10) / 16; // Number of icons that fit in the width
                int barX = x + (width - numIcons * 16) / 2;
                int barY = y + height - 20;
                //Draw all icons into row
                for (int i1 = 0; i1 < numIcons; i1++) {
                    if (animForward && i1 < animFrame || !animForward && i1 >= animFrame) {
                        g.drawImage(ChatCanvas.getIcon(7), barX + i1 * 16, barY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(ChatCanvas.getIcon(8), barX + i1 * 16, barY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                animFrame++;
                if (animFrame > numIcons) { //Change orientation of animation
                    animForward = !animForward;
                    animFrame = 1;
                }
            }

        } //LIST WITH CURSOR
        else {
            while (true) {
                //Break on bottom border
                if ((yy >= height) || i > items.size() - 1) {
                    break;
                }
                //Cursor drawing
                if (i == selectedIndex) {
                    int offset = 0;
                    if (getIconId(i) != -1 && ChatCanvas.getIcon(getIconId(i)) != null) {
                        offset = 12;
                    }
                    g.setColor(242, 245, 251);
                    g.fillRect(x + 2 * padding - 3 + 1 + offset, y + yy + 2, g.getFont().stringWidth(getText(i)) + 3, itemHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(x + 2 * padding - 3 + offset, y + yy + 1, g.getFont().stringWidth(getText(i)) + 4, itemHeight - 2);
                }
                //Icon drawing
                g.setColor(0, 0, 0);
                if (ChatCanvas.getIcon(getIconId(i)) != null) {
                    g.drawImage(ChatCanvas.getIcon(getIconId(i)), x + padding, y + yy + (itemHeight - 12) / 2, Graphics.LEFT | Graphics.TOP);
                    if (isHeading(i)) {
                        g.setColor(192, 192, 192);
                    }
                    //Drawing string
                    g.drawString(getText(i), x + 2 * padding + 12, y + yy + itemHeight / 2 - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
                    if (getSubtext(i) != null && getSubtext(i).length() > 0) {
                        g.drawString(getSubtext(i), x + width - 8, y + yy + itemHeight / 2 - fontHeight / 2,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                } else {
                    if (getText(i) == null) { //Is separator
                        //Line drawing
                        g.setColor(160, 160, 160);
                        g.drawLine(x + 4, y + yy + 1, x + width - 4, y + yy + 1);
                        yy += separatorHeight;
                        i++;
                        continue;
                    } //Is not separator
                    if (isHeading(i)) {
                        g.setColor(192, 192, 192);
                    }//Drawing string
                    g.drawString(getText(i), x + 2 * padding, y + yy + itemHeight / 2 - fontHeight / 2,
                            Graphics.LEFT | Graphics.TOP);
                    if (getSubtext(i) != null && getSubtext(i).length() > 0) {
                        g.drawString(getSubtext(i), x + width - 8, y + yy + itemHeight / 2 - fontHeight / 2,
                                Graphics.RIGHT | Graphics.TOP);
                    }

                }
                yy += itemHeight;
                i++;
            }
            lastVisible = i - 1;
        }

        //Draw up / down arrows
        if (type != ListMenu.TYPE_ATTENTION) {
            //Is up arrow visible
            if (firstVisible > 0) {
                ChatCanvas.drawCornerLeft(g, x + width - 8, y + itemHeight + 3);
            }
            //Is down arrow visible
            if (!(yy <= height) && (lastVisible <= items.size() - 1) && (lastVisible != firstVisible)) {
                ChatCanvas.drawCornerRight(g, x + width - 11, y + height - 7);
            }
        }
        //Border drawing
        g.setColor(0, 0, 0);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x, y, width, titleHeight);
    }

    /**
     * Start anymating thread
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stop animation
     */
    public final synchronized void stop() {
        thread = null;
    }

    /**
     * Animation thread
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == thread) {
                ((Canvas) canvas).repaint();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            // animation ends on interruption
        }
    }

    public static void cleanup() {
        titleHeight = itemHeight = 0;
        separatorHeight = 3;
        padding = 4;
    }
}
