import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career store: a race's points saved by GameState, read back by SaveManager as at the next start, then continued. */
public class CareerSaveTest {
    @Test
    public void theCareerIsThereAgainAfterARestart() {
        CareerTest.startNewCareer();
        CareerTest.finishRace(1, 2, 3, 4, 0);
        // Points and names are kept per grid column to compare after the store is read again.
        int[] points = new int[5];
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            points[i] = GameState.getCell(0, i).points;
            names[i] = GameState.getCell(0, i).getLabel();
        }

        GameState.reset();           // what a new start has in memory before the stores are read
        // -1 marks no career in memory; reading the stores must bring back level 0.
        assertEquals(-1, GameState.getLevel());
        SaveManager.ensureStores();
        assertEquals(0, GameState.getLevel());
        // The one race finished before the restart must survive as the race count.
        assertEquals(1, GameState.getRaces());
        for (int i = 0; i < 5; i++) {
            assertEquals(points[i], GameState.getCell(0, i).points);
            assertEquals(names[i], GameState.getCell(0, i).getLabel());
        }

        Phone.press(Phone.SOFT_RIGHT);   // leave the arenas for the menus
        Phone.waitForMenu(12);
        Phone.choose(14);
        Phone.waitForMenu(22);
        assertTrue(GameState.hasLevel());
        Phone.choose(27);                // New asks first over a career: No keeps it
        Phone.waitForMenu(23);
        Phone.choose(0);
        Phone.waitForMenu(22);
        assertEquals(1, GameState.getRaces());
        Phone.choose(28);                // Continue
        Phone.waitForMenu(5);
        assertEquals(3, GameEngine.getCurrentMode());
        // Continue must keep the race count at 1 rather than start the level over.
        assertEquals(1, GameState.getRaces());
    }
}
