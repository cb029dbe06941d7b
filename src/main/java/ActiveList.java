/*
 * The in-game scene, a singleton that owns the camera, a list of on-screen sprite indices and a
 * byte sub-state that both update and render switch on. start resets the overlay flags and sets
 * state 0, so the next update calls loadStage. loadStage reads the stage's map, sprites and
 * scripts, places the hero, centres the camera, rebuilds the list and enters state 6 so the
 * scripts run. In state 1 the sprites and World move, the camera follows the current unit and
 * collect rebuilds the list every frame. Menu, battle, shop, purchase and puzzle states hand both
 * update and render to their own screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏内场景: 摄像机 + 屏幕内精灵列表(活动列表) + 子状态机
 */
public final class ActiveList implements Scene {
    /** 摄像机(视野左上角,地图像素) */
    public static int cameraX, cameraY;

    /** 子状态: -1 过渡, 0 载入场景, 1 地图行走, 2 菜单, 3 战斗, 5 商店, 6 脚本, 7 增值服务, 8 机关 */
    public byte state;
    /** 增值服务界面返回的状态 */
    private byte prevState;

    /** 活动列表: 屏幕内的 GameData.entries 下标 */
    public int count;
    /**
     * Only the first count entries are valid; collect reuses this array while it is large enough
     * and replaces it with one sized to GameData.entries when it is not.
     */
    public short[] indices = new short[0];
    /** 为false时本帧停止处理精灵 */
    public boolean active;

    /** 对话框打开中 */
    public boolean dialogShown;
    public boolean textActive;
    /** 表情气泡显示中 */
    public boolean shown;
    /** 重绘请求 */
    public boolean dirty;
    public boolean inputReady;
    public boolean scrolling;
    /** 顶部标题 */
    public int titleTimer;
    public boolean titleShown;

    public static boolean inputLocked;
    public static boolean confirming;
    /** 查看任务 */
    public static boolean opening;
    /** 脚本标题文字 */
    public static boolean titleVisible;
    public static String titleText;
    public static int titleX, titleY;
    public static byte titleStyle;
    /** 插图 */
    public static boolean showInsert;
    public static boolean insertPending;
    public static Image insertImage;
    public static int timer;
    public static byte insertId;
    public static byte pageBase, pageOffset;

    private static ActiveList _instance;

    private ActiveList() {
    }

    public static ActiveList getInstance() {
        if (_instance == null) {
            _instance = new ActiveList();
        }
        return _instance;
    }

    /**
     * prevState changes only on a real change, so setting the current state again keeps the
     * earlier value that state 7 returns to.
     */
    public final void setState(int s) {
        if (s != state) {
            prevState = state;
        }
        state = (byte) s;
        dirty = true;
    }

    public final void reset() {
        dirty = true;
    }

    public final void startScroll() {
        scrolling = true;
    }

    public final void stopScroll() {
        scrolling = false;
    }

    /** 追击的敌人碰到主角: 地图战斗,保持当前音乐 */
    public final void release() {
        BattleScene.getInstance().setupBattle(ChaserSprite.enemyGroup, MusicPlayer.trackId, 0, 0);
        // In state 3 the next update goes to BattleScene; the state check after updateSprites in
        // case 1 then skips the camera follow.
        setState(3);
    }

    /** 摄像机以(x, y)为中心,不超出地图 */
    public static void focusOn(int x, int y) {
        TileMap m = TileMap.getInstance();
        // Example on a 320x384 map: a hero at (160,336) gives cameraY 176, clamped to 384-320 =
        // 64, and cameraX 40, within 0..80. On a map smaller than the 240x320 view the upper limit
        // is negative and ignored, so only the clamp to 0 applies.
        cameraX = x - 120;
        cameraY = y - 160;
        cameraX = cameraX < 0 ? 0 : cameraX > m.mapPixelWidth - 240 && m.mapPixelWidth - 240 >= 0 ? m.mapPixelWidth - 240 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY > m.mapPixelHeight - 320 && m.mapPixelHeight - 320 >= 0 ? m.mapPixelHeight - 320 : cameraY;
    }

    public final void start() {
        // 全局数据表(已载入则跳过)
        GameData.getInstance().loadTables();
        // 异常状态不存档: 新游戏/读档时清除, 生命为0的队员仍算死亡
        byte[][] status = BattleScene.getInstance().partyStatus = new byte[6][5];
        for (int i = 0; i < World.party.length; i++) {
            status[World.party[i]][0] = (byte) (World.hp[World.party[i]] <= 0 ? -1 : 0);
        }
        // Clearing every overlay keeps panels and inserts from a previous session off screen;
        // state 0 also makes render draw plain black until the stage is loaded.
        cameraX = cameraY = 0;
        dialogShown = textActive = shown = titleShown = scrolling = false;
        showInsert = insertPending = titleVisible = opening = confirming = false;
        insertImage = null;
        count = 0;
        setState(0);
    }

    public final void exit() {
        // 释放场景精灵和脚本
        GameData.getInstance().releaseStage();
        insertImage = null;
        count = 0;
    }

    public final void update() {
        switch (state) {
            case 0:
                loadStage();
                break;
            case 1:
                // While an insert is pending, sprites and the World are frozen, but the script
                // still runs and the list is still rebuilt.
                if (!insertPending) {
                    updateSprites(true); // 可能 release() -> 3
                    World.getInstance().update();
                    // release() may have switched to battle during updateSprites; refocusing then
                    // would move the camera under the battle.
                    if (state == 1) {
                        focusOn(World.units[World.currentUnit].posX, World.units[World.currentUnit].posY);
                    }
                }
                ScriptRunner.getInstance().run(); // 停止时无作用; 结局插图(95)需要
                collect();
                break;
            case -1:
            case 6:
                updateSprites(false);
                ScriptRunner.getInstance().run();
                if (state == 6 && dialogShown) {
                    DialogPanel.getInstance().handleFire(); // 在run之后(存档)
                }
                collect();
                break;
            case 2:
                GameScreen.getInstance().update();
                break;
            case 3:
                BattleScene.getInstance().update();
                break;
            case 5:
                GameScreen.getInstance().updateShop();
                break;
            case 7:
                // A false return means the purchase screen has closed, so control goes back to the
                // state that opened it.
                if (!PurchaseScreen.getInstance().handleInput()) {
                    setState(prevState);
                }
                break;
            case 8:
                PuzzleScreen.getInstance().update();
                break;
        }
    }

    /** 载入场景 GameData.currentStage */
    private void loadStage() {
        GameData data = GameData.getInstance();
        int id = data.currentStage;
        // The old stage is released before the new one is loaded, so entries never mixes sprites
        // of two stages.
        data.releaseStage();
        data.setLoadedStage(id);
        data.loadStageData(id); // /w 地图和精灵
        GameData.loadStageScripts(id); // 脚本
        PlayerSprite hero = World.units[World.currentUnit];
        // (0,0) means no entry point was set, so the hero keeps its current position; an entry at
        // exactly (0,0) cannot be requested.
        if (data.entryX != 0 || data.entryY != 0) { // 入口坐标和方向,用后清零
            hero.setPosition(data.entryX, data.entryY);
            hero.selectPose(4, data.entryFacing);
            data.entryX = data.entryY = data.entryFacing = 0;
        }
        World.getInstance().initFollowers();
        if (World.flying) {
            World.startFlying(); // 御剑飞行中
        }
        TileMap.getInstance().dirty = true;
        focusOn(hero.posX, hero.posY);
        collect();
        // The state is set to 6 before the entry script is looked up, so any change seekRestEntry
        // makes is not overwritten.
        setState(6);
        ScriptRunner.getInstance().seekRestEntry(); // 无入口脚本 -> 1
    }

    /** 重建活动列表 */
    private void collect() {
        Sprite[] e = GameData.getInstance().entries;
        if (e == null) {
            count = 0;
            return;
        }
        short[] list = indices.length < e.length ? new short[e.length] : indices;
        int n = 0;
        for (int i = 0; i < e.length; i++) {
            // Null slots and sprites that are off screen are left out, so updates and drawing
            // touch only visible sprites.
            if (e[i] != null && e[i].isOnScreen()) {
                list[n++] = (short) i;
            }
        }
        indices = list;
        count = n;
    }

    /** walking: 行走状态下运行AI(队伍除外); 否则只播放动画 */
    private void updateSprites(boolean walking) {
        Sprite[] e = GameData.getInstance().entries;
        active = true;
        for (int i = 0; i < count && active; i++) {
            Sprite s = e[indices[i]];
            if (walking) {
                // Entries of kind 16 are moved by World, not here, but still get onHit below.
                if (s.kind == 16) {
                    continue; // 队伍由World处理
                }
                s.update();
            }
            // onHit runs in both walking and script states, while update runs only while walking.
            s.onHit();
        }
    }

    public final void render(Graphics g) {
        switch (state) {
            case 0:
                // Returning here skips every overlay and leaves dirty set while loading.
                DrawUtil.fillSolidRect(g, 0, 0, 0, 240, 320);
                return;
            case 3:
                BattleScene.getInstance().render(g);
                break;
            default:
                drawMap(g);
                switch (state) {
                    case 2:
                        GameScreen.getInstance().needsRedraw = true;
                        GameScreen.getInstance().render(g);
                        break;
                    case 5:
                        GameScreen.getInstance().renderShop(g);
                        break;
                    case 7:
                        PurchaseScreen.getInstance().draw(g);
                        break;
                    case 8:
                        PuzzleScreen.getInstance().render(g);
                        break;
                }
        }
        if (titleVisible && titleText != null) {
            DrawUtil.drawText(g, titleText, titleX, titleY, 17, 0xFFFFFF);
        }
        if (titleShown) {
            DialogPanel.getInstance().drawTitle(g);
        }
        if (opening) {
            GameScreen.getInstance().drawDescription(g);
        }
        if ((showInsert || insertPending) && insertImage != null) {
            DrawUtil.drawImageRegion(g, insertImage, 0, 120, 160, 3);
        }
        if (DialogPanel.active) {
            DialogPanel.getInstance().drawWithOptions(g);
        } else if (dialogShown) {
            DialogPanel.getInstance().render(g);
        }
        dirty = false;
    }

    private void drawMap(Graphics g) {
        TileMap m = TileMap.getInstance();
        m.scrollTo(cameraX, cameraY);
        m.drawView(g, 0, 0);
        Sprite[] e = GameData.getInstance().entries;
        short[] list = indices;
        // Taking the minimum keeps the loop inside the list even if count exceeds its length.
        int n = Math.min(count, list.length);
        for (int i = 0; i < n; i++) {
            Sprite s = e[list[i]];
            if (s != null && !s.hidden) {
                s.draw(g);
            }
        }
        // Drawing order matters: the flying sword goes over map sprites, then the transition, then
        // the emotion bubble on top.
        if (World.flying && GameData.bgSprite != null) {
            GameData.bgSprite.draw(g); // 御剑
        }
        if (World.inTransition) {
            World.getInstance().render(g);
        }
        if (shown) {
            GameData.faceSprite.draw(g);
        }
    }
}
