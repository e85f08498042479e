import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font that reads from an image.
 */
public final class BitmapFont {
	/**
	 * Font bitmap image.
	 */
	private final Image sheet;

	/**
	 * Character width array, or null if the sheet entries are monospace.
	 */
	private final int[] widths;

	/**
	 * First character that is present.
	 */
	private final int firstChar;

	/**
	 * Last character that is present.
	 */
	private final int lastChar;

	/**
	 * Whether glyphs are recolored to the current color when it is not white.
	 */
	private final boolean tinted;

	/**
	 * The number of columns in the font bitmap.
	 */
	private int columns;

	/**
	 * Width of each sheet cell in pixels.
	 */
	private int cellWidth;

	/**
	 * Height of each sheet cell in pixels.
	 */
	private int cellHeight;

	/**
	 * Buffer of RGB values in the sheet cell.
	 * 
	 * <p>This buffer is used to draw using {@link Graphics#drawRGB}.</p>
	 */
	private int[] tintBuffer;

	/**
	 * Construct a bitmap font.
	 * 
	 * <p>The cell height is the image height divided by the number of rows,
	 * the cell width is the image width divided by the number of columns.
	 * If {@code widths} is null, every glyph has the cell width.</p>
	 * 
	 * @param sheet The bitmap image
	 * @param widths Variable character width array, or null for mono
	 * @param firstChar First character stored in the bitmap
	 * @param lastChar Last character stored in the bitmap
	 * @param rows The number of rows in the bitmap
	 * @param columns The number of columns in the bitmap
	 * @param tinted Whether glyphs are recolored
	 */
	public BitmapFont(Image sheet, int[] widths, int firstChar, int lastChar,
			int rows, int columns, boolean tinted) {
		this.sheet = sheet;
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		this.columns = columns;
		this.widths = widths;
		// Integer division drops any spare pixels; with 7 columns on a 100-pixel sheet each cell
		// is 14 wide.
		this.cellWidth = sheet.getWidth() / columns;
		this.cellHeight = sheet.getHeight() / rows;
		this.tinted = tinted;
		if (tinted) {
			// One cell worth of ints is enough, since a tinted draw never exceeds one glyph.
			tintBuffer = new int[cellWidth * cellHeight];
		}
	}

	/**
	 * Test if this character is present in the font.
	 * 
	 * @param c The character in question
	 * @return Whether this is true
	 */
	public final boolean contains(char c) {
		return c >= firstChar && c <= lastChar;
	}

	/**
	 * Get the character width in drawing pixels.
	 * 
	 * @param c The character
	 * @return Character width in pixels, or half the cell width for a
	 *   character that is not present
	 */
	public final int charWidth(char c) {
		// Missing characters take half the cell width so strings still advance; widths is indexed
		// from firstChar.
		return contains(c)
			? (widths != null
				? widths[c - firstChar]
				: cellWidth)
			: cellWidth >>> 1;
	}

	/**
	 * Get the character height, which is the same as the line height.
	 *
	 * @param c The character (not used)
	 * @return Character height yielded by the image divided by the rows
	 */
	public final int getCharHeight(char c) {
		return cellHeight;
	}

	/**
	 * Get the total line height for this font.
	 * 
	 * @return Total line height (character height)
	 */
	public final int getLineHeight() {
		return cellHeight;
	}

	/**
	 * Draw a character onto a graphics object.
	 * 
	 * <p>Nothing is drawn if the character is not present or lies outside
	 * the clip area.</p>
	 * 
	 * @param graphics The graphics context to draw to
	 * @param x The character x position
	 * @param y The character y position
	 * @param ch The character
	 */
	public final void drawChar(Graphics graphics, int x, int y, char ch) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int glyphWidth = charWidth(ch);
		int glyphHeight = cellHeight;
		// Skips glyphs wholly outside the clip, using the glyph's own width and height.
		if (contains(ch) && x < clipX + clipWidth && y < clipY + clipHeight
				&& x > clipX - glyphWidth && y > clipY - glyphHeight) {
			int index = ch - firstChar;
			int cellRow = index / columns;
			int cellColumn = index % columns;
			int color = graphics.getColor();
			// White (0xFFFFFF) draws straight from the sheet; any other color goes through the
			// pixel buffer.
			if (tinted && color != 16777215) {
				int translateX = graphics.getTranslateX();
				int translateY = graphics.getTranslateY();
				// drawRGB is placed in untranslated coordinates here, so the translation is undone
				// and restored before returning.
				graphics.translate(-translateX, -translateY);
				int drawX = translateX + x;
				int drawY = translateY + y;
				int drawWidth = glyphWidth;
				int drawHeight = glyphHeight;
				// A glyph crossing the left or top edge is cut; the source offset shifts by the
				// same amount so the visible part stays aligned.
				if (drawX < 0) {
					drawWidth += drawX;
					drawX = 0;
				}

				if (drawY < 0) {
					drawHeight += drawY;
					drawY = 0;
				}

				// The buffer stride is drawWidth, matching the image made below.
				sheet.getRGB(tintBuffer, 0, drawWidth, cellColumn * cellWidth + glyphWidth - drawWidth, cellRow * cellHeight + glyphHeight - drawHeight, drawWidth, drawHeight);
				// Opaque white pixels take the current color, all others become transparent
				int argb = color | 0xff000000;

				for (int pixel = 0; pixel < drawWidth * drawHeight; ++pixel) {
					// Only pixels that are exactly opaque white (-1) keep ink.
					tintBuffer[pixel] = tintBuffer[pixel] == -1 ? argb : 0;
				}

				// Drawn as an image: MicroEmulator's drawRGB ignores the clip and the alpha channel.
				graphics.drawImage(Image.createRGBImage(tintBuffer, drawWidth, drawHeight, true), drawX, drawY, 20);
				graphics.translate(translateX, translateY);
				return;
			}
			graphics.clipRect(x, y, glyphWidth, glyphHeight);
			// The whole sheet is drawn offset under a glyph-sized clip, which the next line
			// restores.
			graphics.drawImage(sheet, x - cellColumn * cellWidth, y - cellRow * cellHeight, 20);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
