/*
 * Runs the in-game pause menu and the shop as one singleton screen. update() reads consumed key
 * codes and drives a byte state machine: 0 is the bottom bar, 1 to 4 are a sub-screen and its
 * nested panels, 5 is a timed result message, and 6 and 7 are the equipment compare and confirm
 * views. render() redraws only when needsRedraw is set. The list loaders, the cursor movers and
 * the drawing code share static fields for the current list (entryIds, entryCounts, prices), the
 * cursor and the scroll window, so a loader has to run before any cursor or draw call reads them.
 * Item, skill and equipment actions change World and BattleScene party status, then wait 25 update
 * ticks before returning to the list with the saved scroll position. The shop runs its own tab
 * machine through updateShop and renderShop.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor is private, so instances come only from getInstance. Most cursor and list state
 * is static; clearState resets the cursors but leaves selectedIndex, scrollOffset and the loaded
 * lists untouched.
 */
public final class GameScreen {
    /**
     * Top-level state read by update and render to pick the handler and the view. Only setState,
     * clearState and reset write it, and setState also flags a redraw.
     */
    public byte state = 0;
    /**
     * Cursor on the six bottom-bar entries, kept in 0..5 by the wrap logic of state 0. Pressing
     * key code 144 copies it into subScreen through enterSubScreen.
     */
    public static byte menuIndex;
    /**
     * Index into World.party for the member shown in role-based sub-screens. In the shop it is
     * reused as the trade tab: 0 buys from the shop tables, and 1 sells what the player owns, as
     * confirmTrade shows by taking gold in case 0 and paying it in case 1.
     */
    public static byte partyIndex;
    /**
     * Absolute index of the highlighted entry in entryIds. In system sub-screen 5 it instead
     * selects one of four options, and updateSubMenu dispatches on it.
     */
    public static byte listIndex;
    public static byte targetIndex;
    /**
     * Multi-use mode byte. In the equipment screen it picks the list source (0 is the member's
     * slots, 1 is the inventory). In the storage screen it holds the discard quantity, kept
     * between 1 and the entry's count.
     */
    public static byte subMode;
    /**
     * Two-way option cursor in the storage and save dialogs, and the trade quantity on the shop
     * quantity tab. It is a short so that the quantity can exceed a byte's range when buying.
     */
    public static short subSelection;
    /**
     * Row of the highlight inside the visible window, clamped to 0..visibleRows-1, and
     * drawListPanel highlights this row. In the save menu it is the chosen slot, 0 to 2.
     */
    public static short windowRow;
    /**
     * Packed glyph bitmaps, 18 bytes per glyph, read once by loadFont; drawGlyph reads the bytes
     * at glyph index times 18.
     */
    public byte[] fontData;
    /**
     * Three animated sprites indexed by role id, so role ids 0 to 2 are the only ones
     * drawRoleStatus can show.
     */
    public static Sprite[] battleSprites;
    /**
     * Shared interface images. loadImages and loadMenuImages load each one only while its field is
     * still null, so a second call keeps the images already present.
     */
    public static Image cornerImage;
    public static Image arrowTopImage;
    public static Image frameBackground;
    public static Image spareImage;
    public static Image bottomBarImage;
    public static Image labelImage;
    public static Image arrowImage;
    public static Image levelImage;
    public static Image expImage;
    public static Image boxCornerImage;
    public static Image scrollArrowImage;
    public static Image frameImage;
    public static Image highlightImage;
    public static Image moneyImage;
    public static Image[] backgroundImages;
    public static Image[] effectImages;
    public static Image[] sliderImages;
    /**
     * Maps the six stat rows of drawRoleStatus to columns of World.charStats; row i shows column
     * statColumns[i]. For example, row 0 shows column 5 and row 4 shows column 1.
     */
    private final byte[] statColumns;
    /**
     * render returns at once while this is false. Any key press in update and every setState set
     * it, and the end of render clears it.
     */
    public boolean needsRedraw;
    /**
     * Ids of the list now shown (skills, equipment, storage or shop goods). Each loader rebuilds
     * it, and listIndex and selectedIndex index into it, so it must not be empty when a loader
     * reads entry 0.
     */
    public static byte[] entryIds;
    /**
     * Counts aligned with entryIds. A count of 0 marks an empty slot: it is drawn as a placeholder
     * and skipped by the confirm handlers.
     */
    public static short[] entryCounts;
    /**
     * Id of the highlighted entry. Detail panels, loadEquipStats and the item-effect lookups into
     * ResourceLoader.groupData all read it, so it has to be updated whenever the cursor moves.
     */
    public static short currentId;
    /**
     * This field and the four after it are filled by loadEquipStats from
     * GameData.equipStats[currentId]: the role allowed to equip the item, its required level, its
     * type, and two stat values whose columns depend on the type.
     */
    public byte ownerRole;
    public short useLevel;
    public short equipType;
    public short physicalStat;
    public short magicStat;
    /**
     * Per-item flags copied by confirmSelect and handleSubMenu from ResourceLoader.groupData
     * columns 4, 3, 1 and 5; effectKind selects the branch in checkItemUse and applyEffect.
     */
    public static byte useMode;
    public static byte battleOnly;
    public static byte effectKind;
    public static byte storyFlag;
    /**
     * Heal amount per party position, filled by prepareHeal and added to World.hp after the
     * 25-tick wait in updateActionMenu.
     */
    public short[] healAmounts;
    public int healPercent;
    /**
     * Set when leaving the game is confirmed in the system menu; reset clears it.
     */
    public static boolean exitRequested;

    private static GameScreen instance;
    /**
     * Outcome code of the last action. Codes 1 to 10 mean an item or heal effect will be applied
     * after the wait. Codes 11 to 19 and 30 refuse the use, 20 marks an item that cannot be used
     * here, 21 follows a discard and 22 marks a target with no hp. showEffectMessage turns each
     * code into dialog text.
     */
    public byte messageCode;
    /**
     * Amount applied by effect kinds 1 and 2, taken from ResourceLoader.groupData column 2 when
     * checkItemUse accepts the use.
     */
    public short effectValue;
    /**
     * Sub-screen index copied from menuIndex. drawSubMenu shows the role status, skills,
     * equipment, storage, description or system view for 0 to 5, and the update handlers branch on
     * it too.
     */
    public byte subScreen;
    /**
     * Glyph numbers per word, grouped by drawIconRow's type argument; glyphWords[type][index]
     * lists the glyphs drawn for one word.
     */
    private static short[][][] glyphWords;
    /**
     * First entry shown in the list window. scrollDown and scrollUp keep selectedIndex between
     * scrollOffset and scrollOffset+visibleRows-1.
     */
    public static byte scrollOffset;
    public static byte selectedIndex;
    /**
     * Window height used by the cursor movers and the list drawing loops: 3 for skills, equipment
     * and shop lists, 4 for storage.
     */
    public static byte visibleRows;
    public static byte entryTotal;
    /**
     * Selects the message for state 5 (showResultMessage) and for the shop result tab
     * (drawTradeResult). The same number means different text in the two places.
     */
    public static byte resultCode;
    /**
     * Tick counter for timed screens; each one ends when the counter passes 25, that is on the
     * 26th update, and is reset to 0.
     */
    public short animTimer;
    /**
     * Party position chosen to receive the highlighted equipment piece; equipSelected and
     * drawStatsCompare read the role at World.party[actorIndex].
     */
    public byte actorIndex;
    /**
     * Stats in equipStats columns 4 to 7 for the piece already equipped (left) and for the
     * candidate (right), filled in drawStatsCompare.
     */
    public short[] leftStats;
    public short[] rightStats;
    /**
     * Shop sub-state: 0 tab bar, 1 item list, 2 quantity entry, 3 timed result.
     */
    public byte tabMode;
    /**
     * Shop goods type: 1 reads item data from ResourceLoader, 2 reads equipment data from
     * GameData.equipStats and equipNames.
     */
    public byte category;
    public byte shopKind;
    /**
     * Price per entry of the current shop list, aligned with entryIds. Which column it comes from
     * depends on the trade tab and category.
     */
    public static short[] prices;

    static {
        // Six word groups of 6, 6, 4, 9, 5 and 4 entries; these sizes bound the index each
        // drawIconRow type may use. Group 1 mixes two-glyph and three-glyph words, so its words
        // differ in width.
        GameScreen.glyphWords = new short[][][]{{{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}}, {{71, 72}, {73, 74}, {75, 76}, {82, 83, 84}, {85, 86, 87}, {88, 89, 90}}, {{37, 38}, {39, 40}, {41, 42}, {43, 44}}, {{16, 17}, {18, 17}, {16, 19}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {12, 13}}, {{47, 48}, {49, 50}, {51, 52}, {4, 5}, {80, 81}}, {{56, 57}, {58, 44}, {77, 78}, {55, 79}}};
        GameScreen.scrollOffset = 0;
        GameScreen.selectedIndex = 0;
    }
    
    private GameScreen() {
        // Fixed stat column mapping and two four-slot arrays for drawStatsCompare; needsRedraw
        // starts true so the first render draws.
        this.statColumns = new byte[]{5, 7, 6, 8, 1, 2};
        this.leftStats = new short[4];
        this.rightStats = new short[4];
        this.needsRedraw = true;
    }
    
    /**
     * Creates the singleton on first use and runs init once, so the font is read before any caller
     * can draw. No locking is done, so the first call is expected from one thread.
     */
    public static GameScreen getInstance() {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
            GameScreen.instance.init();
        }
        return GameScreen.instance;
    }
    
    /**
     * Reads the font, zeroes the cursors through clearState, then asks the VM to collect garbage
     * so the freed stream buffers can be reclaimed early.
     */
    private void init() {
        this.needsRedraw = true;
        this.loadFont("/u/font.hy");
        this.clearState();
        Runtime.getRuntime().gc();
    }
    
    /**
     * Must run before any draw method, because those dereference the image fields directly. The
     * order of loads does not matter because each field is tested on its own.
     */
    public static void loadImages() {
        if (GameScreen.cornerImage == null) {
            GameScreen.cornerImage = PngUtil.loadPng("/u/zhou");
        }
        if (GameScreen.arrowTopImage == null) {
            GameScreen.arrowTopImage = PngUtil.loadPng("/u/zhui");
        }
        if (GameScreen.frameBackground == null) {
            GameScreen.frameBackground = PngUtil.loadPng("/u/back");
        }
        if (GameScreen.bottomBarImage == null) {
            GameScreen.bottomBarImage = PngUtil.loadPng("/u/u");
        }
        if (GameScreen.frameImage == null) {
            GameScreen.frameImage = PngUtil.loadPng("/u/f");
        }
        // The three sprites come from resources named with suffixes 0 to 2, matching the role ids
        // drawRoleStatus indexes with.
        if (GameScreen.battleSprites == null) {
            GameScreen.battleSprites = new Sprite[3];
            for (byte i = 0; i < 3; ++i) {
                GameScreen.battleSprites[i] = LoadedSprite.load("/u/bq" + i);
            }
        }
        if (GameScreen.boxCornerImage == null) {
            GameScreen.boxCornerImage = PngUtil.loadPng("/u/ku");
        }
        if (GameScreen.moneyImage == null) {
            GameScreen.moneyImage = PngUtil.loadPng("/u/mon");
        }
        if (GameScreen.scrollArrowImage == null) {
            GameScreen.scrollArrowImage = PngUtil.loadPng("/u/yar");
        }
        if (GameScreen.highlightImage == null) {
            GameScreen.highlightImage = PngUtil.loadPng("/u/hImg");
        }
        if (GameScreen.backgroundImages == null) {
            GameScreen.backgroundImages = new Image[2];
            for (byte i = 0; i < 2; ++i) {
                GameScreen.backgroundImages[i] = PngUtil.loadPng("/u/s" + i);
            }
        }
        // Finishes with the menu images so that one call leaves every drawing image ready.
        loadMenuImages();
    }
    
    private static void loadMenuImages() {
        if (GameScreen.labelImage == null) {
            GameScreen.labelImage = PngUtil.loadPng("/u/k");
        }
        if (GameScreen.arrowImage == null) {
            GameScreen.arrowImage = PngUtil.loadPng("/u/ar");
        }
        if (GameScreen.levelImage == null) {
            GameScreen.levelImage = PngUtil.loadPng("/u/lv");
        }
        if (GameScreen.expImage == null) {
            GameScreen.expImage = PngUtil.loadPng("/u/ex");
        }
        if (GameScreen.effectImages == null) {
            GameScreen.effectImages = new Image[3];
            for (byte i = 0; i < 3; ++i) {
                GameScreen.effectImages[i] = PngUtil.loadPng("/u/e" + i);
            }
        }
        if (GameScreen.sliderImages == null) {
            GameScreen.sliderImages = new Image[2];
            for (byte i = 0; i < 2; ++i) {
                GameScreen.sliderImages[i] = PngUtil.loadPng("/u/y" + i);
            }
        }
    }
    
    /**
     * The resource starts with a four-byte big-endian length, followed by that many glyph bytes
     * read with readFully. If the read fails, the stack trace is printed; fontData stays null when
     * the length could not be read. A font already loaded is kept and the file is not reread.
     */
    private void loadFont(final String path) {
        if (this.fontData != null) {
            return;
        }
        final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
        try {
            this.fontData = new byte[dis.readInt()];
            dis.readFully(this.fontData);
            dis.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the screen to the bottom bar with all cursors zeroed, forces a redraw and clears the
     * exit flag.
     */
    public final void reset() {
        this.clearState();
        this.state = 0;
        this.needsRedraw = true;
        GameScreen.exitRequested = false;
    }
    
    /**
     * Builds the skill list of a role id. First comes the prefix of GameData.skillData[role] that
     * the role's level unlocks, then any script slot skills for roles 0 to 2. The list must come
     * out non-empty, because entry 0 becomes currentId. The scroll and cursor fields are reset
     * here as well.
     */
    public static void loadSkillList(final int role) {
        GameScreen.selectedIndex = 0;
        GameScreen.scrollOffset = 0;
        GameScreen.listIndex = 0;
        GameScreen.windowRow = 0;
        GameScreen.subSelection = 0;
        GameScreen.visibleRows = 3;
        byte skillCount = 0;
        byte[] slotSkills = null;
        final short charLevel = World.levels[role];
        final byte[] charSkills = GameData.skillData[role];
        // Skills are counted in order until the first one whose required level (skillValues column
        // 3) is above the role's level; from BattleScene.stage 2 on, every skill counts. For
        // example, requirements 1, 3 and 7 at level 5 stop the count at 2, even if a later skill
        // needed only level 1.
        for (byte skillIdx = 0; skillIdx < charSkills.length && (BattleScene.stage >= 2 || GameData.skillValues[charSkills[skillIdx]][3] <= charLevel); ++skillIdx) {
            skillCount = (byte)(skillIdx + 1);
        }
        // Slot skills are appended after the unlocked prefix, so the first skillCount entries keep
        // their GameData order and the slot skills follow.
        if (role < 3 && ScriptRunner.getInstance().hasSlotEntries(role)) {
            slotSkills = ScriptRunner.getInstance().getSlotValues(role);
            GameScreen.entryIds = new byte[skillCount + slotSkills.length];
            for (int i = 0; i < GameScreen.entryIds.length; ++i) {
                if (i < skillCount) {
                    GameScreen.entryIds[i] = charSkills[i];
                }
                else {
                    GameScreen.entryIds[i] = slotSkills[i - skillCount];
                }
            }
        }
        else {
            GameScreen.entryIds = new byte[skillCount];
            for (int i = 0; i < GameScreen.entryIds.length; ++i) {
                GameScreen.entryIds[i] = charSkills[i];
            }
        }
        // selectedIndex was set to 0 above, so this is always the first entry.
        GameScreen.currentId = GameScreen.entryIds[GameScreen.selectedIndex];
        GameScreen.entryTotal = (byte)GameScreen.entryIds.length;
        // Fills World.details for this skill; drawSkillList's description and prepareHeal's
        // percent read those values.
        World.computeDetails(role, GameScreen.currentId);
    }
    
    /**
     * Loads the equipment list for subMode 0 (the current member's slots, each an id and a count)
     * or 1 (the whole inventory). Any other subMode leaves the previous list in place. The list
     * must be non-empty, because entry 0 becomes currentId and loadEquipStats reads its row.
     */
    private void loadEquipList() {
        GameScreen.visibleRows = 3;
        switch (GameScreen.subMode) {
            case 0: {
                GameScreen.entryIds = new byte[World.equipSlots[World.party[GameScreen.partyIndex]].length];
                GameScreen.entryCounts = new short[GameScreen.entryIds.length];
                for (int i = 0; i < GameScreen.entryIds.length; ++i) {
                    GameScreen.entryIds[i] = World.equipSlots[World.party[GameScreen.partyIndex]][i][0];
                    GameScreen.entryCounts[i] = World.equipSlots[World.party[GameScreen.partyIndex]][i][1];
                }
                break;
            }
            case 1: {
                GameScreen.entryIds = new byte[World.inventory.length];
                GameScreen.entryCounts = new short[GameScreen.entryIds.length];
                for (int i = 0; i < GameScreen.entryIds.length; ++i) {
                    GameScreen.entryIds[i] = (byte)World.inventory[i][0];
                    GameScreen.entryCounts[i] = World.inventory[i][1];
                }
                break;
            }
        }
        // currentId must be set before loadEquipStats, which reads the row of currentId.
        GameScreen.currentId = GameScreen.entryIds[0];
        this.loadEquipStats();
        GameScreen.entryTotal = (byte)GameScreen.entryIds.length;
    }
    
    /**
     * Column 1 gives the type: type 1 takes its two stats from columns 4 and 5, types 2 and 3 from
     * columns 6 and 7. For any other type the two stat fields keep the values of the previous
     * call.
     */
    private void loadEquipStats() {
        this.ownerRole = (byte)GameData.equipStats[GameScreen.currentId][2];
        this.useLevel = GameData.equipStats[GameScreen.currentId][3];
        switch (this.equipType = GameData.equipStats[GameScreen.currentId][1]) {
            case 1: {
                this.physicalStat = GameData.equipStats[GameScreen.currentId][4];
                this.magicStat = GameData.equipStats[GameScreen.currentId][5];
                break;
            }
            case 2:
            case 3: {
                this.physicalStat = GameData.equipStats[GameScreen.currentId][6];
                this.magicStat = GameData.equipStats[GameScreen.currentId][7];
                break;
            }
        }
    }
    
    /**
     * Storage list with a four-row window. The target cursor is reset so that a later item use
     * starts on the first party member; the list must be non-empty because entry 0 becomes
     * currentId.
     */
    public static void loadStorageList() {
        GameScreen.visibleRows = 4;
        GameScreen.targetIndex = 0;
        GameScreen.entryIds = new byte[World.storage.length];
        GameScreen.entryCounts = new short[GameScreen.entryIds.length];
        for (int i = 0; i < GameScreen.entryIds.length; ++i) {
            GameScreen.entryIds[i] = (byte)World.storage[i][0];
            GameScreen.entryCounts[i] = World.storage[i][1];
        }
        GameScreen.currentId = GameScreen.entryIds[0];
        GameScreen.entryTotal = (byte)GameScreen.entryIds.length;
    }
    
    /**
     * Decides what happens when the use option is confirmed for the highlighted storage item. A
     * non-zero battleOnly flag in groupData column 3 leads, for option 0, to message 20 in state 4
     * and, for option 1, to state 3. Otherwise useMode (column 4) 0 leads to target picking in
     * state 3, and useMode 1 checks the item on targetIndex and goes straight to state 4. Other
     * useMode values, and any mode other than 0, leave the state as it is.
     */
    private void confirmSelect(final int mode) {
        GameScreen.battleOnly = (byte)ResourceLoader.groupData[GameScreen.currentId][3];
        if (GameScreen.battleOnly == 0) {
            GameScreen.useMode = (byte)ResourceLoader.groupData[GameScreen.currentId][4];
            GameScreen.effectKind = (byte)ResourceLoader.groupData[GameScreen.currentId][1];
            if (GameScreen.useMode != 0) {
                if (GameScreen.useMode == 1 && mode == 0) {
                    this.checkItemUse(GameScreen.targetIndex);
                    this.setState(4);
                }
                return;
            }
            if (mode != 0) {
                return;
            }
        }
        else {
            if (mode != 0) {
                return;
            }
            switch (GameScreen.subSelection) {
                case 0: {
                    this.messageCode = 20;
                    this.setState(4);
                    return;
                }
                case 1: {
                    this.setState(3);
                    return;
                }
            }
            return;
        }
        this.setState(3);
    }
    
    /**
     * Any key press flags a redraw before the state handler runs, so a handler that changes
     * nothing still causes one redraw.
     */
    public final void update() {
        if (GameCanvas.keyState != 0) {
            this.needsRedraw = true;
        }
        switch (this.state) {
            case 0: {
                // Key codes 2 and 1 step the bar cursor backward and forward with wraparound: 0
                // stepping back gives 5, and 5 stepping forward gives 0.
                if (GameCanvas.consumeKey(2)) {
                    --GameScreen.menuIndex;
                    GameScreen.menuIndex = ((GameScreen.menuIndex < 0) ? 5 : GameScreen.menuIndex);
                    break;
                }
                if (GameCanvas.consumeKey(1)) {
                    ++GameScreen.menuIndex;
                    GameScreen.menuIndex = ((GameScreen.menuIndex > 5) ? 0 : GameScreen.menuIndex);
                    break;
                }
                if (GameCanvas.consumeKey(144)) {
                    // Entry 2 opens the equipment screen; resetting subMode to 0 makes it start on
                    // the member's own slots rather than the inventory.
                    if (GameScreen.menuIndex == 2) {
                        GameScreen.listIndex = 0;
                        GameScreen.windowRow = 0;
                        GameScreen.subMode = 0;
                    }
                    // setState(1) resets the scroll window before enterSubScreen loads the list,
                    // so the new list starts at its top.
                    this.setState(1);
                    this.enterSubScreen(GameScreen.menuIndex);
                    break;
                }
                if (GameCanvas.consumeKey(1280)) {
                    ActiveList.getInstance().setState(1);
                    break;
                }
                break;
            }
            case 1: {
                this.handleSubMenu();
                break;
            }
            case 2: {
                this.updateSubMenu();
                break;
            }
            case 3: {
                this.updateActionMenu();
                break;
            }
            case 4: {
                this.updateTargetMenu();
                break;
            }
            // Result message wait: once 25 ticks have passed, the dialog flag is cleared. The
            // equipment screen (subScreen 2) returns to its focused list in state 3; every other
            // sub-screen returns to state 1.
            case 5: {
                ++this.animTimer;
                if (this.animTimer > 25) {
                    this.animTimer = 0;
                    ActiveList.getInstance().dialogShown = false;
                    switch (this.subScreen) {
                        case 2: {
                            this.setState(3);
                            break;
                        }
                        default: {
                            this.setState(1);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 6: {
                this.handleEquipCompare();
                break;
            }
            case 7: {
                this.handleEquipConfirm();
                break;
            }
        }
    }
    
    /**
     * Volume stays in 0..6: key code 1 raises it and key code 2 lowers it by one. switchTrack is
     * called with the current track after each change, so the new level applies at once.
     */
    public static void adjustVolume() {
        if (GameCanvas.consumeKey(1)) {
            if (MusicPlayer.volume < 6) {
                ++MusicPlayer.volume;
                MusicPlayer.switchTrack(MusicPlayer.trackId);
            }
        }
        else if (GameCanvas.consumeKey(2) && MusicPlayer.volume > 0) {
            --MusicPlayer.volume;
            MusicPlayer.switchTrack(MusicPlayer.trackId);
        }
    }
    
    /**
     * Returns the state and every cursor field to 0. selectedIndex, scrollOffset, subScreen and
     * the loaded lists keep their values.
     */
    public final void clearState() {
        this.state = 0;
        GameScreen.menuIndex = 0;
        GameScreen.partyIndex = 0;
        GameScreen.listIndex = 0;
        GameScreen.windowRow = 0;
        GameScreen.subSelection = 0;
        GameScreen.targetIndex = 0;
        GameScreen.subMode = 0;
    }
    
    /**
     * Central state switch. Entering 0 resets ActiveList and every cursor except menuIndex, so the
     * bottom bar keeps its position; entering 1 resets the scroll window. Callers that must keep
     * the scroll position across setState(1) save selectedIndex and scrollOffset first and restore
     * them after.
     */
    private void setState(final int newState) {
        switch (newState) {
            case 0: {
                ActiveList.getInstance().reset();
                GameScreen.partyIndex = 0;
                GameScreen.windowRow = 0;
                GameScreen.listIndex = 0;
                GameScreen.subSelection = 0;
                GameScreen.targetIndex = 0;
                break;
            }
            case 1: {
                GameScreen.scrollOffset = 0;
                GameScreen.selectedIndex = 0;
                break;
            }
        }
        this.state = (byte)newState;
        this.needsRedraw = true;
    }
    
    /**
     * State-1 input for each sub-screen. A case that ends with break falls through to setState(2)
     * at the bottom and opens the second-level panel; a case that returns stays in state 1.
     */
    private void handleSubMenu() {
        switch (this.subScreen) {
            case 0: {
                this.cycleRoleIndex();
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(0);
                    return;
                }
                return;
            }
            case 1: {
                this.cycleRoleIndex();
                // Skills use moveCursorLimited so that the cursor may rest on the placeholder rows
                // drawn for lists shorter than three entries.
                this.moveCursorLimited(GameScreen.entryIds.length - 1);
                // Recomputed every tick, so the description panel follows the cursor and role
                // changes without a separate hook.
                World.computeDetails(World.party[GameScreen.partyIndex], GameScreen.currentId);
                if (GameCanvas.consumeKey(1280)) {
                    this.messageCode = 0;
                    this.setState(0);
                    return;
                }
                if (GameCanvas.consumeKey(144)) {
                    // With fewer than three skills, the window rows past the last skill are
                    // placeholders, so a use is only allowed while windowRow is on a real skill.
                    // For example, with entryTotal 2, rows 0 and 1 accept the key and row 2 does
                    // nothing.
                    if (GameScreen.entryTotal < 3) {
                        switch (GameScreen.entryTotal) {
                            case 1: {
                                if (GameScreen.windowRow == 0) {
                                    this.useSkill(GameScreen.partyIndex, 0);
                                }
                                break;
                            }
                            case 2: {
                                if (GameScreen.windowRow < 2) {
                                    this.useSkill(GameScreen.partyIndex, 0);
                                }
                                break;
                            }
                        }
                        return;
                    }
                    this.useSkill(GameScreen.partyIndex, 0);
                    return;
                }
                return;
            }
            case 2: {
                this.cycleRoleIndex();
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(0);
                    return;
                }
                // Key code 148 moves focus from the source tabs into the second-level panel via
                // the setState(2) at the end.
                if (GameCanvas.consumeKey(148)) {
                    break;
                }
                return;
            }
            case 3: {
                this.moveCursor(GameScreen.entryIds.length - 1);
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(0);
                    return;
                }
                // Only a non-empty slot can be opened. Its column-5 flag is stored in storyFlag,
                // and an item whose flag is -1 gets no options panel.
                if (GameCanvas.consumeKey(144) && GameScreen.entryCounts[GameScreen.listIndex] != 0) {
                    GameScreen.storyFlag = (byte)ResourceLoader.groupData[GameScreen.currentId][5];
                    if (GameScreen.storyFlag != -1) {
                        break;
                    }
                }
                return;
            }
            case 4: {
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(0);
                    return;
                }
                return;
            }
            case 5: {
                // Four system options wrap with key codes 8 and 4: stepping up from 0 gives 3, and
                // stepping down from 3 gives 0.
                if (GameCanvas.consumeKey(8)) {
                    --GameScreen.listIndex;
                    GameScreen.listIndex = ((GameScreen.listIndex < 0) ? 3 : GameScreen.listIndex);
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    ++GameScreen.listIndex;
                    GameScreen.listIndex = ((GameScreen.listIndex > 3) ? 0 : GameScreen.listIndex);
                    return;
                }
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(0);
                    return;
                }
                if (GameCanvas.consumeKey(144)) {
                    // Option 2 also switches MainMenu to its state 3 before the panel opens;
                    // handleIntro then scrolls that page.
                    if (GameScreen.listIndex == 2) {
                        MainMenu.getInstance().setState(3);
                    }
                    break;
                }
                return;
            }
            default: {
                return;
            }
        }
        this.setState(2);
    }
    
    /**
     * Only skills whose skillValues column 1 equals 3 do anything here, through prepareHeal; the
     * target argument is passed on unchanged.
     */
    private void useSkill(final int memberIndex, final int targetIndex) {
        if (GameData.skillValues[GameScreen.currentId][1] == 3) {
            this.prepareHeal(targetIndex);
        }
    }
    
    /**
     * Computes the party heal for a type-3 skill. The percent comes from World.details[8], set by
     * computeDetails, and each member gets max hp (charStats column 4) times percent / 100 with
     * integer division. For example, max 250 at 30% gives 75. Target 0 opens the confirm box in
     * state 2.
     */
    public final void prepareHeal(final int targetIndex) {
        this.messageCode = 1;
        this.healAmounts = new short[World.party.length];
        this.healPercent = World.details[8];
        for (int i = 0; i < this.healAmounts.length; ++i) {
            final byte role = World.party[i];
            this.healAmounts[i] = (short)(World.charStats[role][4] * this.healPercent / 100);
        }
        if (targetIndex == 0) {
            this.setState(2);
        }
    }
    
    /**
     * Key codes 2 and 1 cycle the shown member through the party with wraparound, then reload the
     * member's list and stats.
     */
    private void cycleRoleIndex() {
        if (GameCanvas.consumeKey(2)) {
            --GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex < 0) ? ((byte)(World.party.length - 1)) : GameScreen.partyIndex);
            this.refreshSelection();
        }
        else if (GameCanvas.consumeKey(1)) {
            ++GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex > World.party.length - 1) ? 0 : GameScreen.partyIndex);
            this.refreshSelection();
        }
    }
    
    /**
     * Moves the list cursor by one entry, without wraparound. listIndex is clamped to 0..maxIndex
     * and windowRow to the visible rows, while scrollUp and scrollDown move the window. For
     * example, with 4 visible rows, 6 entries and the cursor on entry 3 at row 3, key code 4 gives
     * listIndex 4, windowRow stays 3, and scrollOffset becomes 1.
     */
    public final void moveCursor(final int maxIndex) {
        if (GameCanvas.consumeKey(8)) {
            --GameScreen.listIndex;
            GameScreen.listIndex = ((GameScreen.listIndex < 0) ? 0 : GameScreen.listIndex);
            GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
            --GameScreen.windowRow;
            GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 0 : GameScreen.windowRow);
            scrollUp();
        }
        else if (GameCanvas.consumeKey(4)) {
            ++GameScreen.listIndex;
            GameScreen.listIndex = ((GameScreen.listIndex > (byte)maxIndex) ? ((byte)maxIndex) : GameScreen.listIndex);
            GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
            // A window of zero rows skips the row and scroll update, so only the absolute cursor
            // moves.
            if (GameScreen.visibleRows > 0) {
                ++GameScreen.windowRow;
                GameScreen.windowRow = ((GameScreen.windowRow > (short)(GameScreen.visibleRows - 1)) ? ((short)(GameScreen.visibleRows - 1)) : GameScreen.windowRow);
                scrollDown();
            }
        }
    }
    
    /**
     * Same as moveCursor, except that lists of fewer than three entries let windowRow run past the
     * last entry into the placeholder rows, while listIndex stops at maxIndex.
     */
    public final void moveCursorLimited(final int maxIndex) {
        if (GameCanvas.consumeKey(8)) {
            if (GameScreen.entryTotal < 3) {
                // Moving up from a placeholder row only shrinks windowRow until it meets listIndex
                // again. For example, with entryTotal 2, listIndex 1 and windowRow 2, the first
                // press leaves listIndex at 1 and sets windowRow to 1.
                if (GameScreen.windowRow <= GameScreen.listIndex) {
                    --GameScreen.listIndex;
                    GameScreen.listIndex = ((GameScreen.listIndex < 0) ? 0 : GameScreen.listIndex);
                    GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
                }
                --GameScreen.windowRow;
                GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 0 : GameScreen.windowRow);
                scrollUp();
            }
            else {
                --GameScreen.listIndex;
                GameScreen.listIndex = ((GameScreen.listIndex < 0) ? 0 : GameScreen.listIndex);
                GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
                --GameScreen.windowRow;
                GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 0 : GameScreen.windowRow);
                scrollUp();
            }
        }
        else if (GameCanvas.consumeKey(4)) {
            ++GameScreen.listIndex;
            GameScreen.listIndex = ((GameScreen.listIndex > (byte)maxIndex) ? ((byte)maxIndex) : GameScreen.listIndex);
            GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
            if (GameScreen.visibleRows > 0) {
                ++GameScreen.windowRow;
                GameScreen.windowRow = ((GameScreen.windowRow > (short)(GameScreen.visibleRows - 1)) ? ((short)(GameScreen.visibleRows - 1)) : GameScreen.windowRow);
                scrollDown();
            }
        }
    }
    
    /**
     * Advances selectedIndex up to entryTotal-1 and slides the window by one when the cursor
     * passes its last row. For example, with 3 visible rows, offset 0 and selection 2, the
     * selection becomes 3 and the offset becomes 1.
     */
    public static void scrollDown() {
        if (GameScreen.selectedIndex < GameScreen.entryTotal - 1) {
            ++GameScreen.selectedIndex;
            if (GameScreen.selectedIndex - GameScreen.scrollOffset > GameScreen.visibleRows - 1) {
                ++GameScreen.scrollOffset;
            }
        }
    }
    
    /**
     * Steps selectedIndex back and, if it moves above the window, snaps scrollOffset to it so the
     * selection becomes the top row.
     */
    public static void scrollUp() {
        if (GameScreen.selectedIndex > 0) {
            --GameScreen.selectedIndex;
            if (GameScreen.selectedIndex < GameScreen.scrollOffset) {
                GameScreen.scrollOffset = GameScreen.selectedIndex;
            }
        }
    }
    
    /**
     * Resets the scroll window, recomputes the shown member's stats, then reloads the list the
     * current sub-screen shows. Sub-screens 0, 4 and 5 only get the stat refresh.
     */
    private void refreshSelection() {
        GameScreen.selectedIndex = 0;
        GameScreen.scrollOffset = 0;
        World.getInstance();
        World.computeStats(World.party[GameScreen.partyIndex]);
        switch (this.subScreen) {
            case 1: {
                loadSkillList(World.party[GameScreen.partyIndex]);
                break;
            }
            case 2: {
                this.loadEquipList();
                break;
            }
            case 3: {
                loadStorageList();
                break;
            }
        }
    }
    
    /**
     * State-2 input. For skills it is the heal confirm box; for equipment, the focus on the source
     * tabs; for storage, the use/discard choice; for the system screen, the chosen option's page.
     */
    private void updateSubMenu() {
        switch (this.subScreen) {
            case 1: {
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(1);
                    return;
                }
                if (GameCanvas.consumeKey(144)) {
                    this.setState(3);
                    return;
                }
                break;
            }
            case 2: {
                // Switching source resets the cursor and reloads the list, so listIndex is never
                // left past the end of the new, possibly shorter list.
                if (GameCanvas.consumeKey(2)) {
                    --GameScreen.subMode;
                    GameScreen.subMode = ((GameScreen.subMode < 0) ? 1 : GameScreen.subMode);
                    GameScreen.listIndex = 0;
                    GameScreen.windowRow = 0;
                    this.refreshSelection();
                }
                else if (GameCanvas.consumeKey(1)) {
                    ++GameScreen.subMode;
                    GameScreen.subMode = ((GameScreen.subMode > 1) ? 0 : GameScreen.subMode);
                    GameScreen.listIndex = 0;
                    GameScreen.windowRow = 0;
                    this.refreshSelection();
                }
                // Key code 1288 leaves the tabs for state 1; the cursor is zeroed after setState
                // because setState(1) resets only the scroll fields.
                if (GameCanvas.consumeKey(1288)) {
                    this.setState(1);
                    GameScreen.listIndex = 0;
                    GameScreen.windowRow = 0;
                    return;
                }
                // Key code 148 moves focus into the list (state 3), where updateActionMenu handles
                // up, down and equip.
                if (GameCanvas.consumeKey(148)) {
                    this.setState(3);
                    return;
                }
                break;
            }
            case 3: {
                // Key codes 8 and 4 toggle the two options (0 is use, 1 is discard) with
                // wraparound.
                if (GameCanvas.consumeKey(8)) {
                    --GameScreen.subSelection;
                    GameScreen.subSelection = ((GameScreen.subSelection < 0) ? 1 : GameScreen.subSelection);
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    ++GameScreen.subSelection;
                    GameScreen.subSelection = ((GameScreen.subSelection > 1) ? 0 : GameScreen.subSelection);
                    return;
                }
                if (GameCanvas.consumeKey(1280)) {
                    // Going back to the storage list keeps its scroll position: setState(1) would
                    // zero it, so it is saved before and restored after.
                    final byte savedSelected = GameScreen.selectedIndex;
                    final byte savedOffset = GameScreen.scrollOffset;
                    this.setState(1);
                    GameScreen.selectedIndex = savedSelected;
                    GameScreen.scrollOffset = savedOffset;
                    return;
                }
                if (GameCanvas.consumeKey(144)) {
                    switch (GameScreen.subSelection) {
                        case 0: {
                            this.confirmSelect(0);
                            return;
                        }
                        case 1: {
                            // Discard starts with a quantity of 1 in subMode, which
                            // updateActionMenu then keeps between 1 and the slot's count.
                            GameScreen.subMode = 1;
                            this.setState(3);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 5: {
                switch (GameScreen.listIndex) {
                    case 0: {
                        this.handleSaveMenu();
                        return;
                    }
                    case 1: {
                        this.handleVolume();
                        return;
                    }
                    case 2: {
                        this.handleIntro();
                        return;
                    }
                    case 3: {
                        this.handleExit();
                        return;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Save slots. With no dialog open, key codes 8 and 4 wrap windowRow over three slots, and key
     * code 144 saves at once into an empty slot (slotData[row][1] is 0) or asks before overwriting
     * a used one. With the dialog flag set, subSelection 0 is a plain notice closed by key code
     * 144, and subSelection 1 is the overwrite question, where key code 144 saves and key code
     * 1280 cancels.
     */
    private void handleSaveMenu() {
        if (ActiveList.getInstance().dialogShown) {
            switch (GameScreen.subSelection) {
                case 0: {
                    if (GameCanvas.consumeKey(144)) {
                        ActiveList.getInstance().dialogShown = false;
                        return;
                    }
                    return;
                }
                case 1: {
                    if (GameCanvas.consumeKey(144)) {
                        String slot = "";
                        // Row 0, 1 or 2 chooses one of three fixed slot names; the saveSlot result
                        // picks which of two dialog texts is shown.
                        switch (GameScreen.windowRow) {
                            case 0: {
                                slot = "mn2_l1";
                                break;
                            }
                            case 1: {
                                slot = "mn2_l2";
                                break;
                            }
                            case 2: {
                                slot = "mn2_l3";
                                break;
                            }
                        }
                        if (GameData.getInstance().saveSlot(slot)) {
                            DialogPanel.getInstance().setMode(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                        }
                        else {
                            DialogPanel.getInstance().setMode(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                        }
                        GameScreen.subSelection = 0;
                        ActiveList.getInstance().dialogShown = false;
                        return;
                    }
                    if (GameCanvas.consumeKey(1280)) {
                        ActiveList.getInstance().dialogShown = false;
                        return;
                    }
                    break;
                }
            }
            return;
        }
        if (GameCanvas.consumeKey(8)) {
            --GameScreen.windowRow;
            GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 2 : GameScreen.windowRow);
        }
        else if (GameCanvas.consumeKey(4)) {
            ++GameScreen.windowRow;
            GameScreen.windowRow = ((GameScreen.windowRow > 2) ? 0 : GameScreen.windowRow);
        }
        else if (GameCanvas.consumeKey(144)) {
            if (GameData.slotData[GameScreen.windowRow][1] == 0) {
                String slot2 = "";
                switch (GameScreen.windowRow) {
                    case 0: {
                        slot2 = "mn2_l1";
                        break;
                    }
                    case 1: {
                        slot2 = "mn2_l2";
                        break;
                    }
                    case 2: {
                        slot2 = "mn2_l3";
                        break;
                    }
                }
                if (GameData.getInstance().saveSlot(slot2)) {
                    DialogPanel.getInstance().setMode(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                }
                else {
                    DialogPanel.getInstance().setMode(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                }
                GameScreen.subSelection = 0;
            }
            else {
                // subSelection 1 marks that the open dialog is the overwrite question, so the next
                // key code 144 in the dialog branch performs the save.
                DialogPanel.getInstance().setMode(5, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f".toCharArray());
                GameScreen.subSelection = 1;
            }
        }
        // Checked outside the else-chain, so key code 1280 leaves the save menu in the same tick
        // that another key was handled.
        if (GameCanvas.consumeKey(1280)) {
            this.setState(1);
        }
    }
    
    /**
     * The exit check runs before adjustVolume, so a volume key pressed in the same tick is still
     * applied.
     */
    private void handleVolume() {
        if (GameCanvas.consumeKey(1280)) {
            this.setState(1);
        }
        adjustVolume();
    }
    
    private void handleIntro() {
        if (GameCanvas.consumeKey(1280)) {
            this.setState(1);
        }
        MainMenu.getInstance().scrollPage();
    }
    
    /**
     * While no dialog is shown, this sets the question text on each call. Once the dialog flag is
     * set, key code 144 loads the main menu frames, sets exitRequested and enters state 3, where
     * updateActionMenu case 5 switches scenes; key code 1280 closes the dialog and goes back.
     */
    private void handleExit() {
        if (ActiveList.getInstance().dialogShown) {
            if (GameCanvas.consumeKey(144)) {
                MainMenu.getInstance().loadFrames();
                GameScreen.exitRequested = true;
                this.setState(3);
                ActiveList.getInstance().dialogShown = false;
                return;
            }
            if (GameCanvas.consumeKey(1280)) {
                ActiveList.getInstance().dialogShown = false;
                this.setState(1);
            }
            return;
        }
        else {
            DialogPanel.getInstance().setMode(5, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f".toCharArray());
        }
    }
    
    /**
     * State-3 logic: the timed heal result for skills, the focused equipment list, target or
     * quantity picking for storage items, and the scene switch after an exit is confirmed.
     */
    private void updateActionMenu() {
        switch (this.subScreen) {
            case 1: {
                ++this.animTimer;
                if (this.animTimer > 25) {
                    byte savedMenuIndex = 0;
                    byte savedScrollOffset = 0;
                    byte savedListIndex = 0;
                    short savedWindowRow = 0;
                    // Codes below 10 mean the heal was accepted. Each member gains its precomputed
                    // amount, capped at max hp in charStats column 4. For example, hp 200 of 250
                    // plus 75 becomes 250.
                    if (this.messageCode < 10) {
                        for (int i = 0; i < World.party.length; ++i) {
                            World.hp[World.party[i]] += this.healAmounts[i];
                            if (World.hp[World.party[i]] >= World.charStats[World.party[i]][4]) {
                                World.hp[World.party[i]] = World.charStats[World.party[i]][4];
                            }
                        }
                        final byte role = World.party[GameScreen.partyIndex];
                        // Skill use progress: below World.maxLevel, kind 1 of the skill is
                        // incremented. Once counts[role][1][listIndex] reaches World.details[5],
                        // kind 0 is incremented and clearCount is called, for example at the fifth
                        // use when details[5] is 5.
                        if (World.getCount(role, GameData.skillTable[role][GameScreen.listIndex], 0) < World.maxLevel) {
                            World.incrementCount(role, GameData.skillTable[role][GameScreen.listIndex], 1);
                            if (World.counts[role][1][GameScreen.listIndex] >= World.details[5]) {
                                World.incrementCount(role, GameData.skillTable[role][GameScreen.listIndex], 0);
                                World.clearCount(role, GameData.skillTable[role][GameScreen.listIndex]);
                            }
                        }
                        // The cursor is saved before refreshSelection, because the reload resets
                        // the scroll window and the list.
                        savedMenuIndex = GameScreen.selectedIndex;
                        savedScrollOffset = GameScreen.scrollOffset;
                        savedListIndex = GameScreen.listIndex;
                        savedWindowRow = GameScreen.windowRow;
                        this.refreshSelection();
                    }
                    this.animTimer = 0;
                    // messageCode is cleared before setState, and the saved copy decides whether
                    // the cursor is restored and the details are recomputed for the entry at
                    // selectedIndex.
                    final byte appliedCode = this.messageCode;
                    this.messageCode = 0;
                    ActiveList.getInstance().dialogShown = false;
                    this.setState(1);
                    if (appliedCode < 10) {
                        GameScreen.selectedIndex = savedMenuIndex;
                        GameScreen.scrollOffset = savedScrollOffset;
                        GameScreen.listIndex = savedListIndex;
                        GameScreen.windowRow = savedWindowRow;
                        GameScreen.currentId = GameScreen.entryIds[GameScreen.selectedIndex];
                        World.computeDetails(World.party[GameScreen.partyIndex], GameScreen.currentId);
                        return;
                    }
                }
                break;
            }
            case 2: {
                if (GameCanvas.consumeKey(2)) {
                    --GameScreen.subMode;
                    GameScreen.subMode = ((GameScreen.subMode < 0) ? 1 : GameScreen.subMode);
                    GameScreen.listIndex = 0;
                    GameScreen.windowRow = 0;
                    this.refreshSelection();
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    ++GameScreen.subMode;
                    GameScreen.subMode = ((GameScreen.subMode > 1) ? 0 : GameScreen.subMode);
                    GameScreen.listIndex = 0;
                    GameScreen.windowRow = 0;
                    this.refreshSelection();
                    return;
                }
                // Moving up past the first entry hands focus back to the source tabs (state 2) and
                // keeps listIndex at 0. Each move reloads the piece's stats so the info panel
                // follows the cursor.
                if (GameCanvas.consumeKey(8)) {
                    --GameScreen.listIndex;
                    if (GameScreen.listIndex < 0) {
                        this.setState(2);
                        GameScreen.listIndex = 0;
                    }
                    GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
                    this.loadEquipStats();
                    --GameScreen.windowRow;
                    GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 0 : GameScreen.windowRow);
                    scrollUp();
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    ++GameScreen.listIndex;
                    GameScreen.listIndex = ((GameScreen.listIndex > (byte)(GameScreen.entryIds.length - 1)) ? ((byte)(GameScreen.entryIds.length - 1)) : GameScreen.listIndex);
                    GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
                    this.loadEquipStats();
                    if (GameScreen.visibleRows > 0) {
                        ++GameScreen.windowRow;
                        GameScreen.windowRow = ((GameScreen.windowRow > (short)(GameScreen.visibleRows - 1)) ? ((short)(GameScreen.visibleRows - 1)) : GameScreen.windowRow);
                        scrollDown();
                        return;
                    }
                    break;
                }
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(2);
                    return;
                }
                // Only a slot with a non-zero count can be equipped. The member cursor starts at
                // the first party position in state 4.
                if (GameCanvas.consumeKey(144) && GameScreen.entryCounts[GameScreen.listIndex] != 0) {
                    this.actorIndex = 0;
                    this.setState(4);
                    return;
                }
                break;
            }
            case 3: {
                switch (GameScreen.subSelection) {
                    case 0: {
                        // Target cursor wraps over the party: stepping up from 0 goes to the last
                        // member.
                        final byte maxPartyIndex = (byte)(World.party.length - 1);
                        if (GameCanvas.consumeKey(8)) {
                            --GameScreen.targetIndex;
                            GameScreen.targetIndex = ((GameScreen.targetIndex < 0) ? maxPartyIndex : GameScreen.targetIndex);
                        }
                        else if (GameCanvas.consumeKey(4)) {
                            ++GameScreen.targetIndex;
                            GameScreen.targetIndex = ((GameScreen.targetIndex > maxPartyIndex) ? 0 : GameScreen.targetIndex);
                        }
                        if (GameCanvas.consumeKey(1280)) {
                            this.setState(2);
                            return;
                        }
                        // The use check runs against the chosen target, then the 25-tick result in
                        // state 4 applies or refuses it based on the messageCode it set.
                        if (GameCanvas.consumeKey(144)) {
                            this.checkItemUse(GameScreen.targetIndex);
                            this.setState(4);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // The discard quantity is kept between 1 and the slot count. For example,
                        // with 3 owned, pressing key code 1 at 3 gives 4, which is clamped back to
                        // 3.
                        if (GameCanvas.consumeKey(2)) {
                            --GameScreen.subMode;
                            GameScreen.subMode = ((GameScreen.subMode < 1) ? 1 : GameScreen.subMode);
                        }
                        else if (GameCanvas.consumeKey(1)) {
                            ++GameScreen.subMode;
                            GameScreen.subMode = ((GameScreen.subMode > (byte)GameScreen.entryCounts[GameScreen.listIndex]) ? ((byte)GameScreen.entryCounts[GameScreen.listIndex]) : GameScreen.subMode);
                        }
                        if (GameCanvas.consumeKey(1280)) {
                            this.setState(2);
                            GameScreen.subMode = 0;
                            return;
                        }
                        if (GameCanvas.consumeKey(144)) {
                            this.discardItems();
                        }
                        break;
                    }
                }
                return;
            }
            // Stops the current music, starts track 0, hands the canvas to MainMenu and leaves
            // this screen on the bottom bar with subScreen 0.
            case 5: {
                MusicPlayer.stopPlayer();
                MusicPlayer.switchTrack(0);
                GameCanvas.getInstance().nextScene = MainMenu.getInstance();
                this.subScreen = 0;
                this.setState(0);
                break;
            }
        }
    }
    
    /**
     * State-4 logic: choosing who receives a piece of equipment, and the timed result after a
     * storage item was used or discarded.
     */
    private void updateTargetMenu() {
        switch (this.subScreen) {
            case 2: {
                // Going back does not return here, so key code 144 handled below in the same tick
                // still acts.
                if (GameCanvas.consumeKey(1280)) {
                    this.setState(3);
                }
                switch (GameScreen.subMode) {
                    case 0: {
                        if (GameCanvas.consumeKey(144)) {
                            this.unequipSelected();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Key codes 4 and 8 move actorIndex one party position with wraparound;
                        // the loop body returns on its first pass.
                        if (GameCanvas.consumeKey(4)) {
                            for (int i = 0; i < World.party.length; ++i) {
                                ++this.actorIndex;
                                this.actorIndex = ((this.actorIndex > World.party.length - 1) ? 0 : this.actorIndex);
                                return;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(8)) {
                            for (int i = 0; i < World.party.length; ++i) {
                                --this.actorIndex;
                                this.actorIndex = ((this.actorIndex < 0) ? ((byte)(World.party.length - 1)) : this.actorIndex);
                                return;
                            }
                            return;
                        }
                        if (GameCanvas.consumeKey(144)) {
                            // The piece's owner role must match the chosen member's role id before
                            // the compare view (state 6) opens; otherwise resultCode 4 shows a
                            // refusal in state 5.
                            final byte role = World.party[this.actorIndex];
                            if (this.ownerRole == role) {
                                this.setState(6);
                                return;
                            }
                            GameScreen.resultCode = 4;
                            this.setState(5);
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                ++this.animTimer;
                if (this.animTimer > 25) {
                    final byte savedMenuIndex = GameScreen.selectedIndex;
                    final byte savedScrollOffset = GameScreen.scrollOffset;
                    // Codes up to 10 mean the use was accepted: one copy leaves storage, the
                    // effect hits the target, and the list is reloaded. Code 21 follows a discard
                    // that already removed the items, so only the list is reloaded.
                    if (this.messageCode <= 10) {
                        World.getInstance().removeStorageItem(GameScreen.entryIds[GameScreen.listIndex], 1);
                        this.applyEffect(GameScreen.targetIndex);
                        this.refreshSelection();
                    }
                    this.animTimer = 0;
                    ActiveList.getInstance().dialogShown = false;
                    if (this.messageCode == 21) {
                        this.refreshSelection();
                    }
                    this.setState(1);
                    // Scroll is restored after setState(1) zeroed it, and currentId is re-read
                    // from the reloaded list at the saved position.
                    GameScreen.selectedIndex = savedMenuIndex;
                    GameScreen.scrollOffset = savedScrollOffset;
                    this.messageCode = 0;
                    GameScreen.currentId = GameScreen.entryIds[GameScreen.selectedIndex];
                }
                break;
            }
        }
    }
    
    /**
     * Compare view: key code 1280 returns to member choice, and key code 144 advances to the
     * confirm box. Both are checked in the same tick.
     */
    private void handleEquipCompare() {
        if (GameCanvas.consumeKey(1280)) {
            this.setState(4);
        }
        if (GameCanvas.consumeKey(144)) {
            this.setState(7);
        }
    }
    
    /**
     * Confirm box: key code 1280 returns to the compare view, and key code 144 attempts the equip.
     */
    private void handleEquipConfirm() {
        if (GameCanvas.consumeKey(1280)) {
            this.setState(6);
        }
        if (GameCanvas.consumeKey(144)) {
            this.equipSelected();
        }
    }
    
    /**
     * Applies the accepted item effect to the member at targetIndex, chosen by effectKind.
     * computeStats runs first, since the hp and mp caps are read from charStats columns 4 and 3.
     * Kinds 4 and 9 to 11 clear a single status slot of partyStatus, kind 5 clears slots 1 and up
     * for every member, and kind 3 refills hp and mp for the whole party.
     */
    public final void applyEffect(final byte targetIndex) {
        final byte role = World.party[targetIndex];
        World.getInstance();
        World.computeStats(role);
        switch (GameScreen.effectKind) {
            case 1: {
                // Adds effectValue to hp and caps the result: hp 90 of 100 plus 30 ends at 100.
                World.hp[role] += this.effectValue;
                if (World.hp[role] >= World.charStats[role][4]) {
                    World.hp[role] = World.charStats[role][4];
                    return;
                }
                break;
            }
            case 2: {
                World.mp[role] += this.effectValue;
                if (World.mp[role] >= World.charStats[role][3]) {
                    World.mp[role] = World.charStats[role][3];
                    return;
                }
                break;
            }
            case 3: {
                for (int i = 0; i < World.party.length; ++i) {
                    World.hp[World.party[i]] = World.charStats[World.party[i]][4];
                    World.mp[World.party[i]] = World.charStats[World.party[i]][3];
                }
                return;
            }
            case 4: {
                BattleScene.getInstance().partyStatus[role][1] = 0;
                return;
            }
            case 5: {
                for (int i = 0; i < World.party.length; ++i) {
                    final byte memberId = World.party[i];
                    for (int statusIdx = 1; statusIdx < BattleScene.getInstance().partyStatus[memberId].length; ++statusIdx) {
                        BattleScene.getInstance().partyStatus[memberId][statusIdx] = 0;
                    }
                }
                return;
            }
            case 6: {
                // raise every skill that is not yet at max level by one
                int skillCount = 0;
                byte[] allSkills = null;
                for (int i = 0; i < World.party.length; ++i) {
                    final byte memberId = World.party[i];
                    final short memberLevel = World.levels[memberId];
                    final byte[] charSkills = GameData.skillData[memberId];
                    // The unlocked prefix is counted as in loadSkillList (required level in column
                    // 3 against the member's level), but without the stage rule.
                    for (int skillIdx = 0; skillIdx < charSkills.length && GameData.skillValues[charSkills[skillIdx]][3] <= memberLevel; ++skillIdx) {
                        skillCount = skillIdx + 1;
                    }
                    if (ScriptRunner.getInstance().hasSlotEntries(memberId)) {
                        final byte[] slotSkills = ScriptRunner.getInstance().getSlotValues(memberId);
                        allSkills = new byte[skillCount + slotSkills.length];
                        for (int j = 0; j < allSkills.length; ++j) {
                            if (j < skillCount) {
                                allSkills[j] = charSkills[j];
                            }
                            else {
                                allSkills[j] = slotSkills[j - skillCount];
                            }
                        }
                    }
                    else {
                        allSkills = new byte[skillCount];
                        for (int j = 0; j < skillCount; ++j) {
                            allSkills[j] = charSkills[j];
                        }
                    }
                    for (int j = 0; j < allSkills.length; ++j) {
                        // World.indexOf maps a skill id to its position in the counts arrays; a
                        // level below maxLevel rises by one.
                        final int skillPos = World.indexOf(memberId, allSkills[j]);
                        if (World.counts[memberId][0][skillPos] < World.maxLevel) {
                            World.counts[memberId][0][skillPos]++;
                        }
                    }
                }
                return;
            }
            case 7: {
                // Revival clears every status slot, including slot 0, which isDead reads.
                for (int i = 0; i < BattleScene.getInstance().partyStatus[role].length; ++i) {
                    BattleScene.getInstance().partyStatus[role][i] = 0;
                }
                // Item id 41 revives with 20% of max hp using integer division: max 310 gives 62.
                // Any other revive item restores full hp.
                if (GameScreen.entryIds[GameScreen.listIndex] == 41) {
                    World.hp[role] = (short)(World.charStats[role][4] * 20 / 100);
                    return;
                }
                World.hp[role] = World.charStats[role][4];
                return;
            }
            case 9: {
                BattleScene.getInstance().partyStatus[role][2] = 0;
                return;
            }
            case 10: {
                BattleScene.getInstance().partyStatus[role][3] = 0;
                return;
            }
            case 11: {
                BattleScene.getInstance().partyStatus[role][4] = 0;
                break;
            }
        }
    }
    
    /**
     * Sets messageCode for a use check without changing any game state. Single-target kinds first
     * require the target's hp above 0 (otherwise 22), then need or condition: hp or mp below max,
     * or the matching status set to -1. Kinds 3, 5 and 6 test the whole party; kind 7 needs the
     * target to be dead. Kinds without a case leave messageCode as it was.
     */
    public final void checkItemUse(final byte targetIndex) {
        switch (GameScreen.effectKind) {
            case 1: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    if (!isFull(targetIndex, 0)) {
                        this.messageCode = 1;
                        // Accepted hp and mp uses copy the amount from groupData column 2 into
                        // effectValue for applyEffect.
                        this.effectValue = ResourceLoader.groupData[GameScreen.currentId][2];
                    }
                    else {
                        this.messageCode = 11;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
            case 2: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    if (!isFull(targetIndex, 1)) {
                        this.messageCode = 2;
                        this.effectValue = ResourceLoader.groupData[GameScreen.currentId][2];
                    }
                    else {
                        this.messageCode = 12;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
            case 3: {
                if (anyRoleHurt()) {
                    this.messageCode = 3;
                    this.effectValue = ResourceLoader.groupData[GameScreen.currentId][2];
                }
                else {
                    this.messageCode = 13;
                }
                break;
            }
            case 4: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    if (hasAilment(targetIndex, 0)) {
                        this.messageCode = 4;
                    }
                    else {
                        this.messageCode = 14;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
            case 5: {
                if (anyAilment()) {
                    this.messageCode = 5;
                }
                else {
                    this.messageCode = 15;
                }
                break;
            }
            case 6: {
                if (anySkillBelowMaxLevel()) {
                    this.messageCode = 6;
                }
                else {
                    this.messageCode = 16;
                }
                break;
            }
            case 7: {
                if (isDead(targetIndex)) {
                    this.messageCode = 7;
                }
                else {
                    this.messageCode = 17;
                }
                break;
            }
            case 9: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    if (hasAilment(targetIndex, 2)) {
                        this.messageCode = 9;
                    }
                    else {
                        this.messageCode = 19;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
            case 10: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    if (hasAilment(targetIndex, 3)) {
                        this.messageCode = 10;
                    }
                    else {
                        this.messageCode = 30;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
            case 11: {
                if (World.hp[World.party[targetIndex]] > 0) {
                    // Kind 11 reads ailment 1 (partyStatus slot 4) and, when it is set, reports
                    // code 8, whose text showEffectMessage builds for this case.
                    if (hasAilment(targetIndex, 1)) {
                        this.messageCode = 8;
                    }
                    else {
                        this.messageCode = 18;
                    }
                }
                else {
                    this.messageCode = 22;
                }
                break;
            }
        }
    }
    
    /**
     * Returns true as soon as any party member has an unlocked or slot skill whose level counter
     * is still below World.maxLevel. The skill list is built the same way as in applyEffect kind
     * 6.
     */
    private static boolean anySkillBelowMaxLevel() {
        int skillCount = 0;
        byte[] allSkills = null;
        for (int i = 0; i < World.party.length; ++i) {
            final byte memberId = World.party[i];
            final short memberLevel = World.levels[memberId];
            final byte[] charSkills = GameData.skillData[memberId];
            for (int skillIdx = 0; skillIdx < charSkills.length && GameData.skillValues[charSkills[skillIdx]][3] <= memberLevel; ++skillIdx) {
                skillCount = skillIdx + 1;
            }
            if (ScriptRunner.getInstance().hasSlotEntries(memberId)) {
                final byte[] slotSkills = ScriptRunner.getInstance().getSlotValues(memberId);
                allSkills = new byte[skillCount + slotSkills.length];
                for (int j = 0; j < allSkills.length; ++j) {
                    if (j < skillCount) {
                        allSkills[j] = charSkills[j];
                    }
                    else {
                        allSkills[j] = slotSkills[j - skillCount];
                    }
                }
            }
            else {
                allSkills = new byte[skillCount];
                for (int j = 0; j < skillCount; ++j) {
                    allSkills[j] = charSkills[j];
                }
            }
            for (int j = 0; j < allSkills.length; ++j) {
                if (World.counts[memberId][0][World.indexOf(memberId, allSkills[j])] < World.maxLevel) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A member counts as dead while partyStatus slot 0 of its role holds -1.
     */
    private static boolean isDead(final int memberIndex) {
        if (BattleScene.getInstance().partyStatus[World.party[memberIndex]][0] == -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Any status slot from 1 upward at -1, for any party member, counts as an ailment; slot 0 is
     * left to isDead.
     */
    private static boolean anyAilment() {
        for (int i = 0; i < World.party.length; ++i) {
            byte role;
            for (int j = 1; j < BattleScene.getInstance().partyStatus[role = World.party[i]].length; ++j) {
                if (BattleScene.getInstance().partyStatus[role][j] == -1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Maps ailment numbers to status slots: 0 reads slot 1, 1 reads slot 4, 2 reads slot 2, 3
     * reads slot 3. A value of -1 means the ailment is active, and an unknown number returns
     * false.
     */
    private static boolean hasAilment(final int memberIndex, final int ailment) {
        final byte role = World.party[memberIndex];
        switch (ailment) {
            case 0: {
                if (BattleScene.getInstance().partyStatus[role][1] == -1) {
                    return true;
                }
                break;
            }
            case 1: {
                if (BattleScene.getInstance().partyStatus[role][4] == -1) {
                    return true;
                }
                break;
            }
            case 2: {
                if (BattleScene.getInstance().partyStatus[role][2] == -1) {
                    return true;
                }
                break;
            }
            case 3: {
                if (BattleScene.getInstance().partyStatus[role][3] == -1) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Recomputes each member's stats and returns true when anyone has hp or mp below max
     * (charStats columns 4 and 3).
     */
    private static boolean anyRoleHurt() {
        for (int i = 0; i < World.party.length; ++i) {
            final byte role;
            World.getInstance();
            World.computeStats(role = World.party[i]);
            if (World.hp[role] < World.charStats[role][4] || World.mp[role] < World.charStats[role][3]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Kind 0 compares hp with column 4 and kind 1 compares mp with column 3; any other kind
     * returns false.
     */
    private static boolean isFull(final int memberIndex, final int kind) {
        final byte role;
        World.getInstance();
        World.computeStats(role = World.party[memberIndex]);
        switch (kind) {
            case 0: {
                if (World.hp[role] >= World.charStats[role][4]) {
                    return true;
                }
                break;
            }
            case 1: {
                if (World.mp[role] >= World.charStats[role][3]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Removes subMode copies of the highlighted item; code 21 then shows the discard text and
     * reloads the list in state 4.
     */
    private void discardItems() {
        World.getInstance().removeStorageItem(GameScreen.entryIds[GameScreen.listIndex], GameScreen.subMode);
        this.messageCode = 21;
        this.setState(4);
    }
    
    /**
     * Clears the highlighted slot of the shown member, reloads the list, and shows result 2, after
     * which state 5 returns to the focused list in state 3.
     */
    private void unequipSelected() {
        World.getInstance().unequipSlot(World.party[GameScreen.partyIndex], GameScreen.listIndex);
        this.refreshSelection();
        GameScreen.resultCode = 2;
        this.setState(5);
    }
    
    /**
     * Checks owner role and required level again, then equips at the highlighted slot. On success
     * the list is reloaded, the scroll position restored, and the stats re-read for whatever entry
     * now sits at listIndex. Result codes: 1 equipped, 5 level too low, 4 wrong owner.
     */
    private void equipSelected() {
        final byte role;
        if (this.ownerRole == (role = World.party[this.actorIndex])) {
            if (World.levels[role] >= this.useLevel) {
                World.getInstance().equip(role, GameScreen.currentId, this.equipType, GameScreen.listIndex);
                final byte savedMenuIndex = GameScreen.selectedIndex;
                final byte savedScrollOffset = GameScreen.scrollOffset;
                this.refreshSelection();
                GameScreen.selectedIndex = savedMenuIndex;
                GameScreen.scrollOffset = savedScrollOffset;
                GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
                this.loadEquipStats();
                GameScreen.resultCode = 1;
            }
            else {
                GameScreen.resultCode = 5;
            }
        }
        else {
            GameScreen.resultCode = 4;
        }
        this.setState(5);
    }
    
    /**
     * Opening a sub-screen resets ActiveList and loads the sub-screen's list for the member at
     * partyIndex.
     */
    private void enterSubScreen(final byte mode) {
        this.subScreen = mode;
        ActiveList.getInstance().reset();
        this.refreshSelection();
    }
    
    /**
     * Draws only when needsRedraw is set. States 2 to 5 first draw the sub-screen beneath and then
     * their own panel on top, while states 6 and 7 draw their own views alone.
     */
    public final void render(final Graphics g) {
        if (!this.needsRedraw) {
            return;
        }
        switch (this.state) {
            case 0: {
                if (World.flying) {
                    GameData.bgSprite.draw(g);
                }
                this.drawBottomBar(g);
                break;
            }
            case 1: {
                this.drawSubMenu(g);
                break;
            }
            case 2: {
                this.drawSubMenu(g);
                this.drawSecondarySub(g);
                break;
            }
            case 3: {
                this.drawSubMenu(g);
                this.drawAltSub(g);
                break;
            }
            case 4: {
                this.drawSubMenu(g);
                this.drawItemSub(g);
                break;
            }
            case 5: {
                this.drawSubMenu(g);
                showResultMessage();
                break;
            }
            case 6: {
                this.drawStatsCompare(g);
                break;
            }
            case 7: {
                this.drawEquipConfirm(g);
                break;
            }
        }
        this.needsRedraw = false;
    }
    
    private static void drawIntro(final Graphics g) {
        MainMenu.getInstance().drawPage(MainMenu.introText, g, 20);
    }
    
    /**
     * Four system options drawn from glyph group 2, 21 pixels apart; the option at listIndex gets
     * the selected colour.
     */
    private void drawSystemMenu(final Graphics g) {
        this.drawHeaderFrame(g, 0);
        this.drawPanel(g, 3548436, 75, 116, 90, 92);
        this.drawListPanel(g, 7755858, 10914680, 4, 3, GameScreen.listIndex, GameScreen.scrollOffset, 80, 120, 80, 20);
        for (byte i = 0; i < 4; ++i) {
            final int col;
            if (GameScreen.listIndex == i) {
                col = 16777215;
            }
            else {
                col = 5849662;
            }
            this.drawIconRow(g, col, 2, i, 108, 125 + 21 * i);
        }
    }
    
    /**
     * Title and body come from ScriptRunner.groupedStrings[lastTaskId]. The title panel is sized
     * and centred on x 120 from the title's character count: 4 characters at charWidth 12 give a
     * width of 68 at x 86. An empty title gets no panel.
     */
    public final void drawDescription(final Graphics g) {
        this.drawHeaderFrame(g, 1);
        int chars = 0;
        if (ScriptRunner.groupedStrings[ScriptRunner.lastTaskId][0].length() != 0) {
            chars = ScriptRunner.groupedStrings[ScriptRunner.lastTaskId][0].length();
            this.drawPanel(g, 11633501, 120 - chars * Fonts.charWidth / 2 - 10, 72, chars * Fonts.charWidth + 20, Fonts.lineHeight + 10);
        }
        DrawUtil.drawText(g, ScriptRunner.groupedStrings[ScriptRunner.lastTaskId][0], 120, 94, 33, 16777215);
        this.drawBox(g, 9071433, 11765343, 45, 110, 154, 125);
        drawTextBlock(g, 2035968, ScriptRunner.groupedStrings[ScriptRunner.lastTaskId][1], 47, 115, 140, 0);
    }
    
    /**
     * Rows are drawn only for entries inside the window and before entryTotal, each 21 pixels
     * below the last. Empty slots show a placeholder, and the description shows only for a
     * non-empty highlighted slot.
     */
    public final void drawStorageList(final Graphics g) {
        this.drawHeaderFrame(g, 0);
        this.drawPanel(g, 3548436, 42, 75, 156, 92);
        this.drawListPanel(g, 7755858, 10914680, 4, World.storage.length, GameScreen.windowRow, GameScreen.scrollOffset, 48, 80, 144, 20);
        for (int i = GameScreen.scrollOffset; i < GameScreen.scrollOffset + GameScreen.visibleRows && i <= GameScreen.entryTotal - 1; ++i) {
            final int col;
            if (i == GameScreen.listIndex) {
                col = 16777215;
            }
            else {
                col = 5849662;
            }
            final byte id = GameScreen.entryIds[i];
            if (GameScreen.entryCounts[i] != 0) {
                DrawUtil.drawText(g, ResourceLoader.keys[id], 88, 100 + (i - GameScreen.scrollOffset) * 21, 33, col);
                DrawUtil.drawText(g, "X" + String.valueOf(GameScreen.entryCounts[i]), 148, 100 + (i - GameScreen.scrollOffset) * 21, 33, col);
            }
            else {
                DrawUtil.drawText(g, "\u7a7a", 115, 100 + (i - GameScreen.scrollOffset) * 21, 33, col);
            }
        }
        this.drawBox(g, 9071433, 11765343, 36, 170, 167, 65);
        if (GameScreen.entryCounts[GameScreen.listIndex] != 0) {
            drawTextBlock(g, 2035968, ResourceLoader.values[GameScreen.currentId], 40, 172, 145, 0);
        }
    }
    
    // each glyph is a 12x12 bitmap packed into 18 bytes
    private void drawGlyph(final Graphics g, final int index, final int x, final int y) {
        // Glyph bits are read most significant first; bit number b = i*8+j lands at column b%12
        // and row b/12. For example, byte 1 bit 4 is b 12, which is column 0 of row 1. Each set
        // bit is drawn as a one-pixel line.
        for (int offset = index * 18, i = 0; i < 18; ++i) {
            for (int j = 0; j < 8; ++j) {
                if ((this.fontData[offset + i] & 1 << 7 - j) != 0x0) {
                    g.drawLine(x + ((i << 3) + j) % 12, y + ((i << 3) + j) / 12, x + ((i << 3) + j) % 12, y + ((i << 3) + j) / 12);
                }
            }
        }
    }
    
    /**
     * Draws one glyph word. Type 0 stacks its glyphs downward 13 pixels apart, types 1 to 5 place
     * them rightward 13 pixels apart, and type 6 stacks group-1 words in a fixed colour, ignoring
     * the color argument.
     */
    public final void drawIconRow(final Graphics g, final int color, final int type, final int index, final int x, final int y) {
        switch (type) {
            case 0: {
                g.setColor(color);
                for (byte i = 0; i < GameScreen.glyphWords[type][index].length; ++i) {
                    this.drawGlyph(g, GameScreen.glyphWords[type][index][i], x, y + i * 13);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                g.setColor(color);
                for (byte i = 0; i < GameScreen.glyphWords[type][index].length; ++i) {
                    this.drawGlyph(g, GameScreen.glyphWords[type][index][i], x + i * 13, y);
                }
                break;
            }
            case 6: {
                g.setColor(16777215);
                for (byte i = 0; i < GameScreen.glyphWords[1][index].length; ++i) {
                    this.drawGlyph(g, GameScreen.glyphWords[1][index][i], x, y + i * 13);
                }
                break;
            }
        }
    }
    
    /**
     * Draws the member portrait, the two source tabs (lit only from state 2 on for the current
     * subMode) and the list. List rows are lit only from state 3 on. Passing a total of 0 for the
     * member's own slots keeps the scroll arrows hidden.
     */
    private void drawEquipList(final Graphics g) {
        this.drawHeaderFrame(g, 0);
        this.drawPortrait(g, GameScreen.partyIndex, 0);
        for (int i = 0; i < 2; ++i) {
            final int col;
            if (this.state < 2 || i != GameScreen.subMode) {
                col = 11633501;
            }
            else {
                col = 9728372;
            }
            this.drawPanel(g, col, 80 + i * 55, 70, 50, 18);
        }
        for (int i = 0; i < 2; ++i) {
            final int col;
            if (this.state < 2 || i != GameScreen.subMode) {
                col = 5849662;
            }
            else {
                col = 16777215;
            }
            this.drawIconRow(g, col, 4, i + 3, 93 + i * 55, 73);
        }
        this.drawPanel(g, 3548436, 65, 90, 137, 72);
        final int selectedColor;
        final int normalColor;
        if (this.state < 3) {
            selectedColor = 10914680;
            normalColor = 10914680;
        }
        else {
            selectedColor = 7755858;
            normalColor = 10914680;
        }
        final int length;
        if (GameScreen.subMode == 1) {
            length = World.inventory.length;
        }
        else {
            length = 0;
        }
        this.drawListPanel(g, selectedColor, normalColor, 3, length, GameScreen.windowRow, GameScreen.scrollOffset, 70, 95, 127, 20);
        if (GameScreen.subMode == 0) {
            // With the member's own slots shown, the effect images are drawn beside the rows, 22
            // pixels apart.
            for (int i = 0; i < GameScreen.effectImages.length; ++i) {
                DrawUtil.drawImageRegion(g, GameScreen.effectImages[i], 0, 165, 97 + i * 22, 0);
            }
        }
        for (int i = GameScreen.scrollOffset; i < GameScreen.scrollOffset + GameScreen.visibleRows && i <= GameScreen.entryTotal - 1; ++i) {
            final int col;
            if (this.state < 3 || i != GameScreen.listIndex) {
                col = 5849662;
            }
            else {
                col = 16777215;
            }
            if (GameScreen.subMode == 1) {
                final byte id = GameScreen.entryIds[i];
                if (GameScreen.entryCounts[i] != 0) {
                    DrawUtil.drawText(g, GameData.equipNames[id], 115, 116 + (i - GameScreen.scrollOffset) * 21, 33, col);
                    DrawUtil.drawText(g, "X" + String.valueOf(GameScreen.entryCounts[i]), 170, 118 + (i - GameScreen.scrollOffset) * 21, 33, col);
                }
                else {
                    DrawUtil.drawText(g, "[\u7a7a]", 130, 116 + (i - GameScreen.scrollOffset) * 21, 33, col);
                }
            }
            if (GameScreen.subMode == 0) {
                if (GameScreen.entryCounts[i] != 0) {
                    DrawUtil.drawText(g, GameData.equipNames[GameScreen.entryIds[i]], 115, 116 + (i - GameScreen.scrollOffset) * 21, 33, col);
                }
                else {
                    DrawUtil.drawText(g, "[\u7a7a]", 115, 116 + (i - GameScreen.scrollOffset) * 21, 33, col);
                }
            }
        }
        this.drawBox(g, 9071433, 11765343, 35, 164, 170, 75);
        if (GameScreen.entryCounts[GameScreen.listIndex] != 0) {
            this.drawEquipInfo(g, 120, 185);
        }
    }
    
    /**
     * Builds three centred lines: the owner's name and required level, the first stat, and the
     * second stat, which is left blank when magicStat is 0. Anchor 33 is Graphics.HCENTER|BOTTOM,
     * so x is the centre of each line.
     */
    private void drawEquipInfo(final Graphics g, final int x, final int y) {
        String owner = null;
        String firstLabel = null;
        String secondLabel = null;
        final String[] lines = new String[3];
        switch (this.ownerRole) {
            case 0: {
                owner = "\u5b81\u7504";
                break;
            }
            case 1: {
                owner = "\u4e91\u51cc";
                break;
            }
            case 2: {
                owner = "\u6668\u6615";
                break;
            }
        }
        switch (this.equipType) {
            case 1: {
                firstLabel = "\u7269\u7406\u653b\u51fb";
                secondLabel = "\u6cd5\u672f\u653b\u51fb";
                break;
            }
            case 2:
            case 3: {
                firstLabel = "\u7269\u7406\u9632\u5fa1";
                secondLabel = "\u6cd5\u672f\u9632\u5fa1";
                break;
            }
        }
        lines[0] = owner + "\u4e13\u5c5e " + "\u4f7f\u7528\u7b49\u7ea7" + this.useLevel;
        lines[1] = firstLabel + this.physicalStat;
        if (this.magicStat == 0) {
            lines[2] = "";
        }
        else {
            lines[2] = secondLabel + this.magicStat;
        }
        g.setColor(2035968);
        for (int i = 0; i < 3; ++i) {
            g.drawString(lines[i], x, y + i * Fonts.lineHeight, 33);
        }
    }
    
    /**
     * Panel with the money icon and World.gold drawn as a number.
     */
    public final void drawMoney(final Graphics g) {
        this.drawPanel(g, 9663327, 88, 235, 76, 20);
        DrawUtil.drawImageRegion(g, GameScreen.moneyImage, 0, 91, 238, 0);
        DrawUtil.drawNumber(g, World.gold, 135, 245, 2, 3);
    }
    
    /**
     * The bar image is drawn twice side by side, then six stacked glyph words, 20 pixels apart,
     * with the one at menuIndex in the selected colour.
     */
    private void drawBottomBar(final Graphics g) {
        DrawUtil.drawImageRegion(g, GameScreen.bottomBarImage, 0, 38, 255, 0);
        DrawUtil.drawImageRegion(g, GameScreen.bottomBarImage, 2, 38 + GameScreen.bottomBarImage.getWidth(), 255, 0);
        for (byte i = 0; i < 6; ++i) {
            final int col;
            if (i == GameScreen.menuIndex) {
                col = 3613970;
            }
            else {
                col = 16115157;
            }
            this.drawIconRow(g, col, 0, i, 66 + i * 20, 274);
        }
    }
    
    /**
     * Base view for every state from 1 to 5, chosen by subScreen.
     */
    private void drawSubMenu(final Graphics g) {
        switch (this.subScreen) {
            case 0: {
                this.drawRoleStatus(g);
                break;
            }
            case 1: {
                this.drawSkillList(g, GameScreen.partyIndex, GameScreen.entryIds.length, 0);
                break;
            }
            case 2: {
                this.drawEquipList(g);
                break;
            }
            case 3: {
                this.drawStorageList(g);
                break;
            }
            case 4: {
                this.drawDescription(g);
                break;
            }
            case 5: {
                this.drawSystemMenu(g);
                break;
            }
        }
    }
    
    /**
     * State-2 overlay: the skill confirm box, the equipment view again (to relight the tabs), the
     * storage use/discard options, or the system page.
     */
    private void drawSecondarySub(final Graphics g) {
        switch (this.subScreen) {
            case 1: {
                this.drawConfirmBox(g);
                break;
            }
            case 2: {
                this.drawEquipList(g);
                break;
            }
            case 3: {
                this.drawUseOptions(g);
                break;
            }
            case 5: {
                this.drawSystemPage(g);
                break;
            }
        }
    }
    
    private void drawConfirmBox(final Graphics g) {
        this.drawBox(g, 6112574, 9923675, 85, 150, 75, 30);
        this.drawIconRow(g, 0, 4, 1, 110, 160);
    }
    
    /**
     * The getInstance calls only make sure the singleton exists. The two options are words 1 and 2
     * of glyph group 4.
     */
    private void drawUseOptions(final Graphics g) {
        getInstance();
        this.drawPanel(g, 3548436, 82, 150, 75, 52);
        getInstance();
        this.drawListPanel(g, 7755858, 10914680, 2, 1, GameScreen.subSelection, 0, 86, 155, 67, 20);
        for (byte i = 0; i < 2; ++i) {
            final int col;
            if (i == GameScreen.subSelection) {
                col = 16777215;
            }
            else {
                col = 5849662;
            }
            this.drawIconRow(g, col, 4, i + 1, 105, 160 + i * 20);
        }
    }
    
    /**
     * Volume and intro pages use header footer mode 1; the save and exit pages use mode 0.
     */
    private void drawSystemPage(final Graphics g) {
        if (GameScreen.listIndex != 1 && GameScreen.listIndex != 2) {
            this.drawHeaderFrame(g, 0);
        }
        else {
            this.drawHeaderFrame(g, 1);
        }
        switch (GameScreen.listIndex) {
            case 0: {
                this.drawSaveSlots(g, GameScreen.windowRow);
                break;
            }
            case 1: {
                this.drawVolume(g);
                break;
            }
            case 2: {
                drawIntro(g);
                break;
            }
            case 3: {
                this.drawSystemMenu(g);
                break;
            }
        }
    }
    
    /**
     * Three slot rows, 50 pixels apart. An empty slot (column 1 is 0) shows a placeholder. A used
     * slot shows a group-1 word from column 0, a fixed label, column 1 as a number and the
     * ScriptRunner string indexed by column 2.
     */
    public final void drawSaveSlots(final Graphics g, final int selected) {
        this.drawPanel(g, 3548436, 50, 85, 140, 150);
        this.drawListPanel(g, 7755858, 10914680, 3, 1, selected, 0, 54, 90, 132, 46);
        for (byte i = 0; i < 3; ++i) {
            final int col;
            if (selected == i) {
                col = 16777215;
            }
            else {
                col = 5849662;
            }
            if (GameData.slotData[i][1] == 0) {
                DrawUtil.drawText(g, "<\u7a7a>", 120, 115 + i * 50, 33, col);
            }
            else {
                this.drawIconRow(g, col, 1, GameData.slotData[i][0], 80, 92 + i * 50);
                this.drawIconRow(g, col, 3, 8, 130, 92 + i * 50);
                DrawUtil.drawNumber(g, GameData.slotData[i][1], 160, 93 + i * 50, 1, 0);
                DrawUtil.drawText(g, ScriptRunner.strings[GameData.slotData[i][2]], 70, 110 + i * 50, 0, col);
            }
        }
    }
    
    /**
     * Six empty slider segments are drawn, then one filled segment for each volume step on top,
     * each a 6-pixel slice placed 10 pixels apart. Volume 4 fills the segments at x 90, 100, 110
     * and 120.
     */
    public final void drawVolume(final Graphics g) {
        this.drawBox(g, 9071433, 11765343, 69, 125, 100, 70);
        DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 0, 75, 155, 0);
        DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 2, 155, 155, 0);
        for (int i = 0; i < 6; ++i) {
            DrawUtil.drawImageClipped(g, GameScreen.sliderImages[0], 0 + i * 6, 0, 6, 18, 0, 90 + i * 10, 150);
        }
        for (int i = 0; i < MusicPlayer.volume; ++i) {
            DrawUtil.drawImageClipped(g, GameScreen.sliderImages[1], 0 + i * 6, 0, 6, 18, 0, 90 + i * 10, 150);
        }
        g.setColor(16317367);
        g.drawString("\u5173", 85, 170, 0);
        g.drawString("\u5f00", 140, 170, 0);
    }
    
    /**
     * State-3 overlay. Case 5 clears the whole 240 by 320 screen to colour 0 before the scene
     * switch.
     */
    private void drawAltSub(final Graphics g) {
        switch (this.subScreen) {
            case 1: {
                this.showHealMessage();
                break;
            }
            case 2: {
                this.drawEquipList(g);
                break;
            }
            case 3: {
                this.drawUseTarget(g);
                break;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            }
        }
    }
    
    /**
     * Lists party members 21 pixels apart. Mode 1 adds an hp bar and mode 2 an mp bar for each
     * member; any other mode shows names only.
     */
    private void drawPartyTargets(final Graphics g, final int selected, final int mode) {
        for (byte i = 0; i < World.party.length; ++i) {
            final int col;
            if (i == selected) {
                col = 16777215;
            }
            else {
                col = 5849662;
            }
            this.drawIconRow(g, col, 1, World.party[i], 80, 136 + i * 21);
            switch (mode) {
                case 1: {
                    drawMemberBar(g, i, 0, 1);
                    break;
                }
                case 2: {
                    drawMemberBar(g, i, 1, 2);
                    break;
                }
            }
        }
    }
    
    /**
     * Bar width is current times 35 divided by max, with a floor of 1 pixel. For example, 120 of
     * 300 gives 14, and 0 gives 1 so that the bar stays visible.
     */
    private static void drawMemberBar(final Graphics g, final int memberIndex, final int kind, final int barMode) {
        final int current = World.getInstance().getValue(World.party[memberIndex], 0, kind);
        int width;
        if ((width = current * 35 / World.getInstance().getValue(World.party[memberIndex], 1, kind)) <= 0) {
            width = 1;
        }
        drawBars(g, 105, 142 + memberIndex * 20, width, width, 35, barMode);
        DrawUtil.drawNumber(g, current, 160, 140 + memberIndex * 20, 2, 24);
    }
    
    /**
     * Only codes 1 and 10 produce a dialog; code 1 includes the heal percent stored by
     * prepareHeal.
     */
    private void showHealMessage() {
        String text = null;
        switch (this.messageCode) {
            case 1: {
                text = "\u6240\u6709\u4eba\u751f\u547d\u503c+" + this.healPercent + "%";
                break;
            }
            case 10: {
                text = "\u6240\u6709\u4eba\u7684\u751f\u547d\u503c\u5df2\u6ee1";
                break;
            }
        }
        if (text != null) {
            DialogPanel.getInstance().setMode(5, text.toCharArray());
        }
    }
    
    /**
     * Option 0 draws the target list, with hp or mp bars for item kinds 1 and 2 (groupData column
     * 1). Option 1 draws the discard quantity under the item name.
     */
    private void drawUseTarget(final Graphics g) {
        switch (GameScreen.subSelection) {
            case 0: {
                final byte kind;
                if ((kind = (byte)ResourceLoader.groupData[GameScreen.currentId][1]) < 3 && kind > 0) {
                    getInstance();
                    this.drawPanel(g, 3548436, 72, 127, 95, 72);
                    getInstance();
                    this.drawListPanel(g, 7755858, 10914680, 3, 2, GameScreen.targetIndex, 0, 76, 132, 87, 20);
                    this.drawPartyTargets(g, GameScreen.targetIndex, kind);
                    return;
                }
                getInstance();
                this.drawPanel(g, 3548436, 82, 135, 75, 72);
                getInstance();
                this.drawListPanel(g, 7755858, 10914680, 3, 2, GameScreen.targetIndex, 0, 86, 140, 67, 20);
                for (byte i = 0; i < World.party.length; ++i) {
                    final int col;
                    if (i == GameScreen.targetIndex) {
                        col = 16777215;
                    }
                    else {
                        col = 5849662;
                    }
                    this.drawIconRow(g, col, 1, World.party[i], 105, 144 + i * 21);
                }
                return;
            }
            case 1: {
                this.drawPanel(g, 9923675, 70, 150, 100, 48);
                DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 0, 73, 165, 0);
                DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 2, 157, 165, 0);
                DrawUtil.drawText(g, ResourceLoader.keys[GameScreen.entryIds[GameScreen.listIndex]], 120, 175, 33, 16777215);
                DrawUtil.drawText(g, String.valueOf(GameScreen.subMode), 120, 175 + Fonts.lineHeight, 33, 16777215);
                break;
            }
        }
    }
    
    private void drawItemSub(final Graphics g) {
        switch (this.subScreen) {
            case 2: {
                this.drawEquipTargets(g);
                break;
            }
            case 3: {
                this.showEffectMessage(GameScreen.targetIndex);
                break;
            }
        }
    }
    
    /**
     * subMode 0 shows the unequip confirm box; subMode 1 lists the party with the member at
     * actorIndex lit.
     */
    private void drawEquipTargets(final Graphics g) {
        switch (GameScreen.subMode) {
            case 0: {
                this.drawBox(g, 6112574, 9923675, 85, 160, 75, 30);
                this.drawIconRow(g, 0, 4, 0, 110, 170);
                return;
            }
            case 1: {
                getInstance();
                this.drawPanel(g, 3548436, 90, 145, 75, 72);
                getInstance();
                this.drawListPanel(g, 7755858, 10914680, 3, 2, this.actorIndex, 0, 94, 150, 67, 20);
                for (byte i = 0; i < World.party.length; ++i) {
                    final int col;
                    if (i == this.actorIndex) {
                        col = 16777215;
                    }
                    else {
                        col = 5849662;
                    }
                    this.drawIconRow(g, col, 1, World.party[i], 115, 156 + i * 20);
                }
                break;
            }
        }
    }
    
    /**
     * Turns messageCode into dialog text. Codes for a single target insert the name of the role at
     * World.party[targetIndex]. Codes without a case open no dialog.
     */
    public final void showEffectMessage(final byte targetIndex) {
        String text = null;
        switch (this.messageCode) {
            case 1: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u751f\u547d\u503c+" + this.effectValue;
                break;
            }
            case 2: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u771f\u6c14\u503c+" + this.effectValue;
                break;
            }
            case 3: {
                text = "\u6062\u590d\u5168\u4f53\u751f\u547d\u548c\u771f\u6c14";
                break;
            }
            case 4: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = "\u89e3\u9664" + name + "\u4e2d\u6bd2\u72b6\u6001";
                break;
            }
            case 5: {
                text = "\u89e3\u9664\u6240\u6709\u4eba\u5f02\u5e38\u72b6\u6001";
                break;
            }
            case 6: {
                text = "\u5f53\u524d\u672a\u6ee1\u7ea7\u6280\u80fd\u63d0\u53471\u7ea7";
                break;
            }
            case 7: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u590d\u6d3b";
                break;
            }
            case 8: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = "\u89e3\u9664" + name + "\u8bc5\u5492\u72b6\u6001";
                break;
            }
            case 9: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = "\u89e3\u9664" + name + "\u6df7\u4e71\u72b6\u6001";
                break;
            }
            case 10: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = "\u89e3\u9664" + name + "\u51b0\u5c01\u72b6\u6001";
                break;
            }
            case 11: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u751f\u547d\u503c\u5df2\u6ee1";
                break;
            }
            case 12: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u771f\u6c14\u503c\u5df2\u6ee1";
                break;
            }
            case 13: {
                text = "\u5168\u4f53\u961f\u53cb\u7684\u6c14\u503c\u5df2\u6ee1";
                break;
            }
            case 14: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u6ca1\u6709\u4e2d\u6bd2";
                break;
            }
            case 15: {
                text = "\u4efb\u4f55\u4eba\u6ca1\u6709\u5f02\u5e38";
                break;
            }
            case 16: {
                text = "\u6240\u6709\u6280\u80fd\u5df2\u6ee1\u7ea7";
                break;
            }
            case 17: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u6ca1\u6709\u6b7b\u4ea1";
                break;
            }
            case 18: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u6ca1\u6709\u88ab\u8bc5\u5492";
                break;
            }
            case 19: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u6ca1\u6709\u6df7\u4e71";
                break;
            }
            case 20: {
                text = "\u975e\u6218\u6597\u65f6\u4e0d\u53ef\u4f7f\u7528";
                break;
            }
            case 21: {
                text = "\u6210\u529f\u4e22\u5f03\u9053\u5177";
                break;
            }
            case 22: {
                text = "\u6b7b\u4ea1\u82f1\u96c4\u4e0d\u80fd\u4f7f\u7528";
                break;
            }
            case 30: {
                final String name = GameData.roleNames[World.party[targetIndex]];
                text = name + "\u6ca1\u6709\u88ab\u51b0\u5c01";
                break;
            }
        }
        if (text != null) {
            DialogPanel.getInstance().setMode(5, text.toCharArray());
        }
    }
    
    /**
     * Equipment results for state 5, all shown in dialog mode 5. A resultCode outside 1 to 5 opens
     * nothing.
     */
    private static void showResultMessage() {
        int mode = 0;
        String text = null;
        switch (GameScreen.resultCode) {
            case 1: {
                mode = 5;
                text = "\u88c5\u5907\u6210\u529f!";
                break;
            }
            case 2: {
                mode = 5;
                text = "\u5378\u8f7d\u6210\u529f!";
                break;
            }
            case 3: {
                mode = 5;
                text = "\u4e22\u5f03\u6210\u529f!";
                break;
            }
            case 4: {
                mode = 5;
                text = "\u4e0d\u662f\u4e13\u5c5e\u88c5\u5907!";
                break;
            }
            case 5: {
                mode = 5;
                text = "\u7b49\u7ea7\u4e0d\u591f!";
                break;
            }
        }
        if (text != null) {
            DialogPanel.getInstance().setMode(mode, text.toCharArray());
        }
    }
    
    /**
     * Left column: the piece the member already has for this equipType (findEquippedId returns -1
     * when none, and then only a placeholder name shows). Right column: the candidate at
     * currentId. Both show equipStats columns 4 to 7, 25 pixels apart, on either side of the
     * divider at x 120.
     */
    private void drawStatsCompare(final Graphics g) {
        this.drawPanel(g, 10914680, 30, 68, 180, 172);
        g.setColor(7755858);
        g.drawLine(120, 70, 120, 237);
        this.drawIconRow(g, 5849662, 1, World.party[this.actorIndex], 62, 80);
        this.drawIconRow(g, 5849662, 4, 4, 152, 80);
        final byte equipped = World.findEquippedId(World.party[this.actorIndex], this.equipType);
        final String name;
        if (equipped != -1) {
            name = GameData.equipNames[equipped];
            this.leftStats[0] = GameData.equipStats[equipped][4];
            this.leftStats[1] = GameData.equipStats[equipped][5];
            this.leftStats[2] = GameData.equipStats[equipped][6];
            this.leftStats[3] = GameData.equipStats[equipped][7];
        }
        else {
            name = "\u65e0";
        }
        this.rightStats[0] = GameData.equipStats[GameScreen.currentId][4];
        this.rightStats[1] = GameData.equipStats[GameScreen.currentId][5];
        this.rightStats[2] = GameData.equipStats[GameScreen.currentId][6];
        this.rightStats[3] = GameData.equipStats[GameScreen.currentId][7];
        g.drawString(name, 75, 115, 33);
        g.drawString(GameData.equipNames[GameScreen.currentId], 165, 115, 33);
        for (int i = 0; i < 4; ++i) {
            if (equipped != -1) {
                this.drawIconRow(g, 5849662, 3, i, 50, 130 + i * 25);
                DrawUtil.drawNumber(g, this.leftStats[i], 80, 132 + i * 25, 2, 0);
            }
            this.drawIconRow(g, 5849662, 3, i, 140, 130 + i * 25);
            DrawUtil.drawNumber(g, this.rightStats[i], 170, 132 + i * 25, 2, 0);
        }
    }
    
    private void drawEquipConfirm(final Graphics g) {
        this.drawBox(g, 6112574, 9923675, 85, 145, 75, 30);
        this.drawIconRow(g, 0, 4, 3, 110, 155);
    }
    
    /**
     * Row i spans y+i*(rowHeight+1) for rowHeight pixels, and row `selected` gets selectedColor.
     * The down arrow shows while total > rows and offset < total-3, the up arrow while offset > 0.
     * For example, 3 rows, 5 entries and offset 1 show both arrows.
     */
    public static void drawListPanel(final Graphics g, final int selectedColor, final int normalColor, final int rows, final int total, final int selected, final int offset, final int x, final int y, final int width, final int rowHeight) {
        for (int i = 0; i < rows; ++i) {
            if (i == selected) {
                g.setColor(selectedColor);
            }
            else {
                g.setColor(normalColor);
            }
            g.fillRect(x, y + i * (rowHeight + 1), width, rowHeight);
            if (total > rows && offset < total - 3) {
                DrawUtil.drawImageRegion(g, GameScreen.scrollArrowImage, 0, x + width - 5, y + 22 + (rows - 1) * rowHeight, 33);
            }
            if (offset > 0 && total > rows) {
                DrawUtil.drawImageRegion(g, GameScreen.scrollArrowImage, 1, x + width - 5, y + 20, 33);
            }
        }
    }
    
    /**
     * Filled rectangle with a one-pixel border; drawRect covers width+1 by height+1 pixels.
     */
    public static void drawBox(final Graphics g, final int borderColor, final int fillColor, final int x, final int y, final int width, final int height) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
    }
    
    /**
     * Inner fill inset by 2 pixels, outer and inner borders, then the four corner frames of
     * boxCornerImage at top-left, bottom-left, top-right and bottom-right.
     */
    public static void drawPanel(final Graphics g, final int color, final int x, final int y, final int width, final int height) {
        g.setColor(color);
        g.fillRect(x + 2, y + 2, width - 5, height - 5);
        g.setColor(9665379);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(7755858);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        DrawUtil.drawImageRegion(g, GameScreen.boxCornerImage, 0, x, y, 0);
        DrawUtil.drawImageRegion(g, GameScreen.boxCornerImage, 1, x, y + height - 6, 0);
        DrawUtil.drawImageRegion(g, GameScreen.boxCornerImage, 2, x + width - 8, y, 0);
        DrawUtil.drawImageRegion(g, GameScreen.boxCornerImage, 3, x + width - 8, y + height - 6, 0);
    }
    
    /**
     * The label image is scaled to 7 by 18 on every call, and its frames 0 and 2 cap the tab. The
     * switch arrows appear only when the party has more than one member.
     */
    private void drawRoleTab(final Graphics g, final int memberIndex, final int x, final int y) {
        g.setColor(3614226);
        g.fillRect(x, y, 50, 18);
        final Image image = scaleImage(GameScreen.labelImage, 7, 18);
        DrawUtil.drawImageRegion(g, image, 0, x - 6, y, 0);
        DrawUtil.drawImageRegion(g, image, 2, x + 49, y, 0);
        if (World.party.length > 1) {
            DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 0, x - 19, y + 2, 0);
            DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 2, x + 59, y + 2, 0);
        }
        this.drawIconRow(g, 16777215, 1, World.party[memberIndex], x + 12, y + 3);
    }
    
    /**
     * Role status view. The sprite is placed with a per-role offset and advanced one frame per
     * render, so it animates only while redraws happen. Six stats lie in two columns, 63 pixels
     * apart and 17 rows apart: stat 3 sits at x 133, y 197. Each value is charStats at
     * statColumns[i] plus the BattleScene bonuses, and stat 5 has no bonus.
     */
    private void drawRoleStatus(final Graphics g) {
        this.drawHeaderFrame(g, 1);
        int offsetX = 0;
        int offsetY = 0;
        switch (World.party[GameScreen.partyIndex]) {
            case 0: {
                offsetX = 42;
                offsetY = 5;
                break;
            }
            case 1: {
                offsetX = 50;
                break;
            }
            case 2: {
                offsetX = 41;
                break;
            }
        }
        GameScreen.battleSprites[World.party[GameScreen.partyIndex]].setPosition(120 - offsetX, 160 + offsetY);
        GameScreen.battleSprites[World.party[GameScreen.partyIndex]].drawIfVisible(g);
        GameScreen.battleSprites[World.party[GameScreen.partyIndex]].nextFrame();
        this.drawRoleTab(g, GameScreen.partyIndex, 136, 70);
        g.setColor(3614226);
        g.fillRect(136, 95, 50, 14);
        DrawUtil.drawImageRegion(g, GameScreen.labelImage, 0, 130, 95, 0);
        DrawUtil.drawImageRegion(g, GameScreen.labelImage, 2, 185, 95, 0);
        DrawUtil.drawImageRegion(g, GameScreen.levelImage, 0, 137, 97, 0);
        DrawUtil.drawNumber(g, World.levels[World.party[GameScreen.partyIndex]], 164, 99, 1, 0);
        this.drawPanel(g, 10914680, 115, 110, 90, 45);
        this.drawVitals(g, 120, 118, 28, 18, 10, World.party[GameScreen.partyIndex]);
        DrawUtil.drawImageRegion(g, GameScreen.expImage, 0, 85, 160, 0);
        drawExpBar(g, 112, 158, World.party[GameScreen.partyIndex]);
        this.drawPanel(g, 6112574, 50, 175, 145, 55);
        for (byte i = 0; i < 6; ++i) {
            this.drawIconRow(g, 16317367, 3, i, 70 + i % 2 * 63, 180 + i / 2 * 17);
            int bonus = 0;
            int extra = 0;
            switch (i) {
                case 0: {
                    BattleScene.getInstance();
                    bonus = BattleScene.getBonus(GameScreen.partyIndex, 0, 0, 1);
                    break;
                }
                case 1: {
                    BattleScene.getInstance();
                    bonus = BattleScene.getBonus(GameScreen.partyIndex, 0, 1, 1);
                    break;
                }
                case 2: {
                    BattleScene.getInstance();
                    bonus = BattleScene.getBonus(GameScreen.partyIndex, 1, 0, 2);
                    BattleScene.getInstance();
                    extra = BattleScene.getBonus(GameScreen.partyIndex, 1, 0, 3);
                    break;
                }
                case 3: {
                    BattleScene.getInstance();
                    bonus = BattleScene.getBonus(GameScreen.partyIndex, 1, 1, 2);
                    BattleScene.getInstance();
                    extra = BattleScene.getBonus(GameScreen.partyIndex, 1, 1, 3);
                    break;
                }
                case 4: {
                    BattleScene.getInstance();
                    bonus = BattleScene.getBonus(GameScreen.partyIndex, 2, 0, 2);
                    BattleScene.getInstance();
                    extra = BattleScene.getBonus(GameScreen.partyIndex, 2, 0, 3);
                    break;
                }
            }
            DrawUtil.drawNumber(g, World.charStats[World.party[GameScreen.partyIndex]][this.statColumns[i]] + (bonus + extra), 100 + i % 2 * 63, 183 + i / 2 * 17, 1, 0);
        }
        this.drawMoney(g);
    }
    
    private void setTab(final int tab) {
        this.tabMode = (byte)tab;
    }
    
    /**
     * Opens the shop on the buy tab with the cursor on the tab bar. kind sets the goods category,
     * 1 for items or 2 for equipment.
     */
    public final void openShop(final int kind) {
        this.category = (byte)kind;
        GameScreen.partyIndex = 0;
        GameScreen.listIndex = 0;
        GameScreen.windowRow = 0;
        this.tabMode = 0;
    }
    
    public final void setShopKind(final int kind) {
        this.shopKind = (byte)kind;
    }
    
    /**
     * Builds the shop list for the current tab and category. The buy tab uses the shop table's
     * array itself as entryIds; the sell tab takes the player's ids and counts. Item prices come
     * from groupData column 6 (buy) or 7 (sell), equipment prices from equipStats column 10 or 11.
     * The list must be non-empty because entry 0 becomes currentId.
     */
    public final void loadShopList() {
        GameScreen.visibleRows = 3;
        switch (GameScreen.partyIndex) {
            case 0: {
                switch (this.category) {
                    case 1: {
                        GameScreen.entryIds = GameData.shopItems[this.shopKind];
                        GameScreen.prices = new short[GameScreen.entryIds.length];
                        for (int i = 0; i < GameScreen.prices.length; ++i) {
                            GameScreen.prices[i] = ResourceLoader.groupData[GameScreen.entryIds[i]][6];
                        }
                        break;
                    }
                    case 2: {
                        GameScreen.entryIds = GameData.shopEquipment[this.shopKind];
                        GameScreen.prices = new short[GameScreen.entryIds.length];
                        for (int i = 0; i < GameScreen.prices.length; ++i) {
                            GameScreen.prices[i] = GameData.equipStats[GameScreen.entryIds[i]][10];
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.category) {
                    case 1: {
                        World.getInstance();
                        GameScreen.entryIds = World.getStorageIds();
                        World.getInstance();
                        GameScreen.entryCounts = World.getStorageCounts();
                        GameScreen.prices = new short[GameScreen.entryIds.length];
                        for (int i = 0; i < GameScreen.prices.length; ++i) {
                            GameScreen.prices[i] = ResourceLoader.groupData[GameScreen.entryIds[i]][7];
                        }
                        break;
                    }
                    case 2: {
                        World.getInstance();
                        GameScreen.entryIds = World.getItemIds();
                        World.getInstance();
                        GameScreen.entryCounts = World.getItemCounts();
                        GameScreen.prices = new short[GameScreen.entryIds.length];
                        for (int i = 0; i < GameScreen.prices.length; ++i) {
                            GameScreen.prices[i] = GameData.equipStats[GameScreen.entryIds[i]][11];
                        }
                        break;
                    }
                }
                break;
            }
        }
        GameScreen.currentId = GameScreen.entryIds[0];
        if (this.category == 2) {
            this.loadEquipStats();
        }
        GameScreen.entryTotal = (byte)GameScreen.entryIds.length;
    }
    
    public final void updateShop() {
        switch (this.tabMode) {
            case 0: {
                this.handleShopTabs();
                break;
            }
            case 1: {
                this.handleShopList();
                break;
            }
            case 2: {
                this.handleShopQuantity();
                break;
            }
            case 3: {
                this.finishTrade();
                break;
            }
        }
    }
    
    /**
     * Key codes 2 and 1 toggle between buy and sell and reload the list from the top. Key code 148
     * moves focus into the list, and key code 1280 hands control back to ActiveList.
     */
    private void handleShopTabs() {
        if (GameCanvas.consumeKey(2)) {
            --GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex < 0) ? 1 : GameScreen.partyIndex);
            GameScreen.listIndex = 0;
            GameScreen.windowRow = 0;
            GameScreen.selectedIndex = 0;
            GameScreen.scrollOffset = 0;
            this.loadShopList();
            return;
        }
        if (GameCanvas.consumeKey(1)) {
            ++GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex > 1) ? 0 : GameScreen.partyIndex);
            GameScreen.listIndex = 0;
            GameScreen.windowRow = 0;
            GameScreen.selectedIndex = 0;
            GameScreen.scrollOffset = 0;
            this.loadShopList();
            return;
        }
        if (GameCanvas.consumeKey(148)) {
            this.setTab(1);
            return;
        }
        if (GameCanvas.consumeKey(1280)) {
            ActiveList.getInstance().setState(1);
        }
    }
    
    /**
     * Changing tab reloads the list. Moving up past the first entry returns focus to the tab bar.
     * Key code 148 opens quantity entry with a quantity of 1: when buying, always; when selling,
     * only for an owned entry whose id is below 36.
     */
    private void handleShopList() {
        if (GameCanvas.consumeKey(2)) {
            --GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex < 0) ? 1 : GameScreen.partyIndex);
            GameScreen.listIndex = 0;
            GameScreen.windowRow = 0;
            GameScreen.selectedIndex = 0;
            GameScreen.scrollOffset = 0;
            this.loadShopList();
            return;
        }
        if (GameCanvas.consumeKey(1)) {
            ++GameScreen.partyIndex;
            GameScreen.partyIndex = ((GameScreen.partyIndex > 1) ? 0 : GameScreen.partyIndex);
            GameScreen.listIndex = 0;
            GameScreen.windowRow = 0;
            GameScreen.selectedIndex = 0;
            GameScreen.scrollOffset = 0;
            this.loadShopList();
            return;
        }
        if (GameCanvas.consumeKey(8)) {
            --GameScreen.listIndex;
            if (GameScreen.listIndex < 0) {
                this.setTab(0);
                GameScreen.listIndex = 0;
            }
            GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
            if (this.category == 2) {
                this.loadEquipStats();
            }
            --GameScreen.windowRow;
            GameScreen.windowRow = ((GameScreen.windowRow < 0) ? 0 : GameScreen.windowRow);
            scrollUp();
            return;
        }
        if (GameCanvas.consumeKey(4)) {
            ++GameScreen.listIndex;
            GameScreen.listIndex = ((GameScreen.listIndex > (byte)(GameScreen.entryIds.length - 1)) ? ((byte)(GameScreen.entryIds.length - 1)) : GameScreen.listIndex);
            GameScreen.currentId = GameScreen.entryIds[GameScreen.listIndex];
            if (this.category == 2) {
                this.loadEquipStats();
            }
            if (GameScreen.visibleRows > 0) {
                ++GameScreen.windowRow;
                GameScreen.windowRow = ((GameScreen.windowRow > (short)(GameScreen.visibleRows - 1)) ? ((short)(GameScreen.visibleRows - 1)) : GameScreen.windowRow);
                scrollDown();
                return;
            }
        }
        else {
            // These checks sit in the else of the key code 4 test, so they are skipped in a tick
            // where key code 4 was pressed.
            if (GameCanvas.consumeKey(148)) {
                switch (GameScreen.partyIndex) {
                    case 0: {
                        GameScreen.subSelection = 1;
                        this.setTab(2);
                        return;
                    }
                    case 1: {
                        if (GameScreen.entryCounts[GameScreen.listIndex] > 0 && GameScreen.currentId < 36) {
                            GameScreen.subSelection = 1;
                            this.setTab(2);
                        }
                        break;
                    }
                }
                return;
            }
            if (GameCanvas.consumeKey(1280)) {
                GameScreen.listIndex = 0;
                GameScreen.windowRow = 0;
                GameScreen.selectedIndex = 0;
                GameScreen.scrollOffset = 0;
                this.setTab(0);
            }
        }
    }
    
    /**
     * Key code 2 lowers the quantity to no less than 1. Key code 1 raises it: without limit when
     * buying, and capped at the owned count when selling, so 2 owned at quantity 2 stays 2. Key
     * code 144 trades, and key code 1280 cancels with the quantity reset.
     */
    private void handleShopQuantity() {
        if (GameCanvas.consumeKey(2)) {
            --GameScreen.subSelection;
            GameScreen.subSelection = ((GameScreen.subSelection < 1) ? 1 : GameScreen.subSelection);
            return;
        }
        if (GameCanvas.consumeKey(1)) {
            final short quantity;
            switch (GameScreen.partyIndex) {
                case 0: {
                    quantity = (short)(GameScreen.subSelection + 1);
                    break;
                }
                case 1: {
                    ++GameScreen.subSelection;
                    quantity = ((GameScreen.subSelection > GameScreen.entryCounts[GameScreen.listIndex]) ? GameScreen.entryCounts[GameScreen.listIndex] : GameScreen.subSelection);
                    break;
                }
                default: {
                    return;
                }
            }
            GameScreen.subSelection = quantity;
            return;
        }
        if (GameCanvas.consumeKey(144)) {
            this.confirmTrade();
            return;
        }
        if (GameCanvas.consumeKey(1280)) {
            GameScreen.subSelection = 0;
            this.setTab(1);
        }
    }
    
    /**
     * Buying charges price times quantity, 120 times 3 being 360, only when World.gold covers it.
     * The goods then go to storage (items) or the equipment inventory, and the result is 1;
     * otherwise the result is 2. Selling an item whose groupData column 5 is -1 is refused with 4;
     * other sales remove the goods, give result 3 and pay out. The quantity is then cleared and
     * the result tab opened.
     */
    private void confirmTrade() {
        switch (GameScreen.partyIndex) {
            case 0: {
                if (World.gold >= GameScreen.prices[GameScreen.listIndex] * GameScreen.subSelection) {
                    switch (this.category) {
                        case 1: {
                            World.getInstance().addStorageItem(GameScreen.entryIds[GameScreen.listIndex], GameScreen.subSelection);
                            break;
                        }
                        case 2: {
                            World.getInstance().addItem(GameScreen.entryIds[GameScreen.listIndex], GameScreen.subSelection);
                            break;
                        }
                    }
                    World.gold -= GameScreen.prices[GameScreen.listIndex] * GameScreen.subSelection;
                    GameScreen.resultCode = 1;
                    break;
                }
                GameScreen.resultCode = 2;
                break;
            }
            case 1: {
                switch (this.category) {
                    case 1: {
                        if (ResourceLoader.groupData[GameScreen.entryIds[GameScreen.listIndex]][5] != -1) {
                            World.getInstance().removeStorageItem(GameScreen.entryIds[GameScreen.listIndex], GameScreen.subSelection);
                            GameScreen.resultCode = 3;
                            break;
                        }
                        GameScreen.resultCode = 4;
                        break;
                    }
                    case 2: {
                        World.getInstance().removeItem(GameScreen.entryIds[GameScreen.listIndex], GameScreen.subSelection);
                        GameScreen.resultCode = 3;
                        break;
                    }
                }
                if (GameScreen.resultCode == 3) {
                    World.gold += GameScreen.prices[GameScreen.listIndex] * GameScreen.subSelection;
                }
                break;
            }
        }
        GameScreen.subSelection = 0;
        this.setTab(3);
    }
    
    /**
     * After 25 ticks the list is reloaded with its scroll kept and focus goes back to the list.
     * Result 2 also starts PurchaseScreen with pending action 1 and sets ActiveList to state 7.
     */
    private void finishTrade() {
        ++this.animTimer;
        if (this.animTimer > 25) {
            this.animTimer = 0;
            final byte savedOffset = GameScreen.scrollOffset;
            final byte savedSelected = GameScreen.selectedIndex;
            this.loadShopList();
            GameScreen.scrollOffset = savedOffset;
            GameScreen.selectedIndex = savedSelected;
            GameScreen.currentId = GameScreen.entryIds[GameScreen.selectedIndex];
            if (this.category == 2) {
                this.loadEquipStats();
            }
            ActiveList.getInstance().dialogShown = false;
            this.setTab(1);
            if (GameScreen.resultCode == 2) {
                PurchaseScreen.setPendingAction(1);
                PurchaseScreen.getInstance().start(PurchaseScreen.codeOne, 2);
                ActiveList.getInstance().setState(7);
            }
        }
    }
    
    public final void renderShop(final Graphics g) {
        switch (this.tabMode) {
            case 0:
            case 1: {
                this.drawShopList(g);
                break;
            }
            case 2: {
                this.drawQuantity(g);
                break;
            }
            case 3: {
                this.drawTradeResult(g);
                break;
            }
        }
    }
    
    /**
     * Two trade tabs (words 0 and 1 of glyph group 5), a three-row list lit only once focus is on
     * it, and a detail box. Buy rows show name and price; sell rows show name, count and price, or
     * a placeholder for a count of 0.
     */
    private void drawShopList(final Graphics g) {
        this.drawHeaderFrame(g, 0);
        this.drawMoney(g);
        for (byte i = 0; i < 2; ++i) {
            final int tabColor;
            final int textColor;
            if (GameScreen.partyIndex == i) {
                tabColor = 9728372;
                textColor = 16777215;
            }
            else {
                tabColor = 11633501;
                textColor = 5849662;
            }
            this.drawPanel(g, tabColor, 65 + i * 60, 68, 50, 22);
            this.drawIconRow(g, textColor, 5, i, 79 + i * 60, 73);
        }
        final int selectedColor;
        final int normalColor;
        if (this.tabMode < 1) {
            selectedColor = 10914680;
            normalColor = 10914680;
        }
        else {
            selectedColor = 7755858;
            normalColor = 10914680;
        }
        this.drawPanel(g, 3548436, 38, 92, 165, 72);
        this.drawListPanel(g, selectedColor, normalColor, 3, GameScreen.entryIds.length, GameScreen.windowRow, GameScreen.scrollOffset, 44, 97, 153, 20);
        for (int i = GameScreen.scrollOffset; i < GameScreen.scrollOffset + GameScreen.visibleRows && i <= GameScreen.entryTotal - 1; ++i) {
            final int col;
            if (this.tabMode > 0) {
                if (GameScreen.listIndex == i) {
                    col = 16777215;
                }
                else {
                    col = 5849662;
                }
            }
            else {
                col = 5849662;
            }
            final byte id = GameScreen.entryIds[i];
            String name = null;
            switch (GameScreen.partyIndex) {
                case 0: {
                    switch (this.category) {
                        case 1: {
                            name = ResourceLoader.keys[id];
                            break;
                        }
                        case 2: {
                            name = GameData.equipNames[id];
                            break;
                        }
                    }
                    DrawUtil.drawText(g, name, 78, 118 + (i - GameScreen.scrollOffset) * 21, 33, col);
                    DrawUtil.drawText(g, String.valueOf(GameScreen.prices[i]), 140, 120 + (i - GameScreen.scrollOffset) * 21, 33, col);
                    break;
                }
                case 1: {
                    if (GameScreen.entryCounts[i] != 0) {
                        switch (this.category) {
                            case 1: {
                                name = ResourceLoader.keys[id];
                                break;
                            }
                            case 2: {
                                name = GameData.equipNames[id];
                                break;
                            }
                        }
                        DrawUtil.drawText(g, name, 78, 118 + (i - GameScreen.scrollOffset) * 21, 33, col);
                        DrawUtil.drawText(g, "X" + String.valueOf(GameScreen.entryCounts[i]), 130, 119 + (i - GameScreen.scrollOffset) * 21, 33, col);
                        DrawUtil.drawText(g, String.valueOf(GameScreen.prices[i]), 162, 118 + (i - GameScreen.scrollOffset) * 21, 33, col);
                        break;
                    }
                    DrawUtil.drawText(g, "\u7a7a", 115, 118 + (i - GameScreen.scrollOffset) * 21, 33, col);
                    break;
                }
            }
        }
        this.drawBox(g, 9071433, 11765343, 34, 165, 170, 68);
        switch (GameScreen.partyIndex) {
            case 0: {
                switch (this.category) {
                    case 1: {
                        drawTextBlock(g, 2035968, ResourceLoader.values[GameScreen.currentId], 38, 170, 150, 0);
                        return;
                    }
                    case 2: {
                        this.drawEquipInfo(g, 120, 186);
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (this.category) {
                    case 1: {
                        if (GameScreen.entryCounts[GameScreen.listIndex] != 0) {
                            drawTextBlock(g, 2035968, ResourceLoader.values[GameScreen.currentId], 38, 170, 150, 0);
                            return;
                        }
                        return;
                    }
                    case 2: {
                        if (GameScreen.entryCounts[GameScreen.listIndex] != 0) {
                            this.drawEquipInfo(g, 120, 186);
                        }
                        return;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Shows the quantity and the total, price times quantity, for the highlighted entry.
     */
    private void drawQuantity(final Graphics g) {
        this.drawPanel(g, 9923675, 70, 150, 100, 48);
        DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 0, 75, 165, 0);
        DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 2, 155, 165, 0);
        for (int i = 0; i < 2; ++i) {
            this.drawIconRow(g, 16777215, 5, 2 + i, 95, 158 + i * 18);
        }
        DrawUtil.drawText(g, String.valueOf(GameScreen.subSelection), 130, 155, 0, 16777215);
        DrawUtil.drawText(g, String.valueOf(GameScreen.prices[GameScreen.listIndex] * GameScreen.subSelection), 120, 174, 0, 16777215);
    }
    
    /**
     * Draws the list, then the trade result dialog; resultCode is expected to be 1 to 4, as set by
     * confirmTrade.
     */
    private void drawTradeResult(final Graphics g) {
        this.drawShopList(g);
        int mode = 0;
        String text = null;
        switch (GameScreen.resultCode) {
            case 1: {
                mode = 5;
                text = "\u8d2d\u4e70\u6210\u529f!";
                break;
            }
            case 2: {
                mode = 5;
                text = "\u91d1\u94b1\u4e0d\u591f!";
                break;
            }
            case 3: {
                mode = 5;
                text = "\u6210\u529f\u5356\u51fa!";
                break;
            }
            case 4: {
                mode = 5;
                text = "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u5356!";
                break;
            }
        }
        DialogPanel.getInstance().setMode(mode, text.toCharArray());
    }
    
    /**
     * Frame pieces are positioned from the screen centre (120, 160) and the sizes of the
     * background and corner images, then the footer is drawn in the given mode.
     */
    public final void drawHeaderFrame(final Graphics g, final int footerMode) {
        DrawUtil.drawImageRegion(g, GameScreen.frameBackground, 0, 120, 160 + GameScreen.frameBackground.getHeight() / 2, 33);
        DrawUtil.drawImageRegion(g, GameScreen.cornerImage, 0, 120 - GameScreen.frameBackground.getWidth() / 4 - 8, 160 - GameScreen.frameBackground.getHeight() / 2 + 2, 33);
        DrawUtil.drawTiledImage(g, 0, GameScreen.cornerImage, 117, 160 - GameScreen.frameBackground.getHeight() / 2 - GameScreen.cornerImage.getHeight() + 2, 20);
        DrawUtil.drawImageRegion(g, GameScreen.cornerImage, 0, 120 - GameScreen.frameBackground.getWidth() / 4 - 8, 160 + GameScreen.frameBackground.getHeight() / 2 + GameScreen.cornerImage.getHeight() - 2, 33);
        DrawUtil.drawTiledImage(g, 0, GameScreen.cornerImage, 117, 160 + GameScreen.frameBackground.getHeight() / 2 - 2, 20);
        DrawUtil.drawImageRegion(g, GameScreen.arrowTopImage, 0, 120 - GameScreen.cornerImage.getWidth() - 3, 160 - GameScreen.frameBackground.getHeight() / 2 - 22, 20);
        DrawUtil.drawTiledImage(g, 0, GameScreen.arrowTopImage, 120 + GameScreen.cornerImage.getWidth() - 15, 160 - GameScreen.frameBackground.getHeight() / 2 - 22, 20);
        drawFooter(g, footerMode);
    }
    
    /**
     * Mode 0 draws both footer images 138 pixels apart; any other mode draws only the second, at
     * the right.
     */
    private static void drawFooter(final Graphics g, final int footerMode) {
        if (footerMode == 0) {
            for (int i = 0; i < 2; ++i) {
                DrawUtil.drawImageRegion(g, GameScreen.backgroundImages[i], 0, 44 + i * 138, 240, 0);
            }
            return;
        }
        DrawUtil.drawImageRegion(g, GameScreen.backgroundImages[1], 0, 182, 240, 0);
    }
    
    /**
     * Portrait backdrop and the member's name stacked vertically; the switch arrows show only in
     * mode 0 with more than one party member.
     */
    private void drawPortrait(final Graphics g, final int memberIndex, final int mode) {
        DrawUtil.drawImageRegion(g, GameScreen.highlightImage, 0, 32, 68, 0);
        this.drawIconRow(g, 16777215, 6, World.party[memberIndex], 42, 90);
        if (mode == 0 && World.party.length > 1) {
            DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 0, 33, 149, 0);
            DrawUtil.drawImageRegion(g, GameScreen.arrowImage, 2, 50, 149, 0);
        }
    }
    
    /**
     * Skill list with three 28-pixel rows. Rows are lit only while windowRow is on a real skill.
     * Below level 3 a progress bar shows counts[...][1] against getLevelBonus, scaled to 127 (4 of
     * 10 gives 50). From level 3 on the bar is full. The description box uses World.details: [0]
     * type, [3] scope, [6] cost, [7] or [8] percent.
     */
    public final void drawSkillList(final Graphics g, final int memberIndex, final int total, final int mode) {
        final short skillType = World.details[0];
        if (mode == 0 && skillType != 3) {
            this.drawHeaderFrame(g, 1);
        }
        else {
            this.drawHeaderFrame(g, 0);
        }
        this.drawPortrait(g, memberIndex, mode);
        this.drawPanel(g, 3548436, 65, 68, 140, 96);
        this.drawListPanel(g, 7755858, 10914680, 3, total, GameScreen.windowRow, GameScreen.scrollOffset, 70, 73, 129, 28);
        short level = 0;
        for (int i = GameScreen.scrollOffset; i < GameScreen.scrollOffset + GameScreen.visibleRows && i <= GameScreen.entryTotal - 1; ++i) {
            final byte skill = GameScreen.entryIds[i];
            final int col;
            if (GameScreen.windowRow <= GameScreen.listIndex) {
                if (i == GameScreen.listIndex) {
                    col = 16777215;
                }
                else {
                    col = 5849662;
                }
            }
            else {
                col = 5849662;
            }
            final byte role;
            final int skillIdx = World.indexOf(role = World.party[memberIndex], skill);
            final short progress;
            final short cap;
            if ((level = World.counts[role][0][skillIdx]) < 3) {
                progress = World.counts[role][1][skillIdx];
                cap = World.getLevelBonus(role, skill);
            }
            else {
                progress = 127;
                cap = 127;
            }
            DrawUtil.drawText(g, GameData.skillNames[skill], 114, 96 + (i - GameScreen.scrollOffset) * 28, 33, col);
            g.drawString("Lv" + String.valueOf(level), 162, 96 + (i - GameScreen.scrollOffset) * 28, 33);
            drawBars(g, 70, 97 + (i - GameScreen.scrollOffset) * 29, progress * 127 / cap, 0, 127, 3);
        }
        this.drawBox(g, 9071433, 11765343, 31, 165, 178, 74);
        if (GameScreen.windowRow <= GameScreen.listIndex) {
            final short targetScope = World.details[3];
            String effectLine = null;
            String extraLine = null;
            final short cost = World.details[6];
            switch (skillType) {
                case 0: {
                    final String scope;
                    if (targetScope == 0) {
                        scope = "\u5355\u4f53";
                    }
                    else {
                        scope = "\u5168\u4f53";
                    }
                    final String damageName = "\u7269\u7406\u4f24\u5bb3";
                    final short percent = World.details[7];
                    effectLine = scope + percent + "%" + damageName;
                    extraLine = " ";
                    break;
                }
                case 1: {
                    final String scope;
                    if (targetScope == 0) {
                        scope = "\u5355\u4f53";
                    }
                    else {
                        scope = "\u5168\u4f53";
                    }
                    final String damageName = "\u6cd5\u672f\u4f24\u5bb3";
                    final short percent = World.details[8];
                    effectLine = scope + percent + "%" + damageName;
                    extraLine = " ";
                    break;
                }
                case 2: {
                    final short percent = World.details[7];
                    effectLine = percent + "%\u7269\u7406\u4f24\u5bb3";
                    extraLine = "15%\u51e0\u7387\u76d7\u53d6\u654c\u7269\u54c1";
                    break;
                }
                case 3: {
                    final short percent = World.details[8];
                    effectLine = "\u5168\u4f53\u6062\u590d" + percent + "%\u7684\u751f\u547d\u503c";
                    extraLine = " ";
                    break;
                }
                case 4: {
                    final short percent = World.details[8];
                    effectLine = percent + "%\u6cd5\u672f\u4f24\u5bb3";
                    extraLine = "20%\u964d\u4f4e\u654c20%\u9632\u5fa1";
                    break;
                }
            }
            final String maxNote;
            if (level >= 3) {
                maxNote = "\uff0c\u5df2\u6ee1\u7ea7";
            }
            else {
                maxNote = "";
            }
            final String costLine = "\u6d88\u8017\u771f\u6c14" + cost + maxNote + "\u70b9";
            g.setColor(2035968);
            // A blank second line means the skill type has no extra effect, so the cost moves up
            // into the second line.
            if (extraLine.equals(" ")) {
                g.drawString(effectLine, 120, 188, 33);
                g.drawString(costLine, 120, 188 + Fonts.lineHeight, 33);
            }
            else {
                g.drawString(effectLine, 120, 188, 33);
                g.drawString(extraLine, 120, 188 + Fonts.lineHeight, 33);
                g.drawString(costLine, 120, 188 + 2 * Fonts.lineHeight, 33);
            }
        }
        // Lists shorter than three entries get placeholder rows from row 2 down to entryTotal, 30
        // pixels apart. The placeholder at windowRow is lit, which matches moveCursorLimited
        // letting the cursor rest there.
        if (GameScreen.entryTotal < 3) {
            for (int i = 2; i >= GameScreen.entryTotal; --i) {
                final int col;
                if (i == GameScreen.windowRow) {
                    col = 16777215;
                }
                else {
                    col = 5849662;
                }
                DrawUtil.drawText(g, "[\u672a\u77e5]", 135, 95 + i * 30, 33, col);
            }
        }
    }
    
    /**
     * Wraps by character count, not by word. Every character advances the small system font's
     * width of one sample character (Font.getFont with FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL). A
     * line breaks once column*charWidth exceeds width, so width 140 at charWidth 12 holds 12
     * characters, and lines are font height + 2 apart.
     */
    public static void drawTextBlock(final Graphics g, final int color, final String text, final int x, final int y, final int width, final int anchor) {
        g.setColor(color);
        final char[] chars = text.toCharArray();
        final Font font;
        final int charWidth = (font = Font.getFont(0, 0, 8)).stringWidth("\u54e6");
        int column = 0;
        int lineOffset = 0;
        for (int i = 0; i < chars.length; ++i) {
            g.drawChar(chars[i], x + column * charWidth, y + lineOffset, anchor);
            ++column;
            if (column * charWidth > width) {
                column = 0;
                lineOffset += font.getHeight() + 2;
            }
        }
    }
    
    /**
     * Two labels, 18 pixels apart, with hp and mp bars scaled to 50 pixels: 60 of 120 hp gives 25.
     * Each row shows current and max with a 5 by 7 slice of the digit strip between them.
     */
    public final void drawVitals(final Graphics g, final int x, final int y, final int barOffsetX, final int rowSpacing, final int barOffsetY, final int role) {
        for (byte i = 0; i < 2; ++i) {
            this.drawIconRow(g, 16317367, 3, 6 + i, x, y + rowSpacing * i);
        }
        final int hp = World.getInstance().getValue(role, 0, 0);
        final int maxHp = World.getInstance().getValue(role, 1, 0);
        final int mp = World.getInstance().getValue(role, 0, 1);
        final int maxMp = World.getInstance().getValue(role, 1, 1);
        drawBars(g, x + barOffsetX, y + barOffsetY, hp * 50 / maxHp, mp * 50 / maxMp, 50, 0);
        for (int i = 0; i < 2; ++i) {
            final int current = World.getInstance().getValue(role, 0, i);
            final int max = World.getInstance().getValue(role, 1, i);
            DrawUtil.drawImageClipped(g, GameData.digitImages[2], 60, 0, 5, 7, 0, x + 47, y + 18 * i);
            DrawUtil.drawNumber(g, current, x + 47, y + 18 * i, 2, 24);
            DrawUtil.drawNumber(g, max, x + 52, y + 18 * i, 2, 20);
        }
    }
    
    /**
     * The experience bar inside a 95-pixel frame has width exp*94/nextExp, so 300 of 1000 gives
     * 28. It sits 8 pixels below the numbers.
     */
    private static void drawExpBar(final Graphics g, final int x, int y, final byte role) {
        final int exp = World.exp[role];
        World.getInstance();
        final int nextExp = World.getExpRequired(role);
        DrawUtil.drawImageClipped(g, GameData.digitImages[2], 60, 0, 5, 7, 0, x + 52, y);
        DrawUtil.drawNumber(g, exp, x + 52, y, 2, 24);
        DrawUtil.drawNumber(g, nextExp, x + 2 + 50 + 5, y, 2, 20);
        y += 8;
        final int width = exp * 94 / nextExp;
        g.setColor(0);
        g.drawRect(x, y, 95, 3);
        g.setColor(2817829);
        g.fillRect(x + 1, y + 1, width, 2);
    }
    
    /**
     * Mode 0 draws two 3-pixel bars 17 pixels apart (firstWidth on top, secondWidth below). Modes
     * 1 and 2 draw one of them at y, and mode 3 draws the first in another colour. Each bar gets a
     * black outline length pixels long.
     */
    public static void drawBars(final Graphics g, final int x, final int y, final int firstWidth, final int secondWidth, final int length, final int mode) {
        switch (mode) {
            case 0: {
                g.setColor(11017253);
                g.fillRect(x + 1, y, firstWidth, 3);
                g.setColor(149188);
                g.fillRect(x + 1, y + 17, secondWidth, 3);
                g.setColor(0);
                g.drawLine(x + 1, y - 1, x + length, y - 1);
                g.drawLine(x + 1, y + 3, x + length, y + 3);
                g.drawLine(x, y, x, y + 2);
                g.drawLine(x + length + 1, y, x + length + 1, y + 2);
                g.drawLine(x + 1, y + 16, x + length, y + 16);
                g.drawLine(x + 1, y + 20, x + length, y + 20);
                g.drawLine(x, y + 17, x, y + 19);
                g.drawLine(x + length + 1, y + 17, x + length + 1, y + 19);
                return;
            }
            case 1: {
                g.setColor(11017253);
                g.fillRect(x + 1, y, firstWidth, 3);
                g.setColor(0);
                g.drawLine(x + 1, y - 1, x + length, y - 1);
                g.drawLine(x + 1, y + 3, x + length, y + 3);
                g.drawLine(x, y, x, y + 2);
                g.drawLine(x + length + 1, y, x + length + 1, y + 2);
                return;
            }
            case 2: {
                g.setColor(149188);
                g.fillRect(x + 1, y, secondWidth, 3);
                g.setColor(0);
                g.drawLine(x + 1, y - 1, x + length, y - 1);
                g.drawLine(x + 1, y + 3, x + length, y + 3);
                g.drawLine(x, y, x, y + 2);
                g.drawLine(x + length + 1, y, x + length + 1, y + 2);
                return;
            }
            case 3: {
                g.setColor(8177135);
                g.fillRect(x + 1, y, firstWidth, 3);
                g.fillRect(x, y, firstWidth, 3);
                g.setColor(0);
                g.drawLine(x + 1, y - 1, x + length, y - 1);
                g.drawLine(x + 1, y + 3, x + length, y + 3);
                g.drawLine(x, y, x, y + 2);
                g.drawLine(x + length + 1, y, x + length + 1, y + 2);
                break;
            }
        }
    }
    
    /**
     * Returns the image's ARGB pixels row by row, with the scan length equal to the width.
     */
    private static int[] getPixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
    
    /**
     * Builds an image from ARGB pixels with alpha processing turned on, so transparent pixels stay
     * transparent.
     */
    private static Image createImage(final int[] pixels, final int width, final int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }
    
    // nearest-neighbour resize
    private static Image scaleImage(final Image image, final int newWidth, final int newHeight) {
        // Each target pixel copies source column x*width/newWidth and row y*height/newHeight. For
        // example, shrinking 21 pixels wide to 7 maps target column 3 to source column 9.
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] scaled = new int[newWidth * newHeight];
        final int[] source = getPixels(image);
        for (int y = 0; y < newHeight; ++y) {
            for (int x = 0; x < newWidth; ++x) {
                scaled[x + y * newWidth] = source[x * width / newWidth + y * height / newHeight * width];
            }
        }
        return createImage(scaled, newWidth, newHeight);
    }
    
    /**
     * Replaces each pixel with its luma, using weights 0.299, 0.587 and 0.114 on red, green and
     * blue, truncated to an int. Red 200, green 100, blue 50 gives 124. The alpha byte is kept by
     * shifting it down and back up.
     */
    public static Image toGrayscale(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = getPixels(image);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int pixel = pixels[y * width + x];
                final int gray = (int)(0.299 * ((pixel & 0xff0000) >> 16) + 0.587 * ((pixel & 0xff00) >> 8) + 0.114 * (pixel & 0xff));
                pixels[y * width + x] = (pixel & ~0xffffff) >> 24 << 24 | gray << 16 | gray << 8 | gray;
            }
        }
        return createImage(pixels, width, height);
    }
}
