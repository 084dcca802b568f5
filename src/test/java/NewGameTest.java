/*
 * Starts a game over a planted score, tracks the loading percent while gameState stays 5, then
 * checks the new game's counters.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** START gives a new game of 3 lives, 1 bomb, score 0, the loading page, then stage 1-A. */
public class NewGameTest extends GameHarness {

    @Test
    public void startLoadsStageOneA() {
        toMainMenu(false);
        // A stale 1234 proves that START resets the score.
        GameCanvas.score = 1234;
        press(FIRE);
        waitFor("the loading page", () -> GameCanvas.menuState == 5);
        int seen = 0;
        while (GameCanvas.gameState == 5) {
            // Keeping the maximum means 100 counts even if only one poll sees it.
            seen = Math.max(seen, GameCanvas.loadPercent);
            sleep(10);
        }
        assertEquals("the progress bar filled", 100, seen);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.stage);
        assertEquals(3, GameCanvas.lives);
        assertEquals(1, GameCanvas.bombs);
        assertEquals(0, GameCanvas.score);
        assertTrue(GameCanvas.player != null);
    }
}
