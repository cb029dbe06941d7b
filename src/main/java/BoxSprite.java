/*
 * BoxSprite is a sprite of kind 64 that draws nothing and does nothing on update or hit. setFlags
 * hides it and stores its bounds and pose set. PlayerSprite.findTargets still takes kind 64
 * entries as its item even when they are hidden.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoxSprite extends Sprite {
  
  public BoxSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
    super(image, regionData, partData, animData);
    kind = 64;
  }
    
  /**
   * Bytes 2 to 9 hold four 16-bit values in byte pairs, in the order bottom, right, left, top.
   * Byte 10 picks the pose set.
   */
  public final void setFlags(byte[] data) {
    hidden = true;
    poseSet = data[10];
    boundBottom = (short)PngUtil.combineBytes(data[2], data[3]);
    boundRight  = (short)PngUtil.combineBytes(data[4], data[5]);
    boundLeft   = (short)PngUtil.combineBytes(data[6], data[7]);
    boundTop    = (short)PngUtil.combineBytes(data[8], data[9]);
  }
  
  public final void update() {
  }
  
  public final void onHit() {
  }
  
  public final void draw(final Graphics g) {
  }

}
