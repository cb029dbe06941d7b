/*
 * Keeps the party's game state in static tables and runs the overworld movement loop. The tables
 * cover per-unit levels, HP/MP, equipment slots, skill counters, a bag, a second item table and
 * gold. A single instance is made lazily by getInstance; its constructor calls reset, which
 * allocates the tables, loads the effect sprite and then fills them from a binary resource. Each
 * tick, update handles input, moves or idles the followers and shows prompts for nearby objects.
 * render plays the take-off or landing effect and completes whichever one mode names once the last
 * frame is reached. Bag and storage edits share the scanIndex and nextIndex cursors, and every
 * removal ends by compacting its table.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class World {
    public static boolean flying = false;
    /**
     * One row of 9 derived stats per unit; a row stays null until computeStats runs for that unit.
     */
    public static short[][] charStats;
    private static World instance;
    /**
     * Sprites indexed by unit id; every party entry is an index into this array.
     */
    public static PlayerSprite[] units = new PlayerSprite[3];
    public static byte[][][] equipSlots; //equipSlots[战斗单位id][3种装备类型][0]=装备id,[1](1.武器2衣服3配饰)
    public static short[][] inventory; //inventory[i][0]=道具id,[i][1]=当前数量
    public static short[][] storage; //storage[i][0]=物品id,[i][1]=该物品数量
    /**
     * Only a default, because loadData overwrites it with the value read from the resource.
     */
    public static int gold = 1000;
    /**
     * While true, update moves or idles the followers each tick.
     */
    public boolean ready = true;
    public static int currentUnit = 0;
    public static int[] exp;
    /**
     * Filled by loadData with one level per unit; getExpRequired and computeStats read it.
     */
    public static short[] levels = null;
    public static short[] hp;
    public static short[] mp;
    /**
     * Indexed as counts[unit][row][skill slot]; row 0 acts as the skill level and starts at 1, row
     * 1 starts at 0; the slot comes from indexOf.
     */
    public static short[][][] counts;
    public static short[] details;
    /**
     * getLevelBonus and computeDetails recompute the power bonus only while the row 0 counter is
     * below this value.
     */
    public static byte maxLevel = 3;
    /**
     * Holds the last bonus computed by getLevelBonus and is returned unchanged once the level
     * reaches maxLevel.
     */
    public static short cachedBonus;
    /**
     * Last row that addItem or addStorageItem scanned while looking for a free row; it ends on the
     * final index only when every row was occupied, which triggers growth.
     */
    private int scanIndex;
    /**
     * Cursor to the row after the one being compacted; compactInventory and compactStorage both
     * use it.
     */
    public short nextIndex;
    public static byte[] party; //0 标志当前角色id
    /**
     * Entry 0 is the write cursor into history; entry t is the read cursor for the party member at
     * position t.
     */
    public int[] turnTimers;
    /**
     * Ring buffer of the leader's posX, posY, animIndex and frameIndex, which followers replay
     * after a delay.
     */
    public int[][] history;
    /**
     * While set, handleInput only forwards to DialogPanel.handleFire until the dialog is no longer
     * shown.
     */
    private boolean waiting = false;
    /**
     * Set when a landing is refused, so that the next non-zero key state clears the message.
     */
    private boolean dropBlocked;
    /**
     * True while a take-off or landing effect plays; ground movement is skipped during it.
     */
    public static boolean inTransition;
    /**
     * 0 means take-off and 1 means landing; render reads it when the effect reaches its last
     * frame.
     */
    public static byte mode;
    public Sprite effects;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private World() {
        reset();
    }

    //重置游戏
    public final void reset() {
        // A new game starts with a party holding only unit 0.
        party = new byte[]{0}; //队伍->第一个角色id
        flying = false;
        ready = true; //当前角色准备就绪
        currentUnit = 0; //当前角色第一个
        exp = new int[3]; //3角色
        charStats = new short[6][]; //6角色
        // Slot indices 0, 1 and 2 hold equipment types 1, 2 and 3; equip writes type n into slot
        // n-1.
        equipSlots = new byte[6][3][2]; //6角色,3种装备,装备id和装备类型
        inventory = new short[3][3];
        storage = new short[4][2]; //4种物品,物品id和数量
        // Resets a table owned by ScriptRunner along with the game state here.
        ScriptRunner.slotTables = new byte[3][1][2];
        counts = new short[6][2][7]; //6角色
        // Only row 0 is set to 1, so every skill starts at level 1 while the row 1 counters stay
        // 0.
        for (int j = 0; j < counts.length; ++j) {
            for (int k = 0; k < counts[j][0].length; ++k) {
                counts[j][0][k] = 1;
            }
        }
        // loadData must run after the tables above exist, because it writes into equipSlots and,
        // through addStorageItem, into storage.
        loadEffects();
        loadData();
    }

    public static World getInstance() {
        if (instance == null) {
            instance = new World();
        }
        return instance;
    }

    //加载初始数据
    private void loadData() {
        // Reads, in order: level, HP and MP arrays, each as a count byte followed by shorts; then
        // per-unit equipment; then a short count of storage entries as id/quantity pairs; then
        // gold as an int.
        DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));
        try {
            levels = new short[d.readByte()];
            for (byte i = 0; i < levels.length; ++i) {
                levels[i] = d.readShort();
            }
            hp = new short[d.readByte()];
            for (int i = 0; i < hp.length; ++i) {
                hp[i] = d.readShort();
            }
            mp = new short[d.readByte()];
            for (int i = 0; i < mp.length; ++i) {
                mp[i] = d.readShort();
            }
            // Number of units with equipment data; each unit then gives a slot count byte and two
            // values per slot.
            short t = d.readByte();
            for (byte i = 0; i < t; ++i) {
                byte r = d.readByte();
                for (byte j = 0; j < r; ++j) {
                    for (byte k = 0; k < 2; ++k) {
                        // Each id or type is read as a short and narrowed to byte.
                        equipSlots[i][j][k] = (byte) d.readShort();
                    }
                }
            }
            t = d.readShort(); //物品种类数
            for (short i = 0; i < t; ++i) {
                // addStorageItem merges repeated ids into one row instead of adding duplicates.
                addStorageItem(d.readShort(), d.readShort());
            }
            gold = d.readInt();
            d.close();
        } catch (IOException e) {
        }
    }

    public static void addGold(int value) {
        gold += value;
    }

    /**
     * Stats 0–2 are copied from heroStats; stats 3 and 4 grow by per-level increments stored in
     * heroStats columns 4 and 6; stats 5–8 grow by a fixed 6 per level above 1. For example, a
     * base of 20 at level 3 gives 20 + 2*6 = 32.
     */
    public static void computeStats(int unitId) {
        charStats[unitId] = new short[9];
        charStats[unitId][0] = GameData.heroStats[unitId][0];
        short level = levels[unitId];
        charStats[unitId][1] = GameData.heroStats[unitId][1];
        charStats[unitId][2] = GameData.heroStats[unitId][2];
        // For example, with base 50, increment 10 and level 4, the result is 50 + 3*10 = 80.
        charStats[unitId][3] = (short) (GameData.heroStats[unitId][3] + (level - 1) * GameData.heroStats[unitId][4]);
        charStats[unitId][4] = (short) (GameData.heroStats[unitId][5] + (level - 1) * GameData.heroStats[unitId][6]);
        charStats[unitId][5] = (short) (GameData.heroStats[unitId][7] + (level - 1) * 6);
        charStats[unitId][6] = (short) (GameData.heroStats[unitId][8] + (level - 1) * 6);
        charStats[unitId][7] = (short) (GameData.heroStats[unitId][9] + (level - 1) * 6);
        charStats[unitId][8] = (short) (GameData.heroStats[unitId][10] + (level - 1) * 6);
    }

    //武功详情数据
    public static void computeDetails(int unitId, int typeId) {
        // A fresh zeroed array on each call; entries 0–4 are copied from skillValues and entries
        // 5–8 are level-scaled bonuses.
        details = new short[9];
        details[0] = GameData.skillValues[typeId][1]; //威力
        details[1] = GameData.skillValues[typeId][2]; //损耗
        details[2] = GameData.skillValues[typeId][3]; //属性
        details[3] = GameData.skillValues[typeId][4]; //命中
        details[4] = GameData.skillValues[typeId][5]; //目标
        int level;
        // When the level has reached maxLevel, details[5] keeps the 0 of the new array. Otherwise,
        // for example, level 2 with base 10 and step 5 gives 10 + 1*5 = 15.
        if ((level = getCount(unitId, typeId, 0)) < maxLevel) { //加成威力
            //当前武功等级 < 3
            details[5] = (short) (GameData.skillValues[typeId][6] + (level - 1) * GameData.skillValues[typeId][7]); //details[5]=加成威力
        }
        // These three bonuses are computed at every level; the base/step columns are paired as
        // 8/9, 12/10 and 13/11.
        details[6] = (short) (GameData.skillValues[typeId][8] + (level - 1) * GameData.skillValues[typeId][9]); //加成损耗
        details[7] = (short) (GameData.skillValues[typeId][12] + (level - 1) * GameData.skillValues[typeId][10]); //加成命中
        details[8] = (short) (GameData.skillValues[typeId][13] + (level - 1) * GameData.skillValues[typeId][11]); //加成目标
    }

    //威力加成
    public static short getLevelBonus(int unitId, int typeId) {
        int level;
        // At or above maxLevel the cached value from an earlier call is returned, and that value
        // may belong to a different unit or skill.
        if ((level = getCount(unitId, typeId, 0)) < maxLevel) {
            cachedBonus = (short) (GameData.skillValues[typeId][6] + (level - 1) * GameData.skillValues[typeId][7]);
        }
        return cachedBonus;
    }

    /**
     * Counter 1 selects row 1, and any other value selects row 0. If the skill is not in the
     * unit's skill table, indexOf returns -1 and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getCount(int unitId, int typeId, int counter) {
        int t = 0;
        switch (counter) {
            case 0:
                t = 0;
                break;
            case 1:
                t = 1;
                break;
        }
        return counts[unitId][t][indexOf(unitId, typeId)]; //获取索引ID
    }

    /**
     * Linear search of GameData.skillTable[unitId]; it returns the first matching position, or -1
     * when the skill is absent.
     */
    public static int indexOf(int unitId, int typeId) {
        byte[][] skillTable = GameData.skillTable;
        for (int t = 0; t < skillTable[unitId].length; ++t) {
            if (skillTable[unitId][t] == typeId) {
                return t;
            }
        }
        return -1;
    }

    //更新武功等级
    public static void incrementCount(int unitId, int typeId, int counter) {
        // Picks the row the same way getCount does and adds one to the counter for that skill
        // slot.
        int t = 0;
        switch (counter) {
            case 0:
                t = 0;
                break;
            case 1:
                t = 1;
                break;
        }
        counts[unitId][t][indexOf(unitId, typeId)]++; //获取索引
    }

    public static void clearCount(int unitId, int typeId) {
        // Resets only the row 1 counter; the level in row 0 is left unchanged.
        int t = indexOf(unitId, typeId);
        counts[unitId][1][t] = 0;
    }

    public static int getExpRequired(int level) { //升级所需经验
        // The argument is an index into levels, and the stored level L drives the formula ((L-1)^2
        // + 5L) * 2; for example, L = 3 gives (4 + 15) * 2 = 38.
        return ((levels[level] - 1) * (levels[level] - 1) + 5 * levels[level]) * 2;
    }

    /**
     * Kind 0 reads the stored current HP or MP. Kind 1 first rebuilds charStats for the unit so
     * the maximum reflects its current level. Any unknown kind or stat returns 0.
     */
    public final int getValue(int unitId, int valueKind, int stat) {
        switch (valueKind) { //valueKind→0→当前值 1→最大值
            case 0:
                switch (stat) { //stat→0→HP 1→MP
                    case 0:
                        return hp[unitId]; //HP
                    case 1:
                        return mp[unitId];
                }
                return 0;
            case 1:
                computeStats(unitId);
                switch (stat) { //stat→0→最大HP 1→最大MP
                    case 0:
                        // The maximum for stat 0 is read from derived index 4, and the maximum for
                        // stat 1 from index 3.
                        return charStats[unitId][4];
                    case 1:
                        return charStats[unitId][3]; //最大MP
                }
                return 0;
        }
        return 0;
    }

    //添加道具
    public final void addItem(int equipId, int quantity) {
        // First pass: merges into a row whose id matches. A match depends on the id alone, so a
        // cleared row {0,0} matches id 0.
        for (int t = 0; t < inventory.length; ++t) {
            if (inventory[t][0] == equipId) {
                inventory[t][1] += quantity; //该道具数量增加
                return;
            }
        }
        // Second pass: any row whose count is 0 is treated as free, whatever id it still holds.
        for (int t = 0; t < inventory.length; ++t) {
            if (inventory[t][1] == 0) {
                inventory[t] = new short[]{(short) equipId, (short) quantity};
                scanIndex = 0;
                return;
            }
            // scanIndex finishes on the last index only when every row was occupied, and only then
            // does the table grow.
            scanIndex = t;
        }
        if (scanIndex == inventory.length - 1) {
            // Grows the bag by one row: existing rows are copied and the new item is appended at
            // the end.
            short[][] newInventory = new short[inventory.length + 1][2];
            for (int t = 0; t < inventory.length; ++t) {
                for (int ii = 0; ii < 2; ++ii) {
                    newInventory[t][ii] = inventory[t][ii];
                }
            }
            newInventory[inventory.length] = new short[]{(short) equipId, (short) quantity};
            inventory = newInventory;
            scanIndex = 0;
            return;
        }
    }

    /**
     * True if any of the unit's three slots holds this id, whatever its type.
     */
    public static boolean hasEquipped(int unitId, int equipId) {
        for (int t = 0; t < equipSlots[unitId].length; ++t) {
            if (equipSlots[unitId][t][0] == equipId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on id only, so a row with a count of 0 but the same id still counts.
     */
    public static boolean hasItem(int equipId) {
        for (int t = 0; t < inventory.length; ++t) {
            if (inventory[t][0] == equipId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches by the type column and returns -1 when no slot holds that type.
     */
    public static byte findEquippedId(int unitId, int equipType) {
        for (int t = 0; t < equipSlots[unitId].length; ++t) {
            if (equipSlots[unitId][t][1] == equipType) {
                return equipSlots[unitId][t][0];
            }
        }
        return -1;
    }

    public static byte[] getItemIds() {
        // Each id is narrowed to byte; the result lines up by index with getItemCounts.
        byte[] o = new byte[inventory.length];
        for (int t = 0; t < o.length; ++t) {
            o[t] = (byte) inventory[t][0]; //道具种类id
        }
        return o; //返回道具种类id
    }

    public static short[] getItemCounts() {
        short[] r = new short[inventory.length];
        for (int t = 0; t < r.length; ++t) {
            r[t] = inventory[t][1]; //道具数量
        }
        return r; //返回道具数量
    }

    //穿装备
    public final void equip(int unitId, int equipId, int type, int invSlot) {
        // Any item of the same type that is already worn goes back to the bag first. addItem only
        // fills zero-count rows or appends, so the invSlot row index stays valid.
        for (int t = 0; t < equipSlots[unitId].length; ++t) {
            if (equipSlots[unitId][t][1] == type) {
                addItem(equipSlots[unitId][t][0], 1);
                equipSlots[unitId][t] = new byte[]{0, 0};
            }
        }
        // Types outside 1–3 write nothing, but the inventory count is still reduced below.
        switch (type) {
            case 1: //武器
                equipSlots[unitId][0] = new byte[]{(byte) equipId, (byte) type};
                break;
            case 2: //装备
                equipSlots[unitId][1] = new byte[]{(byte) equipId, (byte) type};
                break;
            case 3: //配饰
                equipSlots[unitId][2] = new byte[]{(byte) equipId, (byte) type};
                break;
        }
        //穿装备成功
        if (0 < inventory.length) {
            // Takes one unit from the given bag row and clears the row once its count drops to 0
            // or below.
            inventory[invSlot][1] -= 1;
            if (inventory[invSlot][1] <= 0) {
                inventory[invSlot] = new short[]{0, 0};
            }
        }
        // Closes any gap left by a cleared row.
        compactInventory();
    }

    private void compactInventory() {
        // A single pass in which each empty row pulls the next row up by one. For example, counts
        // [0,0,5] become [0,5,0], so an item moves at most one place per call.
        for (int t = 0; t < inventory.length; ++t) {
            nextIndex = (short) (t + 1);
            if (inventory[t][1] == 0 && nextIndex < inventory.length) {
                inventory[t] = inventory[nextIndex];
                inventory[nextIndex] = new short[]{0, 0};
            }
        }
    }

    //脱武器装备配饰
    public final void unequipSlot(int unitId, int partId) {
        // partId is the slot index 0–2 itself, not the equipment type.
        addItem(equipSlots[unitId][partId][0], 1);
        equipSlots[unitId][partId] = new byte[]{0, 0};
    }

    //减少道具
    public final void removeItem(int equipId, int quantity) {
        // Every row with a matching id is reduced, and a row is cleared to {0,0} once its count
        // reaches 0 or below.
        for (int t = 0; t < inventory.length; ++t) {
            if (inventory[t][0] == equipId) {
                inventory[t][1] -= quantity;
                if (inventory[t][1] <= 0) {
                    inventory[t] = new short[]{0, 0};
                }
            }
        }
        compactInventory(); //「浓缩」包裹
    }

    //补充道具
    public final void addStorageItem(int itemId, int quantity) {
        // Works like addItem, except that merging only considers rows with a non-zero count, so a
        // stale id in an empty row cannot absorb the item.
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i][1] != 0) { //表中此处id已经有物品
                //物品id,该物品数量
                if (storage[i][0] == itemId) {
                    storage[i][1] += quantity;
                    return;
                }
            }
        }
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i][1] == 0) { //找到空位
                storage[i] = new short[]{(short) itemId, (short) quantity}; //道具种类id,道具数量
                scanIndex = 0;
                return;
            }
            scanIndex = i;
        }
        // Grows storage by one row only when every row was occupied.
        if (scanIndex == storage.length - 1) {
            short[][] t = new short[storage.length + 1][2];
            for (int ii = 0; ii < storage.length; ++ii) {
                for (byte t2 = 0; t2 < 2; ++t2) {
                    t[ii][t2] = storage[ii][t2];
                }
            }
            t[storage.length] = new short[]{(short) itemId, (short) quantity};
            storage = t;
            scanIndex = 0;
        }
    }

    public static byte[] getStorageIds() {
        // Each id is narrowed to byte and lines up by index with getStorageCounts.
        byte[] o = new byte[storage.length];
        for (int t = 0; t < o.length; ++t) {
            o[t] = (byte) storage[t][0]; //道具种类id
        }
        return o;
    }

    public static short[] getStorageCounts() {
        short[] r = new short[storage.length];
        for (int t = 0; t < r.length; ++t) {
            r[t] = storage[t][1]; //道具种类数量
        }
        return r;
    }

    public final void removeStorageItem(int itemId, int quantity) {
        // Every row with a matching id is reduced; compactStorage then moves later rows up.
        for (int i = 0; i < storage.length; ++i) {
            if (storage[i][0] == itemId) {
                storage[i][1] -= quantity; //物品数量减少
                if (storage[i][1] <= 0) {
                    storage[i] = new short[]{0, 0};
                }
            }
        }
        compactStorage();
    }

    private void compactStorage() {
        // The same single-pass, one-step shift that compactInventory uses.
        for (int t = 0; t < storage.length; ++t) {
            nextIndex = (short) (t + 1);
            if (storage[t][1] == 0 && nextIndex < storage.length) {
                storage[t] = storage[nextIndex];
                storage[nextIndex] = new short[]{0, 0};
            }
        }
    }

    /**
     * Matches on id alone, including rows whose count is 0.
     */
    public static boolean hasStorageItem(int itemId) {
        for (int t = 0; t < storage.length; ++t) {
            if (storage[t][0] == itemId) {
                return true;
            }
        }
        return false;
    }

    public static void setParty(byte[] newParty) {
        // The first entry becomes the controlled unit, so newParty must not be empty.
        currentUnit = newParty[0];
        party = newParty;
    }

    public static void addToParty(int unitId) {
        // The duplicate check compares each member sprite's unitIndex, not the raw party entry.
        for (int t = 0; t < party.length; ++t) {
            if (units[party[t]].unitIndex == unitId) {
                return;
            }
        }
        // The new member is appended last, so it trails furthest once initFollowers runs.
        byte[] newParty = new byte[party.length + 1];
        for (int t = 0; t < party.length; ++t) {
            newParty[t] = party[t];
        }
        party = null;
        party = newParty;
        party[party.length - 1] = (byte) unitId;
    }

    public static void removeFromParty(int unitId) {
        // The new array is one shorter, so exactly one member should match: with no match the copy
        // throws ArrayIndexOutOfBoundsException.
        byte[] newParty = new byte[party.length - 1];
        int ii = 0; //游标
        for (int t = 0; t < party.length; ++t) {
            if (units[party[t]].unitIndex != unitId) { //party的其他人
                newParty[ii] = party[t];
                ii++;
            }
        }
        party = null;
        party = newParty;
    }

    //初始化队员跟随轨迹
    public final void initFollowers() {
        ready = true; //准备就绪
        // Each follower gets a read cursor. With 3 members the cursors are [0, 6, 1] against a
        // history of length 11, so member 1 replays the leader 5 ticks late and member 2 replays
        // it 10 ticks late.
        turnTimers = new int[party.length];
        turnTimers[0] = 0;
        for (int t = 1; t < party.length; ++t) {
            units[party[t]].setVisible(true); //显示
            turnTimers[t] = 5 * (party.length - t - 1) + 1;
            // Followers start on the leader's position, direction and frame.
            units[party[t]].posX = units[party[0]].posX; //与主角位置相同
            units[party[t]].posY = units[party[0]].posY;
            units[party[t]].animIndex = units[party[0]].animIndex; //方向
            units[party[t]].frameIndex = units[party[0]].frameIndex; //步伐动作
        }
        // Length (n-1)*5+1 gives room for a 5-tick gap per follower. Every entry is filled with
        // the leader's current state so followers stay put until the buffer refills.
        history = new int[(party.length - 1) * 5 + 1][4];
        for (int t = 0; t < history.length; ++t) {
            history[t][0] = units[party[0]].posX; //当前角色位置
            history[t][1] = units[party[0]].posY;
            history[t][2] = units[party[0]].animIndex;
            history[t][3] = units[party[0]].frameIndex;
        }
    }

    public final void update() {
        handleInput();
        if (ready) {
            // Poses 5 and 6 advance the follower trail and pose 7 does nothing. Any other pose
            // sets followers idle, unless flying or ActiveList is in state 3. A
            // NullPointerException there is printed rather than passed on.
            if (units[currentUnit].poseSet == 5) {
                rotateHistory();
            } else if (units[currentUnit].poseSet == 6) {
                rotateHistory();
            } else if (units[currentUnit].poseSet != 7) {
                try {
                    if (!flying && ActiveList.getInstance().state != 3) {
                        idleFollowers();
                    }
                } catch (NullPointerException e3) {
                    e3.printStackTrace();
                }
            }
        }
        // Hit handling and the search for nearby objects run every tick, even when ready is false.
        units[currentUnit].onHit();
        if (units[currentUnit].findTargets(units[currentUnit].posX, units[currentUnit].posY)) {
            // An adjacent item sends its poseSet to the script runner as the choice entry.
            if (units[currentUnit].item != null) {
                ScriptRunner.getInstance().seekChoiceEntry(units[currentUnit].item.poseSet);
            }
            if (units[currentUnit].monster != null) {
                if (units[currentUnit].monster.isChest) {
                    if (!ActiveList.getInstance().inputLocked) {
                        DialogPanel.getInstance().showTitle("宝箱".toCharArray(), 10);
                    }
                } else if (units[currentUnit].monster.isScript && !ActiveList.getInstance().inputLocked && units[currentUnit].monster.eventId > 0) {
                    // eventId starts at 1 for script titles, so it is reduced by one to index
                    // scriptStrings; the eventId > 0 check prevents a -1 index.
                    DialogPanel.getInstance().showTitle(ScriptRunner.scriptStrings[units[currentUnit].monster.eventId - 1].toCharArray(), 10);
                }
            }
        }
    }

    private void idleFollowers() {
        // Followers only switch to action 4 and advance their animation; their positions are
        // unchanged.
        for (int t = 1; t < turnTimers.length; ++t) {
            units[party[t]].setAction(4);
            units[party[t]].tick();
        }
    }

    private void rotateHistory() {
        // Records the leader's current state at the write cursor before any follower reads, so no
        // follower reads the entry written in the same tick.
        history[turnTimers[0]][0] = units[party[0]].posX;
        history[turnTimers[0]][1] = units[party[0]].posY;
        history[turnTimers[0]][2] = units[party[0]].animIndex;
        history[turnTimers[0]][3] = units[party[0]].frameIndex;
        // Cursors wrap to 0 at history.length. Because all cursors advance once per call, the gaps
        // between them never change.
        turnTimers[0] = ++turnTimers[0] >= history.length ? 0 : turnTimers[0];
        for (int t = 1; t < turnTimers.length; ++t) {
            units[party[t]].posX = history[turnTimers[t]][0];
            units[party[t]].posY = history[turnTimers[t]][1];
            units[party[t]].setPose(history[turnTimers[t]][2]);
            units[party[t]].frameIndex = history[turnTimers[t]][3];
            turnTimers[t] = ++turnTimers[t] >= history.length ? 0 : turnTimers[t];
        }
    }

    //控制角色移动
    private void handleInput() {
        // A refused landing leaves dropBlocked set, and the next key press clears both the key
        // state and the dialog flag.
        if (dropBlocked && GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            ActiveList.getInstance().dialogShown = false;
            dropBlocked = false;
        }
        // The checks below form a priority chain, and each early return ends input handling for
        // the tick.
        if (ActiveList.confirming) {
            if (GameCanvas.consumeKey(320)) {
                ActiveList.confirming = false;
            }
            return;
        }
        if (ActiveList.opening) {
            if (GameCanvas.consumeKey(288)) {
                ActiveList.opening = false;
            }
            return;
        }
        if (waiting) {
            DialogPanel.getInstance().handleFire();
            if (!ActiveList.getInstance().dialogShown) {
                waiting = false;
            }
            return;
        }
        // A shown dialog is dismissed by key 16 or key 128. Key 128 is only consumed when key 16
        // was not pressed.
        if (ActiveList.getInstance().dialogShown) {
            if (!GameCanvas.consumeKey(16)) {
                if (!GameCanvas.consumeKey(128)) {
                    return;
                }
            }
            ActiveList.getInstance().dialogShown = false;
            return;
        }
        if (GameCanvas.consumeKey(128)) { //背包键
            ActiveList.getInstance().setState(2);
            return;
        }
        // There is no return here, so movement is still handled in the same tick.
        if (GameCanvas.consumeKey(32)) {
            ActiveList.opening = true;
        }
        // Opens the purchase screen in phase 0 and switches ActiveList to state 7, which ends
        // input handling for this tick.
        if (GameCanvas.consumeKey(256)) {
            PurchaseScreen.prepareExpOffer();
            PurchaseScreen.setPhase(0);
            PurchaseScreen.getInstance().start(PurchaseScreen.sendPayload, 0);
            ActiveList.getInstance().setState(7);
            return;
        }
        // Reached only when no dialog, menu or panel claimed the input.
        handleMovement();
    }

    //按键位移
    private void handleMovement() {
        // While flying, a held direction moves 8 pixels per tick and sets a moving background pose
        // (4–7). On a tile hit the unit is pushed back to the tile edge.
        if (flying) {
            if (GameCanvas.isKeyHeld(8)) {
                GameData.bgSprite.setPose(5);
                units[currentUnit].translate(0, -8); //每按一下，移动8像素
                if (units[currentUnit].hitTile(units[currentUnit].posX, units[currentUnit].posY)) {
                    // Pushes back down to the next 16-pixel boundary; for example, attackBottom +
                    // posY + 16 = 53 gives 53 % 16 = 5, a shift of 16 - 5 = 11.
                    units[currentUnit].translate(0, 16 - (units[currentUnit].attackBottom + units[currentUnit].posY + 16) % 16);
                }
            } else if (GameCanvas.isKeyHeld(4)) {
                GameData.bgSprite.setPose(4);
                units[currentUnit].translate(0, 8);
                if (units[currentUnit].hitTile(units[currentUnit].posX, units[currentUnit].posY)) {
                    // Pushes back up; for example, posY + attackTop = 37 gives -(37 % 16) - 1 =
                    // -6.
                    units[currentUnit].translate(0, -(units[currentUnit].posY + units[currentUnit].attackTop) % 16 - 1);
                }
            } else if (GameCanvas.isKeyHeld(2)) {
                GameData.bgSprite.setPose(6);
                units[currentUnit].translate(-8, 0);
                if (units[currentUnit].hitTile(units[currentUnit].posX, units[currentUnit].posY)) {
                    units[currentUnit].translate(16 - (units[currentUnit].posX + units[currentUnit].attackRight + 16) % 16, 0);
                }
            } else if (GameCanvas.isKeyHeld(1)) {
                GameData.bgSprite.setPose(7);
                units[currentUnit].translate(8, 0);
                if (units[currentUnit].hitTile(units[currentUnit].posX, units[currentUnit].posY)) {
                    units[currentUnit].translate(-(units[currentUnit].posX + units[currentUnit].attackLeft) % 16 - 1, 0);
                }
            } else if (GameCanvas.consumeKey(64)) {
                // Landing goes through setMode(1) only where the unit is not blocked; otherwise a
                // message is shown and dropBlocked is set.
                if (!units[currentUnit].isBlocked(units[currentUnit].posX, units[currentUnit].posY)) {
                    setMode(1);
                } else {
                    dropBlocked = true;
                    DialogPanel.getInstance().setMode(5, "当前位置不能降落".toCharArray());
                }
            } else {
                // With no key held, each moving background pose 4–7 drops back to its standing
                // pose 0–3.
                switch (GameData.bgSprite.animIndex) {
                    case 4:
                        GameData.bgSprite.setPose(0);
                        break;
                    case 5:
                        GameData.bgSprite.setPose(1);
                        break;
                    case 6:
                        GameData.bgSprite.setPose(2);
                        break;
                    case 7:
                        GameData.bgSprite.setPose(3);
                        break;
                }
            }
            // The background sprite is kept on the controlled unit's position every flying tick.
            GameData.bgSprite.setPosition(units[currentUnit].posX, units[currentUnit].posY);
        } else if (!inTransition) {
            // Walking: the unit switches to action 4 first, and a held direction then picks pose 5
            // with direction 1 up, 0 down, 2 left or 3 right before moving.
            units[currentUnit].setAction(4);
            if (GameCanvas.isKeyHeld(8)) {
                units[currentUnit].selectPose(5, 1);
                units[currentUnit].move();
            } else if (GameCanvas.isKeyHeld(4)) {
                units[currentUnit].selectPose(5, 0);
                units[currentUnit].move();
            } else if (GameCanvas.isKeyHeld(2)) {
                units[currentUnit].selectPose(5, 2);
                units[currentUnit].move();
            } else if (GameCanvas.isKeyHeld(1)) {
                units[currentUnit].selectPose(5, 3);
                units[currentUnit].move();
            }
            // Key 16 interacts only with an adjacent object that is not opened; script objects
            // start their guard entry and chests are opened below.
            if (GameCanvas.consumeKey(16) && units[currentUnit].monster != null && !units[currentUnit].monster.opened) {
                if (units[currentUnit].monster.isScript) { //触发事件
                    ScriptRunner.getInstance().seekGuardEntry(units[currentUnit].monster.eventId);
                } else if (units[currentUnit].monster.isChest) { //宝箱
                    // eventId indexes both clearedFlags and boxItems, and the flag set below makes
                    // each chest pay out once.
                    byte t = units[currentUnit].monster.eventId;
                    if (!GameData.clearedFlags[t]) {
                        ((SimpleSprite) units[currentUnit].monster).setSequence(1);
                        String title = null;
                        String content = null;
                        // Column 0 is the reward kind; column 1 is the equipment or item id;
                        // column 2 is the quantity or the gold amount.
                        switch (GameData.boxItems[t][0]) {
                            case 0: //装备
                                short r = GameData.boxItems[t][1];
                                short s = GameData.boxItems[t][2];
                                World.getInstance().addItem(r, s);
                                title = "获得装备";
                                content = GameData.equipNames[r] + "*" + s;
                                break;
                            case 1: //道具
                                short t2 = GameData.boxItems[t][1];
                                short t3 = GameData.boxItems[t][2];
                                World.getInstance().addStorageItem(t2, t3);
                                title = "获得道具";
                                content = ResourceLoader.keys[t2] + "*" + t3;
                                break;
                            case 2: //金钱
                                short t4 = GameData.boxItems[t][2];
                                World.getInstance().addGold(t4);
                                title = "获得金钱";
                                content = String.valueOf(t4);
                                break;
                        }
                        // The chest is marked cleared before the two-line message is shown.
                        GameData.clearedFlags[t] = true;
                        DialogPanel.getInstance().setTwoLines(title.toCharArray(), content.toCharArray());
                    }
                }
            }
            if (GameCanvas.consumeKey(64)) {
                // Takes off straight away when counter 7 is negative; otherwise the purchase
                // screen opens and ActiveList switches to state 7.
                if (PurchaseScreen.itemCounters[7] < 0) {
                    setMode(0);
                    return;
                }
                PurchaseScreen.getInstance().start(PurchaseScreen.codeSeven, 2);
                ActiveList.getInstance().setState(7);
            }
        }
    }

    private void loadEffects() {
        // Loaded from reset, before any call to setMode or render, both of which use it.
        effects = LoadedSprite.load("/u/fx");
    }

    public final void setMode(int newMode) {
        // Mode 0 hides the party and plays effect sequence 0. Mode 1 acts only while flying: it
        // clears flying and plays sequence 1. In both cases render completes the change when the
        // effect ends.
        mode = (byte) newMode;
        switch (mode) {
            case 0:
                for (byte t = 0; t < party.length; ++t) {
                    units[party[t]].setVisible(false);
                }
                effects.setSequence(0); //效果
                inTransition = true;
                return;
            case 1:
                if (flying) {
                    flying = false;
                    effects.setSequence(1);
                    inTransition = true;
                    return;
                }
                break;
        }
    }

    public final void render(Graphics g) {
        // The effect is drawn and advanced at the controlled unit every frame. Completion is only
        // handled on the last frame, and it depends on mode.
        effects.setPosition(units[currentUnit].posX, units[currentUnit].posY);
        effects.draw(g);
        effects.tick();
        if (effects.isLastFrame()) {
            switch (mode) {
                case 0:
                    finishTakeOff();
                    return;
                case 1:
                    finishLanding();
                    return;
                default:
                    return;
            }
        }
    }

    private static void finishTakeOff() {
        // Completes a take-off: the world background is loaded and placed on the unit with the
        // unit's facing, and movement is re-enabled.
        flying = true;
        GameData.getInstance();
        GameData.loadBgImage(); //地图
        GameData.bgSprite.setPosition(units[currentUnit].posX, units[currentUnit].posY); //地图位置
        GameData.bgSprite.setPose(units[currentUnit].facing);
        inTransition = false;
    }

    public static void startFlying() {
        // Does the same as finishTakeOff without the effect animation, so it hides the party
        // itself.
        flying = true;
        for (byte t = 0; t < party.length; ++t) {
            units[party[t]].setVisible(false);
        }
        GameData.getInstance();
        GameData.loadBgImage();
        GameData.bgSprite.setPosition(units[currentUnit].posX, units[currentUnit].posY);
        GameData.bgSprite.setPose(units[currentUnit].facing);
        inTransition = false;
    }

    private void finishLanding() {
        // Each member is made visible again, standing in the background sprite's facing from frame
        // 0. initFollowers then restacks the trail on the leader.
        for (byte t = 0; t < party.length; ++t) {
            units[party[t]].setAction(4); //非移动
            units[party[t]].setVisible(true);
            units[party[t]].setPose(GameData.bgSprite.facing);
            units[party[t]].frameIndex = 0;
            units[party[t]].frameLimit = 3;
        }
        initFollowers();
        inTransition = false;
    }

    public final void stopFlying() {
        // Lands at once without the effect; inTransition is cleared even when the party was not
        // flying.
        if (flying) {
            flying = false;
            for (byte t = 0; t < party.length; ++t) {
                units[party[t]].setAction(4); //非移动
                units[party[t]].setVisible(true);
                units[party[t]].setPose(GameData.bgSprite.facing);
                units[party[t]].frameIndex = 0;
                units[party[t]].frameLimit = 3;
            }
            initFollowers();
        }
        inTransition = false;
    }
}
