/*
 * Checks a full save and load of one slot inside one booted game. It first confirms that slot
 * "mn2_l1" is empty, then pauses the logic and sets known values. It saves, overwrites every
 * value, and loads the summary slot "mn2_llv" and then "mn2_l1". Finally it unpauses and lets the
 * scene reload, so the hero is checked at the saved spot.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** 存档：新游戏 → saveSlot → 改动 → loadSlot 恢复队伍、等级、金钱、标志与位置 */
class SaveTest {
    @Test
    void slotRoundTripRestoresTheGame() {
        Phone.boot();
        // loadSlot returns false when nothing is stored under the key.
        assertFalse(GameData.getInstance().loadSlot("mn2_l1"), "no save yet");
        Phone.newGame();
        // 暂停画面挡住游戏逻辑，测试线程独自改动数据
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        GameData data = GameData.getInstance();
        // A copy, so the expected party does not share an array with World.party.
        byte[] party = World.party.clone();
        byte leader = party[0];
        World.gold = 1234;
        World.levels[leader] = 5;
        World.exp[leader] = 77;
        GameData.unlockFlags[3] = 7;
        GameData.clearedFlags[2] = true;
        World.units[World.currentUnit].posX = 112;
        World.units[World.currentUnit].posY = 144;
        assertTrue(data.saveSlot("mn2_l1"));

        World.gold = 0;
        World.levels[leader] = 1;
        World.exp[leader] = 0;
        // A two-member party that differs from the saved one, so only a real load can restore it.
        World.party = new byte[]{leader, (byte) (leader == 0 ? 1 : 0)};
        GameData.unlockFlags[3] = 0;
        GameData.clearedFlags[2] = false;
        // These are zeroed so the asserts below can only pass if the loads set them again.
        data.currentStage = 0;
        GameData.slotData[0][1] = 0;
        assertTrue(data.loadSlot("mn2_llv"));
        assertEquals(5, GameData.slotData[0][1], "slot summary holds the leader's level");
        assertTrue(data.loadSlot("mn2_l1"));

        assertEquals(1234, World.gold);
        assertEquals(5, World.levels[leader]);
        assertEquals(77, World.exp[leader]);
        assertArrayEquals(party, World.party);
        assertEquals(7, GameData.unlockFlags[3]);
        assertTrue(GameData.clearedFlags[2]);
        // 24 is the stage the new game stands in when saved, the village scene that VillageTest
        // uses.
        assertEquals(24, data.currentStage);
        assertEquals(112, data.entryX);
        assertEquals(144, data.entryY);

        // 读档后场景重载，主角站回存档位置
        ActiveList.getInstance().setState(0);
        GameCanvas.pauseScreen = false;
        Phone.waitFor(() -> ActiveList.getInstance().state == 1, 30000);
        assertEquals(112, World.units[World.currentUnit].posX);
        assertEquals(144, World.units[World.currentUnit].posY);
    }
}
