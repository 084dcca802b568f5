import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's in-game promotion page ("GET MORE GAMES"), an ad service that is not
 * rebuilt here. It shows its message and a plain page; back (key 5) leaves it, select (key 6)
 * asks to open a link on this machine, which the game saves and quits for and Sib hands to
 * platformRequest.
 */
public class Hud {

    public static boolean mirrored = false;
    public static String closeRequest = null;
    public static String URLPlatformRequest = null;
    private static String message = "";

    public static void reset() {
        closeRequest = URLPlatformRequest = null;
    }

    public static void showMessage(String text, int style) {
        message = text;
    }

    public static boolean handleKey(int key) {
        if (key == 6) {
            closeRequest = URLPlatformRequest = "http://localhost/";
        }
        return key == 5;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.drawString(message, 64, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("MORE GAMES", 64, 70, Graphics.TOP | Graphics.HCENTER);
    }
}
