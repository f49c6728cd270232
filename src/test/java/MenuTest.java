/*
 * Walks both the main menu and the in-game menu. It toggles sound and checks the "para" record,
 * opens help and service and closes them again, and ends a game back to the title. The two menus
 * put the same entries in different rows: the in-game menu has one more row on top, which returns
 * to the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /** Opens a dialog from the current menu, scrolls the long help down and up, and closes it. */
    private static void openScrollClose(int row, String title, String text) throws Exception {
        // The menu's state is read before the dialog opens, so the close can be checked as a
        // return to the same menu, main or in-game.
        int menu = Game.state();
        Game.select(row, () -> Game.state() == 17);
        assertEquals(title, Game.get("dialogText"));
        Game.assertLines(text);
        Game.waitFor("the dialog", () -> (Boolean) Game.get("dialogPending"));
        // Only the help text is long enough to scroll; each arrow key moves scrollOffset by one.
        if (title.equals("游戏帮助")) {
            Game.press(Game.DOWN, () -> (Integer) Game.get("scrollOffset") == 1);
            Game.press(Game.UP, () -> (Integer) Game.get("scrollOffset") == 0);
        }
        Game.press(Game.SELECT, () -> Game.state() == menu);
    }

    @Test
    public void menusKeepSoundAndShowHelpAndService() throws Exception {
        Game.launch();
        Game.toMainMenu();

        // Row 2 flips the sound. The wait reads bit 0 of the first byte in the "para" store, so
        // the setting must already be written when the row is chosen.
        Game.select(2, () -> (Game.record("para")[0] & 1) == 0);
        assertEquals(false, Game.get("musicOn"));
        openScrollClose(3, "游戏帮助", "主要任务是消灭全部的5个国家舰队");
        openScrollClose(4, "客服信息", "客服电话");

        Game.newGame(0);
        // In the port, MENU opens the in-game menu (state 22). It has one extra row at the top:
        // sound at 3, help at 4, service at 5 and ending the game at 6.
        Game.press(Game.MENU, () -> Game.state() == 22);
        assertEquals(7, Game.get("itemCount"));
        Game.select(3, () -> (Game.record("para")[0] & 1) == 1);
        assertEquals(true, Game.get("musicOn"));
        openScrollClose(4, "游戏帮助", "操作:");
        openScrollClose(5, "客服信息", "客服电话");

        // return to the game, then end it: the title
        Game.select(0, () -> Game.state() == 40);
        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(6, () -> Game.state() == 3);
        assertEquals(false, Game.get("gameStarted"));
        // the main menu's back key returns to the title too
        Game.toMainMenu();
        Game.press(Game.BACK, () -> Game.state() == 3);
        assertTrue(Game.current() == Game.canvas);
    }
}
