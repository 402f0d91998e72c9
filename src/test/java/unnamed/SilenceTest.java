/*
 * Checks that when sound is declined, nothing plays: four sound slots stay idle in the menu, and
 * the menu's sound toggle starts and stops the music on slot 0. A run of pause-menu presses during
 * level 1 must then also end in silence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SilenceTest {

    private static void silent(long millis) throws Exception {
        // Polls every 20 ms until the deadline and fails on the first slot found playing; a zero
        // or negative duration checks nothing, because the time test runs before the first poll.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Phone.sleep(20)) {
            for (int slot = 0; slot < 4; slot++) {
                assertFalse("sound " + slot + " plays", Phone.playing(slot));
            }
        }
    }

    @Test
    public void withTheSoundOffNothingPlays() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        assertFalse("the question's 'no'", LoadingScreen.soundEnabled);
        assertEquals("the pause menu offers 'sound on'", 25, Phone.game().soundLabel);
        silent(1000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the music, sound on", () -> Phone.playing(0), 2000);
        // A second press turns sound off again, so the music must stop and stay stopped for half a
        // second.
        Phone.press(Phone.KEY_5);
        silent(500);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the music, sound on again", () -> Phone.playing(0), 2000);

        Phone.press(Phone.UP);
        Phone.playLevel(1);
        Phone.closeMessages();
        // Opens the pause menu in level 1 and toggles sound there with 5; an odd number of 5
        // presses on whatever entries it lands on must leave every slot silent.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.KEY_5);
        silent(1000);
    }
}
