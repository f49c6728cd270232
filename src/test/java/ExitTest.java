/*
 * Choosing row 6 of the main menu lets the emulator drop the MIDlet: another becomes current, and
 * its context is gone.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Game.select(6, () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        assertTrue(MIDletBridge.getMIDletContext(Game.midlet) == null);
    }
}
