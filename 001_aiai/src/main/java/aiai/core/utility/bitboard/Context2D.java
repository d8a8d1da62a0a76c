package aiai.core.utility.bitboard;

/**
 * The shape of a rectangular board for bitboards: cell (col, row) is bit col + row * cols of a
 * little-endian array of longs. Holds the masks that stop shifts wrapping across the board edges,
 * and makes boards of the smallest implementation that holds every cell.
 */
public final class Context2D {
    public final int cols;
    public final int rows;
    /** Number of cells, cols * rows. */
    private final int cells;
    /** Number of longs needed to hold every cell. */
    public final int arraySize;
    /** The bits of the last long that are board cells. */
    public final long topMask;
    /** Per long, the cells that are not in the west (first) column. */
    public final long[] westMask;
    /** Per long, the cells that are not in the east (last) column. */
    public final long[] eastMask;

    /**
     * @param dimensions {cols, rows}, as given by a topology's dimensions(); a single value is one
     * row.
     */
    public Context2D(int... dimensions) {
        this.cols = dimensions[0];
        this.rows = dimensions.length > 1 ? dimensions[1] : 1;
        this.cells = cols * rows;
        // Always at least one long, even for a board with no cells; e.g. 9 x 9 = 81 cells needs 2.
        this.arraySize = Math.max(1, (cells + 63) >>> 6);

        // The number of cells in the last long: 81 cells leave 81 - 64 = 17, so topMask is (1L <<
        // 17) - 1.
        final int lastBits = cells - ((arraySize - 1) << 6);
        // A full last long needs -1L, because Java takes a long shift count mod 64, so (1L << 64)
        // - 1 would be 0.
        this.topMask = lastBits >= 64 ? -1L : (1L << lastBits) - 1;

        this.westMask = new long[arraySize];
        this.eastMask = new long[arraySize];
        // The masks are built cell by cell, not row by row, because rows do not have to line up
        // with the 64-bit words.
        for (int cell = 0; cell < cells; cell++) {
            final int col = cell % cols;
            final long bit = 1L << (cell & 0x3f);
            if (col != 0)
                westMask[cell >>> 6] |= bit;
            if (col != cols - 1)
                eastMask[cell >>> 6] |= bit;
        }
    }

    /**
     * @return an empty board: 64 or 128 bit when the cells fit, else one of any size.
     */
    public IBitBoard2D createBitBoard2D() {
        // The class depends only on cells, so every board from one context is of the same class.
        if (cells <= 64)
            return new BitBoard2D64(this);
        if (cells <= 128)
            return new BitBoard2D128(this);
        return new BitBoard2DXL(this);
    }

    /**
     * @return a board with only the given cell set.
     */
    public IBitBoard2D createBitBoard2D(int cell) {
        final IBitBoard2D board = createBitBoard2D();
        board.set(cell);
        return board;
    }

    /**
     * Clears the west column, as needed before a shift towards it or after a shift away from the
     * east edge.
     */
    public void clearWest(long[] bits) {
        // Only words present in both arrays are masked; words past westMask are left as they are.
        for (int i = 0; i < bits.length && i < westMask.length; i++)
            bits[i] &= westMask[i];
    }

    /**
     * Clears the east column.
     */
    public void clearEast(long[] bits) {
        for (int i = 0; i < bits.length && i < eastMask.length; i++)
            bits[i] &= eastMask[i];
    }
}
