import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Personal lap records: a won quick race sets the arena's record, kept only when a later win is faster; Records shows them; Reset asks. */
public class RecordsTest {
    /** A quick race on the first arena that the player wins after the given steps; returns the winning time. */
    static float winQuickRace(int steps) {
        RaceTest.quickRaceFromMainMenu();
        for (int i = 0; i < steps; i++) {
            SceneManager.update(40);
        }
        // Racer 4 is the last one crashed below, so its destroy time is the winning time returned.
        Vehicle last = SceneManager.getRacer(4);
        for (int i = 1; i < 5; i++) {
            SceneManager.getRacer(i).addDamage(1.0E6F, 0, 0, 0, 0); // a crash too hard to survive
            for (int step = 0; step < 5; step++) {
                SceneManager.update(40); // finishing times further apart than a tie (0.1 s)
            }
        }
        Phone.waitFor("the results", new Phone.Condition() {
            public boolean holds() {
                return GameEngine.getMode() == 6;
            }
        });
        Phone.waitForMenu(7);
        Phone.choose(8);             // Continue: the time is compared with the record
        return last.getDestroyTime();
    }

    @Test
    public void aFasterWinReplacesTheRecord() {
        Phone.startToMainMenu();
        // -1 marks an arena with no record; the test needs none before its first win.
        assertEquals(-1, IntTable.getMin(0));

        // 400 steps of 40 ms come before the crashes; 800 steps later give a slower win and 0 a
        // faster one, which the assertions check.
        float first = winQuickRace(400);
        Phone.waitForScreen(11);  // "new record"
        // Records are kept in whole milliseconds, truncated: a win at 12.3456 s stores 12345.
        assertEquals((int) (first * 1000), IntTable.getMin(0));
        // The record also keeps the car the win was driven with, the first one here.
        assertEquals(0, IntTable.getCar(0));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);

        float slower = winQuickRace(800);
        assertTrue(slower > first);
        Phone.waitForMenu(1);         // no new record
        assertEquals((int) (first * 1000), IntTable.getMin(0));

        float faster = winQuickRace(0);
        assertTrue(faster < first);
        Phone.waitForScreen(11);
        assertEquals((int) (faster * 1000), IntTable.getMin(0));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);

        Phone.choose(30);             // Records
        Phone.waitForMenu(27);
        Phone.choose(31);             // Personal: the table and Publish / Reset
        Phone.waitForMenu(28);
        assertEquals(7, SceneStack.top().getTag());
        assertEquals(1 + 4, SceneStack.top().getItemCount());
        Phone.choose(34);             // Reset asks first
        Phone.waitForMenu(29);
        Phone.choose(0);
        Phone.waitForMenu(28);
        assertEquals((int) (faster * 1000), IntTable.getMin(0));
        Phone.choose(34);
        Phone.waitForMenu(29);
        Phone.choose(1);
        Phone.waitForMenu(28);
        assertEquals(-1, IntTable.getMin(0));
    }
}
