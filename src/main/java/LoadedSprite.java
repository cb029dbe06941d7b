import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LoadedSprite extends Sprite {
  public LoadedSprite(Image image, byte[][] frames, byte[][][] action, byte[][] tileClip) {
    super(image, frames, action, tileClip);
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
	    int i, j, k, l, m, nTileEntries;
      DataInputStream dataStream;
  	  // Load frames from .hy file.
	    dataStream = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(filename + ".hy"));

      final byte[][] frames = new byte[nTileEntries = dataStream.readUnsignedByte()][4];
      for (i = 0; i < nTileEntries; i++)
        for (j = 0; j < 4; j++)
    	    frames[i][j] = dataStream.readByte();
      
      // Load actions from .hy file.
      final byte[][][] action = new byte[nTileEntries = dataStream.readUnsignedByte()][][];
      for (i = 0; i < action.length; i++) {
        action[i] = new byte[nTileEntries = dataStream.readUnsignedByte()][4];
        for (j = 0; j < nTileEntries; j++)
          for (k = 0; k < 4; k++)
            action[i][j][k] = dataStream.readByte();
      }
  
      // Load run-length encoded clip regions from .hy file.
      final byte[][] tileClip = new byte[nTileEntries = dataStream.readUnsignedByte()][];
      byte[] flat;
      for (i = 0; i < nTileEntries; i++) {
        flat = new byte[m = dataStream.readUnsignedByte()];
        k = 0;
        for (j = 0; j < m; j++) {
	        flat[j] = dataStream.readByte();
          if (j < m >> 1) k += flat[j];
        }
        tileClip[i] = new byte[k];
        k = 0;
        for (l = 0; l < m >> 1; l++)
          for (j = 0; j < flat[l]; j++)
            tileClip[i][k++] = flat[(m >> 1) + l];
      }
      
      dataStream.close();
	    sprite = new LoadedSprite
	      ( PngUtil.loadPng(filename)
	      , frames
	      , action
	      , tileClip
	      );
	      
	  } catch(IOException e) { }
	  
    return sprite;
  }
}
