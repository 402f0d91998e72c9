/*
 * Parses a binary font: a "JFNT" tag, a little-endian line height and glyph count, one record per
 * glyph (character code, atlas x and y, advance), then every remaining byte as the atlas image. A
 * 256-entry table maps each byte value to its glyph index, so getAdvance needs two array lookups.
 * The ResourceStream open methods call onOpen once the source is set.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont extends ResourceStream {

    public BitmapFont() {
        new Glyph();
        clearGlyphs();
    }

    // Properties
    short lineHeight;
    private short glyphCount;
    Glyph[] glyphs;
    /**
     * Indexed by the unsigned character byte; characters absent from the file point at the last
     * glyph.
     */
    short[] charIndex = new short[256];
    public Image atlas;

    public final void clearGlyphs() {
        lineHeight = 0;
        glyphCount = 0;

        if (glyphs != null) {
            for (int currentCharacter = 0; currentCharacter < glyphs.length; currentCharacter++) {
                glyphs[currentCharacter] = null;
            }
        }
        glyphs = null;
        atlas = null;
    }

    protected final boolean onOpen() {
        boolean ok = readFontFile();
        // The source is dropped after parsing, so the stream cannot be read again; the parsed
        // glyphs and atlas stay.
        super.reset();
        return ok;
    }

    // Resolves the binary font file, it reads the header and gets all the
    // character data (position, width, etc..)
    private boolean readFontFile() {
        clearGlyphs();

        // check if the file is valid
        byte[] header = new byte[4];
        read(header, 4);
        // Any other four-byte tag fails before any further field is read, leaving the font
        // cleared.
        if (!(new String(header)).equals("JFNT")) {
            return false;
        }

        // store the line height and the amount of glyphs
        lineHeight = readShort();
        glyphCount = readShort();

        // Map character indices
        short total = (short) (glyphCount - 1);

        for (int currentRef = 0; currentRef < charIndex.length; currentRef++) {
            charIndex[currentRef] = total;
        }

        // resolve the glyph array
        glyphs = new Glyph[glyphCount];

        for (short currentGlyph = 0; currentGlyph < glyphCount; currentGlyph++) {

            glyphs[currentGlyph] = new Glyph();

            glyphs[currentGlyph].charCode = readByte();
            glyphs[currentGlyph].x = readShort();
            glyphs[currentGlyph].y = readShort();
            glyphs[currentGlyph].advance = readShort();

            // When two records share a character code, the later record wins the mapping.
            charIndex[(glyphs[currentGlyph].charCode) & 0xFF] = currentGlyph;
        }

        // load the atlas image
        byte[] atlasData = new byte[available()];
        read(atlasData, atlasData.length);

        try {
            atlas = ResourceArchive.loadImage(new ByteArrayInputStream(atlasData));
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    public final short getAdvance(byte ch) {
        // The mask turns a signed byte into 0..255, so byte -1 looks up entry 255.
        return this.glyphs[charIndex[(ch) & 0xFF]].advance;
    }

    public final short getLineHeight() {
        return lineHeight;
    }

}
