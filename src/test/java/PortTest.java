/*
 * Checks each port building through its keys on one game, started once for the class. The tests
 * run in name order and carry money, reputation, ships and rank from one to the next, so each sets
 * the fields it relies on. Each test ends back in the port with the transition over. The buildings
 * are indexed 0 governor, 1 shipyard, 2 bar, 3 dock and 4 parliament, matching 10 + index for
 * their scene.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortTest {

    @BeforeClass
    public static void startInThePort() throws Exception {
        Game.launch();
        Game.toMainMenu();
        Game.newGame(0);
    }

    /**
     * BACK leaves the building for scene 0, and the wait for transitionFrames at 0 leaves the port
     * as settled as newGame does, ready for enter.
     */
    private static void backToPort() throws Exception {
        Game.press(Game.BACK, () -> Game.scene() == 0);
        Game.waitFor("the port", () -> (Integer) Game.get("transitionFrames") == 0);
    }

    private static String text() {
        return (String) Game.get("dialogText");
    }

    @Test
    public void portCyclesBuildingsAndBackAsksToEndTheMonth() throws Exception {
        // The cursor wraps round: RIGHT from the last building, 4, comes back to 0.
        Game.press(Game.UP, () -> (Integer) Game.get("selectedMenuIndex") == 4);
        Game.press(Game.RIGHT, () -> (Integer) Game.get("selectedMenuIndex") == 0);
        // BACK in the port opens the end-of-month question, and a second BACK declines it. That is
        // why gameDate is still 3.
        Game.press(Game.BACK, () -> Game.scene() == 40);
        Game.press(Game.BACK, () -> Game.scene() == 0);
        assertEquals(3, Game.get("gameDate"));
    }

    @Test
    public void governorShowsTheStats() throws Exception {
        Game.enter(0);
        Game.press(Game.SELECT, () -> Game.scene() == 0);
        Game.waitFor("the port", () -> (Integer) Game.get("transitionFrames") == 0);
    }

    @Test
    public void shipyardBuysSellsRepairsAndShowsTheFleet() throws Exception {
        // With no ships and a shipbuilding of 50, each of the four rows answers with a message
        // only.
        Game.set("shipTypeIndex", new int[5]);
        Game.set("shipbuildingValue", 50);
        Game.enter(1);
        Game.press(Game.SELECT, () -> "没有船可购买!".equals(text()));
        Game.select(1, () -> "没有船可卖出!".equals(text()));
        Game.select(2, () -> "没有船需要修理".equals(text()));
        Game.select(3, () -> "没有船可查看!".equals(text()));

        // shipbuilding 300 puts two types on sale
        Game.set("shipbuildingValue", 300);
        Game.select(0, () -> Game.scene() == 15);
        assertEquals(2, Game.get("itemCount"));
        // 400 is below the price of the second type: buying it at 1000 leaves 500.
        Game.set("money", 400);
        Game.select(1, () -> Game.scene() == 20);
        // A plain press here, because the refusal leaves the scene unchanged. Only the message
        // lines show it.
        Game.press(Game.SELECT);
        Game.assertLines("您的资金不够。");
        Game.set("money", 1000);
        Game.press(Game.SELECT, () -> Game.state() == 18);
        assertEquals("购入多桅三角船", text());
        Game.dismiss();
        assertEquals(500, Game.get("money"));
        assertEquals(2, ((int[]) Game.get("shipTypeIndex"))[0]);
        assertEquals(250, ((int[]) Game.get("shipHealth"))[0]);

        // a damaged ship is repaired for a tenth of its price
        ((int[]) Game.get("shipHealth"))[0] = 100;
        Game.press(Game.BACK, () -> Game.scene() == 11);
        Game.select(2, () -> Game.scene() == 17);
        Game.press(Game.SELECT, () -> Game.state() == 18);
        assertEquals("船已经修好!", text());
        Game.dismiss();
        assertEquals(450, Game.get("money"));
        assertEquals(250, ((int[]) Game.get("shipHealth"))[0]);

        Game.press(Game.BACK, () -> Game.scene() == 11);
        Game.select(3, () -> Game.scene() == 18);
        Game.press(Game.SELECT, () -> Game.scene() == 23);
        Game.assertLines("哥伦布");
        Game.press(Game.BACK, () -> Game.scene() == 18);

        // sold for half its price
        Game.press(Game.BACK, () -> Game.scene() == 11);
        Game.select(1, () -> Game.scene() == 16);
        Game.press(Game.SELECT, () -> Game.scene() == 21);
        Game.press(Game.SELECT, () -> Game.scene() == 16);
        // Half of 500 is 250, and 450 + 250 = 700. The slot's type goes back to 0.
        assertEquals(700, Game.get("money"));
        assertEquals(0, ((int[]) Game.get("shipTypeIndex"))[0]);

        // at most five ships
        Game.set("shipTypeIndex", new int[] {1, 1, 1, 1, 1});
        Game.press(Game.BACK, () -> Game.scene() == 11);
        Game.select(0, () -> "舰队名额已满!".equals(text()));
        // The fleet is emptied again so that no later test starts with these ships.
        Game.set("shipTypeIndex", new int[5]);
        Game.set("shipHealth", new int[5]);
        backToPort();
    }

    @Test
    public void barHiresEachSailorOnce() throws Exception {
        Game.enter(2);
        // The bar lists eight sailors. The first row costs 1000, so 500 is refused. Hiring at 5000
        // leaves 4000 and raises fleetAttackBonus to 15. A second try only says the sailor is
        // already hired and charges nothing.
        assertEquals(8, Game.get("itemCount"));
        Game.set("money", 500);
        Game.press(Game.SELECT, () -> Game.state() == 18);
        assertEquals("资金不足1000G", text());
        Game.dismiss();
        Game.set("money", 5000);
        Game.press(Game.SELECT, () -> Game.state() == 18);
        assertEquals("雇用水手长成功", text());
        Game.dismiss();
        assertEquals(4000, Game.get("money"));
        assertEquals(15, Game.get("fleetAttackBonus"));
        Game.press(Game.SELECT, () -> Game.state() == 18);
        assertEquals("已雇用水手长", text());
        Game.dismiss();
        assertEquals(4000, Game.get("money"));
        backToPort();
    }

    @Test
    public void parliamentInvestsBackUndoesSelectKeeps() throws Exception {
        Game.set("money", 5000);
        Game.enter(4);
        // RIGHT on the first row moves 100 from money into financeMoney at once. Leaving with BACK
        // hands it back, as the next checks show.
        Game.press(Game.RIGHT, () -> (Integer) Game.get("financeMoney") == 100);
        assertEquals(4900, Game.get("money"));
        backToPort();
        assertEquals(0, Game.get("financeMoney"));
        assertEquals(5000, Game.get("money"));

        Game.enter(4);
        Game.press(Game.DOWN, () -> (Integer) Game.get("selectedIndex") == 1);
        // a held key steps 300 from its fourth frame on
        Game.canvas.keyPressed(Game.RIGHT);
        // The wait for repeatCount above 3 means the step measured next comes from holding the
        // key, not from the first press.
        Game.waitFor("the held key", () -> (Integer) Game.get("repeatCount") > 3);
        int before = (Integer) Game.get("shipbuildingMoney");
        Game.waitFor("a step", () -> (Integer) Game.get("shipbuildingMoney") > before);
        Game.canvas.keyReleased(Game.RIGHT);
        // Two readings taken one step apart differ by exactly one held-key step.
        assertEquals(300, (Integer) Game.get("shipbuildingMoney") - before);
        int invested = (Integer) Game.get("shipbuildingMoney");
        // SELECT leaves with the investment kept, so money stays lower by it.
        Game.press(Game.SELECT, () -> Game.scene() == 0);
        assertEquals(invested, Game.get("shipbuildingMoney"));
        assertEquals(5000 - invested, Game.get("money"));
        Game.waitFor("the port", () -> (Integer) Game.get("transitionFrames") == 0);
    }

    @Test
    public void dockVoyageAndMap() throws Exception {
        Game.set("shipTypeIndex", new int[5]);
        Game.enter(3);
        Game.press(Game.SELECT, () -> "您还没组成舰队".equals(text()));
        ((int[]) Game.get("shipTypeIndex"))[0] = 1;
        ((int[]) Game.get("shipHealth"))[0] = 100;
        Game.set("money", 1000);
        Game.set("reputation", 198);

        Game.press(Game.SELECT, () -> Game.scene() == 24);
        // SELECT before any fee is added is refused. Each RIGHT then raises the fee by 100 and
        // takes it from money at once, so six presses leave 1000 - 600 = 400.
        Game.press(Game.SELECT, () -> "费用太少".equals(text()));
        for (int fee = 100; fee <= 600; fee += 100) {
            int next = fee;
            Game.press(Game.RIGHT, () -> (Integer) Game.get("voyageCost") == next);
        }
        assertEquals(400, Game.get("money"));
        // 600G reaches the Mediterranean, whose first event is a shark attack
        Game.press(Game.SELECT, () -> Game.state() == 19);
        Game.assertLines("碰到鲨鱼的攻击");
        assertEquals(200, Game.get("money"));
        assertEquals(201, Game.get("reputation"));
        Game.dismiss();
        // the new rank is announced back in the port
        Game.waitFor("the rank", () -> Game.state() == 18);
        assertEquals("您被授予\"男爵\"", text());
        Game.dismiss();
        Game.waitFor("the port", () -> Game.scene() == 0 && (Integer) Game.get("transitionFrames") == 0);

        Game.enter(3);
        // Row 2 of the dock shows the map as a text screen. Closing it returns to the dock at
        // scene 13.
        Game.select(2, () -> Game.state() == 19);
        Game.dismiss();
        assertEquals(13, Game.scene());

        // India's third event: the cheetah trade loses 2000G
        ((byte[]) Game.get("eventCounts"))[6] = 2;
        Game.set("money", 6000);
        Game.select(0, () -> Game.scene() == 24);
        for (int fee = 100; fee <= 3100; fee += 100) {
            int next = fee;
            Game.press(Game.RIGHT, () -> (Integer) Game.get("voyageCost") == next);
        }
        Game.press(Game.SELECT, () -> Game.state() == 19);
        Game.assertLines("做生意损失2000G");
        assertEquals(900, Game.get("money"));
        Game.dismiss();
        Game.waitFor("the port", () -> Game.scene() == 0 && (Integer) Game.get("transitionFrames") == 0);
    }
}
