/*
 * Holds fixed tables for the Bug board, a hexagon laid out on a square grid whose cells are
 * numbered row * columns + column. It defines the six direction indices that BugGame uses to look
 * up its per-direction shift and mask arrays. It also holds cell-index permutations of the
 * hexagon. Each permutation lists the centre cell first, then its ring of six neighbours, then
 * each further ring in turn. The tables are built once, when the class is loaded.
 */
package game.nick_bentley.bug;

public class BugConstants {
    // Constants for bit planes for NW,N,E,SE,S,W
    static final int NW = 0;
    static final int N = 1;
    static final int E = 2;
    static final int SE = 3;
    static final int S = 4;
    static final int W = 5;

    /**
     * Twelve orderings of the 19 cells of the side-3 hexagon on a 5x5 grid. Rows 0 to 5 walk each
     * ring in one turning direction, each row starting one step further round than the last. Rows
     * 6 to 11 walk the rings in the opposite direction.
     */
    static final int[][] MAPS = new int[12][19];

    static {
        // Entry 0 is the centre 12. Entries 1 to 6 are its neighbours 16, 11, 7, 8, 13, 17, at
        // offsets +4, -1, -5, -4, +1, +5. Entries 7 to 18 are the outer ring.
        final int[] identity = new int[]{12, 16, 11, 7, 8, 13, 17, 20, 15, 10, 6, 2, 3, 4, 9, 14, 18, 22, 21};
        final int[] op = new int[]{12, 11, 7, 8, 13, 17, 16, 10, 6, 2, 3, 4, 9, 14, 18, 22, 21, 20, 15};
        final int[] op2 = new int[]{12, 7, 8, 13, 17, 16, 11, 2, 3, 4, 9, 14, 18, 22, 21, 20, 15, 10, 6};
        final int[] op3 = new int[]{12, 8, 13, 17, 16, 11, 7, 4, 9, 14, 18, 22, 21, 20, 15, 10, 6, 2, 3};
        final int[] op4 = new int[]{12, 13, 17, 16, 11, 7, 8, 14, 18, 22, 21, 20, 15, 10, 6, 2, 3, 4, 9};
        final int[] op5 = new int[]{12, 17, 16, 11, 7, 8, 13, 22, 21, 20, 15, 10, 6, 2, 3, 4, 9, 14, 18};
        final int[] op6 = new int[]{12, 16, 17, 13, 8, 7, 11, 20, 21, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15};
        final int[] op7 = new int[]{12, 17, 13, 8, 7, 11, 16, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15, 20, 21};
        final int[] op8 = new int[]{12, 13, 8, 7, 11, 16, 17, 14, 9, 4, 3, 2, 6, 10, 15, 20, 21, 22, 18};
        final int[] op9 = new int[]{12, 8, 7, 11, 16, 17, 13, 4, 3, 2, 6, 10, 15, 20, 21, 22, 18, 14, 9};
        final int[] opA = new int[]{12, 7, 11, 16, 17, 13, 8, 2, 6, 10, 15, 20, 21, 22, 18, 14, 9, 4, 3};
        final int[] opB = new int[]{12, 11, 16, 17, 13, 8, 7, 10, 15, 20, 21, 22, 18, 14, 9, 4, 3, 2, 6};
        MAPS[0] = identity;
        MAPS[1] = op;
        MAPS[2] = op2;
        MAPS[3] = op3;
        MAPS[4] = op4;
        MAPS[5] = op5;
        MAPS[6] = op6;
        MAPS[7] = op7;
        MAPS[8] = op8;
        MAPS[9] = op9;
        MAPS[10] = opA;
        MAPS[11] = opB;
    }

    // Constants for various op mappings for board size 3
    static final int[] IDENTITY_3 = new int[]{12, 16, 17, 13, 8, 7, 11, 20, 21, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15};
    /**
     * ROTATE_3 is the same ordering as MAPS[7] and IDENTITY_3 the same as MAPS[6], while FLIP_3
     * matches MAPS[0]. Compared with IDENTITY_3, the rotation moves the inner ring on by one of
     * its six places and the outer ring by two of its twelve, a sixth of a turn.
     */
    static final int[] ROTATE_3 = new int[]{12, 17, 13, 8, 7, 11, 16, 22, 18, 14, 9, 4, 3, 2, 6, 10, 15, 20, 21};
    static final int[] FLIP_3 = new int[]{12, 16, 11, 7, 8, 13, 17, 20, 15, 10, 6, 2, 3, 4, 9, 14, 18, 22, 21};
    /**
     * Twelve entries to match the twelve rows of MAPS: ROTATE_3 at indices 0 to 5 and 7 to 11, and
     * FLIP_3 at index 6.
     */
    static final int[][] OPS_3 = new int[][]{ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, FLIP_3,
        ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3, ROTATE_3};

    // Constants for various op mappings for board size 4
    static final int[] IDENTITY_4 = new int[]{24, 30, 31, 25, 18, 17, 23, 36, 37, 38, 32, 26, 19, 12, 11, 10, 16, 22,
        29, 42, 43, 44, 45, 39, 33, 27, 20, 13, 6, 5, 4, 3, 9, 15, 21, 28, 35};
    /**
     * The side-4 hexagon holds 37 cells on a 7x7 grid with centre 24 and inner offsets +6, +7, +1,
     * -6, -7, -1. Compared with IDENTITY_4, the rotation moves the rings of 6, 12 and 18 cells on
     * by one, two and three places.
     */
    static final int[] ROTATE_4 = new int[]{24, 31, 25, 18, 17, 23, 30, 38, 32, 26, 19, 12, 11, 10, 16, 22, 29, 36,
        37, 45, 39, 33, 27, 20, 13, 6, 5, 4, 3, 9, 15, 21, 28, 35, 42, 43, 44};
    /**
     * Walks the inner ring the opposite way from IDENTITY_4, starting from the same cell 30.
     */
    static final int[] FLIP_4 = new int[]{24, 30, 23, 17, 18, 25, 31, 36, 29, 22, 16, 10, 11, 12, 19, 26, 32, 38, 37,
        42, 35, 28, 21, 15, 9, 3, 4, 5, 6, 13, 20, 27, 33, 39, 45, 44, 43};
    static final int[][] OPS_4 = new int[][]{ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, FLIP_4,
        ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4, ROTATE_4};
}
