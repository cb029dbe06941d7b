/*
 * Title menu scene, kept as one shared instance. start loads its images and picks the default
 * entry. update reads keys once per tick and moves between sub-screens through setState. render
 * paints whatever the current state byte selects over the splash background. The state byte
 * doubles as the menu entry number, because confirming an entry calls setState with its menuOrder
 * value. Some images live on the SplashScreen singleton and load only when null, so exit clears
 * them to force a reload on the next start, and text pages are runs of lines ending at a " "
 * entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Scene {

    /**
     * Nine frames loaded from /u/mes0 to /u/mes8; render indexes them with menuOrder values, which
     * stay within 0..7.
     */
    public Image[] logoFrames;
    /**
     * Current sub-screen: 0 is the entry list, 1 the save slots, 3 and 5 paged text, 4 volume and
     * 7 exit confirmation; 2, 6 and 8 fall back to 0 on their next update.
     */
    public byte state;

    private static MainMenu instance;

    private Image titleImage;
    private Image arrowImage;
    /**
     * Flips between 1 and -1 in render, nudging the two arrows one step in opposite directions.
     */
    public int bobDirection = 1;
    /**
     * Position in menuOrder, not a state number; update wraps it at both ends.
     */
    private byte selectedIndex;

    /**
     * Maps list position to state number; value 0 starts a new game instead of changing state, and
     * 6 does not appear, so this list never selects it.
     */
    public static byte[] menuOrder = {0, 1, 2, 3, 4, 5, 7};

    /**
     * Save slot cursor, kept in 0..2 and reset to 0 after a slot is loaded.
     */
    private byte slotIndex;

    public static final String[] introText = {
        "游戏简介：",
        "乱世烽烟，再现江湖。",
        "没落的王侯之子，",
        "神奇的玄冥神珠",
        "雄霸江湖的乱世枭雄。",
        "以及翩翩佳丽的出现，",
        "将为我们演绎",
        "怎样传奇故事。",
        " ",
        "操作说明",
        "方向键上(2键)：向上",
        "方向键左(4键)：向左",
        "方向键右(6键)：向右",
        "方向键下(8键)：向下",
        "中心键(5键)：",
        "确定、对话、开锁",
        "9键：御剑飞行",
        " ",
        "左软键：菜单",
        "右软键：增值服务",
        "0键：查看任务",
        " "
    };

    public final String[] aboutText = {
        "<游戏名称>",
        "江湖风云录之御剑问情",
        "版本：1.00",
        "<游戏开发商>",
        "示例开发商",
        "演示工作室",
        "<客服电话>",
        "000-00000000-000",
        " ",
        "<客服邮箱>",
        "support@studio.example",
        " "
    };

    /**
     * Exclusive end index of the visible page; it is a blank entry, or 0 when findNextBlank finds
     * none.
     */
    public byte pageEnd;
    /**
     * After a forward step this is one past the previous page's start; backward steps rewrite it
     * by subtraction, so it can go negative (see scrollPage).
     */
    public byte scrollOffset;
    public byte pageStart;
    public byte pageNumber = 1;

    private MainMenu() {
    }

    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Each of these images is loaded only when null, so after this call the next start reloads all
     * of them, including the SplashScreen arrays.
     */
    public final void exit() {
        SplashScreen.getInstance().sprites = null;
        SplashScreen.getInstance().pageImages = null;
        logoFrames = null;
        arrowImage = null;
        titleImage = null;
    }

    /**
     * Loads only once; later calls keep the existing frames until exit clears them.
     */
    public final void loadFrames() {
        if (logoFrames == null) {
            logoFrames = new Image[9];
            for (int i = 0; i < logoFrames.length; i++) {
                logoFrames[i] = PngUtil.loadPng("/u/mes" + i);
            }
        }
    }

    public final void start() {
        if (logoFrames == null) {
            loadFrames();
        }
        if (SplashScreen.getInstance().pageImages == null) {
            SplashScreen.getInstance().pageImages = new Image[4];
            for (int i = 0; i < SplashScreen.getInstance().pageImages.length; i++) {
                SplashScreen.getInstance().pageImages[i] = PngUtil.loadPng("/u/me" + i);
            }
        }
        // Sprites are created only when missing, and the first one is set to frame 5 right after
        // creation.
        if (SplashScreen.getInstance().sprites == null) {
            SplashScreen.getInstance().sprites = new Sprite[4];
            for (int i = 0; i < SplashScreen.getInstance().sprites.length; i++) {
                SplashScreen.getInstance().sprites[i] = LoadedSprite.load("/u/mea" + i);
            }
            SplashScreen.getInstance().updateSprites();
            SplashScreen.getInstance().sprites[0].frameIndex = 5;
        }
        titleImage = PngUtil.loadPng("/u/meh");
        arrowImage = PngUtil.loadPng("/u/mear");
        // The slot test below reads GameData.slotData right after this load. If entry 1 of every
        // slot is zero, the cursor starts on the new-game entry; otherwise it starts on position
        // 1.
        GameData.getInstance().loadSlot("mn2_llv");
        if (GameData.slotData[0][1] == 0 && GameData.slotData[1][1] == 0 && GameData.slotData[2][1] == 0) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }
        // setState(0) also resets the paging fields.
        setState(0);
        GameData.getInstance();
        GameData.loadDigitImages();
    }

    public final void render(Graphics g) {
        // The splash background is painted first, so each state draws over it.
        SplashScreen.getInstance().paintStill(g);
        DrawUtil.drawImageRegion(g, titleImage, 0, 34, 315, 33);
        switch (state) {
            case 0:
                DrawUtil.drawImageRegion(g, logoFrames[menuOrder[selectedIndex]], 0, 32, 318, 33);
                // update cycles frame through 0..31. At 0, 5, 10 and so on the direction flips, so
                // the arrow offsets 5 - bobDirection and 50 + bobDirection alternate between 4/51
                // and 6/49.
                if (SplashScreen.getInstance().frame % 5 == 0) {
                    bobDirection *= -1;
                }
                // Both arrows share the argument 320 - height/2 - 15 taken from the selected
                // frame, e.g. 320 - 20 - 15 = 285 for a 40-pixel frame.
                DrawUtil.drawImageRegion(g, arrowImage, 0, 5 - bobDirection, 320 - (logoFrames[menuOrder[selectedIndex]].getHeight() / 2) - 15, 0);
                DrawUtil.drawImageRegion(g, arrowImage, 2, 50 + bobDirection, 320 - (logoFrames[menuOrder[selectedIndex]].getHeight() / 2) - 15, 0);
                break;
            case 1:
                GameScreen.getInstance().drawHeaderFrame(g, 0);
                GameScreen.getInstance().drawSaveSlots(g, slotIndex);
                break;
            case 2:
                break;
            case 3:
                GameScreen.getInstance().drawHeaderFrame(g, 1);
                drawPage(introText, g, 20);
                break;
            case 4:
                GameScreen.getInstance().drawHeaderFrame(g, 1);
                GameScreen.getInstance().drawVolume(g);
                break;
            case 5:
                GameScreen.getInstance().drawHeaderFrame(g, 1);
                drawPage(aboutText, g, 20);
                break;
            case 6:
                break;
            case 7:
                // The exit prompt covers the full 240x320 area before its text and yes/no marks
                // are drawn.
                DrawUtil.fillSolidRect(g, 0, 0, 0, 240, 320);
                DrawUtil.drawText(g, "是否退出游戏", 120, 160, 33, 0xFFFFFF);
                DrawUtil.drawYesNo(g, 6, 6);
                break;
        }
    }

    public final void update() {
        // A redraw is requested on every tick, whatever the state.
        GameScreen.getInstance().needsRedraw = true;
        switch (state) {
            case 0:
                // Shared splash counter cycling 0..31; render uses it for the arrow bob.
                SplashScreen.getInstance().frame = ++SplashScreen.getInstance().frame > 31 ? 0 : SplashScreen.getInstance().frame;
                if (GameCanvas.consumeKey(2)) {
                    // Pre-decrement on a byte: from 0 it becomes -1 and wraps to the last
                    // position, 6.
                    selectedIndex = --selectedIndex < 0 ? (byte) (menuOrder.length - 1) : selectedIndex;
                } else if (GameCanvas.consumeKey(1)) {
                    selectedIndex = ++selectedIndex > menuOrder.length - 1 ? (byte) 0 : selectedIndex;
                } else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                    // Entry 0 starts a new game, so world and game data are reset before the scene
                    // switch.
                    if (menuOrder[selectedIndex] == 0) {
                        World.getInstance().reset();
                        GameData.getInstance().init();
                        GameCanvas.getInstance().nextScene = ActiveList.getInstance();
                    } else {
                        setState(menuOrder[selectedIndex]);
                    }
                }
                break;
            case 1:
                // Key mask 1280 returns to the list; it is checked first, so it takes priority
                // over the movement keys in the same tick.
                if (GameCanvas.consumeKey(1280)) {
                    setState(0);
                } else if (GameCanvas.consumeKey(8)) {
                    slotIndex = --slotIndex < 0 ? 2 : slotIndex;
                } else if (GameCanvas.consumeKey(4)) {
                    slotIndex = ++slotIndex > 2 ? 0 : slotIndex;
                } else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
                    // Confirming a slot whose entry 1 is zero does nothing; start uses the same
                    // test.
                    if (GameData.slotData[slotIndex][1] == 0) {
                        break;
                    }
                    String slotName = "";
                    // Slots 0..2 map to record names mn2_l1..mn2_l3. The wraparound above keeps
                    // slotIndex in range, so slotName is never left empty here.
                    switch (slotIndex) {
                        case 0:
                            slotName = "mn2_l1";
                            break;
                        case 1:
                            slotName = "mn2_l2";
                            break;
                        case 2:
                            slotName = "mn2_l3";
                            break;
                    }
                    GameData.getInstance().loadSlot(slotName);
                    slotIndex = 0;
                    GameCanvas.getInstance().nextScene = ActiveList.getInstance();
                    ActiveList.getInstance().setState(0);
                }
                break;
            case 2:
                // The state returns to the list first; the PurchaseScreen code is opened only when
                // it is non-null and non-empty.
                setState(0);
                if (PurchaseScreen.serverCode != null && !PurchaseScreen.serverCode.equals("")) {
                    GameCanvas.getInstance().launchUrl(PurchaseScreen.serverCode);
                }
                break;
            case 3:
                if (GameCanvas.consumeKey(1280)) {
                    setState(0);
                }
                scrollPage();
                break;
            case 4:
                if (GameCanvas.consumeKey(1280)) {
                    setState(0);
                }
                GameScreen.getInstance();
                // While this state is open, GameScreen handles the volume adjustment on every
                // tick.
                GameScreen.adjustVolume();
                break;
            case 5:
                if (GameCanvas.consumeKey(1280)) {
                    setState(0);
                } else if (GameCanvas.consumeKey(2)) {
                    // Same backward and forward paging as scrollPage, applied to aboutText.
                    if (pageStart > 0) {
                        pageNumber--;
                        byte start = (byte) (scrollOffset - 1);
                        pageStart = start;
                        byte newOffset = start;
                        if (start < 0) {
                            pageStart = 0;
                            newOffset = 0;
                        }
                        scrollOffset = (byte) (pageStart - scrollOffset);
                        pageEnd = findNextBlank(aboutText, newOffset);
                        pageStart = newOffset;
                    }
                } else if (GameCanvas.consumeKey(1) && pageEnd < aboutText.length - 1) {
                    scrollOffset = (byte) (pageStart + 1);
                    pageStart = (byte) (pageEnd + 1);
                    pageEnd = findNextBlank(aboutText, pageStart + 1);
                    pageNumber++;
                }
                break;
            case 6:
                setState(0);
                break;
            case 7:
                // Only key 128 confirms quitting here; key 16 is not accepted, unlike the other
                // confirm checks.
                if (GameCanvas.consumeKey(128)) {
                    GameCanvas.getInstance().stopGame();
                } else if (GameCanvas.consumeKey(1280)) {
                    setState(0);
                }
                break;
            case 8:
                setState(0);
                if (PurchaseScreen.serverNumber != null && !PurchaseScreen.serverNumber.equals("")) {
                    GameCanvas.getInstance().launchUrl(PurchaseScreen.serverNumber);
                }
                break;
        }
    }

    /**
     * Pages through introText in both directions. Forward from page 1 (end 8): scrollOffset 1,
     * pageStart 9, pageEnd = next blank from 10 = 17. Again: scrollOffset 10, pageStart 18,
     * pageEnd 21, which equals length - 1 and blocks further forward steps. Backward: start 10 - 1
     * = 9, scrollOffset 9 - 10 = -1, pageEnd 17. Backward again: start -2 clamps to 0,
     * scrollOffset 0 - (-1) = 1, pageEnd 8.
     */
    public final void scrollPage() {
        if (GameCanvas.consumeKey(2)) {
            if (pageStart > 0) {
                pageNumber--;
                byte start = (byte) (scrollOffset - 1);
                pageStart = start;
                byte newOffset = start;
                if (start < 0) {
                    pageStart = 0;
                    newOffset = 0;
                }
                scrollOffset = (byte) (pageStart - scrollOffset);
                pageEnd = findNextBlank(introText, newOffset);
                pageStart = newOffset;
            }
        } else if (GameCanvas.consumeKey(1) && pageEnd < introText.length - 1) {
            scrollOffset = (byte) (pageStart + 1);
            pageStart = (byte) (pageEnd + 1);
            pageEnd = findNextBlank(introText, pageStart + 1);
            pageNumber++;
        }
    }

    /**
     * Every state change resets paging to page 1 at index 0. Only the two text states recompute
     * pageEnd; other states keep the old value.
     */
    public final void setState(int newState) {
        state = (byte) newState;
        switch (newState) {
            case 3:
                pageEnd = findNextBlank(introText, 0);
                break;
            case 5:
                pageEnd = findNextBlank(aboutText, 0);
                break;
        }
        pageNumber = 1;
        scrollOffset = 0;
        pageStart = 0;
    }

    /**
     * Returns the index of the first " " entry at or after from, compared with equals. It returns
     * 0 when there is none or from is past the end, which makes drawPage draw no lines.
     */
    private static byte findNextBlank(String[] texts, int from) {
        byte result = 0;
        for (int i = from; i < texts.length; i++) {
            if (!texts[i].equals(" ")) continue;
            result = (byte) i;
            break;
        }
        return result;
    }

    /**
     * Draws lines pageStart up to but not including pageEnd, from y 85 downwards and lineSpacing
     * apart; with a spacing of 20 and eight lines, the last line sits at 225.
     */
    public final void drawPage(String[] text, Graphics g, int lineSpacing) {
        int lineIndex = 0;
        for (int i = pageStart; i < pageEnd; i++) {
            g.setColor(0);
            g.drawString(text[i], 120, 85 + lineIndex * lineSpacing, 33);
            lineIndex++;
        }
        String prefix = null;
        // The marker reads << only on a last page after the first, e.g. <<3 on introText's third
        // page; every other page shows >>.
        if (pageNumber > 1 && pageEnd == text.length - 1) {
            prefix = "<<";
        } else {
            prefix = ">>";
        }
        g.drawString(prefix + String.valueOf(pageNumber), 120, 255, 33);
    }
}
