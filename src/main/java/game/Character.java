package game;

import engine.core.ChoiceButton;
import engine.core.Resources;
import engine.input.FlagKeys;

/**
 * The player (Flow.player, Flow.actors[0]). She moves and fights by the help pages' keys, carries
 * the coins, and keeps the counts a Contract saves. Sprite animations: 0 stands, 1 crouches, 2
 * strikes (plays once).
 */
public class Character extends Actor {
    short coins;
    /** Items of each ItemType used in the run. */
    short[] stats = new short[getStatCount()];
    short kills;
    /** Hits in a row without being hurt. */
    short combo;
    /** 1 while the attack bonus is on: her strikes do twice the damage. */
    byte strength;
    /** Frames played in the level. */
    private int frames;
    private int vx;
    private int vy;
    private int jumps;
    private int dash;
    private int hurt;
    private int cool;
    private int tapDir;
    private int tapTime;
    private boolean crouch;
    private int anim;

    /** Makes the player, once the unit art is loaded (Flow.prepareUnits). */
    public static void init() {
        Flow flow = Flow.getInstance();
        flow.player = new Character();
        flow.player.sprite = new ChoiceButton(flow.unitImages[0], flow.unitFrames[0]);
        flow.actors[0] = flow.player;
    }

    public static int getStatCount() {
        return 3;
    }

    public short getCoins() {
        return coins;
    }

    public short getStat(int i) {
        return stats[i];
    }

    public short getKills() {
        return kills;
    }

    public short getScore() {
        return points;
    }

    /** Seconds played in the level (16 frames a second). */
    public short getPlayTime() {
        return (short) (frames / 16);
    }

    public short getCombo() {
        return combo;
    }

    public int getStrengthLevel() {
        return strength;
    }

    /** Pays the price of an item bought in the shop. */
    public void addItem(short price) {
        coins -= price;
    }

    /** Writes her values into the running game's contract, so a replay of the level starts from them. */
    public void applyChanges() {
        store(Flow.getInstance().states[0]);
    }

    /** Takes the values of c at the start of a level. */
    void load(Contract c) {
        hp = c.hp;
        maxHp = c.maxHp;
        coins = c.coins;
        strength = (byte) (c.flags & 1);
        System.arraycopy(c.attributes, 0, stats, 0, stats.length);
        x = 40;
        y = vy = jumps = dash = hurt = cool = frames = tapDir = tapTime = anim = 0;
        sprite.setAnimation(0);
        kills = combo = points = 0;
        left = false;
    }

    void store(Contract c) {
        Flow flow = Flow.getInstance();
        c.hp = hp;
        c.maxHp = maxHp;
        c.coins = coins;
        c.attributes = new short[stats.length];
        System.arraycopy(stats, 0, c.attributes, 0, stats.length);
        c.kills = getKills();
        c.score = getScore();
        c.playTime = getPlayTime();
        c.combo = getCombo();
        c.flags = strength;
        c.stage = flow.currentStage;
        c.level = flow.currentLevel;
    }

    /**
     * One frame of play: 4/6 walk, a double tap dashes, 2 jumps (again in the air), 1/3 jump left
     * or right, 8 crouches, 5 strikes (twice as hard jumping or dashing), 0 rains arrows on every
     * enemy on the screen, 7 is the special strike.
     */
    void control() {
        frames++;
        if (hurt > 0) {
            hurt--;
        }
        if (cool > 0) {
            cool--;
        }
        int tap = Resources.input.wasPressed(FlagKeys.LEFT) ? -1 : Resources.input.wasPressed(FlagKeys.RIGHT) ? 1 : 0;
        if (tap != 0) {
            if (tap == tapDir && frames - tapTime < 8 && jumps == 0) {
                dash = 8;
            }
            tapDir = tap;
            tapTime = frames;
            left = tap < 0;
        }
        crouch = jumps == 0 && Resources.input.isDown(FlagKeys.DOWN);
        if (Resources.input.wasPressed(FlagKeys.UP) && jumps < 2) {
            jump(0);
        } else if (Resources.input.wasPressed(FlagKeys.NUM1 | FlagKeys.NUM3) && jumps == 0) {
            left = Resources.input.wasPressed(FlagKeys.NUM1);
            jump(left ? -Flow.walkSpeed : Flow.walkSpeed);
        }
        if (Resources.input.wasPressed(FlagKeys.FIRE)) {
            strike(8, dash > 0 ? 56 : 32, dash > 0 || jumps > 0 ? 2 : 1);
            sprite.setAnimation(anim = 2);
        } else if (cool == 0 && Resources.input.wasPressed(FlagKeys.NUM0)) {
            strike(Resources.screenWidth, Resources.screenWidth, 1);
            cool = 60;
        } else if (cool == 0 && Resources.input.wasPressed(FlagKeys.NUM7)) {
            strike(8, 120, 3);
            cool = 60;
        }
        if (dash > 0) {
            dash--;
            x += left ? -Flow.dashSpeed : Flow.dashSpeed;
        } else if (jumps == 0 && !crouch && anim != 2) {
            if (Resources.input.isDown(FlagKeys.LEFT)) {
                left = true;
                x -= Flow.walkSpeed;
            } else if (Resources.input.isDown(FlagKeys.RIGHT)) {
                left = false;
                x += Flow.walkSpeed;
            }
        }
        if (jumps > 0) {
            x += vx;
            y += vy;
            vy -= 2;
            if (y <= 0) {
                y = jumps = 0;
            }
        }
        x = Math.max(0, Math.min(x, Flow.getInstance().length));
        int a = anim == 2 && !sprite.isSequenceDone() ? 2 : crouch ? 1 : 0;
        if (a != anim) {
            sprite.setAnimation(anim = a);
        }
    }

    private void jump(int dx) {
        vx = dx;
        vy = Flow.jumpSpeed;
        jumps++;
    }

    /** Hits each enemy from back px behind her to range px in front of her. */
    private void strike(int back, int range, int times) {
        Actor[] actors = Flow.getInstance().actors;
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            int dx = left ? x - a.x : a.x - x;
            if (!a.item && a.hp > 0 && dx >= -back && dx <= range) {
                a.hit(times * Flow.damage * (strength + 1));
            }
        }
    }

    /** An enemy's strike: it misses her in the air, crouching, or just after a hit. */
    void hit(int damage) {
        if (jumps == 0 && !crouch && hurt == 0) {
            hp -= damage;
            hurt = 20;
            combo = 0;
        }
    }
}
