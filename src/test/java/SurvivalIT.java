/*
 * Plays each of the five survival variants. For each one it opens the variant from the survival
 * menu, starts it fresh, wins one stage through debug row 0, then loses through debug row 1 and
 * backs out to the menu. Variant 0 also leaves mid-run and continues, checking that the level is
 * kept. After each run, the profile at index 2 + variant must record at least one cleared stage.
 * The helpers read the level from PlayScreen, and the state from the controller's game, on every
 * call.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SurvivalIT {

    private static int level() {
        return ((Integer) GameDriver.get("PlayScreen", "level")).intValue();
    }

    private static int gameState() {
        return ((Integer) GameDriver.get(GameDriver.get(GameDriver.controller(), "game"), "state")).intValue();
    }

    private static void openVariant(int variant) {
        GameDriver.startMode("cmd_sdp");
        GameDriver.waitForMenu("sdpModeMenu");
        GameDriver.chooseRow(variant);
    }

    private static void winStage() {
        // The target is taken before the debug win, so from level 0 the wait is for level 1.
        final int next = level() + 1;
        GameDriver.debugChoice(0);
        GameDriver.waitFor("stage " + next, new GameDriver.Condition() {
            public boolean holds() {
                // Fire is pressed on every poll to move past the screens between stages. The wait
                // ends only once the level has risen and a play object exists again.
                GameDriver.key(GameDriver.fire());
                return level() == next && GameDriver.play() != null;
            }
        });
        GameDriver.waitForInput();
    }

    @Test
    public void eachVariantWinsAStageAndEndsOnALossAndARunContinues() {
        GameDriver.startToMainMenu();
        GameDriver.cheatCode();
        // passing all timed stages unlocks survival; the test starts from that point
        GameDriver.set("GameData", "sdpUnlocked", Boolean.TRUE);

        for (int variant = 0; variant < 5; variant++) {
            openVariant(variant);
            // State 107 is the same state the continue step below waits for. When a variant opens
            // in it, cmd_new and the left soft key start over, so every run begins at level 0.
            if (gameState() == 107) {
                GameDriver.choose("cmd_new");
                GameDriver.key(GameDriver.LEFT_SOFT);
            }
            GameDriver.waitForInput();
            assertEquals(variant, ((Integer) GameDriver.get("PlayScreen", "modeVariant")).intValue());
            assertEquals(0, level());
            winStage();

            if (variant == 0) {
                // leave the run, then continue it from the survival menu
                GameDriver.key(GameDriver.RIGHT_SOFT);
                GameDriver.waitForScreen(8);
                GameDriver.choose("cmd_mainmenu");
                GameDriver.key(GameDriver.LEFT_SOFT);
                GameDriver.waitForScreen(4);
                openVariant(0);
                GameDriver.waitFor("New or Continue", new GameDriver.Condition() {
                    public boolean holds() {
                        return gameState() == 107;
                    }
                });
                GameDriver.choose("cmd_continue");
                GameDriver.waitForInput();
                assertEquals(1, level());
            }

            // Debug row 1 ends the run. The wait then keeps pressing keys until it reaches screen
            // 30 with state 101.
            GameDriver.debugChoice(1);
            GameDriver.waitFor("the run to end", new GameDriver.Condition() {
                public boolean holds() {
                    Object box = GameDriver.get(GameDriver.controller(), "confirmBox");
                    // A try-again confirm is turned down with the right soft key, so the run ends
                    // instead of restarting. Anything else is pushed on with fire.
                    if (box != null && "cfm_try_again".equals(GameDriver.get(box, "name"))) {
                        GameDriver.key(GameDriver.RIGHT_SOFT);
                    } else {
                        GameDriver.key(GameDriver.fire());
                    }
                    return GameDriver.screen() == 30 && gameState() == 101;
                }
            });
            GameDriver.key(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the mode menu", new GameDriver.Condition() {
                public boolean holds() {
                    return gameState() == 100;
                }
            });
            GameDriver.key(GameDriver.RIGHT_SOFT);
            GameDriver.waitForScreen(4);
            // Variant 3, for example, reads profiles[5].
            assertTrue(((Integer) GameDriver.get(((Object[]) GameDriver.get("GameData", "profiles"))[2 + variant], "stagesCleared")).intValue() >= 1);
        }
    }
}
