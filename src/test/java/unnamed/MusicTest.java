/*
 * Follows the music player in sound slot 0 from the sound question through the title, the main
 * menu, the story and a level, and the attack sound in slot 2. The players are read from
 * SoundPlayer's private players array by reflection on GameCanvas2.instance.menu. Slot 2's player
 * is closed by hand, and a new attack must play from a new player object.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {

    private static javax.microedition.media.Player[] players() throws Exception {
        // players is private, so it is read by reflection with access turned on.
        java.lang.reflect.Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return (javax.microedition.media.Player[]) players.get(GameCanvas2.instance.menu);
    }

    /** Closes a player as MicroEmulator does when its sound reaches its end. */
    private static javax.microedition.media.Player closePlayer(int slot) throws Exception {
        javax.microedition.media.Player player = players()[slot];
        player.close();
        return player;
    }

    /** On a machine without an audio device, as CI is, the players still go through their states: the game goes on. */
    @Test
    public void theMusicPlaysInTheMenusAndStopsForALevelWhoseAttacksSound() throws Exception {
        Phone.start();
        // A loadStep of 25 or more is the full bar, where 5 moves on to the sound question.
        Phone.waitFor("a full bar", () -> LoadingScreen.loadStep >= 25, 20000);
        Phone.press(Phone.KEY_5);
        Phone.toSoundQuestion();
        assertFalse(Phone.playing(0));
        // The left soft key answers yes, so the music must start on the title.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the music on the title", () -> Phone.playing(0), 2000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
        assertTrue("and in the main menu", Phone.playing(0));

        Phone.press(Phone.KEY_5);
        Phone.waitFor("the story before level 1", () -> LoadingScreen.gameState == 8 && Phone.game().done, 10000);
        assertFalse("not with the story", Phone.playing(0));
        Phone.press(Phone.KEY_5);
        // The right soft key leaves the story for the level's loading.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the level's 'Press 5'", () -> LoadingScreen.loadMode == 0 && Phone.game().done, 10000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level", () -> !Phone.game().active && Phone.game().actor != null, 5000);
        assertFalse("not in a level", Phone.playing(0));
        Phone.closeMessages();
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the attack's sound", () -> Phone.playing(2), 2000);
        Phone.sleep(1000);
        // Closing the player mimics MicroEmulator closing it when its sound ends.
        javax.microedition.media.Player closed = closePlayer(2);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the attack's sound again, after its player closed at its end", () -> Phone.playing(2), 2000);
        // A reference comparison: the new sound must come from a Player other than the closed one.
        assertTrue("from a player made again", closed != players()[2]);

        // After the level ends, 5 leads to the level list, where the music must come back.
        Phone.finishLevel();
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level list", () -> LoadingScreen.gameState == 7, 3000);
        Phone.waitFor("the music with the level list", () -> Phone.playing(0), 2000);
    }
}
