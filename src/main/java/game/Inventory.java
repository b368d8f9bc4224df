package game;

/**
 * The hp, dahp and attackUp items the player took since the last save, and the stage and level
 * the counts go with.
 */
public class Inventory {
    /** Count of each ItemType taken. */
    short[] counts = new short[3];
    byte stage;
    byte level;

    public short getCountA() {
        return counts[ItemType.HEALTH];
    }

    public short getCountB() {
        return counts[ItemType.STAMINA];
    }

    public short getCountC() {
        return counts[ItemType.POWER];
    }

    public void clear() {
        counts = new short[3];
    }

    public byte getStage() {
        return stage;
    }

    public byte getLevel() {
        return level;
    }
}
