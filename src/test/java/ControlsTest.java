/*
 * Opens CONTROLS from the main menu and from the pause menu, flips its page with the left soft
 * key, and checks that the right soft key returns to the caller with the cursor still on entry 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** CONTROLS has two pages and goes back where it was opened from, the menu or the pause menu. */
public class ControlsTest extends GameHarness {

    @Test
    public void twoPagesBackToMenuAndToPause() {
        toMainMenu(false);
        openMenuEntry(1);
        waitFor("CONTROLS", () -> GameCanvas.menuState == 10);
        assertFalse("page one", Sib.gameCanvas.pageToggle);
        press(SOFT_LEFT);
        assertTrue("page two", Sib.gameCanvas.pageToggle);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.menuState == 0);
        assertEquals(1, GameCanvas.menuCursor);

        // LEFT takes the cursor from 1 back to 0, the entry that FIRE starts a game from.
        press(LEFT);
        press(FIRE);
        waitForStageOneA();
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        waitFor("CONTROLS from the pause menu", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 10);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        waitFor("back in the pause menu", () -> GameCanvas.gameState == 6);
        assertEquals(1, GameCanvas.menuCursor);
    }
}
