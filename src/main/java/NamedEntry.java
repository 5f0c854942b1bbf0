/**
 * Record of a label and a name, both empty at first, with counts, a position and ids, most of them
 * starting at -1.
 */
final class NamedEntry {
    int byteCount;
    short    slotIndex;
    String    label = new String();
    String    name  = new String();
    int charCount;
    byte   status  = -1;
    short lineHeight = -1;
    short posX    = -1;
    short posY    = -1;
    short mapId = -1;
    short npcIndex = -1;

    public NamedEntry() {}
}
