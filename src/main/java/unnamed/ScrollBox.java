/*
 * Keeps the geometry and flags of a scrollable box: frame is the outer rectangle, bar takes its
 * size, and thumb sits inside it 4 pixels lower. setBounds places all three and stores maxScroll;
 * reset shrinks them to zero size and clears the flags and scroll position.
 */
package unnamed;

public final class ScrollBox {

    // Properties
    Rect frame;
    Rect bar;
    Rect thumb;
    int maxScroll;
    int scrollPos;
    boolean dragging;
    boolean dirty;
    boolean pressed;
    boolean focused;
    boolean enabled;

    // Constructor
    public ScrollBox() {
        frame = new Rect();
        bar = new Rect();
        thumb = new Rect();
        enabled = true;
    }

    // Restore default state
    public final void reset() {
        // Only sizes are zeroed here; positions, maxScroll and focused keep their values.
        frame.setSize(0, 0);
        bar.setSize(0, 0);
        thumb.setSize(0, 0);
        dirty = false;
        pressed = false;
        enabled = true;
        dragging = false;
        scrollPos = 0;
    }

    // Sets frame position, dimensions, and limits
    public final void setBounds(int x, int y, int width, int height, int maxScroll) {
        frame.x = x;
        frame.y = y;
        frame.width = width;
        frame.height = height;

        bar.width = width;
        bar.height = height;
        this.maxScroll = maxScroll;

        thumb.x = frame.x;
        // Example: a frame at y 20 with height 60 gives a thumb at y 24 with height 56, with the
        // same x and width.
        thumb.y = frame.y + 4;
        thumb.width = frame.width;
        thumb.height = (frame.height - 4);
        enabled = true;
        dirty = false;
    }

}
