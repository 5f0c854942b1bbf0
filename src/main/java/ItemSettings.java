/**
 * Public text fields that all start empty, three 26-entry count arrays, three index arrays left
 * null, and a lineWidth of 8.
 */
public final class ItemSettings {

    public String title = "";
    public String subtitle = "";
    public String description = "";
    public String[] labels = { "", "", "", "" };
    public String[] values = { "", "" };
    public String quitText = "";

    public int[] countsA = new int[26];
    public int[] countsB = new int[26];
    public int[] countsC = new int[26];
    public int[] indexA = null;
    public int[] indexB = null;
    public int[] indexC = null;

    int lineWidth  = 8; 

}
