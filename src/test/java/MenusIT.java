/*
 * Walks the main menu's side pages in one run. It opens options, toggles hints and sound, and
 * opens the language menu; then it visits about, help with scrolling and the buy page. It ends
 * with Exit, which must leave a saved GameData record. Each page is left with the right soft key
 * back to the main menu, screen 4.
 */
import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenusIT {

    private static String shownValue(String key) {
        Object menu = GameDriver.menu();
        String[][] items = (String[][]) GameDriver.get(menu, "items");
        for (int i = 0; i < items.length; i++) {
            if (items[i][0].equals(key)) {
                // Returns the row's shown text through the menu's getValue, so the check follows
                // the label the player sees, not the flag behind it.
                return (String) GameDriver.call(menu, "getValue", new Object[] {new Integer(i)});
            }
        }
        // A missing key fails the test instead of returning null.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void optionsHelpAboutBuyAndExit() {
        GameDriver.startToMainMenu();

        GameDriver.choose("cmd_option");
        GameDriver.waitForScreen(14);
        boolean hints = GameDriver.flag("GameData", "hintEnabled");
        String hintShown = shownValue("cmd_hint");
        GameDriver.choose("cmd_hint");
        assertEquals(!hints, GameDriver.flag("GameData", "hintEnabled"));
        assertFalse(hintShown.equals(shownValue("cmd_hint")));
        GameDriver.choose("cmd_sound");
        // Sound starts off because startToMainMenu answers the sound prompt with No, so one toggle
        // turns it on.
        assertTrue(GameDriver.flag("Engine", "soundOn"));
        assertEquals("Sound: On", shownValue("cmd_sound"));

        GameDriver.choose("cmd_lang");
        GameDriver.waitForScreen(0);
        // Fire picks English again, which leads back to options (screen 14).
        GameDriver.key(GameDriver.fire());
        GameDriver.waitForScreen(14);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);

        GameDriver.choose("cmd_about");
        GameDriver.waitForScreen(10);
        String[] lines = (String[]) GameDriver.get(GameDriver.menu(), "lines");
        assertTrue(java.util.Arrays.asList(lines).toString().indexOf("1.0.0") >= 0);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);

        GameDriver.choose("cmd_help");
        GameDriver.waitForScreen(11);
        GameDriver.key(GameDriver.down());
        GameDriver.key(GameDriver.down());
        // Two down presses must move the help text's scroll offset past zero.
        assertTrue(((Integer) GameDriver.get(GameDriver.menu(), "scrollOffset")).intValue() > 0);
        GameDriver.key(GameDriver.RIGHT_SOFT);
        GameDriver.waitForScreen(4);

        GameDriver.choose("cmd_buy");
        GameDriver.waitFor("the stand-in's page", new GameDriver.Condition() {
            public boolean holds() {
                // The buy command shows a plain MIDP Alert instead of the canvas. Its OK command
                // leads back, and resume waits for the canvas and wakes it if it is suspended.
                return GameDriver.display().getCurrent() instanceof Alert;
            }
        });
        GameDriver.command("OK");
        GameDriver.resume();

        GameDriver.exitGame();
        assertTrue(GameDriver.savedRecord("GameData") != null);
    }
}
