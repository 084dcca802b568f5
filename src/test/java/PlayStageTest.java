import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: stage 1-A played: its title, moving, firing, the charged beam, the mega-bomb, enemies shot
 * down, an item, the stage clear and its results, then 1-B with its briefing, where a life is lost
 * and the plane comes back.
 */
public class PlayStageTest extends GameHarness {

    @Test
    public void playsStageOneAToTheNextStage() {
        startGame();
        waitFor("the stage title", () -> GameCanvas.flipY);
        GameObject plane = GameCanvas.player;
        int x = plane.frameIndex;
        hold(RIGHT, 400);
        assertTrue("moved right", plane.frameIndex > x);
        x = plane.frameIndex;
        hold(LEFT, 800);
        assertTrue("moved left", plane.frameIndex < x);
        int y = plane.frameCount;
        hold(50, 400);
        assertTrue("moved up with 2", plane.frameCount < y);

        hold(FIRE, 1500);
        waitFor("the beam", () -> GameCanvas.chargeLevel > 0, 1000);
        press(SOFT_LEFT);
        assertEquals("mega-bomb used", 0, GameCanvas.lifeCount);

        waitFor("an enemy shot down and an item", () -> {
            press(FIRE);
            return GameCanvas.kills > 0 && GameCanvas.bonusCount + GameCanvas.lifeCount > 0;
        }, 60000);
        waitFor("the results page", () -> GameCanvas.gameState2 == 5 && GameCanvas.menuCursor2 == 7, 60000);
        assertTrue(GameCanvas.kills > 0);
        sleep(1000);
        press(FIRE);
        waitFor("stage 1-B with its briefing", () -> GameCanvas.gameState2 == 1 && GameCanvas.difficulty2 == 1
                && GameCanvas.facingLeft, 60000);
        press(35);
        assertEquals("# gives the lives back", 3, GameCanvas.ammo);
        waitFor("a life lost", () -> GameCanvas.ammo < 3, 90000);
        waitFor("the plane back", () -> GameCanvas.player.phase == 1);
        assertEquals(1, GameCanvas.gameState2);
    }
}
