/*
 * Pairs a byte-array input stream with an int read position, both package-visible.
 */
package unnamed;

import java.io.ByteArrayInputStream;

final class ByteSource
{
    ByteArrayInputStream stream;
    int position;
}
