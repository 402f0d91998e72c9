/*
 * Lays out and draws byte-coded text in bitmap fonts from ScreenStack.getScreen, inside the clip
 * rectangle held in its PaintState. Ordinary bytes are glyphs and small values are inline
 * commands: 1 and 2 span five bytes, 7, 11 and 12 span three, 10 breaks a line, 9 is a tab and 13
 * is ignored. draw trims the data with findEnd, then drawRun walks it once, calling alignPoint,
 * which uses measureLineWidth and measureLineHeight, to place each line. The style fields act as
 * spacing settings throughout, and drawRun rewrites style.fontId as it goes, which draw restores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    /**
     * Area given at construction; setStyle(null) copies it into the default clip.
     */
    private Rect bounds;
    /**
     * Current settings; as used below, x is the gap after each glyph, y the tab width in spaces,
     * regionWidth the extra gap between lines, regionHeight the highlight padding, and clip the
     * drawing box.
     */
    PaintState style;
    /**
     * Set true by every setStyle call; the constructor clears it afterwards.
     */
    boolean dirty;
    /**
     * Extra pixels added to every space that drawRun draws.
     */
    int wordSpacing;
    /**
     * Added only to the first space after the start of the text, a line break or an alignment
     * change.
     */
    int letterSpacing;

    public TextRenderer(Rect area)
    {
        this.bounds = new Rect();
        this.style = new PaintState();
        // bounds must be filled before setStyle(null), because the default style copies bounds
        // into its clip.
        this.bounds.copyFrom(area);
        this.setStyle(null);
        // The returned instance is discarded.
        ScreenStack.getInstance();
        // Cleared after setStyle set it, so a new renderer starts out not dirty.
        this.dirty = false;
    }

    public final void exportStyle(PaintState target)
    {
        target.copyFrom(this.style);
    }

    /**
     * With a source, copies its values; with null, installs defaults: a one-pixel glyph gap,
     * four-space tabs, a one-pixel line gap, two-pixel highlight padding, no text flags, color -1,
     * font 0 and a clip equal to bounds. Either way the renderer is marked dirty.
     */
    public final void setStyle(PaintState source)
    {
        if (source != null) {
            this.style.copyFrom(source);
        } else {
            this.style.x = 1;
            this.style.y = 4;
            this.style.regionWidth = 1;
            this.style.regionHeight = 2;
            this.style.textFlags = 0;
            this.style.color = -1;
            this.style.fontId = 0;
            this.style.clip.copyFrom(this.bounds);
        }

        this.dirty = true;
    }

    /**
     * Returns the length of the usable prefix: scanning stops at a zero byte, at the array end, or
     * at a command whose closing byte is not 61. Commands 1 and 2 need byte 61 four places on,
     * commands 7, 11 and 12 need it two places on, and any other byte advances one. For example,
     * {65, 12, 1, 61, 66, 0} returns 5.
     */
    public static int findEnd(byte[] buffer)
    {
        int pos = 0;

        while (pos < buffer.length && buffer[pos] != 0) {
            switch (buffer[pos] & 255) {
                case 1:
                case 2:
                    if ((buffer[pos + 4] & 255) != 61) {
                        return pos;
                    }

                    pos += 5;
                    break;
                case 7:
                case 11:
                case 12:
                    if ((buffer[pos + 2] & 255) != 61) {
                        return pos;
                    }

                    pos += 3;
                    break;
                default:
                    ++pos;
                    break;
            }
        }

        return pos;
    }

    /**
     * Width in pixels of the first line of the run only: it stops at a line break (10), vertical
     * space (11) or alignment command (7). Glyph advances are summed and counted, spaces and tabs
     * add width without being counted, and style.x is added between counted glyphs only. For
     * example, three glyphs of advance 5 with style.x 1 give 15 + 2 = 17.
     */
    private int measureLineWidth(byte[] data, int offset, int length)
    {
        BitmapFont font = ScreenStack.getScreen(this.style.fontId);

        if (font != null && length > 0) {
            int end = length + offset;
            int total = 0;
            int count = 0;
            for (int i = offset; i < end
                && (data[i] & 0xFF) != 10
                && (data[i] & 0xFF) != 11
                && (data[i] & 0xFF) != 7; ++i) {
                switch (data[i] & 0xFF) {
                    case 1:
                    case 2:
                        i += 4;
                        break;
                    case 9: // tab width
                        total += this.style.y * font.getAdvance((byte) 32);
                        break;
                    case 12: // font id change
                        // The new font applies to the rest of the line; i += 2 plus the loop step
                        // skips the command and its two bytes.
                        font = ScreenStack.getScreen(data[i + 1] & 0xFF);
                        i += 2;
                        break;
                    case 13:
                        break;
                    case 32: // space
                        total += font.getAdvance((byte) 32);
                        break;
                    default:
                        total += font.getAdvance(data[i]);
                        ++count;
                }
            }

            return total + (count > 0 ? (count - 1) * this.style.x : 0);
        }

        return 0;
    }

    /**
     * Height in pixels of the whole run, not just one line. Each line break adds style.regionWidth
     * plus the tallest font seen on that line, command 11 adds its byte value as extra space, and
     * the last line's height is added at the end. For example, two lines in an 8-pixel font with
     * regionWidth 1 give (1 + 8) + 8 = 17.
     */
    private int measureLineHeight(byte[] data, int offset, int length)
    {
        BitmapFont font = ScreenStack.getScreen(this.style.fontId);

        if (font != null && length > 0) {
            int extra = 0;
            int total = 0;
            short height = font.lineHeight;
            int end = length + offset;

            for (int i = offset; i < end; i++) {
                switch (data[i] & 0xFF) {
                    case 1:
                    case 2:
                        i += 4;
                        break;
                    case 7: // alignment command
                        i += 2;
                        break;
                    case 10: // new line
                        total += this.style.regionWidth + height;
                        height = font.lineHeight;
                        break;
                    case 11: // vspace flag
                        // Command 11 ends the line without adding its height to total; only its
                        // byte value counts, matching drawRun, which moves down by just that
                        // value.
                        height = font.lineHeight;
                        extra += data[i + 1] & 0xFF;
                        i += 2;
                        break;
                    case 12: // font index change
                        font = ScreenStack.getScreen(data[i + 1] & 0xFF);
                        // A line is as tall as its tallest font.
                        height = height > font.lineHeight ? height : font.lineHeight;
                        i += 2;
                        break;
                    default:
                        break;
                }
            }

            return extra + total + height;
        }

        return 0;
    }

    private void alignPoint(Position pos, byte[] data, int start, int length, int flags)
    {
        pos.x = 0;
        pos.y = 0;
        if (flags > 0) {
            if ((flags & 2) > 0) {
                // Subtraction binds tighter than >>, so the difference itself is halved.
                pos.y = this.style.clip.height - this.measureLineHeight(data, start, length) >> 1;
            } else if ((flags & 4) > 0) {
                pos.y = this.style.clip.height - this.measureLineHeight(data, start, length);
            }

            if ((flags & 8) == 0) {
                if ((flags & 32) != 0) {
                    pos.x = this.style.clip.width - this.measureLineWidth(data, start, length) >> 1;
                } else if ((flags & 16) != 0) {
                    pos.x = this.style.clip.width - this.measureLineWidth(data, start, length);
                }
            }

        }
    }

    /**
     * Draws length bytes from start at (x, y) relative to style.clip; highlight boxes use the
     * current graphics color. The pen starts at the aligned first line, and each line break or
     * alignment command realigns x for the next line while keeping y. highlighted counts the
     * glyphs boxed on the current line and spaces counts its spaces; both reset per line.
     */
    final void drawRun(Graphics graphics, int x, int y, byte[] data, int start, int length, int flags)
    {
        BitmapFont font = ScreenStack.getScreen(this.style.fontId);
        if (font == null) {
            return;
        }

        Position alignment = new Position();
        int highlighted = 0;
        int spaces = 0;
        Rect clip = new Rect();
        // Flag 64 paints a box behind each glyph, space and tab before it is drawn.
        boolean highlight = (flags & 64) != 0;
        x += this.style.clip.x;
        y += this.style.clip.y;
        short lineHeight = font.lineHeight;
        this.alignPoint(alignment, data, start, length, flags);
        // Clears bits 1, 2 and 4 so later alignPoint calls only move x; y stays where the first
        // alignment put it.
        int aligned = flags & ~7;
        alignment.x += x;
        alignment.y += y;
        int end = length + start;

        for (int i = start; i < end; ++i) {
            // Restored on every step because glyph drawing narrows the clip and then widens it to
            // the whole screen.
            graphics.setClip(this.style.clip.x, this.style.clip.y, this.style.clip.width, this.style.clip.height);
            switch (data[i] & 255) {
                case 1:
                    i += 4;
                    break;
                case 2:
                    i += 4;
                    break;
                case 7: {
                    int alignValue = 0;
                    // The byte after 7 picks the alignment: 67 or 99 centers (32), 76 or 108
                    // left-aligns through bit 8, 82 or 114 right-aligns (16); any other value
                    // leaves the line as it is.
                    switch (data[i + 1] & 255) {
                        case 67:
                        case 99:
                            alignValue = 32;
                            break;
                        case 76:
                        case 108:
                            alignValue = 8;
                            break;
                        case 82:
                        case 114:
                            alignValue = 16;
                            break;
                        default:
                            break;
                    }

                    i += 2;
                    if (alignValue != 0) {
                        // Replaces bits 8, 16 and 32 with the new choice; other bits, such as 64,
                        // are kept.
                        aligned = aligned & ~0x38 | alignValue;
                        int savedY = alignment.y;
                        // Realigns from the byte after the command, which i now points just
                        // before.
                        this.alignPoint(alignment, data, i + 1, end - i - 1, aligned);
                        alignment.y = savedY;
                        alignment.x += x;
                        highlighted = 0;
                        spaces = 0;
                    }
                    break;
                }
                case 9: {
                    int spaceWidth = this.style.y * font.getAdvance((byte) 32);
                    if (highlight) {
                        // The first box on a line reaches style.regionHeight left of the pen and
                        // later ones reach style.x, so neighbouring boxes meet. For example, with
                        // padding 2 and a tab 4 wide, the first box spans x - 2 to x + 6.
                        clip.x = alignment.x - (highlighted > 0 ? this.style.x : this.style.regionHeight);
                        clip.y = alignment.y - 1;
                        clip.width = spaceWidth + (highlighted > 0 ? this.style.regionHeight + this.style.x : this.style.regionHeight << 1);
                        clip.height = lineHeight + 2;
                        graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
                    }

                    // A tab moves by style.y space advances and, unlike a space, gets no word or
                    // letter spacing.
                    alignment.x += spaceWidth;
                    break;
                }
                case 10: {
                    int savedY = alignment.y;
                    // Aligns the next line from the byte after the break; y is restored and then
                    // moved down by the line gap plus the tallest font height of the finished
                    // line.
                    this.alignPoint(alignment, data, i + 1, end - i - 1, aligned);
                    alignment.y = savedY;
                    alignment.x += x;
                    alignment.y += this.style.regionWidth + lineHeight;
                    highlighted = 0;
                    spaces = 0;
                    // The next line starts at the current font's height; command 12 may raise it.
                    lineHeight = font.lineHeight;
                    break;
                }
                case 11: {
                    int savedY = alignment.y;
                    // Command 11 is three bytes long, so the next line starts at i + 3; y moves
                    // down by the command's byte value only.
                    this.alignPoint(alignment, data, i + 3, end - i - 3, aligned);
                    alignment.y = savedY;
                    alignment.x += x;
                    alignment.y += data[i + 1] & 255;
                    highlighted = 0;
                    spaces = 0;
                    lineHeight = font.lineHeight;
                    i += 2;
                    break;
                }
                case 12:
                    // Written into the shared style, so the font change persists; draw puts the
                    // old id back afterwards.
                    this.style.fontId = data[i + 1];
                    font = ScreenStack.getScreen(this.style.fontId);
                    lineHeight = lineHeight > font.lineHeight ? lineHeight : font.lineHeight;
                    i += 2;
                    break;
                case 13:
                    break;
                case 32: {
                    // Word spacing applies to every space, letter spacing only to the first space
                    // since the line began.
                    int spaceWidth = font.getAdvance((byte) 32) + this.wordSpacing + (spaces > 0 ? 0 : this.letterSpacing);
                    if (highlight) {
                        clip.x = alignment.x - (highlighted > 0 ? this.style.x : this.style.regionHeight);
                        clip.y = alignment.y - 1;
                        clip.width = spaceWidth + (highlighted > 0 ? this.style.regionHeight + this.style.x : this.style.regionHeight << 1);
                        clip.height = lineHeight + 2;
                        graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
                    }

                    alignment.x += spaceWidth;
                    ++spaces;
                    break;
                }
                default: {
                    if (highlight) {
                        // Same box as for spaces, but glyph boxes increment highlighted, so only
                        // the first glyph of a line gets the wider left padding.
                        clip.x = alignment.x - (highlighted > 0 ? this.style.x : this.style.regionHeight);
                        clip.y = alignment.y - 1;
                        clip.width = font.getAdvance(data[i]) + (highlighted > 0 ? this.style.regionHeight + this.style.x : this.style.regionHeight << 1);
                        clip.height = lineHeight + 2;
                        graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
                        ++highlighted;
                    }

                    byte ch = data[i];
                    int penX = alignment.x;
                    int penY = alignment.y;
                    // Narrows the clip to one glyph cell so drawing the whole atlas shows only
                    // this glyph, which the atlas offsets place at the pen.
                    graphics.clipRect(penX, penY, font.glyphs[font.charIndex[ch & 255]].advance, font.lineHeight);
                    graphics.drawImage(font.atlas, penX - font.glyphs[font.charIndex[ch & 255]].x, penY - font.glyphs[font.charIndex[ch & 255]].y, Graphics.TOP | Graphics.LEFT);
                    // Reset to the full screen; the next loop step narrows it back to style.clip.
                    graphics.setClip(0, 0, LoadingScreen.screenWidth, LoadingScreen.screenHeight);
                    // The pen moves by the glyph advance plus the style.x gap.
                    alignment.x += font.getAdvance(data[i]) + this.style.x;
                    break;
                }
            }
        }
    }

    /**
     * Draws the prefix found by findEnd from offset 0; font commands inside it change
     * style.fontId, so the old id is put back.
     */
    public final void draw(Graphics graphics, int x, int y, byte[] data, int flags)
    {
        int oldFont = this.style.fontId;
        this.drawRun(graphics, x, y, data, 0, findEnd(data), flags);
        this.style.fontId = oldFont;
    }

    /**
     * Gives the same first-line width as measureLineWidth, but over the whole array from index 0
     * and starting from the given font rather than style.fontId. Returns 0 for an empty array or
     * when getScreen returns null.
     */
    public final int measureWidth(byte[] data, int fontId)
    {
        BitmapFont font = ScreenStack.getScreen(fontId);
        int size = data.length;
        if (font != null && size > 0) {
            int total = 0;
            int count = 0;
            for (int i = 0; i < size
                && (data[i] & 0xFF) != 10
                && (data[i] & 0xFF) != 11
                && (data[i] & 0xFF) != 7; ++i) {
                switch (data[i] & 0xFF) {
                    case 1:
                    case 2:
                        i += 4;
                        break;
                    case 9: // tab width
                        total += this.style.y * font.getAdvance((byte) 32);
                        break;
                    case 12: // font id change
                        font = ScreenStack.getScreen(data[i + 1] & 0xFF);
                        i += 2;
                        break;
                    case 13:
                        break;
                    case 32: // space
                        total += font.getAdvance((byte) 32);
                        break;
                    default:
                        total += font.getAdvance(data[i]);
                        ++count;
                }
            }

            return total + (count > 0 ? (count - 1) * this.style.x : 0);
        } else {
            return 0;
        }
    }
}
