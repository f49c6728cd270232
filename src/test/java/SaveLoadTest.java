/*
 * Drives the emulated game through its menus to check that saving writes the game and para records
 * and that loading puts back each field the test overwrote. It first checks the no-save case,
 * where the game record is absent. It then sets money, the second ship's type and health, the
 * hired mask and the two bonuses, saves, wipes them and loads. Last it swaps in a memory record
 * store manager that reports no free space, so the next save must show the failure text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveLoadTest {

    @Test
    public void saveThenLoadRestoresTheGame() throws Exception {
        Game.launch();
        Game.toMainMenu();

        // nothing saved yet
        Game.select(1, () -> Game.state() == 18);
        assertEquals("没有进度", Game.get("dialogText"));
        assertNull(Game.record("game"));
        Game.dismiss();
        assertEquals(20, Game.state());

        Game.newGame(0);
        Game.set("money", 4321);
        ((int[]) Game.get("shipTypeIndex"))[1] = 3;
        ((int[]) Game.get("shipHealth"))[1] = 120;
        // the boatswain (+15 attack) and the merchant (+100G a month) are hired
        Game.set("hiredMask", 1 | 64);
        Game.set("fleetAttackBonus", 15);
        Game.set("incomeBonus", 100);

        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(1, () -> Game.state() == 18);
        assertEquals("保存进度成功", Game.get("dialogText"));
        assertEquals(118, Game.record("game").length);
        int score = (Integer) Game.call("computeScore", 1);
        // The score that computeScore returns for argument 1 is kept little-endian in the para
        // record, starting at byte 1.
        assertEquals(score, SMIDlet.readIntLE(Game.record("para"), 1));
        Game.dismiss();

        Game.set("money", 0);
        Game.set("shipTypeIndex", new int[5]);
        Game.set("shipHealth", new int[5]);
        // The test never set captainName before saving, so the load must bring back the name
        // newGame left in place, not this one.
        Game.set("captainName", "无名");
        Game.set("hiredMask", 0);
        Game.set("fleetAttackBonus", 0);
        Game.set("incomeBonus", 0);

        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(2, () -> Game.state() == 40);
        assertEquals(4321, Game.get("money"));
        assertArrayEquals(new int[] {0, 3, 0, 0, 0}, (int[]) Game.get("shipTypeIndex"));
        assertArrayEquals(new int[] {0, 120, 0, 0, 0}, (int[]) Game.get("shipHealth"));
        assertEquals("我是谁", Game.get("captainName"));
        assertEquals(1 | 64, Game.get("hiredMask"));
        assertEquals(15, Game.get("fleetAttackBonus"));
        assertEquals(100, Game.get("incomeBonus"));

        // with the phone's storage full the save fails
        Game.waitFor("the port", () -> (Integer) Game.get("transitionFrames") == 0);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                // Reporting zero free bytes for every store makes the next save fail, and the game
                // must show the failure text in its dialog.
                return 0;
            }
        });
        Game.press(Game.MENU, () -> Game.state() == 22);
        Game.select(1, () -> Game.state() == 18);
        assertEquals("保存进度失败", Game.get("dialogText"));
    }
}
