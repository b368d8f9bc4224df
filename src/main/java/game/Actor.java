package game;

import engine.core.ChoiceButton;
import engine.core.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One body on the ground strip: the player (Character), an enemy, or an item an enemy dropped.
 * x is the world x of its feet, y its height above the ground; hp 0 takes it off the strip.
 */
public class Actor {
    /** Type of the coin item, after the ItemTypes. */
    static final byte COIN = 3;

    /** The score: what an enemy is worth, what the player has earned in the level. */
    public short points;
    short hp;
    short maxHp;
    int x;
    int y;
    /** Faces left (the sprites face right). */
    boolean left;
    ChoiceButton sprite;
    /** An item lying on the ground, of type ItemType or COIN. */
    boolean item;
    byte type;
    short attack;
    short speed;
    /** Frames until an enemy may strike again. */
    int timer;

    public short getHp() {
        return hp;
    }

    public short getMaxHp() {
        return maxHp;
    }

    /**
     * An enemy walks to the player once she is within a screen and strikes when close; an item
     * waits to be touched.
     */
    void update(Character p) {
        int dx = p.x - x;
        if (item) {
            if (dx > -16 && dx < 16 && p.y < 24) {
                consume();
            }
            return;
        }
        left = dx < 0;
        if (timer > 0) {
            timer--;
        }
        if (sprite.isSequenceDone()) {
            sprite.setAnimation(0);
        }
        if (dx > 24 || dx < -24) {
            if (dx < Resources.screenWidth && dx > -Resources.screenWidth) {
                x += left ? -speed : speed;
            }
        } else if (timer == 0) {
            timer = 30;
            sprite.setAnimation(1);
            p.hit(attack);
        }
    }

    /**
     * An enemy takes damage and is knocked back; a dead one counts a kill and may leave an item.
     */
    void hit(int damage) {
        Character p = Flow.getInstance().player;
        hp -= damage;
        x += left ? 8 : -8;
        p.combo++;
        if (hp <= 0) {
            p.kills++;
            p.points += points;
            int r = Flow.random.nextInt(8);
            if (r < 6) {
                makeItem(r < 3 ? r : COIN);
            }
        }
    }

    void makeItem(int t) {
        item = true;
        type = (byte) t;
        hp = 1;
        y = 0;
        left = false;
        sprite = new ChoiceButton(Flow.itemImages[t], Flow.itemFrames[t]);
    }

    /**
     * The player takes this item: a coin adds coins, hp one HP, dahp all HP, attackUp the attack
     * bonus. The item leaves the strip.
     */
    public void consume() {
        Character p = Flow.getInstance().player;
        hp = 0;
        if (type == COIN) {
            p.coins += Flow.coinValue;
            return;
        }
        Flow.getInstance().getInventory().counts[type]++;
        p.stats[type]++;
        switch (type) {
        case ItemType.HEALTH:
            p.hp = (short) Math.min(p.hp + 1, p.maxHp);
            break;
        case ItemType.STAMINA:
            p.hp = p.maxHp;
            break;
        default:
            p.strength = 1;
            break;
        }
    }

    void paint(Graphics g, int viewX, int groundY) {
        if (hp > 0) {
            sprite.setTransform(left ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
            sprite.paint(g, x - viewX, groundY - y);
        }
    }
}
