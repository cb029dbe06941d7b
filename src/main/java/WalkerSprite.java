/*
 * Sprite of kind 8 that takes only eventId (flags[2]) from its spawn flags and otherwise uses
 * fixed box offsets and a frame limit of 2; it never moves, since update is empty, and onHit only
 * calls tick.
 */
import javax.microedition.lcdui.Image;

public final class WalkerSprite extends Sprite {
    public WalkerSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
        super(image, regionData, partData, animData);
        // kind is set here and again in setFlags, so it is 8 whether or not setFlags has run.
        super.kind = 8;
    }

    @Override
    public final void setFlags(byte[] flags) {
        eventId = flags[2];
        super.hitBottom = 4;
        super.hitLeft = -12;
        super.hitRight = 12;
        super.hitTop = -12;
        super.attackTop = 0;
        super.attackRight = -8;
        super.attackLeft = 8;
        super.attackBottom = -8;
        super.boundBottom = 8;
        super.boundRight = -16;
        super.boundLeft = 16;
        super.boundTop = -16;
        super.kind = 8;
        frameLimit = 2;
    }

    @Override
    public final void update() {
    }

    @Override
    public final void onHit() {
        tick();
    }
}
