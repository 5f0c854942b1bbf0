final class NamedEntry {
    int byteCount;
    short    slotIndex;
    String    label = new String();
    String    text  = new String();
    int charCount;
    byte   kind  = -1;
    short lineHeight = -1;
    short posX    = -1;
    short posY    = -1;
    short width = -1;
    short height = -1;

    public NamedEntry() {}
}
