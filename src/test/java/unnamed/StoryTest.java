/*
 * Checks that the story is shown both before level 1 and after level 6. Play from the main menu
 * starts at level index 0 with the story mode first; 5 scrolls the story text to its end and then
 * starts level 1's loading. After quitting, level 6 is played and finished, and the closing story
 * appears. Soft right then returns to the main menu. Each wait has its own timeout, and a missed
 * one fails the test with its message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theStoryIsToldBeforeTheFirstLevelAndAfterTheLast() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the game scene", () -> Phone.scene() == 1, 3000);
        assertEquals("Play starts the furthest level, the first", 0, LoadingScreen.level);
        assertEquals("the story first", 2, LoadingScreen.loadMode);
        Phone.waitFor("the story", () -> LoadingScreen.gameState == 8 && Phone.game().done, 10000);
        Phone.press(Phone.KEY_5);
        assertTrue("with its header", IntroScreen.showHeader);
        assertEquals(LoadingScreen.labels[60], IntroScreen.titles[0]);
        assertTrue("more story below", IntroScreen.textView.hasMoreBelow());
        // Presses 5 at most 12 times and stops as soon as nothing is left below, so a story
        // needing more than 12 scrolls fails the next assertion.
        for (int i = 0; i < 12 && IntroScreen.textView.hasMoreBelow(); i++) {
            Phone.press(Phone.KEY_5);
        }
        assertFalse("5 scrolled to its end", IntroScreen.textView.hasMoreBelow());
        Phone.press(Phone.KEY_5);
        Phone.waitFor("level 1 loading", () -> Phone.game().active && LoadingScreen.loadMode == 0, 3000);
        Phone.waitFor("'Press 5'", () -> Phone.game().done, 5000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the play", () -> !Phone.game().active, 3000);
        Phone.closeMessages();

        // Jumps from level 1 to level 6 through the main menu rather than playing levels 2 to 5.
        Phone.quitToMainMenu();
        Phone.playLevel(5);
        Phone.closeMessages();
        Phone.finishLevel();
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the end of the story", () -> LoadingScreen.gameState == 8 && Phone.game().done, 5000);
        Phone.press(Phone.KEY_5);
        // Soft right leaves the closing story, which must lead back to the main menu and not into
        // another level.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu after it", () -> Phone.scene() == 2, 3000);
    }
}
