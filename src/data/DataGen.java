/*
 * DataGen: writes the whole data set of 江湖风云录之御剑问情 into the directory args[0]
 * (the pom runs it at process-resources: java src/data/DataGen.java target/classes).
 * Formats: the loaders in src/main/java (GameData, ScriptRunner, TileMap, ResourceLoader, ...) read them.
 * Art is blank: flat-colour or transparent placeholder PNGs; music is silent MIDI.
 *
 * Where each job lives (pixel coordinates are sprite feet; NPC "ev" = script label [37,ev]; to talk, stand at
 * (x, y+10) below an NPC, or (x, y+9) below a chest, and press FIRE):
 * Stage 24 (青石村, map 0, new game start, leader 宁甄 at (160,200)); its first load in a game sets quest 0 (op 36 0 1):
 *   ev1 村长 (112,144)   face bubble + hero portrait, choice [71 mode 0]; "愿意" gives 金创药x3 and 100 gold, quest 1
 *   ev2 云凌 (208,144)   joins the party (op 17/40, quest 2); hidden unit-1 player sprite then follows
 *   ev3 商人 (64,200)    choice [71 mode 1]: shop items (op 73 1) / equipment (op 73 2); shop.hy row 24
 *   ev7 存档石 (256,200) full heal (op 81) and save to slot 1 (op 79)
 *   ev9 山贼头目 (64,320) scripted battle: op 76 group 0, then flag 9
 *   chests 20/21/22 (112,256) (160,256) (208,256): equipment 铜剑, item 大还丹x2, 200 gold
 *   wandering enemy (224,320) patrols x 224..248: map battle against group 0; back home 15 x 25 frames later
 *   exit cells row 0, cols 9-10 (flag 9) -> op 30 to stage 25 at (160,336)
 * Stage 25 (落霞山, map 1):
 *   ev4 签筒 (64,272) lottery op 74 0 | ev5 五行阵 (112,272) op 74 1 1, [75 1 1] gives 银剑
 *   ev6 石柱阵 (208,272) sliding blocks op 74 2 1, [75 2 1] gives 300 gold
 *   ev8 剑仙 (256,272)   flight: op 84 0, op 85 north over the river, op 84 1, lands at (256,160)
 *   river rows 13-14 with a bridge at cols 9-10; north bank: ev11 魔尊 (64,128) choice [71 mode 2] -> op 76 group 1 (lost battle)
 *   ev10 守关人 (152,60) stands in the gap of the wall at row 3: op 91 1 (正版开通); if bought he steps aside (op 15)
 *   later content: rows 1-2 behind that wall
 *   exit cells row 23, cols 9-10 (flag 9) -> op 30 back to stage 24 at (160,48)
 * Enemy groups (/d/enemyList.hy): 0 = one 山贼 (weak), 1 = three 魔尊 (overwhelming).
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class DataGen {
    static File root;

    interface Body { void write(DataOutputStream o) throws IOException; }

    /**
     * Creates missing parent directories. The try-with-resources flushes the buffered stream, so a
     * file is only complete once the body returns. DataOutputStream writes every short and int
     * big-endian.
     */
    static void file(String path, Body b) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) { b.write(o); }
    }

    /** A PNG of w x h pixels made of 16-px wide vertical stripes in the given ARGB colours (0 = transparent). */
    static void png(String path, int w, int h, int... argb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) im.setRGB(x, y, argb.length == 0 ? 0 : argb[Math.min(x / 16, argb.length - 1)]);
        File f = new File(root, path + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(im, "png", f);
    }

    /** Sprite .hy + image: one w x h region, one frame anchored at the feet, seqs sequences of frames frames. */
    static void sprite(String path, int w, int h, int argb, int seqs, int frames) throws IOException {
        file(path + ".hy", o -> {
            o.write(new byte[] {1, (byte) h, (byte) w, 0, 0});                       // regions: h w srcX srcY
            // The part is offset by (-w/2, -h), so the sprite position is the centre of its feet.
            // For a 16x24 sprite that is (-8, -24).
            o.write(new byte[] {1, 1, 0, 0, (byte) (-w / 2), (byte) -h});            // one group, one part
            o.write(seqs);
            for (int i = 0; i < seqs; i++) o.write(new byte[] {2, (byte) frames, 0}); // RLE: frames x group 0
        });
        png(path, w, h, argb);
    }

    static void utf(DataOutputStream o, String... s) throws IOException { for (String x : s) o.writeUTF(x); }

    static void shorts(DataOutputStream o, int... v) throws IOException { for (int x : v) o.writeShort(x); }

    /** rows as s16 length + s16 values (count written by the caller) */
    static void shortRows(DataOutputStream o, int[][] rows) throws IOException {
        for (int[] r : rows) { o.writeShort(r.length); shorts(o, r); }
    }

    /** rows as s8 length + s8 values, preceded by an s8 count */
    static void byteTable(DataOutputStream o, int[][] rows) throws IOException {
        // Every value keeps only its low 8 bits, so counts, lengths and ids written here must fit
        // in one byte.
        o.writeByte(rows.length);
        for (int[] r : rows) { o.writeByte(r.length); for (int x : r) o.writeByte(x); }
    }

    public static void main(String[] a) throws IOException {
        root = new File(a[0]);
        tables();
        art();
        stage24();
        stage25();
        // MThd: length 6, format 0, one track, 96 ticks per beat. MTrk: 4 bytes, a delta of 96
        // ticks, then the End of Track meta event (FF 2F 00).
        for (int t = 0; t < 2; t++)   // silent MIDI (0 title/map, 1 battle): format 0, one track that only ends after one beat
            file("l/" + t + ".mid", o -> o.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0}));
        // c.hy (PurchaseScreen.loadConfig): serverNumber, serverCode (both set: menu items 2 and 8), SMS keyword
        file("c.hy", o -> utf(o, "http://localhost/", "http://localhost/", "test"));
    }

    // ---------------------------------------------------------------- tables (/d, /s/n.hy, /u/font.hy)

    static final int STAGES = 26;   // scene ids 0..25: map names and shop rows

    static void tables() throws IOException {
        // hero.hy: names; 11 columns: 0 id, 1-2 shown stats, 3/4 MP base/per level, 5/6 HP base/per level,
        // 7 phys attack, 8 phys defence, 9 magic attack, 10 magic defence (each +6 per level)
        file("d/hero.hy", o -> {
            o.writeByte(3);
            utf(o, "宁甄", "云凌", "晨昕");
            // The column count is written once for all rows, so every hero row must have exactly
            // 11 values.
            o.writeByte(11);
            shorts(o, 0, 12, 10, 40, 6, 150, 20, 18, 10, 8, 8);
            shorts(o, 1, 10, 12, 60, 8, 120, 15, 12, 8, 16, 10);
            shorts(o, 2, 11, 11, 80, 10, 100, 12, 8, 8, 14, 14);
        });
        // hs.hy: skills per unit, skillTable (same), names, 14 columns: 0 id, 1 type (0 phys, 1 magic, 3 heal),
        // 2 cost shown, 3 level needed, 4 target (0 single), 5 shown, 6/7 skill exp base/per level,
        // 8/9 MP cost base/per level, 10/11 phys/magic % per level, 12/13 phys/magic % base
        int[][] skills = {{0}, {1, 2}, {2}};
        file("d/hs.hy", o -> {
            // The same table is written twice: once as skills per unit, once as skillTable.
            byteTable(o, skills);
            byteTable(o, skills);
            o.writeByte(3);
            utf(o, "剑气", "冰心诀", "回春术");
            for (int[] r : new int[][] {
                    {0, 0, 5, 1, 0, 0, 10, 10, 5, 1, 10, 0, 150, 0},
                    {1, 1, 8, 1, 0, 0, 10, 10, 8, 2, 0, 10, 0, 150},
                    {2, 3, 10, 1, 1, 1, 10, 10, 10, 2, 0, 10, 0, 50}}) {
                // Unlike hero.hy, each skill row carries its own length, here 14.
                o.writeByte(r.length);
                shorts(o, r);
            }
        });
        // enemyName.hy and enemyList.hy: row g = group g: n, then per enemy: name, HP, attack, defence, exp, gold
        file("d/enemyName.hy", o -> { o.writeShort(2); utf(o, "山贼", "魔尊"); });
        file("d/enemyList.hy", o -> {
            o.writeShort(2);
            // A group row has length 1 + 6n. Group 1 has three enemies, so its row is 1 + 3*6 = 19
            // values.
            shortRows(o, new int[][] {
                    {1, 0, 40, 12, 4, 20, 30},
                    {3, 1, 30000, 3000, 3000, 0, 0, 1, 30000, 3000, 3000, 0, 0, 1, 30000, 3000, 3000, 0, 0}});
        });
        // pr.hy: 26 items (lottery 0..21, purchases 22..25). Columns: 0 id, 1 effect (1 HP, 2 MP, 3 all,
        // 4 poison, 5 all status, 6 skills, 7 revive, 9-11 cures), 2 value, 3 0 = usable, 4 use mode (0 pick a member, 1 whole party),
        // 5 -1 = story item, 6 buy, 7 sell
        Object[][] items = {
            {"金创药", "恢复100点生命", 1, 100, 20}, {"回气丹", "恢复50点真气", 2, 50, 30},
            {"大还丹", "全队完全恢复", 3, 0, 300}, {"解毒草", "解除中毒", 4, 0, 15},
            {"清心丸", "解除所有异常", 5, 0, 60}, {"醒神香", "解除混乱", 9, 0, 20},
            {"暖阳散", "解除冰冻", 10, 0, 20}, {"驱邪符", "解除诅咒", 11, 0, 20},
            {"还魂丹", "复活一名队友", 7, 0, 200}, {"止血草", "恢复50点生命", 1, 50, 10},
            {"小还丹", "恢复300点生命", 1, 300, 60}, {"九转丹", "恢复800点生命", 1, 800, 150},
            {"聚气散", "恢复120点真气", 2, 120, 70}, {"养元丹", "恢复300点真气", 2, 300, 160},
            {"人参", "恢复200点生命", 1, 200, 40}, {"雪莲", "恢复200点真气", 2, 200, 110},
            {"百草丹", "恢复400点生命", 1, 400, 80}, {"紫金丹", "恢复400点真气", 2, 400, 200},
            {"玉露", "恢复600点生命", 1, 600, 120}, {"灵泉水", "恢复60点真气", 2, 60, 35},
            {"蟠桃", "恢复1000点生命", 1, 1000, 200}, {"信物玉佩", "村长的信物", 0, 0, 0},
            {"凤尾草", "恢复500点生命", 1, 500, 100}, {"灵芝丹", "恢复300点真气", 2, 300, 150},
            {"凤火神丹", "全队完全恢复", 3, 0, 500}, {"神功秘诀", "提升所有技能", 6, 0, 800}};
        file("d/pr.hy", o -> {
            o.writeShort(items.length);
            // All name/description pairs come first, then the stat rows in the same id order.
            for (Object[] i : items) utf(o, (String) i[0], (String) i[1]);
            for (int id = 0; id < items.length; id++) {
                int buy = (Integer) items[id][4];
                o.writeShort(8);
                int effect = (Integer) items[id][2];
                // Use mode 1 (whole party) goes to effects 0, 3, 5 and 6. Only item 21 gets -1,
                // marking it as the story item. Sell is half of buy, rounded down: 金创药 20 -> 10.
                shorts(o, id, effect, (Integer) items[id][3], 0, effect == 3 || effect == 5 || effect == 6 || effect == 0 ? 1 : 0,
                        id == 21 ? -1 : 0, buy, buy / 2);
            }
        });
        file("d/fp.hy", o -> o.writeShort(0));   // no frame groups (nothing reads them)
        // eq.hy: 45 pieces, id = grade*9 + owner*3 + slot (purchases 36..44 = grade 4). Columns: 0 id,
        // 1 slot (1 weapon, 2 armour, 3 accessory), 2 owner unit, 3 level, 4-7 phys atk, magic atk, phys def,
        // magic def, 8-9 unused, 10 buy, 11 sell
        String[] grade = {"铁", "铜", "银", "金", "玉"};
        String[][] kind = {{"剑", "甲", "坠"}, {"扇", "袍", "环"}, {"笛", "裙", "钗"}};
        file("d/eq.hy", o -> {
            o.writeShort(45);
            // The name is grade[id/9] + kind[owner][slot]. id 9: grade 1, owner 0, slot 0 = 铜剑,
            // which chest 20 gives. id 18 = 银剑, which the 五行阵 reward gives.
            for (int id = 0; id < 45; id++) o.writeUTF(grade[id / 9] + kind[id / 3 % 3][id % 3]);
            for (int id = 0; id < 45; id++) {
                // buy = 80*(g+1)^2: 80 for grade 0, 2000 for grade 4. Level is 1 for grades 0-1,
                // then 5g (10, 15, 20). Weapons get phys 5+8g and magic 3+6g. Armour gets the two
                // defences. Accessories get 2+3g in all four.
                int g = id / 9, s = id % 3, buy = 80 * (g + 1) * (g + 1);
                o.writeShort(12);
                shorts(o, id, s + 1, id / 3 % 3, g < 2 ? 1 : 5 * g,
                        s == 0 ? 5 + 8 * g : s == 2 ? 2 + 3 * g : 0, s == 0 ? 3 + 6 * g : s == 2 ? 2 + 3 * g : 0,
                        s == 1 ? 4 + 6 * g : s == 2 ? 2 + 3 * g : 0, s == 1 ? 3 + 5 * g : s == 2 ? 2 + 3 * g : 0,
                        0, 0, buy, buy / 2);
            }
        });
        // shop.hy: row = scene id; table 1 item ids, table 2 equipment ids (grade 0 of every unit)
        int[][] shopItems = new int[STAGES][], shopEquip = new int[STAGES][];
        // Every row is the same array, so all 26 scenes sell the same goods.
        Arrays.fill(shopItems, new int[] {0, 1, 3, 4, 8, 9});
        Arrays.fill(shopEquip, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        file("d/shop.hy", o -> { byteTable(o, shopItems); byteTable(o, shopEquip); });
        // box.hy: row = chest id: kind (0 equipment, 1 item, 2 gold), id, count or gold; chests 20..22 are used
        int[][] box = new int[23][];
        Arrays.fill(box, new int[] {2, 0, 10});
        box[20] = new int[] {0, 9, 1};    // 铜剑
        box[21] = new int[] {1, 2, 2};    // 大还丹 x2
        box[22] = new int[] {2, 0, 200};  // 200 gold
        file("d/box.hy", o -> { o.writeShort(box.length); shortRows(o, box); o.writeByte(0); });
        // init.hy: levels, HP, MP per unit; no equipment; bag 金创药x3, 回气丹x2; gold
        file("d/init.hy", o -> {
            o.writeByte(3); shorts(o, 1, 1, 1);
            o.writeByte(3); shorts(o, 150, 120, 100);
            o.writeByte(3); shorts(o, 40, 60, 80);
            o.writeByte(0);
            // The bag is a count of 2, then (item id, count) pairs: 金创药 x3, 回气丹 x2.
            o.writeShort(2); shorts(o, 0, 3, 1, 2);
            o.writeInt(500);
        });
        // n.hy: speaker/NPC names (event ev = name ev-1), quests {title, text} per task id, map names
        file("s/n.hy", o -> {
            // Event ev shows names[ev-1]: ev 1 is 村长 and ev 11 is 魔尊.
            String[] names = {"村长", "云凌", "商人", "签筒", "五行阵", "石柱阵", "存档石", "剑仙", "山贼头目", "守关人", "魔尊"};
            o.writeByte(names.length);
            utf(o, names);
            String[][] quests = {{"初入江湖", "去和村长谈谈。"}, {"村长所托", "北上落霞山，一路小心。"},
                    {"结伴同行", "与云凌一同闯荡江湖。"}};
            o.writeByte(quests.length);
            for (String[] q : quests) { o.writeByte(q.length); utf(o, q); }
            o.writeByte(STAGES);
            for (int i = 0; i < STAGES; i++) o.writeUTF(i == 24 ? "青石村" : i == 25 ? "落霞山" : "江湖" + i);
        });
        // 12x12 one-bit pixels are 144 bits, which is 18 bytes per glyph.
        file("u/font.hy", o -> { o.writeInt(91 * 18); o.write(new byte[91 * 18]); });   // 91 blank 12x12 glyphs
    }

    // ---------------------------------------------------------------- placeholder art (/u, /l, /n, /m)

    static final int CLEAR = 0, DARK = 0xFF203048, RED = 0xFFC03030, BLUE = 0xFF3050D0, CYAN = 0xFF30B0B0,
            GREEN = 0xFF30A040, BROWN = 0xFF8B5A2B, PURPLE = 0xFF8030A0, GREY = 0xFF909090, WHITE = 0xFFF0F0F0;

    static void art() throws IOException {
        Object[][] images = {   // path, width, height, colour
            {"u/zhou", 16, 16, CLEAR}, {"u/zhui", 16, 16, CLEAR}, {"u/back", 200, 220, DARK}, {"u/u", 82, 40, DARK},
            {"u/f", 30, 60, CLEAR}, {"u/ku", 8, 6, CLEAR}, {"u/mon", 12, 12, CLEAR}, {"u/yar", 8, 6, CLEAR},
            {"u/hImg", 48, 48, CLEAR}, {"u/s0", 60, 20, CLEAR}, {"u/s1", 60, 20, CLEAR}, {"u/k", 10, 18, CLEAR},
            {"u/ar", 8, 12, CLEAR}, {"u/lv", 24, 12, CLEAR}, {"u/ex", 24, 12, CLEAR}, {"u/y0", 36, 18, GREY},
            {"u/y1", 36, 18, WHITE}, {"u/lp", 16, 16, CLEAR}, {"u/meh", 120, 30, CLEAR}, {"u/mear", 10, 10, WHITE},
            {"u/me0", 240, 320, DARK}, {"u/me1", 20, 100, CLEAR}, {"u/me2", 20, 100, CLEAR}, {"u/me3", 110, 40, CLEAR},
            {"u/n0", 110, 14, CLEAR}, {"u/n1", 70, 8, CLEAR}, {"u/n2", 65, 7, CLEAR}, {"u/qiu", 60, 60, CLEAR},
            {"u/qian", 104, 22, CLEAR}, {"u/tiao", 120, 24, BROWN}, {"u/fiveB", 100, 100, DARK},
            {"u/fiveW", 100, 20, CLEAR}, {"u/five", 280, 21, CLEAR}, {"u/fArrow", 16, 16, CLEAR},
            {"u/dazhu", 40, 20, BROWN}, {"u/xzhu", 28, 13, GREY}, {"u/zhucao", 35, 35, GREEN},
            {"l/l", 120, 40, CLEAR}, {"l/c", 120, 40, CLEAR}};
        for (Object[] i : images) png((String) i[0], (Integer) i[1], (Integer) i[2], (Integer) i[3]);
        for (int i = 0; i < 3; i++) png("u/e" + i, 16, 16);
        for (int i = 0; i < 9; i++) png("u/mes" + i, 56, 20, WHITE);     // main-menu item labels
        for (int i = 0; i < 4; i++) sprite("u/mea" + i, 16, 16, CLEAR, 1, 6);   // intro animation (mea0: 6 frames)
        int[] hero = {RED, BLUE, CYAN};
        for (int i = 0; i < 3; i++) {
            sprite("u/bq" + i, 40, 40, hero[i], 4, 1);     // dialogue / status portraits
            // 16 sequences of 4 frames each, one sequence per pose.
            sprite("n/" + i, 16, 24, hero[i], 16, 4);      // party members on the map (16 poses)
        }
        sprite("u/fx", 32, 32, WHITE, 2, 4);               // flight take-off / landing effect
        sprite("u/face", 12, 12, WHITE, 4, 4);             // emotion bubbles
        sprite("u/lf", 40, 40, CLEAR, 4, 1);               // speaker-7 side panel
        sprite("n/3", 16, 24, GREEN, 16, 4);               // NPC
        sprite("n/4", 16, 16, BROWN, 3, 2);                // chest: closed, opening, open
        sprite("n/5", 20, 20, PURPLE, 16, 4);              // wandering enemy
        sprite("n/6", 16, 24, GREY, 16, 4);                // objects: puzzles, save stone
        sprite("n/59", 32, 8, WHITE, 16, 2);               // flying sword
        // tile sheet "0m" (ground): 0 grass, 1 path, 2 wall, 3 water, 4 mountain grass, 5 later content, 6 bridge
        png("m/0m", 112, 16, GREEN, 0xFFC8B070, GREY, 0xFF3060C0, 0xFF407030, 0xFFB04040, BROWN);
        png("m/0c", 16, 16);                               // overlay sheet: unused (every layer-1 cell is 63)
    }

    // ---------------------------------------------------------------- maps, scenes and scripts

    /** Map legend: char -> ground tile and flag (0 blocked, 9 scene exit, -1 walkable); layer 1 is empty (63). */
    static final String LEGEND = ".#~g+=E";
    /**
     * LEGEND position i maps to TILE[i] and FLAG[i]. '.', 'g', '+' and '=' are walkable. '#' and
     * '~' are blocked. 'E' is path with exit flag 9. A character not in LEGEND gives index -1 and
     * throws.
     */
    static final int[] TILE = {0, 2, 3, 4, 5, 6, 1}, FLAG = {-1, 0, 0, -1, -1, -1, 9};

    static void map(int id, String... rows) throws IOException {
        file("m/" + id + ".hy", o -> {
            // Width and height are one byte each and are taken from the first row, so every row
            // must have that same length.
            o.writeByte(rows[0].length());
            o.writeByte(rows.length);
            // Each cell is two bytes: ground tile, then overlay 63 (empty). The flag plane follows
            // as a separate pass.
            for (String r : rows) for (char c : r.toCharArray()) { o.writeByte(TILE[LEGEND.indexOf(c)]); o.writeByte(63); }
            for (String r : rows) for (char c : r.toCharArray()) o.writeByte(FLAG[LEGEND.indexOf(c)]);
        });
    }

    /**
     * Without '*', k is -1 and substring(0) keeps the whole row. Map 0 has 1 + 22 + 1 = 24 rows of
     * 20 cells, which is 320x384 px.
     */
    static String[] rows(String... spec) {   // "n*row" repeats a row n times
        List<String> l = new ArrayList<>();
        for (String s : spec) {
            int k = s.indexOf('*');
            for (int i = k < 0 ? 1 : Integer.parseInt(s.substring(0, k)); i > 0; i--) l.add(s.substring(k + 1));
        }
        return l.toArray(new String[0]);
    }

    /** Entity flags byte (data[1]) */
    static final int HIDDEN = 0x01, CHASER = 0x04, NPC = 0x08, PLAYER = 0x10, CHEST = 0x20, FORCE = 0x40;   // FORCE: updated while hidden

    /** /w/<id>.hy: map index, ground sheet "0m", overlay "0c", entities {sprite, x, y, data...} */
    static void scene(int id, int map, int[]... ents) throws IOException {
        file("w/" + id + ".hy", o -> {
            // Header bytes: map index, ground sheet 0, overlay sheet 0, entity count (at most 127
            // fits the signed byte).
            o.write(new byte[] {(byte) map, 0, 0, (byte) ents.length});
            for (int[] e : ents) {
                o.writeByte(e[0]); o.writeShort(e[1]); o.writeShort(e[2]);
                // After the sprite byte and the x/y shorts comes the number of data bytes, then
                // the bytes themselves. data[1] holds the flags, and for NPCs data[2] is the event
                // number.
                o.writeByte(e.length - 3);
                for (int i = 3; i < e.length; i++) o.writeByte(e[i]);
            }
        });
    }

    /** The party: leader 宁甄 visible at (x,y), 云凌 and 晨昕 hidden until they are in the party. */
    static int[][] party(int x, int y) {
        // All three members start on the same coordinates, so followers appear at the leader's
        // spot.
        return new int[][] {{0, x, y, 0, PLAYER, -1}, {1, x, y, 0, PLAYER | HIDDEN, -2}, {2, x, y, 0, PLAYER | HIDDEN, -3}};
    }

    static int[] npc(int sprite, int x, int y, int ev) { return new int[] {sprite, x, y, 0, NPC, ev}; }

    static int[][] cat(int[][] a, int[]... b) {
        int[][] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // Script opcodes and their operands (ScriptRunner.executeOpcode). START, TALK, OPTION and SOLVED are labels that the game seeks
    // (scene start, FIRE at NPC ev, choice answer, puzzle solved); execution must never fall onto a label, so every
    // block ends with END (or MAP, BATTLE's follow-up END, SHOP/PUZZLE which suspend).
    //   MSG spk txt sel face | END | GIVE kind(0 item, 1 equipment) id n | HIDE ev | JOIN unit
    //   MAP flag scene n (flag value)*n xH xL yH yL facing | START n (flag value)*n | TASK task value
    //   TALK ev n (flag value)*n | PARTY n unit... | FLAG_INC flag | GOLD 1 H L | PLACE_PARTY xH xL yH yL seq
    //   ASK id n mode (H L)*n | OPTION mode k | SHOP 1|2 | PUZZLE stage level | SOLVED stage level
    //   BATTLE group track 0 0 | SAVE | HEAL | FLY 0|1 | FLY_MOVE dir speed frames focus | LICENCE 1
    static final int MSG = 2, END = 4, GIVE = 5, HIDE = 15, JOIN = 17, MAP = 30, START = 34, TASK = 36, TALK = 37,
            PARTY = 40, FLAG_INC = 45, GOLD = 46, PLACE_PARTY = 49, ASK = 71, OPTION = 72, SHOP = 73, PUZZLE = 74, SOLVED = 75,
            BATTLE = 76, SAVE = 79, HEAL = 81, FLY = 84, FLY_MOVE = 85, LICENCE = 91;

    /** A tiny assembler: one instruction per line, texts collected into the scene's text table. */
    static class Script {
        final List<byte[]> code = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        Script op(int... b) {
            byte[] l = new byte[b.length];
            for (int i = 0; i < b.length; i++) l[i] = (byte) b[i];
            code.add(l);
            return this;
        }

        /**
         * The index travels in one operand byte of MSG or ASK, so a scene's text table must stay
         * within one byte's range.
         */
        int text(String s) { texts.add(s); return texts.size() - 1; }

        /** message: speaker (0 plain, n = NPC name n, -1..-3 hero name), portrait sequence sel, bubble face */
        Script say(int spk, String s, int sel, int face) { return op(MSG, spk, text(s), sel, face); }

        Script say(int spk, String s) { return say(spk, s, -1, -1); }

        /** choice in the hint box: prompt + options, answered at [OPTION mode k] (k = 1..) */
        Script ask(int mode, String prompt, String... opts) {
            // After the 4 header bytes come n+1 pairs (H, L): the prompt first, then the options.
            // H stays 0 and L is the text index. Two options take 4 + 2*3 = 10 bytes.
            int[] b = new int[4 + 2 * (opts.length + 1)];
            b[0] = ASK; b[1] = -5; b[2] = opts.length + 1; b[3] = mode;
            b[5] = text(prompt);
            for (int i = 0; i < opts.length; i++) b[7 + 2 * i] = text(opts[i]);
            return op(b);
        }

        /** scene change on the cells whose flag is `flag`; n=1 with the impossible pair (127,127) */
        Script exit(int flag, int scene, int x, int y, int facing) {
            // The pair (127,127) never matches a flag. Coordinates are split into high and low
            // bytes: 336 becomes 1, 80.
            return op(MAP, flag, scene, 1, 127, 127, x >> 8, x, y >> 8, y, facing);
        }

        void write(int scene) throws IOException {
            // The text table must be written in the order text() handed out indices, because
            // instructions refer to texts by position.
            file("s/d" + scene + ".hy", o -> { o.writeInt(texts.size()); utf(o, texts.toArray(new String[0])); });
            file("s/e" + scene + ".hy", o -> {
                o.writeInt(code.size());
                // Each instruction is prefixed by its length byte, so no instruction may exceed
                // 127 bytes.
                for (byte[] l : code) { o.writeByte(l.length); o.write(l); }
            });
        }
    }

    static void stage24() throws IOException {
        map(0, rows("#########EE#########", "22*#..................#", "####################"));
        scene(24, 0, cat(party(160, 200),
                npc(3, 112, 144, 1), npc(1, 208, 144, 2), npc(3, 64, 200, 3), npc(6, 256, 200, 7), npc(3, 64, 320, 9),
                new int[] {4, 112, 256, 0, CHEST, 20}, new int[] {4, 160, 256, 0, CHEST, 21}, new int[] {4, 208, 256, 0, CHEST, 22},
                new int[] {5, 224, 320, 0, CHASER | FORCE, 0, 1, 0, 24, 0}));   // enemy group 0, dx 1, 24 steps each way
        Script s = new Script();
        // Runs while flag 0 is 0. It sets quest 0 once per game.
        s.op(START, 1, 0, 0).op(TASK, 0, 1).op(END);                // new game: quest 0 (once, flag 0)
        s.op(START, 1, 2, 1).op(HIDE, 2).op(END);                   // 云凌 already joined: hide the NPC
        s.op(START, 0).op(END);
        s.op(TALK, 1, 1, 1, 1).say(1, "北上落霞山，一路小心。").op(END);   // quest 1 taken
        s.op(TALK, 1, 0).say(1, "年轻人，你来得正好。", -1, 0)           // bubble above the 村长
                .say(-1, "村长有何吩咐？", 0, -1)                          // 宁甄 with portrait bq0
                .ask(0, "替我去落霞山走一趟？", "愿意", "不了").op(END);
        // GOLD takes a high and low byte: 0, 100 is 100 gold. GIVE kind 0 id 0 count 3 is 金创药x3.
        s.op(OPTION, 0, 1).say(1, "这些拿去路上用。").op(GIVE, 0, 0, 3).op(GOLD, 1, 0, 100).op(TASK, 1, 1).op(END);
        s.op(OPTION, 0, 2).say(1, "那就算了。").op(END);
        s.op(TALK, 2, 0).say(2, "在下云凌，愿与你同行。")
                .op(JOIN, 1).op(HIDE, 2).op(PARTY, 2, 0, 1).op(TASK, 2, 1).op(END);
        s.op(TALK, 3, 0).ask(1, "客官要买些什么？", "道具", "装备").op(END);
        s.op(OPTION, 1, 1).op(SHOP, 1).op(END);
        s.op(OPTION, 1, 2).op(SHOP, 2).op(END);
        s.op(TALK, 7, 0).say(0, "存档石散发着微光，你的伤势痊愈了。").op(HEAL).op(SAVE).op(END);
        s.op(TALK, 9, 1, 9, 1).say(9, "好汉饶命！").op(END);          // already beaten
        s.op(TALK, 9, 0).say(9, "此山是我开，留下买路钱！").op(BATTLE, 0, 1, 0, 0)
                .say(9, "好汉饶命！").op(FLAG_INC, 9).op(END);               // won: flag 9 +1
        s.exit(9, 25, 160, 336, 1);
        s.write(24);
    }

    static void stage25() throws IOException {
        map(1, rows("####################", "2*#++++++++++++++++++#", "#########+##########",
                "9*#gggggggggggggggggg#", "2*#~~~~~~~~==~~~~~~~~#", "8*#gggggggggggggggggg#", "#########EE#########"));
        scene(25, 1, cat(party(160, 336),
                npc(6, 64, 272, 4), npc(6, 112, 272, 5), npc(6, 208, 272, 6), npc(3, 256, 272, 8),
                npc(5, 64, 128, 11), npc(3, 152, 60, 10)));
        Script s = new Script();
        s.op(START, 0).op(END);
        s.op(TALK, 4, 0).say(4, "抽一支签，试试运气。").op(PUZZLE, 0, 0).op(END);
        s.op(TALK, 5, 0).op(PUZZLE, 1, 1).op(END);
        // Equipment id 18: grade 2, owner 0, slot 0 = 银剑.
        s.op(SOLVED, 1, 1).say(0, "五行阵破了！").op(GIVE, 1, 18, 1).op(END);   // 银剑
        s.op(TALK, 6, 0).op(PUZZLE, 2, 1).op(END);
        // 1*256 + 44 = 300 gold.
        s.op(SOLVED, 2, 1).say(0, "石柱归位，机关开启。").op(GOLD, 1, 1, 44).op(END);   // 300 gold
        s.op(TALK, 8, 0).say(8, "御剑而行，随我过河！").op(FLY, 0)
                .op(FLY_MOVE, 1, 4, 30, 0).op(FLY, 1).op(PLACE_PARTY, 1, 0, 0, 160, 1).op(END);
        s.op(TALK, 11, 0).ask(2, "魔尊：来送死吗？", "挑战", "离开").op(END);
        s.op(OPTION, 2, 1).op(BATTLE, 1, 1, 0, 0).op(END);
        s.op(OPTION, 2, 2).op(END);
        s.op(TALK, 10, 0).say(10, "前方乃后续江湖，须正版开通方可通行。").op(LICENCE, 1)
                .say(10, "请进。").op(HIDE, 10).op(END);
        s.exit(9, 24, 160, 48, 0);
        s.write(25);
    }
}
