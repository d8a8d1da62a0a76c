package game.Santorini;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Board-wide constants and lookup tables for a 5x5 grid, with cells numbered col + 5*row (0..24);
 * all tables are filled once in the static initialiser.
 */
public class SantoriniConstants {
    /**
     * The low COUNT_BITS bits of card data hold a count (masked by M_COUNT = 31), so the card
     * flags below start at bit COUNT_BITS and must not overlap it.
     */
    public static final int BOARD_SIZE = 25,
        DOME_HEIGHT = 4,    // height of a dome (4 levels)
        COMPLETE_TOWER_HEIGHT = 7,  // level 3 + dome
        BOARD_CENTRE = 12,
        MAX_WORKERS = 5,
        COUNT_BITS = 5,
        M_COUNT = (1<<COUNT_BITS)-1
    ;
    // card flags
    public static final int                  // this section in card data section in this order
        F_CASTOR_POLLUX_BUILT = 1<<(COUNT_BITS+22), // 134217728 just built a bdlg or blt
        F_APHRODITE = 1<<COUNT_BITS,           // 32 ...and will stay at the same |level after moving (positive AGC)
        F_HADES = 1<<(COUNT_BITS+1),      // 64 worker taken for first move
        F_PERSEPHONE = 1<<(COUNT_BITS+2), // 128 worker taken for build has must-move restriction
        F_LIMUS = 1<<(COUNT_BITS+3),      // 256 worker taken for first move limited to vacant
        F_HYPNUS = 1<<(COUNT_BITS+4),     // 512 worker taken for first move-build turn stunned on move
        F_HERA = 1<<(COUNT_BITS+5),       // 1024 worker taken for first build-move may build blocks
        F_OLDHERA = 1<<(COUNT_BITS+6),    // 2048 worker taken for NEXT move-build limited rectangle
        F_LOST = 1<<(COUNT_BITS+7),       // 4096 ...taken for NEXT move-build lose the turn
        F_HERO = 1<<(COUNT_BITS+8),       // 8192 ...taken for first move build dome anywhere
        F_OUREA = 1<<(COUNT_BITS+9),      // 16384 ...taken for first move becomes sleeping neutral
        F_GERAS = 1<<(COUNT_BITS+10),     // 32768 worker honour for any turn relocates opponent neutral
        F_HARPIES = 1<<(COUNT_BITS+11),   // 65536 animal truce
        F_KHIONE = 1<<(COUNT_BITS+12),    // 131072 avoid animals
        F_DAEDALUS = 1<<(COUNT_BITS+13),  // 262144 force opponent worker S-W in 2 moves
        F_DEIMOS = 1<<(COUNT_BITS+14),    // 524288 move the opponent's worker
        F_ERIS = 1<<(COUNT_BITS+15),      // 1048576 on land move opponent workers up or down
        F_ADONIS = 1<<(COUNT_BITS+16),    // 2097152 worker gets girlfriend in the opponent's S-E
        F_ERINYES = 1<<(COUNT_BITS+17),   // 4194304 independent of position build-dome where the hero fell
        F_PANDORA_BOX = 1<<(COUNT_BITS+18),   // 8388608 give opponent a god
        F_REVERSE_HERA = 1<<(COUNT_BITS+19),   // 16777216 next opponent turn must-dome rather than may-dome
        F_PERSEPHONE_NYX = 1<<(COUNT_BITS+20),   // 33554432 next turn aergia
        F_AERGIA = 1<<(COUNT_BITS+21),   // 67108864 opponent moves can't pass our taus

        M_BANS = (1<<5) - 1,  // all the ban flags below

        M_CURSES = ~(M_COUNT | F_LOST | F_HERO | F_CASTOR_POLLUX_BUILT),
        F_BAN3P = 1,        // supports 3P-only hack
        F_BAN4P = 1<<1,     // supports 4P-only hack
        F_BAN_BUGGY = 1<<2, // buggy cards
        F_BAN_WRONG = 1<<3, // dead cards are never allowed in game selection / creator
        F_BAN_EXPERIMENTAL = 1<<4, // experimental cards
        F_BAN_ALL = F_BAN_BUGGY|F_BAN_WRONG|F_BAN_EXPERIMENTAL,
        F_BAN_SHOW_EXP = F_BAN_BUGGY|F_BAN_WRONG,

        M_ATHENA_LOCK = (1<<2)-1,
        S_WIND = 3,
        M_WIND = 15<<S_WIND,
        WIND_LULL = 1<<S_WIND,

        S_SETUP = 0,
        M_SETUP = (1<<3)-1,  // the IDs (which are always 3 bits long)
        F_CHRONUS = 1<<6,
        F_GAEA = 1<<7,
        F_CHARYBDIS = 1<<8,
        F_CHAOS = 1<<9,
        F_NYXED = 1<<10,
        F_CASSANDRA = 1<<11,    // reveal opponent cards (fake this by seeing the opponent setup)
        F_ORACLE = 1<<12,
        F_LOTUS_EATERS = 1<<13
    ;

    // token flags
    public static final int
        M_TOKEN_OWNER = 3,
        S_TOKEN_STYLE = 2,
        M_TOKEN_STYLE = 3 << S_TOKEN_STYLE,
        BF_FEMALE = 1<<(S_TOKEN_STYLE+2),
        BF_OBSOLETE = 1<<(S_TOKEN_STYLE+3),  // obsolete workers can be hard to spot: this flag makes them hideous
        BF_MAD = 1<<(S_TOKEN_STYLE+4),
        BF_TRAGIC = 1<<(S_TOKEN_STYLE+5),
        // build flags
        BF_ORTHO = 1<<(S_TOKEN_STYLE+6),
        BF_DIAG = 1<<(S_TOKEN_STYLE+7),
        BF_FROZEN = 1<<(S_TOKEN_STYLE+8),
        M_MAZE = BF_ORTHO | BF_DIAG,
        M_BUILD_KEEP_FLAGS = BF_MAD | BF_TRAGIC | BF_ORTHO | BF_DIAG,
        M_WORKER_FLAGS = BF_FEMALE | BF_MAD | BF_TRAGIC | BF_FROZEN,
        M_TOKEN_INFO = 0xf
    ;

    public final static int
            TN_MOVED = 1,
            TN_MOVED_UP = TN_MOVED<<1,
            TN_FILTERING = TN_MOVED_UP<<1
            ;

    // popup flags
    public static final int
        PF_GENDERED = 1,
        PF_START_PERIM = 1<<1,
        PF_START_OPPOSITE = 1<<2,
        PF_SETUP_LATE = 1<<3,
        PF_BASIC = 1<<4,        // basic game
        PF_ADVANCED = 1<<5,     // advanced game
        PF_GOLDEN_FLEECE_EXP = 1<<6,
        PF_EXP2 = 1<<7,         // exp2 or god draft game
        PF_PROMO = 1<<8,
        PF_UNIMPLEMENTED = 1<<9,
        PF_GF_VAR = 1<<10,
        PF_OBSOLETE = 1<<11,
        PF_RANDOMIZED = 1<<12,
        PF_SETUP_EARLY = 1<<13,
        PF_DELUXE = 1<<14,
        PF_MLVANBIE = 1<<15,
        PF_CONTEST = 1<<16,
        PF_DIAG = 1<<17,
        PF_SIMON = 1<<18,
        PF_VARIANT = 1<<19,
        PF_PERSEPHONE_FILTER = 1<<20,
        M_PF_ORIGIN = PF_BASIC | PF_ADVANCED | PF_GOLDEN_FLEECE_EXP | PF_EXP2 | PF_OBSOLETE | PF_DELUXE | PF_MLVANBIE | PF_SIMON | PF_VARIANT
    ;

    // gods tags
    public static final String
            MGL_GODS_TAG = "gods",
            MGL_NAMED_GODS_TAG = "namedGods",
            MGL_GODS_TEXT = "godsText",
            MGL_GODS_NAME = "godsName",
            MGL_GODS_IMAGE = "godsImage",
            MGL_EXP_GODS_TAG = "experimentalGods"
            ;

    public static final int TYCHE_ADVANCED = 5,    // number of random cards in tyche advanced
        KHIONE_FREEZE_SKY = 3,  // skies with at least this many frozen blocks are considered constipated
        CHELONE_EXTRA_TURN = 3, // for every 3 extra turns a worker gets, the opponent gets a coin
        CHELONE_MAX_COINS = 4,

        ICARUS_SUNS = 2,
        ICARUS_BLANKS = 5,
        HERMES_LIMIT = 3
    ;

    /**
     * Covers bits 0..BOARD_SIZE, one bit more than there are cells, so bit 25 is also set here.
     */
    public static final int BITS_ALL_SPACES = (1<<(BOARD_SIZE+1)) - 1;
    /**
     * Assigned at the end of the static block from the perimeter bits gathered per cell.
     */
    public static final int BITS_PERIMETER;

    public static final boolean[][] isAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE],
        isDiagonallyAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE],
        isOrthogonallyAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE],
        isOppositeEdge = new boolean[BOARD_SIZE][BOARD_SIZE]
        ;
    public static final boolean[] isPerimeter = new boolean[BOARD_SIZE],
        isCorner = new boolean[BOARD_SIZE];

    /**
     * 25 - 9 = 16 perimeter cells: everything except the inner 3x3.
     */
    public static final int[] onPerimeter = new int[BOARD_SIZE - 9];
    public static final int[] rowNumber = new int[BOARD_SIZE];

    // ...including off board (wrapping around the edges)
    public static final int[][] uraniaNeighbours = new int[BOARD_SIZE][8],
        uraniaDiagonalNeighbours = new int[BOARD_SIZE][4],
        uraniaOrthogonalNeighbours = new int[BOARD_SIZE][4];
    public static final int[][] onboardNeighbours = new int[BOARD_SIZE][],
        onboardDiagonalNeighbours = new int[BOARD_SIZE][],
        onboardOrthogonalNeighbours = new int[BOARD_SIZE][]
        ;
    public static final int[][] noNeighbours = new int[BOARD_SIZE][0];
    public static final int[] allCells = new int[BOARD_SIZE];   // just for convenience
    /**
     * nextCell and middleCell are -1 where the jump would leave the board, and moveDirection is -1
     * for pairs that are not wrapped neighbours.
     */
    public static final int[][] nextCell = new int[BOARD_SIZE][BOARD_SIZE],     // nextCell[dst][src] is the opposite cell to src on dst
        nextCellInDirection = new int[8][BOARD_SIZE],                           // nextCellInDirection[dir][src] is the next-on-board cell
        finalCellInDirection = new int[8][BOARD_SIZE],                           // finalCellInDirection[dir][src] is the final cell
        middleCell = new int[BOARD_SIZE][BOARD_SIZE];                           // middleCell[dst][src] is the intermediate (or -1)
    public static final int[] directionCells = new int[9];  // relative drawing positions -- 0-7 are the directions, 8 is the centre
    public static final int[][] moveDirection = new int[BOARD_SIZE][BOARD_SIZE];
    public static final int[][] windNext = new int[9][];
    public static final int[] boardCorners = new int[] { 0, 4, 20, 24 };
    public static final int[] oppositeCorner = new int[BOARD_SIZE];
    public static final int[][] boardDistance = new int[BOARD_SIZE][BOARD_SIZE],
        squareDistance = new int[BOARD_SIZE][BOARD_SIZE];
    public static final int[] onboardNeighbourBits = new int[BOARD_SIZE],
        onboardDoubleNeighbourBits = new int[BOARD_SIZE]    // cells within two steps
        ;

    static {
        int row = 0,col = 0;
        // Direction order is counter-clockwise starting from (-1,+1); windNext, directionCells and
        // nextCellInDirection all index by this order, so reordering it changes every direction
        // table.
        int[] dx = new int[] { -1, 0, 1, 1, 1, 0, -1, -1 };     // everything goes around the perimeter
        int[] dy = new int[] { 1, 1, 1, 0, -1, -1, -1, 0 };
        int bitsPerimeter = 0;
        windNext[8] = new int[8];
        for(int i=0;i<dx.length;i++) {   // directionCells -- for animation
            // Relative drawing offset on a 5x5 layout centred at 12, e.g. direction 0 gives 12 - 2
            // + 10 = 20.
            directionCells[i] = 12 + 2 * dx[i] + 10 * dy[i];
            // the two directions either side of this one
            windNext[i] = new int[] { (i + 8 - 1) % 8, (i + 1) % 8 };
            windNext[8][i] = i;
        }
        directionCells[8] = 12;
        // col and row are advanced by hand and must stay in step with cell; col wraps at 5 before
        // it is used.
        for(int cell = 0,k=0;cell<BOARD_SIZE;cell++,col++) {
            for(int i=0;i<BOARD_SIZE;i++) {
                nextCell[cell][i] = middleCell[cell][i] = moveDirection[cell][i] = -1;
            }
            allCells[cell] = cell;
            if (col == 5) { row++; col = 0; }
            boolean isLeft = col == 0,isRight = col == 4;
            if ((isLeft | isRight) && (row == 0 || row == 4)) {
                // Mirrors both coordinates, e.g. cell 4 (col 4, row 0) maps to 0 + 5*4 = 20.
                oppositeCorner[cell] = (4-col) + 5*(4-row);
                isCorner[cell] = true;
            } else {
                oppositeCorner[cell] = -1;
            }
            List<Integer> l1 = new ArrayList<>(8),l2 = new ArrayList<>(4),l3 = new ArrayList<>(4);
            for(int i=0,p=0,q=0;i<dx.length;i++) {  // all possible directions
                nextCellInDirection[i][cell] = -1;
                int dstcol = col + dx[i];
                int dstrow = row + dy[i];
                // Wraps around the edges (torus), so every cell has exactly 8 entries in the
                // urania tables even on the perimeter.
                int next = ((dstcol+5) % 5) + ((dstrow+5) % 5) * 5;
                // all neighbours
                uraniaNeighbours[cell][i] = next;
                // either in the diagonal list, or the orthogonal list
                if (dx[i] != 0 && dy[i] != 0) {
                    uraniaDiagonalNeighbours[cell][p++] = next ;
                } else {
                    uraniaOrthogonalNeighbours[cell][q++] = next;
                }
                // Uses the wrapped neighbour, so edge cells also get directions toward cells on
                // the opposite side.
                moveDirection[cell][next] = i;
                // next cell on the other side
                dstcol = (dstcol+5) % 5 + dx[i];
                dstrow = (dstrow+5) % 5 + dy[i];
                if (dstcol >= 0 && dstcol <= 4 && dstrow >= 0 && dstrow <= 4) {
                    next = dstcol + dstrow * 5;
                    nextCell[cell][uraniaNeighbours[cell][i]] = next;
                    middleCell[cell][next] = uraniaNeighbours[cell][i];
                }
                // on-board neighbours
                dstcol = col + dx[i];
                dstrow = row + dy[i];
                if (dstcol >= 0 && dstcol <= 4 && dstrow >= 0 && dstrow <= 4) {
                    next = dstcol + dstrow * 5;
                    isAdjacent[cell][next] = true;
                    nextCellInDirection[i][cell] = next;
                    l1.add(next);
                    // neighbours
                    if (dx[i]!=0 && dy[i]!=0) {
                        isDiagonallyAdjacent[cell][next] = true;
                        l2.add(next);
                    } else {
                        isOrthogonallyAdjacent[cell][next] = true;
                        l3.add(next);
                    }
                }
            }     // for direction

            onboardNeighbours[cell] = new int[l1.size()];
            // The bitmask relies on BOARD_SIZE < 32 so every cell fits in an int.
            for(int i=0,k2=0;k2<l1.size();k2++) {
                onboardNeighbours[cell][i++] = l1.get(k2);
                onboardNeighbourBits[cell] |= 1<<l1.get(k2);
            }
            onboardDiagonalNeighbours[cell] = new int[l2.size()];
            for(int i=0,k2=0;k2<l2.size();k2++) {
                onboardDiagonalNeighbours[cell][i++] = l2.get(k2);
            }
            onboardOrthogonalNeighbours[cell] = new int[l3.size()];
            for(int i=0,k2=0;k2<l3.size();k2++) {
                onboardOrthogonalNeighbours[cell][i++] = l3.get(k2);
            }

            for(int dstRow=0;dstRow<5;dstRow++) {
                for(int dstCol=0;dstCol < 5;dstCol++) {
                    int cell2 = dstCol + dstRow*5;
                    // True when both cells lie on opposite board edges, e.g. row 0 with row 4, or
                    // col 0 with col 4.
                    isOppositeEdge[cell][cell2] = ((row == 0 || row== 4) && (row+dstRow) == 4)
                        || ((col == 0 || col == 4) && (col+dstCol) == 4);
                    // Chebyshev distance, i.e. the number of king-steps; squareDistance is the
                    // squared Euclidean distance.
                    boardDistance[cell][cell2] = Integer.max(Math.abs(col-dstCol),Math.abs(row-dstRow)) ;
                    squareDistance[cell][cell2] = (col-dstCol)*(col-dstCol)+(row-dstRow)*(row-dstRow);
                }
            }
            isPerimeter[cell] = (col == 0 || col == 4 || row == 0 || row == 4);
            if(isPerimeter[cell]){
                onPerimeter[k++] = cell;
                bitsPerimeter |= 1<<cell;
            }
            rowNumber[cell] = row;
        }

        // finalCellInDirection
        // do this last so that we can assume nextCellInDirection is valid for all cells
        for(int dir=0;dir<8;dir++) {
            for(int cellStart=0;cellStart<BOARD_SIZE;cellStart++) {
                int cell = cellStart, cell2 = cell;
                // Stops on -1, so a cell on the edge in direction dir is its own final cell.
                do {
                    cell2 = cell;
                    cell = nextCellInDirection[dir][cell];
                } while (cell != -1);
                finalCellInDirection[dir][cellStart] = cell2;
            }
        }
        BITS_PERIMETER = bitsPerimeter;
        // Ors in each neighbour's neighbour bits, giving cells within two steps, which includes
        // the cell itself.
        for(int i=0;i<onboardDoubleNeighbourBits.length;i++) {
            for(int j: onboardNeighbours[i]) {
                onboardDoubleNeighbourBits[i] |= onboardNeighbourBits[j];
            }
        }


    }

    private SantoriniConstants() {

    }


    // UI constants
    // and draw settings
    public static final double RATIO = 0.5748502994011976;

    /**
     * Index 0 is never set and stays null; only indices 1 to 3 hold colours.
     */
    public static final Color[] CARD_BG_COLOURS = new Color[4];
    public static final Color[] CARD_TEXT_COLOURS = new Color[4];
    public static final Color[] CARD_TITLE_COLOURS = new Color[4];
    static {
        CARD_BG_COLOURS[1] = Color.BLACK;
        CARD_TEXT_COLOURS[1] = Color.LIGHT_GRAY;
        CARD_TITLE_COLOURS[1] = Color.WHITE;

        CARD_BG_COLOURS[2] = Color.RED;
        CARD_TEXT_COLOURS[2] = Color.LIGHT_GRAY;
        CARD_TITLE_COLOURS[2] = Color.WHITE;

        CARD_BG_COLOURS[3] = Color.GREEN;
        CARD_TEXT_COLOURS[3] = Color.DARK_GRAY;
        CARD_TITLE_COLOURS[3] = Color.WHITE;


    }
}
