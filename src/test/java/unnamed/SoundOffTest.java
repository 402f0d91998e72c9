package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void noTurnsTheSoundOff() throws Exception {
        Phone.start();
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        Phone.toSoundQuestion();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", () -> SplashScreen.state == 4, 3000);
        assertFalse(LoadingScreen.soundEnabled);
        assertEquals("the pause menu offers 'sound on'", 25, Phone.game().totalStages);
    }
}
