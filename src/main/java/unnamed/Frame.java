/*
 * Holds a byte count and an array of Part; both start unset.
 */
package unnamed;

public final class Frame {

    byte partCount;
    Part[] parts;
}
