/*
 * Covers the backgrounds page, the options reset, the profile pages and saving. A background is
 * unlocked by writing into the game's lock array, then the test checks that a locked background
 * can't be chosen and a free one can. It also checks that reset restores the defaults, that the
 * award and record pages wrap around, and that Exit saves settings a fresh load restores. The
 * backgrounds and profile pages are states of the controller's game object, shown on screen 30.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileIT {

    private static int gameState() {
        return ((Integer) GameDriver.get(GameDriver.get(GameDriver.controller(), "game"), "state")).intValue();
    }

    private static int gameInt(String field) {
        return ((Integer) GameDriver.get(GameDriver.get(GameDriver.controller(), "game"), field)).intValue();
    }

    private static void waitForGameState(final int state) {
        GameDriver.waitFor("game state " + state, new GameDriver.Condition() {
            public boolean holds() {
                // The state counts only while screen 30 shows, the screen these pages use.
                return GameDriver.screen() == 30 && gameState() == state;
            }
        });
    }

    private static int selectedBackground() {
        return ((Integer) GameDriver.get("GameData", "selectedBackground")).intValue();
    }

    @Test
    public void backgroundsOptionsResetProfileAndSavedSettings() {
        GameDriver.startToMainMenu();
        // Reflection hands back the game's own array, so writing into it changes what the game
        // sees.
        boolean[] locked = (boolean[]) GameDriver.get("GameData", "backgroundLocked");
        assertFalse(locked[0]);
        assertTrue(locked[1]);
        // as a cleared stage would, unlock background 2
        locked[2] = false;

        GameDriver.choose("cmd_option");
        GameDriver.choose("cmd_bg");
        waitForGameState(112);
        // Row 1 is locked, so picking it stays on the backgrounds page (state 112) and leaves
        // background 0 chosen.
        GameDriver.chooseRow(1);
        assertEquals(112, gameState());
        assertEquals(0, selectedBackground());
        // Row 2 was unlocked above, so it is taken and the page returns to options.
        GameDriver.chooseRow(2);
        GameDriver.waitForScreen(14);
        assertEquals(2, selectedBackground());

        GameDriver.choose("cmd_sound");
        GameDriver.choose("cmd_hint");
        // Hints start on, so this toggle turns them off; sound was turned on just before, which
        // gives reset two changed settings to undo.
        assertFalse(GameDriver.flag("GameData", "hintEnabled"));
        GameDriver.choose("cmd_reset");
        // The left soft key confirms the reset.
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.flag("GameData", "hintEnabled"));
        assertFalse(GameDriver.flag("Engine", "soundOn"));
        assertEquals(0, selectedBackground());
        // The lock array is read again, and background 2 is locked once more, so reset also undoes
        // the unlock made above.
        assertTrue(((boolean[]) GameDriver.get("GameData", "backgroundLocked"))[2]);
        // Hints are turned off again before exit, so the saved record differs from the defaults in
        // the check at the end.
        GameDriver.choose("cmd_hint");
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);

        GameDriver.choose("cmd_profile");
        waitForGameState(111);
        GameDriver.choose("cmd_achievement");
        waitForGameState(108);
        // the third award's text is longer than the first's, and all its lines can be paged to
        GameDriver.key(GameDriver.right());
        GameDriver.key(GameDriver.right());
        Object pager = GameDriver.get(GameDriver.get(GameDriver.controller(), "game"), "menuList");
        int lines = ((String[]) GameDriver.get(pager, "lines")).length;
        assertTrue(lines > 1);
        // The pages together must hold every line of that award's text.
        assertTrue(((Integer) GameDriver.get(pager, "linesPerPage")).intValue()
            * ((Integer) GameDriver.get(pager, "pageCount")).intValue() >= lines);
        for (int i = 2; i < 9; i++) {
            GameDriver.key(GameDriver.right());
        }
        // Nine steps right from index 0 come back to 0, and one step left from 0 goes to 8, so the
        // list wraps over nine awards.
        assertEquals(0, gameInt("achievementIndex"));
        GameDriver.key(GameDriver.left());
        assertEquals(8, gameInt("achievementIndex"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        waitForGameState(111);
        GameDriver.choose("cmd_tRecord");
        waitForGameState(109);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        waitForGameState(111);
        GameDriver.choose("cmd_mRecord");
        waitForGameState(110);
        GameDriver.key(GameDriver.left());
        // One step left lands on the last profile, index profileCount - 1.
        assertEquals(((Integer) GameDriver.get("GameData", "profileCount")).intValue() - 1, gameInt("recordIndex"));
        GameDriver.key(GameDriver.RIGHT_SOFT);
        waitForGameState(111);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);

        // Exit saves; loading the record again brings the settings back
        GameDriver.exitGame();
        GameDriver.call("GameData", "init");
        // Hints are forced on after init, so only the load can turn them off, showing that the
        // saved off value came back.
        GameDriver.set("GameData", "hintEnabled", Boolean.TRUE);
        GameDriver.call("GameData", "load");
        assertFalse(GameDriver.flag("GameData", "hintEnabled"));
    }
}
