/*
 * Singleton that reads two binary resource tables into static arrays shared with the rest of the
 * game. loadStrings fills keys, values and groupData from /d/pr.hy, and loadFrameGroups fills
 * frameGroups from /d/fp.hy. Both read big-endian shorts and modified UTF-8 through
 * DataInputStream, drop any IOException and request garbage collection afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader {

    private static ResourceLoader instance;

    public static String[] keys;
    public static String[] values;
    public static short[][] groupData;
    public static short[][][] frameGroups;

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final void loadStrings() {
        try {
            short count;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/pr.hy"));
            // The arrays are sized from the leading count before any entry is read, so a failed
            // read leaves later entries null. All key/value string pairs come first, then one
            // length-prefixed short list per entry, in the same order.
            keys = new String[count = in.readShort()];
            values = new String[count];
            groupData = new short[count][];
            for (int i = 0; i < count; i++) {
                keys[i] = in.readUTF();
                values[i] = in.readUTF();
            }
            for (int i = 0; i < count; i++) {
                short groupLength = in.readShort();
                groupData[i] = new short[groupLength];
                for (int j = 0; j < groupLength; j++) {
                    groupData[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException ioException) {
        }
        System.gc();
    }

    public final void loadFrameGroups() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/fp.hy"));
            short groupCount = in.readShort();
            frameGroups = new short[groupCount][][];
            for (int i = 0; i < groupCount; i++) {
                short frameCount = in.readShort();
                frameGroups[i] = new short[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    short subLength = in.readShort();
                    frameGroups[i][j] = new short[subLength];
                    for (int k = 0; k < subLength; k++) {
                        // Each element is read as one signed byte widened to short, so values
                        // range from -128 to 127.
                        frameGroups[i][j][k] = in.readByte();
                    }
                }
            }
            in.close();
        } catch (IOException ioException) {
        }
        System.gc();
    }
}
