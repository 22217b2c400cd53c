import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the built MIDlet (target/game.jad and its jar) in MicroEmulator, headless, in this JVM,
 * with record stores in memory, and plays it as a person would: keys go through the emulator's
 * display to the canvas, and commands of plain MIDP screens are chosen by their labels. The
 * game's classes live in the emulator's MIDlet class loader, so their state is read by name.
 * Each test class gets its own JVM.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = '*';
    static final int POUND = '#';

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the activation page. */
    static void start() {
        final String[] args = {"--rms", "memory", "target/game.jad"};
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the activation page", new Condition() {
            public boolean holds() {
                return display() != null && display().getCurrent() != null
                    && !(display().getCurrent() instanceof Canvas);
            }
        });
    }

    /**
     * Starts the MIDlet, takes the trial, picks English on the first start's language menu,
     * answers the sound prompt with No, reaches the main menu.
     */
    static void startToMainMenu() {
        start();
        command("Trial");
        chooseLanguage();
        waitForScreen(1);
        waitFor("the answer to the sound prompt", new Condition() {
            public boolean holds() {
                if (screen() == 1) {
                    key(RIGHT_SOFT);
                    return false;
                }
                return true;
            }
        });
        waitForScreen(22);
        toMainMenu();
    }

    /** Picks the one language, English, on the language menu that a first start shows. */
    static void chooseLanguage() {
        waitForScreen(0);
        key(fire());
    }

    /** Answers the title screen's prompt. */
    static void toMainMenu() {
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                key(fire());
                return screen() == 4;
            }
        });
    }

    /** Waits for the game's canvas to come back and resumes it with fire if it was suspended. */
    static void resume() {
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                return display().getCurrent() == canvas();
            }
        });
        sleep(500);
        waitFor("the game to resume", new Condition() {
            public boolean holds() {
                if (((Boolean) get(canvas(), "suspended")).booleanValue()) {
                    key(fire());
                    return false;
                }
                return true;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null
            : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Chooses the command with this label on the current (non-canvas) screen. */
    static void command(String label) {
        Displayable current = display().getCurrent();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current);
                return;
            }
        }
        fail("no command " + label + " on " + current);
    }

    static Canvas canvas() {
        return (Canvas) get("Engine", "instance");
    }

    static int fire() {
        return canvas().getKeyCode(Canvas.FIRE);
    }

    static int up() {
        return canvas().getKeyCode(Canvas.UP);
    }

    static int down() {
        return canvas().getKeyCode(Canvas.DOWN);
    }

    static int left() {
        return canvas().getKeyCode(Canvas.LEFT);
    }

    static int right() {
        return canvas().getKeyCode(Canvas.RIGHT);
    }

    /**
     * Presses and releases a key between two frames and waits until a whole frame has run after
     * it; then any effect of the key has come. The loop's repaint needs the emulator's event
     * queue, so while the canvas is shown the press is made holding that queue, once the loop waits
     * there: after one update, before the next, which takes the key.
     */
    static void key(int code) {
        key(code, null);
    }

    /** As key(code), running before first, in the same pause between frames. */
    private static void key(int code, final Runnable before) {
        final Canvas canvas = MIDletBridge.getCurrentMIDlet() == null ? null : canvas();
        if (canvas == null || display().getCurrent() != canvas || loopThread() == null) {
            display().keyPressed(code);
            display().keyReleased(code);
            sleep(250);
            return;
        }
        final Object queue = get(get(canvas, "currentDisplay"), "eventDispatcher");
        final Object[] args = {new Integer(code)};
        final int[] frame = {-1};
        waitFor("the game loop to pause between frames", new Condition() {
            public boolean holds() {
                synchronized (queue) {
                    if (loopWaitsAtRepaint()) {
                        if (before != null) {
                            before.run();
                        }
                        call(canvas, "keyPressed", args);
                        call(canvas, "keyReleased", args);
                        frame[0] = frames();
                    }
                }
                return frame[0] >= 0;
            }
        });
        final int taken = frame[0] + 2;
        waitFor("a frame to take the key", new Condition() {
            public boolean holds() {
                return frames() >= taken || loopThread() == null;
            }
        });
    }

    /**
     * Whether, within a second, the game loop blocks in its repaint or serviceRepaints, which
     * both need the event queue that the caller holds; not blocked elsewhere.
     */
    private static boolean loopWaitsAtRepaint() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            Thread loop = loopThread();
            if (loop == null) {
                return false;
            }
            if (loop.getState() == Thread.State.BLOCKED) {
                StackTraceElement[] stack = loop.getStackTrace();
                int run = loopFrame(stack);
                String waiting = run > 0 ? stack[run - 1].getMethodName() : "";
                return waiting.equals("repaint") || waiting.equals("serviceRepaints");
            }
            sleep(1);
        }
        return false;
    }

    static int frames() {
        return ((Integer) get("Engine", "frameCount")).intValue();
    }

    static Object controller() {
        return get("MainController", "instance");
    }

    static int screen() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            return -1;
        }
        Object controller = controller();
        return controller == null ? -1 : ((Integer) get(controller, "screenId")).intValue();
    }

    /** An int field of the game's MainController. */
    static int intField(String name) {
        return ((Integer) get(controller(), name)).intValue();
    }

    static Object menu() {
        return get(controller(), "currentMenu");
    }

    static String menuName() {
        Object menu = menu();
        return menu == null ? null : (String) get(menu, "name");
    }

    /** The MIDlet's class loader, kept once seen, since the MIDlet goes away when it ends. */
    private static ClassLoader loader;

    static Class type(String name) {
        try {
            if (loader == null) {
                loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            }
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a game class. */
    static Object get(String className, String field) {
        return read(type(className), null, field);
    }

    /** A field of a game object, declared in its class or a superclass. */
    static Object get(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    static void set(String className, String field, Object value) {
        setField(type(className), field, value);
    }

    /** Sets a static field (target a class) or a field of a game object. */
    static void setField(Object target, String field, Object value) {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        try {
            find(c, field).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Class c, Object target, String field) {
        try {
            return find(c, field).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class c, String name) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new RuntimeException("no field " + name + " in " + c);
    }

    /** Calls a method of a game object, or a static one when target is a class name. */
    static Object call(Object target, String name, Object[] args) {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] methods = k.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    try {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(self, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name + " in " + c);
    }

    static Object call(Object target, String name) {
        return call(target, name, new Object[0]);
    }

    /** Moves the selection of the current menu to the row with this key and picks it. */
    static void choose(final String itemKey) {
        waitFor("menu item " + itemKey, new Condition() {
            public boolean holds() {
                Object menu = menu();
                if (menu == null || get(menu, "items") == null) {
                    return false;
                }
                int selected = ((Integer) call(menu, "getSelected")).intValue();
                if (call(menu, "getKey", new Object[] {new Integer(selected)}).equals(itemKey)) {
                    return true;
                }
                key(down());
                return false;
            }
        });
        key(fire());
    }

    /** Moves the selection of the current menu to row n and picks it. */
    static void chooseRow(final int n) {
        waitFor("menu row " + n, new Condition() {
            public boolean holds() {
                Object menu = menu();
                if (menu == null || ((Integer) call(menu, "getSelected")).intValue() == n) {
                    return menu != null;
                }
                key(down());
                return false;
            }
        });
        key(fire());
    }

    /** Picks Exit in the main menu, confirms, and waits for the game loop to end. */
    static void exitGame() {
        final Object engine = canvas();
        choose("cmd_exit");
        key(LEFT_SOFT);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return ((Boolean) get(engine, "finished")).booleanValue() && loopThread() == null;
            }
        });
    }

    /** The game loop's thread, kept once found. */
    private static Thread loop;

    /** The game loop's thread, or null when it has not started or has ended. */
    private static Thread loopThread() {
        if (loop != null && loop.isAlive()) {
            return loop;
        }
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            if (loopFrame(threads[i].getStackTrace()) >= 0) {
                loop = threads[i];
                return loop;
            }
        }
        return null;
    }

    /** Where Engine.run stands in a stack, or -1. */
    private static int loopFrame(StackTraceElement[] stack) {
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals("Engine") && stack[i].getMethodName().equals("run")) {
                return i;
            }
        }
        return -1;
    }

    /** A record the game saved, read back through its own Engine.loadRecord. */
    static byte[] savedRecord(String name) {
        return (byte[]) call("Engine", "loadRecord", new Object[] {name});
    }

    static Object play() {
        return get("PlayScreen", "instance");
    }

    static Object board() {
        return get(play(), "board");
    }

    static int playInt(String field) {
        return ((Integer) get(play(), field)).intValue();
    }

    /** From the main menu, opens Play and picks a mode (a row of the mode menu) and waits for input. */
    static void startMode(String modeKey) {
        choose("cmd_play");
        waitForMenu("modeMenu");
        choose(modeKey);
    }

    static void waitForMenu(final String name) {
        waitFor("the menu " + name, new Condition() {
            public boolean holds() {
                return name.equals(menuName());
            }
        });
    }

    /** Presses fire through the screens before the confirm box with this name, until it shows. */
    static void waitForConfirm(final String name) {
        waitFor("the confirm " + name, new Condition() {
            public boolean holds() {
                Object box = get(controller(), "confirmBox");
                if (box != null) {
                    return name.equals(get(box, "name"));
                }
                key(fire());
                return false;
            }
        });
    }

    /** Waits until the stage takes moves (PlayScreen state -1), passing its target page. */
    static void waitForInput() {
        waitFor("the board to take moves", new Condition() {
            public boolean holds() {
                Object play = play();
                if (((Boolean) call(get(controller(), "game"), "isLoadComplete")).booleanValue()) {
                    key(fire());
                }
                return play != null && get(play, "board") != null && playInt("state") == -1;
            }
        });
    }

    /**
     * Points the cursor's selection at a tile and presses fire, as moving there would. Both come
     * in one pause between frames, so the cursor can't snap to another tile before fire is read.
     */
    static void pick(final Object tile) {
        final Object play = play();
        key(fire(), new Runnable() {
            public void run() {
                setField(play, "selectedTile", get(tile, "index"));
            }
        });
    }

    /** Enters the 1-6-8 key code three times. */
    static void cheatCode() {
        for (int i = 0; i < 3; i++) {
            key('1');
            key('6');
            key('8');
        }
    }

    /** With the key code entered, opens the debug menu with 0 and picks a row. */
    static void debugChoice(final int row) {
        waitFor("the debug menu", new Condition() {
            public boolean holds() {
                if (get(play(), "debugMenu") == null) {
                    key('0');
                    return false;
                }
                return true;
            }
        });
        waitFor("debug row " + row, new Condition() {
            public boolean holds() {
                if (((Integer) get(get(play(), "debugMenu"), "selectedIndex")).intValue() != row) {
                    key(down());
                    return false;
                }
                return true;
            }
        });
        waitFor("the debug choice", new Condition() {
            public boolean holds() {
                if (get(play(), "debugMenu") != null) {
                    key(fire());
                    return false;
                }
                return true;
            }
        });
    }

    static boolean flag(String className, String field) {
        return ((Boolean) get(className, field)).booleanValue();
    }

    static void waitForScreen(final int id) {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return screen() == id;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            sleep(100);
        }
        assertTrue("timed out waiting for " + what, condition.holds());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
