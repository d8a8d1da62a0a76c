package aiai.core.utility.bitboard;

/**
 * A fixed-size set of flags, one bit per index, e.g. the cells visited by a search.
 */
public final class BitBoard {
    private final long[] words;

    public BitBoard(int size) {
        // Rounds up to whole longs: size 64 gives 1 word, 65 gives 2.
        this.words = new long[(size + 63) >>> 6];
    }

    public void set(int index) {
        // The index is checked only against the rounded word count, not against size: size 10
        // accepts 0 to 63.
        words[index >>> 6] |= 1L << (index & 0x3f);
    }

    public void clear(int index) {
        words[index >>> 6] &= ~(1L << (index & 0x3f));
    }

    public boolean get(int index) {
        return (words[index >>> 6] & (1L << (index & 0x3f))) != 0;
    }
}
