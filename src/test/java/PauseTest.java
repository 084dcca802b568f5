/*
 * Pauses a stage by key and through the platform's pause and hide calls, resumes it, then answers
 * No and Yes to the pause menu's questions.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The right soft key pauses play, and so does the phone hiding the game; RESUME, BACK TO
 * MENU and QUIT GAME (both ask first) act from the pause menu.
 */
public class PauseTest extends GameHarness {

    @Test
    public void pauseMenuResumesAsksAndReturnsToTheMenu() throws Exception {
        startGame();
        press(SOFT_RIGHT);
        assertEquals(6, GameCanvas.gameState);
        // An unchanged scrollPos after half a second shows that the stage does not advance while
        // gameState is 6.
        int scroll = GameCanvas.scrollPos;
        sleep(500);
        assertEquals("the stage stands still", scroll, GameCanvas.scrollPos);
        press(FIRE);
        waitFor("RESUME", () -> GameCanvas.gameState == 1);

        // pauseApp alone switches to gameState 6. hideNotify then sets paused, and after
        // showNotify the test waits for it to clear and the cursor to return to 0.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(6, GameCanvas.gameState);
        Sib.gameCanvas.hideNotify();
        assertTrue(GameCanvas.paused);
        Sib.gameCanvas.showNotify();
        waitFor("the pause menu drawn again", () -> !GameCanvas.paused && GameCanvas.menuCursor == 0);

        pressAll(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("QUIT GAME", 6, GameCanvas.menuCursor);
        press(FIRE);
        assertEquals("the quit question", 2, GameCanvas.gameState);
        // SOFT_RIGHT answers No and leaves the cursor on QUIT GAME. SOFT_LEFT further down answers
        // Yes.
        press(SOFT_RIGHT);
        assertEquals("No goes back to the pause menu", 6, GameCanvas.gameState);
        assertEquals(6, GameCanvas.menuCursor);
        press(UP);
        assertEquals("BACK TO MENU", 5, GameCanvas.menuCursor);
        press(FIRE);
        assertEquals("the question first", 2, GameCanvas.gameState);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 0);
    }
}
