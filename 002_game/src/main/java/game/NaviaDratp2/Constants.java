/*
 * Holds the fixed tables for the game. These cover piece index ranges per player, option numbers
 * per piece, step and direction sets, and a map of an 11 by 9 grid numbered row by row (cell =
 * column + row * 11). Per-player arrays are indexed by player number 1 or 2, and slot 0 is empty,
 * null or -1. The static blocks run in textual order and build boolean lookups over all 99 cells:
 * live board cells first, then the keep rows, then graveyard as the rest. The keep, graveyard and
 * ordered board cell lists are built last because they read those flags.
 */
package game.NaviaDratp2;

import aiai.core.graphics.Colours;

import java.awt.Color;

public class Constants
{

    public static final Color C_GRID_MOVE = Colours.AMBER.getColour();
    public static final Color C_GRID_BG = Colours.WHITE.getColour();

    /**
     * Piece indices run 0 to 16 for player 1 and 17 to 33 for player 2, so each of player 2's
     * ranges is player 1's shifted by 17.
     */
    public static final int[] I_NAVIA = {-1, 0, 17};
    public static final int[][] I_BLACK =
            {
                    {},
                    {3,4,5,6,7,8,9},
                    {20,21,22,23,24,25,26}
            };
    public static final int[][] I_MASEITAI =
            {
                    {},
                    {10,11,12,13,14,15,16},
                    {27,28,29,30,31,32,33}
            };
    public static final int[][] I_BP =
            {
                    {},
                    {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16},
                    {18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33}
            };

    public static final int[] I_ALL_BLACK = {3,4,5,6,7,8,9,20,21,22,23,24,25,26};
    public static final int[] I_ALL_GULLED = {1,2,3,4,5,6,7,8,9,18,19,20,21,22,23,24,25,26};
    public static final int[] I_ALL_MASEITAI = {10,11,12,13,14,15,16,27,28,29,30,31,32,33};
    public static final int[] I_ALL_BUT_NAVIA = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,18,19,20,
            21,22,23,24,25,26,27,28,29,30,31,32,33};

    /**
     * Maps a piece index to an option number. The ranges 1–9 and 18–26 give -1, player 1's
     * maseitai 10–16 give 1–7, index 17 gives 8, and player 2's maseitai 27–33 give 9–15. Index 0
     * keeps the default 0.
     */
    public static final int[] PIDX_TO_OPTION;
    static
    {
        PIDX_TO_OPTION = new int[34];
        PIDX_TO_OPTION[1] = -1;
        PIDX_TO_OPTION[2] = -1;
        PIDX_TO_OPTION[3] = -1;
        PIDX_TO_OPTION[4] = -1;
        PIDX_TO_OPTION[5] = -1;
        PIDX_TO_OPTION[6] = -1;
        PIDX_TO_OPTION[7] = -1;
        PIDX_TO_OPTION[8] = -1;
        PIDX_TO_OPTION[9] = -1;
        PIDX_TO_OPTION[10] = 1;
        PIDX_TO_OPTION[11] = 2;
        PIDX_TO_OPTION[12] = 3;
        PIDX_TO_OPTION[13] = 4;
        PIDX_TO_OPTION[14] = 5;
        PIDX_TO_OPTION[15] = 6;
        PIDX_TO_OPTION[16] = 7;
        PIDX_TO_OPTION[17] = 8;
        PIDX_TO_OPTION[18] = -1;
        PIDX_TO_OPTION[19] = -1;
        PIDX_TO_OPTION[20] = -1;
        PIDX_TO_OPTION[21] = -1;
        PIDX_TO_OPTION[22] = -1;
        PIDX_TO_OPTION[23] = -1;
        PIDX_TO_OPTION[24] = -1;
        PIDX_TO_OPTION[25] = -1;
        PIDX_TO_OPTION[26] = -1;
        PIDX_TO_OPTION[27] = 9;
        PIDX_TO_OPTION[28] = 10;
        PIDX_TO_OPTION[29] = 11;
        PIDX_TO_OPTION[30] = 12;
        PIDX_TO_OPTION[31] = 13;
        PIDX_TO_OPTION[32] =14;
        PIDX_TO_OPTION[33] = 15;
    }

    /**
     * Numbers a 5 by 5 neighbourhood row by row from 0 to 24 as row * 5 + column, with no constant
     * for the centre 12. For example, u = 7 is row 1, column 2.
     */
    public static final int LU = 0;
    public static final int lU = 1;
    public static final int U = 2;
    public static final int rU = 3;
    public static final int RU = 4;
    public static final int Lu = 5;
    public static final int lu = 6;
    public static final int u = 7;
    public static final int ru = 8;
    public static final int Ru = 9;
    public static final int L = 10;
    public static final int l = 11;
    public static final int r = 13;
    public static final int R = 14;
    public static final int Ld = 15;
    public static final int ld = 16;
    public static final int d = 17;
    public static final int rd = 18;
    public static final int Rd = 19;
    public static final int LD = 20;
    public static final int lD = 21;
    public static final int D = 22;
    public static final int rD = 23;
    public static final int RD = 24;

    /**
     * Each set lists the step indices a piece may take, using the 5 by 5 numbering above.
     */
    public static final int[] KING = {lu, u, ru, l, r, ld, d, rd};
    public static final int[] B_SHOGI = {0, lu, ru, RU, LD, ld, rd, RD};
    public static final int[] R_SHOGI = {U, u, L, l, r, R, d, D};
    public static final int[] GUARD = {u, l, r, d};
    public static final int[] GOLD = {lu, u, ru, l, r, d};
    public static final int[] SILVER = {lu,u,ru,ld,rd};
    public static final int[] T = {lu,u,ru,d};

    /**
     * A separate eight-way numbering that runs 0 to 7 around the compass, starting from NW.
     */
    public static final int NW = 0;
    public static final int N = 1;
    public static final int NE = 2;
    public static final int E = 3;
    public static final int SE = 4;
    public static final int S = 5;
    public static final int SW = 6;
    public static final int W = 7;
    public static final int[] QUEEN = {NW,N,NE,E,SE,S,SW,W};
    public static final int[] ROOK = {N, E, S, W};
    public static final int[] BISHOP = {NW, NE, SE, SW};
    /**
     * Maps a direction to the one used by each player. Player 1's row is unchanged and player 2's
     * is shifted by four, so N (1) becomes S (5) and E (3) becomes W (7).
     */
    public static final int[][] D_ROTATIONS =
            {
                    null,
                    {NW, N, NE, E, SE, S, SW, W},
                    {SE, S, SW, W, NW, N, NE, E}
            };

    public static final boolean IS_GUARD = true;

    public static final int N_A = -1;

    /**
     * The 7 by 7 playing area sits X_OFF columns and Y_OFF rows into the extended grid. This
     * leaves two spare columns on each side and one spare row above and below.
     */
    public static final int EXTENDED_W = 11;
    public static final int EXTENDED_H = 9;
    public static final int BOARD_W = 7;
    public static final int BOARD_H = 7;
    public static final int X_OFF = 2;
    public static final int Y_OFF = 1;

    /**
     * Player 1's squares are row 1 except the middle cell 16, plus 24 and 30 at the ends of row 2.
     * Player 2's are the point mirror 98 - cell, e.g. 13 maps to 85, and the start squares 16 and
     * 82 mirror the same way.
     */
    public static final int[][] SUMMONING_SQUARES = 
            { 
                null,
                {13, 14, 15, 17, 18, 19, 24, 30},
                {79, 80, 81, 83, 84, 85, 68, 74}
            };
    public static final int [] START_SQUARES =
            {
                    -1,
                    16,
                    82
            };

    private static final int P1_2R = 24;
    private static final int P2_2R = 68;
    public static final int[][] SECOND_ROW =
            {
                    null,
                    {24, 25, 26, 27, 28, 29, 30},
                    {68, 69, 70, 71, 72, 73, 74}
            };
            
    /**
     * Cells 47 to 51 are columns 3 to 7 of row 4, the middle row of the playing area.
     */
    public static final int [] REDUCTION_CELL_LIST = {
            47, 48, 49, 50, 51
    };

    public static final int [] TANHOIZER_DIRNS =
        {
            U, rU, RU, lu, u, LU
        };
    /**
     * These lookups are sized to all 99 cells of the extended grid (11 * 9) and are filled by the
     * static blocks below.
     */
    public static final boolean [] IS_LIVE_CELL =  new boolean [99];
    public static final boolean [] IS_REDUCTION_CELL = new boolean [99];
    public static final boolean [][] IS_IN_LAST_ROW = new boolean [3][99];
    public static final boolean [][] IS_SUMMONING_CELL = new boolean [3][99];
    public static final int[][] RANKS = new int[3][99];

    private static final boolean [] IS_KEEP_CELL =  new boolean [99];
    private static final boolean [] IS_GRAVE_CELL =  new boolean [99];


    static
    {
        //Board (cells on an 11 x 9 extended grid, playing area offset by X_OFF, Y_OFF):
        for (int x = 0; x < BOARD_W; x++)
            for (int y = 0; y< BOARD_H; y++)
            {
                // Column x and row y of the playing area map to cell 2 + x + (y + 1) * 11, e.g.
                // (0,0) gives 13 and (6,6) gives 85. Ranks count rows from each player's own side,
                // so cell 13 is rank 0 for player 1 and rank 6 for player 2.
                int cNum = 2 + x + (y + 1) * EXTENDED_W;
                IS_LIVE_CELL[cNum] = true;
                RANKS[1][cNum]=y;
                RANKS[2][cNum]=6-y;
            }

        //Reserves
        for  (int x = 0; x < 7; x++)
        {
            // Keep cells are columns 2 to 8 of row 0 (cells 2 to 8) and of row 8 (cells 90 to 96).
            IS_KEEP_CELL[2+x] = IS_KEEP_CELL[90+x] = true;
        }

        //Graveyard:
        for (int x = 0; x < IS_GRAVE_CELL.length; x++)
        	IS_GRAVE_CELL[x] = ! (IS_LIVE_CELL[x] | IS_KEEP_CELL[x]);

        for (int x: REDUCTION_CELL_LIST)
            IS_REDUCTION_CELL[x] = true;

        
        
        for (int p=1; p<=2; p++)
            {
            for (int x : SUMMONING_SQUARES[p])
                IS_SUMMONING_CELL[p][x] = true;
            }
        
    }

    public static final int [][] KEEP_CELLS = new int [3][BOARD_W];
    public static final int [][] GRAVEYARD_CELLS = new int [3][18];
    public static final int [] BOARD_CELLS = new int [BOARD_W*BOARD_W];

static
    {
        for (int i = 0; i < 7; i++)
        {
            KEEP_CELLS[1][i] = 2 + i;
            KEEP_CELLS[2][i] = 90 + i;
            // Player 2's last row is row 1 (cells 13 to 19) and player 1's is row 7 (79 to 85),
            // the row each player ranks as 6.
            IS_IN_LAST_ROW [2][i + 2 + 11] = true;
            IS_IN_LAST_ROW [1][i + 2 + 77] = true;
        }

        //Specify Graveyard:
        int cnt =0;
        // For player 1 this fills rows 2 to 8 of columns 0 and 1, which is 14 cells (22, 23, 33,
        // ..., 88, 89). Player 2 gets the mirrored cells 98 - cn, which are columns 9 and 10 of
        // rows 0 to 6. Slots after the 14th keep 0.
        for (int r=2; r< EXTENDED_H; r++)
            for (int w=0; w<2; w++)
            {
                int cn=r*EXTENDED_W+w;
                GRAVEYARD_CELLS [1][cnt] = cn;
                GRAVEYARD_CELLS [2][cnt] = 98-cn;
                cnt++;
            }
        // Any cell that is neither live nor keep counts as graveyard, including pool corners such
        // as 0 and 11. This needs IS_LIVE_CELL and IS_KEEP_CELL to be filled already, which the
        // earlier static block does.
        for (int x = 0; x < IS_GRAVE_CELL.length; x++)
        	IS_GRAVE_CELL[x] = ! (IS_LIVE_CELL[x] | IS_KEEP_CELL[x]);


    	cnt = 0;
        // Collects the 49 live cells in ascending order, so BOARD_CELLS runs 13 to 19, then 24 to
        // 30, and so on up to 85.
        for (int x = 0 ; x < IS_LIVE_CELL.length; x++)
            if (IS_LIVE_CELL [x])
            	BOARD_CELLS [cnt++] = x;


    }

    public static final int [] GYULLAS_POOLS =
            {
                    -1,
                    11,
                    97
            };

    /**
     * Each pool is a 2 by 2 corner block: columns 0–1 of rows 0–1 for player 1, and columns 9–10
     * of rows 7–8 for player 2. GYULLAS_POOLS names one cell of each block.
     */
    public static final int [][] GYULLAS_POOL_ALL =
            {
                    {},
                    {0, 1, 11, 12},
                    {97, 98, 86, 87},
            };

    public static final String NOT_WON = "";
    public static final String WIN_BY_LINE_OVER = " won by line over";
    public static final String WIN_BY_DRATP = " won by Navia Dratp";
    public static final String WIN_BY_CAPTURE = " won by capture";
    public static final String DRAW_BY_REPETITION = "Draw by Thousand Year War.";
    public static final String WIN_BY_REPETITION = " won by Thousand Year War - check rule.";
    public static final int REPETITION_HISTORY_DEPTH = 5;

    public static final String MGL_MASEITAI = "maseitai";
    public static final String MGL_NAVIA = "navia";
    public static final String MGL_PLAYER_1  = "p1";
    public static final String MGL_PLAYER_2  = "p2";
    public static final String MGL_MODE  = "mode";
    public static final String MGL_MODE_RANDOM  = "random";
    public static final String MGL_MODE_FIXED  = "fixed";
    public static final String MGL_MODE_DRAFT  = "draft";
    public static final String MGL_UNIQUENESS  = "uniqueness";
    public static final String MGL_UNIQUENESS_GLOBAL  = "global";
    public static final String MGL_UNIQUENESS_ARMY  = "army";
    public static final String MGL_UNIQUENESS_OFF  = "off";     
    public static final String MGL_MIN  = "minVal";
    public static final String MGL_MAX  = "maxVal";
    

    public static final String LONGEST_TEXT = "Move to any open enemy summoning square. Oriondober can\u2019t be taken. Ban summoning in diamond spaces (except guards).";

    public static final int OPENING_STAGE = 0;
    public static final int MIDGAME_STAGE = 1;
    public static final int ENDGAME_STAGE = 2;

}
