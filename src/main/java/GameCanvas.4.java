import javax.microedition.lcdui.Canvas;

/**
 * All game state is static and shared. spritePools[n] holds pool n, and poolLimits[n] is how many
 * of its objects are live. An object counts as live when its active flag is false, and loops stop
 * once that many live objects have been visited. Positions use frameIndex as the horizontal centre
 * and frameCount as the vertical centre, on a 0..128 field.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static boolean paused = false;
    public static int stage = 13;
    public static String recordStoreName = "ig_adsSIB";
    public static long frameDelay = 500L;
    public static long frameStartTime;
    public static boolean gameOver = false;
    public static boolean bossActive2 = false;
    public boolean animating = true;
    public boolean effectsOn = true;
    public boolean canMove = true;
    public static int selectedItem = -1;
    public static boolean cheatEnabled = false;
    public static boolean isGameOver = false;
    public static GameObject currentEntity = null;
    public static boolean dying = false;
    public static boolean bossDefeated = false;
    public static boolean soundEnabled = true;
    public static boolean hitFlash = false;
    public static short bonusCount2 = 0;
    public static final int[] cheatCode = {1, 1, 6, 6, 2, 5, 2, 5};
    public static boolean cheatDone = false;
    public static boolean cheatMatched = false;
    public static boolean finished = false;
    public static String statusText = "";
    private static int frameCounter = 0;
    public static boolean needsRedraw = true;
    public static int scrollSpeed;
    public static short bossHealth;
    public static short bulletSpeed;
    public static short difficulty2;
    public static final int[] levelOffsets = {0, 267, 534, 1313, 3873};
    public static GameObject[][] spritePools;
    public static short[] poolLimits;
    public static GameObject player;
    /**
     * Rows are selected by difficulty, and columns 2 and 3 also serve as the speed range in
     * updateSwarmBoss.
     */
    public static final byte[][] hitboxes = {
        {-19, 19, -10, 15},
        {-20, 20, -20, 20},
        {-8, 8, -8, 14}
    };
    public static int chargeLevel;
    public static int attackRange;
    public static byte difficulty;
    public static int score;
    public static int kills;
    public static short fadeAlpha;
    public static short bounceTimer;

    /**
     * Moves every live object in pool 5 and releases those that have left the field. The bounds
     * test uses the position from before this frame's move.
     */
    public static void advanceHazards() {
        short poolSize = poolLimits[5];
        int count = 0;

        // Walk the pool until the number of live objects has been visited
        for (int i = 0; i < spritePools[5].length && count < poolSize; i++) {
            GameObject obj = spritePools[5][i];

            if (!obj.active) {
                count++;

                if (obj.frameCount + obj.targetY / 2 < 0
                        || obj.frameIndex + obj.targetX / 2 < 0
                        || obj.frameIndex - obj.targetY / 2 > 128) {
                    releaseSprite(obj);
                }

                // Each live object moves 10 units towards the top every frame, plus ammo sideways.
                obj.frameCount -= 10;
                obj.frameIndex += obj.ammo;
            }
        }
    }

    /**
     * Pool 7 holds timed triggers. hitPoints counts down and, at zero, fires the event in
     * frames[2] and reloads from frames[10], so a trigger fires every frames[10]+1 frames. delay
     * is the number of firings left, so delay 2 fires twice and is released on the second firing.
     */
    public static void runEventSprites() {
        short poolSize = poolLimits[7];
        int count = 0;

        for (int i = 0; i < spritePools[7].length && count < poolSize; i++) {
            GameObject obj = spritePools[7][i];

            if (!obj.active) {
                count++;

                if (obj.hitPoints == 0) {
                    int itemType = 0;
                    short eventType = obj.frames[2];
                    // bulletSpeed is global and every firing trigger overwrites it, so the last
                    // trigger in pool order wins for the frame.
                    bulletSpeed = obj.extra;

                    // An event code not listed here spawns nothing but still uses up one firing
                    // and reloads the countdown.
                    switch (obj.frames[2]) {
                        case 0:
                            dying = true;
                            spawnFromTemplate(10100, obj.frames);
                            break;

                        case 1:
                            spawnFromTemplate(20100, obj.frames);
                            break;

                        case 2:
                            spawnFromTemplate(30100, obj.frames);
                            break;

                        case 3:
                            spawnFromTemplate(40100, obj.frames);
                            break;

                        case 4:
                            spawnFromTemplate(50100, obj.frames);
                            break;

                        case 10:
                            spawnFromTemplate(800, obj.frames);
                            break;

                        case 20:
                            spawnShot((GameObject) null, (short) 0, (short) 0, obj.frames);
                            break;

                        case 21:
                            moveEightWay(obj.frames);
                            break;

                        case 22:
                            spawnFormation(obj.frames);
                            break;

                        case 31:
                            spawnFromTemplate(500, obj.frames);
                            break;

                        case 32:
                            bossDefeated = true;
                            spawnFromTemplate(400, obj.frames);
                            break;

                        case 40:
                            spawnFromTemplate(60100, obj.frames);
                            break;

                        case 41:
                            spawnFromTemplate(900, obj.frames);
                            break;

                        case 51:
                            isGameOver = true;
                            spawnFromTemplate(10200, obj.frames);
                            break;

                        case 52:
                            spawnFromTemplate(20200, obj.frames);
                            break;

                        case 53:
                            spawnFromTemplate(30200, obj.frames);
                            break;

                        case 54:
                            spawnFromTemplate(40200, obj.frames);
                            break;

                        case 55:
                            spawnFromTemplate(50200, obj.frames);
                            break;

                        case 60:
                            // Item kinds 0..4 are mapped. Any other kind leaves itemType at 0, and
                            // spawnItem is still called with it.
                            short itemKind = obj.frames[4];

                            switch (itemKind) {
                                case 0:
                                    itemType = 401;
                                    break;

                                case 1:
                                    itemType = 101;
                                    break;

                                case 2:
                                    itemType = 301;
                                    break;

                                case 3:
                                    itemType = 201;
                                    break;

                                case 4:
                                    itemType = 501;
                            }

                            spawnItem(itemType, obj.frames[6], obj.frames[7], obj.frames[9]);
                            break;

                        case 70:
                            spawnFromTemplate(600, obj.frames);
                            break;

                        case 80:
                            spawnFromTemplate(700, obj.frames);
                    }

                    // The countdown below is reloaded even when the trigger has just been
                    // released.
                    --obj.delay;

                    if (obj.delay <= 0) {
                        releaseSprite(obj);
                    }

                    // Restart the countdown to the next trigger
                    obj.hitPoints = obj.frames[10];
                } else {
                    --obj.hitPoints;
                }
            }
        }
    }

    public void updatePlayerShots() {
        short poolSize = poolLimits[0];
        int count = 0;

        for (int i = 0; i < spritePools[0].length && count < poolSize; i++) {
            GameObject obj = spritePools[0][i];

            if (!obj.active) {
                count++;

                // type counts down to zero and holds back the off-screen release below until then.
                if (obj.type > 0) {
                    --obj.type;
                }

                // The kind is the last four digits of posX, so 30200 gives 200 and 10100 gives
                // 100. Under kind 200 the full posX picks the boss routine, so a new boss needs
                // both a posX value and a branch here.
                short kind = (short) (obj.posX % 10000);

                if (kind == 100) {
                    updateSprite(obj);
                } else if (kind == 300) {
                    updateEnemy(obj);
                } else if (kind == 400) {
                    updateShooter(obj);
                } else if (kind == 500) {
                    updateBouncing(obj);
                } else if (kind == 800) {
                    updateSwarmBossHelper(obj);
                } else if (kind == 600) {
                    // Kind 600 only moves with the scroll.
                    obj.frameCount += scrollSpeed;
                } else if (kind == 700) {
                    updatePhysicsSprite(obj);
                } else if (kind == 200) {
                    if (obj.posX == 10200) {
                        updateHoverBoss(obj);
                    }

                    if (obj.posX == 20200) {
                        updateSwarmBoss(obj);
                    }

                    if (obj.posX == 30200) {
                        updateSnakeBoss(obj);
                    }
                }

                // An object is released only once its type countdown has run out and it lies a
                // full size beyond the field. For example, with targetX 16 it goes when frameIndex
                // passes 144 or drops below -16. The top edge has 8 extra units of margin.
                if (obj.exploding && obj.type <= 0
                        && (obj.frameIndex > 128 + obj.targetX
                        || obj.frameCount > 128 + obj.targetY
                        || obj.frameIndex < -obj.targetX
                        || obj.frameCount < -obj.targetY - 8)) {
                    releaseSprite(obj);
                }

                // Contact counts only while player.phase is 1 and bounceTimer has run out. posX
                // 700 is excluded because updatePhysicsSprite handles its own player contact. When
                // difficulty2 is 8 and bossHealth is at least 55, contact also needs
                // player.frameCount of at least 17.
                if (player.phase == 1 && bounceTimer <= 0
                        && collides(obj, player) && obj.state > 1
                        && obj.posX != 700 && (difficulty2 != 8 || bossHealth < 55 || player.frameCount >= 17)) {
                    tryFireAt((player.frameIndex + obj.frameIndex) / 2, (player.frameCount + obj.frameCount) / 2);

                    // player.delay counts contacts, and a negative value stops it from counting.
                    if (player.delay >= 0) {
                        ++player.delay;
                    }

                    // Only visible objects are removed by touching the player; the others stay and
                    // can touch again later.
                    if (obj.visible) {
                        releaseSprite(obj);
                    }
                }

                // Limits the hit effect to one per object per frame, however many shots hit it.
                boolean hitShown = false;

                // Only live, firing objects fully on the field take damage, so bosses are immune
                // whenever firing is false.
                if (!obj.active && obj.firing && obj.frameIndex >= 0 && obj.frameIndex <= 128
                        && obj.frameCount >= 0 && obj.frameCount <= 128) {
                    short shotLimit = poolLimits[5];
                    int k = 0;

                    // k counts every live pool-5 object, hit or not, so the scan stops after
                    // poolLimits[5] of them.
                    for (int j = 0; j < spritePools[5].length && k < shotLimit; ++j) {
                        GameObject enemy = spritePools[5][j];

                        if (!enemy.active) {
                            if (collides(enemy, obj)) {
                                // Damage scales with the horizontal overlap of the two boxes
                                int damage = 0;
                                int left = obj.frameIndex - obj.targetX / 2;
                                int right = obj.frameIndex + obj.targetX / 2;
                                int shotLeft = enemy.frameIndex - enemy.targetX / 2;
                                int shotRight = enemy.frameIndex + enemy.targetX / 2;

                                if (shotRight >= left && shotRight <= right) {
                                    if (shotLeft < left) {
                                        damage = shotRight - left;
                                    } else {
                                        damage = obj.targetX;
                                    }
                                } else if (shotLeft >= left && shotLeft <= right) {
                                    damage = right - shotLeft;
                                }

                                // The overlap is scaled by the enemy's angle and divided by
                                // obj.targetX, so every object in pool 0 that can take shot hits
                                // needs a nonzero targetX. For example, an object at 64 with
                                // targetX 20 spans 54..74. An enemy at 50 with targetX 10 spans
                                // 45..55, so it overlaps by 1, and with angle 8 that gives 8*1/20
                                // = 0, raised to 1 below.
                                damage = enemy.angle * damage / obj.targetX;

                                if (damage == 0) {
                                    damage = 1;
                                }

                                obj.angle -= damage;
                                int hitX = (enemy.frameIndex + obj.frameIndex) / 2;
                                int hitY = (enemy.frameCount + obj.frameCount) / 2;

                                if (!hitShown) {
                                    tryFireAt(hitX, hitY);
                                }

                                hitShown = true;
                                // An enemy shot is spent after a single hit.
                                releaseSprite(enemy);
                            }

                            ++k;
                        }
                    }

                    if (chargeLevel > 0 && bossActive2) {
                        // A quarter of attackRange on each side of the player: attackRange 40
                        // gives 10. The test overlaps that span with obj.frameIndex ± obj.width.
                        // Each frame in range costs 32 angle.
                        int halfRange = attackRange / 2 / 2;

                        if (obj.frameIndex + obj.width >= player.frameIndex - halfRange
                                && player.frameIndex + halfRange >= obj.frameIndex - obj.width) {
                            if (!hitShown) {
                                tryFireAt(obj.frameIndex, obj.frameCount);
                            }

                            obj.angle -= 32;
                        }
                    }
                }

                // angle is the object's health and index its score value. Zeroing index credits
                // the score and the kill once, even if an object that is not flipped stays in the
                // pool at zero health.
                if (obj.angle <= 0 && obj.index > 0) {
                    score += obj.index;
                    obj.index = 0;
                    ++kills;
                }

                // Only flipped objects drop an item and explode on death. posX 600 always drops
                // item 401.
                if (obj.angle <= 0 && obj.flipped) {
                    short dropX = obj.frameIndex;
                    short dropY = obj.frameCount;

                    if (obj.posX == 600) {
                        spawnItem(401, dropX, dropY, 0);
                    } else {
                        spawnRandomItem(dropX, dropY);
                    }

                    fireAt(obj.frameIndex, obj.frameCount);
                    releaseSprite(obj);
                }
            }
        }
    }

    /**
     * Phase 0 bounces inside x 42..85 and y 32..60, fires only while delay is 0, and cycles
     * through subParts 0..2. Phase 10 runs once angle is gone.
     */
    public void updateHoverBoss(GameObject obj) {
        // Clearing exploding keeps the off-screen release in updatePlayerShots from removing the
        // boss. It stays set only after isGameOver, so the boss can leave during the ending.
        if (!isGameOver) {
            obj.exploding = false;
        }

        obj.firing = false;

        switch (obj.phase) {
            case 0:
                if (obj.angle > 0) {
                    if (obj.delay == 0) {
                        obj.firing = true;
                    } else if (obj.damage <= 0) {
                        // hitPoints indexes subParts 0..2, so subParts needs at least three
                        // entries. Parts that are not live are skipped but still advance the
                        // cycle.
                        if (!obj.subParts[obj.hitPoints].active) {
                            obj.subParts[obj.hitPoints].damage = -1;
                            obj.subParts[obj.hitPoints].animation = (short) (obj.maxHitPoints * 2);
                            obj.subParts[obj.hitPoints].delay = -1;
                        }

                        ++obj.hitPoints;

                        if (obj.hitPoints > 2) {
                            obj.hitPoints = 0;
                        }

                        // The next part is triggered after maxHitPoints+1 frames.
                        obj.damage = obj.maxHitPoints;
                    } else {
                        --obj.damage;
                    }

                    obj.frameIndex += obj.ammo;
                    obj.frameCount += obj.speed;

                    // Direction flips only while still moving outward, so a boss already past a
                    // limit does not jitter.
                    if (obj.frameCount > 60 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 32 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 85 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 42 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                }
                break;

            // speed acts as a timer here, rising by 2 from 0, so it passes 99 after 50 frames.
            // Release also needs frameCount below -40.
            case 10:
                obj.firing = false;
                --obj.frameCount;
                obj.speed = (short) (obj.speed + 2);
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));

                if (isGameOver) {
                    --player.frameCount;

                    if (obj.speed <= 99 || obj.frameCount >= -40) {
                        player.phase = 3;
                    } else {
                        player.phase = 2;
                        releaseSprite(obj);
                    }
                }
        }
    }

    /**
     * Phase 0 lasts while delay is above 2, phase 1 while it is above 0, then phase 9, and phase
     * 10 once angle is gone.
     */
    public void updateSwarmBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.delay > 2) {
                    if (obj.wobble <= 0) {
                        // Parts are triggered in pairs 2h and 2h+1 for h 0..4, and phase 1 also
                        // uses 10 and 11, so subParts needs at least 12 entries.
                        obj.subParts[obj.hitPoints * 2].animation = 20;
                        obj.subParts[obj.hitPoints * 2].delay = -1;
                        obj.subParts[obj.hitPoints * 2 + 1].animation = 20;
                        obj.subParts[obj.hitPoints * 2 + 1].delay = -1;
                        ++obj.hitPoints;

                        if (obj.hitPoints > 4) {
                            obj.hitPoints = 0;
                        }

                        obj.wobble = obj.burstCount;
                    } else {
                        --obj.wobble;
                    }

                    if (obj.frameCount > 31 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 22 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 83 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 45 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }

                    // This is fixed-point movement of ammo/30 per frame with rounding. From 60,
                    // ammo 15 gives 61 and ammo 1 stays at 60, so small values move the boss only
                    // in the leftward direction.
                    obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo + 15) / 30);
                    obj.frameCount = (short) ((obj.frameCount * 30 + obj.speed + 15) / 30);
                } else {
                    // damage is left at 0 rather than -1, so phase 1 starts by re-centring.
                    obj.burstCount = 64;
                    obj.wobble = 5;
                    obj.hitPoints = 0;
                    obj.ammo = 1;
                    obj.speed = 1;
                    obj.damage = 0;
                    ++obj.phase;
                }
                break;

            case 1:
                if (obj.delay > 0) {
                    if (obj.damage == -1) {
                        if (obj.wobble <= 0) {
                            // Alternates between subParts 10 and 11.
                            if (obj.hitPoints != 10) {
                                obj.hitPoints = 10;
                            } else {
                                obj.hitPoints = 11;
                            }

                            obj.subParts[obj.hitPoints].hitPoints = 3;
                            obj.subParts[obj.hitPoints].damage = 16;
                            obj.subParts[obj.hitPoints].animation = obj.burstCount;
                            obj.subParts[obj.hitPoints].delay = -1;
                            obj.wobble = 64;
                        } else {
                            // Once the part's animStep reaches 4, halving wobble cuts the
                            // countdown short.
                            if (obj.subParts[obj.hitPoints].animStep < 4) {
                                ++obj.subParts[obj.hitPoints].damage;

                                if (obj.wobble % 5 == 0) {
                                    --obj.subParts[obj.hitPoints].animation;
                                    obj.subParts[obj.hitPoints].delay = -1;
                                }
                            } else {
                                obj.wobble /= 2;
                            }

                            --obj.wobble;
                        }

                        if (obj.frameCount > 44 && obj.speed > 0) {
                            obj.speed = -1;
                        } else if (obj.frameCount < 39 && obj.speed < 0) {
                            obj.speed = 1;
                        }

                        if (obj.frameIndex > 72 && obj.ammo > 0) {
                            obj.ammo = -2;
                        } else if (obj.frameIndex < 56 && obj.ammo < 0) {
                            obj.ammo = 2;
                        }

                        // During play the player's horizontal velocity is subtracted, so the boss
                        // drifts against the player's movement.
                        if (player.phase == 1) {
                            obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo - player.ammo + 15) / 30);
                        } else {
                            obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo + 15) / 30);
                        }

                        obj.frameCount = (short) (obj.frameCount + obj.speed);
                    } else {
                        // Move back to the centre before the next attack pattern starts
                        if (obj.frameCount < 45) {
                            ++obj.frameCount;
                        } else {
                            obj.speed = 0;
                        }

                        if (obj.frameIndex > 64) {
                            --obj.frameIndex;
                        } else if (obj.frameIndex < 64) {
                            ++obj.frameIndex;
                        } else {
                            obj.ammo = 0;
                        }

                        if (obj.ammo == 0 && obj.speed == 0) {
                            obj.ammo = 1;
                            obj.speed = 1;
                            obj.damage = -1;
                        }
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 9;
                    obj.firing = true;
                }
                break;

            case 9:
                if (obj.angle > 0) {
                    ++obj.speed;
                    // The speed range comes from hitboxes[difficulty] columns 2 and 3, so
                    // difficulty must be 0..2. At difficulty 2, speed stays within -8..14.
                    obj.speed = (short) clamp(obj.speed, hitboxes[difficulty][2], hitboxes[difficulty][3]);
                    // (y*3+speed+1)/3: from y 20 with speed 14, this gives 75/3 = 25.
                    obj.frameCount = (short) ((obj.frameCount * 3 + obj.speed + 1) / 3);

                    if (obj.frameCount > 31 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < -7 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 84 && obj.ammo > 0) {
                        obj.ammo = -1;
                    } else if (obj.frameIndex < 44 && obj.ammo < 0) {
                        obj.ammo = 1;
                    }

                    obj.frameIndex += obj.ammo;
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                    obj.firing = false;
                }
                break;

            case 10:
                --obj.frameCount;
                obj.speed = (short) (obj.speed + 2);
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));
                --player.frameCount;

                // Unlike the hover boss, the player is moved and the ending runs without checking
                // isGameOver, and the depth limit is -50.
                if (obj.speed <= 99 || obj.frameCount >= -50) {
                    player.phase = 3;
                } else {
                    player.phase = 2;
                    releaseSprite(obj);
                }
        }
    }

    public void updateSnakeBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.angle > 0) {
                    if (player.phase == 1) {
                        obj.frameIndex = (short) (obj.frameIndex + (obj.ammo - player.ammo / 8));
                    } else {
                        obj.frameIndex += obj.ammo;
                    }

                    obj.frameCount += obj.speed;

                    if (obj.delay == 0) {
                        obj.firing = true;
                    } else {
                        obj.firing = false;
                    }

                    int i;

                    // While rising on every eleventh row, segments 0 up to 7 - frameCount/18 are
                    // triggered. At frameCount 22 that is six segments, so subParts needs seven
                    // entries.
                    if (obj.speed < 0 && obj.frameCount % 11 == 0) {
                        for (i = 0; i < 7 - obj.frameCount / 18; ++i) {
                            if (obj.subParts[i].animStep < 9) {
                                obj.subParts[i].animation = 60;
                                obj.subParts[i].delay = -1;
                            }
                        }
                    }

                    if (obj.frameCount > 64 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 10 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 85 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 42 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                }
                break;

            case 10:
                obj.firing = false;
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));
                --player.frameCount;

                // The boss is not released here. It keeps rising each frame after the player's
                // phase becomes 2.
                if (obj.frameCount >= -61) {
                    player.phase = 3;
                } else {
                    bonusCount2 = 0;
                    player.phase = 2;
                }

                --obj.frameCount;
        }
    }

    /**
     * Only phase 1 moves. damage and maxHitPoints act as push velocities, capped at ±32 and ±48,
     * and each adds its value/17 to the position, so 32 adds 1 unit per frame.
     */
    public void updatePhysicsSprite(GameObject obj) {
        switch (obj.phase) {
            case 1:
                obj.damage = (short) clamp(obj.damage, -32, 32);
                obj.maxHitPoints = (short) clamp(obj.maxHitPoints, -48, 48);
                obj.frameIndex = (short) ((obj.frameIndex * 12 + obj.ammo + 6) / 12 + obj.damage / 17);
                // Vertical drift is speed/5 truncated, plus the scroll speed.
                obj.frameCount = (short) ((obj.frameCount * 5 + obj.speed) / 5 + obj.maxHitPoints / 17 + scrollSpeed);
                int count;
                boolean moving;

                // Push velocity decays by one step per frame towards zero
                if (obj.damage == 0 && obj.maxHitPoints == 0) {
                    moving = false;
                } else {
                    moving = true;

                    if (obj.damage > 0) {
                        --obj.damage;
                    }

                    if (obj.damage < 0) {
                        ++obj.damage;
                    }

                    if (obj.maxHitPoints > 0) {
                        --obj.maxHitPoints;
                    }

                    if (obj.maxHitPoints < 0) {
                        ++obj.maxHitPoints;
                    }
                }

                // Collisions are checked only once part of the sprite is below the top edge.
                if (obj.frameCount + obj.targetY / 2 > 0) {
                    short poolSize = poolLimits[0];
                    count = 0;

                    for (int index = 0; index < spritePools[0].length && count < poolSize; ++index) {
                        GameObject other = spritePools[0][index];

                        if (!other.active) {
                            if (obj != other) {
                                int midX;
                                int midY;

                                // Shooters that touch it lose 8 angle and push it away, 9 units
                                // sideways and 6 up or 8 down.
                                if (other.posX == 400 && collides(obj, other)) {
                                    midX = (other.frameIndex + obj.frameIndex) / 2;
                                    midY = (other.frameCount + obj.frameCount) / 2;
                                    other.angle -= 8;

                                    if (midX > obj.frameIndex) {
                                        obj.damage -= 9;
                                    } else {
                                        obj.damage += 9;
                                    }

                                    if (midY > obj.frameCount) {
                                        obj.maxHitPoints -= 6;
                                    } else {
                                        obj.maxHitPoints += 8;
                                    }
                                } else if (moving && other.posX == 700 && other.phase == 1 && nearby(obj, other)) {
                                    other.damage += obj.damage;
                                    other.maxHitPoints += obj.maxHitPoints;

                                    if (other.frameIndex > obj.frameIndex) {
                                        if (obj.damage > 0) {
                                            obj.damage *= -1;
                                        }

                                        obj.damage -= 5;

                                        if (other.damage < 0) {
                                            other.damage *= -1;
                                        }

                                        ++other.damage;
                                    } else {
                                        if (obj.damage < 0) {
                                            obj.damage *= -1;
                                        }

                                        obj.damage += 5;

                                        if (other.damage > 0) {
                                            other.damage *= -1;
                                        }

                                        --other.damage;
                                    }

                                    if (other.frameCount > obj.frameCount) {
                                        if (obj.maxHitPoints > 0) {
                                            obj.maxHitPoints *= -1;
                                        }

                                        obj.maxHitPoints -= 5;

                                        if (other.maxHitPoints < 0) {
                                            other.maxHitPoints *= -1;
                                        }

                                        ++other.maxHitPoints;
                                    } else {
                                        if (obj.maxHitPoints < 0) {
                                            obj.maxHitPoints *= -1;
                                        }

                                        obj.maxHitPoints += 5;

                                        if (other.maxHitPoints > 0) {
                                            other.maxHitPoints *= -1;
                                        }

                                        --other.maxHitPoints;
                                    }

                                    moving = false;
                                }
                            }

                            ++count;
                        } else if (collides(obj, other)) {
                            ;
                        }
                    }

                    short shotLimit = poolLimits[5];
                    int shotIndex = 0;
                    int shotCount = 0;

                    // Stops at the first shot that hits, then checks the player
                    while (true) {
                        if (shotIndex < spritePools[5].length && shotCount < shotLimit) {
                            GameObject shot = spritePools[5][shotIndex];

                            if (shot.active) {
                                ++shotIndex;
                                continue;
                            }

                            // While canMove is false, shots pass through.
                            if (!collides(obj, shot) || !canMove) {
                                ++shotCount;
                                ++shotIndex;
                                continue;
                            }

                            tryFireAt((shot.frameIndex + obj.frameIndex) / 2, (shot.frameCount + obj.frameCount) / 2);

                            if (shot.frameIndex < obj.frameIndex) {
                                obj.damage = (short) (obj.damage + 9);
                            } else {
                                obj.damage -= 9;
                            }

                            if (shot.frameCount > obj.frameCount) {
                                obj.maxHitPoints -= 9;
                            } else {
                                obj.maxHitPoints += 9;
                            }
                        }

                        // Player contact bounces the sprite by 6 and pushes the player vertically
                        // by 40, while fadeAlpha records the horizontal side.
                        if (player.phase == 1 && bounceTimer <= 0 && collides(player, obj)) {
                            if (player.delay >= 0) {
                                ++player.delay;
                            }

                            if (player.frameIndex > obj.frameIndex) {
                                if (obj.damage > 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage -= 6;
                                fadeAlpha = 6;
                            } else {
                                if (obj.damage < 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage += 6;
                                fadeAlpha = -6;
                            }

                            if (player.frameCount > obj.frameCount) {
                                if (obj.maxHitPoints > 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints -= 6;
                                player.speed = (short) (player.speed + 40);
                            } else {
                                if (obj.maxHitPoints < 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints += 6;
                                player.speed = (short) (player.speed - 40);
                            }
                        }
                        break;
                    }
                }
        }
    }

}
