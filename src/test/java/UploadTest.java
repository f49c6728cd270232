/*
 * Checks score upload end to end: a ScoreServer on a free loopback port is set as the JVM's HTTP
 * proxy, so the game's fixed URL reaches it. With no saved game, the upload is refused at score 0.
 * After a save and a return to the title, the score field is positive. The phone box then stays in
 * state 14 on ten digits and, on eleven, shows the server's score and rank. After the server
 * stops, the same number, still in the box, gives the failure text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UploadTest {

    /**
     * Menu item 5 opens the TextBox that takes the mobile number.
     */
    private static void openPhoneBox() throws Exception {
        Game.select(5, () -> Game.current() instanceof TextBox);
    }

    @Test
    public void uploadSendsTheSavedScoreToTheServer() throws Exception {
        HttpServer server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Game.launch();
        Game.toMainMenu();

        // nothing to send yet
        Game.select(5, () -> Game.state() == 17);
        Game.assertLines("您目前的成绩为0，不能上传");
        Game.dismiss();

        // saving a game keeps a score
        Game.newGame(0);
        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(1, () -> Game.state() == 18);
        Game.dismiss();
        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(6, () -> Game.state() == 3);
        Game.toMainMenu();
        int score = (Integer) Game.get("score");
        assertTrue(score > 0);

        // Back from the phone box returns to the main menu; ten digits are not sent
        openPhoneBox();
        Game.command(Command.BACK, () -> Game.state() == 20 && Game.current() == Game.canvas);
        openPhoneBox();
        Game.command(Command.OK, "1380013800", () -> true);
        assertEquals(14, Game.state());

        Game.command(Command.OK, "13800138000", () -> Game.state() == 17 && "上传得分".equals(Game.get("dialogText")));
        Game.assertLines("成绩" + score + "已上传");
        // ScoreServer keeps no score higher than this one, so it reports rank 1.
        Game.assertLines("排名第1名");
        Game.dismiss();
        Game.waitFor("the title", () -> Game.state() == 3);

        // with the server gone the upload fails
        server.stop(0);
        Game.toMainMenu();
        openPhoneBox();
        assertEquals("13800138000", ((TextBox) Game.current()).getString());
        Game.command(Command.OK, () -> Game.state() == 17 && "上传得分".equals(Game.get("dialogText")));
        Game.assertLines("上传失败");
    }
}
