/*
 * Reads bytes in order from an in-memory source, opened from a resource id through ResourceArchive
 * or from a caller's byte array. Subclasses parse the data by overriding onOpen, which both open
 * methods call last, once source and size are set. mode picks where reads go: 1 reads the
 * ByteSource stream directly, 3 forwards to another ResourceStream held as source. reset returns
 * to mode 0, where reads return 0 bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public class ResourceStream {

    // Source kind: 1 reads from an in-memory byte source,
    // 3 reads through another ResourceStream
    private byte mode = 0;

    // Properties
    private Object source = null;
    /**
     * Total length of the opened data, 0 when closed; unlike available, it does not shrink as
     * bytes are read.
     */
    public int size = 0;

    public final boolean openResource(int resId) {
        byte[] rawData;

        rawData = ResourceArchive.readResource(resId);
        // A missing or empty resource returns false before the current source is touched.
        if ((rawData == null) || (rawData.length == 0)) {
            return false;
        }

        source = new ByteSource();

        ((ByteSource) source).stream = new ByteArrayInputStream(rawData);
        ((ByteSource) source).position = 0;

        mode = 1;
        size = rawData.length;

        return onOpen();
    }

    public final boolean openBytes(byte[] bytes) {
        // The old source is cleared first, so a failed open leaves the stream in mode 0.
        reset();

        if ((bytes == null) || (bytes.length <= 0)) {
            return false;
        }

        source = new ByteSource();

        ((ByteSource) source).stream = (new ByteArrayInputStream(bytes));
        ((ByteSource) source).position = 0;


        mode = 1;
        size = bytes.length;

        return onOpen();
    }

    public final int available() {
        ResourceStream stream = this;

        // Follows mode-3 links down to a mode-1 source; any other mode reports 0.
        while (true) {
            switch (stream.mode) {
                case 1:
                    return ((ByteSource) stream.source).stream.available();
                case 3:
                    stream = (ResourceStream) stream.source;
                    break;
                default:
                    return 0;
            }
        }

    }

    public final void reset() {
        mode = 0;
        source = null;
        size = 0;
    }

    protected boolean onOpen() {
        return true;
    }

    public final int read(byte[] buffer, int size) {
        int bytesRead = 0;

        switch (mode) {
            case 1:
                // Only a positive count advances position; at end of data the stream's -1 is
                // returned to the caller unchanged.
                if ((bytesRead = ((ByteSource) source).stream.read(buffer, 0, size)) > 0) {

                    ((ByteSource) source).position += bytesRead;
                }
                break;
            case 3:
                bytesRead = ((ResourceStream) source).read(buffer, size);
                break;
        }

        return bytesRead;
    }

    public final byte readByte() {
        byte[] buffer = new byte[1];
        read(buffer, 1);
        // When nothing was read, the buffer's default 0 comes back, so reads past the end yield
        // zero.
        return buffer[0];
    }

    public final short readShort() {
        short ch = 0, ch2 = 0;

        ch |= (short) (readByte() & 0xFF);
        // Low byte first: bytes 0x34 then 0x12 give 0x1234.
        ch2 |= ((ch |= (short) ((readByte() & 0xFF) << 8)));

        return (short) ch2;
    }
}
