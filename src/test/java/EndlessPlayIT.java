/*
 * Plays one stage of the mode picked by cmd_qp through GameDriver, with all state read by field
 * name from the running game. It checks that a blocked tile and a mismatched pair are refused, and
 * that a free pair is removed and scored. It checks that the right soft key and hiding the canvas
 * both pause play (screen 8, back to play on screen 30). It then uses the key code's debug menu to
 * clear the stage and to lose it. The steps run in one fixed order, each leaving the game where
 * the next one expects it.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EndlessPlayIT {

    private static int tilesLeft() {
        // Tiles still on the board, read from the board of the current PlayScreen.
        return ((Integer) GameDriver.get(GameDriver.board(), "tilesLeft")).intValue();
    }

    private static Object[] freePair() {
        return (Object[]) GameDriver.call(GameDriver.board(), "findPair", new Object[] {Boolean.FALSE});
    }

    private static boolean selectable(Object tile) {
        return ((Boolean) GameDriver.call(tile, "isSelectable")).booleanValue();
    }

    @Test
    public void pairsAreTakenWrongOnesRefusedAndPlayPauses() {
        GameDriver.startToMainMenu();
        GameDriver.startMode("cmd_qp");
        GameDriver.waitForInput();

        Object[] tiles = (Object[]) GameDriver.call(GameDriver.board(), "getTiles");
        Object blocked = null;
        Object first = null;
        Object other = null;
        for (int i = 0; i < tiles.length; i++) {
            // Keeps the last tile in board order that can't be selected; it stays null if every
            // tile is free, which the assertNotNull below catches.
            if (!selectable(tiles[i])) {
                blocked = tiles[i];
            }
        }
        Object[] pair = freePair();
        for (int i = 0; i < tiles.length; i++) {
            // A free tile whose type differs from the type of the pair's first tile, so taking the
            // two together must be refused.
            if (selectable(tiles[i]) && !GameDriver.get(tiles[i], "type").equals(GameDriver.get(pair[0], "type"))) {
                other = tiles[i];
            }
        }
        // The count is taken before the refused picks, so a refused pair must leave it unchanged.
        int before = tilesLeft();

        // a covered or side-blocked tile can't be taken, nor two tiles of different types
        assertNotNull(blocked);
        GameDriver.pick(blocked);
        // A picked value of -1 means no tile is held as a selection, so the blocked tile was not
        // taken.
        assertEquals("nothing is picked", -1, ((Integer) GameDriver.get(GameDriver.board(), "picked")).intValue());
        GameDriver.pick(pair[0]);
        GameDriver.pick(other);
        assertEquals(before, tilesLeft());

        GameDriver.pick(pair[0]);
        GameDriver.pick(pair[1]);
        GameDriver.waitForInput();
        // A matched pair removes exactly two tiles and adds to the score.
        assertEquals(before - 2, tilesLeft());
        assertTrue(GameDriver.playInt("score") > 0);

        // the right soft key pauses, and so does hiding the canvas during play
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(8);
        GameDriver.choose("cmd_resume");
        GameDriver.waitForScreen(30);
        // Showing another Displayable hides the canvas, which the game must treat as a pause
        // (screen 8).
        GameDriver.display().setCurrent(new Form("call"));
        GameDriver.waitForScreen(8);
        GameDriver.display().setCurrent(GameDriver.canvas());
        GameDriver.sleep(500);
        // After coming back, the canvas is not suspended and the pause menu still shows, so
        // cmd_resume can be chosen from it.
        assertFalse(((Boolean) GameDriver.get(GameDriver.canvas(), "suspended")).booleanValue());
        GameDriver.choose("cmd_resume");
        GameDriver.waitForInput();

        // the key code turns on the debug menu; its "Stage clear" leads to the next stage
        GameDriver.cheatCode();
        assertTrue(GameDriver.flag("Engine", "cheatMode"));
        int level = ((Integer) GameDriver.get("PlayScreen", "level")).intValue();
        GameDriver.debugChoice(0);
        // Fire is pressed on each poll to pass the clear pages, until a PlayScreen exists again
        // with a level above zero.
        GameDriver.waitFor("the next stage", new GameDriver.Condition() {
            public boolean holds() {
                GameDriver.key(GameDriver.fire());
                return GameDriver.play() != null
                    && ((Integer) GameDriver.get("PlayScreen", "level")).intValue() > 0;
            }
        });
        assertEquals(level + 1, ((Integer) GameDriver.get("PlayScreen", "level")).intValue());

        // the debug menu's game over ends the game, and the retry confirm starts the stage again
        GameDriver.waitForInput();
        Object lost = GameDriver.play();
        GameDriver.debugChoice(1);
        GameDriver.waitForConfirm("cfm_try_again");
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitForInput();
        // The retry builds a new PlayScreen, yet it stays on the level that the clear led to.
        assertTrue(GameDriver.play() != lost);
        assertEquals(level + 1, ((Integer) GameDriver.get("PlayScreen", "level")).intValue());
    }
}
