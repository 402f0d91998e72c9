/*
 * Bundles an entity's state; the constructor allocates rect only, so velocity and timers stay null
 * until assigned.
 */
package unnamed;

public final class Entity {

    // properties
    Rect rect;
    Rect velocity;
    byte group;
    byte mode;
    byte anim;
    byte frame;
    byte nextAnim;
    int health;
    boolean facingLeft;
    boolean dead;
    boolean active;
    long[] timers;

    // constructor
    public Entity() {
        rect = new Rect();
    }
}
