/*
 * Plays the first timed stage: it checks that the timer counts up, wins through debug row 0, waits
 * through the result view into stage 1 and checks that stage 0 is marked cleared. It then returns
 * to the main menu and reopens timed mode, expecting the stage list. Next it sets the profile's
 * stageIndex and picks row 49. Clearing that stage must bring the cfm_dp_pass confirm, after which
 * survival mode opens.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimedStagesIT {

    private static int level() {
        return ((Integer) GameDriver.get("PlayScreen", "level")).intValue();
    }

    @Test
    public void aClearedStageCountsItsResultAndLeadsToTheNextAndTheStageList() {
        GameDriver.startToMainMenu();
        GameDriver.startMode("cmd_dp");
        GameDriver.waitForInput();
        assertEquals(0, level());

        Object timer = GameDriver.get(GameDriver.play(), "timer");
        int seconds = ((Integer) GameDriver.call(timer, "getSeconds")).intValue();
        // Sleeping just over two seconds leaves room for at least one tick, even if the first read
        // landed right before one.
        GameDriver.sleep(2100);
        assertTrue(((Integer) GameDriver.call(timer, "getSeconds")).intValue() > seconds);

        GameDriver.cheatCode();
        GameDriver.debugChoice(0);
        GameDriver.waitFor("the result screen", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.playInt("state") == 15;
            }
        });
        // The result view is held before moving on, so isFinished can still be checked after play
        // has gone to stage 1.
        Object result = GameDriver.get(GameDriver.play(), "resultView");
        GameDriver.waitFor("the next stage", new GameDriver.Condition() {
            public boolean holds() {
                GameDriver.key(GameDriver.fire());
                return level() == 1 && GameDriver.play() != null;
            }
        });
        assertTrue(((Boolean) GameDriver.call(result, "isFinished")).booleanValue());
        assertTrue(((boolean[]) GameDriver.get("GameData", "cleared"))[0]);

        GameDriver.waitForInput();
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(8);
        GameDriver.choose("cmd_mainmenu");
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.waitForScreen(4);
        GameDriver.startMode("cmd_dp");
        GameDriver.waitFor("the stage list", new GameDriver.Condition() {
            public boolean holds() {
                Object menu = GameDriver.menu();
                // The list counts as shown only once the menu exists and has at least two rows.
                return menu != null && ((String[][]) GameDriver.get(menu, "items")).length >= 2;
            }
        });
        assertEquals(104, ((Integer) GameDriver.get(GameDriver.get(GameDriver.controller(), "game"), "state")).intValue());

        // as if every stage before it were cleared, the last stage is picked and cleared: that
        // unlocks survival, which the mode menu then offers
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.setField(GameDriver.call("GameData", "currentProfile"), "stageIndex", new Integer(48));
        GameDriver.choose("cmd_dp");
        GameDriver.chooseRow(49);
        GameDriver.waitForInput();
        GameDriver.debugChoice(0);
        // The pass confirm is accepted with the left soft key. The mode menu must then accept
        // cmd_sdp and open sdpModeMenu.
        GameDriver.waitForConfirm("cfm_dp_pass");
        GameDriver.key(GameDriver.LEFT_SOFT);
        GameDriver.choose("cmd_sdp");
        GameDriver.waitForMenu("sdpModeMenu");
    }
}
