import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static long lastFrameTime2;
    public static boolean paused;
    public static boolean shown;
    public static String recordStoreName;
    public static boolean gameOver;
    public int running = 1;
    public boolean soundStopped = true;
    public static int selectedIndex;
    public static boolean cheatEnabled;
    public static GameObject currentEntity;
    public static boolean soundEnabled;
    public static boolean hitFlashEnabled;
    public static short bonusCount2;
    public static short maxHealth;
    public static boolean holdingDown;
    public static boolean finished;
    public static int energy;
    public static int comboCount;
    public static Image[] images;
    public static final int[] defaultScores;
    public static final int[] defaultLevels;
    public static final int[] defaultTypes;
    public static final String[] defaultNames;
    public static final int[] highScoreValues;
    public static final int[] highScoreLevels;
    public static final int[] highScoreTypes;
    public static final String[] highScoreNames;
    public static boolean altModeOn;
    public static Sib midlet;
    public static Player[] audioPlayers;
    public static long lastFrameTime;
    public static int hoverIndex;
    public static int nameSlot;

    public static void drawSprite(javax.microedition.lcdui.Graphics graphics, GameObject sprite, int x, int y) {
        int clipW;
        int clipH;
        int srcX;
        int srcY;
        int imageIndex;
        switch (sprite.cooldown) {
            case 7: {
                clipW = 63;
                clipH = 41;
                srcX = 0;
                srcY = 0;
                imageIndex = 35;
                break;
            }
            case 2: {
                clipW = 14;
                clipH = 14;
                // Each frame is 14 px wide, so hitPoints 3 selects the strip starting at x 42.
                srcX = sprite.hitPoints * 14;
                srcY = 0;
                imageIndex = 36;
                break;
            }
            case 4: {
                clipW = 31;
                clipH = 24;
                srcX = 0;
                srcY = 0;
                imageIndex = 37;
                break;
            }
            case 5: {
                clipW = 16;
                clipH = 15;
                // The frame column is taken from half the hit points, offset by three frames. For
                // example, hitPoints 4 gives (2 + 3) * 16 = 80.
                srcX = (sprite.hitPoints / 2 + 3) * 16;
                srcY = 0;
                imageIndex = 38;
                break;
            }
            case 3: {
                clipW = 63;
                clipH = 41;
                srcX = 0;
                srcY = 0;
                imageIndex = 40;
                break;
            }
            default: {
                return;
            }
        }
        // The clip is one frame wide, and the image below is shifted left by srcX so only the
        // chosen frame shows through the clip.
        graphics.setClip(x + comboCount + 10, y + energy + 10, clipW, clipH);
        graphics.drawImage(images[imageIndex], x + 10 - srcX, y + 10 + energy - srcY, 0);
    }

    public static void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SibScores_", true);
            if (store.getNumRecords() > 0) {
                int recordId = 1;
                hoverIndex = 0;
                byte[] record = store.getRecord(recordId);
                int offset = 0;
                // Per entry: 4-byte little-endian score, 3-byte name, level byte, type byte
                for (int i = 0; i < 5; ++i) {
                    highScoreValues[i] = (record[offset] & 255) | ((record[offset + 1] & 255) << 8) | ((record[offset + 2] & 255) << 16) | ((record[offset + 3] & 255) << 24);
                    offset += 4;
                    // The name is decoded with the platform default encoding, while the writers
                    // cast each char to one byte, so only single-byte characters round-trip.
                    highScoreNames[i] = new String(record, offset, 3);
                    highScoreLevels[i] = (record[offset += 3] & 255);
                    highScoreTypes[i] = (record[++offset] & 255);
                    ++offset;
                }
                // The three flags follow the fifth entry at offset 45. A record shorter than 48
                // bytes throws here or above; the catch then deletes the store and falls back to
                // the defaults.
                altModeOn = (record[offset] == 1);
                soundEnabled = (record[++offset] == 1);
                hitFlashEnabled = (record[++offset] == 1);
                ++offset;
            } else {
                // The default arrays hold six entries, but only the first five are copied into the
                // five-slot tables.
                for (int j = 0; j < 5; ++j) {
                    highScoreValues[j] = defaultScores[j];
                    highScoreLevels[j] = defaultLevels[j];
                    highScoreNames[j] = defaultNames[j];
                    highScoreTypes[j] = defaultTypes[j];
                }
                // 45 bytes of score entries (5 × 9) plus three one-byte flags make 48; saveScores
                // writes the same layout, so both must change together.
                byte[] buffer = new byte[48];
                int offset = 0;
                for (int i2 = 0; i2 < 5; ++i2) {
                    int score = highScoreValues[i2];
                    buffer[offset] = (byte) (score & 255);
                    buffer[offset + 1] = (byte) (score >> 8 & 255);
                    buffer[offset + 2] = (byte) (score >> 16 & 255);
                    buffer[offset + 3] = (byte) (score >> 24 & 255);
                    offset += 4;
                    buffer[offset] = (byte) highScoreNames[i2].charAt(0);
                    buffer[offset + 1] = (byte) highScoreNames[i2].charAt(1);
                    buffer[offset + 2] = (byte) highScoreNames[i2].charAt(2);
                    offset += 3;
                    buffer[offset] = (byte) highScoreLevels[i2];
                    buffer[++offset] = (byte) highScoreTypes[i2];
                    ++offset;
                }
                if (altModeOn) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                if (soundEnabled) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                if (hitFlashEnabled) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the whole store so the next load starts from a fresh default record. The
            // flag fields keep their current values, since only the score tables are reset below.
            if (store != null) {
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for (int k = 0; k < 5; ++k) {
                highScoreValues[k] = defaultScores[k];
                highScoreLevels[k] = defaultLevels[k];
                highScoreNames[k] = defaultNames[k];
                highScoreTypes[k] = defaultTypes[k];
            }
        }
    }

    public static void saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("SibScores_", true);
            byte[] data = new byte[48];
            int offset = 0;
            for (int i = 0; i < 5; ++i) {
                int score = highScoreValues[i];
                data[offset] = (byte)(score & 255);
                data[offset + 1] = (byte)(score >> 8 & 255);
                data[offset + 2] = (byte)(score >> 16 & 255);
                data[offset + 3] = (byte)(score >> 24 & 255);
                offset += 4;
                // Each name must have at least three characters. A shorter one throws here, and
                // the catch skips the save entirely.
                data[offset] = (byte)highScoreNames[i].charAt(0);
                data[offset + 1] = (byte)highScoreNames[i].charAt(1);
                data[offset + 2] = (byte)highScoreNames[i].charAt(2);
                offset += 3;
                data[offset] = (byte)highScoreLevels[i];
                ++offset;
                data[offset] = (byte)highScoreTypes[i];
                ++offset;
            }
            if (altModeOn) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            if (soundEnabled) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            if (hitFlashEnabled) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            // Only record 1 is ever used: it is overwritten when present, otherwise created, which
            // on a new store gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideNotify() {
        // soundStopped ensures stopSound runs once per hide, not on every repeated notification.
        if (soundEnabled && !soundStopped) {
            stopSound();
            soundStopped = true;
        }
        checkRestart();
        paused = true;
    }

    public void showNotify() {
        paused = false;
        shown = true;
    }

    public void destroy() {
        System.out.println("gameDestroyed");
        running = 0;
        // Scores and flags are saved before the images are released.
        saveScores();
        for (int i = 0; i < GameCanvas.images.length; ++i) {
            GameCanvas.images[i] = null;
        }
        GameCanvas.audioPlayers = null;
        System.gc();
    }

    private void drawCredits(javax.microedition.lcdui.Graphics g, String[][] lines, boolean scrollDown, int startY) {
        int y = 0;
        int yMain = 0;
        int i = 0;
        while (i < lines.length) {
            int newLinesLength = lines[i].length;
            int j = 0;
            while (j < newLinesLength) {
                String s = lines[i][j];
                // This exact text is replaced by the MIDlet-Version application property.
                if (s.equals("0.0.1")) {
                    s = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                }
                // Centres the line on a 128 px wide area.
                int x = (128 - textWidth2(s)) / 2;
                // maxHealth acts as the scroll offset: line n sits at n * 10 + maxHealth.
                yMain = y + GameCanvas.maxHealth;
                // Only lines strictly between startY and 140 are drawn. With offset 150, nothing
                // shows until it drops to 139.
                if (yMain > startY && yMain < 140) {
                    drawSymbolText(g, s, x, yMain, 1);
                }
                y += 10;
                ++j;
            }
            ++i;
        }
        // When the last line has scrolled to startY or above, the offset jumps back to 150 so the
        // credits restart from the bottom.
        if (i >= lines.length && yMain <= startY) {
            GameCanvas.maxHealth = 150;
        }
        // The offset moves 1 px per 50 ms while scrollDown is false; when it is true, the credits
        // stay still.
        if (System.currentTimeMillis() - GameCanvas.lastFrameTime > 50L) {
            if (!scrollDown) {
                --GameCanvas.maxHealth;
            }
            GameCanvas.lastFrameTime = System.currentTimeMillis();
        }
    }

    private void drawCreditsSlow(Graphics g, String[][] lines, boolean scrollDown, int startY) {
        int y = 0;
        int yMain = 0;
        int i = 0;
        while (i < lines.length) {
            int newLinesLength = lines[i].length;
            int j = 0;
            while (j < newLinesLength) {
                String s = lines[i][j];
                if (s.equals("0.0.1")) {
                    s = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                }
                int x = (128 - textWidth2(s)) / 2;
                y = yMain + GameCanvas.maxHealth;
                if (y > startY && y < 140) {
                    drawSymbolText(g, s, x, y, 1);
                }
                yMain += 10;
                ++j;
            }
            ++i;
        }
        if (i >= lines.length && y <= startY) {
            GameCanvas.maxHealth = 150;
        }
        if (System.currentTimeMillis() - GameCanvas.lastFrameTime > 100L) {
            // Same scroll as drawCredits at half the speed. nameSlot counts the steps, and
            // scrolling stops after 1000 of them because nothing here resets that count.
            if (!scrollDown && GameCanvas.nameSlot < 1000) {
                --GameCanvas.maxHealth;
                ++GameCanvas.nameSlot;
            }
            GameCanvas.lastFrameTime = System.currentTimeMillis();
        }
    }

    private void initAssets() throws Exception {
    }

    static {
        GameCanvas.lastFrameTime2 = 0L;
        GameCanvas.paused = false;
        GameCanvas.shown = false;
        GameCanvas.recordStoreName = "ig_adsSIB";
        GameCanvas.gameOver = false;
        GameCanvas.selectedIndex = -1;
        GameCanvas.cheatEnabled = false;
        GameCanvas.currentEntity = null;
        GameCanvas.soundEnabled = true;
        GameCanvas.hitFlashEnabled = true;
        bonusCount2 = 0;
        // Starting at 150 places the first credit line just below the 140 px cutoff.
        GameCanvas.maxHealth = 150;
        GameCanvas.holdingDown = false;
        GameCanvas.finished = false;
        defaultScores = new int[] { 5000, 4500, 4000, 3000, 2000, 1000 };
        defaultLevels = new int[] { 3, 3, 2, 2, 1, 0 };
        defaultTypes = new int[] { 0, 2, 1, 2, 1, 0 };
        defaultNames = new String[] { "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA" };
        highScoreValues = new int[5];
        highScoreLevels = new int[5];
        highScoreTypes = new int[5];
        highScoreNames = new String[5];
        GameCanvas.altModeOn = false;
        GameCanvas.hoverIndex = -1;
        GameCanvas.nameSlot = 0;
    }
}
