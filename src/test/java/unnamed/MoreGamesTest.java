/*
 * Starts the game with JAD properties that enable the upsell, and checks that the menu label comes
 * from More-Games-Name. It then selects that row and waits until MicroEmulator reports a message
 * containing the upsell URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheUpsellPageNamedByTheJad() throws Exception {
        final StringBuffer requests = new StringBuffer();
        // Every title and text that MicroEmulator reports is appended here, so the URL shows up in
        // requests once the platform is asked to open it.
        Message.addListener((level, title, text, throwable) -> requests.append(title).append(text));
        Phone.start("Glu-Wap-Type: 2", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more-games",
                "More-Games-Name: Fun Corner");
        Phone.toMainMenu(false);
        assertTrue(main.TemplateMIDlet.upsellReady);
        assertEquals("Fun Corner", LoadingScreen.labels[56]);
        // Four presses of DOWN from the first row reach the more-games row, and 5 selects it.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the phone asked to open the page", () -> requests.indexOf("http://localhost/more-games") >= 0, 3000);
    }
}
