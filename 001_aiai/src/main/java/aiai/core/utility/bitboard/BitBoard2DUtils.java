package aiai.core.utility.bitboard;

/**
 * Group growing and single-step shifts on bitboards.
 * <p>
 * Direction numbers follow the board topologies: square boards NW, N, NE, E, SE, S, SW, W (0 to
 * 7); orthogonal boards N, E, S, W (0 to 3); hex boards the (col, row) steps (-1,+1), (0,+1),
 * (+1,0), (+1,-1), (0,-1), (-1,0) (0 to 5), which are the six hex neighbours of IBitBoard2D. In
 * each, direction d + half the count is the opposite of d.
 */
public final class BitBoard2DUtils {

    private BitBoard2DUtils() {
    }

    /**
     * Grows group, in place, by every cell of within that is joined to it through hex neighbours
     * in within. The cells of group stay set even if they are not in within.
     */
    public static void accreteHex(Context2D context, IBitBoard2D group, IBitBoard2D within) {
        // Stops on the first round whose neighbour cells, limited to within, are empty; group
        // changes only through the or below.
        while (true) {
            final IBitBoard2D grown = group.allHexAdjacentExclusive(context);
            grown.and(within);
            if (grown.isEmpty())
                return;
            group.or(grown);
        }
    }

    /**
     * As accreteHex, through orthogonal neighbours.
     */
    public static void accreteSquareOrtho(Context2D context, IBitBoard2D group, IBitBoard2D within) {
        while (true) {
            final IBitBoard2D grown = group.allOrthAdjacent(context);
            grown.and(within);
            if (grown.isEmpty())
                return;
            group.or(grown);
        }
    }

    /**
     * As accreteHex, through orthogonal and diagonal neighbours.
     */
    public static void accreteAll(Context2D context, IBitBoard2D group, IBitBoard2D within) {
        while (true) {
            final IBitBoard2D grown = group.allAdjacent(context);
            grown.and(within);
            if (grown.isEmpty())
                return;
            group.or(grown);
        }
    }

    /**
     * Moves every cell one step in a hex direction (0 to 5, see above); cells leaving the board
     * are lost.
     */
    public static void hexShift(Context2D context, IBitBoard2D board, int dirn) {
        // The case numbers must match the hex direction list in the class comment; the opposite
        // pairs are (0,3), (1,4) and (2,5).
        switch (dirn) {
            case 0:
                // Direction 0 is the (-1,+1) step, which the board makes as a north-west shift.
                board.shiftNorthWest(context);
                break;
            case 1:
                board.shiftNorth(context);
                break;
            case 2:
                board.shiftEast(context);
                break;
            case 3:
                board.shiftSouthEast(context);
                break;
            case 4:
                board.shiftSouth(context);
                break;
            case 5:
                board.shiftWest(context);
                break;
            default:
                throw new IllegalArgumentException("No hex direction " + dirn);
        }
    }

    /**
     * Moves every cell one step in a square direction (NW, N, NE, E, SE, S, SW, W).
     */
    public static void squareAllShift(Context2D context, IBitBoard2D board, int dirn) {
        // Numbered 0 to 7 as NW, N, NE, E, SE, S, SW, W, so d and d + 4 are opposite.
        switch (dirn) {
            case 0:
                board.shiftNorthWest(context);
                break;
            case 1:
                board.shiftNorth(context);
                break;
            case 2:
                board.shiftNorthEast(context);
                break;
            case 3:
                board.shiftEast(context);
                break;
            case 4:
                board.shiftSouthEast(context);
                break;
            case 5:
                board.shiftSouth(context);
                break;
            case 6:
                board.shiftSouthWest(context);
                break;
            case 7:
                board.shiftWest(context);
                break;
            default:
                throw new IllegalArgumentException("No square direction " + dirn);
        }
    }

    /**
     * Moves every cell one step in an orthogonal direction (N, E, S, W).
     */
    public static void orthShift(Context2D context, IBitBoard2D board, int dirn) {
        // d and d + 2 are opposite.
        switch (dirn) {
            case 0:
                board.shiftNorth(context);
                break;
            case 1:
                board.shiftEast(context);
                break;
            case 2:
                board.shiftSouth(context);
                break;
            case 3:
                board.shiftWest(context);
                break;
            default:
                throw new IllegalArgumentException("No orthogonal direction " + dirn);
        }
    }

    /**
     * @return the set cells, in increasing order.
     */
    public static int[] toArray(IBitBoard2D board) {
        // The array is sized by cardinality, so the set bits must not change while it is filled.
        final int[] cells = new int[board.cardinality()];
        int i = 0;
        // nextSetBit gives a negative value after the last set cell, which ends the loop.
        for (int cell = board.nextSetBit(0); cell >= 0; cell = board.nextSetBit(cell + 1))
            cells[i++] = cell;
        return cells;
    }
}
