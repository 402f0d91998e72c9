/*
 * Starts with the cheat attribute on, plays level 1 and checks that the star key raises
 * unlockedLevel to 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void theCheatKeyUnlocksEveryLevelWhenTheJadAllowsIt() throws Exception {
        Phone.start("Cheat-Enabled: true");
        Phone.toMainMenu(false);
        Phone.playLevel(1);
        Phone.closeMessages();
        Phone.press(Phone.STAR);
        assertEquals(5, LoadingScreen.unlockedLevel);
    }
}
