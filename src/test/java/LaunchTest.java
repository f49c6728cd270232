/*
 * Checks the start of the game: the title comes up on the game's canvas, and a key opens a main
 * menu of seven rows with the cursor on the first. It then runs startApp a second time to reach
 * the trial path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;

public class LaunchTest {

    @Test
    public void launchReachesTitleAndKeyOpensMainMenu() throws Exception {
        Game.launch();
        assertTrue(Game.current() == Game.canvas);
        Game.toMainMenu();
        assertEquals(7, Game.get("itemCount"));
        assertEquals(0, Game.get("selectedIndex"));

        // a launch past the allowed count shows the trial message and does not start the game
        Field started = SMIDlet.class.getDeclaredField("isMasTrialStarted");
        started.setAccessible(true);
        // Clearing the flag by reflection and calling startApp directly makes the trial check run
        // a second time in the same JVM.
        started.set(null, false);
        Game.midlet.startApp();
        Game.waitFor("the trial message", () -> Game.current() instanceof Alert);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert) Game.current()).getString());
        // State 20, the main menu, stays as it was beneath the alert.
        assertEquals(20, Game.state());
    }
}
