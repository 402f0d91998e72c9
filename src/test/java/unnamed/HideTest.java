/*
 * Drives the MIDlet's pause and start through MIDletBridge and checks slot 0's music. A pause
 * silences it, and after a start it stays silent until 5 is pressed. Exiting closes each of the
 * four sound players.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideTest {

    @Test
    public void hidingStopsTheSoundShowingBringsTheMusicBackAndLeavingFreesThePlayers() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
        assertTrue(Phone.playing(0));
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("silence while hidden", () -> !Phone.playing(0), 2000);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(1500);
        // After a start the menu waits for a key, so the music comes back only with 5.
        assertFalse("a menu shown again waits for 5", Phone.playing(0));
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the music of the main menu again", () -> Phone.playing(0), 3000);

        Phone.press(Phone.UP, 2);
        Phone.press(Phone.KEY_5);
        assertTrue("the about page", MainMenu.state == 7);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(1500);
        // This 5 leaves the about page open and silent, and the music returns only with the main
        // list.
        Phone.press(Phone.KEY_5);
        assertFalse("no music with the about page", Phone.playing(0));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the music, back in the main list", () -> Phone.playing(0), 3000);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the end of the MIDlet", () -> Phone.canvasState() == 4, 3000);
        for (int slot = 0; slot < 4; slot++) {
            int state = Phone.sound(slot);
            // State -1 is accepted as a slot with no player at all.
            assertTrue("player " + slot + " freed", state == -1 || state == Player.CLOSED);
        }
        assertFalse(Phone.playing(0));
    }
}
