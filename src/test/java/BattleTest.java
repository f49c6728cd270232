/*
 * Plays the last of five wars through the real game and checks the win and the saved score. Five
 * type-10 ships, each at 3500 health, and a 60000 attack bonus make the player's side win its
 * first volley. A defeatedMask with four of its five bits already set leaves one nation to fight.
 * The battle is reached through building 3 of the port, is played by Game.fight, and its end is
 * checked in the mask, the fleet, the victory text and the "para" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void fifthNationBeatenWinsTheGameAndKeepsTheScore() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Game.newGame(2);
        Game.set("shipTypeIndex", new int[] {10, 10, 10, 10, 10});
        Game.set("shipHealth", new int[] {3500, 3500, 3500, 3500, 3500});
        // one hit of a fleet this strong sinks a whole nation
        Game.set("fleetAttackBonus", 60000);
        // Bits 1 to 4 add up to 30 and leave only bit 0 clear, so after the win the mask reads 31
        // with all five bits set.
        Game.set("defeatedMask", 2 | 4 | 8 | 16);

        Game.enter(3);
        Game.select(1, () -> Game.scene() == 19);
        // The second row names a nation already in the mask, so selecting it only shows its beaten
        // message and the list stays up. The first row starts the battle at scene 50.
        Game.press(Game.DOWN, () -> (Integer) Game.get("selectedIndex") == 1);
        Game.press(Game.SELECT, () -> "英国已经被击败!".equals(Game.get("dialogText")));
        Game.press(Game.UP, () -> (Integer) Game.get("selectedIndex") == 0);
        Game.press(Game.SELECT, () -> Game.scene() == 50);
        assertEquals(5, ((int[]) Game.get("enemyShipTypeIndex"))[0]);
        assertEquals(2000, ((int[]) Game.get("enemyShipHealth"))[0]);

        Game.fight();
        assertEquals(0, Game.get("battleMode"));
        assertEquals(31, Game.get("defeatedMask"));
        // 17500 is 5 × 3500, so no ship lost any health in the battle.
        assertEquals(17500, Game.call("getFleetDurability"));
        Game.dismiss();

        Game.waitFor("the victory text", () -> Game.state() == 4);
        int score = (Integer) Game.get("score");
        // An argument of 0 gives the winning score, the one with the victory bonus in RulesTest.
        assertEquals(Game.call("computeScore", 0), score);
        Game.assertLines("得分:" + score);
        // held down, the text scrolls out fast; then the settings keep the score
        Game.canvas.keyPressed(Game.DOWN);
        Game.waitFor("the title", () -> Game.state() == 19);
        Game.canvas.keyReleased(Game.DOWN);
        // The score is kept as a little-endian int from byte 1 of the record. Byte 0 holds the
        // sound bit that MenuTest reads.
        assertEquals(score, SMIDlet.readIntLE(Game.record("para"), 1));
        Game.dismiss();
        Game.waitFor("the title", () -> Game.state() == 3);
        assertTrue(!(Boolean) Game.get("gameStarted"));
    }
}
