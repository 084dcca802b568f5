/*
 * Selects QUIT GAME and refuses once. It then deletes the score store, sets autofire and accepts,
 * checking that the MIDlet ends and that a new store holds the setting.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** QUIT GAME asks; No returns to the menu, Yes saves and ends the MIDlet. */
public class QuitTest extends GameHarness {

    @Test
    public void noReturnsYesSavesAndEnds() throws Exception {
        toMainMenu(false);
        openMenuEntry(7);
        assertEquals("the question", 2, GameCanvas.gameState);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 0);
        assertEquals(7, GameCanvas.menuCursor);
        // Because the store is deleted first, any record read afterwards must come from the save
        // made on quitting.
        RecordStore.deleteRecordStore("SibScores_");
        GameCanvas.autoFireOn = true;
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
        assertEquals(0, Sib.gameCanvas.running);
        assertNull("the canvas's own cleanup ran", GameCanvas.audioPlayers);
        RecordStore store = RecordStore.openRecordStore("SibScores_", false);
        // Byte 45 of record 1 is the autofire flag in the 48-byte layout that RulesTest builds.
        assertEquals("autofire saved", 1, store.getRecord(1)[45]);
    }
}
