/*
 * Runs a turn-based fight. setupBattle copies the chosen enemy group's hit points and recomputes
 * party stats. After that, update() advances a phase and subState machine once per frame, and
 * render() draws enemies, party panels, the command menu and the skill or item list from the same
 * fields. Turns go through living party slots first and then living enemies. Most actions end in
 * SUB_SHOW, which falls through to SUB_CHECK, where victory, total defeat or the next actor is
 * decided. Victory pays out gold and experience, and leave() returns control to the script runner
 * or the map. Total defeat opens the paid revive offer, answered through startSkill or
 * startBattle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 战斗: ActiveList 状态3时调用 update()/render().
 * 脚本指令76或地图敌人(ActiveList.release)通过 setupBattle 设置敌人组, 敌人组是 /d/enemyList.hy 的一行(GameData.enemyGroups).
 */
public final class BattleScene {
    public static byte stage; //脚本指令90写入; >=2 时技能列表列出全部武功
    /**
     * Rows are indexed by role id, not by party slot. Here only column 0 is written, when an enemy
     * drops a member to zero HP. startSkill(13) and startBattle reset rows to all zeros.
     */
    public byte[][] partyStatus = new byte[6][5]; //[角色id][0死亡 1中毒 2混乱 3冰封 4诅咒], -1=有该状态, 菜单也读取
    public byte subState; //PurchaseScreen 付费后写入6: 检查胜负, 然后继续
    private byte phase; //0入场 2战斗中 3胜利
    private int animState; //PurchaseScreen 写入7, 仅保存
    private static BattleScene instance;

    private static final byte PH_ENTER = 0, PH_FIGHT = 2, PH_WON = 3;
    /**
     * update() reads these subState values only while phase is PH_FIGHT, but render() reads
     * subState in every phase.
     */
    private static final byte SUB_COMMAND = 0, SUB_TARGET = 1, SUB_SHOW = 2, SUB_LIST = 4, SUB_ALLY = 5, SUB_CHECK = 6;
    private static final String[] COMMANDS = {"攻击", "技能", "道具", "逃跑"};

    private boolean scripted; //由脚本指令76开始(否则是地图敌人)
    /**
     * Example: a group of two enemies gives an array of 1 + 2*6 = 13 entries, and the second
     * enemy's attack sits at index 3 + 6 = 9.
     */
    private short[] enemy; //敌人组: [0]数量, 每个敌人i: [1+6i]名字 [2+6i]生命 [3+6i]攻击 [4+6i]防御 [5+6i]经验 [6+6i]金钱
    /**
     * Working HP per enemy. The enemy row itself is not written here, so enemy[2+6i] keeps serving
     * as the maximum for the HP bar.
     */
    private short[] enemyHp;
    private int turn; //0..队伍人数-1 为队员, 之后为敌人
    private int command, cursor, target; //命令, 列表光标, 目标
    private byte[] list; //技能id, 或物品在 World.storage 中的下标
    private int damageScale = 1; //付费全体复活后对敌三倍伤害
    /**
     * Frame counter, reset by setPhase and show. It drives the entry delay, the SUB_SHOW timeout
     * and the rising damage number.
     */
    private int timer;
    private String message = "";
    private int shownValue = -1, shownX, shownY; //伤害数字

    private BattleScene() {
    }

    /**
     * Lazily created single instance; every caller shares the same battle state.
     */
    public static BattleScene getInstance() {
        if (instance == null) {
            instance = new BattleScene();
        }
        return instance;
    }

    public static BattleScene getBattleScene() {
        return getInstance();
    }

    //加载战斗图片: 战斗不用图片
    public final void loadLoadingImages() {
    }

    //设置战斗: enemyGroup=敌人组, track=战斗音乐 (指令76的 slot, extra 暂无含义)
    public final void setupBattle(int enemyGroup, int track, int slot, int extra) {
        // A battle started while ActiveList is in state 6 counts as scripted. Scripted battles
        // refuse escape, and leave() advances the script instead of returning to the map.
        scripted = ActiveList.getInstance().state == 6;
        // The group row is referenced, not copied; only enemyHp changes during the fight.
        enemy = GameData.enemyGroups[enemyGroup];
        // enemy[0] is the enemy count, so enemyHp has one slot per enemy, filled with each enemy's
        // starting HP.
        enemyHp = new short[enemy[0]];
        for (int i = 0; i < enemyHp.length; ++i) {
            enemyHp[i] = enemy[2 + i * 6];
        }
        // Stats are recomputed before the fight so that attack, defence and maximum HP reflect
        // current levels and equipment.
        for (int i = 0; i < World.party.length; ++i) {
            World.computeStats(World.party[i]);
        }
        MusicPlayer.switchTrack(track);
        // Clears the triple damage that a paid revive may have granted in an earlier battle.
        damageScale = 1;
        // turn starts at -1. The first nextTurn, reached through SUB_CHECK after the entry phase,
        // then steps to slot 0 or the first living actor after it.
        turn = -1;
        message = "";
        shownValue = -1;
        setPhase(PH_ENTER);
    }

    /**
     * Always resets subState to SUB_COMMAND and timer to 0, so any caller that needs a different
     * subState must set it afterwards, as the entry phase does with SUB_CHECK.
     */
    public final void setPhase(byte p) {
        phase = p;
        subState = SUB_COMMAND;
        timer = 0;
    }

    public final void setAnimState(int s) {
        animState = s;
    }

    //付费道具: 13全体复活(复活, 升一级, 对敌三倍伤害, 送灵芝丹), 14秒杀所有敌人
    public final void startSkill(int product) {
        // The revive works by refilling HP through resetStats. A fresh status row clears the dead
        // mark, and a level is added only while the role is below 50.
        if (product == 13) {
            for (int i = 0; i < World.party.length; ++i) {
                byte role = World.party[i];
                partyStatus[role] = new byte[5];
                if (World.levels[role] < 50) {
                    levelUp(role);
                }
                resetStats(role);
            }
            // Stays at 3 for the rest of this battle; setupBattle puts it back to 1.
            damageScale = 3;
            World.getInstance().addStorageItem(23, 1);
        } else if (product == 14) {
            // A new short array is all zeros, so every enemy counts as dead, and the next
            // SUB_CHECK declares victory.
            enemyHp = new short[enemyHp.length];
        }
    }

    //拒绝付费复活: 游戏结束, 回到主菜单
    public final void startBattle() {
        // Clears every status row, queues the main menu as the next scene, stops the music and
        // selects track 0.
        partyStatus = new byte[6][5];
        GameCanvas.getInstance().nextScene = MainMenu.getInstance();
        MusicPlayer.requestStop();
        MusicPlayer.switchTrack(0);
    }

    //重新计算属性, 回满生命和真气
    public static void resetStats(int role) {
        // charStats[role][4] serves as maximum HP and [3] as maximum MP, the same columns render()
        // uses for the bars.
        World.computeStats(role);
        World.hp[role] = World.charStats[role][4];
        World.mp[role] = World.charStats[role][3];
    }

    //装备加成: group 0攻击 1防御 2其他, sub 0物理 1法术, equipType 1武器 2衣服 3配饰
    public static int getBonus(int partyIndex, int group, int sub, int equipType) {
        // The column is 4 + group*2 + sub, so physical attack reads column 4, magic attack column
        // 5 and physical defence column 6. An empty slot (-1) adds 0.
        byte id = World.findEquippedId(World.party[partyIndex], equipType);
        return id == -1 ? 0 : GameData.equipStats[id][4 + (group << 1) + sub];
    }

    public final void update() {
        ActiveList al = ActiveList.getInstance();
        // While a dialog is open, nothing else advances, not even timer.
        if (al.dialogShown) { //提示框: 确认键关闭
            if (GameCanvas.consumeKey(144)) {
                al.dialogShown = false;
            }
            return;
        }
        // SUB_CHECK sets PH_WON right after win() opens the victory dialog. leave() therefore runs
        // on the first frame the dialog check above lets through.
        if (phase == PH_WON) { //胜利提示已关闭
            leave();
            return;
        }
        ++timer;
        if (phase == PH_ENTER) {
            // timer passes 10 on the 11th update of the entry phase. SUB_CHECK is then forced so
            // that nextTurn picks the first actor, instead of leaving SUB_COMMAND with turn at -1.
            if (timer > 10) {
                setPhase(PH_FIGHT);
                subState = SUB_CHECK;
            }
            return;
        }
        if (phase != PH_FIGHT) {
            return;
        }
        switch (subState) {
            case SUB_COMMAND:
                // Any turn that is not a living party slot (for example -1, or an index past the
                // party) falls back to SUB_CHECK, which chooses the next actor.
                if (turn < 0 || turn >= World.party.length || World.hp[World.party[turn]] <= 0) {
                    subState = SUB_CHECK;
                } else if (GameCanvas.consumeKey(8)) {
                    // Adding 3 modulo 4 steps back one entry with wraparound: from 0 it gives 3.
                    command = (command + 3) % 4;
                } else if (GameCanvas.consumeKey(4)) {
                    command = (command + 1) % 4;
                } else if (GameCanvas.consumeKey(144)) {
                    choose();
                }
                break;
            case SUB_LIST:
                if (GameCanvas.consumeKey(8)) {
                    // Adding length-1 steps back with wraparound: with 5 entries, cursor 0 becomes
                    // 4.
                    cursor = (cursor + list.length - 1) % list.length;
                } else if (GameCanvas.consumeKey(4)) {
                    cursor = (cursor + 1) % list.length;
                } else if (GameCanvas.consumeKey(1280)) {
                    subState = SUB_COMMAND;
                } else if (GameCanvas.consumeKey(144)) {
                    // Items start targeting at the acting member's own slot and then pick an ally
                    // rather than an enemy.
                    if (command == 2) {
                        target = turn;
                        subState = SUB_ALLY;
                        break;
                    }
                    byte role = World.party[turn];
                    // computeDetails fills World.details for this skill. details[6] is the MP cost
                    // subtracted in act(), details[0] == 3 selects the whole-party heal, and a
                    // non-zero details[3] hits every enemy.
                    World.computeDetails(role, list[cursor]);
                    // Without enough MP, a message is shown and the list stays open, so the turn
                    // is not used up.
                    if (World.mp[role] < World.details[6]) {
                        DialogPanel.getInstance().setMode(5, "真气不足".toCharArray());
                    } else if (World.details[0] == 3 || World.details[3] != 0) {
                        act(); //全体
                    } else {
                        pickEnemy();
                    }
                }
                break;
            case SUB_TARGET:
            case SUB_ALLY: {
                // n is the number of selectable slots: enemies when attacking, party members when
                // using an item.
                int n = subState == SUB_TARGET ? enemyHp.length : World.party.length;
                // consumeKey(8) is tested first, and consumeKey(4) is only tried if it fails. A
                // step of n-1 moves back one modulo n, so with n = 3, target 0 becomes 2.
                int step = GameCanvas.consumeKey(8) ? n - 1 : GameCanvas.consumeKey(4) ? 1 : 0;
                if (step != 0) {
                    // Dead enemies are skipped, but dead allies are not, so items can target
                    // fallen members. The loop ends as long as one enemy is alive, which SUB_CHECK
                    // confirmed before this turn.
                    do {
                        target = (target + step) % n;
                    } while (subState == SUB_TARGET && enemyHp[target] <= 0);
                } else if (GameCanvas.consumeKey(1280)) {
                    // Backing out goes to the command menu for a plain attack, and to the list for
                    // skills and items.
                    subState = command == 0 ? SUB_COMMAND : SUB_LIST;
                } else if (GameCanvas.consumeKey(144)) {
                    if (subState == SUB_TARGET) {
                        act();
                    } else {
                        useItem();
                    }
                }
                break;
            }
            case SUB_SHOW:
                // timer restarts at 0 in show(). Confirm can skip from the 5th frame on, and the
                // message ends by itself on the 21st.
                if (timer > 20 || timer > 4 && GameCanvas.consumeKey(144)) {
                    subState = SUB_CHECK;
                }
                break;
            case SUB_CHECK: //检查胜负, 然后下一个行动者
                // Hides the damage number before the next actor's turn.
                shownValue = -1;
                // Victory is checked before defeat. alive() returns -1 when no one on that side
                // has HP left.
                if (alive(enemyHp.length, true) < 0) {
                    win();
                    setPhase(PH_WON);
                } else if (alive(World.party.length, false) < 0) { //全灭: 提供付费全体复活
                    // Total defeat offers the paid revive and moves ActiveList to state 7. The
                    // battle resumes only when subState is set to SUB_CHECK from outside.
                    PurchaseScreen.getInstance().start(PurchaseScreen.codeThirteen, 2);
                    al.setState(7);
                } else {
                    nextTurn();
                }
                break;
        }
    }

    //第一个活着的敌人(enemies)或队员的下标, 没有则-1
    private int alive(int n, boolean enemies) {
        for (int i = 0; i < n; ++i) {
            if ((enemies ? enemyHp[i] : World.hp[World.party[i]]) > 0) {
                return i;
            }
        }
        return -1;
    }

    private void nextTurn() {
        // Actors are numbered party slots first, then enemies. With 3 members and 2 enemies, turn
        // 4 is enemy 1 and turn 5 wraps to 0.
        int n = World.party.length + enemyHp.length;
        do {
            turn = (turn + 1) % n;
        } while (turn < World.party.length ? World.hp[World.party[turn]] <= 0 : enemyHp[turn - World.party.length] <= 0);
        if (turn < World.party.length) {
            message = GameData.roleNames[World.party[turn]] + "的回合";
            command = 0;
            subState = SUB_COMMAND;
        } else {
            // Enemies act at once, without input; their action then goes through SUB_SHOW and
            // SUB_CHECK like a party action.
            enemyAct(turn - World.party.length);
        }
    }

    private void choose() {
        byte role = World.party[turn];
        // Each list opens with the cursor on its first entry.
        cursor = 0;
        switch (command) {
            case 0: //攻击
                pickEnemy();
                break;
            case 1: { //技能
                byte[] skills = GameData.skillData[role];
                // Precedence groups this as (has skills AND (stage >= 2 OR first skill's required
                // level reached)) OR (role below 3 AND the script runner has slot entries).
                // skillValues[..][3] is the same level threshold levelUp uses.
                if (skills.length > 0 && (stage >= 2 || GameData.skillValues[skills[0]][3] <= World.levels[role]) || role < 3 && ScriptRunner.hasSlotEntries(role)) {
                    GameScreen.loadSkillList(role);
                    // list refers to GameScreen's entryIds array as filled by loadSkillList;
                    // entries are skill ids.
                    list = GameScreen.entryIds;
                    subState = SUB_LIST;
                } else {
                    DialogPanel.getInstance().setMode(5, "没有可用的武功".toCharArray());
                }
                break;
            }
            case 2: { //道具: 背包里的消耗品
                int n = 0;
                // The buffer is sized to the whole storage, and only its first n entries are kept
                // and copied into list.
                byte[] usable = new byte[World.storage.length];
                for (int i = 0; i < usable.length; ++i) {
                    // Keeps storage slots with a positive count whose item has a column-5 value
                    // other than -1; list stores storage indices, not item ids.
                    if (World.storage[i][1] > 0 && ResourceLoader.groupData[World.storage[i][0]][5] != -1) {
                        usable[n++] = (byte) i;
                    }
                }
                if (n == 0) {
                    DialogPanel.getInstance().setMode(5, "没有道具".toCharArray());
                    break;
                }
                list = new byte[n];
                System.arraycopy(usable, 0, list, 0, n);
                subState = SUB_LIST;
                break;
            }
            case 3: //逃跑: 只限地图战斗
                if (scripted) {
                    DialogPanel.getInstance().setMode(5, "无法逃跑".toCharArray());
                } else if (PngUtil.randomInRange(0, 1) == 0) {
                    leave();
                } else {
                    show("逃跑失败", -1, 0, 0);
                }
                break;
        }
    }

    private void pickEnemy() {
        // The cursor starts on the first living enemy.
        target = alive(enemyHp.length, true);
        subState = SUB_TARGET;
    }

    //队员攻击或使用技能
    private void act() {
        byte role = World.party[turn];
        int pct = 100;
        boolean magic = false, all = false;
        String name = "攻击";
        if (command == 1) {
            byte skill = list[cursor];
            World.computeDetails(role, skill);
            short[] d = World.details;
            // MP is taken here, after the list already checked that the role has enough.
            World.mp[role] -= d[6];
            // Count 0 is the skill's level and count 1 its progress. Each use adds progress; when
            // progress reaches d[5], the level rises and progress clears. Nothing changes once the
            // level reaches World.maxLevel.
            if (World.getCount(role, skill, 0) < World.maxLevel) { //武功熟练度, 满了升一级(同菜单)
                World.incrementCount(role, skill, 1);
                if (World.getCount(role, skill, 1) >= d[5]) {
                    World.incrementCount(role, skill, 0);
                    World.clearCount(role, skill);
                }
            }
            name = GameData.skillNames[skill];
            // Each living member gains max HP * d[8] / 100, capped at max. With max 200 and d[8] =
            // 30, 150 becomes 200, not 210. Dead members stay dead.
            if (d[0] == 3) { //全体恢复生命
                for (int i = 0; i < World.party.length; ++i) {
                    byte r = World.party[i];
                    if (World.hp[r] > 0) {
                        World.hp[r] = (short) Math.min(World.charStats[r][4], World.hp[r] + World.charStats[r][4] * d[8] / 100);
                    }
                }
                show(GameData.roleNames[role] + ":" + name, -1, 0, 0);
                return;
            }
            // Kinds 1 and 4 count as magic and use percent d[8]; all others use physical percent
            // d[7]. A plain attack keeps 100%.
            magic = d[0] == 1 || d[0] == 4;
            pct = magic ? d[8] : d[7];
            all = d[3] != 0;
        }
        // Uses the magic or physical attack stat plus the weapon bonus for this party slot, scaled
        // by pct. Example: attack 50, bonus 10, pct 150 gives a power of 90.
        int power = (magic ? World.charStats[role][7] + getBonus(turn, 0, 1, 1) : World.charStats[role][5] + getBonus(turn, 0, 0, 1)) * pct / 100;
        int total = 0;
        for (int i = 0; i < enemyHp.length; ++i) {
            if (enemyHp[i] > 0 && (all || i == target)) {
                // damageScale multiplies after hit() applies its floor of 1, so a tripled minimum
                // hit is 3.
                int dmg = hit(power, enemy[4 + i * 6]) * damageScale;
                enemyHp[i] = (short) Math.max(0, enemyHp[i] - dmg);
                total += dmg;
            }
        }
        // The number is drawn at x 120, on the struck enemy's row, or at y 84 when all enemies
        // were hit.
        show(GameData.roleNames[role] + ":" + name, total, 120, all ? 84 : enemyY(target) + 16);
    }

    //敌人攻击一名活着的队员
    private void enemyAct(int e) {
        // Starts at a random slot and walks forward to the first living member. This ends because
        // SUB_CHECK confirmed that someone is alive.
        int p = PngUtil.randomInRange(0, World.party.length - 1);
        while (World.hp[World.party[p]] <= 0) {
            p = (p + 1) % World.party.length;
        }
        byte role = World.party[p];
        // Defence is stat 6 plus the physical-defence bonus of the clothing slot (2) and the
        // accessory slot (3).
        int def = World.charStats[role][6] + getBonus(p, 1, 0, 2) + getBonus(p, 1, 0, 3);
        int dmg = hit(enemy[3 + e * 6], def);
        World.hp[role] = (short) Math.max(0, World.hp[role] - dmg);
        // Reaching exactly 0 marks the role dead in partyStatus; the clamp on the line above makes
        // 0 the only losing value.
        if (World.hp[role] == 0) {
            partyStatus[role][0] = -1;
        }
        // The number appears over the hit member's panel, 40 pixels lower for each slot.
        show(GameData.enemyName[enemy[1 + e * 6]] + "攻击" + GameData.roleNames[role], dmg, 80, 216 + p * 40);
    }

    private static int hit(int power, int defence) {
        // Damage is power - defence/2 plus a random bonus of up to power/10, never below 1.
        // Example: power 90 against defence 40 gives 70 to 79 if the range is inclusive. The inner
        // max keeps the range valid for negative power.
        return Math.max(1, power - defence / 2 + PngUtil.randomInRange(0, Math.max(0, power / 10)));
    }

    //用 GameScreen 的道具效果
    private void useItem() {
        GameScreen gs = GameScreen.getInstance();
        byte idx = list[cursor];
        short id = World.storage[idx][0];
        // Loads storage into GameScreen first, then sets its static selection fields, so
        // checkItemUse and applyEffect see this item as if chosen from its menu.
        GameScreen.loadStorageList(); //entryIds = 背包物品id
        GameScreen.listIndex = idx;
        GameScreen.currentId = id;
        GameScreen.effectKind = (byte) ResourceLoader.groupData[id][1];
        gs.messageCode = 0;
        gs.checkItemUse((byte) target);
        // A messageCode below 10 after the check means the item applies. Only then is one removed
        // and its effect run.
        boolean used = gs.messageCode < 10;
        if (used) {
            World.getInstance().removeStorageItem(id, 1);
            gs.applyEffect((byte) target);
        }
        gs.showEffectMessage((byte) target);
        gs.messageCode = 0;
        // A rejected item returns to the command menu without using up the turn.
        subState = used ? SUB_CHECK : SUB_COMMAND;
    }

    private void show(String text, int value, int x, int y) { //提示和伤害数字
        // A negative value means text only, with no damage number; 0 still shows as " -0".
        message = value < 0 ? text : text + " -" + value;
        shownValue = value;
        shownX = x;
        shownY = y;
        timer = 0;
        subState = SUB_SHOW;
    }

    //胜利: 金钱, 经验(购买的多倍经验), 升级
    private void win() {
        int gold = 0, exp = 0;
        // Sums experience and gold over every enemy in the group; all are dead by now.
        for (int i = 0; i < enemyHp.length; ++i) {
            exp += enemy[5 + i * 6];
            gold += enemy[6 + i * 6];
        }
        byte[] c = PurchaseScreen.itemCounters;
        // The highest purchased multiplier wins: a negative counter 6 gives ×4, otherwise counter
        // 5 gives ×3, counter 4 gives ×2. Example: 100 exp with only counter 5 negative gives 300.
        exp *= c[6] < 0 ? 4 : c[5] < 0 ? 3 : c[4] < 0 ? 2 : 1;
        World.addGold(gold);
        String up = "";
        for (int i = 0; i < World.party.length; ++i) {
            byte r = World.party[i];
            // Roles past the end of World.exp have no experience, and dead members get none.
            if (r >= World.exp.length || World.hp[r] <= 0) {
                continue; //只有三个主角有经验, 死亡的不得经验
            }
            World.exp[r] += exp;
            short lv = World.levels[r];
            // getExpRequired is re-read after each level, so one win can give several levels. At
            // level 50 the loop stops and leftover experience is kept.
            while (World.levels[r] < 50 && World.exp[r] >= World.getExpRequired(r)) {
                World.exp[r] -= World.getExpRequired(r);
                levelUp(r);
            }
            // HP and MP are refilled only for roles that actually gained a level.
            if (World.levels[r] > lv) {
                resetStats(r);
                up += GameData.roleNames[r] + " ";
            }
        }
        message = "战斗胜利";
        DialogPanel.getInstance().setTwoLines(("获得金钱" + gold + " 经验" + exp).toCharArray(),
                (up.length() == 0 ? message : up + "升级").toCharArray());
    }

    //升一级, 学会新武功(同 PurchaseScreen 等级提升)
    private static void levelUp(byte r) {
        World.levels[r]++;
        // Starts at index 1, so entry 0 is never unlocked here. At most one skill unlocks per
        // level: the first unflagged one whose level requirement is met.
        for (byte b = 1; b < GameData.skillData[r].length; ++b) {
            if (GameData.skillFlags[r][b] == 0 && World.levels[r] >= GameData.skillValues[GameData.skillData[r][b]][3]) {
                GameData.skillFlags[r][b] = 1;
                break;
            }
        }
    }

    //结束战斗: 恢复音乐, 脚本战斗继续脚本, 地图战斗回到地图
    private void leave() {
        // Resetting phase stops a leftover PH_WON from calling leave() again if update runs before
        // the state change takes effect.
        phase = PH_ENTER;
        MusicPlayer.switchTrack(MusicPlayer.previousTrack);
        if (scripted) {
            ScriptRunner.getInstance().advance();
        } else {
            ActiveList.getInstance().setState(1);
        }
    }

    private int enemyY(int i) {
        // Row height is 160 / count capped at 36. Three enemies get 36 (160/3 = 53), five get 32,
        // so enemy 4 sits at y 4 + 4*32 = 132.
        return 4 + i * Math.min(36, 160 / enemyHp.length);
    }

    public final void render(Graphics g) {
        DrawUtil.fillSolidRect(g, 0x1C1810, 0, 0, 240, 320);
        // Before the first setupBattle there is no group, so only the background is drawn.
        if (enemy == null) {
            return;
        }
        int h = Math.min(36, 160 / enemyHp.length);
        for (int i = 0; i < enemyHp.length; ++i) { //敌人
            int y = enemyY(i);
            GameScreen.drawPanel(g, subState == SUB_TARGET && i == target ? 7755858 : 3548436, 20, y, 200, h);
            DrawUtil.drawText(g, GameData.enemyName[enemy[1 + i * 6]], 30, y + (h - Fonts.lineHeight) / 2, 20, enemyHp[i] > 0 ? 0xFFFFFF : 5849662);
            // The bar length is current HP * 80 / maximum; max(1, …) avoids division by zero for a
            // zero-HP entry.
            GameScreen.drawBars(g, 124, y + h / 2 - 1, enemyHp[i] * 80 / Math.max(1, enemy[2 + i * 6]), 0, 80, 1);
        }
        GameScreen.drawPanel(g, 3548436, 2, 166, 236, 30); //提示
        DrawUtil.drawText(g, message, 120, 181 - Fonts.halfLineHeight, 17, 0xFFFFFF);
        for (int p = 0; p < World.party.length; ++p) { //队员
            byte r = World.party[p];
            int y = 200 + p * 40;
            // During ally selection the target is highlighted. Otherwise the acting slot is
            // highlighted, except while a message shows. When an enemy is acting, turn is past the
            // party, so no panel lights up.
            boolean sel = subState == SUB_ALLY ? p == target : subState != SUB_SHOW && p == turn;
            GameScreen.drawPanel(g, sel ? 7755858 : 3548436, 2, y, 156, 38);
            DrawUtil.drawText(g, GameData.roleNames[r], 10, y + 4, 20, sel ? 0xFFFFFF : World.hp[r] > 0 ? 11633501 : 5849662);
            DrawUtil.drawText(g, World.hp[r] + "/" + World.charStats[r][4], 150, y + 4, 24, 0xFFFFFF);
            GameScreen.drawBars(g, 10, y + 28, World.hp[r] * 64 / Math.max(1, World.charStats[r][4]), 0, 64, 1);
            GameScreen.drawBars(g, 84, y + 28, 0, World.mp[r] * 64 / Math.max(1, World.charStats[r][3]), 64, 2);
        }
        if (subState == SUB_COMMAND && phase == PH_FIGHT) { //命令菜单
            GameScreen.drawPanel(g, 3548436, 162, 200, 76, 118);
            for (int k = 0; k < 4; ++k) {
                DrawUtil.drawText(g, COMMANDS[k], 200, 210 + k * 26, 17, k == command ? 0xFFFFFF : 5849662);
            }
        } else if (subState == SUB_LIST) { //技能或道具列表
            GameScreen.drawPanel(g, 3548436, 20, 30, 200, 134);
            byte role = World.party[turn];
            // Four rows are visible. The window scrolls so the cursor is the last row: cursor 5
            // shows entries 2 to 5.
            int top = Math.max(0, cursor - 3);
            for (int k = top; k < list.length && k < top + 4; ++k) {
                int y = 38 + (k - top) * 22, col = k == cursor ? 0xFFFFFF : 5849662;
                if (command == 1) {
                    // computeDetails overwrites World.details for each row, so the cursor's skill
                    // is recomputed below before its effect is described.
                    World.computeDetails(role, list[k]);
                    DrawUtil.drawText(g, GameData.skillNames[list[k]], 30, y, 20, col);
                    DrawUtil.drawText(g, "真气" + World.details[6], 210, y, 24, col);
                } else {
                    short[] s = World.storage[list[k]];
                    DrawUtil.drawText(g, ResourceLoader.keys[s[0]], 30, y, 20, col);
                    DrawUtil.drawText(g, "×" + s[1], 210, y, 24, col);
                }
            }
            if (command == 1) { //光标处武功的效果
                World.computeDetails(role, list[cursor]);
                short[] d = World.details;
                String text = d[0] == 3 ? "全体恢复" + d[8] + "%生命" : (d[3] == 0 ? "单体" : "全体")
                        + (d[0] == 1 || d[0] == 4 ? d[8] + "%法术伤害" : d[7] + "%物理伤害");
                DrawUtil.drawText(g, text, 120, 130, 17, 16776960);
            }
        }
        if (subState == SUB_SHOW && shownValue >= 0) {
            // The number rises one pixel per frame, since timer counts up from 0 after show().
            DrawUtil.drawNumber(g, shownValue, shownX, shownY - timer, 0, 33);
        }
    }
}
