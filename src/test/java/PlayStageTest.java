import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Stage 1-A played: its title, moving, firing, the charged beam, the mega-bomb, enemies shot
 * down, an item, the stage clear and its results, then 1-B with its briefing, where a life is lost
 * and the plane comes back.
 */
public class PlayStageTest extends GameHarness {

    @Test
    public void playsStageOneAToTheNextStage() {
        startGame();
        waitFor("the stage title", () -> GameCanvas.showStageTitle);
        GameObject plane = GameCanvas.player;
        int x = plane.x;
        hold(RIGHT, 400);
        assertTrue("moved right", plane.x > x);
        x = plane.x;
        hold(LEFT, 800);
        assertTrue("moved left", plane.x < x);
        int y = plane.y;
        hold(50, 400);
        assertTrue("moved up with 2", plane.y < y);

        hold(FIRE, 1500);
        waitFor("the beam", () -> GameCanvas.beamEnergy > 0, 1000);
        press(SOFT_LEFT);
        assertEquals("mega-bomb used", 0, GameCanvas.bombs);

        waitFor("an enemy shot down and an item", () -> {
            press(FIRE);
            return GameCanvas.shotDown > 0 && GameCanvas.medals + GameCanvas.bombs > 0;
        }, 60000);
        waitFor("the results page", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 7, 60000);
        assertTrue(GameCanvas.shotDown > 0);
        sleep(1000);
        press(FIRE);
        waitFor("stage 1-B with its briefing", () -> GameCanvas.gameState == 1 && GameCanvas.stage == 1
                && GameCanvas.showBriefing, 60000);
        press(35);
        assertEquals("# gives the lives back", 3, GameCanvas.lives);
        waitFor("a life lost", () -> GameCanvas.lives < 3, 90000);
        waitFor("the plane back", () -> GameCanvas.player.phase == 1);
        assertEquals(1, GameCanvas.gameState);
    }
}
