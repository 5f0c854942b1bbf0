/**
 * Plain record of short slot numbers, each starting at -1, and four arrays left unallocated.
 */
final class IndexTable  {
    short nextSlot=-1;
    short slotType=-1;
    short[] slotIds;
    short[] attrIds;
    int[] eventCodes;
    int[] flagSets;
    short firstSlot=-1;
    short caseSlot=-1;
    short byteSlot=-1;
    short trySlot=-1;

    IndexTable() { }
}
