/*
 * Drives the real Midlet in this JVM through MicroEmulator's Headless launcher for tests that call
 * boot once and then newGame. Input goes straight to the canvas's keyPressed and keyReleased,
 * separated by sleeps. waitFor polls a condition every 40 ms and fails the test with an
 * AssertionError on timeout. pressUntil reuses that loop so that each poll checks first and only
 * then presses. Game data is read and changed through static fields on World, GameData and
 * GameCanvas. at() sets GameCanvas.pauseScreen around its changes so the game logic does not run
 * while the hero is moved.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * 测试用手机：在本进程内用 MicroEmulator 的 Headless 启动真正的 Midlet，
 * 按键并等待游戏状态（每个测试类在自己的 JVM 里运行）。
 */
final class Phone {
    /** 按键码：5=确定 2/8/4/6=方向 左右软键 0 9 */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY0 = 48, KEY9 = 57;

    private Phone() {
    }

    static GameCanvas canvas() {
        return Midlet.instance.screen;
    }

    /** 启动游戏，关掉音乐，跳过闪屏，停在主菜单 */
    static void boot() {
        // The Midlet is passed by class name and loaded by the system class loader, so the tests
        // see the same static fields the game uses.
        Headless.main(new String[]{"--usesystemclassloader", "Midlet"});
        waitFor(() -> Midlet.instance != null && Midlet.instance.screen != null, 20000);
        // 右软键：闪屏里选“关闭音乐”，动画后任意键进入主菜单；主菜单不理会右软键
        pressUntil(RIGHT_SOFT, () -> canvas().currentScene instanceof MainMenu);
        // Zeroes the shared key state after the splash presses, so later input starts from that
        // value.
        GameCanvas.keyState = 0;
    }

    /** 主菜单第一项“新游戏”，一路按确定直到主角能在地图上行走 */
    static void newGame() {
        press(FIRE);
        waitFor(() -> canvas().currentScene instanceof ActiveList, 10000);
        // Each FIRE press advances the intro; it can take up to 60 s to reach walking state 1.
        pressUntil(FIRE, () -> ActiveList.getInstance().state == 1, 60000);
    }

    /** 按下并在两帧后松开 */
    static void press(int keyCode) {
        hold(keyCode, 80);
    }

    /** 按住一段时间 */
    static void hold(int keyCode, long millis) {
        // The key stays down for millis, and an extra 80 ms gap after release keeps back-to-back
        // presses apart.
        canvas().keyPressed(keyCode);
        sleep(millis);
        canvas().keyReleased(keyCode);
        sleep(80);
    }

    /** 队伍领头的主角 */
    static PlayerSprite hero() {
        return World.units[World.currentUnit];
    }

    /** 暂停游戏逻辑, 把主角放到(x, y)并朝向facing(0下 1上), 省去走路 */
    static void at(int x, int y, int facing) {
        GameCanvas.pauseScreen = true;
        // Waits out the current frame before moving the hero, so the logic does not run
        // half-changed.
        sleep(150);
        hero().setPosition(x, y);
        hero().selectPose(4, facing);
        // Re-places the followers around the leader's new position.
        World.getInstance().initFollowers();
        GameCanvas.pauseScreen = false;
        sleep(150);
    }

    /** 站到(x, y)面朝上按确定, 等脚本接管(离开状态1) */
    static void talk(int x, int y) {
        at(x, y, 1);
        pressUntil(FIRE, () -> ActiveList.getInstance().state != 1);
    }

    /** 反复按键直到条件成立(没被游戏读到的按键随松开而丢失, 不会重复生效) */
    static void pressUntil(int keyCode, BooleanSupplier condition) {
        pressUntil(keyCode, condition, 30000);
    }

    static void pressUntil(int keyCode, BooleanSupplier condition, long millis) {
        waitFor(() -> {
            // The condition is checked before pressing, so no key is sent once it already holds;
            // each round costs about 160 ms of press plus 40 ms of polling.
            if (condition.getAsBoolean()) {
                return true;
            }
            press(keyCode);
            return false;
        }, millis);
    }

    static void fireUntil(BooleanSupplier condition) {
        pressUntil(FIRE, condition);
    }

    /** 道具栏(World.storage)中物品id的数量 */
    static int storage(int id) {
        int n = 0;
        for (short[] s : World.storage) {
            // Each slot is [id, count], and counts from every slot with that id are summed, so
            // duplicate entries add up.
            n += s[0] == id ? s[1] : 0;
        }
        return n;
    }

    /** 装备栏(World.inventory)中装备id的数量 */
    static int equipment(int id) {
        int n = 0;
        for (short[] s : World.inventory) {
            n += s[0] == id ? s[1] : 0;
        }
        return n;
    }

    /** 等到条件成立，超时则测试失败 */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            sleep(40);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
