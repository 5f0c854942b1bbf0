public final class RowTable {

    byte rowKinds[];
    byte rowLevels[];
    short rowOffsets[];
    public short rowSpans[];
    public short rowSpanY[];
    public short rowPriorities[];

    short rowWidths[];
    short rowHeights[];
    short rowFlags[];

    public short rowX[];
    public short rowY[];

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

        short values[] = new short[ 6 ];

        values[ 0 ] = rowX[ rowNum ];
        values[ 1 ] = rowY[ rowNum ];
        values[ 2 ] = (short)( values[ 0 ] + rowSpans[ rowNum ] );
        values[ 3 ] = (short)( values[ 1 ] + rowSpanY[ rowNum ] );

        values[ 4 ] = 0;
        values[ 5 ] = rowPriorities[ rowNum ];

        return values;
  }

}
