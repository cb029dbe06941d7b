/*
 * Checks the in-game scene after a single boot and new game shared by all tests. Each test leaves
 * the scene back in walking state 1, so the tests do not depend on each other's order. Camera
 * checks rebuild the expected position with follow. The quit test goes through the menu back to
 * the main menu and starts a fresh game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 游戏内场景 ActiveList: 新游戏走到地图上, 菜单开关 */
class SceneTest {

    /** 一个JVM只能启动一次: 新游戏一直走到地图上(状态1) */
    @BeforeAll
    static void newGame() {
        Phone.boot();
        Phone.newGame();
    }

    /** 新游戏: 载入第一个场景, 入口脚本结束后在地图上行走, 摄像机跟随主角 */
    @Test
    void newGameWalksOnTheMap() {
        ActiveList scene = ActiveList.getInstance();
        assertTrue(scene.count > 0, "no sprite on screen");
        PlayerSprite hero = World.units[World.currentUnit];
        int x0 = hero.posX, y0 = hero.posY;
        // Each direction is held 400 ms, and the loop stops at the first one that moves the hero.
        for (int key : new int[] {Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT}) { // 被挡住就换方向
            Phone.hold(key, 400);
            if (hero.posX != x0 || hero.posY != y0) {
                break;
            }
        }
        assertTrue(hero.posX != x0 || hero.posY != y0, "leader did not move");
        // Gives the camera a frame to catch up before it is compared.
        Phone.sleep(200);
        TileMap m = TileMap.getInstance();
        // With the hero at x=300 on a 480-wide map, 300-120=180 lies within 0..240, so the camera
        // is expected at 180.
        assertEquals(follow(hero.posX - 120, m.mapPixelWidth - 240), ActiveList.cameraX);
        assertEquals(follow(hero.posY - 160, m.mapPixelHeight - 320), ActiveList.cameraY);
        assertEquals(1, scene.state);
    }

    /** 左软键打开菜单(状态2), 右软键关闭回到地图(状态1) */
    @Test
    void leftSoftKeyOpensAndClosesTheMenu() {
        ActiveList scene = ActiveList.getInstance();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> scene.state == 2, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> scene.state == 1, 3000);
    }

    /** 菜单"系统"→"退出"回到主菜单, 再开新游戏: 上一局的任务不留, 任务面板回到任务0(初入江湖) */
    @Test
    void newGameAfterQuitStartsAtQuestZero() {
        // Fakes progress from an earlier run; the new game must reset it to 0.
        ScriptRunner.lastTaskId = 2; // 上一局已到任务2
        GameScreen gs = GameScreen.getInstance();
        Phone.pressUntil(Phone.LEFT_SOFT, () -> ActiveList.getInstance().state == 2);
        Phone.pressUntil(Phone.LEFT, () -> GameScreen.menuIndex == 5);
        Phone.fireUntil(() -> gs.state == 1);
        Phone.pressUntil(Phone.UP, () -> GameScreen.listIndex == 3);
        // Pressing FIRE also passes the confirm prompt.
        Phone.fireUntil(() -> Phone.canvas().currentScene instanceof MainMenu); // 退出, 确认
        Phone.newGame();
        assertEquals(0, ScriptRunner.lastTaskId);
    }

    /** 摄像机: 以主角为中心, 夹在地图内 */
    private static int follow(int c, int max) {
        // On a map narrower than 240, max is negative and only the clamp at 0 applies: with width
        // 200 and the hero at 150, c=30 is returned as is.
        if (c > max && max >= 0) {
            c = max;
        }
        return c < 0 ? 0 : c;
    }
}
