/*
 * Drives a quick-play game through the debug menu and checks six special actions in turn: shuffle,
 * hint, clear, suit killer, lock and earthquake. The helpers read the live board through
 * GameDriver on every call. Each check compares a reading taken just before its debug row with one
 * taken just after. onBoard keeps only active tiles, and types, count and the final check all
 * build on it. All steps share one board, so each one starts from whatever the earlier ones left.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpecialTilesIT {

    private static int tilesLeft() {
        return ((Integer) GameDriver.get(GameDriver.board(), "tilesLeft")).intValue();
    }

    /**
     * Keeps only the tiles whose isActive is true, in board order. The matches are gathered in a
     * Vector and then copied into an array of the right size, because their count is not known in
     * advance.
     */
    private static Object[] onBoard() {
        Object[] tiles = (Object[]) GameDriver.call(GameDriver.board(), "getTiles");
        java.util.Vector left = new java.util.Vector();
        for (int i = 0; i < tiles.length; i++) {
            if (((Boolean) GameDriver.call(tiles[i], "isActive")).booleanValue()) {
                left.addElement(tiles[i]);
            }
        }
        Object[] result = new Object[left.size()];
        left.copyInto(result);
        return result;
    }

    /**
     * Sorting turns the result into a multiset of types. Two boards holding the same tiles in
     * different places then compare equal, which lets the shuffle check ignore where tiles sit.
     */
    private static int[] types() {
        Object[] tiles = onBoard();
        int[] types = new int[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            types[i] = ((Integer) GameDriver.get(tiles[i], "type")).intValue();
        }
        Arrays.sort(types);
        return types;
    }

    /**
     * Counts the active tiles whose named Boolean field, such as hinted or marked, is true.
     * Inactive tiles are never counted.
     */
    private static int count(String field) {
        Object[] tiles = onBoard();
        int n = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (((Boolean) GameDriver.get(tiles[i], field)).booleanValue()) {
                n++;
            }
        }
        return n;
    }

    /** Picks a debug menu row and waits until the board takes moves again. */
    private static void debug(int row) {
        GameDriver.debugChoice(row);
        GameDriver.sleep(300);
        GameDriver.waitForInput();
    }

    @Test
    public void specialTilesDoWhatTheirHintsSay() {
        GameDriver.startToMainMenu();
        // This is set before the mode starts, so it is already in force when play begins.
        GameDriver.set("GameData", "hintEnabled", Boolean.FALSE);
        GameDriver.startMode("cmd_qp");
        GameDriver.waitForInput();
        GameDriver.cheatCode();

        int[] before = types();
        debug(2);
        assertArrayEquals("shuffle keeps the tiles", before, types());

        debug(5);
        assertEquals("hint marks one free pair", 2, count("hinted"));

        // Each removal check records tilesLeft just before its debug row. It asserts only that the
        // count drops, not by how much.
        int left = tilesLeft();
        debug(4);
        assertTrue("clear takes a pair away", tilesLeft() < left);

        left = tilesLeft();
        debug(7);
        assertTrue("a suit killer takes its suit away", tilesLeft() < left);

        left = tilesLeft();
        debug(8);
        // With 3 tiles left the lock must mark 3 of them; with 10 left it must mark 4.
        assertEquals("the lock marks four tiles, or all that are left", Math.min(4, left), count("marked"));
        assertTrue(((Boolean) GameDriver.get(GameDriver.board(), "locked")).booleanValue());
        // Every marked tile must also report isSelectable as false. Unmarked tiles are not
        // checked.
        Object[] tiles = onBoard();
        for (int i = 0; i < tiles.length; i++) {
            if (((Boolean) GameDriver.get(tiles[i], "marked")).booleanValue()) {
                assertFalse("a locked tile can't be taken", ((Boolean) GameDriver.call(tiles[i], "isSelectable")).booleanValue());
            }
        }

        left = tilesLeft();
        debug(3);
        assertTrue("the earthquake drops the free pairs", tilesLeft() < left);
        // After all the removals, the board's own count must equal the number of active tiles.
        assertEquals(tilesLeft(), onBoard().length);
    }
}
