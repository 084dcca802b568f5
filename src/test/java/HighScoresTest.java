/*
 * Opens the hall of fame from entry 5, checks all five scores and stages and the last name, then
 * backs out with the cursor still on 5.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** HIGH SCORES shows the five best (name, stage, score); back returns to the menu. */
public class HighScoresTest extends GameHarness {

    @Test
    public void tableOfFiveThenBack() {
        toMainMenu(false);
        openMenuEntry(5);
        waitFor("the hall of fame", () -> GameCanvas.menuState == 4);
        // Slot 0 holds the highest score, and the stage array is indexed by the same slot.
        assertArrayEquals(new int[] {5000, 4500, 4000, 3000, 2000}, GameCanvas.highScoreValues);
        assertArrayEquals(new int[] {3, 3, 2, 2, 1}, GameCanvas.highScoreLevels);
        assertEquals("TAZ", GameCanvas.highScoreNames[4]);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.menuState == 0);
        assertEquals(5, GameCanvas.menuCursor);
    }
}
