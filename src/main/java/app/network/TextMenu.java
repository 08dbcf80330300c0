package app.network;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu implements Runnable {

   private Vector items;
   public int selected;
   private int firstVisible;
   private int lastVisible;
   public int type;
   public String title;
   public int slot;
   private ChatCanvas canvas;
   private static int itemHeight;
   private static int separatorHeight = 3;
   private static int rowHeight;
   private static int padding = 4;
   public int width;
   public int height;
   // 0 draws from the first visible item downwards, 1 from the last visible item upwards
   private int drawMode;
   private int pulseCount;
   private boolean pulseUp = true;
   private volatile Thread thread;

   public TextMenu(ChatCanvas canvas, int type, String title, int slot) {
      this.selected = 0;
      this.firstVisible = 0;
      this.lastVisible = 0;
      this.drawMode = 0;
      this.pulseCount = 1;
      this.thread = null;
      this.canvas = canvas;
      this.type = type;
      this.title = title;
      this.slot = slot;
      itemHeight = rowHeight = this.canvas.fontHeight + 6;
      this.width = ChatCanvas.screenWidth / 8 * 7;
      this.height = ChatCanvas.contentHeight / 16 * 15;
      this.items = new Vector();
   }

   public final void reset() {
      synchronized(this) {
         this.firstVisible = this.lastVisible = 0;
         this.selectIndex(0);
      }
   }

   public final void addItem(int iconId, String text, byte kind, String label, int value) {
      synchronized(this.items) {
         this.items.addElement(new Record(this, iconId, text, kind, label, value));
      }
   }

   public final void insertItem(int iconId, int index, String text, byte kind) {
      synchronized(this.items) {
         this.items.insertElementAt(new Record(this, iconId, text, kind, "", -1), index);
      }
   }

   public final String getText(int index) {
      return ((Record)this.items.elementAt(index)).title;
   }

   public final boolean isSelectable(int index) {
      return ((Record)this.items.elementAt(index)).kind == 2;
   }

   public final int getValue(int index) {
      return ((Record)this.items.elementAt(index)).count;
   }

   private String getLabel(int index) {
      return ((Record)this.items.elementAt(index)).body;
   }

   public final void setText(String text) {
      synchronized(this.items) {
         this.items.removeAllElements();
         this.wrapText(text);
      }
   }

   private void selectIndex(int index) {
      synchronized(this) {
         if (index > this.lastVisible) {
            ++this.firstVisible;
            this.lastVisible = index;
         } else if (index < this.firstVisible) {
            this.firstVisible = index;
            --this.lastVisible;
         }

         this.selected = index;
      }
   }

   public final void setItem(int index, int iconId, String text, byte kind, String label, int value) {
      synchronized(this.items) {
         this.items.setElementAt(new Record(this, iconId, text, kind, label, value), index);
      }
   }

   public final int getIconId(int index) {
      return ((Record)this.items.elementAt(index)).code;
   }

   public final int size() {
      return this.items.size();
   }

   public final void selectNext() {
      synchronized(this.items) {
         if (this.type != 23) {
            if (this.type != 21 && this.type != 20 && this.type != 22) {
               if (this.selected < this.items.size() - 1 && this.selected < this.lastVisible) {
                  this.selectIndex(this.selected + 1);
                  if (this.getText(this.selected) == null) {
                     this.selectIndex(this.selected + 1);
                  }

                  if (this.selected <= this.items.size() - 1 && this.selected > this.lastVisible) {
                     ++this.lastVisible;
                  }
               } else if (this.selected < this.items.size() - 1 && this.selected == this.lastVisible) {
                  this.selectIndex(++this.lastVisible);
                  if (this.getText(this.selected) == null) {
                     this.selectIndex(++this.lastVisible);
                  }
               } else {
                  this.firstVisible = 0;
                  this.selectIndex(0);
               }
            } else if (this.lastVisible <= this.items.size() - 1 && this.height - rowHeight * (this.items.size() + 1) <= 0) {
               if (this.lastVisible != this.items.size() - 1) {
                  ++this.lastVisible;
                  ++this.firstVisible;
               }

               this.drawMode = 1;
            }
         }

      }
   }

   public final void selectPrevious() {
      synchronized(this.items) {
         if (this.type != 23) {
            if (this.type != 21 && this.type != 20 && this.type != 22) {
               if (this.selected > 0 && this.selected > this.firstVisible) {
                  this.selectIndex(this.selected - 1);
                  if (this.getText(this.selected) == null) {
                     this.selectIndex(this.selected - 1);
                  }

                  if (this.selected >= 0 && this.selected < this.firstVisible) {
                     --this.firstVisible;
                  }
               } else if (this.selected > 0 && this.selected == this.firstVisible) {
                  this.selectIndex(this.selected - 1);
                  --this.lastVisible;
                  if (this.getText(this.selected) == null) {
                     this.selectIndex(this.selected - 1);
                     --this.lastVisible;
                  }
               } else {
                  this.selectIndex(this.items.size() - 1);
                  this.lastVisible = this.items.size() - 1;
               }
            } else if (this.firstVisible >= 0 && this.height - rowHeight * (this.items.size() + 1) <= 0) {
               if (this.firstVisible > 0) {
                  --this.lastVisible;
                  --this.firstVisible;
               }

               this.drawMode = 0;
            }
         }

      }
   }

   public final void wrapText(String text) {
      synchronized(this.items) {
         int searchFrom = 0;
         int wordCount = 0;
         String line = "";
         if (text.length() > 0) {
            do {
               ++wordCount;
            } while((searchFrom = text.indexOf(" ", searchFrom) + 1) > 0);
         }

         int start = 0;
         for(int word = 0; word < wordCount; ++word) {
            String token;
            if (word < wordCount - 1) {
               token = text.substring(start, text.indexOf(" ", start));
               start = text.indexOf(" ", start) + 1;
            } else {
               token = text.substring(start, text.length());
            }

            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + token) <= this.width - 4) {
               line = line + " " + token;
            } else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(token) <= this.width - 4) {
               line = line + token;
            } else {
               this.items.addElement(line);
               line = token;
            }

            if (word + 1 == wordCount) {
               this.items.addElement(line);
            }
         }

         this.firstVisible = 0;
         int space = this.height - rowHeight;
         int rows = 0;
         for(; space > 0 && rows < this.items.size(); ++rows) {
            space -= rowHeight;
         }

         this.lastVisible = rows - 1;
      }
   }

   public final void paint(Graphics graphics) {
      synchronized(this.items) {
         graphics.setFont(Font.getFont(64, 0, 8));
         int x = (ChatCanvas.screenWidth - this.width) / 2;
         int y = (ChatCanvas.contentHeight - this.height) / 2 + ChatCanvas.contentTop;
         if (this.type != 21 && this.type != 22 && this.type != 20) {
            if (this.type != 23) {
               if (this.selected == this.firstVisible) {
                  this.drawMode = 0;
                  this.paintItems(graphics, x, y);
               } else if (this.selected == this.lastVisible) {
                  // check whether the items counted from the end overflow the menu height
                  int used = rowHeight;
                  for(int index = this.items.size() - 1; index >= 0 && used <= this.height; --index) {
                     used += this.getText(index) == null ? separatorHeight : rowHeight;
                  }

                  this.drawMode = used > this.height ? 1 : 0;
               }
            } else {
               this.drawMode = 0;
            }
         }

         if (this.drawMode == 0) {
            this.paintItems(graphics, x, y);
         } else {
            int fontHeight = ChatCanvas.getFontHeight(graphics);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(x, y, this.width, this.height);
            int bottom = this.height - 2;
            int index = this.lastVisible;
            graphics.setColor(0, 0, 0);
            if (this.type != 21 && this.type != 20 && this.type != 22) {
               if (this.type != 23) {
                  for(; bottom > rowHeight && index >= 0; --index) {
                     if (index == this.selected) {
                        int highlightX = x + (padding << 1) - 3;
                        if (this.getIconId(index) != -1 && ChatCanvas.loadIcon(this.getIconId(index)) != null) {
                           highlightX += 12;
                        }

                        graphics.setColor(242, 245, 251);
                        graphics.fillRect(highlightX + 1, y + bottom + 2 - rowHeight, graphics.getFont().stringWidth(this.getText(index)) + 3, rowHeight - 3);
                        graphics.setColor(51, 85, 153);
                        graphics.drawRect(highlightX, y + bottom + 1 - rowHeight, graphics.getFont().stringWidth(this.getText(index)) + 4, rowHeight - 2);
                     }

                     graphics.setColor(0, 0, 0);
                     if (this.getIconId(index) != -1 && ChatCanvas.loadIcon(this.getIconId(index)) != null) {
                        bottom -= rowHeight;
                        graphics.drawImage(ChatCanvas.loadIcon(this.getIconId(index)), x + padding, y + bottom + (rowHeight - 12) / 2, 20);
                        graphics.drawString(this.getText(index), x + (padding << 1) + 12, y + bottom + rowHeight / 2 - fontHeight / 2, 20);
                        if (this.getLabel(index) == null || this.getLabel(index).length() <= 0) {
                           continue;
                        }
                     } else {
                        if (this.getText(index) == null) {
                           graphics.setColor(160, 160, 160);
                           bottom -= separatorHeight;
                           graphics.drawLine(x + 4, y + bottom + 1, x + this.width - 4, y + bottom + 1);
                           continue;
                        }

                        bottom -= rowHeight;
                        if (this.isSelectable(index)) {
                           graphics.setColor(192, 192, 192);
                        }

                        graphics.drawString(this.getText(index), x + (padding << 1), y + bottom + rowHeight / 2 - fontHeight / 2, 20);
                        if (this.getLabel(index) == null || this.getLabel(index).length() <= 0) {
                           continue;
                        }
                     }

                     graphics.drawString(this.getLabel(index), x + this.width - 8, y + bottom + rowHeight / 2 - fontHeight / 2, 24);
                  }
               }
            } else {
               for(int lineY = bottom - rowHeight; lineY > 0 && index >= 0; --index) {
                  graphics.drawString((String)this.items.elementAt(index), x + this.width / 2, y + lineY + rowHeight / 2 - fontHeight / 2, 17);
                  lineY -= rowHeight;
               }
            }

            this.firstVisible = index + 1;
            if (this.type == 21) {
               graphics.setColor(255, 128, 128);
            } else {
               graphics.setColor(170, 204, 238);
            }

            graphics.fillRect(x + 2, y + 2, this.width - 3, rowHeight - 2);
            graphics.setColor(0, 0, 0);
            graphics.drawString(this.title, x + this.width / 2, y + rowHeight / 2 - fontHeight / 2, 17);
            if (this.type != 23) {
               if (this.firstVisible >= 0) {
                  ChatCanvas.drawLeftArrow(graphics, x + this.width - 8, y + rowHeight + 3);
               }

               if (this.lastVisible < this.items.size() - 1) {
                  ChatCanvas.drawRightArrow(graphics, x + this.width - 11, y + this.height - 7);
               }
            }

            graphics.setColor(0, 0, 0);
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
            graphics.drawRect(x, y, this.width, rowHeight);
         }

      }
   }

   private void paintItems(Graphics graphics, int x, int y) {
      int fontHeight = ChatCanvas.getFontHeight(graphics);
      int rowY = itemHeight;
      int index = this.firstVisible;
      graphics.setColor(255, 255, 255);
      graphics.fillRect(x, y, this.width, this.height);
      if (this.type == 21) {
         graphics.setColor(255, 128, 128);
      } else {
         graphics.setColor(170, 204, 238);
      }

      graphics.fillRect(x + 2, y + 2, this.width - 3, itemHeight - 2);
      graphics.setColor(0, 0, 0);
      graphics.drawString(this.title, x + this.width / 2, y + itemHeight / 2 - fontHeight / 2, 17);
      if (this.type != 21 && this.type != 20 && this.type != 22 && this.type != 23) {
         while(rowY < this.height && index <= this.items.size() - 1) {
            if (index == this.selected) {
               int highlightX = x + (padding << 1) - 3;
               if (this.getIconId(index) != -1 && ChatCanvas.loadIcon(this.getIconId(index)) != null) {
                  highlightX += 12;
               }

               graphics.setColor(242, 245, 251);
               graphics.fillRect(highlightX + 1, y + rowY + 2, graphics.getFont().stringWidth(this.getText(index)) + 3, rowHeight - 3);
               graphics.setColor(51, 85, 153);
               graphics.drawRect(highlightX, y + rowY + 1, graphics.getFont().stringWidth(this.getText(index)) + 4, rowHeight - 2);
            }

            graphics.setColor(0, 0, 0);
            if (ChatCanvas.loadIcon(this.getIconId(index)) != null) {
               graphics.drawImage(ChatCanvas.loadIcon(this.getIconId(index)), x + padding, y + rowY + (rowHeight - 12) / 2, 20);
               if (this.isSelectable(index)) {
                  graphics.setColor(192, 192, 192);
               }

               graphics.drawString(this.getText(index), x + (padding << 1) + 12, y + rowY + rowHeight / 2 - fontHeight / 2, 20);
               if (this.getLabel(index) != null && this.getLabel(index).length() > 0) {
                  graphics.drawString(this.getLabel(index), x + this.width - 8, y + rowY + rowHeight / 2 - fontHeight / 2, 24);
               }

               rowY += rowHeight;
            } else if (this.getText(index) == null) {
               graphics.setColor(160, 160, 160);
               graphics.drawLine(x + 4, y + rowY + 1, x + this.width - 4, y + rowY + 1);
               rowY += separatorHeight;
            } else {
               if (this.isSelectable(index)) {
                  graphics.setColor(192, 192, 192);
               }

               graphics.drawString(this.getText(index), x + (padding << 1), y + rowY + rowHeight / 2 - fontHeight / 2, 20);
               if (this.getLabel(index) != null && this.getLabel(index).length() > 0) {
                  graphics.drawString(this.getLabel(index), x + this.width - 8, y + rowY + rowHeight / 2 - fontHeight / 2, 24);
               }

               rowY += rowHeight;
            }

            ++index;
         }

         this.lastVisible = index - 1;
      } else {
         while(rowY < this.height && index <= this.items.size() - 1) {
            graphics.drawString((String)this.items.elementAt(index), x + this.width / 2, y + rowY + rowHeight / 2 - fontHeight / 2, 17);
            rowY += rowHeight;
            ++index;
         }

         if (this.type == 23) {
            // animated progress bar of 16 pixel wide cells along the bottom
            int cells = (this.width - 10) / 16;
            int barX = x + (this.width - (cells << 4)) / 2;
            int barY = y + this.height - 20;

            for(int cell = 0; cell < cells; ++cell) {
               if (this.pulseUp && cell < this.pulseCount || !this.pulseUp && cell >= this.pulseCount) {
                  graphics.drawImage(ChatCanvas.loadIcon(7), barX + cell * 16, barY, 20);
               } else {
                  graphics.drawImage(ChatCanvas.loadIcon(8), barX + cell * 16, barY, 20);
               }
            }

            ++this.pulseCount;
            if (this.pulseCount > cells) {
               this.pulseUp = !this.pulseUp;
               this.pulseCount = 1;
            }
         }
      }

      if (this.type != 23) {
         if (this.firstVisible > 0) {
            ChatCanvas.drawLeftArrow(graphics, x + this.width - 8, y + rowHeight + 3);
         }

         if (rowY > this.height && this.lastVisible <= this.items.size() - 1 && this.lastVisible != this.firstVisible) {
            ChatCanvas.drawRightArrow(graphics, x + this.width - 11, y + this.height - 7);
         }
      }

      graphics.setColor(0, 0, 0);
      graphics.drawRect(x, y, this.width - 1, this.height - 1);
      graphics.drawRect(x, y, this.width, itemHeight);
   }

   public final synchronized void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final synchronized void stop() {
      this.thread = null;
   }

   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.thread) {
            ((Canvas)this.canvas).repaint();
            Thread.sleep(1000L);
         }
      } catch (Exception e) {
      }

   }

   public static void cleanup() {
      itemHeight = rowHeight = 0;
      separatorHeight = 3;
      padding = 4;
   }
}
