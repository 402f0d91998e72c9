/*
 * Finishes the first two levels and checks the list of unlocked levels that follows each one. Its
 * cursor starts on the next level and wraps within the unlocked ones, and the right soft key
 * leaves it for the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelCompleteTest {

    /**
     * Reads the cursor of slot 4 in GameScreen's private static menu through reflection.
     */
    private static int selection() throws Exception {
        Field field = GameScreen.class.getDeclaredField("menu");
        field.setAccessible(true);
        return ((Menu) field.get(null)).slots[4].selection;
    }

    @Test
    public void aFinishedLevelLeadsToTheListOfUnlockedLevels() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        Phone.finishLevel();
        assertEquals(1, LoadingScreen.unlockedLevel);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level list", () -> LoadingScreen.gameState == 7, 3000);
        assertEquals("the next level is chosen", 1, selection());
        Phone.press(Phone.DOWN);
        // With levels 0 and 1 unlocked, down from 1 wraps to 0.
        assertEquals("down from the last unlocked level", 0, selection());
        Phone.press(Phone.UP);
        assertEquals("up from the first goes to the last unlocked one", 1, selection());
        Phone.press(Phone.KEY_5);
        // Levels are counted from 0, so level 1 is the second one.
        Phone.waitFor("level 2", () -> LoadingScreen.level == 1 && Phone.game().done, 5000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the play", () -> !Phone.game().active, 3000);
        Phone.closeMessages();
        Phone.finishLevel();
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level list", () -> LoadingScreen.gameState == 7, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
    }
}
