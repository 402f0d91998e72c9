/*
 * Walks the main menu's five rows by text id and checks what each one does. The sound row toggles
 * soundEnabled and its own label, help and about set MainMenu.state to 6 and 7, and exit ends the
 * MIDlet. The menu is read through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    /**
     * Returns the text id of the row under the cursor, taken from slot 0's selection.
     */
    private static int selected() {
        Menu menu = menu();
        return menu.items[menu.slots[0].selection].textId;
    }

    private static Menu menu() {
        try {
            java.lang.reflect.Field field = MainMenu.class.getDeclaredField("menu");
            field.setAccessible(true);
            // The private menu field is read from item 2 of the active manager, the main menu
            // scene.
            return (Menu) field.get(GameScene.activeManager.items[2]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void eachItemDoesWhatItSays() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
        assertEquals(0, MainMenu.state);
        assertEquals("play, sound, help, about, exit", 5, menu().items.length);
        assertEquals(54, selected());
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps to the last", 57, selected());
        Phone.press(Phone.DOWN, 2);
        assertEquals(24, selected());
        Phone.press(Phone.KEY_5);
        assertFalse(LoadingScreen.soundEnabled);
        assertEquals(25, Phone.game().soundLabel);
        assertEquals("the row now turns the sound on", 25, selected());
        Phone.press(Phone.KEY_5);
        assertTrue(LoadingScreen.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.KEY_5);
        assertEquals("help", 6, MainMenu.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MainMenu.state);
        Phone.press(Phone.DOWN);
        // The left soft key picks a row just as 5 does.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("about", 7, MainMenu.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(57, selected());
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the end of the MIDlet", () -> Phone.canvasState() == 4, 3000);
    }
}
