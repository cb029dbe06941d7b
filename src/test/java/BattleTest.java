/*
 * Plays real battles through simulated key presses on one booted game. It wins a map battle and a
 * script-command-76 battle against the weakest enemy group, checks that a patrolling map enemy
 * returns home, uses a skill in battle, and loses to the strongest group. Tests run in the
 * declared order and share World state. Each one pauses the game loop before editing that state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 战斗：地图战斗和脚本战斗(指令76)一直攻击到胜利；对最强敌人组战败后拒绝付费复活，回到主菜单 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {
    @BeforeAll
    static void start() {
        Phone.boot();
        Phone.newGame();
    }

    /** 敌人组强度: 各敌人 生命×攻击 之和 */
    private static int pickGroup(boolean strongest) {
        short[][] t = GameData.enemyGroups;
        int best = 0;
        // The starting values ensure the first non-empty group is always taken.
        long bestValue = strongest ? -1 : Long.MAX_VALUE;
        for (int g = 0; g < t.length; g++) {
            long v = 0;
            for (int i = 0; i < t[g][0]; i++) {
                v += (long) t[g][2 + 6 * i] * t[g][3 + 6 * i];
            }
            if (t[g][0] > 0 && (strongest ? v > bestValue : v < bestValue)) {
                best = g;
                bestValue = v;
            }
        }
        return best;
    }

    /**
     * Sums one column over a group's enemies; column 5 gives total experience and column 6 total
     * gold.
     */
    private static int sum(int group, int column) {
        int s = 0;
        for (int i = 0; i < GameData.enemyGroups[group][0]; i++) {
            s += GameData.enemyGroups[group][column + 6 * i];
        }
        return s;
    }

    /** 队伍练到30级并回满, 主角差1点经验升级 */
    private static byte strongParty() {
        for (byte r : World.party) {
            World.levels[r] = 30;
            BattleScene.resetStats(r);
        }
        byte leader = World.party[0];
        // The leader is one point short of a level, so any experience reward must raise the level.
        World.exp[leader] = World.getExpRequired(leader) - 1;
        return leader;
    }

    @Test
    @Order(1)
    void mapAndScriptedBattlesAreWon() {
        int group = pickGroup(false);
        ActiveList al = ActiveList.getInstance();

        // 地图战斗: 同追击的敌人碰到主角 (ActiveList.release)
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        byte leader = strongParty();
        int gold = World.gold;
        short level = World.levels[leader];
        byte track = MusicPlayer.trackId;
        ChaserSprite.enemyGroup = (byte) group;
        al.release();
        assertEquals(3, al.state);
        GameCanvas.pauseScreen = false;
        // Repeated fire chooses Attack, targets the first living enemy, skips messages and closes
        // the victory dialog, until the map is back.
        Phone.pressUntil(Phone.FIRE, () -> al.state == 1, 60000); // 攻击第一个活着的敌人, 关掉提示
        assertEquals(gold + sum(group, 6), World.gold, "gold of the group");
        // A level-up is required only if the group gives any experience.
        assertTrue(sum(group, 5) <= 0 || World.levels[leader] > level, "level gained");
        assertEquals(track, MusicPlayer.trackId, "map music back");

        // 脚本战斗: 指令76, 胜利后脚本继续到下一条指令(4: 结束脚本, 回到地图)
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        leader = strongParty();
        gold = World.gold;
        level = World.levels[leader];
        ScriptRunner sr = ScriptRunner.getInstance();
        // A two-instruction script: command 76 with the group and the current track, then command
        // 4.
        sr.code = new byte[][]{{76, (byte) group, track, 0, 0}, {4}};
        // pc -1 makes advance() step to instruction 0 and run command 76.
        sr.pc = -1;
        sr.advance(); // pc 0, 状态6
        GameCanvas.pauseScreen = false;
        Phone.waitFor(() -> al.state == 3, 5000);
        Phone.pressUntil(Phone.FIRE, () -> al.state == 1, 60000); // 攻击第一个活着的敌人, 关掉提示
        // pc 1 shows that leave() advanced the script after the win.
        assertEquals(1, sr.pc, "script went on after op 76");
        assertEquals(gold + sum(group, 6), World.gold);
        assertTrue(sum(group, 5) <= 0 || World.levels[leader] > level, "level gained");
    }

    /** 地图上巡逻的敌人: 碰到主角时隐身开战; 战后主角走开, 等15×25帧后它在原位重新出现在屏幕上 */
    @Test
    @Order(2)
    void mapEnemyComesBackHome() {
        ActiveList al = ActiveList.getInstance();
        Sprite[] e = GameData.getInstance().entries;
        int i = 0;
        while (!(e[i] instanceof ChaserSprite)) {
            i++;
        }
        ChaserSprite enemy = (ChaserSprite) e[i];
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        strongParty();
        GameCanvas.pauseScreen = false;
        // Places the hero just below the enemy so that it makes contact.
        Phone.at(enemy.posX, enemy.posY + 12, 1);
        Phone.waitFor(() -> al.state == 3, 10000);
        assertTrue(enemy.hidden);
        Phone.pressUntil(Phone.FIRE, () -> al.state == 1, 60000);
        Phone.at(100, 300, 1); // 敌人视野外, 同一屏幕内
        Phone.waitFor(() -> !enemy.hidden, 30000);
        // The enemy reappears at its home row.
        assertEquals(enemy.homeY, enemy.posY);
        Phone.sleep(200);
        boolean drawn = false;
        for (int k = 0; k < al.count; k++) {
            // The enemy counts as shown if its entry index is among the active list's indices.
            drawn |= al.indices[k] == i;
        }
        assertTrue(drawn, "in the active list");
    }

    /** 战斗中用武功(技能第一项): 熟练度增加 */
    @Test
    @Order(3)
    void skillUsedInBattleGainsProgress() {
        ActiveList al = ActiveList.getInstance();
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        byte leader = strongParty(), skill = GameData.skillTable[leader][0];
        int level = World.getCount(leader, skill, 0), progress = World.getCount(leader, skill, 1);
        ChaserSprite.enemyGroup = (byte) pickGroup(false);
        al.release();
        GameCanvas.pauseScreen = false;
        // One held press moves the command from Attack to the next entry, Skills.
        Phone.hold(Phone.DOWN, 1500); // 命令"技能": 按住的键只被读一次
        Phone.pressUntil(Phone.FIRE, () -> al.state == 1, 60000); // 第一个武功, 第一个敌人
        // Either check may pass, because a level-up clears the progress count.
        assertTrue(World.getCount(leader, skill, 1) > progress || World.getCount(leader, skill, 0) > level);
    }

    @Test
    @Order(4)
    void lostBattleEndsOnMainMenu() {
        ActiveList al = ActiveList.getInstance();
        GameCanvas.pauseScreen = true;
        Phone.sleep(200);
        for (byte r : World.party) { // 1级, 一击即倒
            World.levels[r] = 1;
            BattleScene.resetStats(r);
            // With 1 HP, any enemy hit knocks a member down.
            World.hp[r] = 1;
        }
        ChaserSprite.enemyGroup = (byte) pickGroup(true);
        al.release();
        GameCanvas.pauseScreen = false;
        Phone.pressUntil(Phone.FIRE, () -> al.state == 7, 60000);
        assertEquals("复活当前所有队员", PurchaseScreen.lines[0], "product 13 offered");
        // Refusing the revive takes the game-over path: main menu and music track 0.
        Phone.press(Phone.RIGHT_SOFT); // 不购买
        Phone.waitFor(() -> Phone.canvas().currentScene instanceof MainMenu, 5000);
        assertEquals(0, MusicPlayer.trackId);
    }
}
