package app.chat.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup drawn over the canvas: a list of Tag rows with a cursor, or for types 20 ticket, 21
 * error, 22 confirm and 23 wait a dialog of wrapped text lines. A row with null text is a
 * separator and kind 2 is greyed. top is the uiState the canvas returns to when it closes. The
 * wait dialog animates a progress row while its thread runs.
 */
public final class ScrollMenu implements Runnable
{
	private static int separatorHeight = 3;
	private static int padding = 4;

	private MainCanvas owner;
	private Vector items = new Vector();
	private int firstVisible = 0;
	private int itemHeight;
	private int frame = 0;
	private volatile Thread animation = null;

	public int type;
	public String title;
	public int top;
	public int selected = 0;
	public int width;
	public int height;

	public ScrollMenu(MainCanvas owner, int type, String title, int top)
	{
		this.owner = owner;
		this.type = type;
		this.title = title;
		this.top = top;
		this.itemHeight = owner.fontHeight + 6;
		this.width = (MainCanvas.screenWidth / 8) * 7;
		fit();
	}

	private boolean isDialog()
	{
		return type == 20 || type == 21 || type == 22 || type == 23;
	}

	// The height follows the rows, up to nearly the whole content area
	private void fit()
	{
		int h = itemHeight + 4;
		for (int i = 0; i < items.size(); i++)
		{
			h += getItemText(i) == null ? separatorHeight : itemHeight;
		}
		if (type == 23)
		{
			h += 16;
		}
		height = Math.min(h, (MainCanvas.contentHeight / 16) * 15);
	}

	public final void addItem(int id, String text, byte kind, String extra, int value)
	{
		synchronized (items)
		{
			items.addElement(new Tag(this, id, text, kind, extra, value));
			// The cursor starts on the first row with text
			if (getItemText(selected) == null)
				selected = items.size() - 1;
			fit();
		}
	}

	public final void insertItem(int id, int index, String text, byte kind)
	{
		synchronized (items)
		{
			items.insertElementAt(new Tag(this, id, text, kind, null, -1), index);
			fit();
		}
	}

	public final void replaceItem(int index, int id, String text, byte kind, String extra, int value)
	{
		synchronized (items)
		{
			items.setElementAt(new Tag(this, id, text, kind, extra, value), index);
		}
	}

	public final void reset()
	{
		synchronized (items)
		{
			firstVisible = 0;
			selected = 0;
		}
	}

	public final int size()
	{
		return items.size();
	}

	public final String getItemText(int index)
	{
		return ((Tag) items.elementAt(index)).label;
	}

	public final int getItemValue(int index)
	{
		return ((Tag) items.elementAt(index)).level;
	}

	public final int getItemId(int index)
	{
		return ((Tag) items.elementAt(index)).code;
	}

	// Greyed rows and separators can't be chosen
	public final boolean isMarked(int index)
	{
		return ((Tag) items.elementAt(index)).flags == 2 || getItemText(index) == null;
	}

	// A dialog scrolls its text; a list moves the cursor over separators and wraps at the ends
	public final void moveUp()
	{
		synchronized (items)
		{
			if (isDialog())
			{
				if (firstVisible > 0)
					firstVisible--;
				return;
			}
			if (items.size() == 0)
				return;
			do
			{
				selected = selected > 0 ? selected - 1 : items.size() - 1;
			} while (getItemText(selected) == null);
		}
	}

	public final void moveDown()
	{
		synchronized (items)
		{
			if (isDialog())
			{
				if (firstVisible + visibleRows() < items.size())
					firstVisible++;
				return;
			}
			if (items.size() == 0)
				return;
			do
			{
				selected = selected < items.size() - 1 ? selected + 1 : 0;
			} while (getItemText(selected) == null);
		}
	}

	private int visibleRows()
	{
		return (height - itemHeight - 4 - (type == 23 ? 16 : 0)) / itemHeight;
	}

	// Adds the text as word-wrapped lines; a word wider than a line keeps a line of its own
	public final void wrapText(String text)
	{
		synchronized (items)
		{
			String line = "";
			int pos = 0;
			while (text != null && pos <= text.length())
			{
				int end = text.indexOf(" ", pos);
				String word = text.substring(pos, end == -1 ? text.length() : end);
				if (line.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(line + " " + word) > width - 2 * padding)
				{
					items.addElement(new Tag(this, -1, line, (byte) 1, null, -1));
					line = word;
				}
				else
				{
					line = line.length() > 0 ? line + " " + word : word;
				}
				if (end == -1)
					break;
				pos = end + 1;
			}
			items.addElement(new Tag(this, -1, line, (byte) 1, null, -1));
			fit();
		}
	}

	public final void setText(String text)
	{
		synchronized (items)
		{
			items.removeAllElements();
			firstVisible = 0;
			wrapText(text);
		}
	}

	public final void showStatus(String text)
	{
		setText(text);
		owner.repaint();
	}

	// A reply has come: the wait is over
	public final void clear()
	{
		stop();
	}

	public final synchronized void start()
	{
		animation = new Thread(this);
		animation.start();
	}

	public final synchronized void stop()
	{
		animation = null;
	}

	public final void run()
	{
		Thread thisThread = Thread.currentThread();
		while (thisThread == animation)
		{
			frame++;
			owner.repaint();
			try
			{
				Thread.sleep(500);
			} catch (Exception ex)
			{
			}
		}
	}

	public final void paint(Graphics g)
	{
		synchronized (items)
		{
			g.setFont(Font.getFont(64, 0, 8));
			int fontHeight = MainCanvas.getFontHeight(g);
			int x = (MainCanvas.screenWidth - width) / 2;
			int y = ((MainCanvas.contentHeight - height) / 2) + MainCanvas.headerHeight;

			g.setColor(255, 255, 255);
			g.fillRect(x, y, width, height);
			g.setColor(170, 204, 238);
			g.fillRect(x + 2, y + 2, width - 3, itemHeight - 2);
			g.setColor(0, 0, 0);
			g.drawString(title != null ? title : "", x + width / 2, y + itemHeight / 2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);

			int bottom = y + height - 2 - (type == 23 ? 16 : 0);

			// Keep the cursor inside the window
			if (selected < firstVisible)
				firstVisible = selected;
			while (!isDialog() && firstVisible < selected && rowsHeight(firstVisible, selected) > bottom - y - itemHeight - 2)
				firstVisible++;

			int yy = y + itemHeight + 2;
			int i = firstVisible;
			for (; i < items.size() && yy + (getItemText(i) == null ? separatorHeight : itemHeight) <= bottom; i++)
			{
				Tag row = (Tag) items.elementAt(i);
				if (row.label == null)
				{
					g.setColor(160, 160, 160);
					g.drawLine(x + 4, yy + 1, x + width - 4, yy + 1);
					yy += separatorHeight;
					continue;
				}
				if (isDialog())
				{
					g.setColor(0, 0, 0);
					g.drawString(row.label, x + width / 2, yy + itemHeight / 2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
					yy += itemHeight;
					continue;
				}
				int offset = MainCanvas.getIcon(row.code) != null ? 14 : 0;
				if (i == selected)
				{
					g.setColor(242, 245, 251);
					g.fillRect(x + padding - 1 + offset, yy + 1, g.getFont().stringWidth(row.label) + 5, itemHeight - 3);
					g.setColor(51, 85, 153);
					g.drawRect(x + padding - 2 + offset, yy, g.getFont().stringWidth(row.label) + 6, itemHeight - 2);
				}
				if (offset > 0)
				{
					g.drawImage(MainCanvas.getIcon(row.code), x + padding, yy + (itemHeight - 12) / 2, Graphics.LEFT | Graphics.TOP);
				}
				g.setColor(row.flags == 2 ? 160 : 0, row.flags == 2 ? 160 : 0, row.flags == 2 ? 160 : 0);
				g.drawString(row.label, x + padding + 1 + offset, yy + itemHeight / 2 - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
				if (row.text != null)
				{
					g.drawString(row.text, x + width - padding - 4, yy + itemHeight / 2 - fontHeight / 2, Graphics.RIGHT | Graphics.TOP);
				}
				yy += itemHeight;
			}

			if (firstVisible > 0)
				MainCanvas.drawUpArrow(g, x + width - 8, y + itemHeight + 4);
			if (i < items.size())
				MainCanvas.drawDownArrow(g, x + width - 11, y + height - 7 - (type == 23 ? 16 : 0));

			// The wait dialog's progress row: icon 7 up to the current frame, icon 8 after it
			if (type == 23)
			{
				int count = (width - 10) / 16;
				for (int n = 0; n < count; n++)
				{
					g.drawImage(MainCanvas.getIcon(n <= frame % count ? 7 : 8), x + (width - count * 16) / 2 + n * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
				}
			}

			g.setColor(0, 0, 0);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x, y, width - 1, itemHeight);
		}
	}

	private int rowsHeight(int from, int to)
	{
		int h = 0;
		for (int i = from; i <= to; i++)
		{
			h += getItemText(i) == null ? separatorHeight : itemHeight;
		}
		return h;
	}

	public static void cleanup()
	{
		separatorHeight = 3;
		padding = 4;
	}
}
