import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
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
    /** The cheat code of the main menu, as keys. */
    static final int[] CHEAT = {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT};

    @BeforeClass
    public static void startMidlet() {
        if (Sib.gameCanvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Sib"});
        }
        waitFor("the splash", () -> GameCanvas.gameState == 8 || GameCanvas.gameState == 78 || GameCanvas.gameState == 5);
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", menuState "
                    + GameCanvas.menuState + ")", System.currentTimeMillis() < end);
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

    /** Holds a key until a frame has taken it and for the given time, then lets it go until a frame has seen that. */
    static void press(int keyCode) {
        hold(keyCode, 100);
    }

    static void hold(int keyCode, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long flag = keyFlag(keyCode);
        display.keyPressed(keyCode);
        settle(() -> (GameCanvas.keysDown & flag) == flag);
        sleep(millis);
        display.keyReleased(keyCode);
        settle(() -> (GameCanvas.keysDown & flag) == 0);
    }

    /** Waits up to 2 s for a frame (none comes once the MIDlet has ended). */
    static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** The game's own bit for a key code, as its key callbacks set it (soft keys as swapped now). */
    static long keyFlag(int keyCode) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("keyToFlag", int.class);
            m.setAccessible(true);
            return (Long) m.invoke(Sib.gameCanvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pressAll(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** From the start: past the splash, answers the sound question, and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        waitFor("the sound question drawn", () -> GameCanvas.gameState == 78 && GameCanvas.softKeyMode == 1);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 0);
    }

    /** From the main menu: walks right to an entry and selects it. */
    static void openMenuEntry(int entry) {
        while (GameCanvas.menuCursor != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From the start: a new game with sound off, until stage 1-A is in play. */
    static void startGame() {
        toMainMenu(false);
        press(FIRE);
        waitForStageOneA();
    }

    static void waitForStageOneA() {
        waitFor("stage 1-A in play", () -> GameCanvas.gameState == 1 && GameCanvas.player.phase == 1, 30000);
    }
}
