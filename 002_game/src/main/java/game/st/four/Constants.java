/*
 * Holds the shared integer constants for the four-colour piece game: bit masks for shapes and
 * colours, board and display sizes, eight compass direction indices, cell attribute flags and the
 * row-major cell index formula.
 */
package game.st.four;

public final class Constants {

  // Piece types
  public static final int I_DOT = 0, I_LINE = 1, I_EL = 2, I_BOX = 3;
  /**
   * Shapes take bits 0 to 3 and colours bits 4 to 7, so one int can carry both: RED|EL is 64+4 =
   * 68.
   */
  public static final int DOT=1<<I_DOT,LINE=1<<I_LINE,EL=1<<I_EL,BOX=1<<I_BOX,
          BLUE=1<<4,
          GREEN=1<<5,
          RED=1<<6,
          YELLOW=1<<7,
          NO_DIRECTION=-1;

  public static final int WIDTH=17,
          HEIGHT=17,
          DISPLAY_WIDTH=20,
          DISPLAY_HEIGHT=14,
          TRANSLUCENCY=40;

  /**
   * Indices run clockwise from NW = 0, so the orthogonal directions are the odd ones.
   */
  public static final int I_NW = 0,
    I_NORTH = 1,
    I_NE = 2,
    I_EAST = 3,
    I_SE = 4,
    I_SOUTH = 5,
    I_SW = 6,
    I_WEST = 7;

  /**
   * Row-major layout: X=3, Y=2 gives 2*17+3 = 37.
   */
  public static final int XYtoCell(final int X, final int Y) {
    return Y * WIDTH + X;
  }
  public static final int ORTH_DIRNS[] = {I_NORTH, I_EAST, I_SOUTH, I_WEST};

  // Cell Attribute Flags
  public static final int I_IN_BOUNDS=9,I_EMPTY=10,I_NOT_ANCHORED=11;
  /**
   * Flags use bits 9 to 11, clear of the shape and colour bits. A cell is legal only when it is
   * both in bounds and empty: 512|1024 = 1536.
   */
  public static final int F_IN_BOUNDS=1<<I_IN_BOUNDS,
                          F_EMPTY=1<<I_EMPTY,
                          F_LEGAL=F_IN_BOUNDS|F_EMPTY,
                          F_NOT_ANCHORED=1<<I_NOT_ANCHORED;

  // Display stuff

  public static final String COLOURS[] = {"B","G","R","Y"},
                             SIZE[]={"1","2","3","4"};


  //  Don't instantiate this
  private Constants() {}
}
