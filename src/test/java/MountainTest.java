/*
 * Moves the hero between stages 24 and 25 and through the mountain stage with simulated input. It
 * covers the exit tiles, the purchase screen with a failed send, three puzzles, the flight over
 * the river and the gate guard. Tests depend on order: the first leaves the hero in stage 25 for
 * the others, and the last ends on the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 场景出口(24⇄25), 落霞山(第25场景): 增值服务页, 三个机关, 剑仙御剑, 守关人(正版开通, 最后: 回到主菜单) */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MountainTest {
    private static final ActiveList AL = ActiveList.getInstance();
    private static final PuzzleScreen PUZZLE = PuzzleScreen.getInstance();

    @BeforeAll
    static void start() {
        Phone.boot();
        Phone.newGame();
    }

    /** 按住方向键走进出口格: 过场(状态-1)后载入目标场景, 主角站在入口 */
    private static void walkOut(int x, int y, int facing, int key, int stage) {
        // Holds the key until the transition state -1 begins, releases it, then waits for the
        // target stage to load and the map state to return.
        Phone.at(x, y, facing);
        Phone.canvas().keyPressed(key);
        Phone.waitFor(() -> AL.state == -1, 10000);
        Phone.canvas().keyReleased(key);
        Phone.waitFor(() -> GameData.loadedStage == stage && AL.state == 1, 20000);
    }

    @Test
    @Order(1)
    void exitsLinkTheTwoStages() {
        // 出口左边撞墙: 向旁边试探的位置压到出口格, 但人没走到, 不换场景, 只往出口滑
        Phone.at(128, 22, 1);
        Phone.press(Phone.UP);
        Phone.sleep(300);
        // The hero slid right past x 128 but stayed in stage 24 on the map.
        assertTrue(AL.state == 1 && GameData.loadedStage == 24 && Phone.hero().posX > 128);
        walkOut(160, 40, 1, Phone.UP, 25);
        // Entering stage 25 from the north exit places the hero at (160, 336); returning places it
        // at (160, 48).
        assertEquals(160, Phone.hero().posX);
        assertEquals(336, Phone.hero().posY);
        walkOut(160, 360, 0, Phone.DOWN, 24);
        assertEquals(160, Phone.hero().posX);
        assertEquals(48, Phone.hero().posY);
        walkOut(160, 40, 1, Phone.UP, 25);
    }

    /** 地图上右软键: 增值服务(状态7); 选购买 → 短信发不出(发送失败页), 计数与金钱不变, 返回地图 */
    @Test
    @Order(2)
    void purchaseScreenAnswersUnpaid() {
        // Copies the counters so that a failed purchase can be shown to change nothing.
        byte[] counters = PurchaseScreen.itemCounters.clone();
        int gold = World.gold;
        PurchaseScreen ps = PurchaseScreen.getInstance();
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 7);
        assertEquals(0, ps.state, "product list");
        Phone.fireUntil(() -> ps.state == 1);
        assertEquals("获得5000金钱", PurchaseScreen.lines[0]);
        // The left soft key attempts the purchase, and state 4 is the send-failed page.
        Phone.pressUntil(Phone.LEFT_SOFT, () -> ps.state == 4); // 4 = "发送失败" 页
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> ps.state == 0);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
        assertArrayEquals(counters, PurchaseScreen.itemCounters);
        assertEquals(gold, World.gold);
    }

    /** 打开机关(状态8), 返回状态1前不再按键 */
    private static void openPuzzle(int x, int stage) {
        // Puzzles are opened by talking at row 282. PuzzleScreen.stage tells which puzzle opened.
        Phone.talk(x, 282);
        Phone.fireUntil(() -> AL.state == 8);
        assertEquals(stage, PuzzleScreen.stage);
    }

    /** 签筒: 可离开; 抽一支(挑一支有奖的), 奖励与签相符 */
    @Test
    @Order(3)
    void lotteryGivesWhatTheTagSays() {
        openPuzzle(64, 0);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
        openPuzzle(64, 0);
        // Steps through at most all five tags, skipping those of type 4, so a rewarding tag is
        // chosen whenever one exists.
        for (int i = 0; i < 5 && PUZZLE.tagTypes[PUZZLE.selectedTag] == 4; i++) {
            int next = (PUZZLE.selectedTag + 1) % 5;
            Phone.pressUntil(Phone.DOWN, () -> PUZZLE.selectedTag == next);
        }
        int type = PUZZLE.tagTypes[PUZZLE.selectedTag], value = PUZZLE.tagValues[PUZZLE.selectedTag];
        int gold = World.gold, items = Phone.storage(value), equips = Phone.equipment(value);
        Phone.fireUntil(() -> PUZZLE.phase == 1);
        Phone.fireUntil(() -> AL.state == 1);
        // Type 3 adds the listed gold, type 1 one storage item, type 2 one piece of equipment; the
        // other counts must not change.
        assertEquals(gold + (type == 3 ? PUZZLE.rewardAmounts[value] : 0), World.gold);
        assertEquals(items + (type == 1 ? 1 : 0), Phone.storage(value));
        assertEquals(equips + (type == 2 ? 1 : 0), Phone.equipment(value));
    }

    /** 五行阵: 可离开; 按顺序转到并选中五个元素 → [75 1 1] 给银剑(装备18) */
    @Test
    @Order(4)
    void fiveElementsSolvedGivesSilverSword() {
        openPuzzle(112, 1);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
        openPuzzle(112, 1);
        int swords = Phone.equipment(18), items = Phone.storage(18);
        Phone.fireUntil(() -> PUZZLE.phase == 0); // 进入机关
        for (int i = 0; i < 5; i++) {
            int target = PUZZLE.fiveSequence[i], next = i + 1;
            // Rotates until the first cell shows the next element, then confirms until the
            // sequence index advances.
            Phone.pressUntil(Phone.LEFT, () -> PUZZLE.fiveCells[0] == target);
            Phone.fireUntil(() -> PUZZLE.sequenceIndex == next);
        }
        Phone.fireUntil(() -> AL.state == 1);
        assertEquals(swords + 1, Phone.equipment(18));
        // The sword goes to equipment, not to storage.
        assertEquals(items, Phone.storage(18));
    }

    /**
     * Reads a private PuzzleScreen field by reflection; any failure becomes an AssertionError.
     */
    private static Object field(String name) {
        try {
            java.lang.reflect.Field f = PuzzleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(PUZZLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** 光标(私有 gridX/gridY)按键移到(row, col)后按确定 */
    private static void pick(int row, int col, BooleanSupplier done) {
        // Moves up until at or above the row, then down to it exactly. Columns are handled the
        // same way, so the start position does not matter.
        Phone.pressUntil(Phone.UP, () -> (Integer) field("gridY") <= row);
        Phone.pressUntil(Phone.DOWN, () -> (Integer) field("gridY") == row);
        Phone.pressUntil(Phone.LEFT, () -> (Integer) field("gridX") <= col);
        Phone.pressUntil(Phone.RIGHT, () -> (Integer) field("gridX") == col);
        Phone.fireUntil(done);
    }

    /** 石柱阵: 可离开; 六步推成目标 → [75 2 1] 给300金 */
    @Test
    @Order(5)
    void slidingBlocksSolvedGivesGold() {
        openPuzzle(208, 2);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> AL.state == 1);
        openPuzzle(208, 2);
        int gold = World.gold;
        Phone.fireUntil(() -> PUZZLE.phase == 0);
        // Each move is {fromRow, fromCol, toRow, toCol}.
        int[][] moves = {{1, 0, 2, 0}, {1, 1, 1, 0}, {0, 1, 1, 1}, {0, 0, 0, 1}, {1, 0, 0, 0}, {2, 0, 1, 0}};
        for (int[] m : moves) {
            byte[][] board = (byte[][]) field("gridBoard");
            // The piece is noted before the move so its arrival at the destination can be checked.
            byte piece = board[m[0]][m[1]];
            // The first pick selects a piece (pickState 1); the second confirms once the piece has
            // reached the target cell.
            pick(m[0], m[1], () -> (Byte) field("pickState") == 1);
            pick(m[2], m[3], () -> ((byte[][]) field("gridBoard"))[m[2]][m[3]] == piece);
        }
        Phone.fireUntil(() -> AL.state == 1);
        assertEquals(gold + 300, World.gold);
    }

    /** 剑仙: 指令84起飞, 越过河流, 指令84降落在脚本指定的(256,160) */
    @Test
    @Order(6)
    void swordSageFliesThePartyOverTheRiver() {
        Phone.talk(256, 282);
        boolean[] flew = {false};
        // flew[0] latches once flying is seen, so the wait ends only after take-off, then landing
        // and a return to map state.
        Phone.fireUntil(() -> (flew[0] |= World.flying) && AL.state == 1 && !World.flying);
        assertEquals(256, Phone.hero().posX);
        assertEquals(160, Phone.hero().posY);
    }

    /** 守关人(指令91): 未付费时给出正版开通, 购买发送失败, 不买回到主菜单; 主角始终过不了墙缝 */
    @Test
    @Order(7)
    void licenceGateStaysClosed() {
        byte[] counters = PurchaseScreen.itemCounters.clone();
        byte[] flags = GameData.unlockFlags.clone();
        Phone.at(152, 70, 1);
        // Holding Up against the wall gap must leave the hero below y 60.
        Phone.hold(Phone.UP, 800);
        assertTrue(Phone.hero().posY > 60, "the guard blocks the gap");
        Phone.talk(152, 70);
        Phone.fireUntil(() -> AL.state == 7);
        assertEquals("开通正版游戏", PurchaseScreen.lines[0]);
        PurchaseScreen ps = PurchaseScreen.getInstance();
        Phone.pressUntil(Phone.LEFT_SOFT, () -> ps.state == 4); // 发送失败
        // Refusing returns to the main menu; counters and unlock flags must be unchanged.
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> Phone.canvas().currentScene instanceof MainMenu);
        assertTrue(Phone.hero().posY > 60, "never behind the wall");
        assertArrayEquals(counters, PurchaseScreen.itemCounters);
        assertArrayEquals(flags, GameData.unlockFlags);
    }
}
