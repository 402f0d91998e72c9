package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.Test;

public class CrcTest {

    /** An image's palette is swapped in place, so its chunk CRC is written again: as PNG readers check it. */
    @Test
    public void writesTheCrcOfAPlteChunk() {
        // 3 * 256 palette bytes, then 4 bytes into which appendCrc32 writes the CRC.
        byte[] chunk = new byte[3 * 256 + 4];
        for (int i = 0; i < chunk.length - 4; i++) {
            // Any varied bytes will do. They only need to give a CRC that is not trivial.
            chunk[i] = (byte) (i * 37 + 11);
        }
        GameCanvasBase.appendCrc32(chunk);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes());
        crc.update(chunk, 0, chunk.length - 4);
        // PNG stores the CRC of the chunk type plus data, big-endian, in the last 4 bytes.
        assertEquals((int) crc.getValue(), ByteBuffer.wrap(chunk, chunk.length - 4, 4).getInt());
    }
}
