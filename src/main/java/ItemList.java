/*
 * Manages a vertical list of MenuItem objects and draws it as a filled, framed box with an
 * optional localized title. It moves keyboard focus between focusable items and animates the box's
 * size. The items Vector also serves as the lock for selection walks, size sums and painting.
 * Every focus change goes through setSelectedIndex, which blurs the old item before focusing the
 * new one. Keys go to the selected item first; codes 7 and 8 that it does not consume either move
 * focus or report event 1 or 2 to the owner listener along with this list's tag. animate grows
 * currentX/currentY toward the preferred size, and paint clips to that size, so the box appears to
 * grow from its anchor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList {
    /**
     * With align this places the box; it is set only through setAnchor, and an align of 0 means
     * the anchor is ignored and the box is centered on screen.
     */
    private int anchorX;
    private int anchorY;
    private int align;
    /**
     * Bit flags that enable key actions: 0x1 lets key 7 act and 0x2 lets key 8 notify the owner.
     * The starting value 2 enables only the key 8 action.
     */
    private int options;
    private int state;
    private int weight;
    /**
     * Receives handle(tag, event) from notifyOwner; when it is null, key events are dropped.
     */
    private IntEventListener owner;
    private final int tag;
    /**
     * Passed to Localizer.getString for display; null means the box has no title row and no label
     * area height.
     */
    private String label;
    private final Vector items;
    /**
     * -1 means no selection; otherwise an index into items whose MenuItem has had onFocus called.
     */
    private int selectedIndex;
    /**
     * Animated width and height, stepped by animate toward the preferred size; paint clips to this
     * rectangle.
     */
    private int currentX;
    private int currentY;
    private boolean drawBorder = true;
    private boolean visible;

    /**
     * selectedIndex starts at -1, so the first focusable item later added or inserted becomes
     * selected.
     */
    private ItemList(int tag, String label) {
        this.options = 2;
        this.state = 0;
        this.weight = 1;
        this.owner = null;
        this.visible = true;
        this.selectedIndex = -1;
        this.align = 0;
        this.tag = tag;
        this.label = label;
        this.items = new Vector();
        this.resetAnimation();
    }

    public ItemList(final IntEventListener owner, final int tag, final String s) {
        this(tag, s);
        this.owner = owner;
    }

    public final int getTag() {
        return this.tag;
    }

    private String getDisplayText() {
        return (this.label == null) ? null : Localizer.getString(this.label);
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    public final void addItem(final MenuItem menuItem) {
        this.items.addElement(menuItem);
        // Auto-selection happens only while nothing is selected, so adding more items never moves
        // existing focus.
        if (this.selectedIndex < 0 && menuItem.isFocusable()) {
            this.selectItem(menuItem);
        }
        this.onItemsChanged();
    }

    public final void insertItem(final int n, final MenuItem menuItem) {
        // Only the selection-is-empty case is handled here, as in addItem; an existing
        // selectedIndex is left unchanged.
        this.items.insertElementAt(menuItem, n);
        if (this.selectedIndex < 0 && menuItem.isFocusable()) {
            this.selectItem(menuItem);
        }
        this.onItemsChanged();
    }

    private void selectItem(final MenuItem menuItem) {
        this.setSelectedIndex(this.items.indexOf(menuItem));
    }

    // Walks the list (wrapping around) from the given index and selects the first other focusable item.
    private boolean findEnabled(final int n, final boolean b) {
        boolean b2 = false;
        synchronized (this.items) {
            final int size = this.items.size();
            if (size > 0) {
                // A negative start begins the walk at 0, and because 0 then differs from n, index
                // 0 itself is a candidate; reset relies on this to pick the first focusable item.
                final int index = (n < 0) ? 0 : n;
                int index2 = index;
                do {
                    // Example with 3 items, n = 2, forward: index 2 is skipped as the current one,
                    // then 0 and 1 are tried, and the loop stops on returning to 2, giving false
                    // if neither is focusable.
                    if (index2 != n && this.getItem(index2).isFocusable()) {
                        this.setSelectedIndex(index2);
                        b2 = true;
                        break;
                    }
                    if (b) {
                        if (++index2 >= size) {
                            index2 = 0;
                        }
                    }
                    else if (--index2 < 0) {
                        index2 = size - 1;
                    }
                } while (index2 != index);
            }
        }
        return b2;
    }

    /**
     * The old item gets onBlur before the new one gets onFocus, even if both indexes are the same.
     * -1 clears the selection, and an index at or past the size makes elementAt throw.
     */
    public final void setSelectedIndex(final int selectedIndex) {
        synchronized (this.items) {
            if (this.selectedIndex >= 0) {
                this.getSelectedItem().onBlur();
            }
            this.selectedIndex = selectedIndex;
            if (selectedIndex >= 0) {
                this.getSelectedItem().onFocus();
            }
        }
    }

    public final void selectNext() {
        // If no other focusable item exists and the current one has stopped being focusable, focus
        // is dropped instead of staying on it.
        if (!this.findEnabled((this.selectedIndex < 0) ? 0 : this.selectedIndex, true) && this.selectedIndex >= 0 && !this.getSelectedItem().isFocusable()) {
            this.setSelectedIndex(-1);
        }
    }

    public final void selectPrevious() {
        if (!this.findEnabled((this.selectedIndex < 0) ? 0 : this.selectedIndex, false) && this.selectedIndex >= 0 && !this.getSelectedItem().isFocusable()) {
            this.setSelectedIndex(-1);
        }
    }

    public final boolean trySelectItem(final MenuItem menuItem) {
        // Works only when nothing is selected, so it cannot steal focus from an already selected
        // item.
        if (this.selectedIndex < 0 && menuItem.isFocusable() && this.items.contains(menuItem)) {
            this.selectItem(menuItem);
            return true;
        }
        return false;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final MenuItem getItem(final int n) {
        // Indexes at or beyond the size give null, while a negative index throws from elementAt.
        return (n >= this.items.size()) ? null : ((MenuItem)this.items.elementAt(n));
    }

    public final MenuItem findItem(final int n) {
        synchronized (this.items) {
            // Returns the first item whose id matches, so a duplicate id later in the list is
            // never found.
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                final MenuItem item;
                if ((item = this.getItem(i)).getId() == n) {
                    return item;
                }
            }
        }
        return null;
    }

    public final int indexOfItem(final MenuItem menuItem) {
        return this.items.indexOf(menuItem);
    }

    private MenuItem getSelectedItem() {
        return (this.selectedIndex < 0) ? null : ((MenuItem)this.items.elementAt(this.selectedIndex));
    }

    public final void clearItems() {
        // The selection goes with the items, so the first focusable item added next is selected.
        this.setSelectedIndex(-1);
        this.items.removeAllElements();
        this.onItemsChanged();
    }

    public final void removeItem(final int index) {
        // A removed selection is cleared; a removal before it moves the index with its item.
        if (index == this.selectedIndex) {
            this.setSelectedIndex(-1);
        } else if (index < this.selectedIndex) {
            --this.selectedIndex;
        }
        this.items.removeElementAt(index);
        this.onItemsChanged();
    }

    public final void setAnchor(final int align, final int anchorX, final int anchorY) {
        this.align = align;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final boolean isPositioned() {
        return this.align != 0;
    }

    public final void enableOption(final int n) {
        this.options |= n;
    }

    public final void disableOption(final int n) {
        this.options &= ~n;
    }

    public final int getCurrentOptions() {
        final MenuItem selectedItem;
        int n;
        // A selected item with nonzero key options overrides the list's own options. For example,
        // an item returning 1 enables only the key 7 action, whatever options holds.
        if ((selectedItem = this.getSelectedItem()) != null && (n = selectedItem.getKeyOptions()) != 0) {
            return n;
        }
        return this.options;
    }

    public final void setState(final int n, final int n2) {
        // As in getState: 1 sets the state, 2 the weight.
        if (n == 1) {
            this.state = n2;
        }
        if (n == 2) {
            this.weight = n2;
        }
    }

    public final int getState(final int n) {
        if (n == 1) {
            return this.state;
        }
        if (n == 2) {
            return this.weight;
        }
        return -1;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    private int findSelectableIndex() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final MenuItem item;
                final int keyOptions;
                // Picks the first item that has key options but lacks bit 0x1; key 7 moves focus
                // to it instead of notifying the owner.
                if ((keyOptions = (item = this.getItem(i)).getKeyOptions()) != 0 && (keyOptions & 0x1) == 0x0) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected final void handleKey(final int n, final boolean b) {
        boolean handleKey = false;
        final MenuItem selectedItem;
        if ((selectedItem = this.getSelectedItem()) != null) {
            // The selected item gets first refusal, and list-level handling applies only when it
            // returns false and b is false.
            handleKey = selectedItem.handleKey(n, b);
        }
        final int currentOptions = this.getCurrentOptions();
        if (!handleKey && !b) {
            if (n == 7 && (currentOptions & 0x1) != 0x0) {
                final int selectableIndex;
                // When such an item exists, focus moves there and the owner hears nothing; only
                // when none exists is event 1 sent.
                if ((selectableIndex = this.findSelectableIndex()) >= 0) {
                    this.setSelectedIndex(selectableIndex);
                    return;
                }
                this.notifyOwner(1);
            }
            else if (n == 8 && (currentOptions & 0x2) != 0x0) {
                this.notifyOwner(2);
            }
        }
    }

    private void notifyOwner(final int n) {
        if (this.owner != null) {
            this.owner.handle(this.tag, n);
        }
    }

    /**
     * Each item is ticked with n before the box size is stepped, so items animate even after the
     * box has reached full size.
     */
    protected final void animate(final int n) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                this.getItem(i).tick(n);
            }
        }
        this.currentX = this.stepToward(n, this.currentX, this.getPreferredWidth());
        this.currentY = this.stepToward(n, this.currentY, this.getPreferredHeight());
    }

    private int stepToward(final int n, final int n2, final int n3) {
        int n4 = 0;
        final int n5;
        if ((n5 = n3 - n2) != 0) {
            // The step is the remaining gap times the current size times 10 over n, at least 5 in
            // magnitude and never past the target. For example, from 0 toward 40 the product is 0,
            // so the step is 5; from 5 toward 40 with n = 100 it is 35*5*10/100 = 17.
            if (Math.abs(n4 = n5 * n2 * 10 / n) < 5) {
                n4 = 5 * n5 / Math.abs(n5);
            }
            if (Math.abs(n4) > Math.abs(n5)) {
                n4 = n5;
            }
            // A repaint is requested only while the value is still off target, so the size
            // animation stops asking for frames once it settles.
            Screen.requestRepaint();
        }
        return n2 + n4;
    }

    private void resetAnimation() {
        this.currentY = 0;
        this.currentX = 0;
    }

    private int getMaxItemWidth() {
        int max = 0;
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                max = Math.max(max, this.getItem(i).getWidth());
            }
        }
        return max;
    }

    private int getTotalItemHeight() {
        int n = 0;
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                n += this.getItem(i).getHeight();
            }
        }
        return n;
    }

    protected final void onItemsChanged() {
        // Only the list on top of SceneStack restarts rendering; lists lower in the stack just
        // store the change.
        if (this.equals(SceneStack.top())) {
            Screen.startRenderLoop();
        }
    }

    protected final void reset() {
        // Starting from -1 selects the first focusable item from index 0 onward, and zeroing the
        // size makes the grow animation replay from nothing.
        this.findEnabled(-1, true);
        this.resetAnimation();
    }

    private int computeX(final int n) {
        int n2;
        if (this.isPositioned()) {
            // Bit 0x4 centers the box on anchorX, bit 0x1 uses anchorX as the left edge, and
            // otherwise anchorX is the right edge. For example, width 100 at anchor 120 gives 70,
            // 120 or 20.
            if ((this.align & 0x4) != 0x0) {
                n2 = this.anchorX - (n >> 1);
            }
            else if ((this.align & 0x1) != 0x0) {
                n2 = this.anchorX;
            }
            else {
                n2 = this.anchorX - n;
            }
        }
        else {
            // Subtraction binds before the shift: screen width 240 and box width 100 give (240 -
            // 100) >> 1 = 70.
            n2 = Screen.getScreenWidth() - n >> 1;
        }
        return n2;
    }

    private int computeY(final int n) {
        int n2;
        if (this.isPositioned()) {
            // Bit 0x20 centers on anchorY, bit 0x8 uses it as the top, and otherwise it is the
            // bottom edge.
            if ((this.align & 0x20) != 0x0) {
                n2 = this.anchorY - (n >> 1);
            }
            else if ((this.align & 0x8) != 0x0) {
                n2 = this.anchorY;
            }
            else {
                n2 = this.anchorY - n;
            }
        }
        else {
            int n3;
            final ItemList top;
            if ((top = SceneStack.top()) != null) {
                // The height used for centering is reduced by 33 instead of 16 when the top list
                // is hidden, ActionTimeline has a last entry and it is not paused. With no list on
                // the stack, the full screen height is used.
                n3 = (!top.visible && ActionTimeline.peekLast() != null && !ActionTimeline.isPaused()) ? (Screen.getScreenHeight() - 33) : (Screen.getScreenHeight() - 16);
            }
            else {
                n3 = Screen.getScreenHeight();
            }
            n2 = n3 - n >> 1;
        }
        return n2;
    }

    private int getLabelWidth() {
        if (this.label == null) {
            return 0;
        }
        return Screen.getFont(2).getStringWidth(this.getDisplayText());
    }

    private int getLabelHeight() {
        if (this.label == null) {
            return 0;
        }
        // The label height comes from font 2's getFirstCharOffset for the localized text, not from
        // a fixed line height.
        return Screen.getFont(2).getFirstCharOffset(this.getDisplayText());
    }

    private int getLabelAreaHeight() {
        // The title band is one and a half label heights, e.g. 12 gives 18.
        return this.getLabelHeight() * 3 / 2;
    }

    private int getPreferredWidth() {
        // The wider of the title and the widest item, plus 6 for the frame and side padding.
        return Math.max(this.getLabelWidth(), this.getMaxItemWidth()) + 4 + 2;
    }

    private int getPreferredHeight() {
        // Adds a 2-pixel gap above each item and below the last, plus 1. Three items of height 20
        // under an 18-pixel title band give 60 + 18 + 8 + 1 = 87.
        return this.getTotalItemHeight() + this.getLabelAreaHeight() + 2 * (this.items.size() + 1) + 1;
    }

    protected final void paint(final Graphics graphics) {
        synchronized (this.items) {
            final int preferredWidth = this.getPreferredWidth();
            final int preferredHeight = this.getPreferredHeight();
            int computeX = this.computeX(preferredWidth);
            int computeY = this.computeY(preferredHeight);
            final int currentX = this.currentX;
            final int currentY = this.currentY;
            // The clip rectangle is placed by the same anchor rules as the full box but at the
            // animated size, so a centered box grows from its middle.
            final int computeX2 = this.computeX(currentX);
            final int computeY2 = this.computeY(currentY);
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // clipRect intersects with the caller's clip, which is saved above and restored at the
            // end.
            graphics.clipRect(computeX2, computeY2, currentX, currentY);
            graphics.setColor(3106966);
            // The background and frame are always drawn at full size; only the clip shows the
            // growing part.
            graphics.fillRect(computeX, computeY, preferredWidth, preferredHeight);
            final int labelHeight = this.getLabelHeight();
            final int labelAreaHeight = this.getLabelAreaHeight();
            if (this.drawBorder) {
                graphics.setColor(14449664);
                for (int i = 0; i < 1; ++i) {
                    graphics.drawRect(computeX, computeY, preferredWidth - 1, preferredHeight - 1);
                }
                if (this.label != null) {
                    graphics.setColor(14449664);
                    graphics.fillRect(computeX + 1, computeY + 1, preferredWidth - 2, labelAreaHeight - 2);
                }
            }
            final String displayText = this.getDisplayText();
            final int labelWidth = this.getLabelWidth();
            if (displayText != null) {
                graphics.setColor(16777096);
                // The title is centered horizontally in the box and vertically in its band, and
                // item drawing then starts below the band.
                Screen.getFont(2).drawString(graphics, computeX + (preferredWidth - labelWidth >> 1), computeY + (labelAreaHeight - labelHeight >> 1), displayText);
                computeY += labelAreaHeight;
            }
            // Items start 3 pixels in from the left edge and 2 pixels below the title band or top
            // edge, matching the padding counted in the preferred size.
            computeX += 3;
            computeY += 2;
            final int translateX = graphics.getTranslateX();
            final int translateY = graphics.getTranslateY();
            graphics.translate(computeX, computeY);
            // Items are aligned within this shared width so they line up under the title.
            final int max = Math.max(labelWidth, this.getMaxItemWidth());
            for (int j = 0; j < this.items.size(); ++j) {
                final MenuItem item = this.getItem(j);
                int n = 0;
                final int w = item.getWidth();
                final int h = item.getHeight();
                final int n3;
                // Alignment 0 centers the item, 2 right-aligns it, and any other value leaves it
                // at the left.
                if ((n3 = item.getAlignment()) == 0) {
                    n = (max - w >> 1);
                }
                else if (n3 == 2) {
                    n = max - w;
                }
                graphics.translate(n, 0);
                final int clipX2 = graphics.getClipX();
                final int clipY2 = graphics.getClipY();
                final int clipWidth2 = graphics.getClipWidth();
                final int clipHeight2 = graphics.getClipHeight();
                // Each item is clipped to its own bounds and skipped when nothing of it lies
                // inside the animated clip.
                graphics.clipRect(0, 0, w, h);
                if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
                    item.paint(graphics);
                }
                graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
                // This undoes the alignment shift and moves down by the item height plus the
                // 2-pixel gap.
                graphics.translate(-n, h + 2);
            }
            // This undoes every translation made during the loop relative to the saved values,
            // whatever the item count.
            graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
