import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Heads-up-display presentation class.
 *
 */

public final class Hud {
    
    /** Bar sprite. */
    private static Sprite sprite;
    
    /** Per-side flags selecting the second half of the frames. */
    private static int flagBits = 0;
    
    /** Frame indices of both sides. */
    private static int value0 = -1, value1 = -1;
    
    /** Indicates if hud is shown. */
    private static boolean shown = false;
    
    /**
     * Loads the resources this class needs.
     */
    public static void loadSprite(Image image) {
        
        // The image holds a strip of 8 frames.
        sprite = new Sprite(
            image, image.getWidth() / 8, image.getHeight());
    }
    
    /**
     * Indicates if the hud is shown.
     * 
     * @return true if active, false otherwise.
     */
    static boolean isShown() {
        return shown;
    }

    /**
     * Activates the hud.
     * 
     * @param show Target state.
     */
    static void setShown(boolean show) {
    	shown = show;
    }
    
    /**
     * Sets the frame shown on a side.
     * <p>
     * 0 ... left hand side, 1 ... right hand side
     * 
     * @param side Value to set.
     * @param frameOffset Frame offset.
     */
    static synchronized void setValue(int side, int frameOffset) {
        if(side == 0) {
            value0 = frameOffset;
        }
        
        else if(side == 1) {
            value1 = frameOffset;
        }
    }
    
    /**
     * Retrieves the frame shown on a side.
     * <p>
     * 0 ... left hand side, 1 ... right hand side
     * 
     * @param side Value to retrieve.
     * @return Frame offset.
     */
    private static synchronized int getValue(int side) {
        if(side == 0) {
            return value0;
        }
        
        else if(side == 1) {
            return value1;
        }
        
        return -1;
    }
    
    /**
     * Sets the flag of a side.
     * 
     * @param side Side identifier.
     * @param isSet Target state.
     */
    static synchronized void setFlag(int side, boolean isSet) {
        // Each side owns one bit; side 0 is bit 0 and side 1 is bit 1.
        if(isSet) flagBits |= (1 << side);
        else flagBits &= ~(1 << side);
    }
    
    /**
     * Retrieves the flag of a side.
     * 
     * @return Current state.
     */
    private static synchronized boolean isFlag(int side) {
        // Sides above 30 would reach the sign bit, where this test reports false.
        return (flagBits & (1 << side)) > 0;
    }
    
    /**
     * Renders an image frame.
     * 
     * @param g Graphics instance.
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param index Frame index.
     * @param isRightHandSide Indicates if the second half of the frames is used.
     */
    private static void drawFrame(Graphics g, int x, int y, 
    		int index, boolean isRightHandSide) {
        
        // -1 means the side shows nothing; this is also the value before any setValue call.
        if(index != -1) {
        	// Right-hand frames come from the second half of the strip; with 8 frames, index 2 on
        	// that side shows frame 6.
        	int offset = (isRightHandSide ? sprite.getRawFrameCount() / 2 : 0);
            sprite.setFrame(index + offset);
            sprite.setPosition(x, y);
            sprite.paint(g);
        }
    }
    
    /**
     * Draws the hud's backdrop.
     */
    static synchronized void drawBar(Graphics g) {
        final int screenW  = Screen.getScreenWidth(),
        screenH = Screen.getScreenHeight();
        
        g.setColor(0x2f6896);
        // The bar is 17 pixels tall, and the line drawn below is its top edge.
        g.fillRect(0, screenH - 17, screenW, 17);
        
        // Draw a simple separator line.
        g.setColor(0xdc7c00);
        g.drawLine(0, screenH - 16, screenW, screenH - 16);
        
        // Draw the image frames.
        int w = sprite.getWidth(), fixMargin = 16 - sprite.getHeight() >> 1;
        drawFrame(g, fixMargin, screenH - 16 + fixMargin, getValue(0), 
            isFlag(0));
        
        // The right frame mirrors the left margin from the right screen edge.
        drawFrame(g, screenW - w - fixMargin, screenH - 16 + fixMargin, 
            getValue(1), isFlag(1));
    }
}
