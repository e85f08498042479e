/*
 * Forwards the MIDP canvas callbacks to Screen: visibility changes, key presses and releases (with
 * a flag telling which), and painting, so Screen holds all display logic.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas
{
    protected final void hideNotify() {
        Screen.onHide();
    }
    
    protected final void showNotify() {
        Screen.onShow();
    }
    
    protected final void keyPressed(final int n) {
        Screen.onKey(n, true);
    }
    
    protected final void keyReleased(final int n) {
        Screen.onKey(n, false);
    }
    
    protected final void paint(final Graphics graphics) {
        Screen.paint(graphics);
    }
}
