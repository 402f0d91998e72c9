/*
 * Checks TileMap.sweepCollide on a loaded map and LoadingScreen.collisionFlags on one rectangle.
 * Each sweep returns a byte of FLAG_ bits and leaves its snapped edges in the static hitRectX and
 * hitRectY and any mark it found in hitType. Those statics are shared, so each assertion reads
 * them right after the sweep it belongs to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tile rules on level 1's map: floors, walls, ceilings, one-way ledges and the marks of enemies and switches. */
public class CollisionTest {

    @BeforeClass
    public static void load() {
        new TileMap().loadMap(14337);
    }

    private static Rect rect(int x, int y, int width, int height) {
        Rect rect = new Rect();
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
        return rect;
    }

    /** A 12x30 body at (x, y) moving by (dx, dy), as the player sweeps the map. */
    private static byte sweep(int x, int y, int dx, int dy, int mode) {
        // The body starts 4 px into a 20-px frame, so sweep(20, ...) tests x 24 to 36; the second
        // rect carries the move in its x and y and the frame's size.
        return TileMap.sweepCollide(rect(x + 4, y, 12, 30), rect(dx, dy, 20, 30), mode);
    }

    @Test
    public void floorsHoldAndLedgesAreOnlyFloors() {
        assertEquals("the ground", TileMap.FLAG_FLOOR, sweep(20, 410, 0, 0, 1) & TileMap.FLAG_FLOOR);
        // A body at y 410 is 30 high, so its feet are at 440, where the ground snaps it.
        assertEquals(440, TileMap.hitRectY.y);
        assertEquals("a ledge holds from above", TileMap.FLAG_FLOOR, sweep(90, 376, 0, 4, 1) & TileMap.FLAG_FLOOR);
        assertEquals(410, TileMap.hitRectY.y);
        // Moving up 12 from y 412 through the ledge sets no ceiling bit, because a ledge blocks
        // only from above.
        assertEquals("but lets a jump through", 0, sweep(90, 412, 0, -12, 1) & TileMap.FLAG_CEILING);
    }

    @Test
    public void wallsAndCeilingsHold() {
        assertEquals("the left wall", TileMap.FLAG_WALL_LEFT, sweep(12, 410, -5, 0, 1) & TileMap.FLAG_WALL_LEFT);
        assertEquals(0, TileMap.hitRectX.x);
        assertEquals("the door", TileMap.FLAG_WALL_RIGHT, sweep(200, 100, 5, 0, 1) & TileMap.FLAG_WALL_RIGHT);
        assertEquals(220, TileMap.hitRectX.x);
        assertEquals("the room's ceiling", TileMap.FLAG_CEILING, sweep(250, 100, 0, -12, 1) & TileMap.FLAG_CEILING);
        assertEquals(90, TileMap.hitRectY.y);
    }

    @Test
    public void enemiesFindTheirMarksAndBlocksTheirSwitch() {
        // Mode 3 is the enemies' sweep and sets hitType 2 or 3 at the left or right mark. Mode 1,
        // the player's, leaves it 0 at the same spot.
        sweep(118, 418, -2, 0, 3);
        assertEquals("the left mark", 2, TileMap.hitType);
        sweep(248, 418, 2, 0, 3);
        assertEquals("the right mark", 3, TileMap.hitType);
        sweep(180, 418, 2, 0, 3);
        assertEquals("nothing between", 0, TileMap.hitType);
        TileMap.sweepCollide(rect(120, 110, 20, 20), rect(2, 0, 20, 24), 2);
        assertEquals("the switch's pit", 1, TileMap.hitType);
        sweep(118, 418, -2, 0, 1);
        assertEquals("marks are for enemies only", 0, TileMap.hitType);
    }

    @Test
    public void aPlatformIsLandedOnFromAbove() {
        Rect platform = rect(420, 260, 40, 10);
        // Bit 2 means landing: the body's bottom at 231 + 30 = 261 is just past the platform's top
        // at 260. A body whose top is at 262 gets no bit 2, and one at 265 gets bit 4. At x 380 to
        // 400 the body ends before the platform's 420, so no bit is set.
        assertEquals("standing on it", 2, LoadingScreen.collisionFlags(rect(425, 231, 20, 30), platform) & 2);
        assertEquals("not from below", 0, LoadingScreen.collisionFlags(rect(425, 262, 20, 30), platform) & 2);
        assertEquals("but touched from below", 4, LoadingScreen.collisionFlags(rect(425, 265, 20, 30), platform) & 4);
        assertEquals("nor far beside it", 0, LoadingScreen.collisionFlags(rect(380, 231, 20, 30), platform));
    }
}
