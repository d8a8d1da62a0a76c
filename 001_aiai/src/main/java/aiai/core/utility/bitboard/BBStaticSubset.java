package aiai.core.utility.bitboard;

import aiai.core.utility.BitTwiddling;

import java.util.Arrays;

/**
 * An immutable replacement for BB2D - as it says there are no setters. Uses primitive arrays for speed.
 * Size will be the size of a long - a long[] which is of size 1, you'll be wasting a long
 * underlying no matter what - but that's much better than repeated sparse lookups in a Object[].
 *
 * We are also treating this as a little endian rank and file system. That is [0,0] is a 1 bit in the "lowest" long [0]
 * while the top right bit would be a 1 in the top long facing towards high indices. Don't let this be a living nightmare.
 */
public final class BBStaticSubset implements IBitBoard2D {
    private final long[] internal;
    private final int[] used;

    /**
     * Copies the given words and records which of them are non-zero.
     *
     * @param src the words backing this board
     */
    public BBStaticSubset(final long[] src) {
        // The words are cloned so later writes to src cannot change this board. used then lists
        // the indices of the non-zero words in ascending order, and is empty when every word is
        // zero or src has no words.
        this.internal = src.clone();

        // compact it
        int index = 0;
        int[] temp = new int[internal.length];
        for (int i = 0; i < internal.length; i++) {
            if (internal[i] != 0) {
                temp[index++] = i;
            }
        }

        this.used = Arrays.copyOf(temp, index);
    }

    @Override
    public final BBStaticSubset deepCopy() {
        return this;
    }

    @Override
    public IBitBoard2D immutableCopy() {
        return this;
    }

    @Override
    public final void set(int index) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void clear(int index) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final boolean get(int index) {
        // An index beyond the last word throws ArrayIndexOutOfBoundsException.
        int entry = index >>> 6; // 6 because 2^6 = 64 which if you take log2 ... you get 6
        int lookup = index & 0b111111;

        if ((internal[entry] & 1L << lookup) != 0) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean intersects(final IBitBoard2D that) {

        // Only the words listed in used are visited, since a zero word here cannot intersect.
        // thatInternal must therefore be at least as long as the highest such index.
        final long[] thatInternal = that.internalAsArray();

        for (int idx : used) {
            if ((this.internal[idx] & thatInternal[idx]) != 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int countIntersections(final IBitBoard2D that) {

        final long[] thatInternal = that.internalAsArray();
        int count = 0;

        for (int idx : used) {
            count += Long.bitCount(this.internal[idx] & thatInternal[idx]);
        }

        return count;
    }

    @Override
    public final void or(final IBitBoard2D that) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void xor(final IBitBoard2D that) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void and(final IBitBoard2D that) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void andNot(final IBitBoard2D that) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final boolean contains(final IBitBoard2D that) {

        final long[] thatInternal = that.internalAsArray();

        // Only the words both boards have are compared, so set bits in that beyond this board's
        // length are not checked.
        for (int idx = 0; idx < this.internal.length && idx < thatInternal.length; idx++) {
            if ((this.internal[idx] & thatInternal[idx]) != thatInternal[idx]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void flip(final Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }


    /**
     * Shifts using a brand new array, leaves internal unchanged.
     *
     * @param nbits number of bits to shift by
     * @return the shifted copy
     */
    private final long[] roShiftUp(final int nbits) {

        final long[] result = new long[this.internal.length];

        // nbits must stay within 1..63; Java masks long shift counts to their low six bits, so 0
        // would make the carry a copy of the whole word. With cols = 8, shifting by 8 moves cell
        // 60 to 68: bit 60 leaves word 0 and arrives as bit 4 of word 1.
        int remnant = Long.SIZE - nbits;

        long carry = 0;
        for (int idx = 0; idx < this.internal.length; idx++) {
            // Bits pushed past the top of a word carry into the next higher word; whatever leaves
            // the last word is dropped.
            long temp = (this.internal[idx] >>> remnant);

            result[idx] = (this.internal[idx] << nbits) | carry;
            carry = temp;
        }

        return result;
    }

    private final long[] roShiftDown(int nbits) {

        final long[] result = new long[this.internal.length];

        int remnant = Long.SIZE - nbits;

        long carry = 0;
        // This walks from the top word down so each carry flows into the next lower word; bits
        // shifted below cell 0 are dropped.
        for (int idx = this.internal.length - 1; idx >= 0; idx--) {
            long temp = (this.internal[idx] << remnant);

            result[idx] = (this.internal[idx] >>> nbits) | carry;
            carry = temp;
        }

        return result;
    }


    @Override
    public final BBStaticSubset allOrthAdjacent(final Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        // A one-cell east shift moves the east column onto the west column of the next row, so
        // that wrap is cleared before the shifts are merged.
        context.clearWest(e);
        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);

        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i];

            // remove oneself
            n[i] &= ~internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public final BBStaticSubset allOrthAdjacentInclusive(Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        context.clearWest(e);
        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);

        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i];

            // include all the known "on" cells
            n[i] |= internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public final void shiftNorth(final Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftSouth(final Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftWest(final Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftEast(final Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final int trailingZeros() {
        int count = 0;

        // Each empty word adds 64 until the first non-zero word, so an empty board yields 64 times
        // the word count.
        for (final long l : internal) {
            int ct = Long.numberOfTrailingZeros(l);
            count += ct;
            if (ct != 64) {
                break;
            }
        }

        return count;
    }


    //Returning the bit position of the highest set bit
    @Override
    public int highestBitPos() {
        int len = internal.length;
        for (int i = len - 1; i >= 0; i--) {
            if (internal[i] != 0) {
                // The trailing zero count of the highest one bit is its position. For example,
                // 0x50 gives 6, so word 1 gives 70.
                return i * 64 + (Long.numberOfTrailingZeros(Long.highestOneBit(internal[i])));
            }
        }

        return -1;
    }

    @Override
    public final int cardinality() {

        int count = 0;
        for (int idx : used) {
            count += Long.bitCount(internal[idx]);
        }

        return count;
    }

    @Override
    public final int nextSetBit(int fromIndex) {
        int idx = fromIndex >>> 6;
        if (idx >= this.internal.length) {
            return -1;
        }

        // The shift uses fromIndex mod 64, which clears the bits below the start offset within its
        // word. A negative fromIndex gives a huge word index and returns -1.
        long word = this.internal[idx] & (-1L << fromIndex);
        while (word == 0) {
            if (++idx == this.internal.length) {
                return -1;
            }

            word = internal[idx];
        }

        return (idx << 6) + Long.numberOfTrailingZeros(word);
    }


    @Override
    public final int hashCode() {
        // Zero words change nothing under xor, so trailing zero words do not affect the hash while
        // they do affect equals; equal boards still hash alike.
        long h = 1234;
        for (int i = this.internal.length; --i >= 0; ) {
            h ^= internal[i] * (i + 1);
        }

        return (int) ((h >> 32) ^ h);
    }


    @Override
    public final boolean equals(final Object obj) {
        // larger compact isn't equal to it's parent with larger lengths and some 0s!!! BEWARE!

        if (!(obj instanceof IBitBoard2D)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        IBitBoard2D that = (IBitBoard2D) obj;

        final long[] thatInternal = that.internalAsArray();

        // Boards with the same set bits but different word counts are unequal.
        if (this.internal.length != thatInternal.length) {
            return false;
        }

        // internals are the same length, so check directly
        for (int i = 0; i < this.internal.length; i++) {
            if (internal[i] != thatInternal[i]) {
                return false;
            }
        }

        return true;
    }


    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        for (int cell = nextSetBit(0); cell >= 0; cell = nextSetBit(cell + 1)) {
            sb.append(cell).append(',');
        }

        sb.append("}");

        return sb.toString();
    }

    @Override
    public final long[] internalAsArray() {
        // This is the backing array itself, not a copy; writing to it would change this board and
        // leave used stale.
        return internal;
    }

    @Override
    public final long internalFirst() {
        // A board with no words throws here.
        return internal[0];
    }

    @Override
    public final void shiftNorthWest(Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftNorthEast(Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftSouthWest(Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final void shiftSouthEast(Context2D context) {
        throw new UnsupportedOperationException("Tried to modify immutable class!");
    }

    @Override
    public final BBStaticSubset allAdjacent(final Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        context.clearWest(e);
        final long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);

        // Shifting up by cols - 1 is one row up and one column west, so the west column wraps into
        // the east column and clearEast drops it.
        final long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);

        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);
        // Shifting down by cols + 1 is one row down and one column west; wrapped cells land in the
        // east column.
        final long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);

        // Shifting down by cols - 1 is one row down and one column east; wrapped cells land in the
        // west column.
        final long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);

        for (int i = 0; i < n.length; i++) {
            n[i] |= ne[i] | e[i] | se[i] | s[i] | sw[i] | w[i] | nw[i];
            // remove oneself
            n[i] &= ~internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public final BBStaticSubset allAdjacentInclusive(Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        context.clearWest(e);
        final long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);

        final long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);

        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);
        final long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);

        final long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);

        for (int i = 0; i < n.length; i++) {
            n[i] |= ne[i] | e[i] | se[i] | s[i] | sw[i] | w[i] | nw[i];

            // include all the known "on" cells
            n[i] |= internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public final BBStaticSubset allDiagAdjacentInclusive(Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] ne = roShiftUp(context.cols + 1);
        context.clearWest(ne);

        final long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);

        final long[] sw = roShiftDown(context.cols + 1);
        context.clearEast(sw);

        final long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);

        for (int i = 0; i < ne.length; i++) {
            ne[i] |= se[i] | sw[i] | nw[i];

            // include all the known "on" cells
            ne[i] |= internal[i];
        }

        // trim down potential vertical overflow
        ne[ne.length - 1] &= context.topMask;

        return new BBStaticSubset(ne);
    }

    /**
     * Six neighbours: the four orthogonal ones plus north-west and south-east only, matching the
     * skewed rows drawn by toString(Context2D, String).
     */
    @Override
    public final BBStaticSubset allHexAdjacentExclusive(Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        context.clearWest(e);

        final long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);

        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);

        final long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);

        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i] | se[i] | nw[i];
            // remove oneself
            n[i] &= ~internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public final BBStaticSubset allHexAdjacentInclusive(Context2D context) {

        // alternatively we could merge everything to north and then do one xor with internal to remove all "on" entries from the set
        // that could be a little cleaner and there are some interesting orthogonal facts.
        final long[] n = roShiftUp(context.cols);
        final long[] e = roShiftUp(1);
        context.clearWest(e);

        final long[] nw = roShiftUp(context.cols - 1);
        context.clearEast(nw);

        final long[] s = roShiftDown(context.cols);
        final long[] w = roShiftDown(1);
        context.clearEast(w);

        final long[] se = roShiftDown(context.cols - 1);
        context.clearWest(se);

        for (int i = 0; i < n.length; i++) {
            n[i] |= e[i] | s[i] | w[i] | se[i] | nw[i];

            // include all the known "on" cells
            n[i] |= internal[i];
        }

        // trim down potential vertical overflow
        n[n.length - 1] &= context.topMask;

        return new BBStaticSubset(n);
    }

    @Override
    public String toString(Context2D c, String lpad) {

        StringBuilder sb = new StringBuilder();

        // Rows print top first, and each row is indented by row copies of lpad, so row 0 sits
        // flush left.
        for (int row = c.rows - 1; row >= 0; row--) {

            for (int i = 0; i < row; i++) {
                sb.append(lpad);
            }

            for (int col = 0; col < c.cols; col++) {

                sb.append("  ");
                sb.append(this.get(col + (row * c.cols)) ? "#" : ".");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public int nthSetBit(int n) {

        // find the high long and find the pos

        int idx = 0;
        // n is 1-based: n = 1 is the lowest set bit, and n of 0 or less, or above the cardinality,
        // gives -1. With 3 bits in word 0, n = 5 becomes count 2 in word 1.
        int count = n;

        // prime the pump to avoid indexOutOfBounds
        while (count > 0 && idx < this.internal.length) {

            int thisCount = Long.bitCount(internal[idx]);

            if (count <= thisCount) {
                // confirmed count is in this long
                return (idx << 6) + BitTwiddling.nthSetBit(internal[idx], count);
            } else {
                // remove count of bits in this long
                count -= thisCount;
            }

            // keep trucking
            idx++;
        }

        return -1;
    }

    @Override
    public int bitsBelow(int index) {

        // This counts set bits strictly below index. For index 70, word 0 is counted whole, and
        // then bits 0..5 of word 1.
        int count = index;
        int idx = 0;
        int sum = 0;

        while (count > 63 && idx < this.internal.length) {

            sum += Long.bitCount(internal[idx]);
            count -= 64;
            idx++;
        }

        // An index past the last word leaves idx at the length, so the total of all words is
        // returned.
        if (idx < this.internal.length) {
            // only worry about adding to the count if count < 64
            long mask = (1L << (count & 0x3F)) - 1;
            sum += Long.bitCount(internal[idx] & mask);
        }

        return sum;
    }

    @Override
    public boolean isEmpty() {
        // used is empty exactly when every word is zero.
        if (used.length == 0) {
            return true;
        }

        return false;
    }
}
