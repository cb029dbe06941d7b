/*
 * Plays through the village in a fixed order (Order 1 to 8) on one game booted before all tests.
 * Later tests rely on earlier ones: the chief test adds potions, Yun Ling's join gives the second
 * party member that the item tests heal, and the shop test leaves an equipment with id 0 in the
 * bag. Tests reach each NPC or object by placing the hero at fixed coordinates with Phone.talk or
 * Phone.at instead of walking. Data is changed only while pauseScreen is set, and the results are
 * read from World and GameData bags and flags.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 青石村(第24场景): 村长剧情, 云凌入队, 宝箱, 商店, 菜单用药, 存档石 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillageTest {
    /**
     * Fetched once when the class initializes, before boot; the tests rely on getInstance
     * returning this same object later.
     */
    private static final ActiveList AL = ActiveList.getInstance();

    @BeforeAll
    static void start() {
        Phone.boot();
        Phone.newGame();
    }

    /** 村长: 主角带头像说话, 二选一, 选"愿意"得金创药×3和100金, 任务标志1 */
    @Test
    @Order(1)
    void chiefGivesPotionsAndGoldForYes() {
        int gold = World.gold, potions = Phone.storage(0);
        // Cleared so the wait below only passes once this dialog sets a portrait.
        DialogPanel.menuPanel = null;
        Phone.talk(112, 154);
        ScriptRunner sr = ScriptRunner.getInstance();
        Phone.fireUntil(() -> DialogPanel.menuPanel != null);
        assertSame(GameScreen.battleSprites[0], DialogPanel.menuPanel, "宁甄's portrait");
        // Waits on the instruction at the script's pc rather than on a panel field.
        Phone.fireUntil(() -> sr.code[sr.pc][0] == 71);
        assertArrayEquals(new String[] {"替我去落霞山走一趟？", "愿意", "不了"}, DialogPanel.getInstance().options);
        Phone.fireUntil(() -> AL.state == 1); // 默认第一项: 愿意
        assertEquals(potions + 3, Phone.storage(0));
        assertEquals(gold + 100, World.gold);
        assertEquals(1, GameData.unlockFlags[1]);
    }

    /** 云凌: 脚本入队, 队伍变为两人, 跟随者可见并跟着主角走 */
    @Test
    @Order(2)
    void yunLingJoinsAndFollows() {
        Phone.talk(208, 154);
        Phone.fireUntil(() -> AL.state == 1);
        // Party is now character 0 leading and character 1 following.
        assertArrayEquals(new byte[] {0, 1}, World.party);
        PlayerSprite follower = World.units[1];
        assertFalse(follower.hidden, "follower visible");
        int fx = follower.posX, fy = follower.posY;
        Phone.hold(Phone.DOWN, 1200);
        Phone.sleep(300);
        PlayerSprite hero = Phone.hero();
        assertTrue(hero.posY > 170, "leader walked down");
        assertTrue(follower.posY > fy || follower.posX != fx, "follower moved");
        // The follower must end within a Manhattan distance of 40 pixels of the leader.
        assertTrue(Math.abs(follower.posX - hero.posX) + Math.abs(follower.posY - hero.posY) <= 40, "follower trails the leader");
    }

    /** 三个宝箱: 装备进装备栏, 道具进道具栏, 金钱; 开过的宝箱再开什么也不给 */
    @Test
    @Order(3)
    void chestsGiveOnce() {
        int gold = World.gold, sword = Phone.equipment(9), pills = Phone.storage(2), herbs = Phone.storage(9);
        for (int i = 0; i < 3; i++) {
            // Chests sit at x = 112, 160 and 208, and their opened flags are clearedFlags 20, 21
            // and 22.
            int id = 20 + i;
            Phone.at(112 + 48 * i, 265, 1);
            Phone.fireUntil(() -> GameData.clearedFlags[id]);
            // The reward dialog is closed before the next chest is opened.
            Phone.fireUntil(() -> !AL.dialogShown);
        }
        assertEquals(sword + 1, Phone.equipment(9), "铜剑 in World.inventory");
        // Storage id 9 is unchanged, which shows that equipment id 9 did not land in the item bag.
        assertEquals(herbs, Phone.storage(9), "铜剑 not in World.storage");
        assertEquals(pills + 2, Phone.storage(2), "大还丹×2 in World.storage");
        assertEquals(gold + 200, World.gold);
        for (int i = 0; i < 3; i++) { // 再开一次
            Phone.at(112 + 48 * i, 265, 1);
            // A single press and 200 ms are enough for a dialog to appear if a reward were given.
            Phone.press(Phone.FIRE);
            Phone.sleep(200);
            assertFalse(AL.dialogShown, "no second reward");
        }
        assertEquals(sword + 1, Phone.equipment(9));
        assertEquals(pills + 2, Phone.storage(2));
        assertEquals(gold + 200, World.gold);
    }

    /** 商人: 买装备(铁剑, id 0)进装备栏; 买金创药(id 0)进道具栏; 卖回一个; 另一个包不受影响 */
    @Test
    @Order(4)
    void shopBuysAndSellsIntoTheRightBag() {
        int potions = Phone.storage(0), swords = Phone.equipment(0);
        // 装备: 选第二项
        Phone.talk(64, 210);
        // options[0] holds the prompt (as the chief test shows), so selectedOption 2 is the second
        // answer.
        Phone.pressUntil(Phone.DOWN, () -> DialogPanel.getInstance().selectedOption == 2);
        Phone.fireUntil(() -> AL.state == 5);
        assertEquals(0, GameScreen.currentId);
        // The equipment price is read from equipStats[0][10], and the item buy and sell prices
        // below come from groupData[0][6] and [7].
        int gold = World.gold, price = GameData.equipStats[0][10];
        Phone.fireUntil(() -> GameScreen.subSelection == 1); // 标签页 -> 清单 -> 数量1
        // Waiting for gold to change confirms that the quantity-1 purchase went through.
        Phone.fireUntil(() -> World.gold != gold);
        assertEquals(gold - price, World.gold);
        assertEquals(swords + 1, Phone.equipment(0), "equipment into World.inventory");
        assertEquals(potions, Phone.storage(0), "World.storage unchanged");
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);

        // 道具: 第一项
        Phone.talk(64, 210);
        Phone.fireUntil(() -> AL.state == 5);
        assertEquals(0, GameScreen.currentId);
        int gold2 = World.gold, buy = ResourceLoader.groupData[0][6], sell = ResourceLoader.groupData[0][7];
        Phone.fireUntil(() -> GameScreen.subSelection == 1);
        Phone.fireUntil(() -> World.gold != gold2);
        assertEquals(gold2 - buy, World.gold);
        assertEquals(potions + 1, Phone.storage(0), "item into World.storage");
        assertEquals(swords + 1, Phone.equipment(0), "World.inventory unchanged");

        // 卖出: 右键切到"卖", 清单第一项是金创药
        Phone.pressUntil(Phone.RIGHT, () -> GameScreen.partyIndex == 1);
        assertEquals(0, GameScreen.currentId);
        int gold3 = World.gold;
        Phone.fireUntil(() -> GameScreen.subSelection == 1);
        Phone.fireUntil(() -> World.gold != gold3);
        assertEquals(gold3 + sell, World.gold);
        assertEquals(potions, Phone.storage(0), "sold out of World.storage");
        assertEquals(swords + 1, Phone.equipment(0), "World.inventory unchanged");
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
    }

    /** 金钱不够: 5000金钱的短信页, 发送失败页上右软键回到商店, 金钱不变 */
    @Test
    @Order(5)
    void failedGoldTopUpReturnsToTheShop() {
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        // With zero gold the purchase path reaches the top-up page instead of buying.
        World.gold = 0;
        GameCanvas.pauseScreen = false;
        PurchaseScreen ps = PurchaseScreen.getInstance();
        Phone.talk(64, 210);
        Phone.fireUntil(() -> AL.state == 7); // 道具 -> 清单 -> 数量1 -> "金钱不够!"
        assertEquals("获得5000金钱", PurchaseScreen.lines[0]);
        // LEFT_SOFT tries the send, and ps.state 4 is the failure page.
        Phone.pressUntil(Phone.LEFT_SOFT, () -> ps.state == 4); // 发送失败
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 5);
        assertEquals(0, World.gold);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
    }

    /** 菜单道具页: 主角满血时, 金创药选第二名队员(受伤的云凌)给她回血, 从道具栏扣除, 装备栏不变 */
    @Test
    @Order(6)
    void menuPotionHealsTheChosenMember() {
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        byte leader = World.party[0], yun = World.party[1];
        // Brings the leader to full HP, so the potion must go to the chosen member.
        BattleScene.resetStats(leader);
        // From 10 HP a 100-point heal gives 110, capped at max HP charStats[yun][4], hence
        // min(110, max) below.
        World.hp[yun] = 10;
        GameCanvas.pauseScreen = false;
        int potions = Phone.storage(0), swords = Phone.equipment(0);
        // Id 0 exists in both bags, so the asserts can tell which bag was charged.
        assertTrue(swords > 0, "an equipment with the same id is in the bag");
        useItem(0, 1);
        assertEquals(Math.min(110, World.charStats[yun][4]), World.hp[yun]);
        assertEquals(World.charStats[leader][4], World.hp[leader]);
        assertEquals(potions - 1, Phone.storage(0));
        assertEquals(swords, Phone.equipment(0));
    }

    /** 菜单道具页: 暖阳散解除所选队员的冰封, 清心丸解除任一人的异常; 各扣一个 */
    @Test
    @Order(7)
    void menuCuresClearTheStatus() {
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        byte leader = World.party[0], yun = World.party[1];
        byte[][] status = BattleScene.getInstance().partyStatus;
        status[leader][3] = -1; // 冰封
        status[yun][1] = -1;    // 中毒
        // One of each cure is added so both are surely in the bag.
        World.getInstance().addStorageItem(6, 1);
        World.getInstance().addStorageItem(4, 1);
        int warm = Phone.storage(6), clear = Phone.storage(4);
        GameCanvas.pauseScreen = false;
        useItem(6, 0);
        assertEquals(0, status[leader][3]);
        assertEquals(warm - 1, Phone.storage(6));
        // Target -1 skips member selection for a cure that works on anyone.
        useItem(4, -1);
        assertEquals(0, status[yun][1]);
        assertEquals(clear - 1, Phone.storage(4));
    }

    /** 菜单道具页: 用道具id, target >= 0 时选第target名队员; 用完回到地图 */
    private static void useItem(int id, int target) {
        // Opens the menu, moves to page 3, then goes through list (state 1), item (state 2),
        // target (state 3) and use (state 4). It waits up to 10 s for the page to return to state
        // 1, then closes the menu.
        GameScreen gs = GameScreen.getInstance();
        Phone.pressUntil(Phone.LEFT_SOFT, () -> AL.state == 2);
        Phone.pressUntil(Phone.RIGHT, () -> GameScreen.menuIndex == 3);
        Phone.fireUntil(() -> gs.state == 1);
        Phone.pressUntil(Phone.DOWN, () -> GameScreen.currentId == id);
        Phone.fireUntil(() -> gs.state == 2);
        Phone.pressUntil(Phone.DOWN, () -> GameScreen.subSelection == 0); // 使用
        if (target >= 0) {
            Phone.fireUntil(() -> gs.state == 3); // 选队员
            Phone.pressUntil(Phone.DOWN, () -> GameScreen.targetIndex == target);
        }
        Phone.fireUntil(() -> gs.state == 4);
        Phone.waitFor(() -> gs.state == 1, 10000);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
    }

    /** 存档石: 回满生命并写入存档1 */
    @Test
    @Order(8)
    void saveStoneHealsAndSaves() {
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        byte leader = World.party[0];
        // Low HP and level 7 make both the heal and the saved summary visible.
        World.hp[leader] = 1;
        World.levels[leader] = 7; // 存档摘要里的等级
        GameCanvas.pauseScreen = false;
        Phone.talk(256, 210);
        Phone.fireUntil(() -> AL.state == 1);
        assertEquals(World.charStats[leader][4], World.hp[leader], "full HP");
        assertTrue(GameData.getInstance().loadSlot("mn2_llv"));
        assertEquals(7, GameData.slotData[0][1]);
        // The slot summary records stage 24, the village.
        assertEquals(24, GameData.slotData[0][2]);
    }
}
