/*
 * Holds a global stack of menus in a Vector whose last element is the top: the top menu gets keys
 * and is painted, while every menu animates. push adds a menu not already present, clears the
 * selection of the menu it covers and resets the new one. removeById drops the first menu with a
 * matching tag and resets the menu beneath if the top was removed. init must run first, since
 * push, clear and removeById lock the Vector without a null check. Each change ends by starting
 * the render loop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneStack {
    private static Vector screens;

    public static void init() {
        screens = new Vector();
    }

    public static int size() {
        int n = 0;
        if (screens != null) {
            synchronized (screens) {
                n = screens.size();
            }
        }
        return n;
    }

    public static ItemList top() {
        ItemList screen = null;
        if (screens != null) {
            synchronized (screens) {
                int n;
                // size() locks the same Vector again, which Java allows because monitors are
                // reentrant.
                if ((n = size()) > 0) {
                    screen = (ItemList) screens.elementAt(n - 1);
                }
            }
        }
        return screen;
    }

    public static void push(ItemList screen) {
        ItemList screen2;
        boolean added = false;
        synchronized (screens) {
            screen2 = top();
            // Pushing a menu already on the stack changes nothing, even if it sits below the top.
            if (!screens.contains(screen)) {
                screens.addElement(screen);
                added = true;
            }
        }
        // The menus are called outside the stack's lock (see findScreen).
        if (added) {
            if (screen2 != null) {
                screen2.setSelectedIndex(-1);
            }
            screen.reset();
        }
        Screen.startRenderLoop();
    }

    public static void clear() {
        Object[] all;
        synchronized (screens) {
            all = snapshot();
            screens.removeAllElements();
        }
        // Works on the copy taken before emptying and clears selections from top to bottom.
        for (int i = all.length - 1; i >= 0; --i) {
            ((ItemList) all[i]).setSelectedIndex(-1);
        }
        Screen.startRenderLoop();
    }

    public static void removeById(int n) {
        ItemList removed = null;
        ItemList next = null;
        synchronized (screens) {
            ItemList screen = top();
            int i = 0;
            while (i < size()) {
                ItemList screen2;
                // Because of the break, only the first menu with the tag is removed.
                if ((screen2 = (ItemList) screens.elementAt(i)).getTag() == n) {
                    screens.removeElementAt(i);
                    removed = screen2;
                    // Removing a menu below the top leaves the top's state alone; only removing
                    // the top resets the newly exposed menu.
                    if (screen == screen2) {
                        next = top();
                    }
                    break;
                }
                ++i;
            }
        }
        if (removed != null) {
            removed.setSelectedIndex(-1);
            if (next != null) {
                next.reset();
            }
        }
        Screen.startRenderLoop();
    }

    public static ItemList findScreen(final MenuItem item) {
        ItemList screen = null;
        Object[] all = snapshot();
        for (int size = all.length, i = 0; i < size; ++i) {
            // Searches from the bottom, so the lowest menu holding the item wins; the result is
            // null if no menu holds it.
            if ((screen = (ItemList) all[i]).indexOfItem(item) >= 0) {
                break;
            }
            screen = null;
        }
        return screen;
    }

    static void dispatchKey(int n, boolean b) {
        top().handleKey(n, b);
    }

    static void tickAll(int n) {
        Object[] all = snapshot();
        for (int i = 0; i < all.length; ++i) {
            ((ItemList) all[i]).animate(100);
        }
    }

    /**
     * The menus as they stand. Menus are called only outside the stack's lock: a menu paints and
     * changes its selection holding its items, and then reads the stack, so holding both the other
     * way round deadlocks.
     */
    private static Object[] snapshot() {
        synchronized (screens) {
            Object[] all = new Object[screens.size()];
            screens.copyInto(all);
            return all;
        }
    }

    static void paintTop(final Graphics graphics) {
        ItemList screen;
        if ((screen = top()) != null) {
            screen.paint(graphics);
        }
    }
}
