/*
 * Loads the small system font once at class load and exposes its line height, one character's
 * width and half the line height as byte constants.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final byte lineHeight;
    public static final byte charWidth;
    public static final byte halfLineHeight;

    public static final Font font;

    static {
        int[] colors = new int[]{0xA81C25, 0x0246C4, 0x029965, 0x1BEB4C, 0x134FDA, 0x2A9BF9};
        Font.getDefaultFont();
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        Font.getFont(0, 0, Font.SIZE_MEDIUM);
        Font.getFont(0, 0, Font.SIZE_LARGE);
        lineHeight = (byte) font.getHeight();
        // Width is measured on one CJK ideograph.
        charWidth = (byte) font.charWidth('\u6211');
        // Shifting right halves the height, rounding down: 13 gives 6.
        halfLineHeight = (byte) (lineHeight >> 1);
    }
}
