/*
 * Boots the game and checks that the generated data set is read by the game's own loaders. It
 * covers startup strings and menu entries, the first stage of a new game with its entities and map
 * size, the layout of enemy group 0, and that stage's shop list and prices.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** 数据集（src/data/DataGen.java 生成）：经游戏自己的载入代码读入启动数据、新游戏第一场景、敌群与商店清单 */
class DataTest {
    @Test
    void gameLoadsItsDataSet() {
        Phone.boot();
        assertTrue(ScriptRunner.scriptStrings.length > 0 && ScriptRunner.strings.length > 25, "/s/n.hy");
        assertEquals(8, MainMenu.menuOrder.length, "c.hy sets both server links");
        Phone.newGame();
        GameCanvas.pauseScreen = true;   // 暂停游戏逻辑，测试线程独自读数据
        Phone.sleep(200);

        GameData data = GameData.getInstance();
        assertEquals(24, GameData.loadedStage);
        assertTrue(data.entries.length > 3);
        for (Sprite s : data.entries) {
            assertNotNull(s, "every /w entity is built from its /n sprite");
        }
        assertEquals(20 * 16, TileMap.getInstance().mapPixelWidth);
        assertEquals(24 * 16, TileMap.getInstance().mapPixelHeight);
        assertTrue(ResourceLoader.keys.length >= 26 && GameData.equipNames.length >= 45);

        short[] group = GameData.enemyGroups[0];   // 敌群 0: 数量, 每个敌人 {名字, HP, 攻, 防, 经验, 金钱}
        // One count entry plus six values per enemy; two enemies would give 13.
        assertEquals(1 + 6 * group[0], group.length);
        assertEquals("山贼", GameData.enemyName[group[1]]);

        GameScreen shop = GameScreen.getInstance();
        // Opens the stage-24 shop. The entry count must equal shopItems[24] and the first price
        // must equal the item's column-6 value.
        shop.setShopKind(GameData.loadedStage);
        shop.openShop(1);
        shop.loadShopList();
        assertEquals(GameData.shopItems[24].length, GameScreen.entryTotal);
        assertEquals(ResourceLoader.groupData[GameScreen.entryIds[0]][6], GameScreen.prices[0]);
    }
}
