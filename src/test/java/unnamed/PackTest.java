/*
 * Writes small resource packs in the layout that ResourceArchive reads, and checks reads by an id
 * of pack << 10 | entry index. It covers short and int entry sizes, and the parsing of strings
 * files into texts. The packs are written beside RP1.rp in the test classes, so RP1.rp must be on
 * the test class path.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PackTest {

    /** Writes pack n into the test classes, where the game looks for /RP<n>.rp. */
    private static void writePack(int pack, boolean wideSizes, byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a flag byte for int sizes, the entry count as a char, one size per entry, one
        // zero byte per entry, the int total of all sizes, then the entries back to back. For pack
        // 60 the sizes are 5, 0 and 5, with a total of 10.
        out.writeByte(wideSizes ? 1 : 0);
        out.writeChar(entries.length);
        int total = 0;
        for (byte[] entry : entries) {
            if (wideSizes) {
                out.writeInt(entry.length);
            } else {
                out.writeShort(entry.length);
            }
            total += entry.length;
        }
        out.write(new byte[entries.length]);
        out.writeInt(total);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        // The folder is found through RP1.rp's URL, and the new file is resolved as its sibling
        // RP<n>.rp.
        File file = new File(PackTest.class.getResource("/RP1.rp").toURI().resolve("RP" + pack + ".rp"));
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        file.deleteOnExit();
    }

    @Test
    public void readsTheEntriesOfPacksWithShortAndLongSizes() throws Exception {
        byte[] first = "first".getBytes();
        // 70000 bytes is more than an unsigned short can count (65535), so this entry needs the
        // wide sizes of pack 61.
        byte[] big = new byte[70000];
        big[69999] = 7;
        writePack(60, false, first, new byte[0], "third".getBytes());
        writePack(61, true, first, big);
        // 60 << 10 | 2 = 61442 names entry 2 of pack 60; it is read before entry 0 to show that
        // order does not matter.
        assertArrayEquals("third".getBytes(), ResourceArchive.readResource(60 << 10 | 2));
        assertEquals(0, ResourceArchive.sizeOf(60 << 10 | 1));
        assertArrayEquals(first, ResourceArchive.readResource(60 << 10));
        assertEquals(70000, ResourceArchive.sizeOf(61 << 10 | 1));
        // The assertion expects sizeOf to have left the entry's bytes in GameCanvasBase.inputData
        // starting at readPos, so the last byte written (7) is found at offset 69999.
        assertEquals(7, GameCanvasBase.inputData[GameCanvasBase.readPos + 69999]);
    }

    @Test
    public void aStringsFileHoldsOneTextALineWithTildeBreaksUpToTheHash() throws Exception {
        // The lines are "Yes", "Two~lines", a line holding only \r, and "Last", and "#" ends the
        // file. The tilde becomes a line break and the \r line becomes an empty text, which gives
        // four texts.
        writePack(62, false, "Yes\nTwo~lines\n\r\nLast\n#\n".getBytes("ISO-8859-1"));
        String[] texts = new String[LoadingScreen.countLines(62 << 10)];
        LoadingScreen.loadStrings(62 << 10, texts);
        assertArrayEquals(new String[] { "Yes", "Two\nlines", "", "Last" }, texts);
    }

    @Test
    public void theBuiltEnglishTextsHaveTheirIndices() {
        // 18432 is 18 << 10, entry 0 of pack 18, the built English texts.
        String[] labels = new String[LoadingScreen.countLines(18432)];
        LoadingScreen.loadStrings(18432, labels);
        assertEquals(63, labels.length);
        assertEquals("Enable sound?", labels[7]);
        assertEquals("", labels[8]);
        assertEquals("Press 5", labels[13]);
        assertEquals("Main menu", labels[59]);
    }
}
