package unnamed;

// A header of a sprite frame, referencing the cells it holds
public final class SpriteHeader {

    /**
     * Signed bytes limit cell positions and sizes to -128..127.
     */
    byte cellX;
    byte cellY;
    byte cellWidth;
    byte cellHeight;
    byte cellLayer;
    Cell[] cells;

    public SpriteHeader() {
    }
}
