/*
 * Rebuilds a PNG image from a compact resource named "<path>.p" by writing fixed header and
 * trailer bytes around the stored body, and also holds small numeric helpers: an inclusive random
 * range, a transform selector driven by two flag bits, and byte packing. loadPng reads a short
 * header, allocates the complete image array and reads the body into its middle. writeHeaders then
 * fills the first 41 bytes and the last 12, computing one CRC over the bytes built by buildIhdr.
 * If any step throws, "<path>.png" is loaded instead; the CRC table is filled once and then kept
 * in static state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

//pngUtil
public final class PngUtil {
    private static Random rng = new Random();
    private static int signatureHead = -1991225785;
    private static int signatureTail = 218765834;
    private static int ihdrType = 1229472850;
    public static DataInputStream reader = null;
    /**
     * Filled on the first call to crc32; crcTableReady records that it is ready.
     */
    private static long[] crcTable = new long[256];
    private static int crcTableReady = 0;

    /**
     * The shift clears the sign bit, so the remainder is never negative. With min 3 and max 5, the
     * result is 3 plus a value from 0 to 2, so both ends are included.
     */
    public static int randomInRange(int min, int max) {
        return min + (rng.nextInt() >>> 1) % (max - min + 1);
    }

    /**
     * Only bits 0x80 and 0x40 count: 0x80 adds 2 and 0x40 adds 1. A raw byte of 0xC5 gives 3, and
     * 0x45 gives 1.
     */
    public static int tileVariant(int flags) {
        if ((flags & 0x80) != 0) {
            if ((flags & 0x40) != 0) {
                return 3;
            }
            return 2;
        }
        if ((flags & 0x40) != 0) {
            return 1;
        }
        return 0;
    }

    private static short unsignedByte(byte value) {
        return (short) (value & 0xff);
    }

    public static int square(int value) {
        return value * value;
    }

    /**
     * Big-endian unsigned 16-bit value; for example, hi 0x01 and lo 0xFF give 511.
     */
    public static int combineBytes(byte hi, byte lo) {
        return unsignedByte(hi) << 8 | unsignedByte(lo);
    }

    /**
     * The ".p" resource begins with a 4-byte length, a 16-bit width, a 16-bit height and an
     * unsigned color count, followed by the body. For a stored length of 100 the array holds 148
     * bytes, and the 95 body bytes fill offsets 41 through 135.
     */
    public static Image loadPng(String path) {
        byte[] lengthBytes = new byte[4];
        try {
            reader = new DataInputStream(path.getClass().getResourceAsStream(new StringBuffer().append(path).append(".p").toString()));
            reader.readFully(lengthBytes);
            int total = readInt(lengthBytes, 0);
            short width = reader.readShort();
            short height = reader.readShort();
            int colorCount = reader.readByte() & 0xff;
            total = total + 48;
            byte[] data = new byte[total];
            reader.readFully(data, 41, total - 41 - 12);
            writeHeaders(data, total, width, height, colorCount);
            Image image;
            image = Image.createImage(data, 0, total);
            reader.close();
            reader = null;
            return image;
        } catch (Exception ex) {
            try {
                return Image.createImage(new StringBuffer().append(path).append(".png").toString());
            } catch (IOException ex1) {
                return null;
            }
        }
    }

    /**
     * Offsets 0 to 28 hold the signature fields and the header chunk (length 13, type, width,
     * height, the value 8 and a constant). Offset 29 holds that chunk's CRC. Offsets 33 to 40 hold
     * the next chunk's length, three bytes per color, and its type, so the body read in at 41
     * becomes that chunk's data. The final 12 bytes form a fixed trailing chunk.
     */
    private static void writeHeaders(byte[] data, int total, int width, int height, int colorCount) throws IOException {
        writeInt(data, 0, signatureHead);
        writeInt(data, 4, signatureTail);
        writeInt(data, 8, 13);
        writeInt(data, 12, ihdrType);
        writeInt(data, 16, width);
        writeInt(data, 20, height);
        data[24] = 8;
        writeInt(data, 25, 50331648);
        byte[] ihdr;
        // Covers the 17 bytes from buildIhdr, which are the same bytes as data offsets 12 through
        // 28.
        writeInt(data, 29, (int) crc32(ihdr = buildIhdr(width, height), ihdr.length));
        writeInt(data, 33, colorCount * 3);
        writeInt(data, 37, 1347179589);
        writeInt(data, total - 12, 0);
        writeInt(data, total - 8, 1229278788);
        writeInt(data, total - 4, -1371381630);
    }

    private static byte[] buildIhdr(int width, int height) {
        byte[] data = new byte[17];
        try {
            writeInt(data, 0, ihdrType);
            writeInt(data, 4, width);
            writeInt(data, 8, height);
            data[12] = 8;
            writeInt(data, 13, 50331648);
        } catch (IOException ex) {
        }
        return data;
    }

    /**
     * Big-endian read; the bytes 0x00 0x00 0x01 0x02 give 258.
     */
    private static int readInt(byte[] data, int offset) {
        return data[offset + 0] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
    }

    private static void writeInt(byte[] data, int offset, int value) throws IOException {
        data[offset] = (byte) (value >>> 24 & 0xff);
        data[offset + 1] = (byte) (value >>> 16 & 0xff);
        data[offset + 2] = (byte) (value >>> 8 & 0xff);
        data[offset + 3] = (byte) (value >>> 0 & 0xff);
    }

    /**
     * The usual reflected CRC-32 table method with polynomial 0xEDB88320. It starts from all ones
     * and inverts the result at the end, and the long values keep it unsigned until the caller
     * narrows it to int.
     */
    private static long crc32(byte[] data, int length) {
        if (crcTableReady == 0) {
            for (int n = 0; n < 256; n++) {
                long crc = n;
                for (int k = 0; k < 8; k++) {
                    if ((int) (crc & 1) != 0) {
                        crc = 0xEDB88320L ^ (crc >> 1);
                    } else {
                        crc = crc >> 1;
                    }
                }
                crcTable[n] = crc;
            }
            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < length; i++) {
            // data[i] sign-extends in the XOR, but masking with 0xFF keeps only the low byte as
            // the table index.
            int idx = (int) (crc ^ data[i]) & 0xFF;
            crc = crcTable[idx] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }
}
