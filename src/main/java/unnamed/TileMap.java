/*
 * Holds a tile grid and a matching attribute grid in static arrays, draws the visible tiles from
 * the GameScreen.helpImage tileset, and tests rectangles against the attribute wall bits. loadMap
 * reads both grids through DataReader after calling ResourceArchive.sizeOf(index); draw and the
 * collision methods then read the static arrays, so a map must be loaded first. The constructor
 * allocates the static hit rectangles that sweepCollide writes, and clearAll drops them again, so
 * a TileMap must be built before sweeping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    /**
     * Wall bits tested in an attribute's low nibble; each sweep direction checks one of them.
     */
    public static int FLAG_FLOOR = 1;
    public static int FLAG_WALL_RIGHT = 2;
    public static int FLAG_CEILING = 4;
    public static int FLAG_WALL_LEFT = 8;
    private static int markerLimit = 16;

    /**
     * Tile size in pixels, used for grid lookups, tileset source cells and the map size.
     */
    public static int tileWidth = 10;
    public static int tileHeight = 10;
    /**
     * Map size in pixels, set by loadMap; the collision code divides these back to get the column
     * and row counts.
     */
    public static int mapWidthPx;
    public static int mapHeightPx;

    /**
     * Tile values indexed [row][col]; 0 draws nothing and n draws tileset cell n - 1.
     */
    private static byte[][] tiles;
    // low nibble: wall flags, high nibble: region type
    static byte[][] attributes;
    private int cols;
    private int rows;
    /**
     * Region type found by the latest sweepCollide, or 0 if none matched its mode.
     */
    public static byte hitType;
    /**
     * Cell corners of the latest left/right wall hit (hitRectX) and ceiling/floor hit (hitRectY);
     * a later pass on the same axis overwrites the earlier one.
     */
    public static Rect hitRectX;
    public static Rect hitRectY;
    /**
     * Bounds of the cell that set hitType.
     */
    static Rect hitRegion;

    /**
     * The hit rectangles are static, so each new TileMap replaces the ones earlier instances used.
     */
    public TileMap()
    {
        hitRectX = new Rect();
        hitRectY = new Rect();
        hitRegion = new Rect();
    }

    /**
     * Reads cols and rows as shorts and skips one int, then rows * cols tile shorts in row-major
     * order, each cut to a byte, then the same number of attribute shorts.
     */
    public final void loadMap(int index)
    {
        ResourceArchive.sizeOf(index);
        this.cols = DataReader.readShort();
        this.rows = DataReader.readShort();
        DataReader.readInt();
        mapWidthPx = this.cols * tileWidth;
        mapHeightPx = this.rows * tileHeight;
        tiles = new byte[this.rows][this.cols];
        attributes = new byte[this.rows][this.cols];
        int total = this.rows * this.cols;
        // Here x walks rows and y columns; y wraps to 0 and x advances after cols entries.
        int x = 0;
        int y = 0;
        for (int i = 0; i < total; i++) {
            tiles[x][y] = (byte) DataReader.readShort();
            y++;
            if (y >= this.cols) {
                x++;
                y = 0;
            }
        }

        x = 0;
        y = 0;

        for (int i = 0; i < total; i++) {
            short packed = DataReader.readShort();
            // Puts the high byte into the high nibble and the low byte into the low nibble, so
            // 0x0203 becomes 0x23; each byte must be 0 to 15 to stay inside its nibble.
            byte high = (byte) (packed >> 8);
            byte low = (byte) (packed << 8 >> 8);
            attributes[x][y] = (byte) ((high << 4) + low);
            y++;
            if (y >= this.cols) {
                x++;
                y = 0;
            }
        }

    }

    /**
     * Drops both grids but keeps the hit rectangles, so they stay usable after the next loadMap.
     */
    public static void clearTiles()
    {
        tiles = null;
        attributes = null;
    }

    /**
     * Also drops the hit rectangles; a new TileMap must be constructed before sweepCollide is
     * called again.
     */
    public static void clearAll()
    {
        tiles = null;
        attributes = null;
        hitRectX = null;
        hitRectY = null;
        hitRegion = null;
    }

    /**
     * Draws only the tiles under the screen plus one spare tile on each side, column by column.
     */
    public final void draw(Graphics graphics)
    {
        int startCol = 0;
        int startRow = 0;
        int endCol = 0;
        int endRow = 0;
        int drawX = 0;
        int drawY = 0;
        int cameraX = LoadingScreen.scrollX;
        int cameraY = LoadingScreen.scrollY;
        // A negative scroll is clamped to 0 and the map is drawn unshifted, so it stays pinned at
        // the top-left.
        if (cameraX < 0) {
            drawX = 0;
            cameraX = 0;
        } else {
            drawX = -cameraX;
        }
        if (cameraY < 0) {
            drawY = 0;
            cameraY = 0;
        } else {
            drawY = -cameraY;
        }
        // For example, scrollX 35, tileWidth 10 and a screen width of 100 give columns 2 to 14,
        // which the loop limits further by cols.
        startCol = Math.abs(cameraX) / tileWidth - 1;
        startRow = Math.abs(cameraY) / tileHeight - 1;
        endCol = (Math.abs(cameraX) + LoadingScreen.screenWidth) / tileWidth + 1;
        endRow = (Math.abs(cameraY) + LoadingScreen.screenHeight) / tileHeight + 1;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        // Tileset width in tiles; with an 80-pixel-wide tileset, tile value 11 gives index 10 and
        // source (20, 10).
        int imgWidth = GameScreen.helpImage.width / tileWidth;
        while (startCol <= endCol && startCol < this.cols) {
            for (int row = startRow; row <= endRow && row < this.rows; row++) {
                int tileIndex = tiles[row][startCol] - 1;
                // Zero, and tile bytes that are negative, draw nothing.
                if (tileIndex >= 0) {
                    int srcX = (tileIndex % imgWidth) * tileWidth;
                    int srcY = (tileIndex / imgWidth) * tileHeight;
                    int destX = startCol * tileWidth + drawX;
                    int destY = row * tileHeight + drawY;
                    Surface.drawImageRegion(graphics, GameScreen.helpImage, destX, destY, srcX, srcY, tileWidth, tileHeight, 0);
                }
            }
            startCol++;
        }
    }

    /**
     * Sweeps four strips of cells around box, left, right, up and then down, with each strip's
     * span set by motion, and returns the FLAG bits of the walls met. In each strip the first cell
     * carrying that strip's flag sets the flag and records its corner in hitRectX or hitRectY.
     * hitType and hitRegion are set at most once per call, by the first cell whose high nibble
     * matches mode: mode 2 accepts type 1, mode 3 accepts types 2 and 3, and other modes accept
     * none.
     */
    public static byte sweepCollide(Rect box, Rect motion, int mode)
    {
        byte result = 0;
        // keeps the last in-map cell when a probe falls outside the map
        byte cell = 0;
        hitRectX.x = 0;
        hitRectX.y = 0;
        hitType = 0;

        // Columns run from the box's left column leftwards, nearest first.
        short fromCol = (short) (box.x / tileWidth);
        short toCol = (short) ((box.x + box.width + motion.x - motion.width) / tileWidth);
        short fromRow = (short) ((box.y + motion.y) / tileHeight);
        short toRow = (short) ((box.y + motion.y + motion.height - 1) / tileHeight);
        boolean wallFound = false;
        boolean regionFound = false;
        for (short col = fromCol; col >= toCol; col--) {
            for (short row = fromRow; row <= toRow; row++) {
                if (col < mapWidthPx / tileWidth && row < mapHeightPx / tileHeight && col >= 0 && row >= 0) {
                    cell = attributes[row][col];
                }
                // Sign-extends the low nibble, so bit 8 comes out as a negative value and the &
                // tests still see it.
                byte walls = (byte) ((byte) (cell << 4) >> 4);
                if (walls < markerLimit && !wallFound && (walls & FLAG_WALL_LEFT) == FLAG_WALL_LEFT) {
                    result |= FLAG_WALL_LEFT;
                    hitRectX.x = col * tileWidth;
                    hitRectX.y = row * tileHeight;
                    wallFound = true;
                }
                // Arithmetic shift: high nibbles of 8 or more read as negative and never count as
                // a region.
                if (!regionFound && hitType == 0 && (byte) (cell >> 4) > 0) {
                    byte kind = (byte) (cell >> 4);
                    if (mode == 2 && kind == 1 || mode == 3 && (kind == 2 || kind == 3)) {
                        hitType = kind;
                    }
                    if (hitType > 0) {
                        hitRegion.x = col * tileWidth;
                        hitRegion.y = row * tileHeight;
                        hitRegion.width = tileWidth;
                        hitRegion.height = tileHeight;
                        regionFound = true;
                    }
                }
                // Leaves only the row loop; the column loop goes on, but the found flags stop
                // later cells from overwriting the results.
                if (wallFound && regionFound) {
                    break;
                }
            }
        }

        // Columns run from the box's right edge rightwards; box.x 25 and width 8 with 10-pixel
        // tiles start at column 3.
        fromCol = (short) ((box.x + box.width) / tileWidth);
        toCol = (short) ((box.x + motion.x + motion.width) / tileWidth);
        fromRow = (short) ((box.y + motion.y) / tileHeight);
        toRow = (short) ((box.y + motion.y + motion.height - 1) / tileHeight);
        wallFound = false;
        regionFound = false;
        for (short col = fromCol; col <= toCol; col++) {
            for (short row = fromRow; row <= toRow; row++) {
                if (col < mapWidthPx / tileWidth && row < mapHeightPx / tileHeight && col >= 0 && row >= 0) {
                    cell = attributes[row][col];
                }
                byte walls = (byte) ((byte) (cell << 4) >> 4);
                if (walls < markerLimit && !wallFound && (walls & FLAG_WALL_RIGHT) == FLAG_WALL_RIGHT) {
                    result |= FLAG_WALL_RIGHT;
                    hitRectX.x = col * tileWidth;
                    hitRectX.y = row * tileHeight;
                    wallFound = true;
                }
                if (!regionFound && hitType == 0 && (byte) (cell >> 4) > 0) {
                    byte kind = (byte) (cell >> 4);
                    if (mode == 2 && kind == 1 || mode == 3 && (kind == 2 || kind == 3)) {
                        hitType = kind;
                    }
                    if (hitType > 0) {
                        hitRegion.x = col * tileWidth;
                        hitRegion.y = row * tileHeight;
                        hitRegion.width = tileWidth;
                        hitRegion.height = tileHeight;
                        regionFound = true;
                    }
                }
                if (wallFound && regionFound) {
                    break;
                }
            }
        }

        // Rows run from the box's top row up to the row at box.y + motion.y, nearest first.
        fromCol = (short) (box.x / tileWidth);
        toCol = (short) ((box.x + motion.x + motion.width) / tileWidth);
        fromRow = (short) (box.y / tileHeight);
        toRow = (short) ((box.y + motion.y) / tileHeight);
        wallFound = false;
        regionFound = false;
        for (short row = fromRow; row >= toRow; row--) {
            for (short col = fromCol; col <= toCol; col++) {
                if (col < mapWidthPx / tileWidth && row < mapHeightPx / tileHeight && col >= 0 && row >= 0) {
                    cell = attributes[row][col];
                }
                byte walls = (byte) ((byte) (cell << 4) >> 4);
                if (walls < markerLimit && !wallFound && (walls & FLAG_CEILING) == FLAG_CEILING) {
                    result |= FLAG_CEILING;
                    hitRectY.x = col * tileWidth;
                    hitRectY.y = row * tileHeight;
                    wallFound = true;
                }
                if (!regionFound && hitType == 0 && (byte) (cell >> 4) > 0) {
                    byte kind = (byte) (cell >> 4);
                    if (mode == 2 && kind == 1 || mode == 3 && (kind == 2 || kind == 3)) {
                        hitType = kind;
                    }
                    if (hitType > 0) {
                        hitRegion.x = col * tileWidth;
                        hitRegion.y = row * tileHeight;
                        hitRegion.width = tileWidth;
                        hitRegion.height = tileHeight;
                        regionFound = true;
                    }
                }
                if (wallFound && regionFound) {
                    break;
                }
            }
        }

        fromCol = (short) (box.x / tileWidth);
        toCol = (short) ((box.x + motion.x + motion.width) / tileWidth);
        // Starts one pixel below the bottom edge; box.y 30 and height 9 with 10-pixel tiles give
        // row 4.
        fromRow = (short) ((box.y + box.height + 1) / tileHeight);
        toRow = (short) ((box.y + motion.y + motion.height) / tileHeight);
        wallFound = false;
        regionFound = false;
        for (short row = fromRow; row <= toRow; row++) {
            for (short col = fromCol; col <= toCol; col++) {
                if (col < mapWidthPx / tileWidth && row < mapHeightPx / tileHeight && col >= 0 && row >= 0) {
                    cell = attributes[row][col];
                }
                byte walls = (byte) ((byte) (cell << 4) >> 4);
                if (walls < markerLimit && !wallFound && (walls & FLAG_FLOOR) == FLAG_FLOOR) {
                    result |= FLAG_FLOOR;
                    hitRectY.x = col * tileWidth;
                    hitRectY.y = row * tileHeight;
                    wallFound = true;
                }
                if (!regionFound && hitType == 0 && (byte) (cell >> 4) > 0) {
                    byte kind = (byte) (cell >> 4);
                    if (mode == 2 && kind == 1 || mode == 3 && (kind == 2 || kind == 3)) {
                        hitType = kind;
                    }
                    if (hitType > 0) {
                        hitRegion.x = col * tileWidth;
                        hitRegion.y = row * tileHeight;
                        hitRegion.width = tileWidth;
                        hitRegion.height = tileHeight;
                        regionFound = true;
                    }
                }
                if (wallFound && regionFound) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Tests the single cell at rect's origin moved by pos and one pixel down, and reports only its
     * floor and ceiling bits; a point outside the map reads as an empty cell and returns 0.
     */
    public static byte probeCollide(Rect rect, Position pos)
    {
        byte result = 0;
        byte cell = 0;

        short col = (short) ((rect.x + pos.x) / tileWidth);
        short row = (short) ((rect.y + pos.y + 1) / tileHeight);

        if (col < mapWidthPx / tileWidth && row < mapHeightPx / tileHeight && col >= 0 && row >= 0)
        {
            cell = attributes[row][col];
        }

        byte walls = (byte) ((byte) (cell << 4) >> 4);
        if (walls < markerLimit) {
            if ((walls & FLAG_FLOOR) == FLAG_FLOOR) {
                result = (byte) (result | FLAG_FLOOR);
            }

            if ((walls & FLAG_CEILING) == FLAG_CEILING) {
                result = (byte) (result | FLAG_CEILING);
            }
        }

        return result;
    }

    /**
     * Sign-extended high nibble; the byte 0xF3 gives -1.
     */
    public static byte highNibble(byte value)
    {
        return (byte) (value >> 4);
    }

    /**
     * Sign-extended low nibble; 0x2A gives -6 and 0x23 gives 3.
     */
    public static byte lowNibble(byte value)
    {
        return (byte) ((byte) (value << 4) >> 4);
    }

}
