/**
 * Stores one record per entity as parallel arrays, so one index selects the same record in every
 * array. allocate(count) must run before any access. It replaces every array with a fresh one of
 * length count and fills most scalar slots with -1 as an empty marker. It leaves variable-length
 * rows null for a loader to fill. getIds then reads one index across thirteen of the animation
 * arrays and returns the values packed in a new array.
 */
public final class EntityTable
{
    // /Npc entry (ResourceLoader.loadNpcs): s index, name, b parentIds = growth type (profession id),
    // b kinds (0 = hero), b activeFlags (unused), i timers = battle unit id (npc used in battle),
    // b rank (0 normal, 1 boss), then 28 shorts (animation ids unless noted):
    //  1 slotTypes current map action; 2-5 layers, groupIds, healths, speeds = stand 2/8/4/6;
    //  6 bounds = battle stand / battle portrait; 7 colors = attack; 8 tiles = cast (own side, also charge);
    //  9 pageIds = spell (other side); 10 slots = block; 11 hitBoxes = move (also escape); 12 delays = victory;
    //  13 scores = item; 14-17 spriteIds, levels, lifetimes, mapIds = walk 2/8/4/6; 18 xs = menu card image;
    //  19 ys = menu portrait; 20-23 widths, heights, slotRanks, slotFlags = riding 2/8/4/6; 24 modes = defend;
    //  25 hurtAnim (also dodge, stun, poison, hit by own side); 26 orders = 3rd menu image; 27 idleAnim; 28 deadAnim;
    // then dataBlocks (AI rule indices) and counters x (paths, animData, frameData) = drops.
    short[] entityIds;
    /**
     * After allocate every name is the empty string, not null.
     */
    String[] names;
    short[] parentIds;
    byte[] kinds;
    byte[] activeFlags;
    int[] timers;
    byte[] rank;
    short[] hurtAnim;
    short[] counters;
    short[][] paths;
    int[][] frameData;
    int[][] animData;
    private short[] ownerIds;
    short[] slotTypes;
    short[] layers;
    short[] groupIds;
    short[] healths;
    short[] speeds;
    short[] rotations;
    short[] sizes;
    short[] colors;
    short[] tiles;
    short[] pageIds;
    short[] slots;
    short[] damages;
    short[] delays;
    short[] spawnIds;
    short[] hitBoxes;
    short[] scores;
    short[] spriteIds;
    short[] levels;
    short[] lifetimes;
    short[] mapIds;
    short[] xs;
    short[] ys;
    short[] widths;
    short[] heights;
    short[] slotRanks;
    short[] slotFlags;
    short[] modes;
    short[] bounds;
    short[] orders;
    short[] idleAnim;
    short[] deadAnim;
    byte[][] dataBlocks;
    /**
     * Every entry is false after allocate.
     */
    boolean[] visible;
    /**
     * equip, attrIds and attributes stay null until allocate runs, which gives equip seven slots
     * and attributes fifteen slots per entity.
     */
    short[][] equip = null;
    short[][] attrIds = null;
    int[][] attributes = null;
    int[][] eventCodes;
    int[][] flagSets;
    short[] alphas;
    short[] offsets;
    short[] prices;
    short[] costs;

    /**
     * A second call discards every earlier record, since each field gets a new array. A count of 0
     * yields empty arrays. A negative count throws NegativeArraySizeException at the first
     * allocation, before any field is replaced.
     */
    public final void allocate(int count)
    {
        this.entityIds = new short[count];
        this.names = new String[count];
        this.parentIds = new short[count];
        this.kinds = new byte[count];
        this.activeFlags = new byte[count];
        this.timers = new int[count];
        this.rank = new byte[count];
        this.hurtAnim = new short[count];
        this.counters = new short[count];
        // Rows of the jagged arrays (paths, frameData, animData, dataBlocks, attrIds, eventCodes,
        // flagSets) stay null. Only equip and attributes get fixed-size rows.
        this.paths = new short[count][];
        this.frameData = new int[count][];
        this.animData = new int[count][];
        this.ownerIds = new short[count];
        this.slotTypes = new short[count];
        this.layers = new short[count];
        this.groupIds = new short[count];
        this.healths = new short[count];
        this.speeds = new short[count];
        this.rotations = new short[count];
        this.sizes = new short[count];
        this.colors = new short[count];
        this.tiles = new short[count];
        this.pageIds = new short[count];
        this.slots = new short[count];
        this.damages = new short[count];
        this.delays = new short[count];
        this.spawnIds = new short[count];
        this.hitBoxes = new short[count];
        this.scores = new short[count];
        this.spriteIds = new short[count];
        this.levels = new short[count];
        this.lifetimes = new short[count];
        this.mapIds = new short[count];
        this.xs = new short[count];
        this.ys = new short[count];
        this.widths = new short[count];
        this.heights = new short[count];
        this.slotRanks = new short[count];
        this.slotFlags = new short[count];
        this.modes = new short[count];
        this.bounds = new short[count];
        this.orders = new short[count];
        this.idleAnim = new short[count];
        this.deadAnim = new short[count];
        this.dataBlocks = new byte[count][];
        this.visible = new boolean[count];
        this.equip = new short[count][7];
        this.attrIds = new short[count][];
        // attributes rows keep Java's default 0; the loop below sets equip slots to -1 but never
        // touches these.
        this.attributes = new int[count][15];
        this.eventCodes = new int[count][];
        this.flagSets = new int[count][];
        // alphas, offsets, prices and costs are not set by the loop below, so they start at 0
        // rather than -1.
        this.alphas = new short[count];
        this.offsets = new short[count];
        this.prices = new short[count];
        this.costs = new short[count];

        // entityIds.length equals count, so the loop visits every record.
        for (int i = 0; i < this.entityIds.length; ++i)
        {
            // All seven equip slots of each entity start at -1.
            for (int j = 0; j < this.equip[i].length; ++j)
            {
                this.equip[i][j] = -1;
            }

            this.entityIds[i] = -1;
            // Unlike the -1 defaults, names start empty, activeFlags start at 1, and kinds,
            // timers, rank and counters start at 0, so a fresh record has kind 0.
            this.names[i] = "";
            this.parentIds[i] = -1;
            this.kinds[i] = 0;
            this.activeFlags[i] = 1;
            this.timers[i] = 0;
            this.rank[i] = 0;
            this.hurtAnim[i] = -1;
            this.counters[i] = 0;
            this.ownerIds[i] = -1;
            this.slotTypes[i] = -1;
            this.layers[i] = -1;
            this.groupIds[i] = -1;
            this.healths[i] = -1;
            this.speeds[i] = -1;
            this.rotations[i] = -1;
            this.sizes[i] = -1;
            this.colors[i] = -1;
            this.tiles[i] = -1;
            this.pageIds[i] = -1;
            this.slots[i] = -1;
            this.damages[i] = -1;
            this.delays[i] = -1;
            this.spawnIds[i] = -1;
            this.hitBoxes[i] = -1;
            this.scores[i] = -1;
            this.spriteIds[i] = -1;
            this.levels[i] = -1;
            this.lifetimes[i] = -1;
            this.mapIds[i] = -1;
            this.xs[i] = -1;
            this.ys[i] = -1;
            this.widths[i] = -1;
            this.heights[i] = -1;
            this.slotRanks[i] = -1;
            this.slotFlags[i] = -1;
            this.modes[i] = -1;
            this.visible[i] = false;
            this.bounds[i] = -1;
            this.orders[i] = -1;
            this.idleAnim[i] = -1;
            this.deadAnim[i] = -1;
        }
        return;
    }

    /**
     * Result layout, following the animation mapping above: [0] current map action, [1]-[4] stand
     * 2/8/4/6, [5]-[8] walk 2/8/4/6, [9]-[12] riding 4/6/2/8. The array is created anew on each
     * call, so writing into it never changes the table. An index outside 0..count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final short[] getIds(int index)
    {
        short[] retArray = null;
        // The constants only name result positions; idx_xs and idx_ys receive slotRanks and
        // slotFlags, and idx_widths and idx_heights receive widths and heights.
        final int typeIdsIdx = 0, layersIdx = 1, groupIdsIdx = 2, healthsIdx = 3, speedsIdx = 4, spriteIdsIdx = 5, levelsIdx = 6, lifetimesIdx = 7, mapIdsIdx = 8, idx_xs = 9, idx_ys = 10, idx_widths = 11, idx_heights = 12;

        (retArray = new short[13])[typeIdsIdx] = this.slotTypes[index];
        retArray[layersIdx] = this.layers[index];
        retArray[groupIdsIdx] = this.groupIds[index];
        retArray[healthsIdx] = this.healths[index];
        retArray[speedsIdx] = this.speeds[index];
        retArray[spriteIdsIdx] = this.spriteIds[index];
        retArray[levelsIdx] = this.levels[index];
        retArray[lifetimesIdx] = this.lifetimes[index];
        retArray[mapIdsIdx] = this.mapIds[index];
        retArray[idx_xs] = this.slotRanks[index];	// riding 4/6 (with widths/heights: all 4 facings)
        retArray[idx_ys] = this.slotFlags[index];
        retArray[idx_widths] = this.widths[index];
        retArray[idx_heights] = this.heights[index];
        return retArray;
    }
}
