/*
 * Drives the game with harness key presses to check that the sound and autofire flags toggle with
 * FIRE on main-menu entries and again from the pause menu in stage one, asserting the menu cursor
 * and the game state after each step.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SOUND and AUTOFIRE toggle from the main menu and from the pause menu. */
public class SettingsTest extends GameHarness {

    @Test
    public void soundAndAutofireToggleFromMenuAndPause() {
        toMainMenu(true);
        openMenuEntry(2);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("stays on SOUND", 2, GameCanvas.menuCursor);
        press(FIRE);
        assertTrue(GameCanvas.soundEnabled);
        press(RIGHT);
        press(FIRE);
        assertTrue(GameCanvas.autoFireOn);
        assertEquals(3, GameCanvas.menuCursor);

        // From entry 3, three LEFT presses and FIRE start play, where autoFireOn is expected to
        // carry over into autoFire.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitForStageOneA();
        assertTrue("autofire in play", GameCanvas.autoFire);
        press(SOFT_RIGHT);
        pressAll(DOWN, DOWN);
        press(FIRE);
        assertFalse(GameCanvas.soundEnabled);
        press(DOWN);
        press(FIRE);
        assertFalse(GameCanvas.autoFireOn);
        assertFalse(GameCanvas.autoFire);
        assertEquals(6, GameCanvas.gameState);
    }
}
