import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The last life lost plays the closing animation, then a ranking score gets the name entry
 * (up/down change a letter, left/right move, the third select files it), then the hall of fame.
 */
public class GameOverTest extends GameHarness {

    @Test
    public void closingAnimationNameEntryHallOfFame() {
        startGame();
        GameCanvas.lives = 0;
        GameCanvas.score = 4200;
        waitFor("the closing animation", () -> GameCanvas.gameState == 7, 90000);
        waitFor("the name entry", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 8, 30000);
        assertEquals("third place", 2, GameCanvas.newRank);
        assertEquals("TAA", new String(GameCanvas.nameChars));
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(LEFT);
        press(LEFT);
        press(UP);
        assertEquals("VYA", new String(GameCanvas.nameChars));
        pressAll(FIRE, FIRE);
        assertEquals(8, GameCanvas.menuState);
        press(FIRE);
        waitFor("the hall of fame", () -> GameCanvas.menuState == 4);
        assertEquals("VYA", GameCanvas.highScoreNames[2]);
        assertEquals(GameCanvas.score, GameCanvas.highScoreValues[2]);
        assertEquals(0, GameCanvas.highScoreLevels[2]);
        assertEquals("moved down", 4000, GameCanvas.highScoreValues[3]);
        assertEquals("TAA", GameCanvas.highScoreNames[3]);
        assertEquals(3000, GameCanvas.highScoreValues[4]);
    }
}
