/*
 * Plays level 0's quest. Two talks with the keeper give messages 2 and 3 and leave the exit shut,
 * and picking up the sun stone shows message 5. The third talk gives message 4 and opens the exit,
 * and walking into the exit ends the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

    /**
     * Places the player beside the keeper and steps left for 100 ms before pressing 5, then
     * expects the given message index.
     */
    private static void talk(int message) throws Exception {
        Phone.place(60, 200);
        Phone.hold(Phone.KEY_4, 100);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the keeper's words", () -> LoadingScreen.gameState == 6, 2000);
        assertEquals(message, Phone.game().stage.messageIndex);
        Phone.closeMessages();
    }

    @Test
    public void theKeeperOpensTheExitForWhatSheAsked() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        talk(2);
        talk(3);
        assertFalse(LoadingScreen.exitOpen);

        // Placing the player at the stone's spot picks it up and shows string 5 with the play
        // held, which is gameState 9.
        Phone.place(265, 130);
        Phone.waitFor("the sun stone found", () -> LoadingScreen.gameState == 9 && Assets.currentStringIndex == 5, 2000);
        Phone.closeMessages();

        talk(4);
        assertTrue(LoadingScreen.exitOpen);
        // Opening the exit sets the exit spot's type to 18 and sets flag 7.
        assertEquals(18, Phone.game().options.cells[0][0].type);
        assertTrue(Assets.flags[7]);

        Phone.place(80, 200);
        Phone.hold(Phone.KEY_6, 500);
        Phone.waitFor("the level done", () -> LoadingScreen.gameState == 5, 3000);
    }
}
