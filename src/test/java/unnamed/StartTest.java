package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void boots() throws Exception {
        Phone.start("Locale: fr");
        Phone.toMainMenu(true);
        assertEquals(2, Phone.scene());
        assertTrue(LoadingScreen.soundEnabled);
        assertEquals("fr", main.TemplateMIDlet.locale);
    }
}
