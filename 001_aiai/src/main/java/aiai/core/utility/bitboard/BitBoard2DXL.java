/*
 * Stores a rectangular grid of cells as a bit set spread over a long array, where cell col + row *
 * cols is bit (index & 63) of word index >>> 6. Context2D supplies the array size, the row width,
 * the mask for the unused high bits of the last word and the column masks; every operation that
 * needs geometry takes it as a parameter instead of storing it. Neighbour sets are built by
 * shifting read-only copies of the words up or down by the row width or by one, masking the
 * columns that wrap across a row edge, and OR-ing the copies together. Binary operations read the
 * other board's words directly through internalAsArray.
 */
package aiai.core.utility.bitboard;

import aiai.core.utility.BitTwiddling;

@SuppressWarnings("Duplicates")
public final class BitBoard2DXL implements IBitBoard2D {
    /**
     * The array length is fixed at construction. Operations that can push bits into the unused
     * high part of the last word (flip, shiftNorth and the neighbour builders) mask it with
     * context.topMask afterwards.
     */
    private final long[] internal;

    BitBoard2DXL(Context2D context) {
        // Any index whose word index >>> 6 reaches context.arraySize makes set, get and clear
        // throw ArrayIndexOutOfBoundsException.
        this.internal = new long[context.arraySize]; // zero bits by default
    }

    /**
     * deep copy constructor
     *
     * @param that
     */
    public BitBoard2DXL(BitBoard2DXL that) {
        // clone gives this board its own word array, so later set or clear calls on either board
        // leave the other unchanged.
        this.internal = that.internal.clone();
    }

    /**
     * BBStaticSubset copies the array it is given, so later mutation of this board does not
     * affect the returned board.
     */
    public IBitBoard2D immutableCopy() {
        return new BBStaticSubset(this.internal);
    }

    /**
     * Takes the array as is, without copying; callers pass arrays freshly built by the ro-shift
     * helpers.
     */
    private BitBoard2DXL(long[] bits) {
        this.internal = bits;
    }

    public final BitBoard2DXL deepCopy() {
        return new BitBoard2DXL(this);
    }

    public final void set(int index) {
        // Example: index 70 gives word 70 >>> 6 = 1 and bit 70 & 0x3f = 6.
        final int idx = index >>> 6;
        final int off = index & 0x3f;
        this.internal[idx] |= (1L << off);
    }

    public final void clear() {
        for (int idx = 0; idx < this.internal.length; idx++) {
            this.internal[idx] = 0;
        }
    }

    public final void clear(int index) {
        final int idx = index >>> 6;
        final int off = index & 0x3f;
        this.internal[idx] &= ~(1L << off);
    }

    public final boolean get(int index) {
        final int idx = index >>> 6;
        final int off = index & 0x3f;
        return (this.internal[idx] & (1L << off)) != 0 ? true : false;
    }

    public final boolean intersects(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        // Only the overlapping words are compared, so bits past the end of the shorter array never
        // count.
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            if ((this.internal[idx] & thatInternal[idx]) != 0) return true;
        }
        return false;
    }

    /**
     * note the return value is not boolean!
     *
     * @param that
     * @return number of bits set in both
     */
    public final int countIntersections(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        int count = 0;
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            count += Long.bitCount(this.internal[idx] & thatInternal[idx]);
        }
        return count;
    }

    /**
     * As in the other binary operations here, words of this board past the end of that's array are
     * left as they are, which for and() means they are not cleared.
     */
    public final void or(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            this.internal[idx] |= thatInternal[idx];
        }
    }

    public final void xor(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            this.internal[idx] ^= thatInternal[idx];
        }
    }

    public final void and(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            this.internal[idx] &= thatInternal[idx];
        }
    }

    public final void andNot(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            this.internal[idx] &= ~thatInternal[idx];
        }
    }

    /**
     * True when, within the overlapping words, every bit of that is also set here: the AND must
     * equal that's word. An empty that gives true.
     */
    public final boolean contains(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            if ((this.internal[idx] & thatInternal[idx]) != thatInternal[idx]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Inverting every word also sets the unused high bits of the last word; cleanup masks them off
     * so cardinality and nextSetBit only see real cells.
     */
    public final void flip(Context2D context) {
        for (int idx = 0; idx < internal.length; idx++) {
            internal[idx] = ~internal[idx];
        }
        cleanup(context);
    }

    /**
     * Moves every bit up by nbits across the whole array. Each word's top nbits bits (word >>>
     * remnant) carry into the low bits of the next word, and the carry out of the last word is
     * dropped. Java masks long shift counts to 0..63, so nbits must lie in 1..63; with 0 the carry
     * would be the whole word. Example: with nbits 8, remnant is 56, so the top 8 bits of word 0
     * become bits 0..7 of word 1.
     */
    private final void shiftUp(final int nbits) {
        final int remnant = 64 - nbits;
        long carry = 0L;
        for (int idx = 0; idx < internal.length; idx++) {
            final long temp = internal[idx] >>> remnant;
            internal[idx] = (internal[idx] << nbits) | carry;
            carry = temp;
        }
    }

    /**
     * Same shift as shiftUp but written into a new array, leaving this board unchanged, so several
     * shifted copies of one board can be combined.
     */
    private final long[] roShiftUp(final int nbits) {
        final long[] result = new long[internal.length];
        final int remnant = 64 - nbits;
        long carry = 0L;
        for (int idx = 0; idx < internal.length; idx++) {
            final long temp = internal[idx] >>> remnant;
            result[idx] = (internal[idx] << nbits) | carry;
            carry = temp;
        }
        return result;
    }

    /**
     * Mirror of shiftUp toward index 0. It walks from the last word down, carrying each word's low
     * nbits bits into the top of the word below, and bits shifted below index 0 are lost. The same
     * 1..63 range applies.
     */
    private final void shiftDown(final int nbits) {
        final int remnant = 64 - nbits;
        long carry = 0L;
        for (int idx = internal.length - 1; idx >= 0; idx--) {
            final long temp = internal[idx] << remnant;
            internal[idx] = (internal[idx] >>> nbits) | carry;
            carry = temp;
        }
    }

    private final long[] roShiftDown(final int nbits) {
        final long[] result = new long[internal.length];
        final int remnant = 64 - nbits;
        long carry = 0L;
        for (int idx = internal.length - 1; idx >= 0; idx--) {
            final long temp = internal[idx] << remnant;
            result[idx] = (internal[idx] >>> nbits) | carry;
            carry = temp;
        }
        return result;
    }

    /**
     * Shifting by cols moves each cell one row up or down in the same column. Shifting up by one
     * moves a row's last column into column 0 of the next row, so that copy goes through
     * clearWest. The down-by-one copy wraps column 0 into the previous row's last column and goes
     * through clearEast.
     */
    public final BitBoard2DXL allOrthAdjacent(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i];
            n[i] &= ~internal[i]; // exclude squares already in the board
        }
        // The upward copies can spill past the top row into the unused high bits of the final
        // word, which topMask removes.
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    /**
     * Same construction as allOrthAdjacent, except that the board's own cells are kept instead of
     * removed.
     */
    public final BitBoard2DXL allOrthAdjacentInclusive(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i];
            n[i] |= internal[i]; // include squares already in the board
        }
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    /**
     * cleanup removes bits pushed past the top row into the unused part of the last word; bits
     * carried out of the last word are already gone.
     */
    public final void shiftNorth(Context2D context) {
        shiftUp(context.cols);
        cleanup(context);
    }

    public final void shiftSouth(Context2D context) {
        // No cleanup is needed, because shifting down only brings zeros in at the top.
        shiftDown(context.cols);
    }

    public final void shiftWest(Context2D context) {
        // Column 0 is cleared on the board itself before the shift, so those cells vanish instead
        // of wrapping into the previous row's last column.
        context.clearWest(internal);
        shiftDown(1);
    }

    public final void shiftEast(Context2D context) {
        // The last column is cleared first, so those cells do not wrap into column 0 of the next
        // row.
        context.clearEast(internal);
        shiftUp(1);
    }

    /**
     * Adds 64 for each all-zero word until the first nonzero word, then adds that word's
     * trailing-zero count and stops. Example: word 0 = 0 and word 1 = 0b100 give 64 + 2 = 66. An
     * empty board gives 64 times the word count.
     */
    public final int trailingZeros() {
        int count = 0;
        for (long l : this.internal) {
            int ct = Long.numberOfTrailingZeros(l);
            count += ct;
            if (ct != 64) break;
        }
        return count;
    }

    @Override
    public int highestBitPos() {
        for (int i = internal.length - 1; i >= 0; i--) {
            if (internal[i] != 0) {
                // numberOfTrailingZeros(highestOneBit(w)) is the position of w's top set bit.
                // Example: word 1 holding only bit 3 gives 3 + 64 = 67.
                return Long.numberOfTrailingZeros(Long.highestOneBit(internal[i])) + i * 64;
            }
        }
        return -1;  // empty
    }

    public final int cardinality() {
        int count = 0;
        for (long l : this.internal) {
            count += Long.bitCount(l);
        }
        return count;
    }

    /**
     * remove any 1 bits in the last word except those within the clean width of the board
     *
     * @param context
     */
    private final void cleanup(Context2D context) {
        this.internal[this.internal.length - 1] &= context.topMask;
    }

    /**
     * Returns the smallest set index >= start, or -1. A negative start makes start >>> 6 huge, so
     * it returns -1.
     */
    public final int nextSetBit(int start) {
        int idx = start >>> 6;
        if (idx >= this.internal.length) {
            return -1;
        }
        // The shift uses start & 63, which clears the bits below start within its word. Example:
        // start 70 reads word 1 with bits 0..5 cleared. Later words are read whole.
        long word = this.internal[idx] & (0xffffffffffffffffL << start);
        while (true) {
            if (word != 0) {
                return (idx << 6) + Long.numberOfTrailingZeros(word);
            }
            if (++idx == internal.length) {
                return -1;
            }
            word = this.internal[idx];
        }
    }

    /**
     * XORs each word times its 1-based position, then folds the 64-bit value into 32 bits. Boards
     * with equal words get equal hashes, which matches equals.
     */
    public final int hashCode() {
        long h = 1234;
        for (int i = this.internal.length; --i >= 0; ) {
            h ^= this.internal[i] * (i + 1);
        }
        return (int) ((h >> 32) ^ h);
    }

    public final boolean equals(Object obj) {
        // Only another BitBoard2DXL can be equal, so a BBStaticSubset holding the same bits is
        // not. Boards with different array lengths never are.
        if (!(obj instanceof BitBoard2DXL)) return false;
        if (this == obj) return true;

        final BitBoard2DXL that = (BitBoard2DXL) obj;
        if (this.internal.length != that.internal.length) return false;

        for (int i = 0; i < this.internal.length; i++) {
            if (this.internal[i] != that.internal[i]) return false;
        }
        return true;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Lists set indices in ascending order, each followed by a comma, e.g. {3,70,}.
        for (int cell = nextSetBit(0); cell >= 0; cell = nextSetBit(cell + 1)) {
            sb.append(cell).append(',');
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the live backing array, not a copy, so writes to it change this board. The binary
     * operations use it to read the other board.
     */
    public final long[] internalAsArray() {
        return this.internal;
    }

    public final long internalFirst() {
        return this.internal[0];
    }


    public final void shiftNorthWest(Context2D context) {
        shiftNorth(context);
        shiftWest(context);
    }

    public final void shiftNorthEast(Context2D context) {
        shiftNorth(context);
        shiftEast(context);
    }

    public final void shiftSouthWest(Context2D context) {
        shiftSouth(context);
        shiftWest(context);
    }

    public final void shiftSouthEast(Context2D context) {
        shiftSouth(context);
        shiftEast(context);

    }

    /**
     * Adds the four diagonal copies. Up by cols+1 is row+1, col+1 and up by cols-1 is row+1,
     * col-1. Down by cols+1 is row-1, col-1 and down by cols-1 is row-1, col+1. Each wraps on the
     * side given to clearWest or clearEast. Because of roShiftUp's shift range, cols must be
     * between 2 and 62.
     */
    public final BitBoard2DXL allAdjacent(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);
        long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);
        long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);
        for (int i = 0; i < n.length; i++) {
            n[i] |= ne[i] | e[i] | se[i] | s[i] | sw[i] | w[i] | nw[i];
            n[i] &= ~internal[i];
        }
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    public final BitBoard2DXL allAdjacentInclusive(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);
        long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);
        long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);
        for (int i = 0; i < n.length; i++) {
            n[i] |= ne[i] | e[i] | se[i] | s[i] | sw[i] | w[i] | nw[i];
            n[i] |= internal[i];
        }
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    /**
     * Covers only the four diagonal neighbours plus the board itself; orthogonal neighbours are
     * not added.
     */
    public final BitBoard2DXL allDiagAdjacentInclusive(Context2D context) {
        long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);
        long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);
        long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);
        long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);
        for (int i = 0; i < ne.length; i++) {
            ne[i] |= se[i] | sw[i] | nw[i];
            ne[i] |= internal[i];
        }
        ne[ne.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(ne);
    }

    /**
     * Uses six neighbours: the four orthogonal ones plus row+1, col-1 and row-1, col+1. The
     * board's own cells are excluded.
     */
    public final BitBoard2DXL allHexAdjacentExclusive(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);
        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i] | se[i] | nw[i];
            n[i] &= ~internal[i];
        }
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    public final BitBoard2DXL allHexAdjacentInclusive(Context2D context) {
        long[] n = roShiftUp(context.cols);
        long[] e = roShiftUp(1);
        context.clearWest(e);
        long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);
        long[] s = roShiftDown(context.cols);
        long[] w = roShiftDown(1);
        context.clearEast(w);
        long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);
        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i] | se[i] | nw[i];
            n[i] |= internal[i];
        }
        n[n.length - 1] &= context.topMask;  // and cleanup
        return new BitBoard2DXL(n);
    }

    public String toString(Context2D context, String lpad) {
        final StringBuilder sb = new StringBuilder();
        // Prints from the top row (rows - 1) down to row 0. Row r is indented by r copies of lpad,
        // and each cell is written as two spaces then # or a dot.
        for (int row = context.rows - 1; row >= 0; row--) {
            for (int i = 0; i < row; i++) sb.append(lpad);
            for (int col = 0; col < context.cols; col++) {
                sb.append("  ").append(get(col + row * context.cols) ? "#" : ".");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * n is zero-based, so n = 0 gives the lowest set index. Whole words are skipped while the
     * remaining count is at least their bit count. Example: if word 0 has 2 set bits and n = 3,
     * count becomes 1 at word 1 and the result is 64 + BitTwiddling.nthSetBit(word 1, 1). A
     * negative n, or an n >= cardinality, returns -1.
     */
    public int nthSetBit(int n) {
        int thisCount;
        int count = n;
        int idx = 0;

        while (count >= 0 && idx < this.internal.length) {
            thisCount = Long.bitCount(this.internal[idx]);
            if (count < thisCount) return (idx << 6) + BitTwiddling.nthSetBit(this.internal[idx], count);
            count -= thisCount;
            idx += 1;
        }

        return -1;
    }

    public boolean isEmpty() {
        for (long l : this.internal) {
            if (l != 0L) return false;
        }
        return true;
    }

    /**
     * Counts set bits at indices strictly below index. Example: for index 70, word 0 is counted
     * whole and count becomes 6; the mask (1L << 6) - 1 then keeps indices 64..69. An index that
     * is a multiple of 64 gives a mask of 0. An index past the array returns the full cardinality.
     */
    public int bitsBelow(int index) {
        int count = index;
        int idx = 0;
        int sum = 0;
        while (count > 63 && idx < this.internal.length) {
            sum += Long.bitCount(this.internal[idx]);
            count -= 64;
            idx += 1;
        }
        if (idx < this.internal.length) {
            final long mask = (1L << (count & 0x3f)) - 1L;
            sum += Long.bitCount(this.internal[idx] & mask);
        }
        return sum;
    }
}
