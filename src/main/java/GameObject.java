/**
 * Plain mutable record for a single game entity. Every field is public and has no accessors, so
 * any class can change it directly. The fields are never checked against each other.
 */
public class GameObject {

    public byte animation;
    public byte type;
    public byte layer;
    public int index;
    public int velocityX;
    /**
     * New objects start active; the other booleans start false and the numbers start at zero.
     */
    public boolean active = true;
    public short frameCount;
    public short frameIndex;
    public short delay;
    public short offsetY;
    public int velocityY;
    public int timer;
    public int score;
    public int counter;
    public short offsetX;
    public short radius;
    public int posX;
    public int posY;
    public short hitPoints;
    public short maxHitPoints;
    public short ammo;
    public short speed;
    public short damage;
    public short cooldown;
    public byte phase;
    public short level;
    public short targetX;
    public short targetY;
    public short rotation;
    public byte weaponType;
    public boolean flipped;
    public int data;
    public short[] frames;
    public boolean firing;
    public byte state;
    public short burstCount;
    public short hitboxSize;
    public boolean exploding;
    public boolean grounded;
    public boolean dead;
    public short timeLeft;
    public short shield;
    public boolean paused;
    /**
     * Null unless assigned; nothing here keeps it consistent with the parent's subParts.
     */
    public GameObject parent;
    /**
     * Every instance allocates 18 slots up front, even if it never uses them. The slots stay null
     * until they are filled, so readers must check for null.
     */
    public GameObject[] subParts = new GameObject[18];
    public byte variant;
    public short rotationAngle;
    public short mass;
    public boolean collided;
    public short gravity;
    public short wobble;
    public boolean bossMode;
    public boolean visible;
    public short scale;
    public short lifetime;
    public short angle;
    public short spawnX;
    public short spawnY;
    public short width;
    public short height;
    public short extra;
    public byte facing;
    public int serial;
}
