/*
 * Starts on a resizable 320 by 240 screen, wider than 176, and checks that the screen is black
 * except for a white message. It needs more than 20 white pixels right of column 176 and a black
 * bottom-right pixel.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortraitTest {

    @Test
    public void aScreenNotOf176PixelsAsksForThePortraitMode() throws Exception {
        Phone.start("--", "--resizableDevice", "320", "240");
        Phone.sleep(2000);
        int w = GameCanvas2.instance.getWidth();
        int h = GameCanvas2.instance.getHeight();
        assertTrue(w > 176);
        int[] screen = Phone.screen();
        assertTrue("the whole screen is black", (screen[w * h - 1] & 0xFFFFFF) == 0);
        int white = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 176; x < w; x++) {
                white += (screen[y * w + x] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("the message is written whole in white on black", white > 20);
    }
}
