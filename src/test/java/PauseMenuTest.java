import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-race pause menu: Restart and Abort each ask first; No keeps the race, Yes acts. */
public class PauseMenuTest {
    @Test
    public void restartAndAbortAskFirst() {
        RaceTest.startQuickRace();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(7);

        Phone.choose(26);        // Restart
        Phone.waitForMenu(21);
        Phone.choose(0);         // No
        Phone.waitForMenu(7);
        // No returns to the pause menu with the race still running, so the mode is still 3, the
        // value quickRaceFromMainMenu waits for as the race.
        assertEquals(3, GameEngine.getMode());
        Phone.choose(26);
        Phone.waitForMenu(21);
        Phone.choose(1);         // Yes: a new race with the same cars
        Phone.waitFor("a new race", new Phone.Condition() {
            public boolean holds() {
                // The mode stays 3 across a restart, so the test waits for an empty menu stack and
                // under a second of scene time to know the new race has begun.
                return ActionTimeline.peekLast() == null && SceneManager.getElapsedMs() < 1000;
            }
        });
        assertEquals(3, GameEngine.getMode());
        assertEquals(6, SceneManager.getObjectCount());

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForMenu(7);
        Phone.choose(9);         // Abort
        Phone.waitForMenu(11);
        Phone.choose(0);         // No
        Phone.waitForMenu(7);
        Phone.choose(9);
        Phone.waitForMenu(11);
        Phone.choose(1);         // Yes: back to the main menu
        Phone.waitForMenu(1);
        // Yes on Abort must leave mode 3 once the main menu is up.
        assertTrue(GameEngine.getMode() != 3);
    }
}
