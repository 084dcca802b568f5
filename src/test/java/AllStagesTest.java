import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, with the cheat of job 16: every stage 1-A .. 4-B loads and is ended with `*`; after the
 * last one the end credits run, then the game-over flow.
 */
public class AllStagesTest extends GameHarness {

    @Test
    public void everyStageThenEndCreditsThenGameOverFlow() {
        toMainMenu(false);
        pressAll(CHEAT);
        press(FIRE);
        for (int stage = 0; stage < 7; stage++) {
            final int s = stage;
            waitFor("stage " + s + " in play", () -> GameCanvas.gameState2 == 1 && GameCanvas.difficulty2 == s, 30000);
            sleep(1500);
            press(STAR);
            waitFor("results of stage " + s, () -> GameCanvas.gameState2 == 5 && GameCanvas.menuCursor2 == 7, 30000);
            press(FIRE);
        }
        waitFor("the end credits", () -> GameCanvas.gameState2 == 5 && GameCanvas.menuCursor2 == 9);
        sleep(1000);
        assertTrue("the credits scroll", GameCanvas.idleTicks > 0);
        press(FIRE);
        waitFor("the hall of fame (the score ranks no place)", () -> GameCanvas.gameState2 == 5 && GameCanvas.menuCursor2 == 4, 30000);
        assertEquals(-1, GameCanvas.nameIndex);
    }
}
