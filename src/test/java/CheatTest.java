import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The cheat on the main menu gives endless lives, and `*` in play ends the stage. */
public class CheatTest extends GameHarness {

    @Test
    public void endlessLivesAndStarEndsTheStage() {
        toMainMenu(false);
        pressAll(CHEAT);
        press(FIRE);
        waitForStageOneA();
        waitFor("the plane hit", () -> GameCanvas.player.phase == 4, 60000);
        waitFor("the plane back", () -> GameCanvas.player.phase == 1);
        assertEquals("no life lost", 3, GameCanvas.lives);
        press(STAR);
        waitFor("the results page", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 7);
    }
}
