package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortraitTest {

    @Test
    public void aScreenNotOf176PixelsAsksForThePortraitMode() throws Exception {
        Phone.start("--", "--resizableDevice", "220", "176");
        Phone.sleep(2000);
        assertTrue(GameCanvas2.instance.getWidth() != 176);
        int[] screen = Phone.screen();
        int white = 0;
        for (int pixel : screen) {
            white += (pixel & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("the message is written in white on black", white > 100);
    }
}
