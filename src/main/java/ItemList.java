/*
 * A scrolling menu whose rows come from a block's ITEMS property. Each row holds a key in cell 0
 * and a display value in cell 1. A flag byte per row picks which half of an "a|b" value is shown.
 * handleInput moves the selection with wrap-around and keeps scrollOffset following it. It returns
 * the selected row's key on select, or "CANCEL". Rows can be removed by key, which lays the list
 * out again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList extends MenuScreen {
    /**
     * Rows of cells: cell 0 is the key returned as the event, cell 1 the text shown.
     */
    String[][] items;
    /**
     * One byte per row at the same index as items; setItems resets all of them to 0.
     */
    private byte[] flags;
    int selected;

    public ItemList(Block block) {
        super(block);
        this.showScrollArrows = true;
        // For ITEMS = {[NEW,"New game"],[QUIT,"Quit"]} the braces are stripped and the comma-free
        // tokens are the two bracketed rows. Each row is stripped of its brackets and split again,
        // giving NEW and New game.
        String itemsText = BlockParser.unquote(block.getProperty("ITEMS"));
        Vector rows;
        String[][] parsed = new String[(rows = BlockParser.tokenize(itemsText, true)).size()][];

        for(int row = 0; row < rows.size(); ++row) {
            String rowText = BlockParser.unquote((String)rows.elementAt(row));
            Vector cells;
            String[] cellValues = new String[(cells = BlockParser.tokenize(rowText, true)).size()];

            for(int cell = 0; cell < cells.size(); ++cell) {
                cellValues[cell] = (String)cells.elementAt(cell);
            }

            parsed[row] = cellValues;

            for(int cell = 0; cell < parsed[row].length; ++cell) {
                // closingMark of '"' is 34, the quote itself, so only quoted cells lose their
                // outer characters; cells in other brackets keep them.
                if (BlockParser.closingMark(parsed[row][cell].charAt(0)) == '"') {
                    parsed[row][cell] = BlockParser.unquote(parsed[row][cell]);
                }
            }
        }

        this.setItems(parsed);
    }

    public final void setItems(String[][] items) {
        this.items = items;
        this.flags = new byte[this.items.length];
    }

    /**
     * Returns the index of the removed row, or -1 when no row has the key and the list is left as
     * it was. The flags array is not reallocated; kept entries are shifted down in place.
     */
    public int removeItem(String key) {
        String[][] remaining = new String[this.items.length - 1][2];
        int removed = -1;
        int count = 0;

        for(int i = 0; i < this.items.length; ++i) {
            if (!key.equals(this.getKey(i))) {
                if (count < remaining.length) {
                    remaining[count] = this.items[i];
                    // Each kept row takes its flag along.
                    this.flags[count] = this.flags[i];
                    ++count;
                }
            } else {
                removed = i;
                System.out.println(new StringBuffer().append("remove:").append(this.getValue(i)).toString());
            }
        }

        if (removed != -1) {
            this.items = remaining;
            // visibleCount is recomputed so it does not exceed the shorter list.
            this.layout();
        }

        return removed;
    }

    public final String getKey(int index) {
        return this.items[index][0];
    }

    // a value of the form "a|b" shows "a" while the item's flag is 0 and "b" otherwise
    public final String getValue(int index) {
        String value = this.items[index][1];
        int separator;
        if ((separator = value.indexOf("|")) != -1) {
            value = this.flags[index] == 0 ? value.substring(0, separator) : value.substring(separator + 1, value.length());
        }

        return value;
    }

    /**
     * With 10 rows and 4 visible, selecting 8 sets scrollOffset to 6 so that rows 6 to 9 fill the
     * view.
     */
    public void setSelected(int index) {
        this.selected = index;
        this.scrollOffset = this.selected;
        if (this.scrollOffset > this.items.length - this.visibleCount) {
            this.scrollOffset = this.items.length - this.visibleCount;
        }

    }

    public int getSelected() {
        return this.selected;
    }

    /**
     * Sets the first row with this key. The key must be present; otherwise found stays -1 and
     * writing flags[-1] throws.
     */
    public final void setFlag(String key, int value) {
        int found = -1;

        for(int i = 0; i < this.items.length; ++i) {
            if (this.getKey(i).equals(key)) {
                found = i;
                break;
            }
        }

        if (found == -1) {
            System.out.println(new StringBuffer().append("Error: ").append(key).append("cound not be found.").toString());
        }

        this.flags[found] = (byte)value;
    }

    protected final int getItemCount() {
        return this.items.length;
    }

    protected final int getItemWidth(int index) {
        return MenuPainter.getTitleMaxWidth();
    }

    protected final int getItemHeight() {
        return MenuPainter.getTitleHeight();
    }

    /**
     * Mask 1 lowers the index and mask 2 raises it. Passing either end wraps through setSelected,
     * which also re-clamps scrollOffset. Inside the list, scrollOffset moves by one when the
     * selection leaves the window. While keyLocked is true the keys are not cleared, so a held key
     * repeats on every call.
     */
    public String handleInput() {
        String event = null;
        if (Engine.isKeyHeld(1)) {
            --this.selected;
            if (this.selected < 0) {
                this.setSelected(this.items.length - 1);
            } else if (this.selected < this.scrollOffset) {
                --this.scrollOffset;
            }

            if (!this.keyLocked) {
                Engine.clearKeys();
            }
        } else if (Engine.isKeyHeld(2)) {
            ++this.selected;
            if (this.selected > this.items.length - 1) {
                this.setSelected(0);
            } else if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                ++this.scrollOffset;
            }

            if (!this.keyLocked) {
                Engine.clearKeys();
            }
        } else if (Engine.isActionPressed()) {
            Engine.clearKeys();
            // The event is the key string of the selected row, not its displayed value.
            event = this.getKey(this.selected);
            System.out.println(new StringBuffer().append("Event: ").append(event).toString());
        } else if (Engine.isKeyHeld(2048)) {
            event = "CANCEL";
            Engine.clearKeys();
        }

        return event;
    }

    protected final void drawItem(Graphics g, int index, int y) {
        // Each row is centred with the width MenuPainter gives for titles, and highlighted when it
        // is the selected one.
        MenuPainter.drawTitle(g, this.getValue(index), this.selected == index, this.getItemX(index), y);
    }
}
