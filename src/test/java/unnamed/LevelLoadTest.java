/*
 * Starts a level from the main menu, waits for its loading bar and 'Press 5', and checks which
 * string its first message shows, first for the second level and then for the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {

    @Test
    public void aLevelLoadsWithItsBarAndStartsWithItsMessage() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        LoadingScreen.unlockedLevel = 1;
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the loading bar", () -> Phone.game().active && Phone.count(0xCC0000) > 0, 3000);
        Phone.waitFor("'Press 5'", () -> Phone.game().done, 5000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level's first message", () -> LoadingScreen.gameState == 9, 3000);
        // String 4 opens the second level, and string 6 opens the first, as checked below.
        assertEquals(4, Assets.currentStringIndex);
        assertTrue(GameScreen.messageBox != null);
        Phone.closeMessages();

        Phone.quitToMainMenu();
        Phone.playLevel(0);
        Phone.waitFor("level 1's first message", () -> LoadingScreen.gameState == 9, 3000);
        assertEquals(6, Assets.currentStringIndex);
    }
}
