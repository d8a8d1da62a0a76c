/*
 * Stores a set of up to 128 grid cells in two longs: word 0 holds indices 0–63 and word 1 holds
 * 64–127, and cell index is col + row * cols, as toString(Context2D, String) reads it. The
 * set-algebra methods combine word pairs with the other board's internalAsArray(). The geometric
 * methods shift the 128-bit value by cols for a row step and by 1 for a column step, carrying bits
 * between words through the private shiftUp/shiftDown helpers. Context2D supplies cols, rows and
 * the edge masks. westMask and eastMask are applied around every ±1 column step so bits do not
 * wrap across a row end, and topMask clears bits above the board in word 1.
 */
package aiai.core.utility.bitboard;

import aiai.core.utility.BitTwiddling;

/**
 * A generic BitBoard that stores 128 bits separated as 2 "long" primitive integers.
 */
public final class BitBoard2D128 implements IBitBoard2D {
    /**
     * Two words in little-endian order, internal[0] being bits 0–63. internalAsArray() exposes
     * this array live, so other boards read it directly.
     */
    private final long[] internal;

    /**
     * Starts with every cell clear. The context is not stored, so callers pass it again to each
     * geometric method.
     */
    BitBoard2D128(Context2D context) {
        this.internal = new long[2];
    }

    //Generally, only used for cloning purposes, or deep copies
    public BitBoard2D128(BitBoard2D128 that) {
        // Clones the array so the copy and the source never share words, and a later set() on one
        // does not show in the other.
        this.internal = that.internal.clone();
    }

    /**
     * Adopts the given array without copying it. The adjacency methods only pass arrays they have
     * just built.
     */
    private BitBoard2D128(long[] bits) {
        internal = bits;
    }

    @Override
    public final BitBoard2D128 deepCopy() {
        return new BitBoard2D128(this);
    }

    @Override
    public IBitBoard2D immutableCopy() {
        // Passes the internal array itself, not a clone, to BBStaticSubset.
        return new BBStaticSubset(internal);
    }

    /**
     * Sets the bit at the given index to true
     */
    @Override
    public final void set(int index) {
        // Example: index 70 gives word 70 >>> 6 = 1 and offset 70 & 63 = 6, so bit 6 of
        // internal[1] is set. Any index outside 0–127, negative ones included because >>> makes
        // them huge, throws ArrayIndexOutOfBoundsException.
        int idx = index >>> 6; //Fast way of x/64
        int off = index & 63; //Fast way of x % 64, since 64 = 2^6
        internal[idx] |= (1L << off);
    }

    /**
     * Sets all bits back to 0 in this BitBoard
     */
    @Override
    public final void clear() {
        internal[0] = 0L;
        internal[1] = 0L;
    }

    /**
     * Sets the bit at the given index to false
     */
    @Override
    public final void clear(int index) {
        // Uses the same word/offset split as set(). The complemented single-bit mask clears only
        // that bit and leaves the other 127 untouched.
        int idx = index >>> 6; //Fast way of x/64
        int off = index & 63; //Fast way of x % 64, since 64 = 2^6
        internal[idx] &= ~(1L << off);
    }

    /**
     * Returns true or false depending if the bit in the given position is set to true or false
     */
    @Override
    public final boolean get(int index) {
        // Uses the same split as set(), so index 63 reads bit 63 of internal[0] and index 64 reads
        // bit 0 of internal[1].
        int idx = index >>> 6; //Fast way of x/64
        int off = index & 63; //Fast way of x % 64, since 64 = 2^6
        if ((internal[idx] & (1L << off)) != 0L)
            return true;
        else
            return false;
    }

    @Override
    public final boolean intersects(IBitBoard2D that) {
        // Both indices of the other board's array are read, so it must expose at least two words.
        long[] thatInternal = that.internalAsArray();
        if (((this.internal[0] & thatInternal[0]) != 0L) || ((this.internal[1] & thatInternal[1]) != 0L))
            return true;
        else
            return false;
    }

    @Override
    public final int countIntersections(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        // Counts the cells present in both boards by popcounting the AND of each word pair and
        // summing the two counts.
        return Long.bitCount(this.internal[0] & thatInternal[0]) + Long.bitCount(this.internal[1] & thatInternal[1]);
    }

    @Override
    public final void or(IBitBoard2D that) {
        // In-place union done word by word; the other board is not modified.
        long[] thatInternal = that.internalAsArray();
        this.internal[0] |= thatInternal[0];
        this.internal[1] |= thatInternal[1];
    }

    @Override
    public final void xor(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        this.internal[0] ^= thatInternal[0];
        this.internal[1] ^= thatInternal[1];
    }

    @Override
    public final void and(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        this.internal[0] &= thatInternal[0];
        this.internal[1] &= thatInternal[1];
    }

    @Override
    public final void andNot(IBitBoard2D that) {
        // Set difference: clears from this board every cell that is set in the other.
        long[] thatInternal = that.internalAsArray();
        this.internal[0] &= ~thatInternal[0];
        this.internal[1] &= ~thatInternal[1];
    }

    @Override
    public final boolean contains(IBitBoard2D that) {
        long[] thatInternal = that.internalAsArray();
        // Subset test: true when every set bit of that is also set here, so ANDing leaves that's
        // words unchanged. An empty that is contained in any board.
        if (((this.internal[0] & thatInternal[0]) == thatInternal[0]) && ((this.internal[1] & thatInternal[1]) == thatInternal[1]))
            return true;
        else
            return false;
    }

    @Override
    public final void flip(Context2D context) {
        // Complementing also sets bits past the last cell. Only word 1 is then cut back with
        // topMask, so this assumes the board's top edge falls in word 1, that is, more than 64
        // cells.
        internal[0] = ~internal[0];
        internal[1] = ~internal[1];
        internal[1] &= context.topMask;
    }

    //Shifts a bitboard value up nbits, as if it was a 128 bit little endian integer, primarily for use with shiftNorth
    private final void shiftUp(int nbits) {
        // remnant is how far a word-0 bit must move to land in word 1: bits 64-nbits..63 of word 0
        // carry into the bottom nbits of word 1. Example with nbits = 10: bit 59 of word 0 ends at
        // bit 5 of word 1, index 69. Word 1 is written first because it needs the old word 0.
        int remnant = 64 - nbits;
        internal[1] = (internal[1] << nbits) | (internal[0] >>> remnant);
        internal[0] = (internal[0] << nbits);
    }

    //Shifts a bitboard value up nbits and it returns the value, as if it was a 128 bit little endian integer, primarily for use with shiftNorth
    private final long[] roShiftUp(int nbits) {
        // Same carry as shiftUp, but the result goes into a new array and this board is left
        // unchanged. That lets several directional shifts be taken from one state.
        long[] result = new long[2];
        int remnant = 64 - nbits;
        result[1] = (internal[1] << nbits) | (internal[0] >>> remnant);
        result[0] = (internal[0] << nbits);
        return result;
    }

    //Shifts a bitboard value down nbits and it returns the value, as if it was a 128 bit little endian integer, primarily for use with shiftSouth
    private final long[] roShiftDown(int nbits) {
        long[] result = new long[2];
        // Mirror of roShiftUp: the low nbits of word 1 move into the top of word 0 through the <<
        // remnant term, and bits shifted below index 0 are dropped.
        int remnant = 64 - nbits;
        result[0] = (internal[0] >>> nbits) | (internal[1] << remnant);
        result[1] = (internal[1] >>> nbits);
        return result;
    }

    //Shifts a bitboard value down nbits in place, as if it was a 128 bit little endian integer, primarily for use with shiftSouth
    private final void shiftDown(int nbits) {
        // Word 0 is rewritten first because it needs the old word 1. The vacated top nbits of word
        // 1 fill with zeros because >>> is unsigned.
        int remnant = 64 - nbits;
        internal[0] = (internal[0] >>> nbits) | (internal[1] << remnant);
        internal[1] = (internal[1] >>> nbits);
    }

    @Override
    public final BitBoard2D128 allOrthAdjacent(Context2D context) {
        // Each direction is one shifted copy. North moves every cell up one row (+cols) and south
        // moves it down one row (-cols). Bits shifted past the bottom fall off, and bits pushed
        // above the top are cleared by topMask at the end.
        long[] n = roShiftUp(context.cols);

        // East is +1. The mask is applied after the shift to drop bits that left the last column
        // and wrapped into column 0 of the next row.
        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        long[] s = roShiftDown(context.cols);

        // West is -1. eastMask drops bits that left column 0 and wrapped into the last column of
        // the row below.
        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        // Takes the union of the four neighbour sets, then removes cells already in the set, so
        // the result holds only orthogonal neighbours outside it. Example with cols = 10 and only
        // cell 59 set (row 5, col 9): N = 69 (carried into word 1), S = 49, W = 58, and E = 60
        // lands in column 0 and is masked out, giving {49,58,69}.
        n[0] |= (e[0] | s[0] | w[0]);
        n[0] &= ~internal[0];
        n[1] |= e[1] | s[1] | w[1];
        n[1] &= ~internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public final BitBoard2D128 allOrthAdjacentInclusive(Context2D context) {
        // Uses the same four shifts as allOrthAdjacent, but ORs the original cells back in instead
        // of removing them, giving the set grown by one orthogonal step.
        long[] n = roShiftUp(context.cols);

        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        long[] s = roShiftDown(context.cols);

        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        n[0] |= (e[0] | s[0] | w[0]);
        n[0] |= internal[0];
        n[1] |= e[1] | s[1] | w[1];
        n[1] |= internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public final void shiftNorth(Context2D context) {
        // Moves word 0 into word 1 by cols, then topMask clears bits pushed above the last row.
        // Bits shifted past index 127 are lost.
        shiftUp(context.cols);
        internal[1] &= context.topMask;
    }

    @Override
    public final void shiftSouth(Context2D context) {
        // Needs no mask: bits in the bottom row shift below index 0 and are discarded.
        shiftDown(context.cols);
    }

    @Override
    public final void shiftWest(Context2D context) {
        // Unlike the adjacency methods, the mask is applied before the shift. Cells in the
        // excluded column are cleared first, so nothing leaves column 0 and reappears at the end
        // of the row below.
        internal[0] &= context.westMask[0];
        internal[1] &= context.westMask[1];
        shiftDown(1);
    }

    @Override
    public final void shiftEast(Context2D context) {
        // Clears the cells excluded by eastMask before moving +1, so cells in the last column
        // vanish instead of wrapping into column 0 of the next row.
        internal[0] &= context.eastMask[0];
        internal[1] &= context.eastMask[1];
        shiftUp(1);
    }

    @Override
    public final int trailingZeros() {
        // Returns the lowest set index: word 0 is searched first, then word 1 offset by 64. An
        // empty board gives 64 + 64 = 128.
        if (internal[0] != 0L) {
            return Long.numberOfTrailingZeros(internal[0]);
        } else {
            return Long.numberOfTrailingZeros(internal[1]) + 64;
        }
    }

    @Override
    public int highestBitPos() {
        // Word 1 is checked first because it holds the higher indices. highestOneBit isolates the
        // top bit and numberOfTrailingZeros gives its position, so word 1 = 0b100 returns 2 + 64 =
        // 66. On an empty board both words are 0 and the result is 64.
        if (internal[1] != 0L) {
            return Long.numberOfTrailingZeros(Long.highestOneBit(internal[1])) + 64;
        } else {
            return Long.numberOfTrailingZeros(Long.highestOneBit(internal[0]));
        }
    }

    @Override
    public final int cardinality() {
        return Long.bitCount(internal[0]) + Long.bitCount(internal[1]);
    }

    /**
     * Finds the next bit of this bitboard that is set to 1
     *
     * @param start A starting position to search from
     * @return The index of the next set bit, or -1 if there is none
     */
    @Override
    public final int nextSetBit(int start) {
        // idx picks the word that holds start. A start of 128 or more, or a negative start made
        // huge by >>>, matches neither branch and returns -1.
        int idx = start >>> 6; //Fast way to calculate (x/64)

        //Mask off the bits below the starting point in the word that contains it
        if (idx == 0) {
            // The all-ones mask shifted left by start clears the bits below start in word 0. If
            // none remain, the search falls through to word 1 with no mask, because every index
            // there is above start.
            long word = internal[0] & (0xffffffffffffffffL << start);

            if (word != 0) {
                return Long.numberOfTrailingZeros(word);
            } else {
                if (internal[1] != 0L) {
                    return 64 + Long.numberOfTrailingZeros(internal[1]);
                }
            }
        } else if (idx == 1) {
            // Java uses only the low six bits of a long shift count, so << start here acts as <<
            // (start - 64). Example start = 70: bits 0–5 of word 1 are cleared and the search
            // begins at index 70.
            long word = internal[1] & (0xffffffffffffffffL << start);

            if (word != 0) {
                return 64 + Long.numberOfTrailingZeros(word);
            }
        }

        return -1;
    }

    @Override
    public final int hashCode() {
        // Each word is multiplied by its 1-based position and XORed into a seed of 1234, then the
        // high and low halves are folded into an int. Boards with equal words get equal hashes,
        // consistent with equals().
        long h = 1234L;
        for (int i = internal.length; --i >= 0; ) {
            h ^= internal[i] * (i + 1);
        }
        return (int) ((h >> 32) ^ h);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another BitBoard2D128 can be equal; the class is final, so a different board type
        // with the same cells is never equal. A null argument fails instanceof and returns false.
        if (!(obj instanceof BitBoard2D128))
            return false;
        if (this == obj)
            return true;
        BitBoard2D128 that = (BitBoard2D128) obj;
        if (this.internal.length != that.internal.length)
            return false;
        if ((this.internal[0] == that.internal[0]) && (this.internal[1] == that.internal[1]))
            return true;
        else
            return false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Walks the set bits in ascending order through nextSetBit(cell + 1). The output keeps a
        // trailing comma, so cells 3 and 70 give {3,70,}.
        for (int cell = nextSetBit(0); cell >= 0; cell = nextSetBit(cell + 1)) {
            sb.append(cell).append(',');
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Allows access to the internal primitive array used by this object, without copying it first.
     * *WARNING*
     * WARNING BITBOARDS CAN NOT BE MUTATED, SPECIFICALLY ITS NOT SAFE TO CHANGE ANY VALUES INSIDE THIS ARRAY UNTIL AFTER ITS BEEN SERIALIZED OR FORMATTED,
     * OR SIMILAR.
     * *WARNING*
     */
    @Override
    public final long[] internalAsArray() {
        // Set operations on other boards read both words from this array without allocating.
        // Mutating this board afterwards changes what the caller holds.
        return internal;
    }

    /**
     * Returns the first number in the internal primitive array
     */
    @Override
    public final long internalFirst() {
        // Returns word 0 only, indices 0–63. A BitBoard2D64 combining with this board through
        // internalFirst() sees only those cells.
        return internal[0];
    }

    @Override
    public final void shiftNorthWest(Context2D context) {
        // A diagonal step is a vertical shift followed by a horizontal one. Each shift applies its
        // own mask, so a cell on the relevant edge is dropped rather than wrapped.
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
    public final BitBoard2D128 allAdjacent(Context2D context) {
        long[] n = roShiftUp(context.cols);

        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        // The diagonals are shifts of cols ± 1. NE (+cols+1) and SE (-(cols-1)) land one column
        // east, so they take the same mask as E. NW (+cols-1) and SW (-(cols+1)) land one column
        // west and take the mask used for W.
        long[] ne = roShiftUp(context.cols + 1);
        ne[0] &= context.westMask[0];
        ne[1] &= context.westMask[1];

        long[] nw = roShiftUp(context.cols - 1);
        nw[0] &= context.eastMask[0];
        nw[1] &= context.eastMask[1];

        long[] s = roShiftDown(context.cols);

        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        long[] sw = roShiftDown(context.cols + 1);
        sw[0] &= context.eastMask[0];
        sw[1] &= context.eastMask[1];

        long[] se = roShiftDown(context.cols - 1);
        se[0] &= context.westMask[0];
        se[1] &= context.westMask[1];

        // Takes the union of all eight neighbour sets minus the original cells, then topMask trims
        // anything above the board. Example with cols = 10 and only cell 11 set:
        // {0,1,2,10,12,20,21,22}.
        n[0] |= (ne[0] | e[0] | se[0] | s[0] | sw[0] | w[0] | nw[0]);
        n[0] &= ~internal[0];
        n[1] |= (ne[1] | e[1] | se[1] | s[1] | sw[1] | w[1] | nw[1]);
        n[1] &= ~internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public final BitBoard2D128 allAdjacentInclusive(Context2D context) {
        // Uses the same eight shifts as allAdjacent but keeps the original cells, so the set grows
        // by one step in every direction.
        long[] n = roShiftUp(context.cols);

        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        long[] ne = roShiftUp(context.cols + 1);
        ne[0] &= context.westMask[0];
        ne[1] &= context.westMask[1];

        long[] nw = roShiftUp(context.cols - 1);
        nw[0] &= context.eastMask[0];
        nw[1] &= context.eastMask[1];

        long[] s = roShiftDown(context.cols);

        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        long[] sw = roShiftDown(context.cols + 1);
        sw[0] &= context.eastMask[0];
        sw[1] &= context.eastMask[1];

        long[] se = roShiftDown(context.cols - 1);
        se[0] &= context.westMask[0];
        se[1] &= context.westMask[1];

        n[0] |= (ne[0] | e[0] | se[0] | s[0] | sw[0] | w[0] | nw[0]);
        n[0] |= internal[0];
        n[1] |= (ne[1] | e[1] | se[1] | s[1] | sw[1] | w[1] | nw[1]);
        n[1] |= internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public final BitBoard2D128 allDiagAdjacentInclusive(Context2D context) {
        // Combines only the four diagonal shifts with the original cells; orthogonal neighbours
        // are not added. Example with cols = 10 and cell 11: {0,2,11,20,22}.
        long[] ne = roShiftUp(context.cols + 1);
        ne[0] &= context.westMask[0];
        ne[1] &= context.westMask[1];

        long[] nw = roShiftUp(context.cols - 1);
        nw[0] &= context.eastMask[0];
        nw[1] &= context.eastMask[1];

        long[] sw = roShiftDown(context.cols + 1);
        sw[0] &= context.eastMask[0];
        sw[1] &= context.eastMask[1];

        long[] se = roShiftDown(context.cols - 1);
        se[0] &= context.westMask[0];
        se[1] &= context.westMask[1];

        ne[0] |= (se[0] | sw[0] | nw[0]);
        ne[0] |= internal[0];
        ne[1] |= se[1] | sw[1] | nw[1];
        ne[1] |= internal[1];
        ne[1] &= context.topMask;
        return new BitBoard2D128(ne);
    }

    @Override
    public final BitBoard2D128 allHexAdjacentExclusive(Context2D context) {
        // Takes six neighbours: N, S, E, W and only the NW (+cols-1) and SE (-(cols-1)) diagonals,
        // with the original cells removed. Example with cols = 10 and cell 11: N 21, S 1, E 12, W
        // 10, NW 20, SE 2, giving {1,2,10,12,20,21}.
        long[] n = roShiftUp(context.cols);

        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        long[] nw = roShiftUp(context.cols - 1);
        nw[0] &= context.eastMask[0];
        nw[1] &= context.eastMask[1];

        long[] s = roShiftDown(context.cols);

        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        long[] se = roShiftDown(context.cols - 1);
        se[0] &= context.westMask[0];
        se[1] &= context.westMask[1];

        n[0] |= (e[0] | s[0] | w[0] | se[0] | nw[0]);
        n[0] &= ~internal[0];
        n[1] |= e[1] | s[1] | w[1] | se[1] | nw[1];
        n[1] &= ~internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public final BitBoard2D128 allHexAdjacentInclusive(Context2D context) {
        // Uses the same six hex shifts as allHexAdjacentExclusive, but the original cells are
        // kept.
        long[] n = roShiftUp(context.cols);

        long[] e = roShiftUp(1);
        e[0] &= context.westMask[0];
        e[1] &= context.westMask[1];

        long[] nw = roShiftUp(context.cols - 1);
        nw[0] &= context.eastMask[0];
        nw[1] &= context.eastMask[1];

        long[] s = roShiftDown(context.cols);

        long[] w = roShiftDown(1);
        w[0] &= context.eastMask[0];
        w[1] &= context.eastMask[1];

        long[] se = roShiftDown(context.cols - 1);
        se[0] &= context.westMask[0];
        se[1] &= context.westMask[1];

        n[0] |= (e[0] | s[0] | w[0] | se[0] | nw[0]);
        n[0] |= internal[0];
        n[1] |= e[1] | s[1] | w[1] | se[1] | nw[1];
        n[1] |= internal[1];
        n[1] &= context.topMask;
        return new BitBoard2D128(n);
    }

    @Override
    public String toString(Context2D context, String lpad) {
        StringBuilder sb = new StringBuilder();

        // Prints the top row first so north is up. Row r is preceded by lpad repeated r times, so
        // each higher row is indented further, and each cell is two spaces then # for set or . for
        // clear. Example with rows = 2, cols = 2, cell 2 set and a one-space lpad: the first line
        // is one space, "  #", "  .", and the second is "  .  .".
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
        // Picks the word by rank. If word 0 has more than n set bits the answer lies there.
        // Otherwise n is reduced by word 0's count and looked up in word 1, offset by 64. Example:
        // word 0 has 3 set bits and n = 4, so BitTwiddling.nthSetBit(word 1, 1) + 64 is returned.
        int count = Long.bitCount(internal[0]);
        if (n < count)
            return BitTwiddling.nthSetBit(internal[0], n);
        else
            return BitTwiddling.nthSetBit(internal[1], n - count) + 64;
    }

    @Override
    public boolean isEmpty() {
        if ((internal[0] == 0) && (internal[1] == 0))
            return true;
        else
            return false;
    }

    @Override
    public int bitsBelow(int index) {
        // Counts set cells strictly below index. Example index = 70: the mask (1L << 6) - 1 keeps
        // bits 0–5 of word 1, and all of word 0 is added. Index 64 gives a zero mask, so the
        // result is just word 0's count.
        if (index <= 63) {
            long mask = ((1L << index) - 1);
            return Long.bitCount(internal[0] & mask);
        } else {
            long mask = ((1L << (index & 63)) - 1);
            return Long.bitCount(internal[1] & mask) + Long.bitCount(internal[0]);
        }
    }
}
