/*
 * Holds the game's shared data and moves it between packaged resource files, live objects and
 * record stores. The single instance from getInstance carries per-stage state: loadStageFile reads
 * a stage file, passes map settings to TileMap, then builds one sprite per entity, reusing an
 * earlier sprite where the image and type flags match. loadTables fills static lookup tables from
 * data files, each one only while it is still null. saveSlot and loadSlot serialize progress held
 * in World, ScriptRunner and this class to a named record store, and saveGlobal and loadGlobal
 * keep the purchase counters in a separate store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Mixes static tables that outlive any instance with instance fields for the current stage;
 * getInstance creates the one instance lazily, and its constructor runs init.
 */
public final class GameData {
   /**
    * Stage id recorded by setLoadedStage or readSlotData; it is saved as one byte in both the slot
    * record and the slot index.
    */
   public static int loadedStage;
   /**
    * Three images loaded on demand by loadDigitImages from paths ending n0, n1 and n2.
    */
   public static Image[] digitImages = new Image[3];
   public static LoadedSprite faceSprite;
   public static LoadedSprite bgSprite;
   /**
    * Each static table below stays null until loadTables or a loader fills it, and loadTables uses
    * that null state to decide whether to load.
    */
   public static short[][] heroStats = null;
   public static String[] roleNames = null;
   public static byte[][] skillData = null;
   public static byte[][] skillFlags = null;
   public static byte[][] skillTable = null;
   public static String[] skillNames = null;
   public static short[][] skillValues = null;
   public static byte loginState = 0;
   /**
    * Scratch output of loadTable; loadHeroData copies both fields into the static hero tables
    * right after reading.
    */
   public String[] tableNames = null;
   public short[][] tableValues = null;
   /**
    * Parallel per-entity arrays of the current stage, all indexed alike: image id, x and y
    * position, and a state byte array whose element 1 holds the sprite type flags.
    */
   public byte[] entityImages;
   public short[][] entityPositions;
   public byte[][] entityStates;
   /**
    * Length 128 is set by init, and save and load both loop over the current length without
    * storing it, so the length must match between writing and reading.
    */
   public static byte[] unlockFlags;
   /**
    * Unlike unlockFlags, its length is written to the save as a short and the array is reallocated
    * from that length on load.
    */
   public static boolean[] clearedFlags;
   public int entryX;
   public int entryY;
   public int entryFacing;
   public int currentStage;
   /**
    * One sprite per stage entity, indexed like entityImages.
    */
   public Sprite[] entries;
   private static GameData self;
   public static byte[][] shopItems = null;
   public static byte[][] shopEquipment = null;
   public static String[] enemyName = null;
   public static short[][] enemyGroups = null;
   public static String[] equipNames = null;
   public static short[][] equipStats = null;
   public static short[][] boxItems = null;
   public static byte[] boxType = null;
   /**
    * Shared record store handle, reopened by each save or load method and closed before that
    * method returns normally.
    */
   private static RecordStore rs;
   /**
    * Slot index summary: three rows, one per save slot, each holding the first party member, that
    * member's level and the stage id, in that order.
    */
   public static byte[][] slotData = new byte[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
   /**
    * Remembers which of the three slots was last saved, so that the index save that follows writes
    * that row.
    */
   private byte slotIndex = 0;

   private GameData() {
      this.init();
   }

   /**
    * Resets progress to empty arrays and the starting stage. Because the constructor calls it,
    * unlockFlags has its fixed length before any slot is read.
    */
   public final void init() {
      unlockFlags = new byte[128];
      clearedFlags = new boolean[104];
      this.currentStage = 24;
   }

   public static GameData getInstance() {
      if (self == null) {
         self = new GameData();
      }

      return self;
   }

   /**
    * Both image loaders cache their result and load nothing once the sprite is set.
    */
   public static void loadFaceImage() {
      if (faceSprite == null) {
         faceSprite = LoadedSprite.load("/u/face");
      }

   }

   public static void loadBgImage() {
      if (bgSprite == null) {
         bgSprite = LoadedSprite.load("/n/59");
      }

   }

   /**
    * Records the stage id in the static loadedStage, so every instance and the save code can see
    * it, then makes sure the digit images are loaded.
    */
   public final void setLoadedStage(int stageId) {
      loadedStage = stageId;
      loadDigitImages();
   }

   public final void loadStageData(int stageId) {
      this.loadStageFile(stageId);
   }

   public static void loadStageScripts(int id) {
      ScriptRunner.getInstance().loadScene(id);
   }

   /**
    * Loads only the missing entries, so calling it repeatedly costs nothing after the first time.
    */
   public static void loadDigitImages() {
      for(byte i = 0; i < 3; ++i) {
         if (digitImages[i] == null) {
            digitImages[i] = PngUtil.loadPng("/u/n" + i);
         }
      }

   }

   /**
    * Stage file layout: map index byte, two sheet-number bytes, unsigned entity count (0 to 255),
    * then per entity an image id byte, x and y shorts, a state length byte and that many state
    * bytes.
    */
   private void loadStageFile(int stageId) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/w/" + stageId + ".hy"));
         TileMap.getInstance().mapIndex = in.readByte();
         // The sheet names are the signed byte value with a suffix, so a byte of 5 gives "5m" here
         // and "5c" on the next line.
         TileMap.getInstance().sheetNameA = in.readByte() + "m";
         TileMap.getInstance().sheetNameB = in.readByte() + "c";
         // Runs only after all three map settings are in place, because loadMap works from them.
         TileMap.getInstance().loadMap();
         int count = in.readUnsignedByte();
         this.entityImages = new byte[count];
         this.entityPositions = new short[count][2];
         this.entityStates = new byte[count][];

         for(int i = 0; i < count; ++i) {
            this.entityImages[i] = in.readByte();
            this.entityPositions[i][0] = in.readShort();
            this.entityPositions[i][1] = in.readShort();
            byte length;
            // A zero length stands for no state and gets the default two-byte array {0, 0}, so
            // element 1, the type flag byte read later, always exists; with it no type flag is
            // set.
            if ((length = in.readByte()) != 0) {
               this.entityStates[i] = new byte[length];

               for(int j = 0; j < length; ++j) {
                  this.entityStates[i][j] = in.readByte();
               }
            } else {
               this.entityStates[i] = new byte[]{0, 0};
            }
         }

         in.close();
      } catch (Exception e) {
      }

      // Sprites are built only after the whole file is read, and in index order, because
      // reuseEntitySprite looks back at entries already built.
      this.entries = new Sprite[this.entityImages.length];
      int index = 0;

      try {
         while(index < this.entityStates.length) {
            if (!this.reuseEntitySprite(index)) {
               this.loadEntitySprite(index);
            }

            ++index;
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the entity's animation file named after its image id: a frame list of 4-byte records,
    * groups of 4-byte parts, and run-length packed sequences. It then loads the image of the same
    * number and picks a sprite class from the type flags.
    */
   private void loadEntitySprite(int index) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/n/" + this.entityImages[index] + ".hy"));
         int frameCount = in.readUnsignedByte();
         byte[][] frames = new byte[frameCount][4];

         for(int i = 0; i < frameCount; ++i) {
            for(int j = 0; j < 4; ++j) {
               frames[i][j] = in.readByte();
            }
         }

         // The group count is read straight into the array size, so each group's part count and
         // parts follow immediately after it.
         byte[][][] groups = new byte[in.readUnsignedByte()][][];

         for(int i = 0; i < groups.length; ++i) {
            int partCount = in.readUnsignedByte();
            groups[i] = new byte[partCount][4];

            for(int j = 0; j < partCount; ++j) {
               for(int k = 0; k < 4; ++k) {
                  groups[i][j][k] = in.readByte();
               }
            }
         }

         int sequenceCount = in.readUnsignedByte();
         byte[][] sequences = new byte[sequenceCount][];

         for(int i = 0; i < sequenceCount; ++i) {
            // Example: packedLength 4 with bytes [2, 3, 7, 9] gives repeat counts 2 and 3 and
            // values 7 and 9, so total is 5 and the sequence unpacks to [7, 7, 9, 9, 9].
            int packedLength = in.readUnsignedByte();
            byte[] packed = new byte[packedLength];
            int total = 0;

            // first half holds repeat counts, second half the values
            for(int j = 0; j < packedLength; ++j) {
               packed[j] = in.readByte();
               // Only the first half adds to total, because the second half holds values rather
               // than counts; with an odd length, the last byte goes to the value half.
               if (j < packedLength >> 1) {
                  total += packed[j];
               }
            }

            sequences[i] = new byte[total];
            int pos = 0;

            for(int j = 0; j < packedLength >> 1; ++j) {
               for(int k = 0; k < packed[j]; ++k) {
                  sequences[i][pos++] = packed[(packedLength >> 1) + j];
               }
            }
         }

         in.close();
         Image image = PngUtil.loadPng("/n/" + this.entityImages[index]);
         // Flags are tested in the fixed order 32, 2, 4, 16, 8, 64, so the first match wins: a
         // flag byte of 34 (32 plus 2) gives a SimpleSprite, not a RangedSprite.
         if ((this.entityStates[index][1] & 32) != 0) {
            this.entries[index] = new SimpleSprite(image, frames, groups, sequences);
         } else if ((this.entityStates[index][1] & 2) != 0) {
            this.entries[index] = new RangedSprite(image, frames, groups, sequences);
         } else if ((this.entityStates[index][1] & 4) != 0) {
            this.entries[index] = new ChaserSprite(image, frames, groups, sequences);
         } else if ((this.entityStates[index][1] & 16) != 0) {
            this.entries[index] = new PlayerSprite(image, frames, groups, sequences);
         } else if ((this.entityStates[index][1] & 8) != 0) {
            this.entries[index] = new WalkerSprite(image, frames, groups, sequences);
         } else if ((this.entityStates[index][1] & 64) != 0) {
            this.entries[index] = new BoxSprite(image, frames, groups, sequences);
         }

         // Position and state are applied per index, so each entity gets its own placement even
         // when sprites share a file.
         this.entries[index].applyState(index, this.entityPositions[index], this.entityStates[index]);
      } catch (Exception e) {
      }
   }

   // reuses an earlier sprite with the same image and type flags
   private boolean reuseEntitySprite(int index) {
      // Scans backward, so the nearest earlier entity with the same image id and the same flag
      // byte is the one used; position and state are then set for this index as in a fresh load.
      for(int prev = index - 1; prev >= 0; --prev) {
         if (this.entityImages[index] == this.entityImages[prev] && this.entityStates[index][1] == this.entityStates[prev][1]) {
            this.entries[index] = Sprite.create(this.entries[prev]);
            this.entries[index].applyState(index, this.entityPositions[index], this.entityStates[index]);
            return true;
         }
      }

      return false;
   }

   /**
    * Drops every sprite reference and the per-stage arrays and clears the loaded script. The
    * entries array itself is kept at its old length until the next loadStageFile replaces it.
    */
   public final void releaseStage() {
      if (this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i] != null) {
               this.entries[i] = null;
            }
         }
      }

      this.entityImages = null;
      this.entityPositions = null;
      this.entityStates = null;
      ScriptRunner.getInstance().clearScript();
   }

   /**
    * loadTable must run first, because it is what fills tableNames and tableValues.
    */
   private void loadHeroData() {
      this.loadTable("hero");
      roleNames = this.tableNames;
      heroStats = this.tableValues;
   }

   private void loadShopData() {
      // Shop file layout: a signed count byte of item rows, each with a length byte and that many
      // bytes, then the equipment rows in the same format.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/shop.hy"));

      try {
         shopItems = new byte[in.readByte()][];

         for(byte i = 0; i < shopItems.length; ++i) {
            shopItems[i] = new byte[in.readByte()];

            for(byte j = 0; j < shopItems[i].length; ++j) {
               shopItems[i][j] = in.readByte();
            }
         }

         shopEquipment = new byte[in.readByte()][];

         for(byte i = 0; i < shopEquipment.length; ++i) {
            shopEquipment[i] = new byte[in.readByte()];

            for(byte j = 0; j < shopEquipment[i].length; ++j) {
               shopEquipment[i][j] = in.readByte();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void initBoxData() {
      // Box file layout: a short row count, each row with a short length and that many shorts,
      // then a byte count of type bytes.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/box.hy"));

      try {
         boxItems = new short[in.readShort()][];

         for(int i = 0; i < boxItems.length; ++i) {
            boxItems[i] = new short[in.readShort()];

            for(byte j = 0; j < boxItems[i].length; ++j) {
               boxItems[i][j] = in.readShort();
            }
         }

         boxType = new byte[in.readByte()];

         for(int i = 0; i < boxType.length; ++i) {
            boxType[i] = in.readByte();
         }

         in.close();
      } catch (IOException e) {
      }

   }

   /**
    * Skill file layout, in order: skill rows, a second table of byte rows, a count of names read
    * as UTF strings, then for each name a row of shorts.
    */
   private void initSkillData() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/hs.hy"));

      try {
         byte count = in.readByte();
         skillData = new byte[count][];
         // skillFlags is allocated only when absent, and each row only when null, so flags already
         // restored by readSlotData keep their saved values here.
         if (skillFlags == null) {
            skillFlags = new byte[count][];
         }

         for(int i = 0; i < count; ++i) {
            byte length = in.readByte();
            skillData[i] = new byte[length];
            if (skillFlags[i] == null) {
               skillFlags[i] = new byte[length];
            }

            for(int j = 0; j < length; ++j) {
               skillData[i][j] = in.readByte();
            }
         }

         byte questCount = in.readByte();
         skillTable = new byte[questCount][];

         for(int i = 0; i < questCount; ++i) {
            byte length = in.readByte();
            skillTable[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               skillTable[i][j] = in.readByte();
            }
         }

         byte nameCount = in.readByte();
         skillNames = new String[nameCount];
         skillValues = new short[nameCount][];

         for(int i = 0; i < nameCount; ++i) {
            skillNames[i] = in.readUTF();
         }

         for(int i = 0; i < nameCount; ++i) {
            byte length = in.readByte();
            skillValues[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               skillValues[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   /**
    * Generic table: a count byte, that many UTF names, a column count, then count times columns
    * shorts in row order; for example count 2 with columns 3 reads 6 shorts into a 2 by 3 array.
    */
   private void loadTable(String name) {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/" + name + ".hy"));

      try {
         byte count = in.readByte();
         this.tableNames = new String[count];

         for(int i = 0; i < count; ++i) {
            this.tableNames[i] = in.readUTF();
         }

         byte columns = in.readByte();
         this.tableValues = new short[count][columns];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < columns; ++j) {
               this.tableValues[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   /**
    * Loads each table only while its field is still null, so repeated calls load nothing new. The
    * order does not depend on one table needing another except through skillFlags, which
    * initSkillData leaves alone when it is already set.
    */
   public final void loadTables() {
      if (heroStats == null || roleNames == null) {
         this.loadHeroData();
      }

      if (skillData == null || skillNames == null) {
         this.initSkillData();
      }

      if (enemyName == null) {
         this.loadEnemyNames();
      }

      if (enemyGroups == null) {
         this.loadEnemyGroups();
      }

      if (ResourceLoader.keys == null) {
         ResourceLoader.getInstance().loadStrings();
      }

      if (ResourceLoader.frameGroups == null) {
         ResourceLoader.getInstance().loadFrameGroups();
      }

      if (equipNames == null) {
         this.loadEquipData();
      }

      if (shopItems == null) {
         this.loadShopData();
      }

      if (boxItems == null) {
         this.initBoxData();
      }
   }

   private void loadEnemyNames() {
      // Name file layout: a short count followed by that many UTF strings.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/enemyName.hy"));

      try {
         enemyName = new String[in.readShort()];

         for(int i = 0; i < enemyName.length; ++i) {
            enemyName[i] = in.readUTF();
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void loadEnemyGroups() {
      // Group file layout: a short group count, each group with a short length and that many
      // shorts.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/enemyList.hy"));

      try {
         enemyGroups = new short[in.readShort()][];

         for(short i = 0; i < enemyGroups.length; ++i) {
            enemyGroups[i] = new short[in.readShort()];

            for(short j = 0; j < enemyGroups[i].length; ++j) {
               enemyGroups[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void loadEquipData() {
      // All names are read before any stat rows, so the file holds the names block first; each
      // stat row carries its own short length.
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/eq.hy"));

      try {
         short count = in.readShort();
         equipNames = new String[count];
         equipStats = new short[count][];

         for(short i = 0; i < count; ++i) {
            equipNames[i] = in.readUTF();
         }

         for(short i = 0; i < count; ++i) {
            short length = in.readShort();
            equipStats[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               equipStats[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   /**
    * Copies the purchase counters one by one into a new array, then writes them as record 1: the
    * record is added when the store is empty and overwritten otherwise. Any failure, such as a
    * full store, returns false.
    */
   public static boolean saveGlobal() {
      try {
         rs = RecordStore.openRecordStore("mn2_s", true);
         boolean isNew = false;
         int numRecords = rs.getNumRecords();
         // The copy uses the counters' current length, so whatever length they have is stored
         // as-is.
         byte[] data = new byte[PurchaseScreen.itemCounters.length];

         for(int i = 0; i < PurchaseScreen.itemCounters.length; ++i) {
            data[i] = PurchaseScreen.itemCounters[i];
         }

         if (numRecords < 1) {
            isNew = true;
         }

         if (isNew) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns false when the store has no record or record 1 is empty, leaving the counters
    * untouched; otherwise the stored bytes replace the counters array with their saved length.
    */
   public static boolean loadGlobal() {
      try {
         rs = RecordStore.openRecordStore("mn2_s", true);
         if (rs.getNumRecords() < 1) {
            return false;
         } else if (rs.getRecordSize(1) == 0) {
            return false;
         } else {
            PurchaseScreen.itemCounters = rs.getRecord(1);
            rs.closeRecordStore();
            System.gc();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The three slot names save full progress and record which slot they are, and any other name
    * stores the 9-byte slot index built for the last slot saved. A slot save then calls itself
    * with "mn2_llv", and the index save stops the recursion because of the name check.
    */
   public final boolean saveSlot(String name) {
      try {
         rs = RecordStore.openRecordStore(name, true);
         boolean isNew = false;
         if (rs.getNumRecords() < 1) {
            isNew = true;
         }

         byte[] data;
         if (name.equals("mn2_l1")) {
            this.slotIndex = 0;
            data = writeSlotData();
         } else if (name.equals("mn2_l2")) {
            this.slotIndex = 1;
            data = writeSlotData();
         } else if (name.equals("mn2_l3")) {
            this.slotIndex = 2;
            data = writeSlotData();
         } else {
            // Uses slotIndex set by the slot save that triggered this call; a direct index save
            // writes the row of the last slot saved by this instance, or row 0 if none.
            data = writeSlotIndex(this.slotIndex);
         }

         if (isNew) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         return false;
      }

      // every slot save also refreshes the slot index
      if (!name.equals("mn2_llv") && !this.saveSlot("mn2_llv")) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Refreshes one row with the first party member, that member's level and the current stage,
    * then writes all 9 bytes row by row. For example, slot 1 fills bytes 3 to 5 of the record.
    */
   private static byte[] writeSlotIndex(int slot) {
      slotData[slot][0] = World.party[0];
      slotData[slot][1] = (byte) World.levels[World.party[0]];
      slotData[slot][2] = (byte) loadedStage;
      byte[] result = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(byte i = 0; i < slotData.length; ++i) {
            for(byte j = 0; j < slotData[i].length; ++j) {
               out.writeByte(slotData[i][j]);
            }
         }

         result = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

      return result;
   }

   /**
    * Progress record layout, in the exact order readSlotData reads it. Nested arrays carry a byte
    * length before each level; the stat blocks for three heroes have fixed sizes with no length
    * stored.
    */
   private static byte[] writeSlotData() {
      byte[] result = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(loadedStage);
         out.writeByte(ScriptRunner.lastTaskId);
         out.writeBoolean(World.flying);

         for(int i = 0; i < unlockFlags.length; ++i) {
            out.writeByte(unlockFlags[i]);
         }

         out.writeShort(clearedFlags.length);

         for(byte i = 0; i < clearedFlags.length; ++i) {
            out.writeBoolean(clearedFlags[i]);
         }

         // Counts and lengths here are written as single bytes and read back as signed bytes, so
         // each list must stay under 128 entries to come back with the same size.
         out.writeByte(World.party.length);

         for(byte i = 0; i < World.party.length; ++i) {
            out.writeByte(World.party[i]);
         }

         // The current unit's position and facing are saved here; on load they go to entryX,
         // entryY and entryFacing rather than back into a unit.
         out.writeShort(World.units[World.currentUnit].posX);
         out.writeShort(World.units[World.currentUnit].posY);
         out.writeByte(World.units[World.currentUnit].facing);
         out.writeInt(World.gold);
         out.writeByte(ScriptRunner.slotTables.length);

         for(int i = 0; i < ScriptRunner.slotTables.length; ++i) {
            int length = ScriptRunner.slotTables[i].length;
            out.writeByte(length);

            for(int j = 0; j < length; ++j) {
               int innerLength = ScriptRunner.slotTables[i][j].length;
               out.writeByte(innerLength);

               for(int k = 0; k < innerLength; ++k) {
                  out.writeByte(ScriptRunner.slotTables[i][j][k]);
               }
            }
         }

         out.writeByte(skillFlags.length);

         for(int i = 0; i < skillFlags.length; ++i) {
            int length = skillFlags[i].length;
            out.writeByte(length);

            for(int j = 0; j < length; ++j) {
               out.writeByte(skillFlags[i][j]);
            }
         }

         // Values in these arrays are shorts but are written one byte each, so only values from
         // -128 to 127 survive a save and load.
         out.writeByte(World.counts.length);

         for(int i = 0; i < World.counts.length; ++i) {
            out.writeByte(World.counts[i].length);

            for(int j = 0; j < World.counts[i].length; ++j) {
               out.writeByte(World.counts[i][j].length);

               for(int k = 0; k < World.counts[i][j].length; ++k) {
                  out.writeByte(World.counts[i][j][k]);
               }
            }
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeInt(World.exp[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeByte(World.levels[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeShort(World.hp[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeShort(World.mp[i]);
         }

         // Three heroes, each with 3 slots of 2 bytes, give 18 bytes in a fixed block with no
         // length prefix.
         for(byte i = 0; i < 3; ++i) {
            for(byte j = 0; j < 3; ++j) {
               for(byte k = 0; k < 2; ++k) {
                  out.writeByte(World.equipSlots[i][j][k]);
               }
            }
         }

         out.writeByte(World.inventory.length);

         for(int i = 0; i < World.inventory.length; ++i) {
            out.writeByte(World.inventory[i].length);

            for(int j = 0; j < World.inventory[i].length; ++j) {
               out.writeShort(World.inventory[i][j]);
            }
         }

         out.writeByte(World.storage.length);

         for(int i = 0; i < World.storage.length; ++i) {
            out.writeByte(World.storage[i].length);

            for(int j = 0; j < World.storage[i].length; ++j) {
               out.writeShort(World.storage[i][j]);
            }
         }

         result = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

      return result;
   }

   /**
    * Opens the named store, creating it if needed, and returns false without changing any state
    * when it has no record or record 1 is empty. The index store goes to readSlotIndex and every
    * other name to readSlotData.
    */
   public final boolean loadSlot(String name) {
      try {
         rs = RecordStore.openRecordStore(name, true);
         if (rs.getNumRecords() < 1) {
            rs.closeRecordStore();
            return false;
         }

         if (rs.getRecordSize(1) == 0) {
            rs.closeRecordStore();
            return false;
         }

         byte[] record = rs.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         if (name.equals("mn2_llv")) {
            readSlotIndex(in);
         } else {
            this.readSlotData(in);
         }

         rs.closeRecordStore();
         // The handle is dropped after closing so the collector run that follows can reclaim the
         // store and the record buffer.
         rs = null;
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Fills the existing 3 by 3 slotData in place; a short record stops at the first missing byte
    * and leaves the remaining cells as they were.
    */
   private static void readSlotIndex(DataInputStream in) {
      try {
         for(byte i = 0; i < slotData.length; ++i) {
            for(byte j = 0; j < slotData[i].length; ++j) {
               slotData[i][j] = in.readByte();
            }
         }
      } catch (IOException e) {
      }

   }

   /**
    * Reads the progress record written by writeSlotData, field by field in the same order. A read
    * failure part way leaves earlier fields restored and later ones unchanged.
    */
   private void readSlotData(DataInputStream in) {
      // Runs before any read, ahead of the in-place writes below into World arrays such as exp,
      // levels, hp, mp and equipSlots, which this method fills but never allocates.
      World.getInstance();

      try {
         // The stage id is stored in both the instance field and the static one.
         this.currentStage = loadedStage = in.readByte();
         ScriptRunner.lastTaskId = in.readByte();
         World.flying = in.readBoolean();

         // Reads exactly as many bytes as unlockFlags already holds, the 128 set by init, because
         // the record stores no length for this block.
         for(int i = 0; i < unlockFlags.length; ++i) {
            unlockFlags[i] = in.readByte();
         }

         clearedFlags = new boolean[in.readShort()];

         for(byte i = 0; i < clearedFlags.length; ++i) {
            clearedFlags[i] = in.readBoolean();
         }

         byte roleCount = in.readByte();
         World.party = new byte[roleCount];

         for(byte i = 0; i < roleCount; ++i) {
            World.party[i] = in.readByte();
         }

         // The current unit becomes the first party member, so the saved party must hold at least
         // one entry.
         World.currentUnit = World.party[0];
         // The saved current-unit position becomes the entry point of the stage rather than being
         // applied here.
         this.entryX = in.readShort();
         this.entryY = in.readShort();
         this.entryFacing = in.readByte();
         World.gold = in.readInt();
         ScriptRunner.slotTables = new byte[in.readByte()][][];

         for(int i = 0; i < ScriptRunner.slotTables.length; ++i) {
            byte length = in.readByte();
            ScriptRunner.slotTables[i] = new byte[length][];

            for(int j = 0; j < length; ++j) {
               byte innerLength = in.readByte();
               ScriptRunner.slotTables[i][j] = new byte[innerLength];

               for(int k = 0; k < innerLength; ++k) {
                  ScriptRunner.slotTables[i][j][k] = in.readByte();
               }
            }
         }

         byte accCount = in.readByte();
         // Replaces skillFlags outright with the saved rows, which initSkillData later keeps
         // because it allocates flags only while they are null.
         skillFlags = new byte[accCount][];

         for(int i = 0; i < accCount; ++i) {
            byte length = in.readByte();
            skillFlags[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               skillFlags[i][j] = in.readByte();
            }
         }

         byte dataCount = in.readByte();
         World.counts = new short[dataCount][][];

         for(int i = 0; i < dataCount; ++i) {
            byte length = in.readByte();
            World.counts[i] = new short[length][];

            for(int j = 0; j < length; ++j) {
               // Each value comes back from a single signed byte, matching how writeSlotData
               // stored it.
               World.counts[i][j] = new short[in.readByte()];

               for(int k = 0; k < World.counts[i][j].length; ++k) {
                  World.counts[i][j][k] = in.readByte();
               }
            }
         }

         for(byte i = 0; i < 3; ++i) {
            World.exp[i] = in.readInt();
         }

         for(byte i = 0; i < 3; ++i) {
            World.levels[i] = in.readByte();
         }

         for(byte i = 0; i < 3; ++i) {
            World.hp[i] = in.readShort();
         }

         for(byte i = 0; i < 3; ++i) {
            World.mp[i] = in.readShort();
         }

         for(byte i = 0; i < 3; ++i) {
            for(byte j = 0; j < 3; ++j) {
               for(byte k = 0; k < 2; ++k) {
                  World.equipSlots[i][j][k] = in.readByte();
               }
            }
         }

         // Inventory and storage are reallocated from their saved byte counts, and each row from
         // its own length byte followed by that many shorts.
         byte toolCount = in.readByte();
         World.inventory = new short[toolCount][];

         for(int i = 0; i < toolCount; ++i) {
            byte length = in.readByte();
            World.inventory[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               World.inventory[i][j] = in.readShort();
            }
         }

         byte goodsCount = in.readByte();
         World.storage = new short[goodsCount][];

         for(int i = 0; i < goodsCount; ++i) {
            byte length = in.readByte();
            World.storage[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               World.storage[i][j] = in.readShort();
            }
         }
      } catch (IOException e) {
      }

   }
}
