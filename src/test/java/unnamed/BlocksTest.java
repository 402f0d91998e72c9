/*
 * Drives level 0 through the Phone helper. It breaks block 1 by attacking it, then pushes block 0
 * into the switch's pit, and checks the switch, door and tile flags that Assets.track and markSpot
 * set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlocksTest {

    @Test
    public void blocksArePushedOntoSwitchesOrBroken() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        Blocks blocks = Phone.game().layer;
        Assets.Spot[] objects = Phone.game().options.cells[0];

        // block 1 breaks under an attack
        Phone.place(180, 330);
        Phone.hold(Phone.KEY_4, 150);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("block 1 broken", () -> !blocks.monsters[1].enabled, 2000);
        // Breaking first disables the block; dragging is set later, as its pieces go.
        Phone.waitFor("its pieces gone", () -> blocks.monsters[1].dragging, 2000);

        // block 0 is grabbed and pushed into the switch's pit: the door opens
        Phone.place(20, 130);
        Phone.walkTo(38);
        Phone.closeMessages();
        // The walk is repeated after closing a message that may have cut it short.
        Phone.walkTo(38);
        assertEquals("against the block", 38, Phone.player().position.x);
        Phone.press(Phone.KEY_5);
        assertEquals("grabbed", 13, Phone.player().state);
        Phone.closeMessages();
        int x = blocks.monsters[0].frame.x;
        Phone.hold(Phone.KEY_6, 700);
        assertTrue("pushed", blocks.monsters[0].frame.x > x + 10);
        Phone.hold(Phone.KEY_6, 3000);
        // Object 3 is the door waiting on switch 1. Opening it clears the walls of its three-tile
        // column, and the filled pit becomes floor.
        assertEquals("the switch is down", Assets.SWITCH_PRESSED, objects[1].type);
        assertFalse("the block sank into the pit", blocks.monsters[0].enabled);
        assertEquals("the door opens", Assets.DOOR_OPENING, objects[3].type);
        assertEquals("and lets the player through", 0, TileMap.lowNibble(TileMap.attributes[11][22]));
        assertEquals("the pit is floor now", TileMap.FLAG_FLOOR, TileMap.lowNibble(TileMap.attributes[13][14]));
    }
}
