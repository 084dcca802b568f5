import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The boss: the hover boss of stage 1-B loses its three parts, then its health, and its
 * death clears the stage (played with the cheat's endless lives; `*` only skips stage 1-A).
 */
public class BossTest extends GameHarness {

    static GameObject boss() {
        for (GameObject o : GameCanvas.spritePools[0]) {
            // the copy that stage 1-B parks at x -200 on loading is not the one that fights
            if (!o.free && o.id == 10200 && o.x > -150) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void hoverBossBeatenClearsTheStage() {
        toMainMenu(false);
        pressAll(CHEAT);
        press(FIRE);
        waitForStageOneA();
        press(STAR);
        waitFor("the results page", () -> GameCanvas.menuState == 7, 30000);
        press(FIRE);
        waitFor("the boss of 1-B", () -> boss() != null, 90000);
        GameObject boss = boss();
        int score = GameCanvas.score;
        long end = System.currentTimeMillis() + 150000;
        while (GameCanvas.menuState != 7 && System.currentTimeMillis() < end) {
            // aim at a live part, a firing one first (parts can be hit only while they fire), else at the boss
            GameObject target = boss;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < boss.partCount; i++) {
                GameObject part = boss.subParts[i];
                int cost = Math.abs(part.x - GameCanvas.player.x) - (part.vulnerable ? 20 : 0);
                if (!part.free && part.health > 0 && cost < best) {
                    best = cost;
                    target = part;
                }
            }
            int dx = target.x - GameCanvas.player.x;
            if (Math.abs(dx) > 2) {
                hold(dx > 0 ? RIGHT : LEFT, 40);
            }
            press(FIRE);
        }
        assertTrue("the boss beaten: " + boss.health, boss.health <= 0);
        assertTrue("its score", GameCanvas.score >= score + 1000);
        waitFor("the results page of 1-B", () -> GameCanvas.menuState == 7 && GameCanvas.stage == 2);
    }
}
