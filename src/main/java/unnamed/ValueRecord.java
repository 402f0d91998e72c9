/*
 * Holds nine int fields that callers set directly; both constructors leave them zero.
 */
package unnamed;

final class ValueRecord {
    int srcX;
    int srcY;
    int srcWidth;
    int srcHeight;
    int dstX;
    int dstY;
    int flags;
    int frame;
    int delay;

    private ValueRecord(byte unused) {
    }

    ValueRecord() {
        this((byte) 0);
    }
}
