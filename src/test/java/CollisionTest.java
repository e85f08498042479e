/*
 * Starts a quick race, pauses the engine so only the test advances the world, and sets two racers
 * 12 units apart on the x axis, each closing at 12. Forty steps of 40 ms follow, each checking
 * that no state value of any racer is NaN or infinite. At the end car a must still have the lower
 * x and both cars must show damage.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ConstraintSolver as the race world calls it: a head-on crash keeps the cars apart, finite and damaged. */
public class CollisionTest {
    @Test
    public void aHeadOnCrashKeepsPositionsFiniteAndCostsDamage() {
        RaceTest.startQuickRace();
        GameEngine.pause(); // the game loop stops stepping; the test steps the world itself
        Vehicle a = SceneManager.getRacer(0), b = SceneManager.getRacer(1);
        // State index 0 holds the heading, 3 and 4 the position and 8 the x velocity, so a moves
        // toward +x and b toward -x.
        place(a, -6, 0, (float) Math.PI / 2, 12);
        place(b, 6, 0, (float) -Math.PI / 2, -12);
        for (int step = 0; step < 40; step++) {
            SceneManager.update(40);
            for (int i = 0; i < SceneManager.getRacerCount(); i++) {
                Vehicle car = SceneManager.getRacer(i);
                for (int k = 0; k < car.state.length; k++) {
                    assertFalse("car " + i + " state " + k, Float.isNaN(car.state[k]) || Float.isInfinite(car.state[k]));
                }
            }
        }
        // Car a started on the left; if it is still left of b, the bodies did not pass through
        // each other.
        assertTrue("the cars passed through each other", a.state[3] < b.state[3]);
        assertTrue(a.getDamageRatio(false) > 0);
        assertTrue(b.getDamageRatio(false) > 0);
    }

    private static void place(Vehicle car, float x, float y, float heading, float vx) {
        synchronized (SceneManager.class) {
            car.state[0] = heading;
            car.state[3] = x;
            car.state[4] = y;
            car.state[5] = 0;
            car.state[8] = vx;
            car.state[9] = 0;
        }
    }
}
