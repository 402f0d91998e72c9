/*
 * Without the client logo attribute, 5 after the loading bar shows the publisher logo in splash
 * state 0, and the sound question follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogoTest {

    @Test
    public void thePublisherLogoComesBeforeTheSoundQuestion() throws Exception {
        Phone.start();
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the publisher logo", () -> Phone.count(0x1F4E9C) > 1000, 3000);
        assertEquals(0, SplashScreen.state);
        Phone.toSoundQuestion();
    }
}
