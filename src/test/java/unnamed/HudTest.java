/*
 * Starts the first level through its story and checks the HUD by counting pixels of set colours in
 * screen boxes: the shield's three rings, the energy bar, the health bar and the lives text. Game
 * state is changed directly, and the screen is read a few frames later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HudTest {

    /**
     * Counts in the half-open box from left to right and top to bottom of the 176-wide screen,
     * with the top byte masked off.
     */
    private static int count(int rgb, int left, int top, int right, int bottom) throws Exception {
        int[] screen = Phone.screen();
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += (screen[y * 176 + x] & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Pixels of the three rings of the shield. */
    private static int shield() throws Exception {
        return count(0x4FA8FF, 0, 14, 176, 220) + count(0x7CC4FF, 0, 14, 176, 220) + count(0xB0DEFF, 0, 14, 176, 220);
    }

    @Test
    public void theHudShowsHealthEnergyLivesAndTheShieldAndTheStonesFillIt() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        // With only the first level open, 5 leads through the story first, as the wait below
        // expects.
        LoadingScreen.unlockedLevel = 0;
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the story", () -> LoadingScreen.gameState == 8 && Phone.game().done, 10000);
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the level's 'Press 5'", () -> Phone.game().done && LoadingScreen.loadMode == 0, 10000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the player arrived", () -> PlayerController.invincible, 3000);
        Phone.closeMessages();
        assertTrue("the shield while the player has just arrived", shield() > 20);
        Phone.waitFor("the shield gone", () -> !PlayerController.invincible, 3000);
        // Reads three frames later so that the frame drawn last no longer has the shield.
        Phone.sleep(3 * Phone.FRAME);
        assertEquals(0, shield());

        assertEquals("the energy bar is empty", 0, count(0x00C4FF, 41, 8, 96, 11));
        Phone.press(Phone.KEY_0);
        assertEquals("no shield without energy", 0, shield());
        Phone.walkTo(60);
        assertEquals("the energy stone", 50, Phone.player().energy);
        assertTrue("the energy bar", count(0x00C4FF, 41, 8, 96, 11) > 20);
        Phone.press(Phone.KEY_0);
        Phone.sleep(3 * Phone.FRAME);
        assertTrue("the shield raised with the energy", shield() > 20);
        Phone.waitFor("the shield draining the energy", () -> Phone.player().energy < 50, 2000);

        // The band of rows 3 to 6 over 65 columns holds 128 pixels of the colour at full health
        // and 64 at health 50, so the bar's length follows the health.
        int full = count(0xD11C04, 36, 3, 101, 6);
        assertEquals("a full health bar", 128, full);
        Phone.player().health = 50;
        Phone.sleep(3 * Phone.FRAME);
        assertEquals("half of it", 64, count(0xD11C04, 36, 3, 101, 6));
        // Setting the player on the health stone takes it at once, as the next assertion checks.
        Phone.place(145, 330);
        assertTrue("the health stone gives health back", Phone.player().health > 90);
        // Two lives left are drawn as 'x 3', which counts the one in play.
        assertEquals(2, PlayerController.livesLeft);
        assertTrue("'x 3' lives", count(0xFFFFFF, 107, 3, 126, 12) > 10);
    }
}
