/*
 * PlayerSprite moves a sprite through the tile map and the active entities and resolves its
 * collisions. move() steps moveStep pixels in the facing direction and pulls back to a tile or
 * entity edge on contact. It then calls slideOut, which probes sideways up to range pixels for a
 * free lane so the sprite edges around corners. Terrain tests map a fixed box around posX/posY
 * onto 16-pixel tiles and read each tile's flag from TileMap; entity tests walk ActiveList indices
 * into GameData.entries. Scene-entry flags 9 to 17 step the sprite back and pass the flag to
 * ScriptRunner. setFlags sets the box offsets and moveStep and registers the sprite in
 * World.units.
 */
import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Sprite {
  
  /**
   * Farthest sideways offset, in pixels, that slideOut probes.
   */
  private short range;
  /**
   * move() sets this when a step had to be pulled back, so that slideOut runs; it is cleared right
   * after.
   */
  private boolean moved;
  /**
   * Holds the last kind 64 entry matched by findTargets, or null.
   */
  public Sprite item;
  /**
   * Holds the last visible kind 8 or 32 entry matched by findTargets, or null.
   */
  public Sprite monster;
  public byte unitIndex;
  /**
   * Holds the first entity matched by touchesEntity, which move() aligns against. A false return
   * leaves it unchanged.
   */
  public Sprite hitTarget;

  public PlayerSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
    super(image, regionData, partData, animData);
    range = 20;
    moved = false;
    kind = 16;
    frameLimit = 3;
  }
  
  /**
   * Only byte 2 of data is read. It is the pose set and, negated minus one, the World.units slot,
   * so -1 maps to slot 0 and -3 to slot 2.
   */
  public final void setFlags(byte[] data) {
    poseSet = data[2];
    unitIndex = (byte)(-data[2] - 1);
    
    bodyHeight = 6;
    bodyWidth  = 6;
    moveStep   = 4;
    
    // move() uses these offsets to rest against an entity's edge.
    hitBottom  = 1;
    hitLeft    = -5;
    hitRight   = 5;
    hitTop     = -6;
    
    // The tile tests take columns from x+attackRight (x-3) to x+attackLeft (x+3) and rows from
    // y+attackBottom (y-6) to y+attackTop (y).
    attackBottom = -6;
    attackLeft   = 3;
    attackRight  = -3;
    attackTop    = 0;
    
    boundBottom  = 0;
    boundLeft    = 10;
    boundRight   = -10;
    boundTop     = -35;
    
    kind = 16;
    
    // data[2] must be -1 or lower for the slot to be non-negative.
    World.units[unitIndex] = this;
  }
  
  public final void update() {
  }
  
  public final void onHit() {
    tick();
  }
  
  /**
   * Checks every active entry at x, y. monster and item are reset first, then each match
   * overwrites them, so the last match in list order wins. Returns true if either was found.
   */
  public final boolean findTargets(final int x, final int y) {
    boolean found = false;
    final ActiveList actives = ActiveList.getInstance();
    GameData gameData = GameData.getInstance();
    monster = null;
    item = null;
    
    for (int i = 0; i < actives.count; i++) {
      switch(gameData.entries[actives.indices[i]].kind) {
        case 8:
        case 32:
          if (!gameData.entries[actives.indices[i]].hidden) {
            if (overlapsHit(x, y, gameData.entries[actives.indices[i]])) {
              monster = gameData.entries[actives.indices[i]];
              found = true;
            }
          }
        break;
        case 64:
          if (overlapsHit(x, y, gameData.entries[actives.indices[i]])) {
            item = gameData.entries[actives.indices[i]];
            found = true;
          }
        break;
      }
    }
    
    return found;
  }
  
  /**
   * Stops at the first visible active entity of kind 2, 8 or 32 whose attack box overlaps at x, y.
   * Kind 16, the kind this class sets, is not tested.
   */
  private boolean touchesEntity(int x, int y) {
    final ActiveList actives;
    actives = ActiveList.getInstance();
    final GameData gameData;
    gameData = GameData.getInstance();
    
    for (int k = 0; k < actives.count; k++) {
      if (!gameData.entries[actives.indices[k]].hidden) {
        switch (gameData.entries[actives.indices[k]].kind) {
          case 2:
          case 8:
      	  case 32:
      	    if (overlapsAttack(x, y, gameData.entries[actives.indices[k]])) {
      		    hitTarget = gameData.entries[actives.indices[k]];
      		    return true;
      		  }
      		break;
      	}
      }
    }
    
    return false;
  }

  /**
   * Terrain is checked first, so hitTarget changes only when the terrain is clear.
   */
  public final boolean isBlocked(int x, int y) {
    return collidesTerrain(x, y) || touchesEntity(x, y);
  }
  
  /**
   * Uses the same tile box as collidesTerrain but reacts only to flag -2 and to entry flags 9 to
   * 17; wall flags 0 to 8 are passed over. On an entry tile it translates 8 pixels against
   * move()'s direction for the facing, clears the key state, seeks the entry and returns true.
   */
  public final boolean hitTile(int x, int y) {
    // For example, x=40 and y=50 give columns 37>>4=2 to 43>>4=2 and rows 44>>4=2 to 50>>4=3.
    int firstCol = (x + attackRight ) >> 4;
    int lastCol = (x + attackLeft) >> 4;
    int firstRow = (y + attackBottom) >> 4;
    int lastRow = (y + attackTop) >> 4;
    for (int col = firstCol; col <= lastCol; col++) {
      for (int row = firstRow; row <= lastRow; row++) {
        byte tile =(TileMap.getInstance()).getFlag(col, row);
        switch (tile) {
          case -2:
            return true;
          case 9: //Scene entry tiles
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
            switch(facing) {
              case 0:
                translate(0, -8);
                
                break;
              case 1:
                translate(0, 8);
                
                break;
              case 2:
                translate(8,  0);
                
                break;
              case 3:
                translate(-8, 0);
                
                break;
              default:
                break;
            }
            GameCanvas.keyState = 0;
            (ScriptRunner.getInstance()).seekSceneEntry(tile);
            return true;
          default:
            // continue moves on to the next row of the inner loop.
            continue;
        }
      }
    }
    return false;
  }

  /**
   * Returns true as soon as any tile under the box blocks. Flags 1 to 4 block only when the box
   * reaches past the tile's top, left, bottom or right edge; flags 5 to 8 block on either of two
   * of those edges.
   */
  private boolean collidesTerrain(int x, int y) {
    int firstCol;
    int lastCol;
    int firstRow;
    int lastRow;
    byte tile;

    firstCol = (x + attackRight ) >> 4;
    lastCol = (x + attackLeft) >> 4;
    firstRow = (y + attackBottom) >> 4;
    lastRow = (y + attackTop) >> 4;
    for (int col = firstCol; col <= lastCol; col++) {
      for (int row = firstRow; row <= lastRow; row++) {
        tile = (TileMap.getInstance()).getFlag(col, row);
        switch (tile) {
          case -2:
            return true;
          case 0: //fully blocked
            return true;
          case 1:
            // row << 4 is the tile's first pixel row, so this is true when the box top (y-6) lies
            // above the tile.
            if (y + attackBottom < row << 4)
              return true;
            break;
          case 2:
            if (x + attackRight < col << 4)
              return true;
            break;
          case 3:
            // row + 1 << 4 parses as (row + 1) << 4, the first pixel past the tile.
            if (y + attackTop > row + 1 << 4)
              return true;
            break;
          case 4:
            if (x + attackLeft > col + 1 << 4)
              return true;
            break;
          case 5:
            if ((x + attackRight < col << 4) || (y + attackBottom < row << 4))
              return true;
            break;
          case 6:
            if ((x + attackRight < col << 4) || (y + attackTop > row + 1 << 4))
              return true;
            break;
          case 7:
            if ((y + attackTop > row + 1 << 4) || (x + attackLeft > col + 1 << 4))
              return true;
            break;
          case 8:
            if ((x + attackLeft > col + 1 << 4) || (y + attackBottom < row << 4))
              return true;
            break;

          // An entry tile never blocks. At the sprite's own position, the sprite steps back one
          // moveStep against move()'s direction, takes action 4 and seeks the entry, and the scan
          // goes on.
          case 9: //seek scene entry
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
            if (x != posX || y != posY) { // a probe (slideOut) does not enter
              break;
            }
            switch (facing) {
              case 0: translate(0, -moveStep); break;
              case 1: translate(0, moveStep); break;
              case 2: translate(moveStep, 0); break;
              case 3: translate(-moveStep, 0); break;
            }
            setAction(4);
            GameCanvas.keyState = 0;
            ScriptRunner.getInstance().seekSceneEntry(tile);
            break;
        }
      }
    }
    return false;
  }
  
  /**
   * Facings 0 to 3 step along +y, -y, -x and +x. Terrain overlap is undone first, then entity
   * overlap.
   */
  public final void move() {
    switch(facing) {
      case 0:
        translate(0, moveStep);
        // For example, posY 37 puts the bottom edge at 37. In Java -37 % 16 is -5, so the step is
        // -6 and the edge lands at 31, the last pixel before row 2.
        if (collidesTerrain(posX, posY)) {
          //move back from tile edge
          translate(0, -(posY + attackTop) % 16 - 1);
          moved = true;
        }

        if (touchesEntity(posX, posY)) {
          // This rests posY at hitTarget.posY + hitTarget.attackBottom - hitBottom; with a target
          // posY of 100 and attackBottom of -6, posY becomes 93.
          translate(0, hitTarget.posY + hitTarget.attackBottom - posY - hitBottom);
          moved = true;
        }
        break;
      case 1:
        translate(0, -moveStep);
        // For example, posY 40 puts the top edge at 34; (34+16) % 16 is 2, so the step is 14 and
        // the edge lands at 48, the first pixel of the next row. Adding 16 keeps the remainder
        // non-negative for edges down to -16.
        if (collidesTerrain(posX, posY)) {
          //move back from tile edge
          translate(0, 16 - (posY + attackBottom + 16) % 16);
          moved = true;
        }

        if (touchesEntity(posX, posY)) {
          translate(0, hitTarget.posY + hitTarget.attackTop - posY - hitTop);
          moved = true;
        }
        break;
      case 2:
        translate(-moveStep, 0);
        // Mirrors facing 1 on x, with the left edge at posX-3.
        if (collidesTerrain(posX, posY)) {
          //move back from tile edge
          translate(16 - (posX + attackRight + 16) % 16, 0);
          moved = true;
        }

        if (touchesEntity(posX, posY)) {
          translate(hitTarget.posX + hitTarget.attackLeft - posX - hitLeft, 0);
          moved = true;
        }
        break;
      case 3:
        translate(moveStep, 0);
        // Mirrors facing 0 on x, with the right edge at posX+3.
        if (collidesTerrain(posX, posY)) {
          //move back from tile edge
          translate(-(posX + attackLeft) % 16 - 1, 0);
          moved = true;
        }

        if (touchesEntity(posX, posY)) {
          translate(hitTarget.posX + hitTarget.attackRight - posX - hitRight, 0);
          moved = true;
        }
        break;
    }
    
    // slideOut looks for a lane only after a pull-back.
    if (moved) {
      slideOut();
      moved = false;
    }
  }

  /**
   * Probes offsets i across the facing on both sides. A side is dropped once the shifted sprite is
   * itself blocked. The first shift from which a step forward is free is taken, capped at
   * moveStep, so the sprite edges around a corner a few pixels per call.
   */
  private void slideOut() {
    boolean slideBottom, slideTop;
    
    slideBottom = true;
    slideTop = true;
    
    switch(facing) {
      case 0:
        // With range 20 and step 6, the offsets tried are 0, 6, 12, 18 and 19; the jump at the end
        // of the loop makes the last probe range-1.
        for (int i = 0; i < range; i += bodyHeight) {
          if (slideBottom) {
            if (isBlocked(posX + i, posY))
              slideBottom = false;
            else if (!isBlocked(posX + i, posY + moveStep)) {
              // An i of 6 with moveStep 4 shifts 4, and an i of 0 shifts 0.
              translate(i > moveStep ? moveStep : i, 0);
              return;
            }
          }
            
          if (slideTop) {
            if (isBlocked(posX - i, posY))
              slideTop = false;
            else if (!isBlocked(posX - i, posY + moveStep)) {
              translate(i > moveStep ? -moveStep : -i, 0);
              return;
            }
          }
          
          if ((i > range - bodyHeight - 1) && (i < range - 1))
            i = range - bodyHeight - 1;
        }
      break;

      case 1:
        // Same as facing 0, but the forward test is at posY - moveStep.
        for (int i = 0; i < range; i += bodyHeight) {
          if (slideBottom) {
            if (isBlocked(posX + i, posY))
              slideBottom = false;
            else if (!isBlocked(posX + i, posY - moveStep)) {
              translate(i > moveStep ? moveStep : i, 0);
              return;
            }
          }
            
          if (slideTop) {
            if (isBlocked(posX - i, posY))
              slideTop = false;
            else if (!isBlocked(posX - i, posY - moveStep)) {
              translate(i > moveStep ? -moveStep : -i, 0);
              return;
            }
          }
          
          if ((i > range - bodyHeight - 1) && (i < range - 1))
            i = range - bodyHeight - 1;
        }
      break;
      
      case 2:
        // Facings 2 and 3 probe along y and test forward on x.
        for (int i = 0; i < range; i += bodyWidth) {
          if (slideBottom) {
            if (isBlocked(posX, posY + i))
              slideBottom = false;
            else if (!isBlocked(posX - moveStep, posY + i)) {
              translate(0, i > moveStep ? moveStep : i);
              return;
            }
          }

          if (slideTop) {
            if (isBlocked(posX, posY - i))
              slideTop = false;
            else if (!isBlocked(posX - moveStep, posY - i)) {
              translate(0, i > moveStep ? -moveStep : -i);
              return;
            }
          }
          
          if ((i > range - bodyWidth - 1) && (i < range - 1))
            i = range - bodyWidth - 1;
        }
      break;

      case 3:
        for (int i = 0; i < range; i += bodyWidth) {
          if (slideBottom) {
            if (isBlocked(posX, posY + i))
              slideBottom = false;
            else if (!isBlocked(posX + moveStep, posY + i)) {
              translate(0, i > moveStep ? moveStep : i);
              return;
            }
          }

          if (slideTop) {
            if (isBlocked(posX, posY - i))
              slideTop = false;
            else if (!isBlocked(posX + moveStep, posY - i)) {
              translate(0, i > moveStep ? -moveStep : -i);
              return;
            }
          }
          
          if ((i > range - bodyWidth - 1) && (i < range - 1))
            i = range - bodyWidth - 1;
        }
      break;
    }
  }

}
