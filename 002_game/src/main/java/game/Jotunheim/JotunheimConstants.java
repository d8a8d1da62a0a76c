package game.Jotunheim;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import world.topology.BaseTopology;

/**
 * Board geometry, bit masks and lookup tables for Jotunheim, all built once in the static
 * initialiser; the class cannot be instantiated.
 */
public class JotunheimConstants
{
    public static final Topology TOPOLOGY;
    
    /** Width and height of the board */
    public static final int BOARD_WIDTH = 6;
    
    /** Size of the board in cells */
    public static final int BOARD_SIZE;
    
    /** Coordinates of the cells removed in the diamond board */
    public static final int[][] DEAD_CELL_COORDS;
    
    /** Tower height for forming domes */
    public static final int DOME_HEIGHT = 4;
    
    /** Tower height for a complete tower */
    public static final int COMPLETE_TOWER_HEIGHT = 7;
    
    /** Cell at the centre of the board */
    public static final int BOARD_CENTRE = 12;
    
    /** Maximum workers in a player's pool */
    public static final int MAX_WORKERS = 5;
    
    /** Number of bits to count the number of pieces in a space */
    public static final int COUNT_BITS = 5;
    
    /** Mask for counting pieces */
    public static final int M_COUNT = (1<<COUNT_BITS)-1;
    
    // ==============================================================================
    
    /** Bits specifically describing Jotunheim's full gameflags */

    // ----------------------------------------- Gameflags -----------------------------------------
    
    /** Gameflag for whether Castor and Pollux are built */
    public static final int F_CASTOR_POLLUX_BUILT = 1<<COUNT_BITS-1;
    
    /** Gameflag for whether the Freya & Aphrodite rule is in play */
    public static final int F_FREYA_APHRODITE = 1<<COUNT_BITS;
    
    /** Gameflag for whether Hades is in play */
    public static final int F_HADES = 1<<COUNT_BITS+1;
    
    /** Gameflag for whether Persephone in play */
    public static final int F_PERSEPHONE = 1<<COUNT_BITS+2;
    
    /** Gameflag for whether Limus is in play */
    public static final int F_LIMUS = 1<<COUNT_BITS+3;
    
    /** Gameflag for whether Hypnus is in play */
    public static final int F_HYPNUS = 1<<COUNT_BITS+4;
    
    /** Gameflag for whether Hera is in play */
    public static final int F_HERA = 1<<COUNT_BITS+5;
    
    /** Gameflag for whether Outdated Hera is in play */
    public static final int F_OLDHERA = 1<<COUNT_BITS+6;
    
    /** Gameflag for the lost state */
    public static final int F_LOST = 1<<COUNT_BITS+7;
    
    /** Gameflag for whether Heroic Labours is in play */
    public static final int F_HERO = 1<<COUNT_BITS+8;
    
    /** Gameflag for whether Ourea is in play */
    public static final int F_OUREA = 1<<COUNT_BITS+9;
    
    /** Gameflag for whether Geras is in play */
    public static final int F_GERAS = 1<<COUNT_BITS+10;
    
    /** Gameflag for whether the Harpies are in play */
    public static final int F_HARPIES = 1<<COUNT_BITS+11;
    
    /** Gameflag for whether Khione is in play */
    public static final int F_KHIONE = 1<<COUNT_BITS+12;
    
    /** Gameflag for whether Daedalus is in play */
    public static final int F_DAEDALUS = 1<<COUNT_BITS+13;
    
    /** Gameflag for whether Arachne is in play */
    public static final int F_PAUL_ARACHNE = 1<<COUNT_BITS+14;
    
    /** Gameflag for whether Eris is in play */
    public static final int F_ERIS = 1<<COUNT_BITS+15;
    
    /** Gameflag for whether Adonis is in play */
    public static final int F_ADONIS = 1<<COUNT_BITS+16;
    
    /** Gameflag for whether Surt is in play */
    public static final int F_SURT = 1<<COUNT_BITS+17;
    
    /** Gameflag for whether Heimdall is in play */
    public static final int F_HEIMDALL = 1<<COUNT_BITS+18;
    
    /** Gameflag for whether Völur is in play */
    public static final int F_VOLUR = 1<<COUNT_BITS+19;
    
    // ----------------------------------------- Bans -----------------------------------------
    
    /** Mask for bans */
    public static final int M_BANS = (1<<COUNT_BITS)-1;
    
    /** Mask for cursed objects */
    public static final int M_CURSES = -12320;

    // ----------------------------------------- Ban flags -----------------------------------------

    /** Bans specific to 3p */
    public static final int F_BAN3P = 1<<0;
    
    /** Bans specific to 4p */
    public static final int F_BAN4P = 1<<1;

    /** Bans for buggy rules */
    public static final int F_BAN_BUGGY = 1<<2;

    /** Bans for wrong rules */
    public static final int F_BAN_WRONG = 1<<3;

    /** Bans for experimental variants or rules fiddles */
    public static final int F_BAN_EXPERIMENTAL = 1<<4;
    
    /** Everything that gets banned by default */
    public static final int F_BAN_ALL = F_BAN_BUGGY | F_BAN_WRONG | F_BAN_EXPERIMENTAL;
    
    /** Bans when experimental rules are allowed */
    public static final int F_BAN_SHOW_EXP = F_BAN_BUGGY | F_BAN_WRONG;

    // ----------------------------------------- "Any move" prize flags -----------------------------------------

    /** Flag to only generate prize moves */
    public static final int F_ANY_PRIZE_MOVE = 1;

    /** Flag to only generate "rescuer" moves */
    public static final int F_ANY_RESCUER_MOVE = 2;

    /** Flag to include actions as well as moves */
    public static final int F_ANY_ACTION = 4;
    
    /**
     * Union of the three "any move" flags, usable to test or clear all of them at once.
     */
    public static final int M_ANY = F_ANY_PRIZE_MOVE | F_ANY_RESCUER_MOVE | F_ANY_ACTION;
    
    /** Flag to set if using the Athena rule */
    public static final int M_ATHENA_LOCK = F_ANY_PRIZE_MOVE | F_ANY_RESCUER_MOVE;

    // ----------------------------------------- Wind -----------------------------------------

    /** Bits giving the direction in which the wind is blowing */
    public static final int S_WIND = 3;
    /**
     * Four bits starting at bit 3, so the wind field spans bits 3 to 6 and sits just above the
     * three setup bits of M_SETUP.
     */
    public static final int M_WIND = 0x0F<<S_WIND;
    
    /** Special value for the wind to indicate a lull */
    public static final int WIND_LULL = 1<<S_WIND;

    // ----------------------------------------- Game stage -----------------------------------------
    
    /** Game stage descriptors */
    public static final int S_SETUP = 0, M_SETUP = 7;

    
    // ==============================================================================
    
    
    // ----------------------------------------- Extra god flags -----------------------------------------

    public static final int F_CHRONUS = 1<<6;
    /**
     * These share bit positions with the gameflags above (for example 1<<6 equals
     * F_FREYA_APHRODITE's 1<<5... shifted by one), so they belong to a different flag word and
     * must not be mixed into the gameflags.
     */
    public static final int F_GAEA = 1<<7;
    public static final int F_CHARYBDIS = 1<<8;
    public static final int F_CHAOS = 1<<9;
    public static final int F_NYXED = 1<<10;

    // ----------------------------------------- Tokens -----------------------------------------

    /** Bits for token owner in space */
    public static final int M_TOKEN_OWNER = 0x03;
    
    /** Bits specifying the type of the token */
    public static final int S_TOKEN_STYLE = 2;
    /**
     * Two bits above the two owner bits: owner is bits 0-1, style is bits 2-3.
     */
    public static final int M_TOKEN_STYLE = 0x03<<S_TOKEN_STYLE;

    /** Bits specifying the flags on a space */
    public static final int BF_FEMALE = 1<<4;
    /**
     * Space flags start at bit 4, directly above M_TOKEN_INFO, so token info and space flags can
     * share one int.
     */
    public static final int BF_WIND = 1<<5;
    public static final int BF_MAD = 1<<6;
    public static final int BF_TRAGIC = 1<<7;
    public static final int BF_ORTHO = 1<<8;
    public static final int BF_DIAG = 1<<9;
    public static final int BF_FROZEN = 1<<10;
    /**
     * A space may carry orthogonal, diagonal or both maze bits; this mask selects either.
     */
    public static final int M_MAZE = BF_ORTHO | BF_DIAG;
    
    /** Bits to keep when building over a space */
    public static final int M_BUILD_KEEP_FLAGS = M_MAZE | BF_TRAGIC | BF_MAD | BF_WIND;
    
    /** Mask for worker flags */
    public static final int M_WORKER_FLAGS = BF_FEMALE | BF_MAD | BF_TRAGIC | BF_FROZEN;
    
    /** Mask for information about the god on a token */
    public static final int M_TOKEN_INFO = M_TOKEN_STYLE|M_TOKEN_OWNER;

    // ----------------------------------------- Flags used in layout design and settings -----------------------------------------

    /** Specific to setup option variants */
    public static final int PF_GENDERED = 1;
    /**
     * Each setup flag is the previous one shifted left, giving bits 0 to 3.
     */
    public static final int PF_START_PERIM = PF_GENDERED<<1;
    public static final int PF_START_OPPOSITE = PF_START_PERIM<<1;
    public static final int PF_SETUP_LATE = PF_START_OPPOSITE<<1;

    /** Indicate the opening setup used in the board layout */
    public static final int PF_BASIC = PF_SETUP_LATE<<1;
    public static final int PF_ADVANCED = PF_BASIC<<1;
    public static final int PF_LEGACY = PF_ADVANCED<<1;

    /** Status of the board layout */
    public static final int PF_UNIMPLEMENTED = PF_LEGACY<<3;
    public static final int PF_OBSOLETE = PF_UNIMPLEMENTED<<2;
    public static final int PF_RANDOMIZED = PF_OBSOLETE<<1;

    /**
     * Takes the next free bit after PF_RANDOMIZED.
     */
    public static final int PF_SETUP_EARLY = PF_RANDOMIZED<<1;

    /** Mask for board origin flags */
    public static final int M_PF_ORIGIN = PF_BASIC | PF_ADVANCED | PF_LEGACY;
    
    
    // ==============================================================================


    // ----------------------------------------- Tags -----------------------------------------

    /** Tags for gods in game descriptions */
    public static final String MGL_GODS_TAG = "gods";
    public static final String MGL_NAMED_GODS_TAG = "namedGods";
    public static final String MGL_GODS_TEXT = "godsText";
    public static final String MGL_GODS_NAME = "godsName";
    public static final String MGL_GODS_IMAGE = "godsImage";
    public static final String MGL_EXP_GODS_TAG = "experimentalGods";

    
    // ----------------------------------------- Domain Information -----------------------------------------

    /** Tyche limit in ADVANCED mode */
    public static final int TYCHE_ADVANCED = 5;
    
    /** Number of extra turns for Chelone */
    public static final int CHELONE_EXTRA_TURN = 3;
    
    /** Maximum number of coins for Chelone */
    public static final int CHELONE_MAX_COINS = 4;
    
    /** Number of towers for Chronus */
    public static final int CHRONUS_TOWERS = 8;
    
    /** Number of spaces for Naglfar */
    public static final int NAGLFAR_SPACES = 5;
    
    /** Limit for Hermes */
    public static final int HERMES_LIMIT = 3;
    
    // ----------------------------------------- Constant data about the environment -----------------------------------------

    public static final int BITS_ALL_SPACES;
    /**
     * Cell bitsets below use bit n for cell n, so BOARD_SIZE must stay within the 32 bits of an
     * int.
     */
    public static final int BITS_PERIMETER;
    public static final int BITS_END;
    public static final int BITS_BIG_END;
    
    /** Adjacency between cells */
    public static final boolean[][] isAdjacent;
    public static final boolean[][] isDiagonallyAdjacent;
    public static final boolean[][] isOrthogonallyAdjacent;
    public static final boolean[][] isOppositeEdge;
    
    /** Flag whether each space is on the perimeter/edge */ 
    public static final boolean[] isPerimeter;
    
    /** Array of space ids on the perimeter */
    public static final int[] onPerimeter;
    
    /** Row of each cell on the board */
    public static final int[] rowNumber;
    
    /** Generic neighbour data */
    public static final int[][] jormungandrNeighbours;
    public static final int[][] uraniaDiagonalNeighbours;
    public static final int[][] uraniaOrthogonalNeighbours;
    
    // Onboard versions
    public static final int[][] onboardNeighbours;
    public static final int[][] onboardDiagonalNeighbours;
    public static final int[][] onboardOrthogonalNeighbours;
    public static final int[][] noNeighbours;
    
    public static final int[] allCells;
    /**
     * Movement tables hold -1 where no cell or direction applies; callers must check for -1 before
     * indexing.
     */
    public static final int[][] nextCell, nextCellInDirection, middleCell;
    public static final int[][] moveDirection, multimoveDirection, wrapDirection, windNext;

    /**
     * Fixed cell ids for the eight corners (the cells with only four neighbours), which hold only
     * for the compacted board produced below.
     */
    public static final int[] boardCorners = new int[] { 0, 1, 6, 11, 12, 17, 22, 23 };
    public static final int[] oppositeCorner;
    public static final int[][] boardDistance;

    public static final int[] onboardNeighbourBits, onboardDoubleNeighbourBits;
    public static final int[] boardHalfBits;
    public static final int[] directionCells;
    /**
     * Order matters: the diamond is built and its dead cells recorded before compacting, and
     * BOARD_SIZE must be known before any per-cell array is sized.
     */
    static 
    {
        // Eight directions indexed 0-7; odd indices are the orthogonal steps (0,+1), (+1,0),
        // (0,-1), (-1,0), and even ones are diagonal.
        int[] dx = new int[] { -1, 0, +1, +1, +1, 0, -1, -1 };
        int[] dy = new int[] { +1, +1, +1, 0, -1, -1, -1, 0 };
        
        // Create the diamond board
        TreeMap<String, Object> topMap = new TreeMap<String, Object>();
        topMap.put("size", BOARD_WIDTH);
        BaseTopology temp = new DiamondTopology();
        temp.init(null, topMap);
        
        // Find where the holes in the diamond are
        ArrayList<int[]> deadCoords = new ArrayList<>();
        for (int c=0; c<temp.cellCount(); ++c)
        {
            // Dead cells are read from the uncompacted diamond, since the compacted topology no
            // longer contains them.
            if (temp.deadCells()[c])
                deadCoords.add(temp.getCell(c).gridPos);
        }
        DEAD_CELL_COORDS = deadCoords.toArray(new int[0][0]);

        // Compact the board        
        temp = new CompactTopology(temp);
        temp.init(null, null);
        TOPOLOGY = temp;
        BOARD_SIZE = TOPOLOGY.cellCount();
        // Sets BOARD_SIZE low bits, one per cell; with 25 cells this gives bits
        // 0 to 24.
        BITS_ALL_SPACES = (1<<BOARD_SIZE)-1;
    
        onboardNeighbours = TOPOLOGY.neighbours();
        noNeighbours = new int[BOARD_SIZE][0];

        int bits_perimeter = 0;
        int bits_end = 0, bits_big_end = 0;
        allCells = new int[BOARD_SIZE];
        isAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE];
        onboardNeighbourBits = new int[BOARD_SIZE];
        nextCellInDirection = new int[8][BOARD_SIZE];
        nextCell = new int[BOARD_SIZE][BOARD_SIZE];
        middleCell = new int[BOARD_SIZE][BOARD_SIZE];
        moveDirection = new int[BOARD_SIZE][BOARD_SIZE];
        multimoveDirection = new int[BOARD_SIZE][BOARD_SIZE];
        wrapDirection = new int[BOARD_SIZE][BOARD_SIZE];
        jormungandrNeighbours = new int[BOARD_SIZE][];
        rowNumber = new int[BOARD_SIZE];
        
        isPerimeter = new boolean[BOARD_SIZE];

        int[] tempAdj = new int[8];
        
        // Create the basic data about the board
        for (int master=0;master<BOARD_SIZE;++master)
        {
            allCells[master] = master;
            for (int c : onboardNeighbours[master])
            {
                isAdjacent[master][c] = true;
                onboardNeighbourBits[master] |= 1<<c;
            }

            int[][] radials = TOPOLOGY.radials()[master];
            rowNumber[master] = TOPOLOGY.getCell(master).gridPos[1];
            // Rows 0 and 5 fall through, so end rows are counted in both BITS_END and
            // BITS_BIG_END, while rows 1 and 4 are only in BITS_BIG_END.
            switch (rowNumber[master])
            {
            case 0: case 5:
                bits_end |= 1<<master;
                // FALL THROUGH BY DESIGN
            case 1: case 4: 
                bits_big_end |= 1<<master;
            default: break;
            }

            // Set up arrays to allow quick indications of movement
            Arrays.fill(nextCell[master], -1);
            Arrays.fill(middleCell[master], -1);
            Arrays.fill(moveDirection[master], -1);
            Arrays.fill(multimoveDirection[master], -1);
            Arrays.fill(wrapDirection[master], -1);
            
            // Get the neighbours for board layout purposes (ignoring dead cells)
            // Fill them in order of their direction from the cell
            // Also set up the cell->cell direction array which will be useful in jormungandr
            int jc = 0;
            for (int d=0;d<8;++d)
            {
                int[] cells = radials[d];
                if (cells.length > 0)
                {
                    // The first cell of a radial is the adjacent step; a second cell, where
                    // present, is the jump target over it.
                    final int next = cells[0];
                    nextCellInDirection[d][master] = next;
                    moveDirection[master][next] = d;
                    for (int c : cells)
                    {
                        multimoveDirection[master][c] = d;
                    }
                    
                    tempAdj[jc++] = next;
                    if (cells.length > 1)
                    {
                        final int last = cells[1];
                        nextCell[master][next] = last;
                        middleCell[master][last] = next;
                    }
                }
                else
                {
                    // We have an edge-cell: the neighbour is across it on the other side
                    nextCellInDirection[d][master] = -1;
                    // Only an odd, orthogonal direction with no cell beyond marks the cell as
                    // perimeter; a missing diagonal does not.
                    if ((d&1) == 1)
                    {
                        bits_perimeter |= 1<<master;
                        isPerimeter[master] = true;
                        
                        // Get the wrap neighbour: the far end of the radial in the opposite direction
                        int[] rad = radials[(d+4)%8];
                        if (rad.length != 0)
                        {
                            // The wrap neighbour is the last cell of the opposite radial, the far
                            // edge reached by going off this side.
                            final int next = rad[rad.length-1];
                            tempAdj[jc++] = next;
                            wrapDirection[master][next] = d;
                        }
                    }
                }
            }
            // Holds only the jc entries filled, so normal neighbours and wrap neighbours appear in
            // direction order.
            jormungandrNeighbours[master] = Arrays.copyOf(tempAdj, jc);
        }
        
        // Set up the bits for the two halves of the board
        int halfBits = (1<<(BOARD_SIZE/2))-1;
        boardHalfBits = new int[] { halfBits << (BOARD_SIZE - BOARD_SIZE/2), halfBits };
        
        // Set up bit array neighbours for checking location stuff.
        onboardDoubleNeighbourBits = new int[BOARD_SIZE];
        for (int i=0; i<onboardDoubleNeighbourBits.length; ++i)
            for (int neighbour : onboardNeighbours[i])
                onboardDoubleNeighbourBits[i] |= onboardNeighbourBits[neighbour];

        // finalize the board-level bitsets
        BITS_PERIMETER = bits_perimeter;
        BITS_END = bits_end;
        BITS_BIG_END = bits_big_end;

        // Now do the supplementary calculations
        directionCells = new int[9];
        isDiagonallyAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE];
        isOrthogonallyAdjacent = new boolean[BOARD_SIZE][BOARD_SIZE];
        isOppositeEdge = new boolean[BOARD_SIZE][BOARD_SIZE];
        onPerimeter = new int[16];

        uraniaOrthogonalNeighbours = new int[BOARD_SIZE][4];
        onboardDiagonalNeighbours = new int[BOARD_SIZE][];
        onboardOrthogonalNeighbours = new int[BOARD_SIZE][];
        // Both names refer to the same array object, not a copy.
        uraniaDiagonalNeighbours = onboardDiagonalNeighbours; 

        boardDistance = new int[BOARD_SIZE][BOARD_SIZE];
        oppositeCorner = new int[BOARD_SIZE];

        // Rows and columns of the compacted board, for edges, corners and distances
        int minCol = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE, minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE;
        for (int c = 0; c < BOARD_SIZE; ++c)
        {
            int[] pos = TOPOLOGY.getCell(c).gridPos;
            minCol = Math.min(minCol, pos[0]);
            maxCol = Math.max(maxCol, pos[0]);
            minRow = Math.min(minRow, pos[1]);
            maxRow = Math.max(maxRow, pos[1]);
        }
        int perimeterCount = 0;
        for (int master = 0; master < BOARD_SIZE; ++master)
        {
            int[] pos = TOPOLOGY.getCell(master).gridPos;
            // Odd directions are orthogonal and even ones diagonal; an orthogonal step off the
            // board wraps to the far end of the opposite radial, as for Jormungandr
            ArrayList<Integer> diagonal = new ArrayList<>(), orthogonal = new ArrayList<>();
            int q = 0;
            for (int d = 0; d < 8; ++d)
            {
                int next = nextCellInDirection[d][master];
                if ((d & 1) == 0)
                {
                    if (next != -1)
                    {
                        diagonal.add(next);
                        isDiagonallyAdjacent[master][next] = true;
                    }
                    continue;
                }
                if (next != -1)
                {
                    orthogonal.add(next);
                    isOrthogonallyAdjacent[master][next] = true;
                }
                else
                {
                    int[] rad = TOPOLOGY.radials()[master][(d + 4) % 8];
                    next = rad.length != 0 ? rad[rad.length - 1] : master;
                }
                uraniaOrthogonalNeighbours[master][q++] = next;
            }
            onboardDiagonalNeighbours[master] = diagonal.stream().mapToInt(Integer::intValue).toArray();
            onboardOrthogonalNeighbours[master] = orthogonal.stream().mapToInt(Integer::intValue).toArray();

            if (isPerimeter[master] && perimeterCount < onPerimeter.length)
                onPerimeter[perimeterCount++] = master;

            oppositeCorner[master] = -1;
            for (int other = 0; other < BOARD_SIZE; ++other)
            {
                int[] opos = TOPOLOGY.getCell(other).gridPos;
                boardDistance[master][other] = Math.max(Math.abs(pos[0] - opos[0]), Math.abs(pos[1] - opos[1]));
                isOppositeEdge[master][other] =
                        (pos[1] == minRow && opos[1] == maxRow) || (pos[1] == maxRow && opos[1] == minRow)
                        || (pos[0] == minCol && opos[0] == maxCol) || (pos[0] == maxCol && opos[0] == minCol);
                // The corner diagonally opposite, where both coordinates mirror
                if (pos[0] + opos[0] == minCol + maxCol && pos[1] + opos[1] == minRow + maxRow
                        && Arrays.binarySearch(boardCorners, other) >= 0)
                    oppositeCorner[master] = other;
            }
        }
        // Drawing cells of the eight directions, a ring round the middle of the board (cell 12 lies on
        // its edge): the cell nearest a step and a half out, the lowest on a tie; the lull keeps
        // BOARD_CENTRE
        for (int d = 0; d < 8; ++d)
        {
            double x = (minCol + maxCol + 3 * dx[d]) / 2.0, y = (minRow + maxRow + 3 * dy[d]) / 2.0, best = Double.MAX_VALUE;
            for (int c = 0; c < BOARD_SIZE; ++c)
            {
                int[] pos = TOPOLOGY.getCell(c).gridPos;
                double dist = (pos[0] - x) * (pos[0] - x) + (pos[1] - y) * (pos[1] - y);
                if (dist < best)
                {
                    best = dist;
                    directionCells[d] = c;
                }
            }
        }
        directionCells[8] = BOARD_CENTRE;
        
        // Wind can veer to either neighbouring direction; after a lull (index 8) it can blow in any direction
        windNext = new int[9][];
        windNext[8] = new int[8];
        for (int d=0;d<dx.length;++d)
        {
            // Neighbouring directions wrap around: direction 0 may veer to 7 or 1.
            windNext[d] = new int[] { (d + dx.length - 1) % dx.length, (d + 1) % dx.length };
            windNext[8][d] = d;
        }
    }
    
    /**
     * Card width divided by height, used to derive one dimension from the other.
     */
    public static final double RATIO = 0.5748502994011976;
    /**
     * Index 0 is null in each colour table, so lookups are meant to start at index 1.
     */
    public static final Color[] CARD_BG_COLOURS = { null, Color.BLACK, Color.RED, Color.GREEN };
    public static final Color[] CARD_TEXT_COLOURS = { null, Color.LIGHT_GRAY, Color.LIGHT_GRAY, Color.DARK_GRAY };
    public static final Color[] CARD_TITLE_COLOURS = { null, Color.WHITE, Color.WHITE, Color.WHITE };

    private JotunheimConstants() { }
};
