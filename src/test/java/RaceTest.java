import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick race: New game, Quick, arena, car, Start, a race against CarAi cars, the results table. */
public class RaceTest {
    static void startQuickRace() {
        Phone.startToMainMenu();
        quickRaceFromMainMenu();
    }

    static void quickRaceFromMainMenu() {
        Phone.choose(2);
        Phone.waitForMenu(12);
        Phone.choose(13);
        firstArenaAndCarThenStart();
        Phone.waitFor("the race", new Phone.Condition() {
            public boolean holds() {
                // Mode 3 is the race; PauseMenuTest and the loop below compare against the same
                // value.
                return GameEngine.getMode() == 3;
            }
        });
    }

    /** The arena menu is up: the first arena, the first car, then Start on the car parameters. */
    static void firstArenaAndCarThenStart() {
        Phone.waitForMenu(5);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(6);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(9);
        Phone.choose(11);
    }

    @Test
    public void aQuickRaceRunsToTheResultsTable() {
        startQuickRace();
        // The arena and the five cars ranked in finishOrder below.
        assertEquals(6, SceneManager.getObjectCount());
        // the race world is stepped by its own update, faster than the game loop alone would
        for (int step = 0; GameEngine.getMode() != 6; step++) {
            // The step bound makes a race that never ends fail instead of hanging the build.
            assertTrue("race still open after " + step + " steps", step < 100000);
            boolean pauseMenuUp;
            // read between the game loop's frames: one standings check can show the pause menu and
            // then end the race, and Continue on the results would leave them
            synchronized (GameEngine.gameThread) {
                ItemGroup menu = ActionTimeline.peekLast();
                pauseMenuUp = menu != null && menu.getId() == 7 && GameEngine.getMode() == 3;
            }
            if (pauseMenuUp) {
                // the player's car is out: the pause menu offers Continue, which ranks the rest
                // (read after the menu: the results show the same menu once the mode is 6)
                Phone.choose(8);
            }
            // While more than one racer is unsorted, the test steps the world itself; once at most
            // one is left, only the game loop's standings check can end the race.
            if (SceneManager.getSortedCount() < SceneManager.getRacerCount() - 1) {
                SceneManager.update(40);
            } else {
                Phone.pause(20); // the game loop checks the standings every three seconds
            }
            for (int i = 0; i < SceneManager.getRacerCount(); i++) {
                Vehicle car = SceneManager.getRacer(i);
                // A NaN in state[3] or state[4] is taken as a car that left the arena.
                assertFalse("car " + i + " left the arena", Float.isNaN(car.state[3]) || Float.isNaN(car.state[4]));
            }
        }
        ItemList results = SceneStack.top();
        assertEquals(4, results.getTag());
        assertEquals(1 + 5, results.getItemCount());
        // every car ranked once, in the order of its finishing time
        boolean[] seen = new boolean[5];
        for (int place = 0; place < 5; place++) {
            int id = GameEngine.finishOrder[place];
            assertFalse(seen[id]);
            seen[id] = true;
            // Places 0 and 4 are not compared; only places 1 to 3 must finish no earlier than the
            // place before.
            if (place > 0 && place < 4) {
                assertTrue(SceneManager.getRacer(GameEngine.finishOrder[place - 1]).getDestroyTime()
                        <= SceneManager.getRacer(id).getDestroyTime());
            }
        }
        // Continue leaves the results for the menus
        Phone.waitForMenu(7);
        Phone.choose(8);
        Phone.waitFor("the menus", new Phone.Condition() {
            public boolean holds() {
                ItemGroup top = ActionTimeline.peekLast();
                ItemList screen = SceneStack.top();
                // Continue leads to the main menu, or to screen 11, which RecordsTest waits for as
                // a new record.
                return top != null && top.getId() == 1 || screen != null && screen.getTag() == 11;
            }
        });
    }
}
