import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career: a new career from the menus, three races of level 0 won, the points, the next level and what it unlocks. */
public class CareerTest {
    static void startNewCareer() {
        Phone.startToMainMenu();
        Phone.choose(2);
        Phone.waitForMenu(12);
        Phone.choose(14);            // Career
        Phone.waitForMenu(22);
        Phone.choose(27);            // New
        Phone.waitForScreen(19); // the career introduction
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(-1);
        Phone.waitForMenu(5);        // the arenas of the career
    }

    /** Ends a race of the current level in the given finishing order of grid columns, last place first. */
    static void finishRace(int... lastToFirst) {
        // Copies exactly five columns: fewer arguments make arraycopy throw, extra ones are
        // ignored.
        System.arraycopy(lastToFirst, 0, GameEngine.finishOrder, 0, 5);
        GameState.finishRace();
    }

    @Test
    public void threeWonRacesEarnPointsAndOpenTheNextLevel() {
        startNewCareer();
        assertEquals(0, GameState.getLevel());
        assertEquals(0, GameState.findPlayer(0));
        assertTrue(GameState.canAdvance(0));
        assertFalse(GameState.canAdvance(1));
        assertEquals(1, GameState.getSlotCount());

        finishRace(1, 2, 3, 4, 0);   // the player wins: 15 points, the others 3, 5, 7, 10
        assertEquals(0, GameState.findPlayer(0));
        assertEquals(15, GameState.getCell(0, 0).points);
        assertEquals(10, GameState.getCell(0, 1).points);
        assertEquals(1, GameState.getRaces());

        finishRace(0, 1, 2, 3, 4);   // the player last: 18 points, tied with the car last in the first race
        // 18 is 15 from the win plus 3 for last place.
        assertEquals(18, GameState.getCell(0, 0).points);
        // findPlayer now returns 1: the player's 18 points no longer lead.
        assertEquals(1, GameState.findPlayer(0));
        assertEquals(2, GameState.getRaces());

        finishRace(2, 3, 4, 0, 1);   // a win (33 points) puts the player on top after the third race
        // The third race ends the level: the level rises to 1 and the race count starts again at
        // 0.
        assertEquals(1, GameState.getLevel());
        assertEquals(0, GameState.getRaces());
        assertTrue(GameState.canAdvance(1));
        assertFalse(GameState.canAdvance(2));
        assertEquals(2, GameState.getSlotCount());
        assertTrue(GameState.isSelectable(1));
        assertFalse(GameState.isSelectable(2));

        // the fifth car, hidden while fewer than four are open, shows once all five are
        MenuScreens.showCarMenu();
        assertFalse(ActionTimeline.peekLast().findItemById(4).isVisible());
        // With the career over, the fifth car's entry must become visible.
        GameState.setOver(true);
        MenuScreens.showCarMenu();
        assertTrue(ActionTimeline.peekLast().findItemById(4).isVisible());
    }
}
