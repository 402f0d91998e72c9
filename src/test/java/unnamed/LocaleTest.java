/*
 * A French Locale in the JAD skips the language list and loads French texts for the menus and for
 * a level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void aKnownLocaleShowsItsTextsWithoutTheList() throws Exception {
        Phone.start("Locale: fr");
        Phone.toMainMenu(false);
        assertFalse(LoadingScreen.unknownLocale);
        assertEquals("Activer le son?", LoadingScreen.labels[7]);
        Phone.playLevel(1);
        // levelTexts holds the loaded level's strings.
        assertTrue("and the level's texts", LoadingScreen.levelTexts[0].startsWith("Oren : Kai, j'ai perdu"));
    }
}
