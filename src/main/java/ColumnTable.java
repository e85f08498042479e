/*
 * Draws one non-focusable row of text cells inside a menu, with one cell for each entry of the
 * width array. Setters change the colours and how many leading columns show. getWidth sums the
 * visible widths and caches the total until setVisibleColumns clears it. paint fills the
 * background, centres each non-null cell's localized text in its column, and then draws one-pixel
 * top and bottom lines over it. A negative colour turns off the background or either line.
 */
import javax.microedition.lcdui.Graphics;

public final class ColumnTable extends MenuItem
{
    private int rowHeight;
    private final int[] columnWidths;
    private final String[] cellTexts;
    private int backgroundColor;
    private int bottomLineColor;
    private int topLineColor;
    private int textColor;
    private int padding;
    private int cachedWidth;
    private int visibleColumns;
    
    /**
     * The width array is kept as given, each width gets a matching text slot, and all columns
     * start visible.
     */
    public ColumnTable(final int n, final int n2, final int[] array) {
        super(n);
        this.backgroundColor = -1;
        this.bottomLineColor = -1;
        this.topLineColor = -1;
        this.textColor = 16777215;
        this.padding = 0;
        this.rowHeight = 10;
        this.columnWidths = array;
        this.cellTexts = new String[array.length];
        this.setVisibleColumns(array.length);
    }
    
    public final void setVisibleColumns(int visibleColumns) {
        // The cache is cleared first so the next getWidth sums the new column count; out-of-range
        // counts are clamped to 0..widths.length.
        this.cachedWidth = -1;
        if (visibleColumns < 0) {
            visibleColumns = 0;
        }
        else if (visibleColumns > this.columnWidths.length) {
            visibleColumns = this.columnWidths.length;
        }
        this.visibleColumns = visibleColumns;
    }
    
    public final void setCellText(final int n, final String s) {
        // Cells past the visible count are kept but not painted; an index outside the width array
        // throws ArrayIndexOutOfBoundsException.
        this.cellTexts[n] = s;
    }
    
    public final void setTextColor(final int textColor) {
        this.textColor = textColor;
    }
    
    public final void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    public final void setBottomLineColor(final int bottomLineColor) {
        this.bottomLineColor = bottomLineColor;
    }
    
    public final void setTopLineColor(final int topLineColor) {
        this.topLineColor = topLineColor;
    }
    
    public final int getHeight() {
        return this.rowHeight;
    }
    
    public final int getWidth() {
        if (this.cachedWidth < 0) {
            int n = 0;
            for (int i = 0; i < this.visibleColumns; ++i) {
                n += this.columnWidths[i];
            }
            // Adds 3 to the sum, so widths {20, 30} give 53; in paint, cells start at x = 1.
            this.cachedWidth = n + 3;
        }
        return this.cachedWidth;
    }
    
    public final boolean isFocusable() {
        return false;
    }
    
    protected final void paint(final Graphics graphics) {
        final MultiFont font = Screen.getFont(1);
        final int n = this.getWidth();
        final int rowHeight = this.rowHeight;
        if (this.backgroundColor >= 0) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, n, rowHeight);
        }
        int n2 = 1;
        // Subtraction binds before the shift, so a row of 10 with a line height of 8 puts text at
        // y = 1.
        final int n3 = rowHeight - font.getLineHeight() >> 1;
        for (int i = 0; i < this.visibleColumns; ++i) {
            final String s;
            if ((s = this.cellTexts[i]) != null) {
                graphics.setColor(this.textColor);
                final String string = Localizer.getString(s);
                // Centres horizontally: a 30-wide column at x = 1 with 12-wide text draws at x =
                // 10, and text wider than its column starts left of it.
                font.drawString(graphics, n2 + (this.columnWidths[i] - font.getStringWidth(string) >> 1), n3, string);
            }
            n2 += this.columnWidths[i];
        }
        if (this.topLineColor >= 0) {
            graphics.setColor(this.topLineColor);
            graphics.fillRect(0, 0, n, 1);
        }
        if (this.bottomLineColor >= 0) {
            graphics.setColor(this.bottomLineColor);
            graphics.fillRect(0, rowHeight - 1, n, 1);
        }
    }
}
