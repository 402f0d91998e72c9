/*
 * Decodes little-endian short and int values from bytes taken one at a time from
 * GameCanvasBase.readByte, so each call consumes 2 or 4 bytes of that shared input, lowest byte
 * first.
 */
package unnamed;

public final class DataReader {

    public static short readShort() {
        short ch = 0, ch2 = 0;

        ch |= (short) (GameCanvasBase.readByte() & 0xFF);
        ch2 |= (ch |= (short) ((GameCanvasBase.readByte() & 0xFF) << 8));

        return ch2;
    }

    public static int readInt() {
        int
                b1 = GameCanvasBase.readByte(),
                b2 = GameCanvasBase.readByte(),
                b3 = GameCanvasBase.readByte(),
                b4 = GameCanvasBase.readByte();

        int result = 0;
        // Example: bytes 0x01, 0x02, 0x03, 0x04 in read order give 0x04030201.
        result = (result | (b4 & 0xFF)) << 8;
        result = (result | (b3 & 0xFF)) << 8;
        result = (result | (b2 & 0xFF)) << 8;
        result = (result | (b1 & 0xFF));

        return result;
    }
}
