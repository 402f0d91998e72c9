/*
 * Loads resource packs and hands out their entries as images, byte arrays, streams or attribute
 * bytes. Each id carries a pack number above its low ten bits and an entry index in them. Every
 * public accessor first calls ensurePack, which loads the pack's size table, attributes and shared
 * data blob into the instance when the pack number changes. currentPack is static while the tables
 * belong to the instance, and in-memory entries are found by summing the sizes of the entries
 * before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourcePack {
    /**
     * Pack whose tables are loaded, or -1 after reset, so that the next positive pack id triggers
     * a load.
     */
    private static int currentPack = -1;
    private boolean hasSharedData;
    private boolean inMemory;
    /**
     * Byte length of each entry, indexed by the low ten bits of an id.
     */
    private int[] sizes;
    private byte[] memoryData;
    private byte[] attributes;
    private static StringBuffer pathBuffer = new StringBuffer(8);

    public final Image loadImage(int id, byte[] buf) {
        ensurePack(id);
        int index = id & 1023;
        byte[] data = entryData(index);
        int offset = offsetOf(index);
        // The same swapAt call is made before and after decoding, around the entry's bytes at
        // offset.
        ResourceArchive.swapAt(data, offset, buf);
        Image image = ResourceArchive.loadImageBytes(data, offset, sizes[index]);
        ResourceArchive.swapAt(data, offset, buf);
        return image;
    }

    public final byte[] readBytes(int id) {
        ensurePack(id);
        id &= 1023;
        byte[] bytes = new byte[sizes[id]];
        if (inMemory) {
            System.arraycopy(memoryData, offsetOf(id), bytes, 0, bytes.length);
        } else {
            // Without a shared blob, each entry is read from its own resource file, named by
            // buildPath with the entry index.
            byte[] target = bytes;
            DataInputStream stream = openStream(buildPath(currentPack, id));
            try {
                stream.readFully(target, 0, target.length);
            } catch (Exception e) {
                // Read failures come out as RuntimeException, and the stream is closed either way.
                throw new RuntimeException(e.toString());
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }

            }
        }

        return bytes;
    }

    public final int loadBlockInfo(int id) {
        ensurePack(id);
        int index = id & 1023;
        // Points the shared reader in GameCanvasBase at the entry's first byte; the caller reads
        // the returned number of bytes from there.
        GameCanvasBase.inputData = entryData(index);
        GameCanvasBase.readPos = offsetOf(index);
        return sizes[index];
    }

    public final DataInputStream streamEntry(int id) {
        ensurePack(id);
        id &= 1023;
        return ResourceArchive.openStream(entryData(id), offsetOf(id), sizes[id]);
    }

    public final byte getAttribute(int id) {
        ensurePack(id);
        return attributes[id & 1023];
    }

    /**
     * In memory, an entry starts after all earlier entries: with sizes {10, 20, 5}, index 2 starts
     * at 30. Otherwise each entry is its own array, so the offset is 0.
     */
    private int offsetOf(int id) {
        ensurePack(id);
        id &= 1023;
        int offset = 0;
        if (inMemory) {
            while(--id >= 0) {
                offset += sizes[id];
            }
        }

        return offset;
    }

    private byte[] entryData(int id) {
        ensurePack(id);
        return inMemory ? memoryData : readBytes(id);
    }

    private void ensurePack(int id) {
        // the bits above the low ten select the pack, the low ten bits the entry
        int packId;
        // A pack number of 0 keeps the current pack, which is what happens for the already masked
        // indexes that offsetOf and entryData receive.
        if ((packId = id >> 10) != 0 && packId != currentPack) {
            reset();
            if (packId > 0) {
                try {
                    ResourcePack self = this;
                    inMemory = true;
                    self.hasSharedData = true;
                    DataInputStream stream;
                    if ((stream = self.openStream(buildPath(packId, -1))) != null) {
                        readHeader(stream);
                        stream.close();
                    }
                } catch (Exception e) {
                }

                // Set even when the header could not be opened or read, so the same pack is not
                // loaded again until reset.
                currentPack = packId;
            }
        }
    }

    private boolean readHeader(DataInputStream stream) {
        reset();
        currentPack = 0;

        boolean result;
        try {
            // each entry size is stored in two or four bytes, big-endian
            int entryWidth = (1 + (stream.read() & 1)) << 1;
            char count = stream.readChar();
            byte[] table;
            stream.readFully(table = new byte[entryWidth * count]);
            sizes = new int[count];
            int pos = 0;

            for(int entry = 0; entry < count; ++entry) {
                for(int byteIndex = entryWidth - 1; byteIndex >= 0; --byteIndex) {
                    // Big-endian assembly: with width 2 and bytes 0x01 0x2C, byteIndex 1 shifts
                    // the first byte by 8, giving 256 + 44 = 300.
                    sizes[entry] |= (255 & table[pos++]) << (byteIndex << 3);
                }
            }

            stream.readFully(attributes = new byte[count]);
            if (hasSharedData) {
                // The shared data is a length-prefixed blob, which offsetOf treats as all entries
                // stored back to back.
                memoryData = new byte[stream.readInt()];
                stream.readFully(memoryData);
            }

            return true;
        } catch (Exception e) {
            reset();
            result = false;
        }

        return result;
    }

    public final void reset() {
        sizes = null;
        attributes = null;
        memoryData = null;
        currentPack = -1;
    }

    private DataInputStream openStream(String path) {
        InputStream input;
        return (input = getClass().getResourceAsStream(path)) != null ? new DataInputStream(input) : null;
    }

    /**
     * With id -1 this names the pack's header file, and otherwise a file for one entry. One static
     * buffer is emptied and refilled on each call.
     */
    private static String buildPath(int pack, int id) {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        GameCanvasBase.appendInt(pathBuffer, pack);
        if (id != -1) {
            pathBuffer.append("part");
            GameCanvasBase.appendInt(pathBuffer, id);
        }

        pathBuffer.append('.').append("rp");
        return pathBuffer.toString();
    }
}
