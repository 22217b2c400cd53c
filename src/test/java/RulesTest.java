/*
 * Calls the game's classes directly, with no emulator, to test UI block loading, the countdown
 * clock, pixel paths and a counting row.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules that need no device: the UI files, the play clock, paths and counting rows. */
public class RulesTest {

    private static Block block(String name) {
        // Searches the loaded blocks by name in order and returns null when none matches.
        for (int i = 0; i < Block.blocks.size(); i++) {
            Block b = (Block) Block.blocks.elementAt(i);
            if (b.name.equals(name)) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void aLoadReplacesTheBlocksAndEveryBlockHasItsSoftKeys() {
        Block.load("/language.cfg");
        assertNotNull(block("languageMenu"));
        // Loading a second file drops the first file's blocks, so the language menu is gone.
        Block.load("/ui_en.cfg");
        assertNull(block("languageMenu"));
        assertEquals("IMAGEMENU", block("mainMenu1").type);
        assertEquals("CONFIRMBOX", block("cfmExit").type);
        // The character at index 5 of the about text must be a line break.
        assertEquals("\n", block("tfAbout").getProperty("TEXT").substring(5, 6));
        for (int i = 0; i < Block.blocks.size(); i++) {
            Block b = (Block) Block.blocks.elementAt(i);
            assertNotNull(b.name + " LSK", b.getProperty("LSK"));
            assertNotNull(b.name + " RSK", b.getProperty("RSK"));
        }
    }

    @Test
    public void theClockCountsDownOnlyWhileRunningAndExpiresAtZero() throws Exception {
        CountdownTimer timer = new CountdownTimer(2);
        Thread.sleep(1100);
        // A new timer doesn't run: after more than a second it still reads 2, until resume is
        // called.
        assertEquals(2, timer.getSeconds());
        timer.resume();
        // After adjust(1) the clock reads 1, so one more second makes it expire and show 0:00.
        timer.adjust(1);
        assertEquals(1, timer.getSeconds());
        assertFalse(timer.isExpired());
        Thread.sleep(1100);
        assertTrue(timer.isExpired());
        assertEquals("0:00", timer.getText());
        // 65 seconds is 1 minute and 5 seconds, with the seconds padded to two digits.
        assertEquals("1:05", CountdownTimer.format(65));
        assertFalse(new CountdownTimer().isExpired());
    }

    @Test
    public void pathsRunPixelByPixelFromEndToEnd() {
        // From (10,20) to (14,18), dx is 4 and dy is -2, so x is the longer axis. That gives 4 + 1
        // = 5 points, one per pixel, with (12,19) midway.
        int[][] path = Painter.buildPath(10, 20, 14, 18);
        assertEquals(5, path.length);
        assertArrayEquals(new int[] {10, 20}, path[0]);
        assertArrayEquals(new int[] {14, 18}, path[4]);
        assertArrayEquals(new int[] {12, 19}, path[2]);
    }

    @Test
    public void aCountingRowStopsAtItsValue() {
        Animation row = new Animation(0, 25);
        for (int i = 0; i < 9; i++) {
            row.step();
        }
        assertFalse(row.isDone());
        // Nine steps give 18, not yet done; four more end at exactly 25 and report done.
        assertEquals(18, row.getValue());
        row.step();
        row.step();
        row.step();
        row.step();
        assertTrue(row.isDone());
        assertEquals(25, row.getValue());
    }
}
