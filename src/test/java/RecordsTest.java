/*
 * Starts with sound on, changes settings in entry 2, plants a top score and quits to save. It then
 * scrambles memory and reloads to check what comes back.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The high scores and the SOUND/AUTOFIRE settings are saved and read back at the next start. */
public class RecordsTest extends GameHarness {

    @Test
    public void settingsAndScoresComeBack() {
        toMainMenu(true);
        openMenuEntry(2);
        press(RIGHT);
        press(FIRE);
        GameCanvas.highScoreValues[0] = 7777;
        GameCanvas.highScoreNames[0] = "ABC";
        openMenuEntry(7);
        press(SOFT_LEFT);
        waitFor("saved on quitting", () -> Sib.gameCanvas.running == 0);

        // Setting each value away from the expected one makes loadScores prove that it read the
        // store, not memory.
        GameCanvas.soundEnabled = true;
        GameCanvas.autoFireOn = false;
        for (int i = 0; i < 5; i++) {
            GameCanvas.highScoreValues[i] = 0;
            GameCanvas.highScoreNames[i] = "???";
        }
        GameCanvas.loadScores();
        assertFalse(GameCanvas.soundEnabled);
        assertTrue(GameCanvas.autoFireOn);
        // Slots 1 to 4 keep the table the game started with; only slot 0 was planted.
        assertArrayEquals(new int[] {7777, 4500, 4000, 3000, 2000}, GameCanvas.highScoreValues);
        assertEquals("ABC", GameCanvas.highScoreNames[0]);
        assertEquals("TAZ", GameCanvas.highScoreNames[4]);
    }
}
