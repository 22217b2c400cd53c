/*
 * Runs the activation flow around an ActivationClient. init creates and initialises the client,
 * then either starts the game at once when the product is activated, or shows the menu page and
 * maps sixteen phone key codes for forwardKey. Pages are Forms built from pageTable rows, which
 * loadPages fills once from the UTF-8 resource "/uitxt" by taking tagged lines and inserting the
 * MIDlet name; commandAction routes their commands to the activation screens, the game or exit.
 * init must run first: until then pasClient is null and the other public static methods do nothing
 * or return false.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class PromptManager implements CommandListener {
    private static int pageError = 0;
    private static int pageMenu = 1;
    private static int pageStatus = 2;
    /**
     * Rows are {title, info text, left command, right command}, indexed by pageError, pageMenu and
     * pageStatus and built once by loadPages.
     */
    private static Object[][] pageTable;
    
    //KEY
    private static int[] keyCodes;
    /**
     * Parallel to keyCodes: forwardKey passes gameKeys[i] for keyCodes[i]; both stay null unless
     * init reaches the key mapping.
     */
    private static int[] gameKeys;
    
    //SDK
    private static ActivationClient pasClient;

    //MIDP
    private static MIDlet midlet;
    
    private static Engine game;

    private static PromptManager instance;
    
    
    private static Command okCommand;
    private static Command rightCommand;
    private static Command statusLeftCommand;
    private static Command statusRightCommand;
    private static Command exitCommand;

    public static boolean init(MIDlet app, Displayable base, Engine g) {
        midlet = app;
        game = g;

        try {
            // Errors from creating or initialising the client are printed and init continues, with
            // pasClient null if creation failed.
            pasClient = new ActivationClient(101);
            if (!pasClient.initPASClient(midlet, base, null)) {    // on failure
                showPage(pageError);
                return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        //On success
        if (pasClient != null && pasClient.productIsActivated()) {
            // An activated product skips every page and the key mapping.
            game.setProductFlag(false);
            game.show();
            return true;
        }
        
        showPage(pageMenu);

        // map native key of phone based on mapKey rule.
        if (pasClient != null) {
            // Keypad '0' to '9' (48 to 57), codes -1 to -4, '*' (42) and '#' (35) are paired in
            // order with game keys 0 to 15 through mapKey, e.g. 42 with 14.
            keyCodes = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, 42, 35};
            gameKeys = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            for (int i = 0; i < keyCodes.length; ++i) {
                pasClient.mapKey(keyCodes[i], gameKeys[i]);
            }
        }
        
        return isActivated();
    }
    
    public static boolean isActivated() {
        if (pasClient != null && pasClient.productIsActivated()) {
            return true;
        }
        return false;
    }
    
    public static void showActivation() {
        if (pasClient != null) {
            if (!pasClient.productIsActivated()) {
                try {
                    pasClient.showActivationMainMenu();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                pasClient.showProductStatus();
            }
        }
    }

    public static void showProductOrActivate() {
        if (pasClient != null) {
            // When not activated this shows the class's own status page, not the client's; both
            // branches then call showMainMenu.
            if (!pasClient.productIsActivated()) {
                showPage(pageStatus);
                game.showMainMenu();
            } else {
                pasClient.showProductStatus();
                game.showMainMenu();
            }
        }
    }

    public static boolean openPlatformRequest() {
        if (pasClient != null) {
            try {
                // True only when the request returns normally; no client or any Throwable gives
                // false.
                pasClient.showPlatformRequest();
				return true;
           } catch (Throwable t) {
                return false;
            }
        }
		return false;
    }
    
    public static void forwardKey(int key) {
        // Does nothing until init has built the mapping; the first matching entry wins, e.g. raw
        // 49 goes on as 1.
        if (pasClient != null && keyCodes != null && gameKeys != null) {
            for (int i = 0; i < keyCodes.length; ++i) {
                if (keyCodes[i] == key) {
                    pasClient.keyPressed(gameKeys[i]);
                    return;
                }
            }
        }
    }
    
    public static void closeClient() {
    	if (pasClient != null) {
    		try {
				pasClient.PASClose();
			} catch (Throwable t) {
				t.printStackTrace();
			}
    	}
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand || c == statusLeftCommand) {
            showActivation();
        } else if (c == rightCommand) {
            // The menu's right command starts the game with the product flag true; the status
            // page's right command leaves the flag unchanged.
            game.setProductFlag(true);
            game.show();
        } else if (c == statusRightCommand) {
            game.show();
        } else if (c == exitCommand) {
        	closeClient();
            midlet.notifyDestroyed();
        }
    }

    /**
     * @param index
     */
    private static void showPage(int index)
    {
        // The listener and page table are made once; each call builds a new Form and adds only
        // non-null commands, so the error page gets just exit.
        if (instance == null) {
            instance = new PromptManager();
        }

        PromptManager me = instance;

        if (pageTable == null) {
            me.loadPages();
        }

        Form form = new Form((String) pageTable[index][0]);
        form.append((String) pageTable[index][1]);
        if (pageTable[index][2] != null) {
            form.addCommand((Command) pageTable[index][2]);
        }
        if (pageTable[index][3] != null) {
            form.addCommand((Command) pageTable[index][3]);
        }
        form.setCommandListener(me);
        
        // show dialog...
        Display.getDisplay(midlet).setCurrent(form);
    }

    private void loadPages()
    {
        String format = "";
        byte[] rawData = readResource("/uitxt");

        // read title and info
        try {
            format = new String(rawData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // [NAME] in the UTF-8 text becomes the MIDlet-Name property before any tag is read.
        format = replaceAll(format, "[NAME]", midlet.getAppProperty("MIDlet-Name"));

        // create commands
        okCommand = new Command(extractLine("MENU1_LSK:", format), Command.OK, 1);
        rightCommand = new Command(extractLine("MENU1_RSK:", format), Command.CANCEL, 1);
        statusLeftCommand = new Command(extractLine("MENU9_LSK:", format), Command.OK, 1);
        statusRightCommand = new Command(extractLine("MENU9_RSK:", format), Command.BACK, 1);
        exitCommand = new Command("exit", Command.EXIT, 1);
        
        pageTable = new Object[][] {{"Error", "The config file is error!", null, exitCommand},
                {extractLine("MENU1_TITLE:", format), extractLine("MENU1_INFO:", format), okCommand, rightCommand},
                {extractLine("MENU9_TITLE:", format), extractLine("MENU9_INFO:", format), statusLeftCommand, statusRightCommand},
                };
    }

    private static String extractLine(String tag, String format)
    {
        // Returns the text after the tag up to the next newline, e.g. "MENU1_TITLE:Play\n" gives
        // "Play"; a missing tag gives null, and a carriage return before the newline stays in the
        // result.
        int i = format.indexOf(tag);
        if (i == -1) {
            return null;
        }

        int e = format.indexOf("\n", i);
        return format.substring(i + tag.length(), e);
    }

    private static String replaceAll(String resource, String origin, String target)
    {
        int startpos = 0;
        int len = 0;
        // Each pass replaces the first remaining match and searches from the start again, e.g.
        // "[NAME] by [NAME]" with "Go" becomes "Go by Go".
        while ((startpos = resource.indexOf(origin)) != -1) {
            len = origin.length();
            String frontStr = resource.substring(0, startpos);
            String behindStr = resource.substring(startpos + len);
            resource = frontStr;
            resource += target;
            resource += behindStr;
        }

        return resource;
    }

    private byte[] readResource(String file)
    {
        int l = 0, p = 0;
        byte[] b = null;
        try {
            InputStream is = getClass().getResourceAsStream(file);
            if (is == null) {
            	throw new IOException();
            }
            // One byte past available() leaves room after reading exactly that many bytes, so the
            // next read returns -1 without growing; whenever the buffer fills it grows by 4096, so
            // no read asks for zero bytes. 100 available bytes give 101, trimmed to 100.
            b = new byte[l = is.available() + 1];
            while ((l = is.read(b, p, b.length - p)) != -1) {
                p += l;
                if (p == b.length) {
                    byte[] t = new byte[p + 4096];
                    System.arraycopy(b, 0, t, 0, p);
                    b = t;
                }
            }
            byte[] t = new byte[p];
            System.arraycopy(b, 0, t, 0, p);
            b = t;
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return b;
    }

}
