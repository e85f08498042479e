/*
 * Base of each element on a menu screen. Subclasses supply size, focusability and painting, and
 * may override the focus, key and tick hooks; requestRepaint reaches the owning screen through
 * SceneStack.
 */
import javax.microedition.lcdui.Graphics;

/** Abstract base for menu elements. */
public abstract class MenuItem {
    protected final int id;
    private int alignment = 1;

    public MenuItem(int id) {
        this.id = id;
        this.alignment = 1;
    }

    /**
     * Sets alignment to 0 whatever code is passed; the default is 1.
     */
    public final void center(int code) {
        this.alignment = 0;
    }

    public final int getId() {
        return id;
    }

    public final int getAlignment() {
        return alignment;
    }

    public abstract boolean isFocusable();

    public void onFocus() {
    }

    public void onBlur() {
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public int getKeyOptions() {
        return 0;
    }

    protected boolean handleKey(int key, boolean fromRepeat) {
        return false;
    }

    protected void tick(int dt) {
    }

    protected abstract void paint(Graphics g);

    protected final void requestRepaint() {
        ItemList screen = SceneStack.findScreen(this);
        // An item not on any screen has nothing to notify, so the request is dropped.
        if (screen != null) {
            screen.onItemsChanged();
        }
    }
}
