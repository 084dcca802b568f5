import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Per-frame update routines for sprites: enemy movement, turrets, steered and chasing sprites,
// and the bouncing projectile and timed sprite pools.
public class GameCanvas extends Canvas
    implements Runnable
{

    public static boolean paused = false;
    public static int stage = 13;
    public static String recordStoreName = "ig_adsSIB";
    public static long frameDelay = 500L;
    public static long frameStartTime;
    public static boolean gameOver = false;
    public boolean canMove2 = true;
    public static int selectedIndex = -1;
    public static boolean cheatEnabled = false;
    public static GameObject currentEntity = null;
    public static boolean dying = false;
    public static boolean bossDefeated = false;
    public static boolean endPending = false;
    public static String statusText = "";
    public static String messageText = "";
    public static Image arrowImage = null;
    public static long elapsedTime = 0L;
    private static int frameCount = 0;
    public static final String highScoreNames[] = new String[5];
    public static boolean needsRedraw = true;
    public static int scrollSpeed;
    public static short difficulty2;
    
    /**
     * Entries are direction numbers in 0..7, the same range as the directionOffsets index.
     */
    public static final byte directionTable[][] = 
    {
        {
            3, 4, 5
        }, {
            2, 4, 6
        }, {
            1, 0, 7
        }
    };
    /**
     * Index 0 is (0,-1), and each step turns by 45 degrees clockwise when y grows downward. Every
     * animation used to index this table must be 0..7.
     */
    public static final short directionOffsets[][] = 
    {
        {
            0, -1
        }, {
            1, -1
        }, {
            1, 0
        }, {
            1, 1
        }, {
            0, 1
        }, {
            -1, 1
        }, {
            -1, 0
        }, {
            -1, -1
        }
    };    
    public static final int levelOffsets[] = 
    {
        0, 267, 534, 1313, 3873
    };
    public static GameObject spritePools[][];
    public static short poolLimits[];
    public static GameObject player;
    public static long frameTime = 0L;
    public static short bounceTimer;
public static void updateEnemy(GameObject sprite)
    {
        switch(sprite.type)
        {
        default:
            break;

        case 10100:
            if(difficulty2 == 0 && !dying)
                sprite.exploding = false;
            sprite.frameIndex += sprite.ammo;
            sprite.frameCount += sprite.speed;
            // directionTable is indexed by sign(...) results, so those must lie in 0..2.
            sprite.hitPoints = (short)directionTable[sign(sprite.speed)][sign(sprite.ammo)];
            break;

        case 20100:
            // delay holds a target row until it is passed in the direction of speed. It is then
            // zeroed, which also marks it as reached, so a target row of 0 starts the next stage
            // at once.
            if((sprite.speed < 0 && sprite.frameCount <= sprite.delay) || (sprite.speed > 0 && sprite.frameCount >= sprite.delay))
                sprite.delay = 0;
            if(sprite.delay == 0)
            {
                if(sprite.dead)
                {
                    int step = clamp(player.frameIndex - sprite.frameIndex, -sprite.ammo, sprite.ammo);
                    sprite.animation = (byte)(1 - sign(step));
                    sprite.frameIndex += step;
                } else
                {
                    sprite.frameIndex += sprite.ammo;
                    if(sprite.ammo > 0)
                    {
                        sprite.animation = 1;
                        // Away from the player, ammo grows by 1 in magnitude each frame, so the
                        // horizontal speed keeps rising. With ammo 0 the sprite does not move
                        // sideways.
                        sprite.ammo++;
                    } else
                    if(sprite.ammo < 0)
                    {
                        sprite.animation = -1;
                        sprite.ammo--;
                    } else
                    {
                        sprite.animation = 0;
                    }
                }
            }
            sprite.frameCount += sprite.speed;
            if(sprite.speed > 0)
                sprite.hitPoints = 12;
            else
                sprite.hitPoints = 9;
            // Base frame 12 when moving down and 9 otherwise, shifted by animation (-1, 0 or 1).
            sprite.hitPoints += sprite.animation;
            break;

        case 30100:
            // delay counts 0..rotation+1 before each turn, so the sprite turns every rotation+2
            // frames. With rotation 3 that is every 5th frame.
            if(sprite.delay > sprite.rotation)
            {
                sprite.animation += sprite.hitboxSize * 2;
                if(sprite.animation < 0)
                    sprite.animation += 16;
                if(sprite.animation > 15)
                    sprite.animation -= 16;
                sprite.delay = 0;
            } else
            {
                sprite.delay++;
            }
            // animation counts half-steps 0..15, and halving it picks one of the 8
            // directionOffsets entries. A single add or subtract of 16 only wraps correctly while
            // hitboxSize*2 is within ±16, e.g. 15 + 2 = 17 becomes 1, which is direction 0.
            sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation / 2][0];
            sprite.frameCount += sprite.speed * directionOffsets[sprite.animation / 2][1];
            sprite.hitPoints = (short)(sprite.animation / 2);
            break;

        case 40100:
            if(sprite.phase == 0)
            {
                if(sprite.delay == 0)
                {
                    sprite.frameCount += scrollSpeed * 2;
                    // offsetY counts down and is reloaded from offsetX, so animation advances
                    // every offsetX+1 frames. With offsetX 2 that is every 3rd frame.
                    if(sprite.offsetY == 0)
                    {
                        sprite.animation++;
                        sprite.offsetY = sprite.offsetX;
                    } else
                    {
                        sprite.offsetY--;
                    }
                    // Reaching animation 3 fires at most once and moves to phase 1, where the
                    // sprite moves opposite to its approach.
                    if(sprite.animation == 3)
                    {
                        if(sprite.damage < 0)
                            launchProjectile(sprite.frameIndex, sprite.frameCount, 0, 1, 0);
                        sprite.phase++;
                    }
                } else
                {
                    short stopY;
                    sprite.frameIndex += sprite.ammo;
                    // A delay of -1 stops at the player's current row. Any other value is the stop
                    // row itself and also sets damage to -1, which arms the single shot at
                    // animation 3.
                    if(sprite.delay == -1)
                        stopY = player.frameCount;
                    else
                    {
                        stopY = sprite.delay;
                        sprite.damage = -1;
                    }
                    if(sprite.frameCount >= stopY)
                        sprite.delay = 0;
                    sprite.frameCount += sprite.speed;
                }
            } else
            {
                sprite.frameIndex += sprite.ammo;
                sprite.frameCount -= sprite.speed;
            }
            if(sprite.animation == 0)
                sprite.hitPoints = 12;
            else
                sprite.hitPoints = (short)(13 + sprite.animation);
            break;

        case 50100:
            switch(sprite.phase)
            {
            default:
                break;

            case 0:
                // ammo decays by 1 toward 0 each frame, so the total slide is ammo+(ammo-1)+...+1.
                // An ammo of 4 slides 10 pixels.
                if(sprite.ammo != 0)
                {
                    sprite.frameIndex += sprite.ammo;
                    if(sprite.ammo > 0)
                        sprite.ammo--;
                    else
                        sprite.ammo++;
                } else
                {
                    sprite.phase++;
                }
                sprite.frameCount += sprite.speed;
                break;

            case 1:
                sprite.frameCount += sprite.speed;
                // Both branches shrink scale by |speed|. A speed of 0 never ends this phase.
                if(sprite.speed > 0)
                    sprite.scale -= sprite.speed;
                else
                    sprite.scale += sprite.speed;
                if(sprite.scale <= 0)
                    sprite.phase++;
                break;

            case 2:
                sprite.frameIndex += sprite.ammo;
                sprite.frameCount += sprite.speed;
                // ammo eases by 1 per frame toward gravity. speed is added twice in this phase, so
                // the vertical step is 2*speed.
                if(sprite.ammo < sprite.gravity)
                    sprite.ammo++;
                else
                if(sprite.ammo > sprite.gravity)
                    sprite.ammo--;
                sprite.frameCount += sprite.speed;
                break;
            }
            if(sprite.speed < 0)
            {
                sprite.hitPoints = 9;
                if(sprite.phase != 1)
                    if(sprite.ammo > 0)
                        sprite.hitPoints++;
                    else
                    if(sprite.ammo < 0)
                        sprite.hitPoints--;
            } else
            {
                sprite.hitPoints = 12;
                if(sprite.phase != 1)
                    if(sprite.ammo > 0)
                        sprite.hitPoints++;
                    else
                    if(sprite.ammo < 0)
                        sprite.hitPoints--;
            }
            break;

        case 60100:
            switch(sprite.phase)
            {
            case 0:
                if((sprite.speed < 0 && sprite.frameCount <= sprite.delay) || (sprite.speed > 0 && sprite.frameCount >= sprite.delay))
                    sprite.delay = 0;
                if(sprite.delay == 0)
                {
                    // Java division truncates toward zero, so speed -7 gives -1. speed falls each
                    // frame after the target row and rises before it.
                    sprite.frameCount += sprite.speed / 5 + scrollSpeed;
                    sprite.speed--;
                    if(sprite.dead)
                    {
                        sprite.frameIndex += clamp(player.frameIndex - sprite.frameIndex, -sprite.ammo, sprite.ammo);
                    } else
                    {
                        if(sprite.ammo > 0)
                            sprite.ammo++;
                        else
                        if(sprite.ammo < 0)
                            sprite.ammo--;
                        sprite.frameIndex += sprite.ammo;
                    }
                } else
                {
                    sprite.frameCount += sprite.speed / 6 + scrollSpeed;
                    sprite.speed++;
                }
                if(sprite.damage <= 0)
                {
                    if(player.frameCount < sprite.frameCount)
                    {
                        // The spawn point uses the same step formula as the move above, so the
                        // shots start where the sprite will be next frame.
                        short sx = (short)(sprite.frameIndex + sprite.ammo);
                        short sy = (short)(sprite.frameCount + sprite.speed / 5 + scrollSpeed);
                        launchProjectile(sx, sy, -1, -2, -2);
                        launchProjectile(sx, sy, 0, -2, -2);
                        launchProjectile(sx, sy, 1, -2, -2);
                    } else
                    {
                        short sx = (short)(sprite.frameIndex + sprite.ammo);
                        short sy = (short)(sprite.frameCount + sprite.speed / 5 + scrollSpeed);
                        launchProjectile(sx, sy, -1, 2, -2);
                        launchProjectile(sx, sy, 0, 2, -2);
                        launchProjectile(sx, sy, 1, 2, -2);
                    }
                    // damage is the reload counter: a volley fires when it reaches 0 or below,
                    // then it reloads from offsetY.
                    sprite.damage = sprite.offsetY;
                } else
                {
                    sprite.damage--;
                }
                break;
            }
            break;
        }
        if(sprite.type != 60100)
            sprite.radius = (short)(sprite.hitPoints * sprite.targetX);
    }
public static void updateTurret(GameObject sprite)
    {
        if(sprite.type == 10300)
        {
            sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
            sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                // Shots come when delay goes below 0, so a reload of offsetY gives offsetY+2
                // frames between shots.
                if(sprite.delay < 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.animation < 8)
            {
                sprite.parent.delay--;
                sprite.parent.offsetY = -1;
                sprite.animation = 8;
            } else
            if(sprite.animation == 8)
                sprite.animation = 9;
            else
                sprite.animation = 8;
        } else
        if(sprite.type == 50300)
        {
            switch(sprite.phase)
            {
            case 0:
            case 1:
                if(sprite.angle > 0)
                {
                    if(sprite.parent != null)
                    {
                        sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                        sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                    } else
                    {
                        sprite.frameCount += scrollSpeed;
                    }
                    if(sprite.hitPoints > 0)
                    {
                        if(sprite.delay <= 0)
                        {
                            sprite.damage += sprite.maxHitPoints;
                            // damage is kept in 1..24 as the circlePoints index, so circlePoints
                            // needs at least 25 entries. damage/4 then gives direction 0..6.
                            // Example: 22 + 5 = 27 wraps to 3.
                            while(sprite.damage > 24) 
                                sprite.damage -= 24;
                            launchProjectile(sprite.frameIndex + directionOffsets[sprite.damage / 4][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.damage / 4][1] * sprite.height, circlePoints[sprite.damage][0], circlePoints[sprite.damage][1], -2);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        // hitPoints counts 1..mass+1 while firing, then jumps to -shield and
                        // counts back up through 0. This gives a rest of shield+1 frames.
                        if(sprite.hitPoints > sprite.mass)
                            sprite.hitPoints = (short)(-sprite.shield);
                        else
                            sprite.hitPoints++;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                        sprite.firing = true;
                    } else
                    {
                        sprite.firing = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                        sprite.hitPoints++;
                    }
                } else
                if(sprite.animation < 4)
                {
                    sprite.parent.delay--;
                    sprite.parent.offsetY = -1;
                    sprite.firing = false;
                    sprite.cooldown = -1;
                    sprite.animation = 4;
                }
                break;

            case 100:
                if(sprite.angle > 0)
                {
                    sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                    sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                    if(sprite.offsetY >= 0)
                    {
                        sprite.firing = true;
                        if(sprite.delay < 0)
                        {
                            sprite.damage++;
                            // hitPoints sets the sweep rate: one circle step every hitPoints
                            // frames. It must be nonzero, since it divides damage below.
                            if(sprite.damage > 32 * sprite.hitPoints)
                                sprite.damage = 0;
                            launchProjectile(sprite.frameIndex + directionOffsets[sprite.damage / sprite.hitPoints / 4][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.damage / sprite.hitPoints / 4][1] * sprite.height, circlePoints[sprite.damage / sprite.hitPoints][0], circlePoints[sprite.damage / sprite.hitPoints][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                    } else
                    {
                        sprite.firing = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                    }
                } else
                if(sprite.parent != null)
                    if(sprite.animation < 4)
                    {
                        sprite.parent.delay--;
                        sprite.cooldown = -1;
                        sprite.animation = 4;
                        sprite.firing = false;
                    }
                break;
            }
        } else
        if(sprite.type == 20300)
        {
            switch(sprite.phase)
            {
            case 0:
                sprite.frameCount += scrollSpeed;
                if(sprite.angle > 0)
                {
                    if(sprite.hitPoints == 0)
                    {
                        if(sprite.ammo == 0 && sprite.speed == 0)
                            sprite.animation = directionOf((player.frameIndex - sprite.frameIndex) * 8, (player.frameCount - sprite.frameCount) * 8);
                        // With mass > 0, a burst lasts until damage passes mass. hitPoints 8 then
                        // starts the rest phase, which lasts until damage reaches shield.
                        if(sprite.mass > 0)
                            if(sprite.damage < sprite.mass)
                                sprite.damage++;
                            else
                            {
                                sprite.damage = 0;
                                sprite.hitPoints = 8;
                            }
                        if(sprite.delay <= 0)
                        {
                            if(sprite.ammo == 0 && sprite.speed == 0)
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, 1);
                            else
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, sprite.ammo, sprite.speed, 1);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        sprite.cooldown = 29;
                        sprite.firing = true;
                    } else
                    {
                        if(sprite.damage < sprite.shield)
                        {
                            sprite.damage++;
                            sprite.hitPoints = (short)(8 - sprite.animation);
                        } else
                        {
                            sprite.damage = 0;
                            sprite.hitPoints = 0;
                        }
                        sprite.cooldown = -1;
                        sprite.firing = false;
                    }
                } else
                if(sprite.firing)
                {
                    releaseSprite(sprite);
                } else
                {
                    sprite.firing = false;
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;

            case 100:
                if(sprite.parent != null)
                {
                    sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                    sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                }
                if(sprite.angle > 0)
                {
                    if(sprite.offsetY > 0)
                    {
                        // a damage of -1 aims at the player, otherwise it walks around the circle
                        if(sprite.damage == -1)
                            sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                        else
                        if(sprite.damage <= 16)
                            sprite.animation = (byte)(sprite.damage / 4);
                        else
                            sprite.animation = (byte)((sprite.damage + 2) / 4);
                        if(sprite.delay < 0)
                        {
                            if(sprite.damage == -1)
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                            else
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, circlePoints[sprite.damage][0], circlePoints[sprite.damage][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.firing = true;
                    } else
                    {
                        sprite.animation = 8;
                        sprite.firing = false;
                    }
                } else
                {
                    if(sprite.firing)
                    {
                        sprite.parent.delay--;
                        sprite.firing = false;
                    }
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;
            }
        } else
        if(sprite.type == 40300)
        {
            sprite.frameCount += scrollSpeed;
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.firing && frameTime > 0L)
            {
                releaseSprite(sprite);
            } else
            {
                sprite.firing = false;
                if(sprite.animation == 8)
                    sprite.animation = 9;
                else
                    sprite.animation = 8;
            }
        } else
        if(sprite.type == 30300)
        {
            sprite.frameCount += scrollSpeed;
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.firing && frameTime > 0L)
            {
                releaseSprite(sprite);
            } else
            {
                sprite.firing = false;
                if(sprite.animation == 9)
                    sprite.animation = 8;
                else
                    sprite.animation = 9;
            }
        }
        sprite.radius = (short)(sprite.targetX * sprite.animation);
}
public static void updateSteered(GameObject sprite)
	    {
	        if(difficulty2 == 2 && !bossDefeated)
	            sprite.exploding = false;
	        // Negative offsetY is raised to 0 before any use in this update.
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.angle > 0)
	        {
	            if(sprite.hitPoints > sprite.rotation)
	            {
	                // A paused sprite turns only in boss mode. hitboxSize is then zeroed, so it
	                // turns at most once.
	                if(sprite.hitboxSize != 0 && ((sprite.paused && sprite.bossMode) || !sprite.paused))
	                {
	                    sprite.animation += sprite.hitboxSize;
	                    // A single wrap keeps animation in 0..7 only while |hitboxSize| is at most
	                    // 8.
	                    if(sprite.animation < 0)
	                        sprite.animation += 8;
	                    if(sprite.animation > 7)
	                        sprite.animation -= 8;
	                }
	                // Only an unpaused sprite restarts its count. A paused one keeps hitPoints
	                // above rotation and from then on only drifts with scrollSpeed.
	                if(!sprite.paused)
	                    sprite.hitPoints = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.hitPoints++;
	            }
	            if(sprite.hitPoints <= sprite.rotation)
	            {
	                sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation][0];
	                sprite.frameCount += sprite.speed * directionOffsets[sprite.animation][1] + scrollSpeed;
	            } else
	            {
	                sprite.frameCount += scrollSpeed;
	            }
	            if(sprite.delay <= 0)
	                sprite.firing = true;
	        }
	        sprite.radius = (short)(sprite.animation * sprite.targetX);
	    }
	public static void updateChaser(GameObject sprite)
	    {
	        if(sprite.frameCount >= sprite.delay)
	        {
	            if(sprite.frameIndex > player.frameIndex)
	                sprite.ammo -= 5;
	            else
	            if(sprite.frameIndex < player.frameIndex)
	                sprite.ammo += 5;
	            // ammo changes by 5 per frame toward the player and is capped at ±timeLeft. It
	            // moves ammo/3 pixels, so timeLeft 15 allows at most 5 per frame. At equal x, ammo
	            // is left as it is.
	            if(sprite.ammo > sprite.timeLeft)
	                sprite.ammo = sprite.timeLeft;
	            else
	            if(sprite.ammo < -sprite.timeLeft)
	                sprite.ammo = (short)(-sprite.timeLeft);
	            sprite.frameIndex += sprite.ammo / 3;
	            sprite.speed++;
	            if(sprite.speed > sprite.maxSpeed)
	                sprite.speed = sprite.maxSpeed;
	            sprite.frameCount += sprite.speed / 2;
	            // This toggles between 0 and 1 only if hitPoints starts at 0 or 1.
	            sprite.hitPoints = (short)(1 - sprite.hitPoints);
	            if(sprite.animation == 0)
	                sprite.animation = 1;
	            else
	                sprite.animation = 0;
	        } else
	        {
	            // Until frameCount reaches delay the sprite shows frame 2 and moves only by
	            // speed/2.
	            sprite.animation = 2;
	            sprite.frameCount += sprite.speed / 2;
	        }
	        sprite.radius = (short)(sprite.targetX * sprite.animation);
	    }
	public static void updateSteeredWithPart(GameObject sprite)
	    {
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.angle > 0)
	        {
	            if(sprite.hitPoints > sprite.rotation)
	            {
	                if(sprite.hitboxSize != 0 && ((sprite.paused && sprite.bossMode) || !sprite.paused))
	                {
	                    sprite.animation += sprite.hitboxSize;
	                    if(sprite.animation < 0)
	                        sprite.animation += 8;
	                    if(sprite.animation > 7)
	                        sprite.animation -= 8;
	                }
	                if(!sprite.paused)
	                    sprite.hitPoints = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.hitPoints++;
	            }
	            if(sprite.hitPoints <= sprite.rotation)
	            {
	                sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation][0];
	                sprite.frameCount += sprite.speed * directionOffsets[sprite.animation][1] + scrollSpeed;
	            } else
	            {
	                sprite.frameCount += scrollSpeed;
	            }
	            if(sprite.delay <= 0)
	                sprite.firing = true;
	            // place the attached part according to the facing direction
	            GameObject part = sprite.subParts[0];
	            switch(sprite.animation)
	            {
	            case 0:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 1:
	                part.ammo = -1;
	                part.speed = -5;
	                break;
	            case 2:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 3:
	                part.ammo = 2;
	                part.speed = -3;
	                break;
	            case 4:
	                part.ammo = 0;
	                part.speed = -1;
	                break;
	            case 5:
	                part.ammo = -2;
	                part.speed = -3;
	                break;
	            case 6:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 7:
	                part.ammo = 1;
	                part.speed = -5;
	                break;
	            }
	        } else
	        {
	            // The firing flag guards the death work, so the item spawns and the part is
	            // cleared only once. Release also waits until frameTime exceeds 500. Before that
	            // the sprite scrolls and alternates frames 8 and 9.
	            if(sprite.firing)
	            {
	                sprite.firing = false;
	                sprite.subParts[0].cooldown = -1;
	                sprite.subParts[0].firing = false;
	                spawnRandomItem(sprite.frameIndex, sprite.frameCount);
	                if(frameTime > 500L)
	                    releaseSprite(sprite);
	            }
	            sprite.frameCount += scrollSpeed;
	            if(sprite.animation == 8)
	                sprite.animation = 9;
	            else
	                sprite.animation = 8;
	        }
	        sprite.radius = (short)(sprite.targetX * sprite.animation);
	    }
public static void updateBouncingProjectiles()
{
    short limit = poolLimits[4];
    int count = 0;
    int j = 0;
    // The scan stops after poolLimits[4] entries whose active flag is false, so that limit caps
    // the work per frame no matter how long the pool is. An entry is counted before the collision
    // test, so one released on contact still counts.
    for(; j < spritePools[4].length && count < limit; j++)
    {
        GameObject obj = spritePools[4][j];
        if(!obj.active)
        {
            count++;
            if(player.phase == 1 && bounceTimer <= 0 && collides(obj, player))
            {
                // A hit pushes the player by four times the offset between the centres plus four
                // times the projectile's own velocity. The projectile is then released and skips
                // the rest of this frame's update.
                player.ammo += (player.frameIndex - obj.frameIndex) * 4;
                player.speed += (player.frameCount - obj.frameCount) * 4;
                player.ammo += obj.ammo * 4;
                player.speed += obj.speed * 4;
                releaseSprite(obj);
                if(player.delay >= 0)
                    player.delay++;
                continue;
            }
            // posY feeds frameIndex and velocityX feeds frameCount, so timer acts as a per-frame
            // acceleration on the frameCount axis.
            obj.posY += obj.velocityY;
            obj.velocityX += obj.timer;
            if(obj.hitPoints > -2)
                obj.velocityX += scrollSpeed * 32;
            // positions are kept scaled by 33; round them to screen pixels
            obj.frameIndex = (short)((obj.posY + 16) / 33);
            obj.frameCount = (short)((obj.velocityX + 16) / 33);
            if(obj.frameCount < 0 || obj.frameCount > 128 || obj.frameIndex < 0 || obj.frameIndex > 128)
                releaseSprite(obj);
            // radius alternates between 0 and targetX on each frame.
            if(obj.radius == 0)
                obj.radius = obj.targetX;
            else
                obj.radius = 0;
        }
    }
}
public static void updateTimedSprites()
{
    short limit = poolLimits[6];
    int count = 0;
    int j = 0;
    for(; j < spritePools[6].length && count < limit; j++)
    {
        GameObject obj = spritePools[6][j];
        if(!obj.active)
        {
            count++;
            obj.hitPoints++;
            // The release check runs before the modulo so the end of the cycle can be seen. A
            // collided sprite is never released here, only by going off screen.
            if(obj.hitPoints == obj.maxHitPoints && !obj.collided)
            {
                releaseSprite(obj);
                continue;
            }
            if(obj.parent != null)
            {
                // A sprite with a parent keeps the fixed offset (lifetime, spawnX) from it.
                obj.frameIndex = (short)(obj.lifetime + obj.parent.frameIndex);
                obj.frameCount = (short)(obj.spawnX + obj.parent.frameCount);
            }
            // maxHitPoints must be nonzero. With 4 the counter runs 1, 2, 3 and is released on 4,
            // unless collided is set, in which case it wraps to 0 and loops.
            obj.hitPoints %= obj.maxHitPoints;
            // The sprite may sit up to targetX and targetY outside the 0..128 area before it is
            // released, so a partly visible sprite stays.
            if(obj.frameIndex <= 128 + obj.targetX && obj.frameCount <= 128 + obj.targetY && obj.frameIndex >= -obj.targetX && obj.frameCount >= -obj.targetY)
                obj.radius = (short)(obj.hitPoints * obj.targetX);
            else
                releaseSprite(obj);
        }
    }
}



}
