import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Splash for 3 s, the sound question (Yes on the left soft key), the main menu. */
public class StartTest extends GameHarness {

    @Test
    public void splashThenSoundQuestionThenMenu() {
        waitFor("the splash", () -> GameCanvas.gameState == 8);
        long shown = System.currentTimeMillis();
        waitFor("the sound question", () -> GameCanvas.gameState == 78);
        long held = System.currentTimeMillis() - shown;
        assertTrue("splash held " + held + " ms", held > 2500 && held < 4500);
        toMainMenu(true);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.menuCursor);
    }
}
