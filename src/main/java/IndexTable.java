final class IndexTable  {
    short nextSlot=-1;
    short intSlot=-1;
    short[] forIndices;
    short[] doIndices;
    int[] ifOffsets;
    int[] charOffsets;
    short firstSlot=-1;
    short caseSlot=-1;
    short byteSlot=-1;
    short trySlot=-1;

    IndexTable() { }
}
