/*
 * With an unknown Locale in the JAD, splash state 2 lists the languages. Choosing index 3 loads
 * that language's labels before the sound question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageListTest {

    @Test
    public void anUnknownLocaleListsTheLanguagesAndLoadsTheOneChosen() throws Exception {
        Phone.start("Locale: xx");
        Phone.waitFor("the language list", () -> SplashScreen.state == 2, 20000);
        assertTrue(LoadingScreen.unknownLocale);
        assertEquals("Nederlands", LoadingScreen.extraLabels[3]);
        // Four downs and then one up end on index 3, the language the assertions expect.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        Phone.toSoundQuestion();
        assertEquals(3, LoadingScreen.language);
        assertEquals("Geluid aanzetten?", LoadingScreen.labels[7]);
    }
}
