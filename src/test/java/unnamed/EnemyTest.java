/*
 * Plays the first level and follows its first entity as it patrols, bites the player and dies from
 * the player's hit, polling live game state through Phone.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void theBuggyPatrolsBitesIsHurtAndDies() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        Entity buggy = Phone.game().board.entities[0];
        // Holds the leftmost and rightmost edges seen so far. Each poll widens them and fails at
        // once if the buggy leaves 130 to 270.
        final int[] range = { 1000, 0 };
        Phone.waitFor("the buggy walking to its two marks, where it turns", () -> {
            range[0] = Math.min(range[0], buggy.rect.x);
            range[1] = Math.max(range[1], buggy.rect.x + buggy.rect.width);
            assertTrue("it stays between its marks", range[0] >= 130 && range[1] <= 270);
            return range[0] <= 145 && range[1] >= 265;
        }, 15000);

        // The player is set 40 px to its left on the ground, in its path, and state 10 is read as
        // the bite.
        Phone.place(buggy.rect.x - 40, 440);
        Phone.waitFor("its bite", () -> Phone.player().state == 10, 6000);
        int health = Phone.player().health;
        Phone.waitFor("the bite's harm", () -> Phone.player().health <= health - 20, 2000);

        // Holding 6 turns the player toward the buggy, and the player is then set 18 px to its
        // left so that 5 lands the hit.
        Phone.hold(Phone.KEY_6, 100);
        Phone.waitFor("the player back on its feet", () -> Phone.player().state == 0, 3000);
        Phone.place(buggy.rect.x - 18, 440);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the buggy hurt", () -> buggy.anim == 2 || buggy.anim == 4, 2000);
        Phone.waitFor("the buggy dead", () -> buggy.dead, 3000);
    }
}
