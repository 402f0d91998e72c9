/*
 * Holds one frame of sprite data: origin offsets, a layer value and the headers it groups, all set
 * through the fields directly.
 */
package unnamed;

public final class SpriteFrame {

    byte originX;
    byte originY;
    byte layer;
    SpriteHeader[] headers;

    public SpriteFrame() {
    }
}
