/*
 * Checks the game's rules one method at a time. The game is launched once, then hideNotify stops
 * its loop, and threadDone confirms that no frame runs. With the loop stopped, fields set by
 * reflection stay put while the methods run. The checks cover text loading, the int and string
 * helpers used for record bytes, line wrapping, the fee tiers, the ship types on sale, the score,
 * income caps, targeting and one volley.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the game with its loop stopped. */
public class RulesTest {

    @BeforeClass
    public static void stopTheLoop() throws Exception {
        Game.launch();
        Game.canvas.hideNotify();
        Game.waitFor("the loop to stop", () -> (Boolean) Game.get("threadDone"));
    }

    /**
     * After this, readLine and readAll read from these bytes in the given encoding.
     */
    private static void open(byte[] bytes, String encoding) throws Exception {
        Game.midlet.open(new ByteArrayInputStream(bytes), encoding);
    }

    @Test
    public void loadTextReadsBothEncodingsAndTheByteOrderMark() throws Exception {
        // Both CRLF and LF end a line, and an empty line comes back as "". readLine returns null
        // once the bytes run out.
        open("航海\r\n\nabc".getBytes("UTF-8"), "UTF8");
        assertEquals("航海", Game.midlet.readLine());
        assertEquals("", Game.midlet.readLine());
        assertEquals("abc", Game.midlet.readLine());
        assertNull(Game.midlet.readLine());

        // The mark FE FF gives big-endian pairs and FF FE gives little-endian ones; both streams
        // give the same two characters.
        open(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 'A', (byte) 0x82, 0x2A}, "Unicode");
        assertEquals("A\u822A", Game.midlet.readAll().trim());
        open(new byte[] {(byte) 0xFF, (byte) 0xFE, 'A', 0, 0x2A, (byte) 0x82}, "Unicode");
        assertEquals("A\u822A", Game.midlet.readLine());
        // without a mark the first pair is a character, read big-endian
        open(new byte[] {0, 'A', 0, 'B'}, "Unicode");
        assertEquals("AB", Game.midlet.readLine());

        // readAll drops empty lines and ends each kept one with a newline
        open("a\n\nb".getBytes("UTF-8"), "UTF8");
        assertEquals("a\nb\n", Game.midlet.readAll());
        // Once the stream is used up, readAll returns null.
        assertNull(Game.midlet.readAll());
    }

    @Test
    public void intsAndStringsInRecordBytes() {
        byte[] b = new byte[8];
        // The low byte goes first, at offset 2: 01 00 00 80 fills bytes 2 to 5, and the bytes on
        // either side stay 0. Reading it back keeps the sign bit.
        SMIDlet.writeIntLE(b, 2, 0x80000001);
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, (byte) 0x80, 0, 0}, b);
        assertEquals(0x80000001, SMIDlet.readIntLE(b, 2));
        // -2 and 0x00FFFF80 have bytes of 0x80 and above. Reading them back shows those bytes are
        // not sign-extended into the higher ones.
        SMIDlet.writeIntLE(b, 0, -2);
        assertEquals(-2, SMIDlet.readIntLE(b, 0));
        SMIDlet.writeIntLE(b, 0, 0x00FFFF80);
        assertEquals(0x00FFFF80, SMIDlet.readIntLE(b, 0));

        // Each character is written low byte first, so 'A' becomes 41 00.
        assertArrayEquals(new byte[] {0x41, 0, 0x2A, (byte) 0x82}, SMIDlet.toUnicodeBytes("A\u822A"));
        byte[] name = new byte[10];
        System.arraycopy(SMIDlet.toUnicodeBytes("船长"), 0, name, 2, 4);
        // decoding stops at the first zero character
        assertEquals("船长", SMIDlet.readUnicodeString(name, 2, 9));
    }

    @Test
    public void lineBreaksAndWrapping() {
        // findLineBreak returns the index just past a newline, 3 for "ab\n". It returns 0 when the
        // text fits in the width with no break.
        assertEquals(3, SMIDlet.findLineBreak("ab\ncd", SeaTradeCanvas.gameFont, 100, false));
        assertEquals(0, SMIDlet.findLineBreak("abcd", SeaTradeCanvas.gameFont, 100, false));
        int w = SeaTradeCanvas.gameFont.charWidth('a');
        // the character that overflows starts the next line
        assertEquals(3, SMIDlet.findLineBreak("aaaaa", SeaTradeCanvas.gameFont, w * 3, false));
        // at word edges the break moves back to the last space
        assertEquals(3, SMIDlet.findLineBreak("aa aa", SeaTradeCanvas.gameFont, w * 4, true));

        // wrapText fills messageLines and breaks both at newlines and at the width. Five a's in a
        // width of three come out as aaa and aa.
        SMIDlet.wrapText("ab\ncd\naaaaa", w * 3);
        assertEquals("[ab, cd, aaa, aa]", SeaTradeCanvas.messageLines.toString());
    }

    @Test
    public void voyageFeeChoosesTheSeaArea() throws Exception {
        // Each 500 above 100 moves one area: (1099 - 100) / 500 = 1 and (4600 - 100) / 500 = 9.
        // 5000 also gives area 9.
        int[][] cases = {{100, 0}, {599, 0}, {600, 1}, {1099, 1}, {1100, 2}, {3600, 7}, {4599, 8}, {4600, 9}, {5000, 9}};
        for (int[] c : cases) {
            assertEquals("fee " + c[0], c[1], Game.call("getTier", c[0]));
        }
    }

    @Test
    public void shipTypesOnSaleFollowShipbuildingAndIron() throws Exception {
        // A shipbuilding of 100 opens the first type even with no armament. From the sixth type
        // on, armament counts too: 349 stops at five types while 350 gives six, and 699 stops at
        // eight while 700 gives nine.
        int[][] cases = {{99, 999, 0}, {100, 0, 1}, {650, 0, 5}, {700, 349, 5}, {700, 350, 6}, {800, 400, 7},
                {999, 699, 8}, {999, 700, 9}, {999, 900, 10}};
        for (int[] c : cases) {
            Game.set("shipbuildingValue", c[0]);
            Game.set("armamentValue", c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], Game.call("countShipTypesOnSale"));
        }
    }

    @Test
    public void scoreCountsEventsReputationDifficultyAndMonths() throws Exception {
        Game.set("eventCounts", new byte[] {2, 16, 17, 0, 0, 0, 0, 0, 0, 0});
        Game.set("reputation", 300);
        Game.set("difficulty", 2);
        Game.set("gameDate", 203);
        // 12 events, 300 reputation and 2000 for the difficulty
        assertEquals(12 * 50 + 300 + 2000, Game.call("computeScore", 1));
        // winning adds 5000 less 50 for each of the 24 months
        assertEquals(12 * 50 + 300 + 2000 + 5000 - 24 * 50, Game.call("computeScore", 0));
        // The years push the month penalty past the win bonus: 1003 is 120 months after 3, and 120
        // × 50 = 6000 against 5000. The total of -1000 comes out as 1.
        Game.set("eventCounts", new byte[10]);
        Game.set("reputation", 0);
        Game.set("difficulty", 0);
        Game.set("gameDate", 1003);
        assertEquals(1, Game.call("computeScore", 0));
    }

    @Test
    public void incomeStopsAtItsCaps() throws Exception {
        // Finance stops at 999, so financeChange reports only the 4 actually added. Money stops at
        // 9999999, so moneyChange is 999. Armament rises from 0 to 3 with 900 invested.
        Game.set("financeValue", 995);
        Game.set("shipbuildingValue", 990);
        Game.set("armamentValue", 0);
        Game.set("money", 9999000);
        Game.set("financeMoney", 1000);
        Game.set("shipbuildingMoney", 500);
        Game.set("shipbuildingBonus", 3);
        Game.set("armamentMoney", 900);
        Game.set("incomeBonus", 0);
        Game.call("applyIncome");
        assertEquals(999, Game.get("financeValue"));
        assertEquals(4, Game.get("financeChange"));
        assertEquals(998, Game.get("shipbuildingValue"));
        assertEquals(3, Game.get("armamentValue"));
        assertEquals(9999999, Game.get("money"));
        assertEquals(999, Game.get("moneyChange"));
        assertEquals(0, Game.get("financeMoney"));
    }

    @Test
    public void targetsPairInOrderOnTheWeakestOrOnTheLast() throws Exception {
        // targetMap holds, for each slot of the attacking side, the defending slot it aims at, or
        // -1. Here the player's ships in slots 0 and 2 meet enemies in 1 and 2, so they pair 0→1
        // and 2→2.
        Game.set("enemyShipHealth", new int[] {500, 100, 300, 200, 400});
        // equal counts: slot order
        Game.set("shipTypeIndex", new int[] {1, 0, 1, 0, 0});
        Game.set("enemyShipTypeIndex", new int[] {0, 4, 4, 0, 0});
        Game.call("assignTargets", 0);
        assertArrayEquals(new int[] {1, -1, 2, -1, -1}, (int[]) Game.get("targetMap"));
        // fewer attackers: the weakest defenders
        Game.set("enemyShipTypeIndex", new int[] {4, 4, 4, 4, 4});
        Game.call("assignTargets", 0);
        // Five enemies face two attackers: the two weakest are slot 1 (100) and slot 3 (200).
        assertArrayEquals(new int[] {1, -1, 3, -1, -1}, (int[]) Game.get("targetMap"));
        // fewer defenders: the surplus aims at the last defender
        Game.call("assignTargets", 1);
        // With argument 1 the enemy's five ships attack the player's two, in slots 0 and 2. The
        // first two pair in order, and slots 2 to 4 all aim at slot 2.
        assertArrayEquals(new int[] {0, 2, 2, 2, 2}, (int[]) Game.get("targetMap"));
    }

    @Test
    public void volleyHitsTheWeakestFirstAndTheSidesTakeTurns() throws Exception {
        // state, battleMode and scene are set directly, so updateGame runs a single battle step
        // without the loop.
        Game.set("state", 40);
        Game.set("battleMode", 0);
        Game.set("shipTypeIndex", new int[] {1, 1, 0, 0, 0});
        Game.set("shipHealth", new int[] {100, 100, 0, 0, 0});
        Game.set("fleetAttackBonus", 1970);
        Game.set("enemyShipTypeIndex", new int[] {5, 5, 0, 5, 0});
        Game.set("enemyShipHealth", new int[] {2000, 800, 0, 500, 0});
        Game.set("enemyShipPower", new int[] {180, 180, 0, 180, 0});
        Game.call("assignTargets", 0);

        // strength 5 in no wind aims at column 2 of the two-ship row: one hit, on the weakest
        Game.set("windDirection", (byte) 0);
        Game.set("frameCounter", 5);
        Game.set("battleStep", 16);
        Game.set("scene", 52);
        Game.call("updateGame");
        assertEquals((byte) 1, Game.get("hitCount"));
        assertArrayEquals(new int[] {0, 0, 0, -1, 0}, (int[]) Game.get("targetMap"));

        // 2000 power over two ships and one hit deals 1000, from the weakest ship up
        Game.set("battleStep", 3);
        Game.call("updateGame");
        assertArrayEquals(new int[] {2000, 300, 0, 0, 0}, (int[]) Game.get("enemyShipHealth"));
        assertArrayEquals(new int[] {5, 5, 0, 0, 0}, (int[]) Game.get("enemyShipTypeIndex"));
        // both sides still float, so the enemy fires next
        assertEquals(1, Game.get("battleMode"));
        assertEquals(52, Game.scene());
    }
}
