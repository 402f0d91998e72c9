/*
 * Plays level 1 for a moment, quits through the pause menu and plays it again, and expects a fresh
 * start: no menu, state 0, the start spot, full health, the lives count and the first monster's
 * start x.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitAndPlayAgainTest {

    @Test
    public void aGameQuitAndPlayedAgainStartsCleanly() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(1);
        Phone.closeMessages();
        Phone.hold(Phone.KEY_6, 800);
        Phone.press(Phone.KEY_2);
        Phone.quitToMainMenu();
        Phone.playLevel(1);
        assertFalse(GameScreen.menuActive);
        assertEquals(0, LoadingScreen.gameState);
        assertEquals("at the start", 20, Phone.player().position.x);
        assertEquals(340, Phone.player().position.y + Phone.player().position.height);
        assertEquals(100, Phone.player().health);
        assertEquals(2, PlayerController.livesLeft);
        assertEquals(120, Phone.game().layer.monsters[0].frame.x);
    }
}
