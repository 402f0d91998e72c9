/*
 * Holds one glyph record as BitmapFont reads it: character code, atlas x and y, and advance width.
 */
package unnamed;

public final class Glyph {

    byte charCode;
    short x;
    short y;
    short advance;

}
