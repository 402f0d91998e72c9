/*
 * Holds one source rectangle, an origin plus width and height, each stored as a short.
 */
package unnamed;

public final class Cell {

    short srcX;
    short srcY;
    short width;
    short height;

    public Cell(short srcX, short srcY, short width, short height) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
    }
}
