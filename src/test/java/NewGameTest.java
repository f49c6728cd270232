import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameTakesDifficultyNameAndIntroToThePort() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Game.select(0, () -> Game.state() == 21);
        assertEquals(3, Game.get("itemCount"));
        Game.select(1, () -> Game.current() instanceof TextBox);

        // Back from the name box returns to the difficulty list
        Game.command(Command.BACK, () -> Game.state() == 21 && Game.current() == Game.canvas);
        Game.press(Game.SELECT, () -> Game.current() instanceof TextBox);

        // an empty name is refused and the box stays
        Game.command(Command.OK, "", () -> true);
        assertEquals(11, Game.state());
        assertTrue(Game.current() instanceof TextBox);

        Game.command(Command.OK, "哥伦布", () -> Game.state() == 16);
        Game.assertLines("尊敬的总督您好！");
        // down speeds the scrolling intro up: three more pixels in the frame that reads it
        int before = (Integer) Game.get("scrollOffset");
        Game.press(Game.DOWN, () -> (Byte) Game.get("pendingDirection") == 0);
        assertTrue((Integer) Game.get("scrollOffset") - before >= 3);
        // back skips the rest
        Game.press(Game.BACK, () -> Game.state() == 40 && Game.scene() == 0);

        assertEquals("哥伦布", Game.get("captainName"));
        assertEquals(3000, Game.get("money"));
        assertEquals(100, Game.get("reputation"));
        assertEquals(100, Game.get("financeValue"));
        assertEquals(100, Game.get("shipbuildingValue"));
        assertEquals(100, Game.get("armamentValue"));
        assertEquals(3, Game.get("gameDate"));
    }
}
