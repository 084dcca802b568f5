/*
 * Serves as the MIDlet entry point: it builds one GameCanvas, shows it full screen, runs it on its
 * own thread, and passes lifecycle events to it. Pausing stops sound at most once and pauses the
 * game. Destroying first opens any link stored on Hud, then releases the canvas and signals exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sib extends MIDlet {

  public static long magicNumber = 305419898;
  public static GameCanvas gameCanvas = null;

  public Sib() {
  }

  public void startApp() {
    // startApp can be called again after a pause, so this check keeps a resume from creating a
    // second canvas and thread.
    if (gameCanvas == null) {
      gameCanvas = new GameCanvas(this);
      gameCanvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(gameCanvas);
      new Thread(gameCanvas).start();
    }
  }

  public void pauseApp() {
    System.out.println("pauseApp");
    if (GameCanvas.soundEnabled && !gameCanvas.soundStopped) {
      gameCanvas.stopSound();
      gameCanvas.soundStopped = true;
    }
    gameCanvas.pauseGame();
    GameCanvas.paused = true;
    if (GameCanvas.gameState == 1) {
      GameCanvas.gameState = 6;
    }
  }

  public void destroyApp(boolean cond) {
    System.out.println("destroyApp");
    // open the pending promotion link before exiting
    if (Hud.URLPlatformRequest != null) {
      try {
        System.out.println("Hud.URLPlatformRequest" + Hud.URLPlatformRequest);
        platformRequest(Hud.URLPlatformRequest);
        // The link is cleared only after the request succeeds, so a later destroyApp does not open
        // it again. If the request fails, the exception is ignored and the link stays set.
        Hud.URLPlatformRequest = null;
      } catch (Exception e) {}
    }
    Display.getDisplay(this).setCurrent(null);
    if (gameCanvas != null) {
      gameCanvas.destroy();
    }
    notifyDestroyed();
  }
}
