package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One state of a run: what the player has and the level she is at. Flow.states[0] is the running
 * game (each level starts from it); the save slots and the level records are Contracts too.
 */
public class Contract {
    public short hp;
    public short maxHp;
    public short coins;
    /** How many items of each ItemType she has used, Character.getStatCount() entries. */
    public short[] attributes = new short[0];
    /** Kills, score, play time (seconds) and hits in a row, counted in the level. */
    public short power;
    public short defense;
    public short agility;
    public short luck;
    /** hp, dahp and attackUp items taken since the last save (-1: nothing counted yet). */
    public short itemA;
    public short itemB;
    public short itemC;
    /** The stage, and the level in it; stage 0 means the contract holds nothing. */
    public byte levelId;
    public byte stageId;
    /** Bit 0: the attack bonus is on. */
    public short flags;

    public Contract() {
    }

    public Contract(Contract c) {
        hp = c.hp;
        maxHp = c.maxHp;
        coins = c.coins;
        attributes = new short[c.attributes.length];
        System.arraycopy(c.attributes, 0, attributes, 0, attributes.length);
        power = c.power;
        defense = c.defense;
        agility = c.agility;
        luck = c.luck;
        itemA = c.itemA;
        itemB = c.itemB;
        itemC = c.itemC;
        levelId = c.levelId;
        stageId = c.stageId;
        flags = c.flags;
    }

    public boolean isValid() {
        return levelId > 0;
    }

    /** Layout: byte stage, byte level, then shorts hp, maxHp, coins, power, defense, agility, luck. */
    public void readLevelRecord(DataInputStream in) throws IOException {
        levelId = in.readByte();
        stageId = in.readByte();
        hp = in.readShort();
        maxHp = in.readShort();
        coins = in.readShort();
        power = in.readShort();
        defense = in.readShort();
        agility = in.readShort();
        luck = in.readShort();
    }

    public void writeLevelRecord(DataOutputStream out) throws IOException {
        out.writeByte(levelId);
        out.writeByte(stageId);
        out.writeShort(hp);
        out.writeShort(maxHp);
        out.writeShort(coins);
        out.writeShort(power);
        out.writeShort(defense);
        out.writeShort(agility);
        out.writeShort(luck);
    }

    /** Layout: the level record, shorts itemA, itemB, itemC, flags, byte n, n shorts of attributes. */
    public void readGameRecord(DataInputStream in) throws IOException {
        readLevelRecord(in);
        itemA = in.readShort();
        itemB = in.readShort();
        itemC = in.readShort();
        flags = in.readShort();
        attributes = new short[in.readByte()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = in.readShort();
        }
    }

    public void writeGameRecord(DataOutputStream out) throws IOException {
        writeLevelRecord(out);
        out.writeShort(itemA);
        out.writeShort(itemB);
        out.writeShort(itemC);
        out.writeShort(flags);
        out.writeByte(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            out.writeShort(attributes[i]);
        }
    }
}
