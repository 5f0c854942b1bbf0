/**
 * Holds per-row tables as parallel short arrays indexed by row number, plus one Row object per row
 * whose arrays are indexed by slot. allocateRows creates a Row with equally sized slot arrays.
 * getRowValues combines a row's B arrays into a six-entry result.
 */
public final class RowTable {

    byte frameCount[];
    byte loopCounts[];
    short slotCodes[];
    public short slotRankB[];
    public short slotRotationB[];
    public short slotStatusB[];

    short rowWidths[];
    short heights[];
    short frameDelays[];

    public short slotDamageB[];
    public short slotSpeedB[];

    // Per-row slot layout
    final class Row {
        byte kinds[];
        short widths[];
        short heights[];
        short xs[];
        short ys[];
        short spans[];
        short limits[];
        short levels[];
        boolean selected[];
    }

    public Row[ ] rows = null;

    // Allocates the slot arrays of one row
    public final void allocateRows(int rowIndex,int slots){

        // rows must already have room for rowIndex; any Row already there is replaced with zeroed
        // arrays of length slots.
        rows[rowIndex] = new Row();

        rows[rowIndex].kinds = new byte[ slots ];
        rows[rowIndex].widths = new short[ slots ];
        rows[rowIndex].heights = new short[ slots ];
        rows[rowIndex].xs = new short[ slots ];
        rows[rowIndex].ys = new short[ slots ];
        rows[rowIndex].spans = new short[ slots ];
        rows[rowIndex].limits = new short[ slots ];
        rows[rowIndex].levels = new short[ slots ];
        rows[rowIndex].selected = new boolean[ slots ];

    }
    
        // [0], [1]: start x/y, [2], [3]: start plus span, [4]: 0, [5]: priority
    public final short[] getRowValues( int rowNum ){

        // For example, damage 10, speed 20, rank 30, rotation 40 and status 2 give {10, 20, 40,
        // 60, 0, 2}; the sums are cast to short and wrap past 32767.
        short values[] = new short[ 6 ];

        values[ 0 ] = slotDamageB[ rowNum ];
        values[ 1 ] = slotSpeedB[ rowNum ];
        values[ 2 ] = (short)( values[ 0 ] + slotRankB[ rowNum ] );
        values[ 3 ] = (short)( values[ 1 ] + slotRotationB[ rowNum ] );

        values[ 4 ] = 0;
        values[ 5 ] = slotStatusB[ rowNum ];

        return values;
  }

}
