/*
 * Plays the third level with keys. The player beats the buggy by the keeper, takes the quest,
 * opens the platform's door with a switch, rides the platform to the mirror, brings it back and
 * goes through the hall's door. Each stage is checked by the feet's y, a cell's type or a
 * platform's bounds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3 played with the keys alone, through the keeper's quest and its platform up to the Helios' hall. */
public class Level3WalkthroughTest {

    @Test
    public void levelThreeCanBePlayedUpToTheHelios() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(2);
        Phone.closeMessages();
        // Checked first, because a wall on a platform's path would stop the ride below.
        assertTrue("no wall in a platform's way", Phone.platformPathsOpen());
        Phone.walkTo(80);
        Phone.jump(0, 0);
        Phone.jump(Phone.KEY_6, 300);
        Phone.jump(0, 0);
        assertEquals("the keeper's floor", 240, Phone.feet());
        Entity buggy = Phone.game().board.entities[1];
        // Up to 40 rounds, 100 ms apart: when the buggy is within 28 px and the player stands, the
        // player turns toward it and strikes.
        for (int i = 0; i < 40 && !buggy.dead; i++, Phone.sleep(100)) {
            int dx = buggy.rect.x - Phone.player().position.x;
            if (Math.abs(dx) < 28 && Phone.player().state == 0) {
                Phone.hold(dx < 0 ? Phone.KEY_4 : Phone.KEY_6, 60);
                Phone.press(Phone.KEY_5);
            }
        }
        assertTrue("the buggy beaten", buggy.dead);
        Phone.walkTo(163);
        Phone.press(Phone.KEY_5);
        assertEquals("the keeper speaks", 6, LoadingScreen.gameState);
        Phone.closeMessages();
        Phone.walkTo(80);
        Phone.jump(0, 0);
        Phone.jump(0, 0);
        assertEquals("the floor of block 1", 180, Phone.feet());
        Phone.walkTo(160);
        Phone.closeMessages();
        Phone.press(Phone.KEY_5);
        Phone.closeMessages();
        Phone.hold(Phone.KEY_6, 2500);
        Phone.closeMessages();
        assertEquals("the door to the platform open", Assets.DOOR_OPENING, Phone.game().options.cells[0][3].type);
        Mover platform = Phone.game().boardState.platforms[0];
        // The platform is caught at its low end, y 178 or more, boarded at x 280 and ridden until
        // y 132 or less.
        Phone.waitFor("the platform down", () -> platform.bounds.y >= 178, 5000);
        Phone.walkTo(280);
        Phone.waitFor("the platform up", () -> platform.bounds.y <= 132, 5000);
        Phone.walkTo(322);
        Phone.sleep(300);
        Phone.closeMessages();
        assertEquals("the mirror taken", 0, Phone.game().options.cells[0][4].type);
        Phone.waitFor("on the floor below", () -> Phone.feet() == 310, 5000);
        // Up to six tries to walk back west past x 160, jumping west whenever the walk stops
        // short.
        for (int i = 0; i < 6 && Phone.player().position.x > 160; i++) {
            Phone.walkTo(150);
            if (Phone.player().position.x > 160) {
                Phone.jump(Phone.KEY_4, 500);
            }
        }
        Phone.walkTo(80);
        Phone.jump(0, 0);
        Phone.jump(Phone.KEY_6, 300);
        Phone.jump(0, 0);
        assertEquals("back on the keeper's floor", 240, Phone.feet());
        Phone.walkTo(163);
        Phone.press(Phone.KEY_5);
        Phone.closeMessages();
        // Returning to the keeper with the mirror opens cell 1, the hall's door.
        assertEquals("the hall's door opens", Assets.DOOR_OPENING, Phone.game().options.cells[0][1].type);
        Phone.sleep(1500);
        Phone.closeMessages();
        // The waits let the door open and the messages close before the walk into the hall.
        Phone.walkTo(300);
        Phone.sleep(800);
        Phone.walkTo(360);
        Phone.waitFor("in the Helios' hall", () -> Phone.feet() == 340 && Phone.player().position.x > 350, 3000);
    }
}
