/*
 * Finishes level 0, reads the saved record store, ends the MIDlet from the main menu and starts it
 * again. The unlocked level must be read back from the store, and Play must go on at level 2
 * (level index 1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void aFinishedLevelIsSavedForTheNextStart() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.playLevel(0);
        Phone.closeMessages();
        Phone.finishLevel();
        // Record 1 of store "0" holds the furthest level in its first byte, 1 after level 0 is
        // done.
        RecordStore store = RecordStore.openRecordStore("0", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        Phone.press(Phone.KEY_5);
        Phone.waitFor("the level list", () -> LoadingScreen.gameState == 7, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.scene() == 2, 3000);
        // UP from the first row wraps to the last row, which ends the MIDlet; canvasState 4 means
        // ended.
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the end of the MIDlet", () -> Phone.canvasState() == 4, 3000);

        // startAgain sets unlockedLevel back to 0, so the 1 checked below can only come from the
        // store.
        Phone.startAgain();
        Phone.toMainMenu(false);
        assertEquals("read back at the start", 1, LoadingScreen.unlockedLevel);
        Phone.press(Phone.KEY_5);
        Phone.waitFor("Play goes on at level 2", () -> LoadingScreen.level == 1 && Phone.game().active, 3000);
    }
}
