/*
 * Pauses level 0 with the left soft key and walks the pause menu. It resumes, toggles the sound,
 * opens the help, answers the restart question no and then yes, and reopens the menu after the app
 * is hidden and shown. It then quits through the quit question. The page shown is GameScreen's
 * private selectedItem on item 1 of the active scene manager; the test treats 0 as the menu, 1 as
 * the restart question, 2 as the help and 3 as the quit question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PauseMenuTest {

    private static int page() throws Exception {
        Field page = GameScreen.class.getDeclaredField("selectedItem");
        page.setAccessible(true);
        // The field is read on item 1 of the active manager, the item the test treats as the pause
        // screen.
        return page.getInt(GameScene.activeManager.items[1]);
    }

    private static Menu menu() throws Exception {
        Field menu = GameScreen.class.getDeclaredField("menu");
        menu.setAccessible(true);
        // menu is a static field, so it is read with a null receiver.
        return (Menu) menu.get(null);
    }

    private static void open() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameScreen.menuActive);
        assertEquals(0, page());
    }

    @Test
    public void theLeftSoftKeyPausesThePlay() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
        Phone.playLevel(0);
        Phone.closeMessages();
        open();
        Phone.press(Phone.KEY_5);
        assertFalse("resume", GameScreen.menuActive);

        open();
        // Two moves down reach row 2, the sound row; its text id is 24 while the sound is on and
        // 25 while it is off.
        Phone.press(Phone.DOWN, 2);
        assertEquals(24, menu().items[2].textId);
        Phone.press(Phone.KEY_5);
        assertFalse(LoadingScreen.soundEnabled);
        assertEquals("the row now turns the sound on", 25, menu().items[2].textId);
        Phone.press(Phone.KEY_5);
        assertTrue(LoadingScreen.soundEnabled);

        // One more row down, row 3, opens the help, and the right soft key returns to page 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        assertEquals("help", 2, page());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, page());

        // Two moves up from row 3 reach row 1, the restart row.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.KEY_5);
        assertEquals("the restart question", 1, page());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no", 0, page());
        // After the first question is answered no, 5 asks again, and the left soft key answers
        // yes.
        Phone.press(Phone.KEY_5);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameScreen.menuActive);
        assertEquals("yes restarts the level", 1, LoadingScreen.loadMode);
        Phone.waitFor("the level again", () -> Phone.game().done, 5000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the play", () -> !Phone.game().active, 3000);
        Phone.closeMessages();

        // Hiding the app and showing it again must bring the pause menu up by itself, on page 0.
        Phone.hideAndShow();
        Phone.waitFor("the pause menu after the application was shown again", () -> GameScreen.menuActive, 3000);
        assertEquals(0, page());
        // UP from row 0 wraps to the last row, the quit row.
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        assertEquals("the quit question", 3, page());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
    }
}
