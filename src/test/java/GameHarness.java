import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet Sib in the MicroEmulator, headless, once per test JVM (each test class runs in
 * its own JVM), and plays it through the emulator's display: keys go to the canvas, the game's
 * own thread paints the frames.
 */
public abstract class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42;

    @BeforeClass
    public static void startMidlet() {
        if (Sib.gameCanvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Sib"});
        }
        waitFor("the splash", () -> GameCanvas.gameState2 == 8 || GameCanvas.gameState2 == 78 || GameCanvas.gameState2 == 5);
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (gameState2 " + GameCanvas.gameState2 + ", menuCursor2 "
                    + GameCanvas.menuCursor2 + ")", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for a few frames, then lets it go for a few frames. */
    static void press(int keyCode) {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(200);
    }

    static void pressAll(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** From the start: past the splash, answers the sound question, and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        waitFor("the sound question", () -> GameCanvas.gameState2 == 78);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.gameState2 == 5 && GameCanvas.menuCursor2 == 0);
    }
}
