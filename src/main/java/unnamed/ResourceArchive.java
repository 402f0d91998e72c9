package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static front for one shared ResourcePack, plus helpers that find the PLTE chunk of a PNG.
 */
public final class ResourceArchive {

    private static final ResourcePack pack;
    /**
     * Offset of the PLTE data from the start of the PNG. It is shared between calls and only valid
     * right after findChunk.
     */
    private static int chunkOffset;

    static {
        pack = new ResourcePack();
    }

    private ResourceArchive() {
    }

    public static Image loadImage(InputStream stream) throws IOException {
        return Image.createImage(stream);
    }

    public static Image loadImageBytes(byte[] buffer, int offset, int length) {
        return Image.createImage(buffer, offset, length);
    }

    public static Image getImage(int resid, byte[] palette) {
        return pack.loadImage(resid, palette);
    }

    // Swaps the PLTE chunk data of the PNG in buffer with newPal; newPal receives the old bytes
    public static void swapAt(byte[] buffer, int offset, byte[] newPal) {
        if (newPal == null) {
            return;
        }

        DataInputStream stream = openStream(buffer, offset, buffer.length - offset);
        byte temp = 0;
        boolean found = false;
        int chunkPos = 0;

        try {
            if (findChunk(stream) != -1) {

                // findChunk counts from the PNG start, so adding offset turns it into an index
                // into buffer.
                chunkPos = offset + chunkOffset;
                found = true;
            }
            if (found) {
                int i = 0;
                int j = chunkPos;
                while (i < newPal.length) {
                    temp = buffer[j];
                    buffer[j++] = newPal[i];
                    newPal[i++] = temp;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Reads the PLTE chunk of the given resource's PNG
    public static byte[] readPalette(int resid) {
        DataInputStream stream;

        stream = pack.streamEntry(resid);
        if (stream.markSupported()) {
            stream.mark(0);
        }
        return readBlock(stream);
    }

    // Reads the PLTE chunk data and its CRC, or returns null
    private static byte[] readBlock(DataInputStream stream) {
        byte[] output = null;
        int size = 0;

        try {
            if ((size = findChunk(stream)) >= 0) {
                // The extra 4 bytes take the CRC too: a 3-colour palette of size 9 gives 13 bytes.
                // A read error returns null.
                output = new byte[size + 4];
                stream.readFully(output);
            }
        } catch (Exception ex) {
        }
        return output;
    }

    // Walks the PNG chunks up to PLTE and returns its length, or -1 when IEND comes first;
    // chunkOffset is left at the chunk data
    private static int findChunk(DataInputStream stream) throws IOException {
        // Skips the 8-byte signature. Every chunk is length, type, data and a 4-byte CRC.
        stream.skipBytes(8);
        int size = -1, type = 0;
        boolean found = false;
        chunkOffset = 8;
        while (true) {
            size = stream.readInt();
            type = stream.readInt();
            chunkOffset += 8;
            // Chunk types are compared as big-endian ASCII ints.
            if (0x504C5445 == type) { // PLTE
                found = true;
                break;
            }
            if (0x49454E44 == type) { // IEND
                break;
            }
            // Data and CRC are skipped. A stream with neither PLTE nor IEND ends in an
            // EOFException from readInt.
            stream.skipBytes(size + 4);
            chunkOffset += size + 4;
        }
        if (found) {
            return size;
        }
        return -1;
    }

    // Raw bytes of a resource
    public static byte[] readResource(int resid) {
        return pack.readBytes(resid);
    }

    // Size of a resource
    public static int sizeOf(int resid) {
        return pack.loadBlockInfo(resid);
    }

    public static byte getFlag(int resid) {
        return pack.getAttribute(resid);
    }

    public static void clear() {
        pack.reset();
    }

    // Wraps part of a byte array in a DataInputStream
    public static DataInputStream openStream(byte[] source, int offset, int length) {
        return (new DataInputStream(new ByteArrayInputStream(source, offset, length)));
    }
}
