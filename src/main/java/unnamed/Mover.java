/*
 * Describes a rectangle that travels between a start and an end point. configure sets both points,
 * the size, axis and mode and derives the step count; reset returns the rectangle to its start.
 * hitBounds follows bounds shifted down by one tile height and one tile shorter, so the top tile
 * row is left out of it.
 */
package unnamed;

public final class Mover {

    // properties
    Rect bounds, hitBounds;
    short startX, startY;
    short endX, endY;
    byte axis, mode;
    byte steps;
    boolean done;

    // constructor
    public Mover() {
        bounds = new Rect();
        hitBounds = new Rect();
    }

    // methods
    public final void reset() {
        bounds.x = startX;
        bounds.y = startY;
        hitBounds.x = bounds.x;
        hitBounds.y = bounds.y + TileMap.tileHeight;
        done = false;
    }

    public final void configure(
            int startX, int startY,
            int endX, int endY,
            int width, int height,
            byte axis, byte mode,
            byte step) {

        this.startX = (short) startX;
        this.startY = (short) startY;

        this.endX = (short) endX;
        this.endY = (short) endY;

        this.axis = axis;
        this.mode = mode;

        // configure the collision/bounds rects
        bounds.x = this.startX;
        bounds.y = this.startY;

        bounds.width = width;
        bounds.height = height;

        hitBounds.x = bounds.x;
        hitBounds.y = bounds.y + TileMap.tileHeight;
        hitBounds.width = bounds.width;
        // Example: height 32 with a tile height of 16 gives a 16-high hit area starting 16 below
        // bounds.y.
        hitBounds.height = (bounds.height - TileMap.tileHeight);

        // axis 0 and 1 step along x, the others along y
        if ((this.axis == 1) || this.axis == 0) {
            // Example: startX 10, endX 70, step 6 gives 10 steps. step must be non-zero, and
            // results above 127 wrap on the byte cast, so 200 becomes -56 and is then forced to 1.
            this.steps = (byte) (Math.abs(this.startX - this.endX) / step);
        } else {
            this.steps = (byte) (Math.abs(this.startY - this.endY) / step);
        }

        // at least one step
        if (this.steps <= 1) {
            this.steps = 1;
        }
        this.done = false;
    }
}
