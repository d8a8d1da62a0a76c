/*
 * Stores a set of up to 64 grid cells in one long, where bit i is cell col + row * cols. It offers
 * the same set algebra, directional shifts, adjacency sets and bit queries as the two-word board,
 * using single-word arithmetic. A row step shifts by cols and a column step by 1. Context2D's
 * westMask[0] and eastMask[0] guard against wrap across row ends, and topMask clears bits above
 * the board. Binary operations read the other board through internalFirst(), so only its cells
 * 0–63 take part.
 */
package aiai.core.utility.bitboard;

import aiai.core.utility.BitTwiddling;

/**
 * A generic BitBoard that stores 64 bits in a "long" primitive value
 */
public final class BitBoard2D64 implements IBitBoard2D {
    /**
     * Bit i is cell i; the field's default 0 means a new board is empty.
     */
    private long internal;

    BitBoard2D64(Context2D context) {
    }

    //Generally, only used for cloning purposes, or deep copies
    public BitBoard2D64(BitBoard2D64 that) {
        // A long is copied by value, so the copy is fully independent of the source.
        this.internal = that.internal;
    }

    private BitBoard2D64(long bits) {
        internal = bits;
    }

    @Override
    public final BitBoard2D64 deepCopy() {
        return new BitBoard2D64(this);
    }

    @Override
    public IBitBoard2D immutableCopy() {
        // internalAsArray() builds a new one-element array, so BBStaticSubset receives an array
        // this board never writes to.
        return new BBStaticSubset(internalAsArray());
    }

    /**
     * Sets the bit at the given index to true
     */
    @Override
    public final void set(int index) {
        // index must be 0–63: Java masks long shift counts to six bits, so 64 would address bit 0.
        internal |= (1L << index);
    }

    /**
     * Sets all bits back to 0 in this BitBoard
     */
    @Override
    public final void clear() {
        internal = 0L;
    }

    /**
     * Sets the bit at the given index to false
     */
    @Override
    public final void clear(int index) {
        internal &= ~(1L << index);
    }

    /**
     * Returns true or false depending if the bit in the given position is set to true or false
     */
    @Override
    public final boolean get(int index) {
        if ((internal & (1L << index)) != 0L)
            return true;
        else
            return false;
    }

    @Override
    public final boolean intersects(IBitBoard2D that) {
        // Reads only the other board's first word, so for a two-word board its cells 64 and up are
        // ignored.
        if ((this.internal & that.internalFirst()) != 0L)
            return true;
        else
            return false;
    }

    @Override
    public final int countIntersections(IBitBoard2D that) {
        return Long.bitCount(this.internal & that.internalFirst());
    }

    @Override
    public final void or(IBitBoard2D that) {
        this.internal |= that.internalFirst();
    }

    @Override
    public final void xor(IBitBoard2D that) {
        this.internal ^= that.internalFirst();
    }

    @Override
    public final void and(IBitBoard2D that) {
        this.internal &= that.internalFirst();
    }

    @Override
    public final void andNot(IBitBoard2D that) {
        // Set difference: clears every bit that is set in the other board's first word.
        this.internal &= ~that.internalFirst();
    }

    @Override
    public final boolean contains(IBitBoard2D that) {
        // Subset test on the first word: true when ANDing leaves that's word unchanged. An empty
        // that always passes.
        if ((this.internal & that.internalFirst()) == that.internalFirst())
            return true;
        else
            return false;
    }

    @Override
    public final void flip(Context2D context) {
        // Complements all 64 bits, then keeps only the bits topMask allows, so cells past the
        // board end stay clear.
        internal = (~internal) & context.topMask;
    }

    /**
     * Plain shifts with no edge masking; the callers apply the masks.
     */
    private final void shiftUp(int nbits) {
        internal <<= nbits;
    }

    private final void shiftDown(int nbits) {
        internal >>>= nbits;
    }

    @Override
    public final BitBoard2D64 allOrthAdjacent(Context2D context) {
        // East (+1) is masked after the shift to drop bits that wrapped from the last column into
        // column 0 of the next row; west (-1) is treated the same way with eastMask. South needs
        // no mask because bottom-row bits fall off bit 0.
        long e = (internal << 1) & context.westMask[0];

        long s = internal >>> context.cols;

        long w = (internal >>> 1) & context.eastMask[0];

        // North (+cols) is folded in here, then the original cells are removed and topMask clears
        // bits above the board. Example with cols = 8 and cell 9: N 17, E 10, W 8, S 1, giving
        // {1,8,10,17}.
        long n = (internal << context.cols) | e | w | s;
        n &= ~internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public final BitBoard2D64 allOrthAdjacentInclusive(Context2D context) {
        long e = (internal << 1) & context.westMask[0];
        long s = internal >>> context.cols;
        long w = (internal >>> 1) & context.eastMask[0];

        // Builds the same union as allOrthAdjacent but keeps the original cells.
        long n = (internal << context.cols) | e | w | s;
        n |= internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public final void shiftNorth(Context2D context) {
        shiftUp(context.cols);
        // topMask clears bits moved past the top row; bits shifted past bit 63 are lost.
        internal &= context.topMask;
    }

    @Override
    public final void shiftSouth(Context2D context) {
        shiftDown(context.cols);
    }

    @Override
    public final void shiftWest(Context2D context) {
        // Masks before moving, so cells in the excluded column vanish instead of wrapping onto the
        // end of the row below.
        internal &= context.westMask[0];
        shiftDown(1);
    }

    @Override
    public final void shiftEast(Context2D context) {
        internal &= context.eastMask[0];
        shiftUp(1);
    }

    @Override
    public final int trailingZeros() {
        // An empty board gives 64.
        return Long.numberOfTrailingZeros(internal);
    }

    @Override
    public final int cardinality() {
        return Long.bitCount(internal);
    }

    /**
     * Finds the next bit of this bitboard that is set to 1
     *
     * @param start A starting position to search from
     * @return The index of the next set bit, or -1 if there is none
     */
    @Override
    public final int nextSetBit(int start) {
        // A start of 64 or more uses word 0, whose numberOfTrailingZeros of 64 maps to -1.
        // Otherwise the bits below start are masked off first. Example with cells {3,10} and start
        // 4: the result is 10.
        long word = (start >= 64) ? 0L : internal & (0xffffffffffffffffL << start);
        int count = Long.numberOfTrailingZeros(word);
        return (count >= 64) ? -1 : count;
    }

    @Override
    public final int hashCode() {
        // The seed 1234 is XORed with the word and folded to an int. For the same low word this
        // matches BitBoard2D128's hash when that board's word 1 is zero, though the two are never
        // equal.
        long h = 1234L ^ internal;
        return (int) ((h >> 32) ^ h);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only a BitBoard2D64 can be equal, even if a two-word board holds the same cells.
        if (!(obj instanceof BitBoard2D64))
            return false;
        if (this == obj)
            return true;
        if (this.internal == ((BitBoard2D64) obj).internal)
            return true;
        else
            return false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Lists the set indices in ascending order with a trailing comma, e.g. {1,8,}.
        for (int cell = nextSetBit(0); cell >= 0; cell = nextSetBit(cell + 1)) {
            sb.append(cell).append(',');
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the internal value wrapped in a new one-element array.
     */
    @Override
    public final long[] internalAsArray() {
        // Builds a fresh array on each call, so callers may change it without affecting this
        // board. The two-word board instead hands out its live array.
        return new long[]{internal};
    }

    /**
     * Returns the first number in the internal primitive array
     */
    @Override
    public final long internalFirst() {
        return internal;
    }

    @Override
    public final void shiftNorthWest(Context2D context) {
        // A diagonal step is a vertical shift followed by a horizontal one, each with its own edge
        // mask.
        shiftNorth(context);
        shiftWest(context);
    }

    @Override
    public final void shiftNorthEast(Context2D context) {
        shiftNorth(context);
        shiftEast(context);
    }

    @Override
    public final void shiftSouthWest(Context2D context) {
        shiftSouth(context);
        shiftWest(context);
    }

    @Override
    public final void shiftSouthEast(Context2D context) {
        shiftSouth(context);
        shiftEast(context);
    }


    @Override
    public final BitBoard2D64 allAdjacent(Context2D context) {

        long n = internal << context.cols;

        long e = (internal << 1) & context.westMask[0];
        // The diagonals are shifts of cols ± 1. NE (+cols+1) and SE (-(cols-1)) land one column
        // east and take westMask; NW and SW land one column west and take eastMask.
        long ne = (internal << (context.cols + 1)) & context.westMask[0];

        long nw = (internal << (context.cols - 1)) & context.eastMask[0];

        long s = internal >>> context.cols;

        long w = (internal >>> 1) & context.eastMask[0];
        long sw = (internal >>> (context.cols + 1)) & context.eastMask[0];


        long se = (internal >>> (context.cols - 1)) & context.westMask[0];

        // Takes the union of the eight neighbour sets minus the original cells. Example with cols
        // = 8 and cell 9: {0,1,2,8,10,16,17,18}.
        n |= ne | e | se | s | sw | w | nw;
        n &= ~internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public final BitBoard2D64 allAdjacentInclusive(Context2D context) {

        long n = internal << context.cols;

        long e = (internal << 1) & context.westMask[0];
        long ne = (internal << (context.cols + 1)) & context.westMask[0];
        long nw = (internal << (context.cols - 1)) & context.eastMask[0];
        long s = internal >>> context.cols;
        long w = (internal >>> 1) & context.eastMask[0];
        long sw = (internal >>> (context.cols + 1)) & context.eastMask[0];

        long se = (internal >>> (context.cols - 1)) & context.westMask[0];
        // Keeps the original cells, giving the set grown by one step in all eight directions.
        n |= ne | e | se | s | sw | w | nw;
        n |= internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public final BitBoard2D64 allDiagAdjacentInclusive(Context2D context) {
        long ne = (internal << (context.cols + 1)) & context.westMask[0];
        long nw = (internal << (context.cols - 1)) & context.eastMask[0];
        long sw = (internal >>> (context.cols + 1)) & context.eastMask[0];
        long se = (internal >>> (context.cols - 1)) & context.westMask[0];
        // Combines the diagonals with the original cells only. Example with cols = 8 and cell 9:
        // {0,2,9,16,18}.
        ne |= se | sw | nw;
        ne |= internal;
        ne &= context.topMask;
        return new BitBoard2D64(ne);
    }

    @Override
    public final BitBoard2D64 allHexAdjacentExclusive(Context2D context) {
        // Hex neighbourhood: the four orthogonal steps plus only the NW and SE diagonals. Example
        // with cols = 8 and cell 9: N 17, E 10, NW 16, S 1, W 8, SE 2, giving {1,2,8,10,16,17}.
        long n = internal << context.cols; //N

        long e = (internal << 1) & context.westMask[0]; //E

        long nw = (internal << (context.cols - 1)) & context.eastMask[0]; //NW

        long s = internal >>> context.cols; //S

        long w = (internal >>> 1) & context.eastMask[0]; //W

        long se = (internal >>> (context.cols - 1)) & context.westMask[0]; //SE

        n |= e | s | w | se | nw;
        n &= ~internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public final BitBoard2D64 allHexAdjacentInclusive(Context2D context) {
        long n = internal << context.cols; //N

        long e = (internal << 1) & context.westMask[0]; //E

        long nw = (internal << (context.cols - 1)) & context.eastMask[0]; //NW

        long s = internal >>> context.cols; //S

        long w = (internal >>> 1) & context.eastMask[0]; //W

        long se = (internal >>> (context.cols - 1)) & context.westMask[0]; //SE

        // Uses the same six shifts as the exclusive version, with the original cells kept.
        n |= e | s | w | se | nw;
        n |= internal;
        n &= context.topMask;
        return new BitBoard2D64(n);
    }

    @Override
    public String toString(Context2D context, String lpad) {
        StringBuilder sb = new StringBuilder();

        // Prints the top row first. Row r is indented by lpad repeated r times, and each cell is
        // two spaces then # or ".".
        for (int row = context.rows - 1; row >= 0; row--) {
            for (int i = 0; i < row; i++)
                sb.append(lpad);
            for (int col = 0; col < context.cols; col++) {
                sb.append("  ").append((get(col + (row * context.cols)) ? "#" : "."));
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public int nthSetBit(int n) {
        // The rank lookup on the single word is delegated to BitTwiddling.
        return BitTwiddling.nthSetBit(internal, n);
    }

    @Override
    public boolean isEmpty() {
        if (internal == 0)
            return true;
        else
            return false;
    }

    @Override
    public int bitsBelow(int index) {
        // Counts set bits strictly below index. Example index 10 with cells {3,9,10}: the mask
        // keeps bits 0–9, so the result is 2.
        long mask = ((1L << index) - 1);
        return Long.bitCount(internal & mask);
    }

    @Override
    public int highestBitPos() {
        // highestOneBit isolates the top set bit and numberOfTrailingZeros gives its index. An
        // empty board yields 64.
        return Long.numberOfTrailingZeros(Long.highestOneBit(internal));
    }
}
