/*
 * Defines a two-dimensional board kept as a bit set of cell indices, with set operations,
 * neighbour expansion, shifts and bit queries. Operations that need board geometry take a
 * Context2D. In BitBoard2DXL, the binary operations read the other board's words through
 * internalAsArray, so a board used with it must expose its cells in the same word layout.
 */
package aiai.core.utility.bitboard;

public interface IBitBoard2D {
    IBitBoard2D deepCopy();

    IBitBoard2D immutableCopy();

    void set(int index);

    void clear();

    void clear(int index);

    boolean get(int index);

    boolean intersects(IBitBoard2D that);

    int countIntersections(IBitBoard2D that);

    void or(IBitBoard2D that);

    void xor(IBitBoard2D that);

    void and(IBitBoard2D that);

    void andNot(IBitBoard2D that);

    boolean contains(IBitBoard2D that);

    void flip(Context2D context);

    IBitBoard2D allOrthAdjacent(Context2D context);

    IBitBoard2D allOrthAdjacentInclusive(Context2D context);

    IBitBoard2D allAdjacent(Context2D context);

    IBitBoard2D allAdjacentInclusive(Context2D context);

    IBitBoard2D allDiagAdjacentInclusive(Context2D context);

    IBitBoard2D allHexAdjacentInclusive(Context2D context);

    IBitBoard2D allHexAdjacentExclusive(Context2D context);

    void shiftNorthWest(Context2D context);

    void shiftNorth(Context2D context);

    void shiftNorthEast(Context2D context);

    void shiftSouthEast(Context2D context);

    void shiftSouth(Context2D context);

    void shiftSouthWest(Context2D context);

    void shiftWest(Context2D context);

    void shiftEast(Context2D context);

    int trailingZeros();

    int highestBitPos();

    int cardinality();

    int nextSetBit(final int start);

    int nthSetBit(final int n);

    /**
     * In BitBoard2DXL this returns the live backing array, which other boards read directly during
     * or, and, contains and the like.
     */
    long[] internalAsArray();

    long internalFirst();

    String toString(Context2D context, String lpad);

    boolean isEmpty();

    int bitsBelow(int index);
}
