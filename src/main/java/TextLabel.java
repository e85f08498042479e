/*
 * Draws a single line of text that can't take focus, in one screen font, and can blink. setText
 * and setFontStyle localize the text and cache its pixel width, and paint draws that cached string
 * centered vertically within the fixed height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static label control.
 */

public final class TextLabel extends MenuItem {
	private String text;
	private int height;
	private int textWidth, paddedTextWidth, fontHeight, fontId;
	private String lastText = null;
	
	// Blinking.
	private boolean blinking = false;
	private int blinkTick = 0;
	private int color = 0xffffff;
	
	public TextLabel(int textId, String text, int height) {
		this(textId, text, height, 2);
	}
	
	public TextLabel(int Id, String text, int height, int fontId){
		super(Id);
		this.height = height;
		this.fontId = fontId;
		setText(text);
	}
	
	public final void setColor(int rgb) {
		this.color = rgb;
		if(isBlinkOn()) requestRepaint();
	}
	
	public final void setBlinking(boolean blink) {
		this.blinking = blink;
	}
	
	public final void setFontStyle(int style){
		this.fontId = 1;
		refresh(true);
		
		if(isBlinkOn()) requestRepaint();
	}
	
	public final void setText(String s) {
		this.text = s;
		refresh(true);
		
		if(isBlinkOn()) requestRepaint();
	}
	
	private void refresh(boolean refresh) {
		if(text == null || text.length() <= 0) {
			// A cleared text draws nothing.
			textWidth = 0;
			lastText = null;
		}
		else{
			// Get localized string.
			String s = Localizer.formatKey(text);
			
			// With refresh false, the width is measured again only when formatKey returns a
			// different String object, because != compares references.
			if(refresh || s != lastText){
				// Textual representation has changed. Update width.
				textWidth = Screen.getFont(fontId).getStringWidth(s);
				lastText = s;
			}
		}
		
		// The reported width gets 3 pixels of padding.
		paddedTextWidth = textWidth + 3;
		fontHeight = Screen.getFont(fontId).getLineHeight();
	}
	
	public final int getHeight() {
		refresh(false);
		return height;
	}
	
	public final int getWidth() {
		refresh(false);
		return paddedTextWidth;
	}

	public final boolean isFocusable() {
		return false;
	}
	
	protected final void tick(int dt) {
		if(blinking) {
			boolean state = isBlinkOn();
			blinkTick += dt;
			// XOR of the phase before and after the tick requests a repaint only when a 300 ms
			// boundary is crossed.
			if(state ^ isBlinkOn())
				requestRepaint();
		}
	}
	
	private boolean isBlinkOn() {
		// While blinking, the text shows when blinkTick is 0 to 299, hides from 300 to 599, and
		// shows again from 600.
		return !((blinking  &&  (blinkTick / 300 & 1) != 0));
	}
	
	protected final void paint(Graphics g) {
		if(lastText != null  &&  isBlinkOn()){
			g.setColor(color);
		
			// For example, height 20 and fontHeight 12 give y 4.
			Screen.getFont(fontId).drawString(
	        g, 1, (height - fontHeight) >> 1, lastText);
		}
	}
}
