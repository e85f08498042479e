/*
 * A titled, bordered list of strings that shows visibleRows rows at a time, with one selected row
 * and a scroll offset that keeps it in view. Changes and painting lock the item vector so they do
 * not interleave. An empty list can't take focus, so when the last item goes while focused, the
 * parent screen moves on. Keys 2 and 3 past either end hand focus to the neighbouring item, and
 * key 4 passes the selected row to RaceMenus.swapPeerEntry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Single-select vertical menu list. */
public final class ListMenu extends MenuItem {
    private MultiFont font;
    private String title = "LABEL";
    private int width;
    private int height;
    private int visibleRows;
    private Vector items = new Vector();
    private boolean focused = false;
    private int selectedIndex = -1;
    private int scrollOffset = 0;

    public ListMenu(String titleKey, int id, int unused_param, int rows) {
        super(id);
        this.title = titleKey;
        this.width = 72;
        this.visibleRows = rows;
        this.font = Screen.getFont(2);
        // The title row and a one pixel gap come first, then the box, which drawRect makes
        // visibleRows * lineHeight + 2 pixels tall. For example, 4 rows of an 8 pixel font give
        // 43.
        this.height = ((rows + 1) * this.font.getLineHeight()) + 2 + 1;
    }

    public final int size() {
        return this.items.size();
    }

    public final void addItem(String item) {
        synchronized (this.items) {
            this.items.addElement(item);
            // While unfocused, the parent is first asked to select this list; with no parent, or
            // if it declines, the view scrolls to the new last row. While focused only a repaint
            // is needed, since the selection stays put.
            if (!this.focused) {
                ItemList parent = SceneStack.findScreen(this);
                if (parent == null || !parent.trySelectItem(this)) {
                    ensureVisible(this.items.size() - 1);
                }
            } else {
                requestRepaint();
            }
        }
    }

    public final void removeItem(int index) {
        synchronized (this.items) {
            this.items.removeElementAt(index);
            // An empty list is not focusable, so a focused one hands focus to the next item.
            if (this.items.isEmpty()) {
                if (this.focused) {
                    ItemList parent = SceneStack.findScreen(this);
                    if (parent != null) {
                        parent.selectNext();
                    }
                }
            } else {
                // Clamps a selection left past the end; removing the last of 5 rows while row 4 is
                // selected moves it to row 3.
                if (this.selectedIndex >= this.items.size()) {
                    setSelected(this.items.size() - 1);
                }
                requestRepaint();
            }
        }
    }

    public final void clear() {
        synchronized (this.items) {
            // Clearing an empty list does nothing, not even a repaint.
            if (!this.items.isEmpty()) {
                this.items.removeAllElements();
                // The next focus selects row 0 of the new items.
                this.selectedIndex = -1;
                if (this.focused) {
                    ItemList parent = SceneStack.findScreen(this);
                    if (parent != null) {
                        parent.selectNext();
                    }
                } else {
                    requestRepaint();
                }
            }
        }
    }

    private void setSelected(int index) {
        this.selectedIndex = index;
        ensureVisible(index);
    }

    private void ensureVisible(int index) {
        // Scrolls by the least amount that brings index into view. With 4 visible rows and offset
        // 0, index 5 sets the offset to 2, so rows 2 to 5 show.
        if (index < this.scrollOffset) {
            this.scrollOffset = index;
        } else if (index >= this.scrollOffset + this.visibleRows) {
            this.scrollOffset = (index - this.visibleRows) + 1;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        requestRepaint();
    }

    public final String getItem(int index) {
        return (String) this.items.elementAt(index);
    }

    public final void copyItems(String[] out) {
        this.items.copyInto(out);
    }

    protected final boolean handleKey(int key, boolean repeat) {
        ItemList parent;
        // Only calls with the second argument true act; every other call reports the key as
        // unhandled.
        if (repeat) {
            switch (key) {
                case 2:
                    // At the first row, up moves focus to the previous item instead of wrapping;
                    // down at the last row does the same toward the next item.
                    if (this.selectedIndex > 0) {
                        setSelected(this.selectedIndex - 1);
                    } else {
                        parent = SceneStack.findScreen(this);
                        if (parent != null) {
                            parent.selectPrevious();
                        }
                    }
                    return true;
                case 3:
                    if (this.selectedIndex < this.items.size() - 1) {
                        setSelected(this.selectedIndex + 1);
                    } else {
                        parent = SceneStack.findScreen(this);
                        if (parent != null) {
                            parent.selectNext();
                        }
                    }
                    return true;
                case 4:
                    RaceMenus.swapPeerEntry(this.id, this.selectedIndex);
                    return true;
            }
        }
        return false;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isFocusable() {
        return !this.items.isEmpty();
    }

    public final int getKeyOptions() {
        return super.getKeyOptions();
    }

    public final void onFocus() {
        this.focused = true;
        // The first focus, or the first after clear, selects row 0; later focuses keep the old row
        // and scroll it into view.
        if (this.selectedIndex < 0) {
            setSelected(0);
        } else {
            ensureVisible(this.selectedIndex);
        }
    }

    public final void onBlur() {
        this.focused = false;
    }

    protected final void paint(Graphics g) {
        int elemW;
        int y = 0;
        int rowHeight = this.font.getLineHeight();
        synchronized (this.items) {
            if (this.title != null) {
                String localized = Localizer.getString(this.title);
                int titleWidth = this.font.getStringWidth(localized);
                int titleX = 1 + ((this.width - titleWidth) >> 1);
                g.setColor(this.focused ? 16777088 : 10526880);
                this.font.drawString(g, titleX, 0, localized);
                y = 0 + rowHeight + 1;
            }
            g.setColor(14449664);
            g.drawRect(0, y, this.width - 1, (this.visibleRows * rowHeight) + 1);
            int dataY = y + 1;
            int i = this.scrollOffset;
            // Only the visible slice is drawn, bounded by the item count.
            int max = Math.min(this.scrollOffset + this.visibleRows, this.items.size());
            while (i < max) {
                if (this.focused && i == this.selectedIndex) {
                    g.setColor(14449664);
                    g.fillRect(1, dataY, this.width, rowHeight);
                }
                g.setColor(16777215);
                String item = getItem(i);
                // only the text before '@' is shown; a leading '@' shows as "???"
                int atSymbolPos = item.indexOf(64);
                if (atSymbolPos == 0) {
                    elemW = this.font.getCharWidth('?') * 3;
                    this.font.drawString(g, 1, dataY, "???");
                } else {
                    // Without '@' the whole string is shown, so the width sums every character.
                    if (atSymbolPos < 0) {
                        atSymbolPos = item.length();
                    }
                    int endIdx = atSymbolPos - 1;
                    int sum = 0;
                    for (int k = 0; k <= endIdx; k++) {
                        sum += this.font.getCharWidth(item.charAt(k));
                    }
                    elemW = sum;
                }
                // Centres the shown text. "Bob@12" in 6 pixel characters has width 18, so startX
                // is 1 + (72 - 18) / 2 = 28. For a leading '@' the loop below draws nothing, and
                // "???" stays at x 1.
                int startX = 1 + ((this.width - elemW) >> 1);
                int endIdx2 = atSymbolPos - 1;
                int currentX = startX;
                for (int k3 = 0; k3 <= endIdx2; k3++) {
                    char current = item.charAt(k3);
                    this.font.drawChar(g, currentX, dataY, current);
                    currentX += this.font.getCharWidth(current);
                }
                dataY += rowHeight;
                i++;
            }
        }
    }
}
