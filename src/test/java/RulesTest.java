import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: cheat input, high scores and their record, soft keys, collisions, level file, stores. */
public class RulesTest extends GameHarness {

    @Before
    public void onMainMenu() {
        if (GameCanvas.gameState == 8 || GameCanvas.gameState == 78) {
            toMainMenu(false);
        }
        // entry 0 of the main menu draws nothing that touches a record store
        waitFor("main menu, entry 0", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 0 && GameCanvas.menuCursor == 0);
    }

    @Test
    public void cheatMatchesOnlyTheLastEightKeys() {
        GameCanvas.cheatMatched = false;
        Arrays.fill(GameCanvas.inputHistory, 0);
        pressAll(UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, LEFT);
        assertFalse("last key wrong", GameCanvas.cheatMatched);
        pressAll(UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT);
        assertFalse("only 7 of 8", GameCanvas.cheatMatched);
        press(RIGHT);
        assertTrue(GameCanvas.cheatMatched);
        assertArrayEquals(GameCanvas.cheatCode, GameCanvas.inputHistory);
        pressAll(RIGHT, RIGHT); // the menu cursor, moved by the left/right keys, goes 7 -> 8 -> 0
    }

    @Test
    public void gameEndFilesTheScoreUnderEqualOnesAndSavesTheRecord() throws Exception {
        setTable(new int[] {90000, 70000, 50000, 30000, 10000}, "AAA", "BBB", "CCC", "DDD", "EEE");
        endGame(10000); // a tie with the last entry gets no place
        waitFor("the table", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 4);
        assertEquals(-1, GameCanvas.newRank);
        assertArrayEquals(new int[] {90000, 70000, 50000, 30000, 10000}, GameCanvas.highScoreValues);
        tap(FIRE, () -> GameCanvas.menuState == 0);

        GameCanvas.autoFireOn = GameCanvas.hitFlashEnabled = true;
        GameCanvas.soundEnabled = false; // the flags are 1, 0, 1
        GameCanvas.difficulty = 1;
        endGame(50000);
        waitFor("name entry", () -> GameCanvas.gameState == 5 && GameCanvas.menuState == 8);
        assertEquals(3, GameCanvas.newRank);
        assertArrayEquals(new int[] {90000, 70000, 50000, 50000, 30000}, GameCanvas.highScoreValues);
        assertArrayEquals(new int[] {0, 1, 2, 4, 3}, GameCanvas.highScoreLevels); // stage and type of the game
        assertArrayEquals(new int[] {0, 1, 2, 1, 3}, GameCanvas.highScoreTypes);
        pressAll(UP, FIRE, FIRE); // D -> E, next letter twice
        tap(FIRE, () -> GameCanvas.menuState == 4); // the third select saves and shows the table
        String[] names = {"AAA", "BBB", "CCC", "EDD", "DDD"};
        assertArrayEquals(names, GameCanvas.highScoreNames);
        byte[] expected = record(new int[] {90000, 70000, 50000, 50000, 30000}, names, new int[] {0, 1, 2, 4, 3},
                new int[] {0, 1, 2, 1, 3}, true, false, true);
        assertArrayEquals(expected, readStore("SibScores_"));
        tap(FIRE, () -> GameCanvas.menuState == 0);

        scrambleTable();
        GameCanvas.autoFireOn = GameCanvas.hitFlashEnabled = false;
        GameCanvas.soundEnabled = true;
        GameCanvas.loadScores();
        assertArrayEquals(expected, current());
        GameCanvas.autoFireOn = false;
    }

    @Test
    public void softKeysSwapWithScrollX() {
        // main menu: softKeyMode 1, so right soft is 0x20 (ignored there) and left soft is 0x10 (select)
        waitFor("the menu's softKeyMode", () -> GameCanvas.softKeyMode == 1);
        tap(SOFT_RIGHT, () -> GameCanvas.keysDown == 0x20);
        assertEquals(0, GameCanvas.menuState);
        pressAll(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("high scores entry", 5, GameCanvas.menuCursor);
        tap(SOFT_LEFT, () -> GameCanvas.menuState == 4);
        waitFor("the table's softKeyMode", () -> GameCanvas.softKeyMode == 0);
        // the table: softKeyMode 0, so left soft is 0x20 (ignored) and right soft is 0x10 (back)
        tap(SOFT_LEFT, () -> GameCanvas.keysDown == 0x20);
        assertEquals(4, GameCanvas.menuState);
        tap(SOFT_RIGHT, () -> GameCanvas.menuState == 0);
        pressAll(LEFT, LEFT, LEFT, LEFT); // 5 -> 3 -> 2 -> 1 -> 0
    }

    @Test
    public void collisionsAndDirections() {
        GameObject a = box(0, 0, 5, 5);
        assertTrue("touching in x", hit(a, box(10, 0, 5, 5)) && hit(a, box(-10, 0, 5, 5)));
        assertFalse("1 apart in x", hit(a, box(11, 0, 5, 5)) || hit(a, box(-11, 0, 5, 5)));
        assertTrue("touching in y", hit(a, box(3, 8, 1, 3)) && hit(a, box(3, -8, 1, 3)));
        assertFalse("1 apart in y", hit(a, box(3, 9, 1, 3)) || hit(a, box(3, -9, 1, 3)));
        assertTrue(GameCanvas.nearby(a, box(20, 23, 0, 0)) && GameCanvas.nearby(a, box(-20, -23, 0, 0)));
        assertFalse(GameCanvas.nearby(a, box(21, 0, 0, 0)) || GameCanvas.nearby(a, box(0, -24, 0, 0)));
        for (int d = 0; d < 8; d++) { // each of the 8 ways maps to the index of its step in directionOffsets
            short[] step = GameCanvas.directionOffsets[d];
            assertEquals(d, GameCanvas.directionOf(step[0] * 10, step[1] * 10));
        }
        assertEquals(2, GameCanvas.directionOf(8, 2)); // |dy|*8/|dx| below 3: sideways
        assertEquals(3, GameCanvas.directionOf(8, 3)); // 3 up to 18: diagonal
        assertEquals(5, GameCanvas.directionOf(-8, 18));
        assertEquals(0, GameCanvas.directionOf(8, -19)); // 19 and more: straight
    }

    @Test
    public void loadLevelReadsTheStageRecords() throws Exception {
        ByteBuffer in = ByteBuffer.wrap(getClass().getResourceAsStream("/level_editor1.bin").readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int levels = in.getShort(); // per level: N, N shorts, M, M records of 17 shorts
        try {
            for (int s = 0; s < levels; s++) {
                short[] heads = new short[in.getShort()];
                for (int i = 0; i < heads.length; i++) heads[i] = in.getShort();
                short[][] recs = new short[in.getShort()][17];
                for (short[] r : recs) for (int f = 0; f < 17; f++) r[f] = in.getShort();
                GameCanvas.stage = (short) s;
                Sib.gameCanvas.loadLevel();
                assertEquals(levels, GameCanvas.levelCount);
                assertEquals(heads.length, GameCanvas.sectionCount);
                assertArrayEquals(heads, Arrays.copyOf(GameCanvas.sections, heads.length));
                assertEquals(recs.length, GameCanvas.recordCount);
                for (int g = 0; g < recs.length; g++) {
                    short[] want = Arrays.copyOfRange(recs[g], 1, 17); // the first field of a record is skipped
                    if ((s == 5 || s == 6) && want[6] >= 64) // stages 4-1 and 4-2 move field 6 by 8 from 64 up
                        want[6] += 8;
                    assertArrayEquals("stage " + s + " record " + g, want, GameCanvas.records[g]);
                }
            }
        } finally {
            GameCanvas.stage = 0;
        }
    }

    @Test
    public void missingOrBrokenStoresFallBack() throws Exception {
        deleteStore("SibScores_");
        scrambleTable();
        GameCanvas.autoFireOn = GameCanvas.soundEnabled = false;
        GameCanvas.hitFlashEnabled = true;
        GameCanvas.loadScores();
        byte[] defaults = record(GameCanvas.DEFAULT_SCORES, GameCanvas.DEFAULT_NAMES, GameCanvas.DEFAULT_LEVELS,
                GameCanvas.DEFAULT_TYPES, false, false, true);
        assertArrayEquals(defaults, current());
        assertArrayEquals("a default record is written", defaults, readStore("SibScores_"));

        deleteStore("SibScores_");
        RecordStore rs = RecordStore.openRecordStore("SibScores_", true);
        rs.addRecord(new byte[20], 0, 20);
        rs.closeRecordStore();
        scrambleTable();
        GameCanvas.loadScores();
        assertArrayEquals(defaults, current());
        assertFalse("broken store deleted", stores().contains("SibScores_"));

        deleteStore("ig_adsSIB");
        GameCanvas.recordState = -1;
        assertTrue(GameCanvas.isFirstLaunch());
        GameCanvas.initRecordStore();
        assertFalse(GameCanvas.isFirstLaunch());
        GameCanvas.recordState = -1; // read the store again
        assertFalse(GameCanvas.isFirstLaunch());
    }

    static void endGame(int finalScore) {
        GameCanvas.score = finalScore;
        GameCanvas.stage = 4;
        GameCanvas.gameOverTicks = 10000; // past the closing animation: the score is filed on the next frame
        GameCanvas.gameState = 7;
    }

    /** Levels and types get the slot number. */
    static void setTable(int[] values, String... names) {
        for (int i = 0; i < 5; i++) {
            GameCanvas.highScoreValues[i] = values[i];
            GameCanvas.highScoreNames[i] = names[i];
            GameCanvas.highScoreLevels[i] = GameCanvas.highScoreTypes[i] = i;
        }
    }

    static void scrambleTable() {
        setTable(new int[5], "ZZZ", "ZZZ", "ZZZ", "ZZZ", "ZZZ");
        Arrays.fill(GameCanvas.highScoreLevels, 9);
        Arrays.fill(GameCanvas.highScoreTypes, 9);
    }

    /** The 48-byte layout: 5 x [score int32 LE, 3 name bytes, level, type], then autoFire, sound, hitFlash. */
    static byte[] record(int[] values, String[] names, int[] levels, int[] types, boolean alt, boolean sound, boolean flash) {
        byte[] b = new byte[48];
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 4; k++) b[i * 9 + k] = (byte) (values[i] >> (8 * k));
            for (int k = 0; k < 3; k++) b[i * 9 + 4 + k] = (byte) names[i].charAt(k);
            b[i * 9 + 7] = (byte) levels[i];
            b[i * 9 + 8] = (byte) types[i];
        }
        b[45] = (byte) (alt ? 1 : 0);
        b[46] = (byte) (sound ? 1 : 0);
        b[47] = (byte) (flash ? 1 : 0);
        return b;
    }

    /** The table and flags in memory, in the record layout. */
    static byte[] current() {
        return record(GameCanvas.highScoreValues, GameCanvas.highScoreNames, GameCanvas.highScoreLevels, GameCanvas.highScoreTypes,
                GameCanvas.autoFireOn, GameCanvas.soundEnabled, GameCanvas.hitFlashEnabled);
    }

    static byte[] readStore(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        assertEquals(1, rs.getNumRecords());
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    static List<String> stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? List.of() : Arrays.asList(names);
    }

    static void deleteStore(String name) throws Exception {
        if (stores().contains(name)) RecordStore.deleteRecordStore(name);
    }

    static boolean hit(GameObject a, GameObject b) {
        boolean hit = GameCanvas.collides(a, b);
        assertEquals("either order", hit, GameCanvas.collides(b, a));
        return hit;
    }

    static GameObject box(int x, int y, int halfW, int halfH) {
        GameObject o = new GameObject();
        o.x = (short) x;
        o.y = (short) y;
        o.halfWidth = (short) halfW;
        o.halfHeight = (short) halfH;
        o.id = 7777; // id/fixedX are kind ids / fixed point elsewhere: collisions must not read them
        o.fixedX = -7777;
        return o;
    }

    /** A key down and up between two frames is never seen (under load a frame can outlast press()): hold it until taken. */
    static void tap(int keyCode, BooleanSupplier taken) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            waitFor("key " + keyCode + " taken", taken);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
        waitFor("key " + keyCode + " up", () -> GameCanvas.keysDown == 0);
    }
}
