/*
 * JUnit tests that start the game once to its main menu and then check that menu, an intro scene
 * waited on after its last frame, a restart of Screen's threads, and menus whose entries are
 * hidden or whose list is cleared or cut. Where a wait or a loop might never end, the code runs in
 * a thread under Phone.endsWithin, so a hang fails the test instead of stalling the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    @Test
    public void introAndSoundQuestionLeadToTheMainMenu() {
        ItemGroup menu = ActionTimeline.peekLast();
        // The main menu is group 1 with entry 2 selected, the entry RaceTest chooses first for a
        // quick race.
        assertEquals(1, menu.getId());
        // the title is read from the language file
        assertTrue(menu.getName().length() > 0 && !menu.getName().equals("UKEY"));
        assertEquals(2, menu.getSelectedId());
        // the turning arena behind the menu: the arena and one car
        assertTrue(SceneManager.getObjectCount() >= 2);
    }

    @Test
    public void waitingForAnIntroWhoseLastFrameIsAlreadyShownReturns() throws Exception {
        final SpinnerScene intro = new SpinnerScene(GameAssets.openResource("intro.dat"));
        intro.onEnter();
        // A thousand 100 ms ticks give 100 s of scene time, well past the intro's last frame,
        // before awaitSignal is called.
        for (int tick = 0; tick < 1000; tick++) {
            intro.tick(100);
        }
        Phone.endsWithin(3000, new Thread() {
            public void run() {
                intro.awaitSignal();
            }
        });
    }

    @Test
    public void theScreenStartsAgainAfterItsThreadsStopped() {
        GameEngine.pause();
        Screen.stopThreads();
        // The screen is started again on the same display at 128 by 160 while the game is paused,
        // and resumed only afterwards.
        Screen.start2(Display.getDisplay(GameEngine.midlet), 128, 160, -6, -7, -8);
        GameEngine.resume();
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the bar to settle on the next entry", new Phone.Condition() {
            public boolean holds() {
                // the game reads the bar under Screen's lock; taking it here keeps its lock order
                synchronized (Screen.class) {
                    return ActionTimeline.getTargetDelta() == 0;
                }
            }
        });
        // Moving back left restores the main menu's selection for the other tests, which share the
        // one start made in @BeforeClass.
        Phone.press(Phone.LEFT);
    }

    @Test
    public void aBarMenuWithNoEntryShownAndARefilledListKeepWorking() throws Exception {
        // Every entry is invisible, so key handling and painting have no entry to land on and must
        // still return.
        final ItemGroup hidden = new ItemGroup(null, 99, "_mainmenu");
        for (int id = 0; id < 2; id++) {
            MenuEntry entry = new MenuEntry(id, "_setup");
            entry.setVisible(false);
            hidden.addItem(entry);
        }
        ActionTimeline.add(hidden);
        try {
            Phone.endsWithin(3000, new Thread() {
                public void run() {
                    ActionTimeline.applyKey(1, true);
                    ActionTimeline.applyKey(0, true);
                    ActionTimeline.paint(Image.createImage(128, 160).getGraphics());
                }
            });
        } finally {
            // Removed in finally so this group does not stay in ActionTimeline over the main menu,
            // even when the thread times out.
            ActionTimeline.removeByKind(99);
        }
        ItemGroup empty = new ItemGroup(null, 98, "_mainmenu");
        // With no entries, moving either way leaves the selection at -1.
        empty.selectNext();
        empty.selectPrevious();
        assertEquals(-1, empty.getSelectedId());

        // a list cleared or cut below its selection selects among the items it has now
        ItemList list = new ItemList(null, 99, null);
        ListMenu first = new ListMenu(null, 1, 0, 2), second = new ListMenu(null, 2, 0, 2);
        first.addItem("A");
        second.addItem("B");
        list.addItem(first);
        list.addItem(second);
        // The selection moves to the second item, then the list is cleared and refilled with one
        // item, so the selection points past the end when the key is handled.
        list.selectNext();
        list.clearItems();
        list.addItem(first);
        list.handleKey(3, true);
        list.addItem(second);
        list.selectNext();
        // Removing the selected item cuts the list below the selection again; the test passes if
        // the key is still handled without an exception.
        list.removeItem(1);
        list.handleKey(3, true);
    }
}
