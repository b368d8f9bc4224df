package game;

/**
 * The items the shop sells and enemies drop: each one's index in Flow.itemImages.
 */
public interface ItemType {
    /** hp: one HP back. */
    byte HEALTH = 0;
    /** dahp: all HP back. */
    byte STAMINA = 1;
    /** attackUp: the attack bonus. */
    byte POWER = 2;
}
