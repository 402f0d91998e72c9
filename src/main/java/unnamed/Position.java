/*
 * Holds a mutable integer x and y pair that starts at the origin, and reset returns it there.
 */
package unnamed;

public final class Position {

    // properties
    public int x, y;

    // constructor
    public Position() {
        reset();
    }

    // methods
    public final void reset() {
        x = y = 0;
    }
}
