/*
 * A single-line text entry item with an optional label. It stores raw text and rebuilds a masked
 * copy on each paint, and scrolls horizontally so the caret stays within the visible width.
 * Characters arrive through a multi-tap helper via insertChar, which holds the latest character
 * open for replacement until it is committed. Focus enables the blinking caret, and tick drives
 * both the blink and the helper's hold timing.
 */
import javax.microedition.lcdui.Graphics;

public final class InputField extends MenuItem {
    private int flags;
    private int width;
    private int height;
    private int lineHeight;
    private int maxTextWidth;
    private boolean blinkEnabled = false;
    /**
     * Multi-tap helper that calls back into insertChar; editing moves flush it first so a pending
     * character is settled before the caret changes.
     */
    private MultiTapInput keyHandler = new MultiTapInput(this);
    /**
     * True while the character just before the caret can still be replaced by further taps; it
     * also hides the caret and exempts that character from masking.
     */
    private boolean overwritePending = false;
    private String label;
    private int labelWidth;
    private StringBuffer text = new StringBuffer();
    private StringBuffer maskedText = new StringBuffer();
    private int maxLength;
    private int caretIndex;
    private int caretX;
    private int caretY;
    /**
     * Static, so switching it changes key 0 from delete to move-left for every field at once.
     */
    private static boolean clearMode = false;
    /**
     * Index of the first masked character drawn; paint adjusts it so the caret stays visible.
     */
    private int scrollStart = 0;
    private int blinkTick = 0;

    public InputField(int n, String label, String text, int maxLength, int host, int padding, int flags) {
        super(n);
        this.maxLength = maxLength;
        this.width = host;
        this.height = 11;
        this.flags = flags;
        this.setLabel(label);
        this.setText(text);
        // Computed after setLabel because it needs labelWidth; the 3 pixels match the 2-pixel text
        // inset plus the frame border.
        this.maxTextWidth = host - this.labelWidth - 3;
        this.lineHeight = Screen.getFont(2).getLineHeight();
    }

    /**
     * Truncates to maxLength, e.g. "hello" with maxLength 4 becomes "hell", and puts the caret at
     * the end (index 4).
     */
    public final synchronized void setText(String text) {
        this.text.setLength(0);
        if (text != null) {
            this.text.append(text);
            if (text.length() > this.maxLength) this.text.setLength(this.maxLength);
        }
        this.setCaretIndex(this.text.length());
    }

    public final synchronized String getText() {
        return this.text.toString();
    }

    private synchronized void setLabel(String string) {
        this.label = string;
        if (this.label != null) {
            this.labelWidth = Screen.getFont(2).getStringWidth(Localizer.getString(this.label));
            return;
        }
        this.labelWidth = 0;
    }

    /**
     * Clamps to 0..length, so callers may pass -1 or length+1 freely. Resetting blinkTick makes
     * the caret reappear at once after every move.
     */
    private synchronized void setCaretIndex(int index) {
        if (index < 0) {
            this.caretIndex = 0;
        } else if (index > this.text.length()) {
            this.caretIndex = this.text.length();
        } else {
            this.caretIndex = index;
        }
        this.blinkTick = 0;
        this.requestRepaint();
    }

    static void setClearMode(boolean bl) {
        clearMode = bl;
    }

    // The low 16 bits of the flags select an input constraint; type 10 accepts
    // only non-empty text made of letters, digits and hyphens.
    private boolean isValidInput() {
        boolean bl = true;
        // Any constraint other than 0 or 10 counts as invalid. For type 10, "ab-3" is valid, while
        // "" and "a b" are not.
        int n = this.flags & 0xFFFF;
        if (n != 0) {
            if (n == 10) {
                StringBuffer stringBuffer = this.text;
                int n2 = stringBuffer.length();
                boolean bl2 = false;
                if (n2 != 0) {
                    bl2 = true;
                    int n3 = 0;
                    while (n3 < n2) {
                        char c = stringBuffer.charAt(n3);
                        if (c != '-' && (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
                            bl2 = false;
                            break;
                        }
                        ++n3;
                    }
                }
                if (bl2) {
                    return bl;
                }
            }
            bl = false;
        }
        return bl;
    }

    private boolean isCursorVisible() {
        // With blinkTick in the same units tick receives, the caret shows for 0..499, hides for
        // 500..999, and so on.
        if (this.blinkEnabled && !this.overwritePending && (this.blinkTick / 500 & 1) == 0) return true;
        return false;
    }

    private synchronized void moveLeft() {
        this.keyHandler.flush();
        this.setCaretIndex(this.caretIndex - 1);
    }

    private synchronized void moveRight() {
        this.keyHandler.flush();
        this.setCaretIndex(this.caretIndex + 1);
    }

    private synchronized void deleteBackward() {
        this.keyHandler.flush();
        int n = this.caretIndex - 1;
        // At caret 0 nothing is deleted, and the -1 passed on is clamped back to 0.
        if (this.text.length() > 0 && n >= 0) this.text.deleteCharAt(n);
        this.setCaretIndex(n);
    }

    public final boolean isFocusable() {
        if ((this.flags & 0x20000) == 0) return true;
        return false;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getKeyOptions() {
        int n;
        // Both soft keys (3) for valid input, only the right one (2) otherwise.
        if (this.isValidInput()) {
            n = 3;
            return n;
        }
        n = 2;
        return n;
    }

    private int getBaselineY() {
        // Subtraction binds tighter than the shift, so this centres a line vertically, e.g. (11 -
        // 9) >> 1 = 1.
        return this.height - this.lineHeight >> 1;
    }

    // Walks back from the given index until the visible width is filled and
    // makes the first fitting character the new scroll start.
    private int measureBackward(int n) {
        // Example with 5-pixel characters and maxTextWidth 12: widths sum 5, 10, then 15, which
        // overflows, so 10 is kept, scrollStart becomes n-1, and 10 is returned as the caret
        // offset. For n = -1 the loop never runs, so scrollStart becomes 0 and the result is 0.
        int n2 = 0;
        int n3 = n;
        while (n3 >= 0) {
            int n4 = Screen.getFont(2).getCharWidth(this.maskedText.charAt(n3));
            if ((n2 += n4) >= this.maxTextWidth) {
                n2 -= n4;
                break;
            }
            --n3;
        }
        this.scrollStart = n3 + 1;
        return n2;
    }

    protected final synchronized void paint(Graphics graphics) {
        int n = this.getBaselineY();
        graphics.setColor(14449664);
        graphics.drawRect(this.labelWidth, n - 1, this.width - this.labelWidth - 1, this.lineHeight + 1);
        // Flag 0x10000 masks the text, except for the character still being entered.
        int n2 = (this.flags & 0x10000) != 0 ? 1 : 0;
        int n3 = this.text.length();
        // maskedText is rebuilt here on every paint, and the scroll and draw steps below read it
        // rather than text.
        this.maskedText.setLength(n3);
        int n4 = 0;
        while (n4 < n3) {
            this.maskedText.setCharAt(n4, n2 != 0 && (!this.overwritePending || n4 != this.caretIndex - 1) ? '*' : this.text.charAt(n4));
            ++n4;
        }
        // n5 is the last character before the caret, and caretX is the pixel width from
        // scrollStart through n5.
        int n5 = this.caretIndex - 1;
        // Caret is left of the visible window, so scroll back. After onBlur sets the caret to 0,
        // this resets scrollStart to 0.
        if (this.caretIndex >= 0 && n5 < this.scrollStart) {
            this.caretX = this.measureBackward(n5);
        } else {
            MultiFont font = Screen.getFont(2);
            StringBuffer stringBuffer = this.maskedText;
            int n6 = this.scrollStart;
            int n7 = 0;
            int n8 = n5;
            int n9 = n6;
            while (n9 <= n8) {
                n7 += font.getCharWidth(stringBuffer.charAt(n9));
                ++n9;
            }
            this.caretX = n7;
        }
        // Caret has run past the right edge, so pick a new scrollStart that ends the window at the
        // caret.
        if (this.caretX >= this.maxTextWidth) {
            this.caretX = this.measureBackward(n5);
        }
        this.caretY = this.getBaselineY();
        graphics.setColor(16777215);
        if (this.label != null) {
            Screen.getFont(2).drawString(graphics, 0, n, Localizer.getString(this.label));
        }
        if (!this.isValidInput()) graphics.setColor(10526880);
        MultiFont font = Screen.getFont(2);
        int n10 = this.labelWidth + 2;
        StringBuffer stringBuffer = this.maskedText;
        int n11 = this.scrollStart;
        int n12 = n10;
        int n13 = n11;
        // Draws every character from scrollStart onward without clipping to maxTextWidth.
        while (n13 < stringBuffer.length()) {
            font.drawChar(graphics, n12, n, stringBuffer.charAt(n13));
            n12 += font.getCharWidth(stringBuffer.charAt(n13));
            ++n13;
        }
        if (this.isCursorVisible()) {
            graphics.setColor(16777215);
            int n14 = this.labelWidth + this.caretX + 2;
            graphics.drawLine(n14, this.caretY, n14, this.caretY + this.lineHeight - 1);
        }
    }

    protected final boolean handleKey(int n, boolean bl) {
        boolean bl2;
        boolean bl3 = false;
        // Navigation keys act only when bl is true. Printable keys go to the multi-tap helper for
        // either value of bl.
        if (bl) {
            switch (n) {
                case 1: {
                    this.moveRight();
                    bl2 = true;
                    break;
                }
                case 0: {
                    if (clearMode) {
                        this.moveLeft();
                    } else {
                        this.deleteBackward();
                    }
                    bl2 = true;
                    break;
                }
                case 6: 
                case 4: {
                    this.deleteBackward();
                    bl2 = true;
                    break;
                }
                case 2: {
                    // Keys 2 and 3 move the selection in the enclosing list instead of moving
                    // within the text.
                    ItemList screen = SceneStack.findScreen(this);
                    screen.selectPrevious();
                    bl2 = true;
                    break;
                }
                case 3: {
                    ItemList screen = SceneStack.findScreen(this);
                    screen.selectNext();
                    bl2 = true;
                    break;
                }
                default: {
                    bl2 = bl3;
                    break;
                }
            }
        } else {
            bl2 = bl3;
        }
        // Reached for unhandled codes and for every call with bl false.
        if (!bl2 && MultiTapInput.isPrintable(n)) {
            this.keyHandler.press(n, bl);
            bl2 = true;
        }
        return bl2;
    }

    public final void onFocus() {
        this.blinkEnabled = true;
        this.setCaretIndex(this.text.length());
    }

    public final void onBlur() {
        this.blinkEnabled = false;
        this.keyHandler.flush();
        // Leaving the caret at 0 makes the next paint scroll the field back to its start.
        this.setCaretIndex(0);
    }

    protected final void tick(int n) {
        // Elapsed time also feeds the helper, presumably so held keys can be timed; its exact use
        // is not shown here.
        this.keyHandler.accumulateHold(n);
        boolean bl = this.isCursorVisible();
        this.blinkTick += n;
        // Repaints only when the blink state actually flips, not on every tick.
        if (bl ^ this.isCursorVisible()) this.requestRepaint();
    }

    public final synchronized void insertChar(int n, boolean bl) {
        // Replaces the character just inserted in place. When bl is true the character is
        // committed and the next one starts a new position.
        if (this.overwritePending) {
            this.text.setCharAt(this.caretIndex - 1, (char)n);
            this.overwritePending = !bl;
            this.requestRepaint();
            return;
        }
        // A new character goes in at the caret and stays open for replacement. When the field is
        // full, the helper is reset and the key is dropped.
        if (this.text.length() < this.maxLength) {
            this.text.insert(this.caretIndex, (char)n);
            this.setCaretIndex(1 + this.caretIndex);
            this.overwritePending = true;
            return;
        }
        this.keyHandler.reset();
    }
}
