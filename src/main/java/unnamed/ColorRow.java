/*
 * Shares one static int array across the package; nothing here allocates it.
 */
package unnamed;

final class ColorRow {

    static int[] pixels;
}
