/*
 * Checks that the first loading bar reaches step 25 with its red end and 'Press 5' drawn, and that
 * no scene starts until 5 leads to the splash.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingBarTest {

    @Test
    public void theBarFillsThenWaitsForFive() throws Exception {
        Phone.start();
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.sleep(10 * Phone.FRAME);
        assertTrue("the bar is red to its end", Phone.count(0xCC0000) >= 100 * 3);
        assertTrue("'Press 5' is written", Phone.count(0xFFFFFF) > 50);
        // Scene -1 means none has started yet.
        assertEquals("nothing goes on before 5", -1, Phone.scene());
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the splash", () -> Phone.scene() == 0, 3000);
    }
}
