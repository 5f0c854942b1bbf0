/**
 * Plain record of row, column, range and size fields; every number starts at -1 and visible starts
 * false.
 */
final class ItemRecord {
    short          rowIndex          = -1;
    short          columnIndex          = -1;
    byte       state       = -1;
    short level          = -1;
    boolean visible         = false;
    short count        = -1;
    short startIndex      = -1;
    short endIndex        = -1;
    short sizeSlot        = -1;
	
}
