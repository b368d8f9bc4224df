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
    public short kills;
    public short score;
    public short playTime;
    public short combo;
    /** hp, dahp and attackUp items taken since the last save (-1: nothing counted yet). */
    public short itemA;
    public short itemB;
    public short itemC;
    /** The stage, and the level in it; stage 0 means the contract holds nothing. */
    public byte stage;
    public byte level;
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
        kills = c.kills;
        score = c.score;
        playTime = c.playTime;
        combo = c.combo;
        itemA = c.itemA;
        itemB = c.itemB;
        itemC = c.itemC;
        stage = c.stage;
        level = c.level;
        flags = c.flags;
    }

    public boolean isValid() {
        return stage > 0;
    }

    /** Layout: byte stage, byte level, then shorts hp, maxHp, coins, kills, score, playTime, combo. */
    public void readLevelRecord(DataInputStream in) throws IOException {
        stage = in.readByte();
        level = in.readByte();
        hp = in.readShort();
        maxHp = in.readShort();
        coins = in.readShort();
        kills = in.readShort();
        score = in.readShort();
        playTime = in.readShort();
        combo = in.readShort();
    }

    public void writeLevelRecord(DataOutputStream out) throws IOException {
        out.writeByte(stage);
        out.writeByte(level);
        out.writeShort(hp);
        out.writeShort(maxHp);
        out.writeShort(coins);
        out.writeShort(kills);
        out.writeShort(score);
        out.writeShort(playTime);
        out.writeShort(combo);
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
