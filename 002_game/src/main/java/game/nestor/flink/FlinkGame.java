/*
 * Runs a two-player connection game on a 10x10x10 board of 1000 cells, numbered x + 10y + 100z,
 * where each cell holds 0 or a player number. A static block precomputes coordinates, neighbours
 * and the gap-crossing tables once for all instances. generateActions finds the lowest empty cell
 * in each column and tests each orientation with doesItFitPlane or doesItFit3D, then builds a
 * FlinkAdd carrying a hash from calcHash. applyAction fills the covered cells and runs
 * checkConnections, a depth-first search from the mover's start side to its end side, which sets
 * winner. The stack and cells work arrays are instance state reused on every call.
 */
package game.nestor.flink;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class FlinkGame extends BaseGame {

    /**
     * Direction indices shared by DOFF, OPP, VECTORS, NEIGHBOURS and the EMPTY tables. N, E, S and
     * W stay within a layer, and UP and DOWN change layer.
     */
    static final int N = 0;
    static final int E = 1;
    static final int S = 2;
    static final int W = 3;
    static final int UP = 4;
    static final int DOWN = 5;
    public static final int DIM = 10;

    /**
     * Raw index steps per direction: N is +10 (y + 1), E is +1, UP is +100. They do not stop at
     * edges; NEIGHBOURS does.
     */
    static final int[] DOFF = new int[] { DIM, 1, -DIM, -1, DIM*DIM, -DIM*DIM };
    /**
     * Reverse of each direction, so OPP[N] is S and OPP[UP] is DOWN.
     */
    static final int[] OPP = new int[] { S, W, N, E, DOWN, UP };
    private static final Orientations[] ORIENTATIONS = Orientations.values();

    /**
     * START and END pick the side within CONNECTIONS and BS_CONNECTIONS. Both sides of both
     * players lie in layer 0.
     */
    private static final int START = 0;
    private static final int END = 1;

    // Start and end sides for each player
    private static final int[][][] CONNECTIONS = new int[][][] {
        null,  // no player 0
        {      // player 1, W->E
            {   0,  10,  20,  30,  40,  50,  60,  70,  80,  90 },
            {   9,  19,  29,  39,  49,  59,  69,  79,  89,  99 }
        },
        {      // player 2, S->N
            {   0,   1,   2,   3,   4,   5,   6,   7,   8,   9 },
            {  90,  91,  92,  93,  94,  95,  96,  97,  98,  99 }
        },
    };

    /* BitSet format of the above, for fast accesses */
    private static final BitSet[][] BS_CONNECTIONS = new BitSet[3][2];

    /**
     * X, Y and Z index the coordinate triples in CELL_COORDS and VECTORS.
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    private static final int[][] CELL_COORDS = new int[DIM*DIM*DIM][3];
    private static final int SIDES_ON_CUBE = 6;
    private static final int[][] VECTORS =  new int[SIDES_ON_CUBE][]; // No diagonals for now...
    /**
     * Neighbour cell for each cell and direction, or -1 where the step would leave the cube.
     */
    private static final int[][] NEIGHBOURS = new int[DIM*DIM*DIM][SIDES_ON_CUBE];
    private static final int[][] EMPTY_DIRNS = new int[SIDES_ON_CUBE][]; // Directions from a pebble linking to empty spaces
    private static final int[][][] EMPTY_LINKS = new int[DIM*DIM*DIM][SIDES_ON_CUBE][]; // Indices of pebbles in empty spaces

    static {
        // Row 0 stays null because there is no player 0. Every lookup below uses player 1 or 2.
        for (int p = 1; p <= 2; ++p) {
            for (int side = 0; side <= 1; ++side) {
                BS_CONNECTIONS[p][side] = new BitSet(DIM*DIM*DIM);
                for (int cell : CONNECTIONS[p][side]) {
                    BS_CONNECTIONS[p][side].set(cell);
                }
            }
        }

        // Splits a cell number into coordinates: cell 234 gives x 4, y 3, z 2.
        for (int cell = 0; cell < CELL_COORDS.length; ++cell) {
            CELL_COORDS[cell][0] = cell % DIM;
            CELL_COORDS[cell][1] = (cell / DIM) % DIM;
            CELL_COORDS[cell][2] = (cell / (DIM*DIM)) % DIM;
        }

        // So VECTORS[0] == N, VECTORS[1] == E, etc...
        VECTORS[0] = new int[] { 0, 1, 0 };
        VECTORS[1] = new int[] { 1, 0, 0 };
        VECTORS[2] = new int[] { 0, -1, 0 };
        VECTORS[3] = new int[] { -1, 0, 0 };
        VECTORS[4] = new int[] { 0, 0, 1 };
        VECTORS[5] = new int[] { 0, 0, -1 };

        for (int cell = 0; cell < CELL_COORDS.length; ++cell) {
            for (int d = 0; d < VECTORS.length; ++d) {
                int x = CELL_COORDS[cell][X] + VECTORS[d][X];
                int y = CELL_COORDS[cell][Y] + VECTORS[d][Y];
                int z = CELL_COORDS[cell][Z] + VECTORS[d][Z];
                // Preset to -1 so that any step out of range reads as off-board. For example, cell
                // 9 stepping E gives x 10 and keeps -1.
                NEIGHBOURS[cell][d] = -1;
                if (x >= 0 && x < DIM && y >= 0 && y < DIM && z >= 0 && z < DIM) {
                    NEIGHBOURS[cell][d] = x + (y * DIM) + (z * DIM * DIM);
                }
            }
        }

        // Directions to test from an empty cell, per direction of arrival
        for (int cell = 0; cell < CELL_COORDS.length; ++cell) {
            // After reaching an empty cell, the search may turn sideways or drop down. A
            // horizontal arrival tries the two perpendicular horizontal directions and DOWN, an
            // upward arrival tries all four horizontal directions, and a downward arrival tries
            // none.
            EMPTY_DIRNS[N] = new int[] { E, W, DOWN };
            EMPTY_DIRNS[E] = new int[] { S, N, DOWN };
            EMPTY_DIRNS[S] = new int[] { E, W, DOWN };
            EMPTY_DIRNS[W] = new int[] { S, N, DOWN };
            EMPTY_DIRNS[UP] = new int[] { N, E, S, W };
            EMPTY_DIRNS[DOWN] = new int[] {};
        }
        for (int cell = 0; cell < CELL_COORDS.length; ++cell) {
            // For the four horizontal arrival directions, entry i is
            // NEIGHBOURS[cell][EMPTY_DIRNS[d][i]]. Entries can be -1 at the cube's edges.
            EMPTY_LINKS[cell][N] = new int[] { NEIGHBOURS[cell][E], NEIGHBOURS[cell][W], NEIGHBOURS[cell][DOWN] };
            EMPTY_LINKS[cell][E] = new int[] { NEIGHBOURS[cell][S], NEIGHBOURS[cell][N], NEIGHBOURS[cell][DOWN] };
            EMPTY_LINKS[cell][S] = new int[] { NEIGHBOURS[cell][E], NEIGHBOURS[cell][W], NEIGHBOURS[cell][DOWN] };
            EMPTY_LINKS[cell][W] = new int[] { NEIGHBOURS[cell][S], NEIGHBOURS[cell][N], NEIGHBOURS[cell][DOWN] };
            EMPTY_LINKS[cell][UP] = new int[] { NEIGHBOURS[cell][S], NEIGHBOURS[cell][N], NEIGHBOURS[cell][E], NEIGHBOURS[cell][W] };
            EMPTY_LINKS[cell][DOWN] = new int[] { };
        }
    }


    /* Max possible number of pebbles to place for any one turn */
    private static final int MAX_PIECES = 20;

    /* Number of pieces in an F-cube */
    private static final int CUBES_PER_F = 5;

    /* Cells per layer, also the capacity of the search stack */
    private static final int STACK_MAX_SIZE = DIM * DIM;

    /* Work array for connection testing */
    private final int[] stack = new int[STACK_MAX_SIZE];

    /**
     * Owner of each of the 1000 cells, 0 when empty. It is created in init and cloned by the copy
     * constructor.
     */
    int[] board;

    public FlinkGame() { }

    public FlinkGame(final FlinkGame that) {
        super(that);
        // Cloned so that a copy can play moves without changing the original's board. The stack
        // and cells work arrays are fresh per instance.
        this.board = that.board.clone();
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException {
        super.init(resolver, json);
        // A new zero-filled board after super.init, so every cell starts empty.
        board = new int[DIM*DIM*DIM];
    }

    @Override
    public void initHashes() {
        // Math.pow(DIM, 1) is 10, so a 100-cell layer topology gives 1000 slots per player, one
        // for each 3D cell number that calcHash indexes.
        initHashes(numPlayers+1, topology.cellCount() * (int) Math.pow(DIM,1), numPlayers+1);
    }

    @Override
    public void applyAction(final ActionInstance ai) {
        final FlinkAdd add = (FlinkAdd) ai;
        final int cell = add.cell;
        final Orientations orientation = add.orientation;


        // The covered cells are found by plain index arithmetic with no edge or occupancy check
        // here.
        board[cell] = mover;
        for (final int off : orientation.unsafeOffsets) {
            board[cell+off] = mover;
        }

        // Runs before the draw test below, so a connection completed on the move that reaches the
        // limit counts as a win, not a draw. A null list means no links are gathered.
        checkConnections(mover, null);

        // Declare a draw once the move limit is reached
        if (winner == 0 && histCount >= 39) winner = -1;
        advancePlayer();
    }

    // Neighbour of cell in direction d1
    private static int applyOffsets(final int cell, final int d1) {
        // Gives -1 when the step leaves the cube.
        return NEIGHBOURS[cell][d1];
    }

    private static int applyOffsets(final int cell, final int d1, final int d2) {
        final int cell1 = NEIGHBOURS[cell][d1];
        // Stops at an off-board first step instead of indexing NEIGHBOURS with -1.
        if (cell1 < 0) return cell1;
        return NEIGHBOURS[cell1][d2];
    }

    /** Searches for a chain of the player's pieces from its start side to its end side,
     * setting the winner when the end side is reached.
     * The links followed are added to links when it isn't null.
     */
    private BitSet checkConnections(final int player, final List<Link> links) {

        // Too few moves so far for a connection
        if (histCount < 6) return BS_CONNECTIONS[player][START];

        // Cloned because the result is modified below. The early return above hands back the
        // shared static set itself, so callers must not modify what they get. Start cells are
        // included even when the player does not own them.
        final BitSet connections = (BitSet) BS_CONNECTIONS[player][START].clone();

        // Marks cells already pushed so that each owned cell enters the stack at most once.
        final BitSet tested = new BitSet(DIM*DIM*DIM);

        // Add all the starting points for this player
        int stackPtr = 0;
        // Only the player's own start-side cells seed the search. With none, the loop below does
        // not run and the start set is returned.
        for (final int cell : CONNECTIONS[player][START]) {
            if (board[cell] == player) {
                stack[stackPtr++] = cell;
                connections.set(cell);
                tested.set(cell);
            }
        }

        // Do stack-based search
        while (stackPtr > 0) {
            // Pops the latest cell, so the search runs depth first.
            final int cell = stack[--stackPtr];
            for (int d = 0; d < SIDES_ON_CUBE; ++d) {  // No diagonals for now...
                final int ncell = NEIGHBOURS[cell][d];
                if (ncell < 0) continue; // Moved beyond the edge

                if (board[ncell] == player) {
                    if (tested.get(ncell)) continue;
                    // Need more stringent check here:
                    // Generate rays to all other dirns that aren't in line
                    boolean isConnected = false;
                    // A direct step from cell to ncell along d counts only if, in some direction
                    // other than d, its reverse or DOWN, the cells beside both pieces are empty or
                    // off-board. For cells 0 and 1 (d = E), the test tries N, S and UP; it passes,
                    // for example, when cells 10 and 11 are both empty.
                    for (int dd = 0; !isConnected && dd < SIDES_ON_CUBE; ++dd) {
                        if (!(d == dd || d == OPP[dd] || dd == DOWN)) {
                            isConnected |= visualConnection(cell, ncell, dd);
                        }
                    }
                    if (isConnected) {
                        tested.set(ncell);
                        connections.set(ncell);
                        stack[stackPtr++] = ncell;
                        if (links != null) {
                            links.add(new Link(cell,ncell,d));
                        }
                    }
                }
                else if (board[ncell] == 0) {
                    // Crosses the empty cell to cells beyond it, turning sideways or dropping
                    // down. If cell 5 is owned and cell 15 (N of it) is empty, EMPTY_LINKS[15][N]
                    // holds 16, 14 and -1, so an owned 16 joins the chain.
                    for (int dd = 0; dd < EMPTY_LINKS[ncell][d].length; ++dd) {
                        final int nncell = EMPTY_LINKS[ncell][d][dd];
                        if (nncell >= 0 && board[nncell] == player) {
                            // Set even for cells already tested. Only untested cells are pushed,
                            // and two links are recorded for them: one into the gap and one out of
                            // it.
                            connections.set(nncell);
                            if (!tested.get(nncell)) {
                                stack[stackPtr++] = nncell;
                                if (links != null) {
                                    links.add(new Link(cell,ncell,d));
                                }
                                if (links != null) {
                                    links.add(new Link(ncell,nncell,EMPTY_DIRNS[d][dd]));
                                }
                                tested.set(nncell);
                            }
                        }
                    }

                }
            }

            // Win if we've reached the end state
            if (connections.intersects(BS_CONNECTIONS[player][END])) {
                winner = player;
                return connections;
            }
        }

        // The end side wasn't reached
        return connections;
    }

    // Are the cells next to both cell and ncell in direction d empty
    private boolean visualConnection(final int cell, final int ncell, final int d) {
        final int t1 = NEIGHBOURS[cell][d];
        final int t2 = NEIGHBOURS[ncell][d];
        // A neighbour off the cube does not block; only an occupied cell does.
        if (t1 >= 0 && board[t1] != 0) return false;
        if (t2 >= 0 && board[t2] != 0) return false;
        return true;
    }

    /**
     * Uses the copy constructor, so the board is cloned.
     */
    @Override public FlinkGame deepCopy() { return new FlinkGame(this); }

    @Override
    public List<ActionInstance> generateActions() {

        // Reuse the list if it is already generated
        if (!actions.isEmpty()) return actions;

        ((ArrayList) actions).ensureCapacity(DIM*DIM*DIM);

        // Go across each row and load up all possible moves
        for (int base = 0; base < STACK_MAX_SIZE; ++base) {
            // Work out the stack size first
            int cell = base;
            // Climbs the column while cells are occupied. In column 5, with cells 5 and 105
            // filled, cell stops at 205.
            while (cell + STACK_MAX_SIZE < DIM*DIM*DIM && board[cell] != 0) {
                cell += STACK_MAX_SIZE; // Increment up one level
            }
            // Skips columns whose climb reached the top layer (cell 900 or more), even when that
            // top cell is empty.
            if (cell + STACK_MAX_SIZE >= DIM*DIM*DIM) continue;

            // Then once we know the stack size, bake in the required cells
            for (final Orientations o : ORIENTATIONS) {
                // The anchor is the column's first empty cell plus the orientation's offset. Flat
                // and 3D orientations use different fit tests.
                if ((o.isFlat && doesItFitPlane(cell+o.offset, o)) ||
                    (!o.isFlat && doesItFit3D(cell+o.offset, o))) {
                    long relHash = calcHash(cell+o.offset, o);
                    actions.add(new FlinkAdd(relHash,cell+o.offset, o));
                }
            }
        }


        return actions;
    }

    /**
     * XORs the mover's keys for five cells, following the same steps the fit tests take (d0, d0
     * then d1, d2, d3), plus phashes[0]. It is called only after a fit test has confirmed that
     * those four steps land on the cube, so no -1 index reaches hashes.
     */
    private long calcHash(final int cell, final Orientations orientation) {
        long newhash = 0;

        newhash ^= hashes[mover][cell];
        newhash ^= hashes[mover][applyOffsets(cell, orientation.directions[0])];
        newhash ^= hashes[mover][applyOffsets(cell, orientation.directions[0], orientation.directions[1])];
        newhash ^= hashes[mover][applyOffsets(cell, orientation.directions[2])];
        newhash ^= hashes[mover][applyOffsets(cell, orientation.directions[3])];
        newhash ^= phashes[0];
        return newhash;
    }


    /**
     * Scratch space for doesItFit3D, overwritten on each call, so calls on one instance cannot
     * overlap.
     */
    final int[] cells = new int[5];
    private boolean doesItFit3D(final int cell, final Orientations orientation) {

        cells[0] = cell;
        cells[1] = applyOffsets(cell, orientation.directions[0]);
        // The anchor is stored without tests, while each of the four cells reached from it must
        // exist and be empty.
        if (cells[1] < 0 || board[cells[1]] != 0) return false;
        cells[2] = applyOffsets(cells[1], orientation.directions[1]);
        if (cells[2] < 0 || board[cells[2]] != 0) return false;
        cells[3] = applyOffsets(cell, orientation.directions[2]);
        if (cells[3] < 0 || board[cells[3]] != 0) return false;
        cells[4] = applyOffsets(cell, orientation.directions[3]);
        if (cells[4] < 0 || board[cells[4]] != 0) return false;

        // Is each of the cells in turn supported?
        for(int test : cells) {

            int support = NEIGHBOURS[test][DOWN];
            // A cell in layer 0, or one resting on an occupied cell, needs nothing more.
            if (support < 0 || board[support] != 0) continue;

            // Must be holding up another cell in our set
            boolean isSupported = false;
            // Otherwise the empty cell underneath must be one of the piece's own five cells. For
            // example, a cell in layer 2 above the piece's own layer-1 cell passes.
            for (int s : cells) {
                if (s == support) {
                    isSupported = true;
                    break;
                }
            }
            if (!isSupported) return false;
        }

        return true;
    }


    private boolean doesItFitPlane(final int cell, final Orientations orientation) {

        // Checks the four cells reached from the anchor. Each must exist, be empty, and sit either
        // in layer 0 or on an occupied cell.
        int test = applyOffsets(cell, orientation.directions[0]);
        if (test < 0 || board[test] != 0) return false;
        if (NEIGHBOURS[test][DOWN] >= 0 && board[NEIGHBOURS[test][DOWN]] == 0) return false;

        test = applyOffsets(test, orientation.directions[1]);
        if (test < 0 || board[test] != 0) return false;
        if (NEIGHBOURS[test][DOWN] >= 0 && board[NEIGHBOURS[test][DOWN]] == 0) return false;

        test = applyOffsets(cell, orientation.directions[2]);
        if (test < 0 || board[test] != 0) return false;
        if (NEIGHBOURS[test][DOWN] >= 0 && board[NEIGHBOURS[test][DOWN]] == 0) return false;

        test = applyOffsets(cell, orientation.directions[3]);
        if (test < 0 || board[test] != 0) return false;
        if (NEIGHBOURS[test][DOWN] >= 0 && board[NEIGHBOURS[test][DOWN]] == 0) return false;

        return true;
    }

    @Override
    public List<Skin> skins() {
        final List<Skin> results = super.skins();
        // Appends the piece skin after the base game's skins, keeping their order.
        results.add( new FlinkPiece() );
        return results;
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver) {
        final List<DrawableItem> results = super.drawables(resolver);

        final List<Link> wlinks = new ArrayList<>();
        final List<Link> blinks = new ArrayList<>();

        for (int cell = 0; cell < board.length; ++cell) {
            if (board[cell] != 0) {
                // The skin key combines the owner with the layer, cell / 100.
                results.add( new DrawableItem(cell, FlinkPiece.key(board[cell], cell / 100)) );
                System.out.println(cell + "(" + topology.cellToDescription(cell % 100) + "T" + cell/100 +"): " + FlinkPiece.key(board[cell], cell / 100));
            }
        }

        // Only links with a horizontal direction (below UP) get a debug marker, labelled by
        // FlinkPiece.LABELS for that direction.
        for (final Link l : wlinks) {
            if (l.dirn < UP) {
                results.add(new DrawableItem( l.cell, "wdebug" + FlinkPiece.LABELS[l.dirn]));
            }
        }
        for (final Link l : blinks) {
            if (l.dirn < UP) {
                results.add(new DrawableItem( l.cell, "bdebug" + FlinkPiece.LABELS[l.dirn]));
            }
        }

        return results;
    }

    @Override public int[] getOwnedPieceCounts() {
        // Only slot 0 is filled, with the move count; the slots for players 1 and 2 stay 0.
        final int[] counts = new int[3];
        counts[0] = histCount;
        return counts;
    }

    /**
     * Delegates to the shared default null move.
     */
    @Override public void nullMove() { defaultNullMove(); }


}
