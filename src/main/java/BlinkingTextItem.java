/*
 * A menu row that shows a localized action label on the left and its bound key centred in a box on
 * the right, and lets the user rebind it. Key 4 on a focused row starts capture, in which a
 * blinking '?' replaces the key name. The next pressed key other than 7 or 8 is stored through
 * KeyBindings and ends capture, while releasing 8 cancels it. tick drives the blink, and the key
 * name's text and width are cached until the binding changes.
 */
import javax.microedition.lcdui.Graphics;

public final class BlinkingTextItem extends MenuItem {
    private int width;
    private int height;
    private int fontHeight;    
    private String textKey;
    private int textX;
    private int boxWidth;
    private boolean selected = false;
    
    private int cachedId = -1;
    private String cachedText;
    private int cachedTextWidth;
    
    private boolean active = false;
    private int blinkTicks = 0;

    /**
     * The label key comes from KeyBindings.nameOf(id), and the geometry is fixed: an 89 by 10
     * pixel row with a key box 42 pixels wide at x 44.
     */
    public BlinkingTextItem(int id, int labelKey, int unused, int unused2) {
        super(id);
        this.textKey = KeyBindings.nameOf(id);
        this.textX = 44;
        this.boxWidth = 42;
        this.width = 89;
        this.height = 10;
        MultiFont font = Screen.getFont(1); 
        this.fontHeight = font.getLineHeight();
        refreshCachedText(font);
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isFocusable() {
        return true;
    }

    protected final boolean handleKey(int key, boolean pressed) {
        boolean handled = false;
        if (this.active) {
            // waiting for the key that becomes the new binding
            if (key == 7) {
                // Key 7 is swallowed during capture, so it can never be bound here.
                handled = true;
            }
            else if (key == 8) {
                // Key 8 cancels capture on release; its press is only consumed, so it is not bound
                // either.
                if (!pressed) {
                    setActive(false);
                }
                handled = true;
            }
            else if (pressed) {
                // The cached name refreshes on the next paint, because keyAt then returns a
                // different code.
                KeyBindings.setKey(this.id, key);
                setActive(false);
                handled = true;
            }
        } 
        else if (pressed) {
            ItemList s;
            switch (key) {
                case 2:
                    s = SceneStack.findScreen(this);
                    s.selectPrevious();
                    handled = true;
                    break;
                case 3:
                    s = SceneStack.findScreen(this);
                    s.selectNext();
                    handled = true;
                    break;
                case 4:
                    setActive(true);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    private void setActive(boolean val) {
        // Resetting the counter makes the '?' appear at once on entering capture, since tick 0
        // falls in an on phase.
        this.blinkTicks = 0;
        if (this.active != val) {
            this.active = val;
            requestRepaint();
        }
    }

    protected final void tick(int dt) {
        if (active) {
            boolean wasBlink = isBlinkOn();
            this.blinkTicks += dt;          
            boolean isBlinkNow = isBlinkOn();
            
            // Repaints only on a phase change. For example, blinkTicks 290 plus dt 20 gives 310;
            // 310 / 300 is 1, which is odd, so the '?' turns off and one repaint is requested.
            if (wasBlink ^ isBlinkNow) {
            	requestRepaint();
            }
        }
    }

    private boolean isBlinkOn() {
        return selected && ((blinkTicks / 300) & 1) == 0;
    }

    public final void onFocus() {
        this.selected = true;
        requestRepaint();
    }

    public final void onBlur() {
        this.selected = false;
        setActive(false);
        requestRepaint();
    }

    private void refreshCachedText(MultiFont font) {    	 
    	 int newKey = KeyBindings.keyAt(this.id);
    	 if (cachedId == -1 || newKey != cachedId) {
    		 cachedId = newKey;
             this.cachedText = KeyBindings.describeKey(this.id);
             this.cachedTextWidth = font.getStringWidth(Localizer.getString(cachedText));
    	 }
    }

    protected final void paint(Graphics g) {
        // Centres text vertically; a 10 pixel row with an 8 pixel font gives y = 1.
        int y = (this.height - this.fontHeight) >> 1;
        
        if (this.selected) {
            g.setColor(0xDC7C00);
            g.drawRect(this.textX, y - 1, this.boxWidth, this.fontHeight + 1);
        }

        MultiFont font = Screen.getFont(1); 
        g.setColor(0xFFFFFF);
        font.drawString(g, 0, y, Localizer.getString(this.textKey));

        // The centre of the key box is 44 + (44 >> 1) = 66, and both the '?' and the key name are
        // centred on it.
        int inputX = this.textX + ((this.boxWidth + 2) >> 1);
        
        if (active) {
            if (isBlinkOn()) {
                g.setColor(0xFFFF80);
                int questionWidth = font.getCharWidth('?');
                font.drawString(g, inputX - (questionWidth >> 1), y, "?");
            }
        } 
        else {
        	// Refreshed only outside capture, so a new binding is measured the first time it is
        	// drawn.
        	refreshCachedText(font);        	
            g.setColor(0xFFFFFF);
            font.drawString(g, inputX - (this.cachedTextWidth >> 1), y, Localizer.getString(this.cachedText));
        }
    }
}
