/*
 * Plays the game with harness key presses and polls GameCanvas.audioPlayers to check that given
 * clip slots reach Player.STARTED at the menu, at stage start and after SOFT_LEFT. It then
 * switches sound off from the pause menu and checks that no player is started during 100 further
 * presses.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** The clips of sound.bin play through the MIDP media API; sound off is silent. */
public class SoundTest extends GameHarness {

    /**
     * Blocks until the player in slot clip exists and is STARTED; a null slot counts as not
     * playing.
     */
    static void waitForClip(int clip) {
        waitFor("clip " + clip + " playing (pending " + GameCanvas.playingSound + ", current " + GameCanvas.pendingSound + ", " + GameCanvas.audioPlayers[clip] + ")", () -> GameCanvas.audioPlayers[clip] != null
                && GameCanvas.audioPlayers[clip].getState() == Player.STARTED);
    }

    static boolean anyPlaying() {
        for (Player p : GameCanvas.audioPlayers) {
            if (p != null && p.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuStageAndBombClipsThenSilence() {
        toMainMenu(true);
        waitForClip(14);
        press(FIRE);
        waitForStageOneA();
        waitForClip(11);
        sleep(2000);
        press(SOFT_LEFT);
        waitForClip(6);
        press(SOFT_RIGHT);
        pressAll(DOWN, DOWN, FIRE);
        assertFalse(GameCanvas.soundEnabled);
        pressAll(UP, UP, FIRE);
        for (int i = 0; i < 100; i++) {
            press(i % 2 == 0 ? 48 : FIRE);
            assertFalse("silent", anyPlaying());
        }
    }
}
