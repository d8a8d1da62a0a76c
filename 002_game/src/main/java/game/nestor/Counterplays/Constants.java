/*
 * Defines the six direction indices of the triangular grid and the twelve permutations of them
 * that rotate or reflect a shape. It also groups those permutations into the sets worth trying for
 * shapes of differing symmetry.
 */
package game.nestor.Counterplays;

public class Constants {
	// orientations
	public static final int NW = 0, N = 1, NE = 2, SE = 3, S = 4, SW = 5;
	
	//all possible symmetries (rotation, reflection) per shape in this subclass of triangle games
	public static final int[] ROT_1 = { 5, 0, 1, 2, 3, 4 };
	public static final int[] ROT_2 = { 4, 5, 0, 1, 2, 3 };
	public static final int[] ROT_3 = { 3, 4, 5, 0, 1, 2 };
	public static final int[] ROT_4 = { 2, 3, 4, 5, 0, 1 };
	public static final int[] ROT_5 = { 1, 2, 3, 4, 5, 0 };
	public static final int[] ROT_6 = { 0, 1, 2, 3, 4, 5 }; //identity

	/**
	 * REF_k maps direction i to (k - i) mod 6; REF_1 swaps NW with N, NE with SW, and SE with S.
	 */
	public static final int[] REF_1 = { 1, 0, 5, 4, 3, 2 };
	public static final int[] REF_2 = { 2, 1, 0, 5, 4, 3 };
	public static final int[] REF_3 = { 3, 2, 1, 0, 5, 4 };
	public static final int[] REF_4 = { 4, 3, 2, 1, 0, 5 };
	public static final int[] REF_5 = { 5, 4, 3, 2, 1, 0 };
	public static final int[] REF_6 = { 0, 5, 4, 3, 2, 1 };

	//sets of symmetries to try per shape, depending on the shape's own symmetry
	public static final int[][] SYMMETRY_ALL = new int[][] { ROT_6 };
	public static final int[][] SYMMETRY_NONE = new int[][] { ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6, REF_1, REF_2,
			REF_3, REF_4, REF_5, REF_6 };
	public static final int[][] SYMMETRY_REF = new int[][] { ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6 };
	public static final int[][] SYMMETRY_HALF_REF = new int[][] { ROT_1, ROT_2, ROT_3 };
	public static final int[][] SYMMETRY_HALF = new int[][] { ROT_1, ROT_2, ROT_3, REF_1, REF_2, REF_3 };

	/**
	 * F is the eighth root of two, about 1.0905.
	 */
	public static final double F = Math.exp(Math.log(2) / 8);
	public static final int[] WS = new int[] { 255, 220, 211, 192, 169, 128 };
	public static final int[] BS = new int[] { 0, 37, 52, 82, 101, 115 };
}
