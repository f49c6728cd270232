import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one per JVM, so one per test class)
 * and drives it as a player would: by its keys and commands, waiting on what comes of them.
 */
final class Game {
    static final int SELECT = -10, MENU = -21, BACK = -22, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    static SMIDlet midlet;
    static SeaTradeCanvas canvas;

    private Game() {
    }

    /** Launches through startApp and the trial check, and waits for the title. */
    static void launch() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "SMIDlet"});
        midlet = (SMIDlet) MIDletBridge.getCurrentMIDlet();
        Field screens = SMIDlet.class.getDeclaredField("screens");
        screens.setAccessible(true);
        canvas = (SeaTradeCanvas) screens.get(null);
        waitFor("the title", () -> state() == 3);
    }

    /** From the title, once it waits for a key: the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("the title", () -> state() == 3 && (Boolean) get("dialogPending"));
        press(SELECT);
        waitFor("the main menu", () -> state() == 20);
    }

    /** From the main menu: a new game at the given difficulty, through the intro, in the port. */
    static void newGame(int difficulty) throws Exception {
        select(0, () -> state() == 21);
        for (int i = 0; i < difficulty; i++) {
            int next = i + 1;
            press(DOWN, () -> (Integer) get("selectedIndex") == next);
        }
        select(difficulty, () -> current() instanceof TextBox);
        command(Command.OK, () -> state() == 16);
        press(BACK);
        waitFor("the port", () -> state() == 40 && scene() == 0 && (Integer) get("transitionFrames") == 0);
    }

    /** From the port: moves the cursor to the building and enters it. */
    static void enter(int building) throws Exception {
        while ((Integer) get("selectedMenuIndex") != building) {
            int before = (Integer) get("selectedMenuIndex");
            press(RIGHT, () -> (Integer) get("selectedMenuIndex") != before);
        }
        press(SELECT, () -> scene() == 10 + building);
        waitFor("the building", () -> (Integer) get("transitionFrames") == 0);
    }

    /**
     * Plays the battle on screen to its end: each time the player's gauge runs, fires when it is
     * about to reach the strength that the wind makes best.
     */
    static void fight() throws Exception {
        waitFor("the battle", () -> scene() >= 50 && scene() <= 55);
        while (state() == 40 && scene() >= 50 && scene() < 55) {
            if (scene() == 51) {
                int aim = 8 - (Byte) get("windDirection") - 1;
                waitFor("the gauge", () -> scene() != 51 || (Integer) get("frameCounter") == aim);
                if (scene() == 51) {
                    press(SELECT, () -> scene() != 51);
                }
            }
            Thread.sleep(5);
        }
        waitFor("the end of the battle", () -> state() == 19);
    }

    static int state() {
        return SeaTradeCanvas.state;
    }

    static int scene() {
        return (Integer) get("scene");
    }

    static Displayable current() {
        return SMIDlet.display.getCurrent();
    }

    static Object get(String field) {
        try {
            Field f = SeaTradeCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String field, Object value) {
        try {
            Field f = SeaTradeCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the canvas's own methods. */
    static Object call(String method, Object... args) throws Exception {
        for (Method m : SeaTradeCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ", scene " + scene() + ")");
            }
            Thread.sleep(5);
        }
    }

    /** A key press and release; select and the soft keys wait until the game has read them. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        if (key == SELECT || key == MENU || key == BACK) {
            waitFor("key " + key + " to be read", () -> (Byte) get("lastKey") == 0);
        }
    }

    static void press(int key, Callable<Boolean> until) throws Exception {
        press(key);
        waitFor("the effect of key " + key, until);
    }

    /** Moves the cursor of the current list to the row and selects it. */
    static void select(int row, Callable<Boolean> until) throws Exception {
        while ((Integer) get("selectedIndex") != row) {
            int before = (Integer) get("selectedIndex");
            press(DOWN, () -> (Integer) get("selectedIndex") != before);
        }
        press(SELECT, until);
    }

    /** Closes the dialog, message or held screen that is up, once the game waits for a key. */
    static void dismiss() throws Exception {
        int dialog = state();
        waitFor("the dialog to wait for a key", () -> (Boolean) get("dialogPending"));
        press(SELECT);
        waitFor("the dialog to close", () -> state() != dialog);
    }

    /** Gives the text box on screen its string and chooses its command of the given type. */
    static void command(int type, Callable<Boolean> until) throws Exception {
        command(type, null, until);
    }

    static void command(int type, String text, Callable<Boolean> until) throws Exception {
        TextBox box = (TextBox) current();
        if (text != null) {
            box.setString(text);
        }
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getCommandType() == type) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, box);
                waitFor("the effect of the command", until);
                return;
            }
        }
        fail("the text box has no command of type " + type);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void assertLines(String text) {
        String shown = String.join("", (Vector<String>) SeaTradeCanvas.messageLines);
        assertTrue("shown: " + shown, shown.contains(text));
    }
}
