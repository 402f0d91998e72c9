/*
 * Holds player state; the constructor allocates position only, so velocity stays null until
 * assigned.
 */
package unnamed;

public final class PlayerState {

    // properties
    public byte state;
    public byte mode;
    public byte frame;
    public int health;
    public int energy;
    public boolean facingLeft;
    public Rect position;
    public Rect velocity;

    // constructor
    public PlayerState() {
        position = new Rect();
    }
}
