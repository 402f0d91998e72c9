/*
 * Puts the player on moving platform 1 of level 1, then samples the feet for 40 frames. Each
 * sample must stay within 10 pixels of the platform's hitBounds top, and the feet must travel more
 * than 50 pixels over the run.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {

    @Test
    public void aMovingPlatformCarriesThePlayer() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(1);
        Phone.closeMessages();
        Mover platform = Phone.game().boardState.platforms[1];
        // The player is put 10 pixels in from the platform's left edge, with the feet 5 pixels
        // below its top.
        Phone.place(platform.bounds.x + 10, platform.bounds.y + 5);
        Phone.waitFor("the player on the platform", () -> Phone.game().boardState.onPlatform, 2000);
        int lowest = 1000, highest = 0;
        for (int i = 0; i < 40; i++, Phone.sleep(Phone.FRAME)) {
            int feet = Phone.player().position.y + Phone.player().position.height;
            assertTrue("stands on it", Math.abs(feet - platform.hitBounds.y) <= 10);
            lowest = Math.min(lowest, feet);
            highest = Math.max(highest, feet);
        }
        assertTrue("and goes with it", highest - lowest > 50);
    }
}
