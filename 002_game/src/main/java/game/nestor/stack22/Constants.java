/*
 * Defines six hex directions numbered clockwise from 0, tables that permute those directions,
 * named groups of those tables, a scale factor and two integer tables; Stack22 takes the largest
 * group's size as its orientation count.
 */
package game.nestor.stack22;

public class Constants {

    /**
     * 00----01
     * /    / \  
     * 05--C--02 
     * \    \ /  
     * 04----03  
     */
    public static final int NW = 0;
    public static final int NE = 1;
    public static final int E = 2;
    public static final int SE = 3;
    public static final int SW = 4;
    public static final int W = 5;

    /**
     * Each ROT table is a cyclic shift: ROT_1[i] is (i + 5) mod 6, so ROT_1[NW] is W, and ROT_6
     * maps every direction to itself.
     */
    public static final int[] ROT_1 = { W, NW, NE, E, SE, SW };
    public static final int[] ROT_2 = { SW, W, NW, NE, E, SE };
    public static final int[] ROT_3 = { SE, SW, W, NW, NE, E };
    public static final int[] ROT_5 = { E, SE, SW, W, NW, NE };
    public static final int[] ROT_4 = { NE, E, SE, SW, W, NW };
    public static final int[] ROT_6 = { NW, NE, E, SE, SW, W };

    /**
     * Each REF table lists the directions in reverse order: REF_1[i] is (1 - i) mod 6, so
     * REF_1[NW] is NE.
     */
    public static final int[] REF_1 = { NE, NW, W, SW, SE, E };
    public static final int[] REF_2 = { E, NE, NW, W, SW, SE };
    public static final int[] REF_3 = { SE, E, NE, NW, W, SW };
    public static final int[] REF_6 = { SW, SE, E, NE, NW, W };
    public static final int[] REF_5 = { W, SW, SE, E, NE, NW };
    public static final int[] REF_4 = { NW, W, SW, SE, E, NE };

    public static final int[][] SYMMETRY_ALL = {
        ROT_6
    };

    /**
     * Holds all twelve tables, so Stack22.MAX_ORIENTATIONS is 12.
     */
    public static final int[][] SYMMETRY_NONE = {
        ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6,
        REF_1, REF_2, REF_3, REF_4, REF_5, REF_6
    };

    public static final int[][] SYMMETRY_REF = {
        ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6
    };

    public static final int[][] SYMMETRY_HALF_REF = {
        ROT_1, ROT_2, ROT_3
    };

    public static final int[][] SYMMETRY_TRI_REF = {
        ROT_1, ROT_2
    };

    public static final int[][] SYMMETRY_HALF = {
        ROT_1, ROT_2, ROT_3,
        REF_1, REF_2, REF_3
    };

    /**
     * The eighth root of 2, about 1.0905, so eight multiplications by F double a value.
     */
    public static final double F = Math.exp(Math.log(2) / 8);
    public static final int WS[] = {
        255,
        220,
        211,
        192,
        169,
        128
    };

    public static final int BS[] = {
        0,
        37,
        52,
        82,
        101,
        115
    };

}
