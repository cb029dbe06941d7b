/*
 * Sprite of kind 32 whose animation follows a cleared flag: GameData.clearedFlags[eventId] selects
 * animation 2 when set, and sequence 0 otherwise.
 */
import javax.microedition.lcdui.Image;

public final class SimpleSprite extends Sprite {
    public SimpleSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
        super(image, regionData, partData, animData);
        frameLimit = 5;
    }

    @Override
    public final void setFlags(byte[] flags) {
        // 读取标记编号
        eventId = flags[2];
        // Checked at setup so a flag cleared earlier shows at once; update rechecks it on every
        // call, so clearing the flag later switches the animation on the next update.
        if (GameData.clearedFlags[eventId]) {
            animIndex = 2;
        } else {
            animIndex = 0;
        }
        hitBottom = 5;
        super.hitLeft = -12;
        super.hitRight = 12;
        hitTop = -12;
        super.attackTop = 0;
        super.attackRight = -7;
        super.attackLeft = 7;
        super.attackBottom = -7;
        super.boundBottom = 5;
        super.boundRight = -12;
        super.boundLeft = 12;
        super.boundTop = -12;
        super.kind = 32;
    }

    @Override
    public final void update() {
        // 根据标记状态切换动画
        if (GameData.clearedFlags[eventId]) {
            animIndex = 2;
        } else {
            setSequence(0);
        }
    }

    @Override
    public final void onHit() {
        tick();
    }
}
