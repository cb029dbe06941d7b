import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData {
   public static int currentCircle;
   public static Image[] intro_img = new Image[3];
   public static LoadedSprite bg01;
   public static LoadedSprite bg02;
   public static short[][] circle = null;
   public static String[] ID_name = null;
   public static byte[][] scp_account = null;
   public static byte[][] scp_acc = null;
   public static byte[][] scp_Q = null;
   public static String[] scp_I = null;
   public static short[][] scp_Data = null;
   public static byte Login_state = 0;
   public String[] loadTempCircle = null;
   public short[][] loadTempCircleData = null;
   public byte[] circleTurn;
   public short[][] circleCont;
   public byte[][] circleImg;
   public static byte[] access_sta;
   public static boolean[] access_post;
   public int attack_X;
   public int attack_Y;
   public int blood;
   public int startCircle;
   public Sprite[] ruler;
   private static GameData self;
   public static byte[][] scp_busi = null;
   public static byte[][] scp_store = null;
   public static String[] enemyName = null;
   public static short[][] scpTrip = null;
   public static String[] Gname = null;
   public static short[][] scpCp = null;
   public static short[][] boxData = null;
   public static byte[] boxType = null;
   private static RecordStore rs;
   public static byte[][] saveData = new byte[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
   private byte saveID = 0;

   private GameData() {
      this.gameInit();
   }

   public final void gameInit() {
      access_sta = new byte[128];
      access_post = new boolean[104];
      this.startCircle = 24;
   }

   public static GameData getInstance() {
      if (self == null) {
         self = new GameData();
      }

      return self;
   }

   public static void loadPic_face() {
      if (bg01 == null) {
         bg01 = LoadedSprite.load("/u/face");
      }

   }

   public static void loadPic_bg() {
      if (bg02 == null) {
         bg02 = LoadedSprite.load("/n/59");
      }

   }

   public final void changeCircle(int circleId) {
      currentCircle = circleId;
      enterCircle();
   }

   public final void reSet_Data(int circleId) {
      this.loadCircleData(circleId);
   }

   public static void loadCircle(int id) {
      ScrMan.getInstance().loadScript(id);
   }

   public static void enterCircle() {
      for(byte i = 0; i < 3; ++i) {
         if (intro_img[i] == null) {
            intro_img[i] = PngUtil.loadPng("/u/n" + i);
         }
      }

   }

   private void loadCircleData(int circleId) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/w/" + circleId + ".hy"));
         StoryCanvas.getInstance().map_that = in.readByte();
         StoryCanvas.getInstance().mapFileName1 = in.readByte() + "m";
         StoryCanvas.getInstance().mapFileName0 = in.readByte() + "c";
         StoryCanvas.getInstance().initMap();
         int count = in.readUnsignedByte();
         this.circleTurn = new byte[count];
         this.circleCont = new short[count][2];
         this.circleImg = new byte[count][];

         for(int i = 0; i < count; ++i) {
            this.circleTurn[i] = in.readByte();
            this.circleCont[i][0] = in.readShort();
            this.circleCont[i][1] = in.readShort();
            byte length;
            if ((length = in.readByte()) != 0) {
               this.circleImg[i] = new byte[length];

               for(int j = 0; j < length; ++j) {
                  this.circleImg[i][j] = in.readByte();
               }
            } else {
               this.circleImg[i] = new byte[]{0, 0};
            }
         }

         in.close();
      } catch (Exception e) {
      }

      this.ruler = new Sprite[this.circleTurn.length];
      int index = 0;

      try {
         while(index < this.circleImg.length) {
            if (!this.loadCircleProject(index)) {
               this.loadCircleDataProject(index);
            }

            ++index;
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }

   private void loadCircleDataProject(int index) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/n/" + this.circleTurn[index] + ".hy"));
         int frameCount = in.readUnsignedByte();
         byte[][] frames = new byte[frameCount][4];

         for(int i = 0; i < frameCount; ++i) {
            for(int j = 0; j < 4; ++j) {
               frames[i][j] = in.readByte();
            }
         }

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
            int packedLength = in.readUnsignedByte();
            byte[] packed = new byte[packedLength];
            int total = 0;

            // first half holds repeat counts, second half the values
            for(int j = 0; j < packedLength; ++j) {
               packed[j] = in.readByte();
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
         Image image = PngUtil.loadPng("/n/" + this.circleTurn[index]);
         if ((this.circleImg[index][1] & 32) != 0) {
            this.ruler[index] = new SimpleSprite(image, frames, groups, sequences);
         } else if ((this.circleImg[index][1] & 2) != 0) {
            this.ruler[index] = new RangedSprite(image, frames, groups, sequences);
         } else if ((this.circleImg[index][1] & 4) != 0) {
            this.ruler[index] = new IsoSprite(image, frames, groups, sequences);
         } else if ((this.circleImg[index][1] & 16) != 0) {
            this.ruler[index] = new Hero(image, frames, groups, sequences);
         } else if ((this.circleImg[index][1] & 8) != 0) {
            this.ruler[index] = new DirectedSprite(image, frames, groups, sequences);
         } else if ((this.circleImg[index][1] & 64) != 0) {
            this.ruler[index] = new FancySprite(image, frames, groups, sequences);
         }

         this.ruler[index].startAnim(index, this.circleCont[index], this.circleImg[index]);
      } catch (Exception e) {
      }
   }

   // reuses an earlier sprite with the same image and type flags
   private boolean loadCircleProject(int index) {
      for(int prev = index - 1; prev >= 0; --prev) {
         if (this.circleTurn[index] == this.circleTurn[prev] && this.circleImg[index][1] == this.circleImg[prev][1]) {
            this.ruler[index] = Sprite.create(this.ruler[prev]);
            this.ruler[index].startAnim(index, this.circleCont[index], this.circleImg[index]);
            return true;
         }
      }

      return false;
   }

   public final void endCircle() {
      if (this.ruler != null) {
         for(int i = 0; i < this.ruler.length; ++i) {
            if (this.ruler[i] != null) {
               this.ruler[i] = null;
            }
         }
      }

      this.circleTurn = null;
      this.circleCont = null;
      this.circleImg = null;
      ScrMan.getInstance().clearScript();
   }

   private void loadCardData() {
      this.loadExplainData("hero");
      ID_name = this.loadTempCircle;
      circle = this.loadTempCircleData;
   }

   private void loadSceneData() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/shop.hy"));

      try {
         scp_busi = new byte[in.readByte()][];

         for(byte i = 0; i < scp_busi.length; ++i) {
            scp_busi[i] = new byte[in.readByte()];

            for(byte j = 0; j < scp_busi[i].length; ++j) {
               scp_busi[i][j] = in.readByte();
            }
         }

         scp_store = new byte[in.readByte()][];

         for(byte i = 0; i < scp_store.length; ++i) {
            scp_store[i] = new byte[in.readByte()];

            for(byte j = 0; j < scp_store[i].length; ++j) {
               scp_store[i][j] = in.readByte();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void initBoxData() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/box.hy"));

      try {
         boxData = new short[in.readShort()][];

         for(int i = 0; i < boxData.length; ++i) {
            boxData[i] = new short[in.readShort()];

            for(byte j = 0; j < boxData[i].length; ++j) {
               boxData[i][j] = in.readShort();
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

   private void initItemData() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/hs.hy"));

      try {
         byte count = in.readByte();
         scp_account = new byte[count][];
         if (scp_acc == null) {
            scp_acc = new byte[count][];
         }

         for(int i = 0; i < count; ++i) {
            byte length = in.readByte();
            scp_account[i] = new byte[length];
            if (scp_acc[i] == null) {
               scp_acc[i] = new byte[length];
            }

            for(int j = 0; j < length; ++j) {
               scp_account[i][j] = in.readByte();
            }
         }

         byte questCount = in.readByte();
         scp_Q = new byte[count][];

         for(int i = 0; i < questCount; ++i) {
            byte length = in.readByte();
            scp_Q[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               scp_Q[i][j] = in.readByte();
            }
         }

         byte nameCount = in.readByte();
         scp_I = new String[nameCount];
         scp_Data = new short[nameCount][];

         for(int i = 0; i < nameCount; ++i) {
            scp_I[i] = in.readUTF();
         }

         for(int i = 0; i < nameCount; ++i) {
            byte length = in.readByte();
            scp_Data[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               scp_Data[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void loadExplainData(String name) {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/" + name + ".hy"));

      try {
         byte count = in.readByte();
         this.loadTempCircle = new String[count];

         for(int i = 0; i < count; ++i) {
            this.loadTempCircle[i] = in.readUTF();
         }

         byte columns = in.readByte();
         this.loadTempCircleData = new short[count][columns];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < columns; ++j) {
               this.loadTempCircleData[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   public final void freeLoadedData() {
      if (circle == null || ID_name == null) {
         this.loadCardData();
      }

      if (scp_account == null || scp_I == null) {
         this.initItemData();
      }

      if (enemyName == null) {
         this.loadDatePowerData();
      }

      if (scpTrip == null) {
         this.loadBusiPlan();
      }

      if (StringTable.keys == null) {
         StringTable.getInstance().load();
      }

      if (StringTable.cardSizes == null) {
         StringTable.getInstance().readCardSize();
      }

      if (Gname == null) {
         this.loadShortMusicData();
      }

      if (scp_busi == null) {
         this.loadSceneData();
      }

      if (boxData == null) {
         this.initBoxData();
      }
   }

   private void loadDatePowerData() {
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

   private void loadBusiPlan() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/enemyList.hy"));

      try {
         scpTrip = new short[in.readShort()][];

         for(short i = 0; i < scpTrip.length; ++i) {
            scpTrip[i] = new short[in.readShort()];

            for(short j = 0; j < scpTrip[i].length; ++j) {
               scpTrip[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   private void loadShortMusicData() {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/d/eq.hy"));

      try {
         short count = in.readShort();
         Gname = new String[count];
         scpCp = new short[count][];

         for(short i = 0; i < count; ++i) {
            Gname[i] = in.readUTF();
         }

         for(short i = 0; i < count; ++i) {
            short length = in.readShort();
            scpCp[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               scpCp[i][j] = in.readShort();
            }
         }

         in.close();
      } catch (IOException e) {
      }

   }

   public static boolean save_tolist() {
      try {
         rs = RecordStore.openRecordStore("mn2_s", true);
         boolean isNew = false;
         int numRecords = rs.getNumRecords();
         byte[] data = new byte[PurchaseScreen.saveData.length];

         for(int i = 0; i < PurchaseScreen.saveData.length; ++i) {
            data[i] = PurchaseScreen.saveData[i];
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

   public static boolean load_fromlist() {
      try {
         rs = RecordStore.openRecordStore("mn2_s", true);
         if (rs.getNumRecords() < 1) {
            return false;
         } else if (rs.getRecordSize(1) == 0) {
            return false;
         } else {
            PurchaseScreen.saveData = rs.getRecord(1);
            rs.closeRecordStore();
            System.gc();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   public final boolean save(String name) {
      try {
         rs = RecordStore.openRecordStore(name, true);
         boolean isNew = false;
         if (rs.getNumRecords() < 1) {
            isNew = true;
         }

         byte[] data;
         if (name.equals("mn2_l1")) {
            this.saveID = 0;
            data = save_data();
         } else if (name.equals("mn2_l2")) {
            this.saveID = 1;
            data = save_data();
         } else if (name.equals("mn2_l3")) {
            this.saveID = 2;
            data = save_data();
         } else {
            data = save_index(this.saveID);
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
      if (!name.equals("mn2_llv") && !this.save("mn2_llv")) {
         return false;
      } else {
         return true;
      }
   }

   private static byte[] save_index(int slot) {
      saveData[slot][0] = Con.role[0];
      saveData[slot][1] = (byte) Con.level[Con.role[0]];
      saveData[slot][2] = (byte) currentCircle;
      byte[] result = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(byte i = 0; i < saveData.length; ++i) {
            for(byte j = 0; j < saveData[i].length; ++j) {
               out.writeByte(saveData[i][j]);
            }
         }

         result = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

      return result;
   }

   private static byte[] save_data() {
      byte[] result = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(currentCircle);
         out.writeByte(ScrMan.lid);
         out.writeBoolean(Con.llv);

         for(int i = 0; i < access_sta.length; ++i) {
            out.writeByte(access_sta[i]);
         }

         out.writeShort(access_post.length);

         for(byte i = 0; i < access_post.length; ++i) {
            out.writeBoolean(access_post[i]);
         }

         out.writeByte(Con.role.length);

         for(byte i = 0; i < Con.role.length; ++i) {
            out.writeByte(Con.role[i]);
         }

         out.writeShort(((Sprite)Con.name[Con.now_b]).nowX);
         out.writeShort(((Sprite)Con.name[Con.now_b]).nowY);
         out.writeByte(Con.name[Con.now_b].blood);
         out.writeInt(Con.dis);
         out.writeByte(ScrMan.data.length);

         for(int i = 0; i < ScrMan.data.length; ++i) {
            int length = ScrMan.data[i].length;
            out.writeByte(length);

            for(int j = 0; j < length; ++j) {
               int innerLength = ScrMan.data[i][j].length;
               out.writeByte(innerLength);

               for(int k = 0; k < innerLength; ++k) {
                  out.writeByte(ScrMan.data[i][j][k]);
               }
            }
         }

         out.writeByte(scp_acc.length);

         for(int i = 0; i < scp_acc.length; ++i) {
            int length = scp_acc[i].length;
            out.writeByte(length);

            for(int j = 0; j < length; ++j) {
               out.writeByte(scp_acc[i][j]);
            }
         }

         out.writeByte(Con.data.length);

         for(int i = 0; i < Con.data.length; ++i) {
            out.writeByte(Con.data[i].length);

            for(int j = 0; j < Con.data[i].length; ++j) {
               out.writeByte(Con.data[i][j].length);

               for(int k = 0; k < Con.data[i][j].length; ++k) {
                  out.writeByte(Con.data[i][j][k]);
               }
            }
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeInt(Con.grow[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeByte(Con.level[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeShort(Con.gainHp[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            out.writeShort(Con.gainMp[i]);
         }

         for(byte i = 0; i < 3; ++i) {
            for(byte j = 0; j < 3; ++j) {
               for(byte k = 0; k < 2; ++k) {
                  out.writeByte(Con.equip[i][j][k]);
               }
            }
         }

         out.writeByte(Con.countItem_tool.length);

         for(int i = 0; i < Con.countItem_tool.length; ++i) {
            out.writeByte(Con.countItem_tool[i].length);

            for(int j = 0; j < Con.countItem_tool[i].length; ++j) {
               out.writeShort(Con.countItem_tool[i][j]);
            }
         }

         out.writeByte(Con.storeGoods.length);

         for(int i = 0; i < Con.storeGoods.length; ++i) {
            out.writeByte(Con.storeGoods[i].length);

            for(int j = 0; j < Con.storeGoods[i].length; ++j) {
               out.writeShort(Con.storeGoods[i][j]);
            }
         }

         result = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

      return result;
   }

   public final boolean load(String name) {
      try {
         rs = RecordStore.openRecordStore(name, true);
         if (rs.getNumRecords() < 1) {
            return false;
         }

         if (rs.getRecordSize(1) == 0) {
            return false;
         }

         byte[] record = rs.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         if (name.equals("mn2_llv")) {
            re_index(in);
         } else {
            this.re_data(in);
         }

         rs.closeRecordStore();
         rs = null;
         System.gc();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void re_index(DataInputStream in) {
      try {
         for(byte i = 0; i < saveData.length; ++i) {
            for(byte j = 0; j < saveData[i].length; ++j) {
               saveData[i][j] = in.readByte();
            }
         }
      } catch (IOException e) {
      }

   }

   private void re_data(DataInputStream in) {
      Con.getInstance();

      try {
         this.startCircle = currentCircle = in.readByte();
         ScrMan.lid = in.readByte();
         Con.llv = in.readBoolean();

         for(int i = 0; i < access_sta.length; ++i) {
            access_sta[i] = in.readByte();
         }

         access_post = new boolean[in.readShort()];

         for(byte i = 0; i < access_post.length; ++i) {
            access_post[i] = in.readBoolean();
         }

         byte roleCount = in.readByte();
         Con.role = new byte[roleCount];

         for(byte i = 0; i < roleCount; ++i) {
            Con.role[i] = in.readByte();
         }

         Con.now_b = Con.role[0];
         this.attack_X = in.readShort();
         this.attack_Y = in.readShort();
         this.blood = in.readByte();
         Con.dis = in.readInt();
         ScrMan.data = new byte[in.readByte()][][];

         for(int i = 0; i < ScrMan.data.length; ++i) {
            byte length = in.readByte();
            ScrMan.data[i] = new byte[length][];

            for(int j = 0; j < length; ++j) {
               byte innerLength = in.readByte();
               ScrMan.data[i][j] = new byte[innerLength];

               for(int k = 0; k < innerLength; ++k) {
                  ScrMan.data[i][j][k] = in.readByte();
               }
            }
         }

         byte accCount = in.readByte();
         scp_acc = new byte[accCount][];

         for(int i = 0; i < accCount; ++i) {
            byte length = in.readByte();
            scp_acc[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               scp_acc[i][j] = in.readByte();
            }
         }

         byte dataCount = in.readByte();
         Con.data = new short[dataCount][][];

         for(int i = 0; i < dataCount; ++i) {
            byte length = in.readByte();
            Con.data[i] = new short[length][];

            for(int j = 0; j < length; ++j) {
               Con.data[i][j] = new short[in.readByte()];

               for(int k = 0; k < Con.data[i][j].length; ++k) {
                  Con.data[i][j][k] = (short)in.readByte();
               }
            }
         }

         for(byte i = 0; i < 3; ++i) {
            Con.grow[i] = in.readInt();
         }

         for(byte i = 0; i < 3; ++i) {
            Con.level[i] = (short)in.readByte();
         }

         for(byte i = 0; i < 3; ++i) {
            Con.gainHp[i] = in.readShort();
         }

         for(byte i = 0; i < 3; ++i) {
            Con.gainMp[i] = in.readShort();
         }

         for(byte i = 0; i < 3; ++i) {
            for(byte j = 0; j < 3; ++j) {
               for(byte k = 0; k < 2; ++k) {
                  Con.equip[i][j][k] = in.readByte();
               }
            }
         }

         byte toolCount = in.readByte();
         Con.countItem_tool = new short[toolCount][];

         for(int i = 0; i < toolCount; ++i) {
            byte length = in.readByte();
            Con.countItem_tool[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               Con.countItem_tool[i][j] = in.readShort();
            }
         }

         byte goodsCount = in.readByte();
         Con.storeGoods = new short[goodsCount][];

         for(int i = 0; i < goodsCount; ++i) {
            byte length = in.readByte();
            Con.storeGoods[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               Con.storeGoods[i][j] = in.readShort();
            }
         }
      } catch (IOException e) {
      }

   }
}
