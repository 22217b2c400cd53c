/*
 * Starts the MIDlet from cold and follows the first-run path: the activation form, then a refused
 * activation shown as an Alert, then the language choice, the sound prompt and finally the main
 * menu. Before each next key, the test waits on the display or on the game's screen number.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartIT {

    @Test
    public void activationIsRefusedThenTheGameLoadsToTheMainMenu() {
        GameDriver.start();
        assertEquals("Tiles", ((Form) GameDriver.display().getCurrent()).getTitle());

        GameDriver.command("Activate");
        GameDriver.waitFor("the refusal", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.display().getCurrent() instanceof Alert;
            }
        });
        // PromptManager must still report the product as not activated after the refusal.
        assertFalse(((Boolean) GameDriver.call("PromptManager", "isActivated")).booleanValue());

        // Back on the game's canvas, which the refusal's screen change leaves suspended.
        GameDriver.command("OK");
        GameDriver.resume();
        // a first start has no saved language, so it asks for one
        GameDriver.chooseLanguage();
        // Choosing the language must store the code en on the controller.
        assertEquals("en", GameDriver.get(GameDriver.controller(), "languageCode"));
        GameDriver.waitForScreen(1);
        // Pressing the left soft key on this screen must leave sound switched on.
        GameDriver.key(GameDriver.LEFT_SOFT);
        assertTrue(((Boolean) GameDriver.get("Engine", "soundOn")).booleanValue());
        GameDriver.waitForScreen(22);
        GameDriver.toMainMenu();
        assertEquals("mainMenu1", GameDriver.menuName());
    }
}
