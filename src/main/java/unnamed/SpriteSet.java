package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite and animation loader for binary sprite resources.
 *
 * <p>Reads atlas cells, frames, parts and spans from a resource and
 * draws them from one or more atlas images.</p>
 */
public final class SpriteSet implements Renderable {
    /** Offset from the end of a part's span list to the span used by the position queries. */
    private static int spanCount = 3;
    private byte layerCount;   // number of cell layers
    private int itemCount;   // number of frame entries

    /** Sprite atlas images — one per image slot. */
    public ImageHolder[] images;

    /** Sprite cell definitions: {@code cells[imageIdx][cellIdx]}. */
    public Cell[][] cells;

    /** Frame data: multiple spans per part, multiple parts per frame. */
    public Frame[] frames;

    /** Reused rect returned by {@link #getRect}. */
    private Rect tmpRect = new Rect();

    public SpriteSet() { new Rect(); }

    // ── Initialization ─────────────────────────────────────

    /**
     * Load atlas images by resource IDs.
     *
     * @param imageIDs  array of resource IDs
     */
    public final void loadImages(int[] imageIDs) {
        // Any previous array is replaced without clearing its holders; releaseImages() is what
        // clears them.
        images = new ImageHolder[imageIDs.length];
        for (int i = 0; i < imageIDs.length; i++) {
            images[i] = new ImageHolder();
            images[i].loadImage(imageIDs[i]);
        }
    }

    /**
     * Release all loaded atlas images.
     */
    public final void releaseImages() {
        // The byte counter limits this loop to 127 images.
        for (byte i = 0; images != null && i < images.length; i++) {
            if (images[i] != null) {
                images[i].clear();
                images[i] = null;
            }
        }
        if (images != null) images = null;
    }

    /**
     * Clear all sprite data arrays.
     */
    public final void clear() {
        // itemCount equals frames.length as set by loadData, so it bounds the frame loop.
        int iCount = itemCount;
        if (frames != null) {
            for (int i = 0; i < iCount; i++) {
                byte pCount = frames[i].partCount;
                for (int j = 0; j < pCount; j++) {
                    if (frames[i].parts[j].spans != null)
                        frames[i].parts[j].spans = null;
                }
                frames[i].partCount = 0;
                if (frames[i].parts != null) frames[i].parts = null;
            }
            frames = null;
        }
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) cells[i] = null;
            }
            cells = null;
        }
        itemCount = 0;
    }

    /**
     * Initialize the sprite system with a single-image atlas.
     *
     * @param dataIdx   data resource ID
     * @param imgIdx    image resource ID
     */
    public final void init(int dataIdx, int imgIdx) {
        // Always a one-image atlas, and loadData gets state 1, so every part's box is filled from
        // its spans.
        images = new ImageHolder[1];
        for (int i = 0; i < images.length; i++) images[i] = new ImageHolder();

        images[0].loadImage(imgIdx);
        loadData(dataIdx, 1);
    }

    // ── Data loading ───────────────────────────────────────

    /**
     * Parse sprite data from a binary resource.
     *
     * <ol>
     *   <li>layer count, then for each layer a value whose eighth is the
     *       cell count, followed by 4 values per cell</li>
     *   <li>frame count, then for each frame: part count, two skipped
     *       values, and the parts with their spans</li>
     * </ol>
     *
     * @param dataIdx    resource ID
     * @param state  when 1, sets box from last two spans
     */
    public final void loadData(int dataIdx, int state) {
        ResourceArchive.sizeOf(dataIdx);

        layerCount = GameCanvasBase.readByte();
        cells = new Cell[layerCount][];
        for (int l = 0; l < layerCount; l++) {
            // The stored value is eight times the cell count: 64 gives 8 cells.
            int cellCount = DataReader.readShort() >> 3;
            cells[l] = new Cell[cellCount];
            // One buffer serves every cell because the four shorts are passed to Cell by value.
            short[] par = new short[4];
            for (int i = 0; i < cellCount; i++) {
                par[0] = DataReader.readShort();
                par[1] = DataReader.readShort();
                par[2] = DataReader.readShort();
                par[3] = DataReader.readShort();
                cells[l][i] = new Cell(par[0], par[1], par[2], par[3]);
            }
        }
        itemCount = DataReader.readShort();

        // ── Load frames with parts and spans ──
        frames = new Frame[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // Counts are cut to a byte, so the resource must keep them in 0..127; larger values
            // wrap negative and the array allocation fails.
            byte partCount = (byte) DataReader.readShort();
            // Two per-frame values are read only to keep the stream in step; they are not stored.
            DataReader.readShort();
            DataReader.readShort();
            frames[i] = new Frame();
            frames[i].partCount = partCount;
            Part[] parts = new Part[partCount];
            frames[i].parts = parts;
            for (int j = 0; j < partCount; j++) {
                byte spanCount = (byte) DataReader.readShort();
                // Size and position are also cut to a byte, range -128..127.
                byte width = (byte) DataReader.readShort();
                byte height = (byte) DataReader.readShort();
                byte x = (byte) DataReader.readShort();
                byte y = (byte) DataReader.readShort();
                frames[i].parts[j] = new Part();
                frames[i].parts[j].box = new Rect();
                frames[i].parts[j].spanCount = spanCount;
                frames[i].parts[j].width = width;
                frames[i].parts[j].height = height;
                frames[i].parts[j].x = x;
                frames[i].parts[j].y = y;
                Span[] spans = new Span[spanCount];
                frames[i].parts[j].spans = spans;
                for (int k = 0; k < spanCount; k++) {
                    frames[i].parts[j].spans[k] = new Span();
                    // drawFrame uses fontFace and fontStyle as the x and y offsets, fontSize as
                    // the cell index, alignment as the layer and image index, and enabled as a
                    // flip flag.
                    frames[i].parts[j].spans[k].fontFace = (byte) DataReader.readShort();
                    frames[i].parts[j].spans[k].fontStyle = (byte) DataReader.readShort();
                    frames[i].parts[j].spans[k].fontSize = DataReader.readShort();
                    // Field widths and their order must match the resource layout exactly, or
                    // every later value is misread.
                    frames[i].parts[j].spans[k].enabled = GameCanvasBase.readBoolean();
                    frames[i].parts[j].spans[k].alignment = GameCanvasBase.readByte();
                }
                // Set box rect from last two spans if state == 1
                if (state == 1) {
                    // Requires at least two spans per part. Spans (4,6) then (20,30) give box x=4,
                    // y=6, width 16, height 24.
                    frames[i].parts[j].box.x = frames[i].parts[j]
                            .spans[spanCount - 2].fontFace;
                    frames[i].parts[j].box.y = frames[i].parts[j]
                            .spans[spanCount - 2].fontStyle;
                    frames[i].parts[j].box.width = frames[i].parts[j].spans[spanCount - 1].fontFace
                            - frames[i].parts[j].box.x;
                    frames[i].parts[j].box.height = frames[i].parts[j].spans[spanCount - 1].fontStyle
                            - frames[i].parts[j].box.y;
                }
            }
        }
    }

    // ── Drawing ──────────────────────────────────────────────

    /**
     * Draw a specific frame/part at (x, y).
     *
     * @param g       the graphics context
     * @param mirrored true = draw mirrored horizontally
     * @param part    frame index
     * @param frame   part index
     * @param x       x position
     * @param y       y position
     */
    public final void drawFrame(Graphics g, boolean mirrored,
            int part, int frame, int x, int y) {
        if (frames == null) return;  // cleared
        // Here part selects the frame and frame selects the part within it.
        if (part < 0 || frame > frames[part].partCount) return;
        byte spans = frames[part].parts[frame].spanCount;
        for (int i = 0; i < spans; i++) {
            byte fontFace = frames[part].parts[frame].spans[i].fontFace;
            byte fontStyle = frames[part].parts[frame].spans[i].fontStyle;
            short fontSize = frames[part].parts[frame].spans[i].fontSize;
            byte alignment = frames[part].parts[frame].spans[i].alignment;
            byte width = frames[part].parts[frame].width;
            // alignment selects both the cell layer and images[alignment], so each layer needs a
            // loaded image.
            short srcWidth = cells[alignment][fontSize].width;
            short srcY = cells[alignment][fontSize].srcY;
            short srcHeight = cells[alignment][fontSize].height;

            int drawX, drawY;
            short srcX;
            drawY = fontStyle + y;
            boolean flip = mirrored;

            if (mirrored) {
                // Mirror horizontally
                drawX = (x + (width - fontFace - srcWidth));
                // The source cell is the same either way; the flip comes from the transform passed
                // when drawing.
                srcX = cells[alignment][fontSize].srcX;
            } else {
                // Normal
                drawX = fontFace + x;
                srcX = cells[alignment][fontSize].srcX;
            }
            // A flagged span is drawn with the opposite orientation
            if (frames[part].parts[frame].spans[i].enabled)
                flip = !mirrored;

            // Unflipped spans use transform 0, flipped spans transform 2.
            if (!flip)
                Surface.drawImageRegion(g, images[alignment], drawX,
                        drawY, srcX, srcY, srcWidth, srcHeight, 0);
            else if (flip)
                Surface.drawImageRegion(g, images[alignment], drawX,
                        drawY, srcX, srcY, srcWidth, srcHeight, 2);
        }
    }

    // ── Queries ──────────────────────────────────────────────

    /**
     * Get the rectangle of a specific frame/part.
     *
     * @param frameIdx  frame index
     * @param partIdx   part index
     * @return          the part's bounding rect
     */
    public final Rect getRect(int frameIdx, int partIdx) {
        // Returns the shared tmpRect, so callers must copy it before the next call; a negative
        // partIdx also leaves the previous values.
        if (frameIdx >= itemCount ||
                partIdx >= frames[frameIdx].partCount) {
            // Invalid indices keep the previous values
        } else if (frameIdx >= 0 && partIdx >= 0) {
            tmpRect.x = frames[frameIdx].parts[partIdx].x;
            tmpRect.y = frames[frameIdx].parts[partIdx].y;
            tmpRect.width = frames[frameIdx].parts[partIdx].width;
            tmpRect.height = frames[frameIdx].parts[partIdx].height;
        }
        return tmpRect;
    }

    /**
     * Compute the pixel offset between two frame/part positions.
     *
     * @param baseFrame      base frame
     * @param basePart       base part
     * @param otherFrame     other frame (its first part is used)
     * @param mirror         mirror both positions horizontally
     * @return               pixel offset
     */
    public final Position getOffset(int baseFrame, int basePart,
            int otherFrame, boolean mirror) {
        // Allocates a new Position on every call, unlike getRect.
        Position pos = new Position();

        // Base position
        Part base = frames[baseFrame].parts[basePart];
        // Uses the third-from-last span: with 5 spans that is index 2. Parts need at least 3
        // spans.
        int baseIdx = base.spanCount - spanCount;
        int fontFace = base.spans[baseIdx].fontFace;
        byte fontStyle = base.spans[baseIdx].fontStyle;
        short fontSize = base.spans[baseIdx].fontSize;
        byte alignment = base.spans[baseIdx].alignment;
        short cellWidth = cells[alignment][fontSize].width;
        byte partWidth = base.width;

        // Other position
        Part other = frames[otherFrame].parts[0];
        int otherIdx = other.spanCount - spanCount;
        int otherFace = other.spans[otherIdx].fontFace;
        byte otherStyle = other.spans[otherIdx].fontStyle;
        short otherSize = other.spans[otherIdx].fontSize;
        byte otherAlignment = other.spans[otherIdx].alignment;
        short otherCellWidth = cells[otherAlignment][otherSize].width;
        byte otherWidth = other.width;

        // Mirror adjustment
        if (mirror) {
            // Same mirror formula as drawFrame, applied to both positions before taking the
            // difference.
            fontFace = partWidth - fontFace - cellWidth;
            otherFace = otherWidth - otherFace - otherCellWidth;
        }

        // Base offset 10 and other offset 4 give x = 6.
        pos.x = fontFace - otherFace;
        pos.y = fontStyle - otherStyle;
        return pos;
    }

    /**
     * Get the position of the reference span of a part.
     *
     * @param frameIdx  frame index
     * @param partIdx   part index
     * @return          (x, y) position
     */
    public final Position getPosition(int frameIdx, int partIdx) {
        Position pos = new Position();
        Part data = frames[frameIdx].parts[partIdx];
        // Same third-from-last span as getOffset, with no mirroring.
        int idx = data.spanCount - spanCount;

        pos.x = data.spans[idx].fontFace;
        pos.y = data.spans[idx].fontStyle;
        return pos;
    }
}
