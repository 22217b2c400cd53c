/*
 * Opens the tutorial menu and pages through both help sections, checking that each starts at page
 * 0 and wraps both ways. Each section must have more than one page.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TutorialIT {

    private static int page() {
        return GameDriver.intField("pageIndex");
    }

    private static int pages() {
        return ((Object[]) GameDriver.get(GameDriver.controller(), "helpPages")).length;
    }

    /**
     * From page 0, right goes to page 1, two lefts wrap to the last page, and right wraps back to
     * 0. With 5 pages the index runs 0, 1, 0, 4, 0.
     */
    private static void pagesThrough(String itemKey, int screen) {
        GameDriver.choose(itemKey);
        GameDriver.waitForScreen(screen);
        assertEquals(0, page());
        int count = pages();
        assertTrue(count > 1);
        GameDriver.key(GameDriver.right());
        assertEquals(1, page());
        GameDriver.key(GameDriver.left());
        GameDriver.key(GameDriver.left());
        assertEquals(count - 1, page());
        GameDriver.key(GameDriver.right());
        assertEquals(0, page());
        GameDriver.key(GameDriver.RIGHT_SOFT);
        // The right soft key returns to screen 48, where the next item can be chosen.
        GameDriver.waitForScreen(48);
    }

    @Test
    public void bothTutorialsLoadAndPageBothWaysWithWrapAround() {
        GameDriver.startToMainMenu();
        GameDriver.choose("cmd_tutorial");
        GameDriver.waitForScreen(48);
        pagesThrough("cmd_tutorial", 51);
        pagesThrough("cmd_aboutTiles", 50);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);
    }
}
