/*
 * Singleton full-screen canvas that owns the game's main loop, scene switching, key input and the
 * pause screen. run loads the purchase config, then gameLoop repeats update, repaint and
 * serviceRepaints at a 25 frames-per-second target until stopGame clears running, after which the
 * MIDlet is destroyed. Scenes are swapped by setting nextScene; update exits the old scene and
 * starts the new one before that scene's first update. Key events from the UI thread set bits in
 * the static keyState, which scenes read with isKeyHeld or consumeKey, while hideNotify,
 * showNotify and pauseRequested drive the pause screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Target frame rate; 1000 / FPS gives the 40 ms frame budget used by gameLoop.
     */
    private static final byte FPS = 25;
    /**
     * Milliseconds of accumulated frame time after which gameLoop forces System.gc.
     */
    private static final short MEM_PAUSE = 7000;
    private boolean running = true;
    /** 垃圾回收定时器 */
    private long gcTimer;
    /** 程序所在设备是否暂停 */
    private boolean paused = false;
    /** 切换屏的暂停界面 */
    public static boolean pauseScreen = false;
    /** 是否需要切换暂停界面 */
    public static boolean pauseRequested = false;

    public Scene currentScene;
    public Scene nextScene;
    /** 跳过线程休眠 */
    public boolean skipSleep = false;
    /** 按键状态 */
    public static int keyState;
    /** 帧计数 */
    public static byte frameIndex;

    /** 是否显示过渡特效 */
    public boolean wipeActive = false;
    /** 过渡特效参数 */
    public int[] wipeParams = new int[5];

    private static GameCanvas _instance = null;

    //闪屏图片
    public static Image splashImage;

    private GameCanvas() {
        // 满足条件时停止游戏
        if (PurchaseScreen.isSmsSupported()) {
            stopGame();
        }

        setFullScreenMode(true);
        //初始化数据
        initialize();
    }

    public static GameCanvas getInstance() {
        if (_instance == null) {
            _instance = new GameCanvas();
        }
        return _instance;
    }

    /**
     * GameData is initialized before the splash scene starts, and the script string tables load
     * only when scriptStrings is still null, so they are loaded once.
     */
    private void initialize() {
        // 初始化游戏数据
        GameData.getInstance().init();
        // 首先初始化启动画面
        setScene(SplashScreen.getInstance());
        // 确保脚本文字已被加载
        if (ScriptRunner.scriptStrings == null) {
            ScriptRunner.getInstance();
            ScriptRunner.loadStringTables();
        }
        // 加载场景图片
        BattleScene.getInstance().loadLoadingImages();
        // 加载全局数据
        GameData.loadGlobal();
        // 确保GameScreen加载所有图片
        GameScreen.loadImages();

        splashImage = PngUtil.loadPng("/u/lp");
    }

    public final void hideNotify() {
        // The loop stops updating while paused, held keys are cleared so none stay stuck on
        // return, and the pause screen is armed for when the canvas is shown again.
        paused = true;
        // 暂停播放音乐
        MusicPlayer.requestStop();
        // 设置暂停界面
        keyState = 0;
        pauseScreen = true;
    }

    public final void showNotify() {
        paused = false; // 取消暂停游戏
        keyState = 0; // 强制按键状态为RELEASED
        // 停止音乐
        MusicPlayer.requestStop();
        // pauseScreen is cleared here only after stopGame has set pauseRequested; otherwise the
        // pause screen stays up until a key is pressed.
        if (pauseRequested) {
            pauseScreen = false;
        }
    }

    public final void launchUrl(String url) {
        try {
            // 若用戶确实链接网址,则停止游戏主循环线程
            if (Midlet.instance.platformRequest(url)) {
                stopGame();
            }
            // 否则继续游戏
            else {
                hideNotify();
            }
        }
        // 可忽略所有异常
        catch (Exception exception) {
        }
    }

    public final void stopGame() {
        pauseRequested = true;
        MusicPlayer.requestStop();
        // 退出程序
        running = false;
    }

    public final void run() {
        // 加载后台购买状态
        PurchaseScreen.loadConfig();
        // 游戏核心循环
        gameLoop();
        // 销毁程序
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    public final void gameLoop() {
        // 主循环
        while (running) {
            if (paused) {
                continue;
            }
            long tm = System.currentTimeMillis(); // 记录开始时间
            // 更新音乐播放
            MusicPlayer.applyPlayback();
            // 执行当前场景
            update();
            // 重绘屏幕
            repaint();
            // 等待屏幕重绘完毕
            serviceRepaints();
            // 若背景音乐状态被改变，则播放音乐并重置状态
            if (MusicPlayer.trackChanged) {
                MusicPlayer.requestPlayback();
                MusicPlayer.trackChanged = false;
            }
            // 补齐当前帧时间
            tm = System.currentTimeMillis() - tm; // 计算逻辑的实际耗时(毫秒)
            // The gc timer grows by the real frame time when a frame overran 40 ms, and by the
            // nominal 40 ms otherwise; e.g. 175 normal frames reach 7000 and the 176th pushes it
            // over, so gc runs.
            gcTimer += tm > 40 ? tm : 1000 / FPS;
            // 当游戏累计7秒时，执行一次垃圾回收
            if (gcTimer > MEM_PAUSE) {
                System.gc();
                gcTimer = 0;
            }
            // 确保休眠的毫秒数不为负数
            if (!skipSleep && tm < 40) {
                try {
                    Thread.sleep(1000 / FPS - tm);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private void update() {
        // 若暂停界面未被启用,则执行当前场景对应逻辑
        if (!pauseScreen) {
            // 设置当前帧
            frameIndex = ++frameIndex > Byte.MAX_VALUE / 4
                    ? 0 : frameIndex; // Byte.MAX_VALUE=127, 帧上限=31
            // 切换场景状态
            if (nextScene != null) {
                // 释放当前场景
                if (currentScene != null) {
                    // The old scene's exit runs before the new scene's start, so the two never
                    // hold their resources at once.
                    currentScene.exit();
                    currentScene = null;
                }

                currentScene = nextScene;
                nextScene = null;
                // 初始化当前显示场景
                currentScene.start();
                nextScene = null;
            }
            // 执行当前场景
            currentScene.update();
        }
        // 显示暂停界面并等待用户继续游戏
        else if (keyState != 0) {
            // While paused, any key resumes: the key is swallowed, both pause flags clear, the
            // active list and game screen are marked for redraw, and music restarts.
            keyState = 0;
            pauseScreen = false;
            pauseRequested = false;
            ActiveList.getInstance().dirty = true;
            GameScreen.getInstance().needsRedraw = true;
            MusicPlayer.requestPlayback();
        }
    }

    private void render(Graphics g) {
        if (!pauseScreen) {
            // 渲染当前场景
            currentScene.render(g);
            // 若启用过渡特效，则播放过渡特效
            if (wipeActive) {
                drawWipe(g);
            }
        } else {
            drawPauseScreen(g);
        }
    }

    private static void drawPauseScreen(Graphics g) {
        // 填充黑色背景
        DrawUtil.fillSolidRect(g, 0, 0, 0, 240, 320);
        //画弹窗背景
        g.setColor(0x8A6B49);
        g.fillRect(92, 135, 58, 30);
        GameScreen.getInstance();
        GameScreen.drawPanel(g, 0x8A6B49, 92, 135, 58, 30);
        g.setColor(0xFFFFFF);
        // 显示暂停文字
        g.drawString("\u6682\u505c", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void startWipe(int direction) {
        // Cells are 30 pixels, so 319 / 30 + 1 = 11 rows cover the 320-pixel height and the 8
        // columns drawn in drawWipe cover 240 pixels; the pattern is picked at random from 0 to 7.
        wipeParams[0] = 30;
        wipeParams[1] = 319 / wipeParams[0] + 1;
        wipeParams[2] = direction; // 过渡特效的方式
        wipeParams[3] = PngUtil.randomInRange(0, 7);
        wipeParams[4] = 0;
        wipeActive = true;
    }

    private void drawWipe(Graphics g) {
        // 设置填充颜色
        g.setColor(0);
        // 局部变量
        int i = 0, j = 0, size = 0;
        // Each cell gets a black square whose size is a pattern-based delay minus progress, times
        // the direction, added to a base of 30 (direction 1) or 0 (direction -1), clamped to 0 to
        // 30 and centred in the cell. Direction 1 therefore shrinks full cells away and direction
        // -1 grows them; e.g. pattern 0 with direction -1 gives size progress − j, so row 0 fills
        // first and lower rows follow.
        for (i = 0; i < 8; ++i) {
            for (j = 0; j < wipeParams[1]; ++j) {
                switch (wipeParams[2]) {
                    case -1:
                        size = 0;
                        break;
                    case 1:
                        size = wipeParams[0];
                }
                size += switch (wipeParams[3]) {
                    case 4 -> (i + j >> 1) - wipeParams[4];
                    case 6 -> (i + wipeParams[1] - j >> 1) - wipeParams[4];
                    case 5 -> (8 - i + j >> 1) - wipeParams[4];
                    case 7 -> (8 - i + wipeParams[1] - j >> 1) - wipeParams[4];
                    case 0 -> j - wipeParams[4];
                    case 1 -> wipeParams[1] - j - wipeParams[4];
                    case 2 -> i - wipeParams[4];
                    case 3 -> 8 - i - wipeParams[4];
                    default -> 0;
                } * wipeParams[2];
                size = size < 0 ? 0 : size > wipeParams[0] ? wipeParams[0] : size;
                g.fillRect(wipeParams[0] * i + (wipeParams[0] - size >> 1), wipeParams[0] * j + (wipeParams[0] - size >> 1), size, size);
            }
        }
        // Progress rises by 2 per frame, and the wipe ends once it passes 40, after 21 frames.
        wipeParams[4] += 2;
        if (wipeParams[4] > 40) {
            wipeActive = false;
        }
    }

    private int mapKey(int keyCode) {
        // Digit keys 48 to 57, the soft keys -6 and -7 in either sign, '#' (35), '*' (42) and -11
        // pass through unchanged; any other code becomes its game action.
        if ((keyCode >= 48 && keyCode <= 57
                || Math.abs(keyCode) == Math.abs(-6)
                || Math.abs(keyCode) == Math.abs(-7)
                || keyCode == 35 || keyCode == 42 || keyCode == -11)) {
            return keyCode;
        }
        return getGameAction(keyCode);
    }

    private void setScene(Scene scene) {
        currentScene = scene;
        currentScene.start();
    }

    public final void collectGarbage() {
        // 执行垃圾回收并重置计时器
        System.gc();
        gcTimer = 0;
    }

    /**
     * Maps a key code or game action to one keyState bit; a game action and its digit key share a
     * bit, e.g. UP (1) and '2' (50) both give 8. The absolute-value checks catch positive soft-key
     * codes not matched above, and any other code gives 0 and so changes nothing.
     */
    private static int keyToBit(int key) {
        switch (key) {
            case -11 -> {
                return 1024;
            }
            case -7 -> {
                return 256;
            }
            case -6 -> {
                return 128;
            }
            case 1, 50 -> {
                return 8;
            }
            case 2, 52 -> {
                return 2;
            }
            case 5, 54 -> {
                return 1;
            }
            case 6, 56 -> {
                return 4;
            }
            case 8, 53 -> {
                return 16;
            }
            case 48 -> {
                return 32;
            }
            case 57 -> {
                return 64;
            }
        }
        if (Math.abs(key) == Math.abs(-6)) {
            return 128;
        }
        if (Math.abs(key) == Math.abs(-7)) {
            return 256;
        }
        return 0;
    }

    public final void keyPressed(int keyCode) {
        keyCode = mapKey(keyCode);
        // Key events arrive on the UI thread while gameLoop reads keyState, so the update locks
        // GameCanvas.class, the same lock the static synchronized consumeKey uses.
        synchronized (GameCanvas.class) {
            keyState |= keyToBit(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        synchronized (GameCanvas.class) {
            keyState &= ~keyToBit(keyCode);
        }
    }

    /**
     * True if any bit of mask is down; it neither locks nor clears keyState.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the matched bits, so a press is reported once until keyPressed sets the bit again.
     */
    public static synchronized boolean consumeKey(int mask) {
        if (isKeyHeld(mask)) {
            keyState &= ~mask;
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        // 设置默认字体
        g.setFont(Fonts.font);
        // 渲染场景
        render(g);
    }
}
