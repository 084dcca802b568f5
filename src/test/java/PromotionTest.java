import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GET MORE GAMES carries the blinking "new" badge until its page has been visited; the page
 * (the stand-in) goes back to the menu, or saves, quits and hands its link on.
 */
public class PromotionTest extends GameHarness {

    @Test
    public void badgeUntilVisitedBackThenLinkOnQuit() {
        toMainMenu(false);
        press(LEFT);
        assertEquals(8, GameCanvas.menuCursor);
        waitFor("the badge", () -> GameCanvas.blinkImage != null);
        assertTrue(GameCanvas.isFirstLaunch());
        press(FIRE);
        waitFor("the promotion page", () -> GameCanvas.menuState == 13 && !GameCanvas.promoFirstFrame);
        assertFalse("visited once", GameCanvas.isFirstLaunch());
        press(FIRE);
        waitFor("back in the menu", () -> GameCanvas.menuState == 0);
        assertEquals(8, GameCanvas.menuCursor);

        press(FIRE);
        waitFor("the promotion page", () -> GameCanvas.menuState == 13 && !GameCanvas.promoFirstFrame);
        press(SOFT_RIGHT);
        waitFor("the MIDlet ended", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
        assertEquals(0, Sib.gameCanvas.running);
        waitFor("the link handed to platformRequest", () -> Hud.URLPlatformRequest == null);
    }
}
