/*
 * Starts the phone with the client logo turned on in the JAD, passes the loading bar and checks
 * the order of the two logos.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientLogoTest {

    @Test
    public void theClientLogoComesFirstWhenTheJadAsks() throws Exception {
        Phone.start("Client-Logo-Enabled: true");
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        // More than 1000 pixels of the colour on screen count as the logo being shown.
        Phone.waitFor("the client logo", () -> Phone.count(0xA02828) > 1000, 3000);
        assertEquals(1, SplashScreen.state);
        Phone.waitFor("the publisher logo", () -> Phone.count(0x1F4E9C) > 1000, 6000);
        assertEquals(0, SplashScreen.state);
    }
}
