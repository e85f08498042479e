import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts Application in MicroEmulator without a window and presses the phone's keys. */
final class Phone {
    /**
     * Special keys are negative codes; digit keys are pressed as their character codes, as
     * SetupTest does with '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and answers the sound question with Yes, so the main menu is up. */
    static void startToMainMenu() {
        // Loading Application with the system class loader lets the MIDlet and these tests share
        // the game's classes, so the static state the tests read is the one the game runs on.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "Application"});
        waitForMenu(0);
        press(FIRE);
        waitForMenu(1);
    }

    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Each press and each release is followed by 120 ms so the game's thread has time to
        // handle the event before the next one.
        pause(120);
        display.keyReleased(keyCode);
        pause(120);
    }

    /** Moves the top bottom-bar menu to the entry with the given id and chooses it. */
    static void choose(int entryId) {
        ItemGroup group = ActionTimeline.peekLast();
        // There is at most one press per entry, so an id that is not in the menu ends in the error
        // below rather than an endless loop.
        for (int i = 0; i < group.getItemCount() && group.getSelectedId() != entryId; i++) {
            press(RIGHT);
        }
        if (group.getSelectedId() != entryId) {
            throw new AssertionError("no entry " + entryId + " in menu " + group.getId());
        }
        press(FIRE);
    }

    static void waitForMenu(final int groupId) {
        waitFor("menu " + groupId, new Condition() {
            public boolean holds() {
                ItemGroup top = ActionTimeline.peekLast();
                return top != null && top.getId() == groupId;
            }
        });
    }

    /** Waits for the screen stack's top to have the tag, or for an empty stack with a negative tag. */
    static void waitForScreen(final int tag) {
        Phone.waitFor("screen " + tag, new Phone.Condition() {
            public boolean holds() {
                // A negative tag waits for an empty stack, as SetupTest does after leaving
                // Controls.
                ItemList top = SceneStack.top();
                return tag < 0 ? top == null : top != null && top.getTag() == tag;
            }
        });
    }

    /** Waits for the MIDlet to end (MicroEmulator goes back to its launcher). */
    static void waitForMidletEnd() {
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Application);
            }
        });
    }

    /** Starts the thread and fails unless it has ended within the time. */
    static void endsWithin(long ms, Thread thread) throws InterruptedException {
        thread.start();
        // A thread still alive after the timeout is left running; only the assertion reports it.
        thread.join(ms);
        if (thread.isAlive()) {
            throw new AssertionError("still running after " + ms + " ms: " + thread);
        }
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 30000, condition);
    }

    static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        // A condition that already holds returns at once, even when ms is 0; the condition is only
        // checked again every 50 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so callers need no throws clause and
            // the test fails with it.
            throw new RuntimeException(e);
        }
    }
}
