package unnamed;

// One frame of an animation: its size, its movement and the spans drawn
public final class Part {

    /**
     * Bytes, so width, height, x and y each hold -128 to 127.
     */
    byte spanCount;
    byte width;
    byte height;
    byte x;
    byte y;
    Rect box;
    Span[] spans;
}
