package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void aKnownLocaleShowsItsTextsWithoutTheList() throws Exception {
        Phone.start("Locale: fr");
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        Phone.toSoundQuestion();
        assertFalse(LoadingScreen.unknownLocale);
        assertEquals("Activer le son?", LoadingScreen.labels[7]);
    }
}
