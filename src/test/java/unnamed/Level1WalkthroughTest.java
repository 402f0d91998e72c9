/*
 * Drives level 1 with Phone's walks, jumps and presses and checks the feet's y after each climb. A
 * change to the map or to the jump therefore shows up as the first ledge missed.
 * Phone.closeMessages follows each step that may open a message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 played through with the keys alone: every ledge, block, switch and door is within reach. */
public class Level1WalkthroughTest {

    /**
     * Fails with the place's name when the player's feet are not at the given y.
     */
    private static void on(int feet, String where) {
        assertEquals(where, feet, Phone.feet());
    }

    @Test
    public void levelOneCanBePlayedThrough() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        Phone.walkTo(85);
        Phone.jump(0, 0);
        on(410, "ledge of row 41");
        Phone.walkTo(112);
        Phone.jump(Phone.KEY_6, 350);
        on(380, "ledge of row 38");
        Phone.walkTo(172);
        Phone.jump(Phone.KEY_6, 350);
        on(350, "ledge of row 35");
        Phone.walkTo(215);
        Phone.jump(0, 0);
        on(330, "the floor of the two blocks");
        Phone.walkTo(170);
        // Each 5 near a block hits it, and the 900 ms waits let it break before the next step, as
        // the check on both blocks confirms.
        Phone.press(Phone.KEY_5);
        Phone.sleep(900);
        Phone.walkTo(115);
        Phone.press(Phone.KEY_5);
        Phone.sleep(900);
        assertFalse("both blocks broken", Phone.game().layer.monsters[1].enabled || Phone.game().layer.monsters[2].enabled);
        Phone.walkTo(20);
        Phone.jump(0, 0);
        Phone.walkTo(30);
        Phone.jump(Phone.KEY_6, 250);
        Phone.walkTo(55);
        Phone.jump(Phone.KEY_4, 250);
        Phone.walkTo(30);
        Phone.jump(Phone.KEY_6, 350);
        on(230, "ledge of row 23");
        Phone.walkTo(90);
        Phone.jump(0, 0);
        on(200, "the keeper's floor");
        Phone.closeMessages();
        Phone.walkTo(62);
        Phone.press(Phone.KEY_5);
        assertEquals("the keeper speaks", 6, LoadingScreen.gameState);
        Phone.closeMessages();
        Phone.walkTo(70);
        Phone.jump(0, 0);
        Phone.walkTo(62);
        Phone.jump(Phone.KEY_4, 250);
        Phone.closeMessages();
        Phone.sleep(500);
        Phone.walkTo(35);
        Phone.jump(0, 0);
        Phone.closeMessages();
        // One jump may stop short of the upper floor, so a second is tried before the check.
        if (Phone.feet() != 130) {
            Phone.jump(0, 0);
            Phone.closeMessages();
        }
        on(130, "the upper floor");
        Phone.walkTo(38);
        Phone.closeMessages();
        Phone.press(Phone.KEY_5);
        Phone.closeMessages();
        // Holding 6 for four seconds and walking to x 270 reach the sun stone, whose cell type
        // drops to 0 once it is taken.
        Phone.hold(Phone.KEY_6, 4000);
        Phone.closeMessages();
        Phone.walkTo(270);
        Phone.closeMessages();
        assertEquals("the sun stone taken", 0, Phone.game().options.cells[0][2].type);
        Phone.walkTo(15);
        Phone.sleep(1500);
        // Walking back west drops the player to the keeper's floor, with its feet at 200.
        on(200, "back on the keeper's floor");
        Phone.walkTo(75);
        Phone.walkTo(62);
        Phone.press(Phone.KEY_5);
        Phone.closeMessages();
        // Speaking to the keeper with the sun stone opens the exit.
        assertTrue(LoadingScreen.exitOpen);
        Phone.walkTo(110);
        // gameState 5 is read as the level being done.
        Phone.waitFor("the level done", () -> LoadingScreen.gameState == 5, 3000);
    }
}
