/*
 * LoadedSprite builds a sprite from the resource named filename + ".hy", which holds region, part
 * and run-length-encoded sequence tables; the image comes from PngUtil.loadPng. load returns null
 * when a read throws IOException. A hit advances the sprite through tick.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LoadedSprite extends Sprite {
  public LoadedSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
    super(image, regionData, partData, animData);
    frameLimit = 4;
  }
  
  public final void onHit() {
    tick();
  }
  
  public final void update() {
  }
  
  public final void setFlags(byte[] data) {
  }
  
  public static LoadedSprite load(final String filename) {
    LoadedSprite sprite;
    sprite = null;
	  try {
	    int i, j, k, l, m, count;
      DataInputStream dataStream;
  	  // Load regions from .hy file.
	    dataStream = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(filename + ".hy"));

      // Each table opens with an unsigned-byte count. A region is four signed bytes.
      final byte[][] regions = new byte[count = dataStream.readUnsignedByte()][4];
      for (i = 0; i < count; i++)
        for (j = 0; j < 4; j++)
    	    regions[i][j] = dataStream.readByte();
      
      // Load parts from .hy file.
      final byte[][][] parts = new byte[count = dataStream.readUnsignedByte()][][];
      for (i = 0; i < parts.length; i++) {
        // Each part has its own unsigned count of four-byte entries.
        parts[i] = new byte[count = dataStream.readUnsignedByte()][4];
        for (j = 0; j < count; j++)
          for (k = 0; k < 4; k++)
            parts[i][j][k] = dataStream.readByte();
      }
  
      // Load run-length encoded sequences from .hy file.
      final byte[][] sequences = new byte[count = dataStream.readUnsignedByte()][];
      byte[] flat;
      for (i = 0; i < count; i++) {
        // A sequence record of m bytes keeps run lengths in its first m/2 bytes and the matching
        // values in the next m/2; with an odd m, the last byte is unused. For example, bytes
        // 2,3,5,7 decode to 5,5,7,7,7.
        flat = new byte[m = dataStream.readUnsignedByte()];
        k = 0;
        for (j = 0; j < m; j++) {
	        flat[j] = dataStream.readByte();
          // k sums the run lengths so the decoded array can be sized before it is filled.
          if (j < m >> 1) k += flat[j];
        }
        sequences[i] = new byte[k];
        k = 0;
        for (l = 0; l < m >> 1; l++)
          for (j = 0; j < flat[l]; j++)
            sequences[i][k++] = flat[(m >> 1) + l];
      }
      
      dataStream.close();
	    sprite = new LoadedSprite
	      ( PngUtil.loadPng(filename)
	      , regions
	      , parts
	      , sequences
	      );
	      
	  } catch(IOException e) { }
	  
    // This is null if any read failed.
    return sprite;
  }
}
