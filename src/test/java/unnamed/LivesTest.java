/*
 * Empties the player's health to run out its lives. While lives remain, the screen after a fall is
 * gameState 2, and with none it is 3. There the left soft key plays the level again with all lives
 * back, and the right one goes to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LivesTest {

    private static void die(int screen) throws Exception {
        Phone.player().health = 0;
        // Also waits for the fade to end, so that the key pressed next lands on the finished
        // screen.
        Phone.waitFor("the screen after the fall", () -> LoadingScreen.gameState == screen && LoadingScreen.fadeDone, 5000);
    }

    @Test
    public void livesAreLostThenTheGameIsOver() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(1);
        Phone.closeMessages();
        Phone.press(Phone.STAR);
        assertEquals("without Cheat-Enabled the cheat key does nothing", 1, LoadingScreen.unlockedLevel);
        die(2);
        assertEquals(1, PlayerController.livesLeft);
        // While a life remains, 5 and the left soft key both bring the player back.
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the player back", () -> LoadingScreen.gameState == 0 && Phone.player().state == 0, 3000);
        die(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the player back", () -> LoadingScreen.gameState == 0 && Phone.player().state == 0, 3000);
        assertEquals(0, PlayerController.livesLeft);
        die(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the level played again", () -> Phone.game().done && LoadingScreen.loadMode == 1, 5000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the play", () -> !Phone.game().active, 3000);
        assertEquals("all lives back", 2, PlayerController.livesLeft);
        Phone.closeMessages();
        PlayerController.livesLeft = 0;
        die(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
    }
}
