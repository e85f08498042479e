import javax.microedition.lcdui.Graphics;

/**
 * Simple font abstraction.
 *
 */

public final class MultiFont {
	/** Glyph sets. */
	private BitmapFont[] glyphSets = new BitmapFont[MAX_FONTSETS];
	
	private int setCount = 0;
	
	/** Glyph set used for the last drawn character. */
	private BitmapFont current = null;
	
	/**
	 * Creates a new font instance.
	 */
	public MultiFont() {}
	
	/**
	 * Adds a glyph set to the queue.
	 * 
	 * @param set GlyphSet to add.
	 */
	public final void addGlyphSet(final BitmapFont set) {
		if(this.setCount < MAX_FONTSETS) {
			// Sets beyond the third are silently dropped.
			this.glyphSets[this.setCount++] = set;
			// The current set always goes back to the first one.
			this.current = this.glyphSets[0];
		}
	}
	
	/**
	 * Retrieves a single character's width.
	 * 
	 * @param ch Character index.
	 * @return Width, in pixels.
	 */
	public final int getCharWidth(char ch) {
		return this.glyphSets[findSetIndex(ch)].charWidth(ch);
	}

	/**
	 * Retrieves the line height of the first glyph set. 
	 * 
	 * @return Height, in pixels.
	 */
	public final int getLineHeight() {
		// Only the first set's height is used, even for characters drawn from other sets.
		return this.glyphSets[0].getLineHeight();
	}

	/**
	 * Retrieves the text dimensions, in order to reserve a valid space to draw 
	 * the text.
	 * 
	 * @param text Text to measure.
	 * 
	 * @return Width, in pixels.
	 */
	public final int getStringWidth(String text) {
		// Widths are summed per character, each taken from whichever set contains it.
		int width = 0, k = 0, n = text.length();
		
		while(n-- > 0) {
			width += getCharWidth(text.charAt(k++));
		}
		
		return width;
	}

	/**
	 * Retrieves the first characters height.
	 * 
	 * @param text Target string.
	 * @return Height.
	 */
	public final int getFirstCharOffset(String text) {
		char c = text.charAt(0);
		return glyphSets[findSetIndex(c)].getCharHeight(c);
	}
	
	/**
	 * Selects the bitmap font to use for a single character.
	 * 
	 * @param ch Character to lookup.
	 * @return Index to use.
	 */
	private int findSetIndex(char ch) {
		for(int i = 0; i < this.setCount; ++i) {
			// The first matching set wins, so the order of addition decides overlaps.
			if (this.glyphSets[i].contains(ch)) {
				return i;
			}
		}
		
		// Not found. Return default font.
		return 0;
	}

	/**
	 * Draws a single character at given position.
	 * 
	 * @param graphics GraphicsDevice instance.
	 * @param x Horizontal position of the text.
	 * @param y Vertical position of the text.
	 * @param ch Character to draw.
	 */
	public final void drawChar(Graphics graphics, int x, int y, char ch) {
		// The set is the one getCharWidth measures with: the first that contains the character.
		this.current = this.glyphSets[findSetIndex(ch)];
		
		this.current.drawChar(graphics, x, y, ch);
	}
	
	/**
	 * Draws a string at given position.
	 * 
	 * @param graphics Graphics instance.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param text Text to draw.
	 */
	public final void drawString(Graphics graphics, int x, int y, String text) {
		int k = 0, n = text.length();
		
		// Iterate over all characters to draw.
		while(k < n) {
			drawChar(graphics, x, y, text.charAt(k));
			
			// Advance horizontal cursor position.
			x += getCharWidth(text.charAt(k));
			
			// Next character.
			k++;
		}
	}
	
	/**
	 * Draws a string buffer at given position.
	 * 
	 * @param graphics Graphics instance.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param text Text to draw.
	 */
	public final void drawStringBuffer(Graphics graphics, int x, int y, 
		StringBuffer text) {
		
		int k = 0, n = text.length();
		
		// Iterate over all characters to draw.
		while(k < n) {
			drawChar(graphics, x, y, text.charAt(k));
			
			// Advance horizontal cursor position.
			x += getCharWidth(text.charAt(k));
			
			// Next character.
			k++;
		}
	}
	
	/** Maximum font count. */
	private static final int MAX_FONTSETS = 3;
}
