/*
 * Drives the startup flow to the sound question and answers yes. It then checks the English label,
 * that sound is enabled, the pause menu's label index, and that 5 on the title reaches the main
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {

    @Test
    public void yesTurnsTheSoundOnAndTheTitleLeadsToTheMainMenu() throws Exception {
        Phone.start();
        // The bar must reach step 25 before 5 is pressed; the long 20-second limit allows for slow
        // loading.
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        Phone.toSoundQuestion();
        assertEquals("without a Locale, English", "Enable sound?", LoadingScreen.labels[7]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the title", () -> SplashScreen.state == 4, 3000);
        assertTrue(LoadingScreen.soundEnabled);
        assertEquals("the pause menu offers 'sound off'", 24, Phone.game().soundLabel);
        // Waits until Phone.count(0x0C1030) exceeds 2000, a sign the title picture is drawn,
        // before 5 is pressed to leave it.
        Phone.waitFor("the title picture", () -> Phone.count(0x0C1030) > 2000, 3000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
    }
}
