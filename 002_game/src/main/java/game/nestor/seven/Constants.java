/*
 * Defines the six hexagonal neighbour directions as indices 0 to 5, running clockwise from NW, and
 * twelve lookup tables that map each direction to its image under one rotation or reflection of
 * the hex grid. The tables are grouped into arrays of transforms. SYMMETRY_NONE holds all twelve,
 * and its length sets the orientation count used by the off-board piece layout.
 */
package game.nestor.seven;

public class Constants {

  /**
   * The values run clockwise, so adding 1 modulo 6 turns a direction 60 degrees clockwise; every
   * table below is indexed by these values and returns them.
   */
  public static final int NW = 0;
  public static final int NE = 1;
  public static final int E = 2;
  public static final int SE = 3;
  public static final int SW = 4;
  public static final int W = 5;
  
  
  public static final int[] ROT_1 = new int[6];
  static {
    // One step anticlockwise: NW (0) becomes W (5).
    ROT_1[NW] = W;
    ROT_1[NE] = NW;
    ROT_1[E] = NE;
    ROT_1[SE] = E;
    ROT_1[SW] = SE;
    ROT_1[W] = SW;
  }
  
  public static final int[] ROT_2 = new int[6];
  static {
    // Two steps anticlockwise: NW (0) becomes SW (4).
    ROT_2[NW] = SW;
    ROT_2[NE] = W;
    ROT_2[E] = NW;
    ROT_2[SE] = NE;
    ROT_2[SW] = E;
    ROT_2[W] = SE;
  }
  
  public static final int[] ROT_3 = new int[6];
  static {
    // Half turn: each direction maps to its opposite.
    ROT_3[NW] = SE;
    ROT_3[NE] = SW;
    ROT_3[E]  = W;
    ROT_3[SE] = NW;
    ROT_3[SW] = NE;
    ROT_3[W]  = E;
  }
  

  public static final int[] ROT_5 = new int[6];
  static {
    // Two steps clockwise: NW (0) becomes E (2).
    ROT_5[NW] = E;
    ROT_5[NE] = SE;
    ROT_5[E]  = SW;
    ROT_5[SE] = W;
    ROT_5[SW] = NW;
    ROT_5[W]  = NE;
  }
  public static final int[] ROT_4 = new int[6];
  static {
    // One step clockwise: NW (0) becomes NE (1), the inverse of ROT_1.
    ROT_4[NW] = NE;
    ROT_4[NE] = E;
    ROT_4[E]  = SE;
    ROT_4[SE] = SW;
    ROT_4[SW] = W;
    ROT_4[W]  = NW;
  }
  
  public static final int[] ROT_6 = new int[6];
  static {
    // Identity mapping, the only entry of SYMMETRY_ALL.
    ROT_6[NW] = NW;
    ROT_6[NE] = NE;
    ROT_6[E] = E;
    ROT_6[SE] = SE;
    ROT_6[SW] = SW;
    ROT_6[W] = W;
  }



  public static final int[] REF_1 = new int[6];
  static {
    // Mirror across the vertical axis: E and W swap, and each diagonal swaps with its partner on
    // the other side.
    REF_1[NW] = NE;
    REF_1[NE] = NW;
    REF_1[E]  = W;
    REF_1[SE] = SW;
    REF_1[SW] = SE;
    REF_1[W]  = E;
  }
  public static final int[] REF_2 = new int[6];
  static {
    // Mirror that keeps NE and SW fixed and swaps the other four directions in pairs.
    REF_2[NW] = E;
    REF_2[NE] = NE;
    REF_2[E] =  NW;
    REF_2[SE] = W;
    REF_2[SW] = SW;
    REF_2[W] =  SE;
  }
  public static final int[] REF_3 = new int[6];
  static {
    // Reflection with no fixed direction: NW/SE, NE/E and SW/W swap.
    REF_3[NW] = SE;
    REF_3[NE] = E;
    REF_3[E] =  NE;
    REF_3[SE] = NW;
    REF_3[SW] = W;
    REF_3[W] =  SW;
  }
  public static final int[] REF_6 = new int[6];
  static {
    // Mirror across the horizontal axis: E and W stay, and north diagonals swap with south ones.
    REF_6[NW] = SW;
    REF_6[NE] = SE;
    REF_6[E]  = E;
    REF_6[SE] = NE;
    REF_6[SW] = NW;
    REF_6[W]  = W;
  }
  public static final int[] REF_5 = new int[6];
  static {
    // Reflection with no fixed direction: NW/W, NE/SW and E/SE swap.
    REF_5[NW] = W;
    REF_5[NE] = SW;
    REF_5[E]  = SE;
    REF_5[SE] = E;
    REF_5[SW] = NE;
    REF_5[W]  = NW;
  }
  public static final int[] REF_4 = new int[6];
  static {
    // Mirror that keeps NW and SE fixed.
    REF_4[NW] = NW;
    REF_4[NE] = W;
    REF_4[E] =  SW;
    REF_4[SE] = SE;
    REF_4[SW] = E;
    REF_4[W] =  NE;
  }



  public static final int[][] SYMMETRY_ALL =
          new int[][] { ROT_6 };
  /**
   * Twelve distinct transforms, six rotations and six reflections; SEVEN.MAX_ORIENTATIONS takes
   * its length.
   */
  public static final int[][] SYMMETRY_NONE =
          new int[][] {
            ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6,
            REF_1, REF_2, REF_3,
            REF_4, REF_5, REF_6
  };
  public static final int[][] SYMMETRY_REF =
          new int[][] { ROT_1, ROT_2, ROT_3, ROT_4, ROT_5, ROT_6 };
  public static final int[][] SYMMETRY_HALF_REF =
          new int[][] { ROT_1, ROT_2, ROT_3};
  public static final int[][] SYMMETRY_TRI_REF =
          new int[][]{ROT_1, ROT_2 };
  public static final int[][] SYMMETRY_HALF =
          new int[][]
                      { ROT_1, ROT_2, ROT_3,
                        REF_1, REF_2, REF_3};

  /**
   * Eighth root of 2, so eight successive multiplications by F double a value.
   */
  public static final double F = Math.exp(Math.log(2.0) / 8.0);
  public static final int[] WS = new int[] { 255, 220, 211, 192, 169, 128 };
  public static final int[] BS = new int[] { 0, 37, 52, 82, 101, 115 };

}
