import javax.microedition.lcdui.Image;

public final class ImageData {

    public Image[] images;
    public int[] colors;
    public boolean[] imageVisible;

    public short[] glyphKinds;
    public short[] glyphX;
    public short[] glyphY;
    public short[] glyphWidths;
    public short[] glyphHeights;
    public short[] glyphFlags;
    public short[] glyphAdvance;
    public short[] charIndices;
    public int[] rowOffsets;
    public short[] widths;
}
