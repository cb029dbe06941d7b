/*
 * Abstract base for animated, positioned game objects. Each instance references an image sheet and
 * three tables: sequences lists frame ids per animation, parts lists the pieces of each frame as
 * region index, draw mode and x/y offset, and regions gives each piece's size and sheet
 * coordinates. create turns a loaded template into a concrete subclass chosen by its kind value,
 * sharing those tables, and subclasses supply setFlags, update and onHit. Drawing and the screen
 * test read the camera from ActiveList, and path movement needs setOrigin, then setTarget and
 * setSpeed, before repeated moveAlongPath calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    // Position and animation state
    public int frameIndex;
    public int posX;
    public int posY;
    public int animIndex;

    // Flags
    public boolean hidden = false;
    public boolean isScript;
    public boolean solid;
    public boolean collidable;
    public boolean forceVisible;
    public boolean opened;
    public boolean isChest;

    // Type
    public short kind;

    // Animation data references
    private byte[][] regions;
    private byte[][][] parts;
    public byte[][] sequences;
    private Image sheet;

    // Pose/direction
    public byte facing;
    /**
     * Group value 4..7 set by setPose; it matches the action numbers selectPose accepts, so
     * setAction(poseSet) keeps the current pose.
     */
    public byte poseSet;

    // Movement
    public byte moveStep = 4;

    // Animation timing
    public byte eventId;
    /**
     * Number of tick calls per frame advance: 1 advances on every call, 3 on every third.
     */
    public byte frameLimit = 1;
    public byte frameTick = 0;

    // Hitboxes
    public short boundTop, boundRight, boundBottom, boundLeft;
    /**
     * Hit box offsets from the position; the overlap tests place this box at a caller-given point.
     * The bound box above serves isOnScreen and acts as the other sprite's box in overlapsHit.
     */
    public short hitTop = -6, hitRight = 6, hitBottom = 0, hitLeft = -6;
    /**
     * Box that another sprite's hit box is tested against in overlapsAttack.
     */
    public short attackTop = 0, attackRight = -6, attackBottom = -6, attackLeft = 6;
    public short bodyWidth = 6, bodyHeight = 12;

    // Positioning
    public int anchorX, anchorY;
    /**
     * Start point of a path; setTarget measures distances from it, so setOrigin must run first.
     */
    public int originX, originY;

    // Movement interpolation
    public int stepY;
    public int travelled;
    public int targetX, targetY;
    public int distX, distY;
    public byte speed;
    /**
     * Step counter shared by moveAlongPath and retreat; only reachedTarget sets it back to 0.
     */
    public int steps;

    public Sprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
        sheet = image;
        regions = regionData;
        parts = partData;
        sequences = animData;
    }

    // Common methods
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    // Full state setup
    public final void applyState(int unused, short[] position, byte[] stateData) {
        // stateData[0] picks the animation, and the bits of stateData[1] set the flags: 0x01
        // hidden, 0x02 solid, 0x04 collidable, 0x08 isScript, 0x20 isChest, 0x40 forceVisible. The
        // first parameter is ignored, and setFlags runs last, so the subclass sees the base flags
        // already set.
        setPosition(position[0], position[1]);
        animIndex = stateData[0];
        forceVisible = (stateData[1] & 0x40) != 0;
        hidden = (stateData[1] & 0x01) != 0;
        solid = (stateData[1] & 0x02) != 0;
        collidable = (stateData[1] & 0x04) != 0;
        isScript = (stateData[1] & 0x08) != 0;
        isChest = (stateData[1] & 0x20) != 0;
        setFlags(stateData);
    }

    // Subclass-specific setup
    public abstract void setFlags(byte[] data);

    public final void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final void tick() {
        // If frameIndex already lies past the current sequence, e.g. after animIndex changed to a
        // shorter one, this tick forces an advance, and nextFrame wraps the index to 0.
        frameTick++;
        if (frameIndex >= sequences[animIndex].length) {
            frameTick = frameLimit;
        }
        if (frameTick >= frameLimit) {
            frameTick = 0;
            nextFrame();
        }
    }

    public final void setSequence(int index) {
        // Unlike setPose, this restarts the animation at frame 0 with a fresh tick count.
        animIndex = index;
        frameIndex = 0;
        frameTick = 0;
    }

    public final boolean isLastFrame() {
        // True on the last frame and also when frameIndex has run past the end.
        return frameIndex >= sequences[animIndex].length - 1;
    }

    public final void setPose(int pose) {
        // Poses 0-15 form four groups of four. The group sets poseSet 4..7 and the position within
        // the group sets facing, except that groups 6 and 7 list facing 1 before 0. frameIndex is
        // kept, and a value outside 0..15 changes only animIndex.
        animIndex = pose;
        switch (animIndex) {
            case 0: facing = 0; poseSet = 4; break;
            case 1: facing = 1; poseSet = 4; break;
            case 2: facing = 2; poseSet = 4; break;
            case 3: facing = 3; poseSet = 4; break;
            case 4: facing = 0; poseSet = 5; break;
            case 5: facing = 1; poseSet = 5; break;
            case 6: facing = 2; poseSet = 5; break;
            case 7: facing = 3; poseSet = 5; break;
            case 8: facing = 1; poseSet = 6; break;
            case 9: facing = 0; poseSet = 6; break;
            case 10: facing = 2; poseSet = 6; break;
            case 11: facing = 3; poseSet = 6; break;
            case 12: facing = 1; poseSet = 7; break;
            case 13: facing = 0; poseSet = 7; break;
            case 14: facing = 2; poseSet = 7; break;
            case 15: facing = 3; poseSet = 7; break;
        }
    }

    public final void setAction(int action) {
        // Keeps the current facing and switches the action, e.g. facing 2 with action 5 gives pose
        // 6.
        selectPose(action, facing);
    }

    public final void selectPose(int action, int direction) {
        // Inverse of setPose: action 4..7 and direction 0..3 pick the pose. For example, action 6
        // with direction 0 gives pose 9, which sets facing 0 and poseSet 6 again. Other values
        // leave the pose unchanged.
        switch (direction) {
            case 0:
                switch (action) {
                    case 4: setPose(0); break;
                    case 5: setPose(4); break;
                    case 6: setPose(9); break;
                    case 7: setPose(13); break;
                }
                break;
            case 1:
                switch (action) {
                    case 4: setPose(1); break;
                    case 5: setPose(5); break;
                    case 6: setPose(8); break;
                    case 7: setPose(12); break;
                }
                break;
            case 2:
                switch (action) {
                    case 4: setPose(2); break;
                    case 5: setPose(6); break;
                    case 6: setPose(10); break;
                    case 7: setPose(14); break;
                }
                break;
            case 3:
                switch (action) {
                    case 4: setPose(3); break;
                    case 5: setPose(7); break;
                    case 6: setPose(11); break;
                    case 7: setPose(15); break;
                }
                break;
        }
    }

    public final void nextFrame() {
        // frameIndex wraps to 0 after the last frame of the current sequence.
        frameIndex = ++frameIndex >= sequences[animIndex].length ? 0 : frameIndex;
    }

    // Factory - picks the subclass by kind, all others become LoadedSprite
    public static Sprite create(Sprite template) {
        // The constructor called here receives only the sheet and the three tables, so the new
        // sprite shares them with the template; position, flags and kind are not passed on.
        switch (template.kind) {
            case 0x10: return new PlayerSprite(template.sheet, template.regions, template.parts, template.sequences);
            case 0x20: return new SimpleSprite(template.sheet, template.regions, template.parts, template.sequences);
            case 0x40: return new BoxSprite(template.sheet, template.regions, template.parts, template.sequences);
            case 0x04: return new ChaserSprite(template.sheet, template.regions, template.parts, template.sequences);
            case 0x02: return new RangedSprite(template.sheet, template.regions, template.parts, template.sequences);
            case 0x08: return new WalkerSprite(template.sheet, template.regions, template.parts, template.sequences);
            default:   return new LoadedSprite(template.sheet, template.regions, template.parts, template.sequences);
        }
    }

    // Visibility checks
    public final boolean isOnScreen() {
        // forceVisible overrides hidden for this test. Horizontally the bound box must sit fully
        // inside the 240-wide view, while vertically any overlap with the 320-high view counts.
        if (hidden && !forceVisible) {
            return false;
        }
        return boundLeft + posX > ActiveList.cameraX
                && boundRight + posX < 240 + ActiveList.cameraX
                && boundTop + posY < 320 + ActiveList.cameraY
                && boundBottom + posY > ActiveList.cameraY;
    }

    public final void setVisible(boolean value) {
        hidden = !value;
    }

    // Collision
    public final boolean overlapsHit(int x, int y, Sprite other) {
        // Uses x and y in place of posX and posY, so a caller can test a position before moving
        // there; this sprite's hit box is compared with the other sprite's bound box.
        return hitTop + y < other.boundBottom + other.posY
                && hitBottom + y > other.boundTop + other.posY
                && hitLeft + x < other.boundLeft + other.posX
                && hitRight + x > other.boundRight + other.posX;
    }

    public final boolean overlapsAttack(int x, int y, Sprite other) {
        // Same test, run against the other sprite's attack box.
        return hitTop + y < other.attackTop + other.posY
                && hitBottom + y > other.attackBottom + other.posY
                && hitLeft + x < other.attackLeft + other.posX
                && hitRight + x > other.attackRight + other.posX;
    }

    public abstract void update();
    public abstract void onHit();

    // Rendering
    public void draw(Graphics g) {
        int animIdx;
        int yPos = 0;
        int xPos = 0;
        int modifier = 0;
        // Frame ids are stored as bytes and masked to 0..255 before indexing parts.
        animIdx = sequences[animIndex][frameIndex] & 0xFF;
        for (int i = 0; i < parts[animIdx].length; i++) {
            xPos = posX + parts[animIdx][i][2] - ActiveList.cameraX;
            yPos = posY + parts[animIdx][i][3] - ActiveList.cameraY;
            // Mode 1 shifts the piece up by the region's entry 0, mode 2 left by entry 1 and mode
            // 3 both; any other value keeps the previous piece's mode, or 0 for the first piece.
            // Example: mode 3 with entries 16 and 8, offset (4, 2) and position (100, 50) draws at
            // (96, 36) with the camera at 0,0.
            switch (parts[animIdx][i][1]) {
                case 0: modifier = 0; break;
                case 1: yPos -= regions[parts[animIdx][i][0]][0]; modifier = 1; break;
                case 2: xPos -= regions[parts[animIdx][i][0]][1]; modifier = 2; break;
                case 3:
                    xPos -= regions[parts[animIdx][i][0]][1];
                    yPos -= regions[parts[animIdx][i][0]][0];
                    modifier = 3;
                    break;
            }
            // Sheet coordinates come from region entries 2 and 3 read as unsigned bytes; the size
            // comes from entries 1 and 0.
            DrawUtil.drawImageClipped(g, sheet,
                regions[parts[animIdx][i][0]][2] & 0xFF,
                regions[parts[animIdx][i][0]][3] & 0xFF,
                regions[parts[animIdx][i][0]][1],
                regions[parts[animIdx][i][0]][0],
                modifier, xPos, yPos);
        }
    }

    public final void drawIfVisible(Graphics g) {
        // Draws at posX/posY without subtracting the camera, and skips only when hidden, ignoring
        // forceVisible and the screen bounds.
        if (hidden) {
            return;
        }
        int yPos = 0;
        int xPos = 0;
        int modifier = 0;
        int animIdx = sequences[animIndex][frameIndex] & 0xFF;
        for (int i = 0; i < parts[animIdx].length; i++) {
            xPos = posX + parts[animIdx][i][2];
            yPos = posY + parts[animIdx][i][3];
            switch (parts[animIdx][i][1]) {
                case 0: modifier = 0; break;
                case 1: yPos -= regions[parts[animIdx][i][0]][0]; modifier = 1; break;
                case 2: xPos -= regions[parts[animIdx][i][0]][1]; modifier = 2; break;
                case 3:
                    xPos -= regions[parts[animIdx][i][0]][1];
                    yPos -= regions[parts[animIdx][i][0]][0];
                    modifier = 3;
                    break;
            }
            DrawUtil.drawImageClipped(g, sheet,
                regions[parts[animIdx][i][0]][2] & 0xFF,
                regions[parts[animIdx][i][0]][3] & 0xFF,
                regions[parts[animIdx][i][0]][1],
                regions[parts[animIdx][i][0]][0],
                modifier, xPos, yPos);
        }
    }

    public final void setOrigin(int x, int y) {
        // Moves the sprite and records the same point as the path start.
        posX = x;
        originX = x;
        posY = y;
        originY = y;
    }

    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        // Distances are absolute: moveAlongPath's mode gives the x direction, and comparing
        // originY with targetY gives the y direction.
        distX = Math.abs(targetX - originX);
        distY = Math.abs(targetY - originY);
    }

    public final void setSpeed(int s) {
        speed = (byte) s;
    }

    /**
     * Positions are recomputed from the origin on each call rather than added, so steps alone
     * drives progress. Mode 0 moves left and any other mode right, clamped at targetX and targetY.
     * Example: origin (100, 50), target (40, 80) and speed 4 give distX 60, distY 30 and a y rate
     * of (30*4)/60 = 2, so step 1 reaches (96, 52) and step 15 reaches (40, 80). The rate is
     * truncated before multiplying, so y stays put whenever distY*speed is below distX.
     */
    public final void moveAlongPath(int mode) {
        steps++;
        travelled = steps * speed;
        if (mode == 0) {
            posX = Math.max(targetX, originX - travelled);
            if (distY != 0) {
                // With distX 0 the y step equals travelled, so a vertical path moves at full
                // speed.
                stepY = distX == 0 ? travelled : ((distY * speed) / distX) * steps;
                if (originY > targetY) {
                    posY = Math.max(targetY, originY - stepY);
                } else if (originY < targetY) {
                    posY = Math.min(targetY, originY + stepY);
                }
            }
        } else {
            posX = Math.min(targetX, originX + travelled);
            if (distY != 0) {
                stepY = distX == 0 ? travelled : ((distY * speed) / distX) * steps;
                if (originY > targetY) {
                    posY = Math.max(targetY, originY - stepY);
                } else if (originY < targetY) {
                    posY = Math.min(targetY, originY + stepY);
                }
            }
        }
    }

    public final boolean reachedTarget() {
        // steps resets only on arrival, so the next path starts again from step 1.
        if (posX == targetX && posY == targetY) {
            steps = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves left from originX and toward targetY by speed per step with no clamping, so it can
     * pass both targets; it shares steps with moveAlongPath.
     */
    public final void retreat() {
        steps++;
        travelled = steps * speed;
        posX = originX - travelled;
        if (distY != 0) {
            stepY = steps * speed;
            if (originY > targetY) {
                posY = originY - stepY;
            } else if (originY < targetY) {
                posY = originY + stepY;
            }
        }
    }

    public final boolean isBeyondTarget() {
        // True only when x is left of targetX and y is greater than targetY at the same time.
        return posX < targetX && posY > targetY;
    }
}
