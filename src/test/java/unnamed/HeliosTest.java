/*
 * Plays the third level and checks the boss entity's group, health and walk, then counts its
 * colours in bands of screen rows. It then lowers the boss's health and lands the last hit to see
 * the closing message, the exit and the changed cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeliosTest {

    /** Pixels of the colour in the screen's rows from top to bottom. */
    private static int count(int rgb, int top, int bottom) throws Exception {
        int[] screen = Phone.screen();
        int n = 0;
        // Rows are 176 pixels wide, so row r starts at index r * 176, and the length bound stops
        // the count at a shorter screen.
        for (int i = top * 176; i < bottom * 176 && i < screen.length; i++) {
            n += (screen[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theHeliosHasItsBarAndColoursAndItsDeathOpensTheExit() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(2);
        Phone.closeMessages();
        Entity helios = Phone.game().board.entities[0];
        assertEquals(1, helios.group);
        assertEquals("level 3's Helios is weaker", 25, helios.health);
        int x = helios.rect.x;
        Phone.waitFor("the Helios walking", () -> helios.rect.x != x, 3000);

        Phone.place(420, 340);
        // Gives the view time to follow the player into the hall before the rows are counted.
        Phone.sleep(1500);
        assertTrue("its own blue", count(0x222758, 14, 200) > 100);
        assertTrue("its bar", count(0xD11C04, 200, 220) > 100);

        // Leaves 5 health so that the single press of 5 below ends it. Before that press the test
        // waits for anim 1, the resting pose, and for the player's state 0.
        helios.health = 5;
        Phone.waitFor("the Helios resting", () -> helios.anim == 1, 20000);
        Phone.waitFor("the player on its feet", () -> Phone.player().state == 0, 3000);
        Phone.place(helios.rect.x - 22, 340);
        if (Phone.player().facingLeft) {
            Phone.hold(Phone.KEY_6, 100);
        }
        Phone.press(Phone.KEY_5);
        Phone.waitFor("its end, told", () -> LoadingScreen.gameState == 9 && Assets.currentStringIndex == 5, 3000);
        Phone.closeMessages();
        Phone.waitFor("the exit open", () -> LoadingScreen.exitOpen, 3000);
        assertTrue(helios.dead);
        assertEquals(18, Phone.game().options.cells[0][0].type);
    }
}
