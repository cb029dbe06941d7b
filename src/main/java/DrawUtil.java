/*
 * Static drawing helpers over a MIDP Graphics: filled rectangles, colored and outlined strings, a
 * two-choice prompt, optionally transformed images, clipped image regions, numbers drawn from a
 * digit strip, and a column-by-column image effect. Several helpers leave the Graphics color, font
 * or clip changed for later drawing, and the clip resets assume a 240×320 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * One row per digit font: the cell width inside the strip image, the cell height, and the
     * horizontal advance per digit; drawNumber indexes it by its font argument.
     */
    public static final byte[][] glyphSizes = new byte[][]{{11, 14, 10}, {7, 8, 7}, {6, 7, 5}};

    /**
     * Draws the two option labels in green at the bottom corners: the first left-anchored at x 2,
     * the second right-anchored at x 238, each raised from y 320 by its offset plus one line
     * height.
     */
    public static void drawYesNo(Graphics g, int yesOffset, int noOffset) {
        DrawUtil.drawText(g, "\u662f", 2, 320 - yesOffset - Fonts.lineHeight,
                Graphics.TOP | Graphics.LEFT, 0xFF00);
        DrawUtil.drawText(g, "\u5426", 238, 320 - noOffset - Fonts.lineHeight,
                Graphics.TOP | Graphics.RIGHT, 0xFF00);
    }

    public static void fillColoredRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawImageRegion(Graphics g, Image image, int transform, int x, int y, int anchor) {
        // Transform 0 uses plain drawImage; any other value draws the whole image through
        // drawRegion with that transform.
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    public static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Zero or negative sizes draw nothing. Untransformed, the image is shifted so the source
        // point lands at (x, y) and a clip cuts out width × height; the clip is then widened to
        // 1000×1000 rather than restored.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (transform == 0) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, 1000, 1000);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
        }
    }

    /**
     * Digits are drawn right to left, so the anchor switch first moves x to the number's right
     * edge (a full width for left anchors, half for horizontally centred ones) and moves y up for
     * centred or bottom anchors. Example: font 0, value 123, anchor 20 (top-left) adds 3 × 10 to
     * x, and the loop then draws 3, 2 and 1 at x+20, x+10 and x.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int font, int anchor) {
        int num_cpy = 0;
        switch (anchor) {
            case 17: {
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2] >> 1;
                } while ((num_cpy /= 10) != 0);
                break;
            }
            case 0:
            case 20:
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2];
                } while ((num_cpy /= 10) != 0);
                break;
            case 10:
                y -= DrawUtil.glyphSizes[font][1] >> 1;
                break;
            case 3:
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2] >> 1;
                } while ((num_cpy /= 10) != 0);
                y -= DrawUtil.glyphSizes[font][1] >> 1;
                break;
            case 6:
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2];
                } while ((num_cpy /= 10) != 0);
                y -= DrawUtil.glyphSizes[font][1] >> 1;
                break;
            case 33:
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2] >> 1;
                } while ((num_cpy /= 10) != 0);
            // Anchor 33 falls through to here, so the centred-bottom case also moves y up by a
            // full cell height.
            case 40:
                y -= DrawUtil.glyphSizes[font][1];
                break;
            case 36:
                num_cpy = value;
                do {
                    x += DrawUtil.glyphSizes[font][2];
                } while ((num_cpy /= 10) != 0);
                y -= DrawUtil.glyphSizes[font][1];
                break;
        }
        do {
            x -= DrawUtil.glyphSizes[font][2];
            g.setClip(x, y, DrawUtil.glyphSizes[font][0], DrawUtil.glyphSizes[font][1]);
            // The clip shows one cell and the strip is offset left by digit × cell width, so the
            // strip must hold the glyphs for 0 to 9 in order.
            g.drawImage(GameData.digitImages[font], x - value % 10 * DrawUtil.glyphSizes[font][0], y, 0x14);
        } while ((value /= 10) != 0);
        g.setClip(0, 0, 240, 320);
    }

    public static void fillSolidRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The outline color is drawn at three one-pixel offsets (down, right and diagonal) before the
     * main text, so the outline falls to the lower right.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        // 设置字体
        g.setFont(Fonts.font);
        // 绘制描边
        g.setColor(outlineColor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        // 绘制文字
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * With a top-left anchor, screen column x+i shows source column iw − i, so the image appears
     * mirrored left to right; for example, with width 4, columns x+1 to x+3 show source columns 3,
     * 2 and 1.
     */
    public static void drawTiledImage(Graphics g, int transform, Image image, int x, int y, int anchor) {
        if (image == null) {
            // 若图片为空则跳过
            return;
        }
        int i = 0;
        int iw = image.getWidth();
        int ih = image.getHeight();
        for (; i < iw; ++i) {
            g.setClip(x + i, y, 1, ih);
            if (transform == 0) {
                // 绘制图像
                g.drawImage(image, x - iw + i * 2, y, anchor);
            } else {
                // 按变换绘制图像区域
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - iw + i * 2, y, anchor);
            }
        }
        // 重置裁剪区域
        g.setClip(0, 0, 240, 320);
    }
}
