/*
 * Plays level 0 and drives the player with keys. It checks walking, the wall stop, jumps, air and
 * ground attacks, the camera scroll and the ceiling by sampling position and state. The states
 * checked are 2 for a jump, 4 for a jump to the right, 12 for an air attack, 8 for a ground attack
 * and 0 for standing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovementTest {

    /**
     * Height of the feet (y plus height) on level 0's floor.
     */
    private static final int GROUND = 440;

    private static int feet() {
        return Phone.player().position.y + Phone.player().position.height;
    }

    /** Samples the player's state for a while and says whether it was ever the given one. */
    private static boolean passesThrough(int state, long millis) {
        // Polls every 10 ms until millis have passed, so a state shorter than one poll can be
        // missed; false only after the whole time has elapsed.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Phone.sleep(10)) {
            if (Phone.player().state == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePlayerWalksJumpsAttacksAndIsHeldByTheMap() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        int x = Phone.player().position.x;
        Phone.hold(Phone.KEY_4, 500);
        // Holding 4 for half a second walks left until the level's wall stops the player at x 10.
        assertEquals("the wall on the left holds", 10, Phone.player().position.x);
        Phone.hold(Phone.KEY_6, 1000);
        assertTrue("walks right", Phone.player().position.x > x + 20);
        assertEquals(GROUND, feet());

        Phone.display().keyPressed(Phone.KEY_2);
        assertTrue("a jump", passesThrough(2, 300));
        Phone.display().keyReleased(Phone.KEY_2);
        // Two frames after 2 is released, the feet must be more than 10 pixels above the floor.
        Phone.sleep(2 * Phone.FRAME);
        assertTrue("up into the air", feet() < GROUND - 10);
        Phone.display().keyPressed(Phone.KEY_5);
        assertTrue("an attack in the air", passesThrough(12, 500));
        Phone.display().keyReleased(Phone.KEY_5);
        Phone.waitFor("the landing", () -> Phone.player().state == 0, 3000);
        // The air attack can carry the player onto a ledge whose top is at 410, so either height
        // counts as landed.
        assertTrue("on the ground or a ledge", feet() == GROUND || feet() == 410);

        // Puts the player back at x 30 on the floor, so the jump to the right starts from a known
        // spot.
        Phone.place(30, GROUND);
        x = Phone.player().position.x;
        Phone.display().keyPressed(Phone.KEY_3);
        assertTrue("a jump to the right", passesThrough(4, 300));
        Phone.display().keyReleased(Phone.KEY_3);
        Phone.waitFor("the landing", () -> Phone.player().state == 0, 3000);
        assertTrue(Phone.player().position.x > x + 20);

        int scroll = LoadingScreen.scrollX;
        Phone.hold(Phone.KEY_6, 1000);
        assertTrue("the camera follows", LoadingScreen.scrollX > scroll);
        Phone.display().keyPressed(Phone.KEY_5);
        assertTrue("an attack on the ground", passesThrough(8, 500));
        Phone.display().keyReleased(Phone.KEY_5);

        // Puts the feet at 130, below a ceiling. For 15 samples, 30 ms apart, after the jump, y
        // may never drop under 100.
        Phone.place(250, 130);
        Phone.closeMessages();
        Phone.press(Phone.KEY_2);
        for (int i = 0; i < 15; i++, Phone.sleep(30)) {
            assertTrue("the ceiling holds", Phone.player().position.y >= 100);
        }
    }
}
