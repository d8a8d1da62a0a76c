/*
 * Direction indices N, E, S, W, and permutation tables over those four indices for the four
 * rotations and four reflections. The tables are grouped into sets by how many distinct
 * orientations a shape needs. A scale factor and two shade tables are also kept here.
 */
package game.nestor.pent_up;

public class Constants
{
    public final static int N = 0;
    public final static int E = 1;
    public final static int S = 2;
    public final static int W = 3;

    /**
     * Each array is a permutation of the direction indices. ROT_n shifts cyclically by n - 1, and
     * each REF_n reverses the order from a different start.
     */
    public final static int[] ROT_1 = new int[] { 0, 1, 2, 3 };
    public final static int[] ROT_2 = new int[] { 1, 2, 3, 0 };
    public final static int[] ROT_3 = new int[] { 2, 3, 0, 1 };
    public final static int[] ROT_4 = new int[] { 3, 0, 1, 2 };
    public final static int[] REF_1 = new int[] { 0, 3, 2, 1 };
    public final static int[] REF_2 = new int[] { 1, 0, 3, 2 };
    public final static int[] REF_3 = new int[] { 2, 1, 0, 3 };
    public final static int[] REF_4 = new int[] { 3, 2, 1, 0 };

    /**
     * SYMMETRY_ALL holds only the identity, for a shape that looks the same in every orientation.
     * SYMMETRY_NONE holds all eight, for a shape with no symmetry.
     */
    public final static int[][] SYMMETRY_ALL  = new int[][] { ROT_1 };
    public final static int[][] SYMMETRY_NONE = new int[][] { ROT_1, ROT_2, ROT_3, ROT_4, REF_1, REF_2, REF_3, REF_4 };
    public final static int[][] SYMMETRY_REF  = new int[][] { ROT_1, ROT_2, ROT_3, ROT_4 };
    public final static int[][] SYMMETRY_HALF = new int[][] { ROT_1, ROT_2, REF_1, REF_2 };
    public final static int[][] SYMMETRY_HALF_REF  = new int[][] { ROT_1, ROT_2 };

    // Eighth root of two.
    public final static double F = Math.exp(Math.log(2.0) / 8.0);

    // Shade tables.
    public final static int[] WS = new int[] { 255, 220, 211, 192, 169, 128 };
    /**
     * Pairs by index with WS: the light shades fall from 255 as the dark ones rise from 0, over
     * six steps.
     */
    public final static int[] BS = new int[] {   0,  37,  52,  82, 101, 115 };
}
