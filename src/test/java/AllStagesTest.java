import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With the cheat (CheatTest): every stage 1-A .. 4-B loads and is ended with `*`; after the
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
            waitFor("stage " + s + " in play", () -> GameCanvas.gameState == 1 && GameCanvas.stage == s, 30000);
            sleep(1500);
            press(STAR);
            waitFor("results of stage " + s, () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 7, 30000);
            press(FIRE);
        }
        waitFor("the end credits", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 9);
        sleep(1000);
        assertTrue("the credits scroll", GameCanvas.creditsSteps > 0);
        press(FIRE);
        waitFor("the hall of fame (the score ranks no place)", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 4, 30000);
        assertEquals(-1, GameCanvas.newRank);
    }
}
