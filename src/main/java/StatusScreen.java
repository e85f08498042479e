import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game status panel.
 *
 */

public final class StatusScreen extends BaseScreen {
	
	private final static StringBuffer textBuffer = new StringBuffer();
	
	/** Panel bar images. */
	static Image speedBar, damageBar, throttleBar, barBackground;
	
	/** Small time panel font. */
	static MultiFont panelFont, font;
	
	/** Bar offset. */
	private int offsetY;
	
	/** Panel state. */
	private volatile boolean visible;
    
	/**
	 * Initializes the panel, hidden above the screen.
	 * 
	 */
	public StatusScreen() {
		this.visible = false;
		// The panel starts fully above the screen.
		this.offsetY = -barBackground.getHeight();
	}
	
	protected final void onExit() {
	    
		// Stop the game.
		GameEngine.pause();
	}
	
	protected final void onEnter() {
	    
		// Start the game.
		GameEngine.resume();
	}
	
	protected final void tick(int ms) {
	    // A key press moves the panel one step only; visible decides the direction.
	    slideTo(100);
	}
	
	protected final synchronized void paint(Graphics g) {
	    
		// Paint GameEngine screen.
		SceneManager.render(g);
		
	    // Paint the base panel.
		g.drawImage(barBackground, 0, offsetY, Graphics.TOP | Graphics.LEFT);
		
		// Fill in HUD information.
		if(SceneManager.getNextIndex() > 0) {
			float throttle;
            int w;
			
            // A displayed damage of 0.8 fills all 34 pixels; values above that are capped.
            if ((w = (int)( 
	                34.0F * SceneManager.getCurrentRacer().getDisplayedDamage() / 0.8F)) > 0){ 
                                
			    // Cap it.
                if (w > 34) {
                    w = 34;
                }
                
	            final int screenX = g.getClipX();
	            final int screenY = g.getClipY();
	            final int screenW = g.getClipWidth();
	            final int screenH = g.getClipHeight();
	            
	            int y = offsetY + 20;
	            
	            // Draw up to 34 pixels.
	            g.clipRect(45, y, w, 9);
	            g.drawImage(damageBar, 45, y, Graphics.TOP | Graphics.LEFT);

	            // The previous clip is restored so later drawing is not cut off.
	            g.setClip(screenX, screenY, screenW, screenH);
			}
            
			// Draw speed bar on top half.
			if ((w = 
		                (int)( 
	                        63.0F * ((SceneManager.getCurrentRacer().getForwardSpeed() * 3.6F) / 120.0F)
		            ))  > 0) {
                
                // Cap it.
                if (w > 63) {
                    w = 63;
                }
                
                final int screenX = g.getClipX();
                final int screenY = g.getClipY();
                final int screenW = g.getClipWidth();
                final int screenH = g.getClipHeight();
                
                int y = offsetY + 7;
                
                // Draw up to 63 pixels.
                g.clipRect(45, y, w, 5);
                g.drawImage(speedBar, 45, y, Graphics.TOP | Graphics.LEFT);

                g.setClip(screenX, screenY, screenW, screenH);
			}
			
			
			// Positive throttle fills over 0..100, negative over 0..-35, using the same bar.
			if(( throttle = SceneManager.getCurrentRacer().getThrottle()) > 0.0F) {
                w = (int) (28.0F * throttle / 100.0F);
			} else {
			    w =  
	                (int)(
	                    -28.0F * throttle / 35.0F); 
			}
            
			if(w > 0) {
			    // Cap it.
				if(w > 28) {
					w = 28;
				}
				
	            final int screenX = g.getClipX();
	            final int screenY = g.getClipY();
	            final int screenW = g.getClipWidth();
	            final int screenH = g.getClipHeight();
	            
	            int y = offsetY + 2;
	            
	            // Draw up to 28 pixels, from the bottom up.
	            g.clipRect(26, y + 28 - w, 15, w);
	            g.drawImage(throttleBar, 26, y, Graphics.TOP | Graphics.LEFT);
	            
	            g.setClip(screenX, screenY, screenW, screenH);
			}
		}

		// Draw a position map.
		final int cursor = SceneManager.getCurrentIndex();
		// The map is 15 pixels wide; positions are scaled by the player's map size.
		final float scale = 15.0F / SceneManager.getArena().getRadius();
		
		for(int i = 0; i < SceneManager.getRacerCount(); i++) {
			final Vehicle player = SceneManager.getRacer(i);
			
			// Car position and heading on the map.
			int x = 16 + (int) (player.state[3] * scale);
			int y = 17 + offsetY + (int) (player.state[4] * scale);
            int dx = (int) (player.state[8] * 0.5F);
            int dy = (int) (player.state[9] * 0.5F);
            // Destroyed racers are shown as a black dot without a heading line.
            boolean pending = player.isDestroyed();
            boolean marked = (i == cursor);
			
			if(pending) {
				g.setColor(0x000000);
			} else{
				g.setColor(marked ? 0xff0000 : 0xffffff);
				g.drawLine(x, y, x + dx, y + dy);
			}
			
			g.fillRect(x - 1, y - 1, 2, 2);
		}
		
		// Format the elapsed time.
		MathUtil.appendTime(textBuffer, 0, SceneManager.getElapsedMs(),
		    ":;", false);
		
		// Draw current time text.
		panelFont.drawStringBuffer(g, 90, offsetY + 22, textBuffer);

		// Fill in hints.
		final int mode = GameEngine.getMode();
		ItemGroup ls = ActionTimeline.peekLast();
		ItemList menu = SceneStack.top();
		String s0, s1;
		
		// Only when no visible menu is on top.
		if(menu == null || !(menu.getVisible() == true)) {
			if(mode == 1 && 
			    ls != null && ls.getId() == 6){
				// Draw car information.
				if(isNearCenter()) {
					// Validate cursor position.
					if(GameState.isSelectable(GameEngine.carGroup)) {
					
						final Vehicle player = SceneManager.getRacer(0);
	
						s0 = "_power: " + 
		                    player.getPower() + " _hp";
						s1 = "_mass: " + 
					        player.getMass() + " _kg";
					
					}else{
						s1 = Localizer.getString("_na");
						s0 = Localizer.getString("_cc");
					}
	
					drawLabelPair(g, Localizer.formatKey(s1), 
					    Localizer.formatKey(s0));
				}
			}
			
			else if(mode == 0 && 
                ls != null && ls.getId() == 5){
				if(isNearCenter()){
				    // Check current submenu.
				    final int item = GameEngine.getCurrentMode();
				    
				    switch(item) {
				    
				    case 3:
				    	// Get the currently highlighted entry.
				    	s0 = GameState.statusSuffix(GameEngine.selectedArena);
				    	s1 = GameState.statusText(GameEngine.selectedArena);
				    	
				        drawLabelPair(g, Localizer.formatKey(s0), 
				            Localizer.formatKey(s1));
				        break;
				    
				    default:
				    	// Mode 0 draws nothing; other modes show the label only when advancing is
				    	// not possible.
				    	if(GameEngine.getCurrentMode() != 0
				    	    && !GameState.canAdvance(GameEngine.selectedArena)) {
					        drawLabelPair(g, Localizer.getString("_na"), 
					            Localizer.getString("_cc"));
				    	}
				    }
				}
			}
		}
	}
	
	/**
	 * Moves the status panel one step towards its target position.
	 * 
	 * @param duration Tween duration, in ms.
	 */
	private final synchronized void slideTo(int duration) {
		int top = (visible ? 0 : -barBackground.getHeight());
		// Target is the signed distance still to move.
		int target = top - offsetY;
		int yDelta = Math.abs(target);
		if(target == 0) {
			return;
		}
	    
		// Compute step: at least two pixels, never past the target.
		int dy = target * 50 / duration;
		if(Math.abs(dy) < 2) {
			// Small steps become two pixels in the direction of movement.
			dy = target / yDelta << 1;
		}
		// A step is never larger than the distance left, so the panel never overshoots.
		if(Math.abs(dy) > yDelta) {
			dy = target;
		}
		offsetY += dy;

		updateClip();
	}
	
	public final synchronized void updateClip() {
		// The game view starts 30 pixels below the panel top, but never above the screen.
		int y = 30 + offsetY;
		
		if(y < 0) y = 0;
		GameEngine.setViewport(0, y, Screen.getScreenWidth(), 
				Screen.getScreenHeight() - y);
		
	}
	
	/**
	 * Toggles panel state.
	 * 
	 * @param isVisible Indicates if OSD panel is shown.
	 */
	public final void setVisible(boolean isVisible) {
		visible = isVisible;
	}
	
	// Key handling.
	protected final void onKey(int keyCode, boolean pressed) {
		// Pressing key code 7 or 8 opens the pause menu, and nothing else handles that key.
		if(pressed && (keyCode == 7 || keyCode == 8)) {
			GameEngine.showPauseMenu();
			return;
		}
		
		int i = KeyBindings.indexOfKey(keyCode);
		
		if(i != -1) {
		    switch(i) {
		        // Bindings 0 to 4 each set one input bit, from 1 to 16.
		        case 0:
		            SceneManager.setPlayerInput(pressed, 1);
		            break;
		            
		        case 1:
		            SceneManager.setPlayerInput(pressed, 2);
		            break;
		        
		        case 2:
		            SceneManager.setPlayerInput(pressed, 4);
		            break;
		        
		        case 3:
		            SceneManager.setPlayerInput(pressed, 8);
		            break;
		        
		        case 4:
		            SceneManager.setPlayerInput(pressed, 16);
		            break;
		        
		        case 5:
		            if(pressed) SceneManager.cycleFocus();
                    break;
		    }
		}
	}
	
	/**
	 * Checks if the cursor is within the center box.
	 * 
	 * @return True if cursor is near center, false otherwise.
	 */
	private boolean isNearCenter() {
		// The shift binds tighter than the comparison, so the limit is a quarter of the screen
		// width.
		return ((Math.abs(ActionTimeline.getTargetDelta()) 
                < Screen.getScreenWidth() >> 2));
	}
	
	/**
	 * Draws a pair of localized status strings.
	 * 
	 * @param g Graphics instance.
	 * @param label0 Upper label.
	 * @param label1 Lower label.
	 */
	private void drawLabelPair(Graphics g, String label0, String label1) {
	    // Compute the box position.
        int dx = ActionTimeline.getTargetDelta(),
            maxScaleDx = (Screen.getScreenWidth() >> 2),
            fontHeight = font.getLineHeight(),
            textX = (Screen.getScreenWidth() >> 1) + dx,
            textY = Screen.getScreenHeight() - 33 - 3,
            w0 = font.getStringWidth(label1), 
            w1 = font.getStringWidth(label0), 
            
            paddingX = Math.max(w1, w0) + 6, 
            paddingY = (fontHeight << 1) + 6, 
            
            // Offset this a bit further down based on distance to center.
            boxY = textY + paddingY * Math.abs(dx) / maxScaleDx;
    
        // Draw a filled box with border.
        g.setColor(0x2f6896);
        g.fillRect(textX - (paddingX + 6 >> 1), boxY - 
            (fontHeight << 1) - 3, paddingX + 6, paddingY);
        
        g.setColor(0xdc7c00);
        // The border is inset one pixel and three pixels narrower than the fill.
        g.drawRect(textX - (paddingX + 6 >> 1) + 1, boxY - 
            (fontHeight << 1) - 3 + 1, paddingX + 6 - 3, paddingY);
        
        // Place the lower label.
        int lineY = boxY - fontHeight;

        g.setColor(0xffffff);
        font.drawString(g, textX - (w0 >> 1), lineY, label1);

        // Place the upper label.
        font.drawString(g, textX - (w1 >> 1), lineY - fontHeight, label0);
	}
}
