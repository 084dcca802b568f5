/*
 * Opens ABOUT from the main menu, times its first page, checks that the credits offset drops, then
 * backs out to the menu entry it came from.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ABOUT shows its lines for four seconds, then the scrolling credits; back returns. */
public class AboutTest extends GameHarness {

    @Test
    public void aboutLinesThenScrollingCreditsThenBack() {
        toMainMenu(false);
        openMenuEntry(6);
        waitFor("ABOUT", () -> GameCanvas.menuState == 3);
        long opened = System.currentTimeMillis();
        assertEquals(0, GameCanvas.aboutPage);
        waitFor("the credits", () -> GameCanvas.aboutPage == 1);
        long shown = System.currentTimeMillis() - opened;
        // Timing starts only when the 20 ms poll sees menuState 3, so the 3500 to 5000 ms window
        // allows for polling and frame lag.
        assertTrue("about lines held " + shown + " ms", shown > 3500 && shown < 5000);
        int offset = GameCanvas.textScroll;
        sleep(500);
        assertTrue("the credits scroll", GameCanvas.textScroll < offset);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.menuState == 0);
        assertEquals(6, GameCanvas.menuCursor);
    }
}
