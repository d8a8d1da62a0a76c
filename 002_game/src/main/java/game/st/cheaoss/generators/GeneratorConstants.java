package game.st.cheaoss.generators;

public class GeneratorConstants {
    
    /**
     * A distance of 7 reaches any cell in one line on an 8-wide board.
     */
    public static final int SLIDE = 7;
    public static final int STEP = 1;
    public static final int DBL_STEP = 2;
    public static final int NO_JUMP = 0;
    public static final int ONE_JUMP = 1;
    
    /**
     * Pacifist/berserk and rider/leaper each share the values of the true/false pair, so argument
     * order must match the constructor.
     */
    public static final boolean PACIFIST = true;
    public static final boolean CAN_CAP = false;
    public static final boolean BERSERK = true;
    public static final boolean NORMAL = false;
    public static final boolean RIDER = true;
    public static final boolean LEAPER = false;


    
    /**
     * Directions to move, and the ALL, ORTH and DIAG sets of them.
     * Note that the angles start with 0 pointing NW.
     */
    public static final int NW=0,N=1,NE=2,E=3,SE=4,S=5,SW=6,W=7;
    /**
     * Diagonals have even numbers and orthogonals odd ones, as NW=0 starts the turn.
     */
    public static final int[] ALL = {0,1,2,3,4,5,6,7};
    public static final int[] ORTH = {1,3,5,7};
    public static final int[] DIAG = {0,2,4,6};
    
    private GeneratorConstants() {
        // hide the constructor
    }
}
