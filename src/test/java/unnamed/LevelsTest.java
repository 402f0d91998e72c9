/*
 * Plays levels 1, 3, 4 and 5, as counted by playLevel, one after another. For each it checks that
 * the player, the blocks and the keepers stand on floor tiles and that the platform paths are
 * open. It also does each keeper's quest: talk, fetch the pickup, talk again. Then the exit, or on
 * level 5 the bridge, must be there, and the level is left through the level list or the story's
 * end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelsTest {

    /**
     * The attribute grid uses 10-px cells indexed row first, so x and feet are divided by 10, and
     * the floor bit is read from the low nibble.
     */
    private static boolean floorAt(int x, int feet) {
        return (TileMap.lowNibble(TileMap.attributes[feet / 10][x / 10]) & TileMap.FLAG_FLOOR) != 0;
    }

    private static void talkTo(Unit unit, ImageHolder sprite, int message) throws Exception {
        // Stands the player at the keeper's bottom edge, 6 px in from its right side, and turns
        // the player left to face it before 5.
        Phone.place(unit.x + sprite.width - 6, unit.y + sprite.height);
        Phone.hold(Phone.KEY_4, 100);
        Phone.press(Phone.KEY_5);
        // The label carries the position, state and gameState, so a failed wait shows where the
        // player stood.
        Phone.waitFor("keeper's words " + message + " at " + Phone.player().position.x + "," + Phone.player().position.y
                + " state " + Phone.player().state + " " + LoadingScreen.gameState, () -> LoadingScreen.gameState == 6, 2000);
        assertEquals(message, Phone.game().stage.messageIndex);
        Phone.closeMessages();
    }

    /** Each level holds what the code places in it, and its keepers' quests open the way on. */
    @Test
    public void theOtherLevelsLoadAndTheirQuestsCanBeDone() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        // Stage.sprites is private, and reflection reads the keepers' sprite sizes used for
        // placing the player.
        Field field = Stage.class.getDeclaredField("sprites");
        field.setAccessible(true);
        for (int level : new int[] { 1, 3, 4, 5 }) {
            Phone.playLevel(level);
            Phone.closeMessages();
            PlayerState player = Phone.player();
            // The feet are at y + 30, and the test point is 10 px into the body.
            assertTrue("level " + level + ": the start is on a floor", floorAt(player.position.x + 10, player.position.y + 30));
            assertTrue("level " + level + ": the platforms' paths open", Phone.platformPathsOpen());
            if (level == 1) {
                // with the keys from the start up to row 27, past the pit of switch 1 that hangs into its corridor
                Phone.walkTo(150);
                Phone.jump(0, 0);
                Phone.walkTo(218);
                Phone.jump(0, 0);
                Phone.walkTo(222);
                Phone.jump(0, 0);
                assertTrue("level 1: row 27 east of the pit", Phone.feet() == 270 && player.position.x > 210);
            }
            if (level == 5) {
                Phone.place(100, 230);
                Phone.walkTo(15);
                assertEquals("level 5: the way down from the shelf of the lens", 240, Phone.feet());
            }
            for (ScrollBox block : Phone.game().layer.monsters) {
                assertTrue("level " + level + ": a block on a floor", floorAt(block.frame.x + 10, block.frame.y + block.frame.height));
            }
            Stage stage = Phone.game().stage;
            ImageHolder[] sprites = (ImageHolder[]) field.get(stage);
            for (int i = 0; i < stage.unitCount; i++) {
                Unit unit = stage.units[i];
                // Tests the row just under the keeper's sprite, 8 px in from its left edge.
                assertTrue("level " + level + ": a keeper on a floor", floorAt(unit.x + 8, unit.y + sprites[i].height + 1));
                // talkTo expects messageHit first and trigger after the keeper's item in
                // cells[0][slot] has been taken.
                talkTo(unit, sprites[i], unit.messageHit);
                Assets.Spot item = Phone.game().options.cells[0][unit.slot];
                assertEquals(Assets.PICKUP, item.type);
                Phone.place(item.x, item.y + 10);
                // Standing 10 px below the item's top takes it, which turns its type to 0 and
                // opens a message.
                Phone.waitFor("the keeper's thing found", () -> item.type == 0 && LoadingScreen.gameState == 9, 2000);
                Phone.closeMessages();
                talkTo(unit, sprites[i], unit.trigger);
            }
            if (level == 5) {
                assertEquals("the bridge is there", Assets.BRIDGE, Phone.game().options.cells[0][8].type);
            } else {
                assertTrue("level " + level + ": the exit opens", LoadingScreen.exitOpen);
            }
            Phone.finishLevel();
            Phone.press(Phone.KEY_5);
            // Levels before 5 end at the level list. Level 5 ends at the story's end, which 5 and
            // then the right soft key close.
            if (level < 5) {
                Phone.waitFor("the level list", () -> LoadingScreen.gameState == 7, 3000);
                Phone.press(Phone.SOFT_RIGHT);
            } else {
                Phone.waitFor("the story's end", () -> LoadingScreen.gameState == 8 && Phone.game().done, 5000);
                Phone.press(Phone.KEY_5);
                Phone.press(Phone.SOFT_RIGHT);
            }
            Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
        }
    }
}
