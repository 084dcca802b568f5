/**
 * Holds one game entity's state as public mutable fields with no methods, so other code reads and
 * writes them directly. Each instance can point to a parent object and has an eighteen-slot
 * sub-object array, forming a simple tree.
 */
public class GameObject {

    public byte animation;
    public byte releaseDelay;
    public byte layer;
    public int points;
    public int fixedY;
    /**
     * New objects start free; the other booleans start false and the numbers start at zero.
     */
    public boolean free = true;
    public short y;
    public short x;
    public short delay;
    public short offsetY;
    public int fixedSpeedX;
    public int fixedSpeedY;
    public int score;
    public int counter;
    public short offsetX;
    public short frameX;
    public int id;
    public int fixedX;
    public short frame;
    public short maxHitPoints;
    public short speedX;
    public short speedY;
    public short damage;
    public short imageId;
    public byte phase;
    public short frameY;
    public short frameWidth;
    public short frameHeight;
    public short rotation;
    public byte partCount;
    public boolean dropsItem;
    public int data;
    public short[] record;
    public boolean vulnerable;
    public byte drawLayer;
    public short burstCount;
    public short hitboxSize;
    public boolean releaseOffscreen;
    public boolean grounded;
    public boolean homing;
    public short timeLeft;
    public short shield;
    public boolean paused;
    public GameObject parent;
    /**
     * A fresh array is allocated for every instance, even one that never uses sub-objects, and all
     * of its slots start null, so callers must check each slot before use.
     */
    public GameObject[] subParts = new GameObject[18];
    public byte variant;
    public short rotationAngle;
    public short mass;
    public boolean looping;
    public short gravity;
    public short wobble;
    public boolean bossMode;
    public boolean breaksOnContact;
    public short scale;
    public short anchorX;
    public short health;
    public short anchorY;
    public short spawnY;
    public short halfWidth;
    public short halfHeight;
    public short sourceRecord;
    public byte layerSlot;
    public int serial;
}
