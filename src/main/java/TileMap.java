/*
 * Loads a two-layer tile map and scrolls it through an off-screen buffer, slightly larger than the
 * 240x320 screen, that wraps in both directions, so world pixel x maps to buffer x modulo
 * bufferWidth, and likewise for y. loadMap must run first: it loads both tile sheets, reads the
 * map file and creates the buffer once. On each call, scrollTo either redraws the whole buffer
 * through renderAt, after a large jump or while dirty is set, or draws only the tile columns and
 * rows that have come into range, reusing the slots of those that left. drawView then copies the
 * screen-sized window starting at the focus in up to four pieces so that it covers the wrap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//地图
public final class TileMap {
    public byte mapIndex;
    /**
     * Two bytes per cell, interleaved: layer 0 at the even index and layer 1 at the odd one. In
     * each byte, the low six bits select the tile and the top two bits select the transform.
     */
    public byte[] cellData;
    /**
     * One byte per cell, read through getFlag.
     */
    public byte[] cellFlags;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int sheetColsA;
    public int sheetColsB;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public String sheetNameA;
    public String sheetNameB;
    public Image sheetA;
    public Image sheetB;
    private static TileMap sharedInstance;
    /**
     * World-pixel origin of the buffered area, always a multiple of the tile size after scrolling.
     */
    public int viewX;
    public int viewY;
    public int screenWidth;
    public int screenHeight;
    public int bufferWidth;
    public int bufferHeight;
    public int visibleCols;
    public int visibleRows;
    /**
     * Top-left of the screen in world pixels. scrollTo keeps viewX <= focusX <= viewX + viewPixelX
     * (and likewise for y), so the buffer covers the whole screen.
     */
    public int focusX;
    public int focusY;
    /**
     * How far the focus may run past viewX before another column must be drawn; two tiles, or 32
     * pixels, after initBuffer(2, 2).
     */
    public int viewPixelX;
    public int viewPixelY;
    public Graphics bufferGraphics;
    public Image buffer;
    /**
     * Starts true, so the first scrollTo draws the whole buffer.
     */
    public boolean dirty = true;

    /**
     * With 16-pixel tiles and offsets of 2: (240 + 8) / 16 + 2 = 17 columns and (320 + 8) / 16 + 2
     * = 22 rows, giving a 272x352 buffer with a slack of 32 pixels.
     */
    private void initBuffer(int colOffset, int rowOffset) {
        screenWidth = 240;
        screenHeight = 320;
        visibleCols = (screenWidth + (tileWidth >> 1)) / tileWidth + colOffset;
        visibleRows = (screenHeight + (tileHeight >> 1)) / tileHeight + rowOffset;
        bufferWidth = visibleCols * tileWidth;
        bufferHeight = visibleRows * tileHeight;
        viewPixelX = colOffset * tileWidth;
        viewPixelY = rowOffset * tileHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Redraws everything when |dx| / bufferWidth + |dy| / bufferHeight exceeds 1. On a 272x352
     * buffer, dx 200 and dy 100 give 70400 + 27200 = 97600, which is more than 95744, so the
     * buffer is redrawn. Otherwise, whole tile columns and rows are added one at a time until the
     * focus is back inside the slack.
     */
    public final void scrollTo(int newX, int newY) {
        if (Math.abs(newX - focusX) * bufferHeight + Math.abs(newY - focusY) * bufferWidth > bufferHeight * bufferWidth) {
            dirty = true;
        }
        if (dirty) {
            renderAt(newX, newY);
            dirty = false;
            return;
        }
        focusX = newX;
        focusY = newY;
        // Moving right: the column just past the buffered span is drawn into the slot of the
        // leftmost column before viewX advances past that column.
        if (newX > viewX + viewPixelX) {
            while (focusX > viewX + viewPixelX) {
                drawVerticalStrip(endTileCol(), firstTileRow(), remainingRows(), pixelOffsetX(), pixelOffsetY());
                viewX += tileWidth;
            }
        } else if (newX < viewX) {
            // Moving left: viewX steps back first, so firstTileCol becomes the entering column and
            // pixelOffsetX gives its slot.
            do {
                viewX -= tileWidth;
                drawVerticalStrip(firstTileCol(), firstTileRow(), remainingRows(), pixelOffsetX(), pixelOffsetY());
            } while (focusX < viewX);
        }
        if (newY > viewY + viewPixelY) {
            while (focusY > viewY + viewPixelY) {
                drawHorizontalStrip(firstTileCol(), endTileRow(), remainingCols(), pixelOffsetX(), pixelOffsetY());
                viewY += tileHeight;
            }
            return;
        }
        if (newY < viewY) {
            do {
                viewY -= tileHeight;
                drawHorizontalStrip(firstTileCol(), firstTileRow(), remainingCols(), pixelOffsetX(), pixelOffsetY());
            } while (viewY > focusY);
        }
    }

    /**
     * Rows from row onward are placed from py down to the bottom of the buffer, and the rest wrap
     * to y 0. With viewY 400 on a 352-pixel buffer, py is 48 and count is 19, so rows 19 to 21 of
     * the strip land at y 0, 16 and 32.
     */
    private void drawVerticalStrip(int col, int row, int count, int px, int py) {
        for (int i = 0; i < count; i++) {
            int y = py + i * tileHeight;
            drawCell(bufferGraphics, 0, row + i, col, px, y);
            drawCell(bufferGraphics, 1, row + i, col, px, y);
        }
        for (int i = count; i < visibleRows; i++) {
            int y = (i - count) * tileHeight;
            drawCell(bufferGraphics, 0, row + i, col, px, y);
            drawCell(bufferGraphics, 1, row + i, col, px, y);
        }
    }

    /**
     * Horizontal counterpart of drawVerticalStrip: the first count columns run from px to the
     * right edge of the buffer, and the remainder wrap to x 0.
     */
    private void drawHorizontalStrip(int col, int row, int count, int px, int py) {
        for (int i = 0; i < count; i++) {
            int x = px + i * tileWidth;
            drawCell(bufferGraphics, 0, row, col + i, x, py);
            drawCell(bufferGraphics, 1, row, col + i, x, py);
        }
        for (int i = count; i < visibleCols; i++) {
            int x = (i - count) * tileWidth;
            drawCell(bufferGraphics, 0, row, col + i, x, py);
            drawCell(bufferGraphics, 1, row, col + i, x, py);
        }
    }

    private int firstTileCol() {
        return viewX / tileWidth;
    }

    private int firstTileRow() {
        return viewY / tileHeight;
    }

    /**
     * Buffer x of the first buffered column, which is also the slot a column entering on the right
     * replaces.
     */
    private int pixelOffsetX() {
        return viewX % bufferWidth;
    }

    private int pixelOffsetY() {
        return viewY % bufferHeight;
    }

    private int remainingCols() {
        return (bufferWidth - viewX % bufferWidth) / tileWidth;
    }

    private int remainingRows() {
        return (bufferHeight - viewY % bufferHeight) / tileHeight;
    }

    /**
     * First tile column beyond the buffered span.
     */
    private int endTileCol() {
        return (viewX + bufferWidth) / tileWidth;
    }

    private int endTileRow() {
        return (viewY + bufferHeight) / tileHeight;
    }

    /**
     * With focusX 500 on a 272-wide buffer, offX is 228 and w1 is 44: the first piece is 44 wide,
     * and the second copies 196 pixels from buffer x 0 to drawX + 44. When w1 is 240 or more, the
     * pieces on the right get a width of zero or less and drawClipped skips them.
     */
    public final void drawView(Graphics graphics, int drawX, int drawY) {
        int offX = focusX % bufferWidth;
        int offY = focusY % bufferHeight;
        int w1 = bufferWidth - offX;
        int h1 = bufferHeight - offY;
        drawClipped(graphics, buffer, offX, offY, w1, h1, 0, drawX, drawY);
        drawClipped(graphics, buffer, 0, offY, screenWidth - w1, h1, 0, drawX + w1, drawY);
        drawClipped(graphics, buffer, offX, 0, w1, screenHeight - h1, 0, drawX, drawY + h1);
        drawClipped(graphics, buffer, 0, 0, screenWidth - w1, screenHeight - h1, 0, drawX + w1, drawY + h1);
    }

    public final void clearBuffer() {
        DrawUtil.fillSolidRect(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Paints every visible cell from the tile that holds the new point into its wrapped buffer
     * position, (16 * c) % bufferWidth. It then aligns viewX and viewY down to a tile boundary,
     * which restores the slack invariant.
     */
    public final void renderAt(int newX, int newY) {
        int rowIdx = newY / tileHeight;
        int colIdx = newX / tileWidth;
        int rowEnd = rowIdx + visibleRows;
        int colEnd = colIdx + visibleCols;
        for (int r = rowIdx; r < rowEnd; r++) {
            int py = tileHeight * r % bufferHeight;
            for (int c = colIdx; c < colEnd; c++) {
                int px = tileWidth * c % bufferWidth;
                drawCell(bufferGraphics, 0, r, c, px, py);
                drawCell(bufferGraphics, 1, r, c, px, py);
            }
        }
        viewX = newX / tileWidth * tileWidth;
        viewY = newY / tileHeight * tileHeight;
        focusX = newX;
        focusY = newY;
    }

    /**
     * Pieces with no width or height are skipped, and sizes are capped at the screen size.
     */
    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        if (w > 0 && h > 0) {
            if (w > screenWidth) {
                w = screenWidth;
            }
            if (h > screenHeight) {
                h = screenHeight;
            }
            DrawUtil.drawImageClipped(graphics, image, srcX, srcY, w, h, transform, dstX, dstY);
            return;
        }
    }

    /**
     * Tile size must be set here because initBuffer and renderAt divide by it.
     */
    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TileMap();
        }
        return sharedInstance;
    }

    /**
     * Cells outside the map draw nothing, which leaves whatever the buffer slot held before. In
     * layer 0, tile 63 is a solid fill; in layer 1, it means an empty cell.
     */
    private void drawCell(Graphics graphics, int layer, int row, int col, int px, int py) {
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
            return;
        }
        byte raw;
        byte tile = (byte) ((raw = cellByte(col, row, layer)) & 0x3f);
        switch (layer) {
            case 0:
                if (tile == 63) {
                    DrawUtil.fillSolidRect(graphics, 0, px, py, tileWidth, tileHeight);
                    return;
                }
                // The tile is located by row and column in the sheet. With sheetColsA at 8, tile
                // 37 is read from x 5 * 16 = 80 and y 4 * 16 = 64.
                DrawUtil.drawImageClipped(graphics, sheetA, tile % sheetColsA * tileWidth, tile / sheetColsA * tileHeight, tileWidth, tileHeight, PngUtil.tileVariant(raw), px, py);
                return;
            case 1:
                if (tile != 63) {
                    DrawUtil.drawImageClipped(graphics, sheetB, tile % sheetColsB * tileWidth, tile / sheetColsB * tileHeight, tileWidth, tileHeight, PngUtil.tileVariant(raw), px, py);
                }
                return;
            default:
        }
    }

    public final void loadMap() {
        loadSheets();
        // The sheets are loaded first because their widths are needed below; the buffer is created
        // only once and reused by later maps.
        readMapFile(new StringBuffer().append("/m/").append(mapIndex).append(".hy").toString());
        sheetColsA = sheetA.getWidth() / 16;
        sheetColsB = sheetB.getWidth() / 16;
        if (buffer == null) {
            initBuffer(2, 2);
        }
    }

    public final void loadSheets() {
        sheetA = PngUtil.loadPng(new StringBuffer().append("/m/").append(sheetNameA).toString());
        sheetB = PngUtil.loadPng(new StringBuffer().append("/m/").append(sheetNameB).toString());
    }

    /**
     * For a map 50 cells wide, column 3 and row 2 are stored at indices (2 * 50 + 3) << 1 = 206
     * for layer 0 and 207 for layer 1; any position outside the map reads as 0.
     */
    private byte cellByte(int col, int row, int layer) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 0;
        }
        switch (layer) {
            case 0:
                return cellData[row * mapWidth + col << 1];
            case 1:
                return cellData[(row * mapWidth + col << 1) + 1];
            default:
                return 0;
        }
    }

    /**
     * Returns -2 for any position outside the map.
     */
    public final byte getFlag(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return -2;
        }
        return cellFlags[mapWidth * row + col];
    }

    /**
     * File layout: an unsigned width byte, an unsigned height byte (so at most 255 each), then
     * width * height * 2 cell bytes, then width * height flag bytes. Any exception is caught and
     * ignored, leaving whatever fields had already been assigned.
     */
    private final void readMapFile(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            mapWidth = stream.readByte() & 0xff;
            mapHeight = stream.readByte() & 0xff;
            tileWidth = 16;
            tileHeight = 16;
            mapPixelWidth = tileWidth * mapWidth;
            mapPixelHeight = tileHeight * mapHeight;
            cellData = new byte[mapWidth * mapHeight << 1];
            cellFlags = new byte[mapWidth * mapHeight];
            stream.readFully(cellData);
            stream.readFully(cellFlags);
            stream.close();
            return;
        } catch (Exception ex) {
        }
    }
}
