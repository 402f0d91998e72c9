/*
 * Checks a Menu page's scrolling, wrap-around and child/back lookups on the six-row page built by
 * list(), and checks that a colour command in a text adds no measured width. boot() starts the
 * game once for the whole class and goes to the main menu, so statics such as
 * LoadingScreen.textPainter exist before any test uses them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

    /**
     * Text ids of the six rows; ROWS.length gives the row count passed to both addItem and
     * setItems.
     */
    private static final int[] ROWS = { 42, 43, 44, 45, 46, 47 };

    @BeforeClass
    public static void boot() throws Exception {
        // The game is started only once, because its statics live for the whole JVM.
        Phone.start();
        Phone.toMainMenu(false);
    }

    /** A page of six rows, three of them shown at once; the rows open pages 1..6 but the second, which opens none. */
    private static Menu list() {
        Menu menu = new Menu();
        menu.open(7);
        menu.setRowCount(3);
        // The second array holds one child page per row; the -1 at index 1 is the row that
        // hasChild reports as having none.
        menu.addItem(0, ROWS, new int[] { 1, -1, 3, 4, 5, 6 }, 31, -1, ROWS.length, -1, -1, 0, 6);
        menu.setItems(0, ROWS, ROWS.length);
        // Item 4 is the one that isBack reports as a back item, and getBackTarget gives it target
        // 0.
        menu.addItem(4, null, null, 16, -2, 0, -1, 0, -1, 1);
        return menu;
    }

    private static int[] window(Menu menu) {
        // The visible rows are the first slotCount entries of slotOrder, so this copy is exactly
        // the three-row window.
        return Arrays.copyOf(menu.slotOrder, menu.slotCount);
    }

    @Test
    public void theSelectionWrapsAndTheWindowFollowsIt() {
        Menu menu = list();
        // Two moves down put the selection on row 2, which is still inside the first window 0..2.
        menu.moveDown(0);
        menu.moveDown(0);
        assertArrayEquals(new int[] { 0, 1, 2 }, window(menu));
        // The third move reaches row 3, so the window slides down by a single row, to 1..3.
        menu.moveDown(0);
        assertEquals(3, menu.slots[0].selection);
        assertArrayEquals(new int[] { 1, 2, 3 }, window(menu));
        // From row 3, three more moves go to 4, 5 and then wrap to 0, and the window jumps back to
        // the top.
        menu.moveDown(0);
        menu.moveDown(0);
        menu.moveDown(0);
        assertEquals("down from the last row", 0, menu.slots[0].selection);
        assertArrayEquals(new int[] { 0, 1, 2 }, window(menu));
        menu.moveUp(0);
        assertEquals("up from the first row", 5, menu.slots[0].selection);
        assertArrayEquals(new int[] { 3, 4, 5 }, window(menu));
        // From row 5, moves up go to 4, 3 and 2; the window 3..5 slides up only when the selection
        // leaves it, ending at 2..4.
        menu.moveUp(0);
        menu.moveUp(0);
        menu.moveUp(0);
        assertArrayEquals(new int[] { 2, 3, 4 }, window(menu));
    }

    @Test
    public void rowsOpenTheirChildPagesAndPagesGoBack() {
        Menu menu = list();
        assertTrue(menu.hasChild(0));
        assertEquals(1, menu.getChild(0));
        // Row 1 is the row whose child entry is -1.
        menu.moveDown(0);
        assertFalse(menu.hasChild(0));
        assertFalse("the list has no back page", menu.isBack(0));
        assertTrue(menu.isBack(4));
        assertEquals(0, menu.getBackTarget(4));
    }

    @Test
    public void aColourCommandTakesNoWidth() {
        byte[] plain = { 'A', 'B' };
        // The same two letters follow a five-byte colour command, and both texts must measure the
        // same width.
        byte[] coloured = { 1, -1, 0, 0, '=', 'A', 'B' };
        assertEquals(LoadingScreen.textPainter.measureWidth(plain, 1), LoadingScreen.textPainter.measureWidth(coloured, 1));
    }
}
