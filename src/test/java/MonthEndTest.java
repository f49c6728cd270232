/*
 * Checks what happens at a month's end on one game, started once for the class at the easiest
 * difficulty. The tests run in name order and share that game, so each sets every field its
 * numbers rest on. endMonth asks for the month's end from the port and confirms it. closeReport
 * waits for the report at scene 41 and leaves it for the port at scene 0. Between the two, a raid
 * may bring a dialog, a list of losses or a battle.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonthEndTest {

    @BeforeClass
    public static void startInThePort() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Game.newGame(0);
    }

    /**
     * BACK in the port opens the end-of-month question at scene 40, and SELECT confirms it. The
     * press has no condition, because what follows differs from test to test.
     */
    private static void endMonth() throws Exception {
        Game.press(Game.BACK, () -> Game.scene() == 40);
        Game.press(Game.SELECT);
    }

    private static void closeReport() throws Exception {
        Game.waitFor("the report", () -> Game.state() == 40 && Game.scene() == 41);
        Game.press(Game.SELECT, () -> Game.scene() == 0);
    }

    @Test
    public void monthEndPaysIncomeAndRollsTheYear() throws Exception {
        // 12 is the last month of the first year, so the next date is 101. The hundreds count the
        // year and the rest is the month, as the starting date of 3 shows.
        Game.set("gameDate", 12);
        // A countdown of 20 keeps the raid away this month. The raid tests set it to 3 instead.
        Game.set("raidCountdown", 20);
        Game.set("financeValue", 150);
        Game.set("money", 5000);
        Game.set("financeMoney", 1000);
        Game.set("raidFleetPower", 500);
        Game.set("raidFleetDurability", 5000);
        endMonth();
        closeReport();
        assertEquals(101, Game.get("gameDate"));
        // Investing 1000 raises finance from 150 to 160 and pays 1600. 5000 + 1600 = 6600, and the
        // invested money is used up, back to 0.
        assertEquals(160, Game.get("financeValue"));
        assertEquals(6600, Game.get("money"));
        assertEquals(0, Game.get("financeMoney"));
        Game.assertLines("商业 +10");
        Game.assertLines("资金 +1600G");
        // the pirates grow stronger each year
        assertEquals(750, Game.get("raidFleetPower"));
        assertEquals(8000, Game.get("raidFleetDurability"));
    }

    @Test
    public void raidOnAPortWithoutShipsCostsItsTrades() throws Exception {
        // All five slots are type 0, which means the port has no ships.
        Game.set("shipTypeIndex", new int[5]);
        Game.set("raidCountdown", 3);
        // Together with a countdown of 3, this flag makes this month's end bring the raid.
        Game.set("enemyAttackFlag", 3);
        Game.set("financeValue", 100);
        Game.set("shipbuildingValue", 30);
        Game.set("money", 5000);
        endMonth();
        Game.waitFor("the raid", () -> Game.state() == 18);
        assertEquals("海盗袭击港口!", Game.get("dialogText"));
        Game.dismiss();
        Game.waitFor("the losses", () -> Game.state() == 19);
        Game.assertLines("港口被海盗攻击");
        Game.assertLines("造船业 -30");
        Game.assertLines("资金 -1000G");
        Game.dismiss();
        closeReport();
        // Finance is halved from 100 to 50, and shipbuilding drops by its full 30. Money loses
        // 1000 to the raid and then gains the month's 500.
        assertEquals(50, Game.get("financeValue"));
        assertEquals(0, Game.get("shipbuildingValue"));
        assertEquals(5000 - 1000 + 500, Game.get("money"));
    }

    @Test
    public void raidOnAPortWithShipsIsABattle() throws Exception {
        // The fleet is the same as in BattleTest, strong enough to win its first volley.
        Game.set("shipTypeIndex", new int[] {10, 10, 10, 10, 10});
        Game.set("shipHealth", new int[] {3500, 3500, 3500, 3500, 3500});
        Game.set("fleetAttackBonus", 60000);
        Game.set("raidCountdown", 3);
        Game.set("enemyAttackFlag", 3);
        endMonth();
        Game.dismiss();
        Game.fight();
        assertEquals(0, Game.get("battleMode"));
        // Beating the raiders sets no nation's bit.
        assertEquals(0, Game.get("defeatedMask"));
        Game.dismiss();
        closeReport();
        // A beaten raid clears its flag and its fleet's power and durability.
        assertEquals(0, Game.get("enemyAttackFlag"));
        assertEquals(0, Game.get("raidFleetPower"));
        assertEquals(0, Game.get("raidFleetDurability"));
    }
}
