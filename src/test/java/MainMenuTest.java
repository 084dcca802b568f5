/*
 * Walks the main menu right through a full loop and back left, checking each cursor stop, then
 * opens CONTROLS from entry 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Left/right walk the main menu, skipping the hidden entry 4; select opens the entry. */
public class MainMenuTest extends GameHarness {

    @Test
    public void walksEntriesAndOpensTheSelectedOne() {
        toMainMenu(false);
        // RIGHT from 8 wraps round to 0.
        for (int want : new int[] {1, 2, 3, 5, 6, 7, 8, 0}) {
            press(RIGHT);
            assertEquals(want, GameCanvas.menuCursor);
        }
        press(LEFT);
        assertEquals(8, GameCanvas.menuCursor);
        // Four LEFTs from 8 land on 3 because entry 4 is skipped.
        pressAll(LEFT, LEFT, LEFT, LEFT);
        assertEquals(3, GameCanvas.menuCursor);
        press(LEFT);
        press(LEFT);
        assertEquals(1, GameCanvas.menuCursor);
        press(FIRE);
        waitFor("the CONTROLS page", () -> GameCanvas.menuState == 10);
    }
}
