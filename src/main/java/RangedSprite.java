/*
 * Stationary sprite of kind 2 whose boxes come from its spawn flags; update does nothing and onHit
 * only calls tick. setFlags zeroes the hit box, picks attack and bound offsets from a preset
 * chosen by flags[2] and stores flags[3] as eventId. When at least six flag bytes are present,
 * flags[4] and flags[5] then decide the bound box.
 */
import javax.microedition.lcdui.Image;

public final class RangedSprite extends Sprite {
    public RangedSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
        super(image, regionData, partData, animData);
        frameLimit = 3;
    }

    @Override
    public final void setFlags(byte[] flags) {
        super.hitBottom = 0;
        super.hitLeft = 0;
        super.hitRight = 0;
        super.hitTop = 0;
        // Preset 0 stretches the attack box 10000 pixels to either side; presets 1, 2 and 4 set
        // progressively larger boxes, and 3 or any other value falls to default with all-zero
        // attack offsets.
        switch (flags[2]) {
            case 0:
                super.attackTop = 0;
                super.attackRight = 10000;
                super.attackLeft = -10000;
                super.attackBottom = 0;
                super.boundBottom = 0;
                super.boundRight = -12;
                super.boundLeft = 12;
                super.boundTop = -24;
                break;
            case 1:
                super.attackTop = 0;
                super.attackRight = -7;
                super.attackLeft = 7;
                super.attackBottom = -7;
                super.boundBottom = 0;
                super.boundRight = -12;
                super.boundLeft = 12;
                super.boundTop = -24;
                break;
            case 2:
                super.attackTop = 0;
                super.attackRight = -13;
                super.attackLeft = 13;
                super.attackBottom = -15;
                super.boundBottom = 0;
                super.boundRight = -23;
                super.boundLeft = 23;
                super.boundTop = -70;
                break;
            case 4:
                super.attackTop = 0;
                super.attackRight = -14;
                super.attackLeft = 14;
                super.attackBottom = -30;
                super.boundBottom = 0;
                super.boundRight = -23;
                super.boundLeft = 23;
                super.boundTop = -72;
                break;
            default:
                super.attackTop = 0;
                super.attackRight = 0;
                super.attackLeft = 0;
                super.attackBottom = 0;
                super.boundBottom = 0;
                super.boundRight = -12;
                super.boundLeft = 12;
                super.boundTop = -24;
        }
        eventId = flags[3];
        super.kind = 2;
        // Arrays shorter than six bytes keep the preset bound box, since flags[4] and flags[5]
        // would be out of range.
        if (flags.length < 6) {
            return;
        }
        // A nonzero width or height gives a box that is symmetric in x: e.g. flags 20 and -40 set
        // boundLeft 20, boundRight -20 and boundTop -40. Both zero restore the default ±12 by -24
        // box, replacing whatever the preset chose.
        if (flags[4] != 0 || flags[5] != 0) {
            super.boundBottom = 0;
            super.boundRight = (short) (-flags[4]);
            super.boundLeft = flags[4];
            super.boundTop = flags[5];
        } else {
            super.boundBottom = 0;
            super.boundRight = -12;
            super.boundLeft = 12;
            super.boundTop = -24;
        }
    }

    @Override
    public final void update() {
    }

    @Override
    public final void onHit() {
        tick();
    }
}
