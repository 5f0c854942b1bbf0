/*
 * A plain holder of public parallel arrays for images, their load flags and data sizes, and
 * per-frame geometry, ids and offsets, with no logic.
 */
import javax.microedition.lcdui.Image;

public final class ImageData {

    public Image[] images;
    public int[] dataSizes;
    public boolean[] loaded;

    public short[] sortedIds;
    public short[] frameX;
    public short[] frameY;
    public short[] pixelW;
    public short[] pixelH;
    public short[] anchorY;
    public short[] anchorX;
    public short[] picIds;
    public int[] dataOffsets;
    public short[] extraData;
}
