package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void playStartsTheFurthestLevelWithTheStoryBeforeLevelOne() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the game scene", () -> Phone.scene() == 1, 3000);
        assertEquals(0, LoadingScreen.level);
        assertEquals("the story first", 2, LoadingScreen.loadMode);
        Phone.waitFor("the story", () -> LoadingScreen.gameState == 8 && Phone.game().done, 5000);
        assertTrue(IntroScreen.showHeader);
    }
}
