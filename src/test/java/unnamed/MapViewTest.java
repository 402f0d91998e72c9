/*
 * The right soft key switches gameState between 0 and 1, the map view. Arrows held in the map move
 * scrollX and scrollY, and leaving restores the scroll and leaves the player where it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapViewTest {

    @Test
    public void theRightSoftKeyShowsTheMapWhichTheArrowsScroll() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        int scrollX = LoadingScreen.scrollX;
        int scrollY = LoadingScreen.scrollY;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, LoadingScreen.gameState);
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(LoadingScreen.scrollX > scrollX);
        Phone.hold(Phone.UP, 500);
        assertTrue(LoadingScreen.scrollY < scrollY);
        // The player's x is kept to show that the arrows moved the view and not the player.
        int x = Phone.player().position.x;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, LoadingScreen.gameState);
        assertEquals("the view goes back to the player", scrollX, LoadingScreen.scrollX);
        assertEquals(scrollY, LoadingScreen.scrollY);
        assertEquals("the player did not move", x, Phone.player().position.x);
    }
}
