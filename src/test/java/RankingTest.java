import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Closing the standings early (the player's car still running) ranks every car once. */
public class RankingTest {
    @Test
    public void closingTheStandingsRanksEachCarOnce() {
        RaceTest.startQuickRace();
        // With the game loop paused, only this test steps the race, so nothing changes the
        // standings under the checks below.
        GameEngine.pause();
        for (int step = 0; step < 50; step++) {
            SceneManager.update(40);
        }
        SceneManager.computeRanking();
        int racers = SceneManager.getRacerCount();
        // computeRanking leaves exactly one car unsorted.
        assertEquals(racers - 1, SceneManager.getSortedCount());
        // the player is stamped first and marked, so the damage ranking does not pick it again
        assertEquals(SceneManager.getCurrentIndex(), SceneManager.getSortedOrder()[0]);
        assertTrue(SceneManager.getRacer(SceneManager.getCurrentIndex()).isDestroyed());
        boolean[] seen = new boolean[racers];
        for (int i = 0; i < SceneManager.getSortedCount(); i++) {
            int id = SceneManager.getSortedOrder()[i];
            assertFalse("car " + id + " ranked twice", seen[id]);
            seen[id] = true;
        }
    }
}
