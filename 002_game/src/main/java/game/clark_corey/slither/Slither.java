/*
 * Holds a Slither position as three bitboards (all stones, player 1, player 2) plus the mover, a
 * placement-phase flag and an optional pending repair after a restricted move. generateActions
 * builds a cached list of adds, plain moves, restricted moves, the swap and a forced pass.
 * Legality is tested by temporarily editing the mover's board and restoring it. applyAction
 * changes the boards, keeps an XOR hash in step with stones, mover and phase, and flood-fills from
 * the changed stone to detect a win. evaluate fills the empty cells at random and floods from each
 * player's start edge.
 */
package game.clark_corey.slither;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Controller;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.MoveAndDropController;

import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

/**
 * Slither. Each turn a player adds a stone, and outside the placement phase may first
 *  move one of their own stones to an adjacent cell.
 * Player 1 connects the left and right sides, player 2 the top and bottom.
 * A player's stones may not touch only diagonally.
 * The advanced variant, chosen with "isAdvanced", only allows moving a stone whose
 *  orthogonal group touches an enemy stone.
 */
public final class Slither extends BaseGame
{
    /** Board index of the occupancy bitboard. */
    private static final int OCCUPIED = 0;

    // Directions.
    private static final int NW = 0;
    /**
     * Direction numbers index topology.adjacencies()[cell]; the odd values are the orthogonals,
     * which the loops stepping d by 2 from 1 rely on.
     */
    private static final int N =  1;
    private static final int NE = 2;
    private static final int E =  3;
    private static final int SE = 4;
    private static final int S =  5;
    private static final int SW = 6;
    private static final int W =  7;

    /**
     * Each entry is a diagonal direction followed by its two orthogonal neighbours;
     *  a diagonal contact without either orthogonal makes a position illegal.
     */
    private static final int[][] JOINTS = new int[][]
    {
        {NW,N,W},
        {NE,N,E},
        {SW,S,W},
        {SE,S,E}
    };

    /**
     * The four orthogonal neighbours of a destination are the candidate repairs when the moved
     * stone itself sits in an illegal spot.
     */
    private static final int[] ORTHOGONALS = new int[] { N, E, S, W };

    /**
     * First array index is the direction of movement.
     * Second array index 0 lists the directions, relative to the destination, checked when
     *  the vacated cell is illegal; index 1 those checked when the destination is illegal.
     */
    private static final int[][][] CHECKS_BY_DIRN = new int[][][]
    {
        { {SW,SE,NE}, ORTHOGONALS },   // NW
        { {SW,S,SE},  ORTHOGONALS },   // N
        { {SW,SE,NW}, ORTHOGONALS },   // NE
        { {NW,W,SW},  ORTHOGONALS },   // E
        { {SW,NW,NE}, ORTHOGONALS },   // SE
        { {NW,N,NE},  ORTHOGONALS },   // S
        { {NW,SE,NE}, ORTHOGONALS },   // SW
        { {NE,E,SE},  ORTHOGONALS }    // W
    };

    /**
     * Sized cols by rows; creates the boards and bounds flip() when listing empty cells.
     */
    private Context2D context;
    /**
     * The legality checks read only the mover's board, so trial stones are sometimes set there
     * without touching OCCUPIED.
     */
    private IBitBoard2D[] board;
    private int rows, cols;
    /**
     * When true the mover may only add this turn; it is set after a move so the same player then
     * adds, and advancePlayer resets it.
     */
    private boolean isPlacementPhase, isAdvanced;
    /**
     * Non-null only right after a RestrictedMove; while set, generateActions offers only repairing
     * adds. It is replaced, never edited, so copies share it.
     */
    private int[] forcedMove;   // {start position, end position, direction}
    /**
     * Cell of the last Add, or -1 after any other action; the swap at histCount 1 targets it.
     */
    private int lastPos;
    /**
     * sides[p][0] and sides[p][1] flag player p's start and end edge cells by index row*cols+col;
     * written only in init, so copies share it.
     */
    private boolean[][][] sides;
    /**
     * Queue for the breadth-first scans, allocated lazily; the copy constructor leaves it null so
     * each copy allocates its own.
     */
    private int[] stack;

    /** Constructor for use in generating objects from factory. */
    public Slither() {}

    @Override
    public Slither deepCopy() {
        return new Slither(this);
    }

    /**
     * Deep-copies the three bitboards so copies can change stones independently; sides, forcedMove
     * and context are shared by reference.
     */
    public Slither(final Slither that)
    {
        super(that);
        this.board = new IBitBoard2D[this.numPlayers+1];
        this.board[OCCUPIED] = that.board[OCCUPIED].deepCopy();
        this.board[1] = that.board[1].deepCopy();
        this.board[2] = that.board[2].deepCopy();
        this.rows = that.rows;
        this.cols = that.cols;
        this.isPlacementPhase = that.isPlacementPhase;
        this.isAdvanced = that.isAdvanced;
        this.forcedMove = that.forcedMove;
        this.lastPos = that.lastPos;
        this.sides = that.sides;
        this.context = that.context;
    }

    /**
     * Takes the column count from dimensions()[0] and rows from [1], starts with empty boards,
     * player 1 to move in placement phase, and isAdvanced defaulting to false.
     */
    @Override
    public void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);
        rows = topology.dimensions()[1];
        cols = topology.dimensions()[0];
        this.board = new IBitBoard2D[numPlayers+1];
        this.context = new Context2D(cols, rows);
        board[OCCUPIED] = context.createBitBoard2D();
        board[1] = context.createBitBoard2D();
        board[2] = context.createBitBoard2D();
        this.isPlacementPhase = true;
        this.mover = 1;
        this.isAdvanced = JSONUtilities.findBoolean(json, "isAdvanced", false);

        this.sides = new boolean[this.numPlayers+1][2][this.topology.cellCount()];

        // Player 1's edges are column 0 and column cols-1; with cols 5, row 2 marks cells 10 and
        // 14.
        for (int row = 0; row < rows; row++) {
            this.sides[1][0][row*cols] = true;
            sides[1][1][row*cols + cols - 1] = true;
        }

        // Player 2's edges are row 0 and row rows-1; with rows 4 and cols 5, column 1 marks cells
        // 1 and 16.
        for (int col = 0; col < cols; col++) {
            this.sides[2][0][col] = true;
            this.sides[2][1][(rows-1)*cols+col] = true;
        }
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // The list is filled in place and reused, so it must be cleared whenever the state
        // changes, as nullMove does.
        if (!actions.isEmpty())
            return actions;

        // A restricted move must be followed by a repairing add.
        if (forcedMove != null)
            generateForcedMoves();
        else if (isPlacementPhase)
            generateAdds();
        else
        {
            generateAdds();
            generateMoves();
        }

        // The second player may swap after the first move.
        if (this.histCount == 1)
            actions.add(new SwapSides(lastPos));
        // ForcedPass appears only when nothing else does, so at histCount 1 the swap is the last
        // action, which recommendedMoveOrder relies on.
        if (actions.size() == 0)
            actions.add(new ForcedPass());

        return actions;
    }

    /**
     * Runs on the state a RestrictedMove leaves: from empty, to holding the mover's stone. Each
     * empty candidate around to is set on the mover's board only, kept if it, the vacated cell and
     * the moved stone are all legal, then cleared. The BitSet stops a cell found by both passes
     * being added twice; for a move north, the cell south of to (from itself) is in both lists.
     */
    private final void generateForcedMoves()
    {
        int from = this.forcedMove[0];
        int to = this.forcedMove[1];
        int dirn = this.forcedMove[2];
        BitSet added = new BitSet(this.topology.cellCount());
        boolean fromGood = isLegalEmpty(from);
        boolean toGood = isLegalFilled(to);

        // A moved stone meeting its own stone only at a corner is repaired by filling an
        // orthogonal neighbour of to.
        if (!toGood)
        {
            for (int d : CHECKS_BY_DIRN[dirn][1])
            {
                int drop = topology.adjacencies()[to][d];

                if ((drop < 0) || this.board[OCCUPIED].get(drop))
                    continue;

                board[this.mover].set(drop);
                // When drop is from itself, from is no longer empty, so its empty-cell test is
                // skipped.
                boolean success = isLegalFilled(drop) && ((drop == from) || isLegalEmpty(from)) && isLegalFilled(to);
                board[this.mover].clear(drop);

                if (success && !added.get(drop))
                {
                    actions.add(new Add(drop));
                    added.set(drop);
                }
            }
        }

        // For a move north the candidates are SW, S and SE of to, that is from itself and the
        // cells west and east of it.
        if (!fromGood)
        {
            for (int d : CHECKS_BY_DIRN[dirn][0])
            {
                int drop = topology.adjacencies()[to][d];

                if ((drop < 0) || this.board[OCCUPIED].get(drop))
                    continue;

                board[this.mover].set(drop);
                boolean success = isLegalFilled(drop) && ((drop == from) || isLegalEmpty(from)) && isLegalFilled(to);
                board[this.mover].clear(drop);

                if (success && !added.get(drop))
                {
                    actions.add(new Add(drop));
                    added.set(drop);
                }
            }
        }
    }

    /**
     * Scans a copy of the mover's board because the real one is edited during the scan. Each
     * movable stone is lifted, each of its eight empty neighbours is tried, and both boards are
     * restored after every trial, so the state is unchanged on return. A move legal as is becomes
     * a Translate; one breaking the diagonal rule becomes a RestrictedMove only if some single add
     * can repair it.
     */
    private final void generateMoves()
    {
        IBitBoard2D active = this.board[this.mover].deepCopy();

        // The loop relies on trailingZeros giving the lowest set bit and reaching cellCount once
        // the copy is empty.
        for (int from = active.trailingZeros(); from < this.topology.cellCount(); from = active.trailingZeros())
        {
            active.clear(from);

            if (!canMove(from))
                continue;

            // Lifting the stone first lets isLegalEmpty(from) see the cell as empty and stops from
            // counting as a neighbour of to.
            this.board[OCCUPIED].clear(from);
            this.board[this.mover].clear(from);

            for (int d = 0; d < 8; d++)
            {
                int to = this.topology.adjacencies()[from][d];

                if ((to < 0) || this.board[OCCUPIED].get(to))
                    continue;

                this.board[OCCUPIED].set(to);
                this.board[this.mover].set(to);

                boolean fromGood = isLegalEmpty(from);
                boolean toGood = isLegalFilled(to);

                if (fromGood && toGood)
                    actions.add(new Translate(from, to));
                else if (canBeMadeLegal(fromGood, toGood, from, to, d))
                    actions.add(new RestrictedMove(from, to, d));

                this.board[OCCUPIED].clear(to);
                this.board[this.mover].clear(to);
            }

            this.board[OCCUPIED].set(from);
            this.board[this.mover].set(from);
        }
    }

    /**
     * Flipping a copy of the occupancy board within the context yields the empty cells; each is
     * offered if a mover's stone there would have no corner-only contact.
     */
    private final void generateAdds()
    {
        IBitBoard2D empty = this.board[OCCUPIED].deepCopy();
        empty.flip(this.context);

        for (int cell = empty.trailingZeros(); cell < topology.cellCount(); cell = empty.trailingZeros())
        {
            empty.clear(cell);

            if (isLegalFilled(cell))
                actions.add(new Add(cell));
        }
    }

    /**
     * In the advanced variant, walks the mover's orthogonal group breadth-first from cell, with
     * pos reading and ptr writing the shared stack, and returns true at the first orthogonal
     * neighbour held by the opponent; mover^3 maps 1 to 2 and 2 to 1.
     */
    private final boolean canMove(final int cell)
    {
        if (!this.isAdvanced)
            return true;

        if (stack == null)
            stack = new int[this.topology.cellCount()/2+1];

        BitSet visited = new BitSet(this.topology.cellCount());
        int ptr = 0;
        stack[ptr++] = cell;
        visited.set(cell);

        for (int pos = 0; pos < ptr; pos++)
        {
            int next = stack[pos];
            int[] adj = topology.adjacencies()[next];

            for (int d = 1; d < 8; d+=2)
            {
                int ncell = adj[d];

                if ((ncell < 0) || visited.get(ncell))
                    continue;

                if (this.board[this.mover].get(ncell))
                {
                    stack[ptr++] = ncell;
                    visited.set(ncell);
                }
                else if (this.board[this.mover^3].get(ncell))
                    return true;
            }
        }

        return false;
    }

    /**
     * Called by generateMoves with from already cleared and to already set, the same state
     * applyAction leaves after a RestrictedMove. It tests the same candidates as
     * generateForcedMoves and stops at the first success, so a RestrictedMove is offered only when
     * at least one repairing Add will follow.
     */
    private final boolean canBeMadeLegal(final boolean fromGood, final boolean toGood, final int from, final int to, final int dirn)
    {
        if (!toGood)
        {
            for (int d : CHECKS_BY_DIRN[dirn][1])
            {
                int drop = this.topology.adjacencies()[to][d];

                if ((drop < 0) || this.board[OCCUPIED].get(drop))
                    continue;

                board[this.mover].set(drop);
                boolean success = isLegalFilled(drop) && ((drop == from) || isLegalEmpty(from)) && isLegalFilled(to);
                board[this.mover].clear(drop);

                if (success)
                    return true;
            }
        }

        if (!fromGood)
        {
            for (int d : CHECKS_BY_DIRN[dirn][0])
            {
                int drop = this.topology.adjacencies()[to][d];

                if ((drop < 0) || this.board[OCCUPIED].get(drop))
                    continue;

                board[this.mover].set(drop);
                boolean success = isLegalFilled(drop) && ((drop == from) || isLegalEmpty(from)) && isLegalFilled(to);
                board[this.mover].clear(drop);

                if (success)
                    return true;
            }
        }

        return false;
    }

    /**
     * Tests as if the mover had a stone on cell, without reading cell itself. Example: the mover
     * holds NW of cell but neither N nor W, so the two stones would meet only at a corner and the
     * result is false.
     */
    private final boolean isLegalFilled(final int cell) 
    {
        int[] adj = this.topology.adjacencies()[cell];

        for (int[] joint : JOINTS)
        {
            int diag = adj[joint[0]];
        
            if ((diag >= 0) && this.board[this.mover].get(diag) && !this.board[this.mover].get(adj[joint[1]]) && !this.board[this.mover].get(adj[joint[2]]))
                return false;
        }

        return true;
    }

    /**
     * Tests as if cell were empty. Example: the mover holds N and W of cell but not NW; with cell
     * empty those two stones touch only at a corner, so the result is false.
     */
    private final boolean isLegalEmpty(final int cell) 
    {
        int[] adj = this.topology.adjacencies()[cell];

        for (int[] joint : JOINTS)
        {
            int diag = adj[joint[0]];
        
            if ((diag >= 0) && !this.board[this.mover].get(diag) && this.board[this.mover].get(adj[joint[1]]) && this.board[this.mover].get(adj[joint[2]]))
                return false;
        }

        return true;
    }

    /**
     * Each stone change XORs that player's cell hash and each mover or phase change goes through
     * phashes, so hash follows the position incrementally. lastPos and forcedMove are cleared
     * first so only the action that needs them sets them.
     */
    @Override
    public final void applyAction(final ActionInstance ai)
    {
        int from = ai.fromCell(this);
        int to = ai.toCell(this);
        this.lastPos = -1;
        this.forcedMove = null;

        switch (ai.idx()) {
        case Add.IDX:     // Add a stone.
            this.lastPos = to;
            this.board[this.mover].set(to);
            this.board[OCCUPIED].set(to);
            this.hash ^= hashes[this.mover][to];
            this.checkWin(to);
            // After the game's first add the next player is put in placement phase, so the reply
            // can only add or swap; after later adds the next player may move first.
            this.advancePlayer(this.histCount == 0);
            break;

        case Translate.IDX:     // Move a stone; the same player then adds.
            this.hash ^= hashes[this.mover][from];
            this.board[this.mover].clear(from);
            this.board[OCCUPIED].clear(from);
            this.board[this.mover].set(to);
            this.board[OCCUPIED].set(to);
            this.hash ^= hashes[this.mover][to];
            this.checkWin(to);
            // The mover is unchanged; moves are only generated outside placement phase, so this
            // toggle turns the phase bit on and the same player must now add.
            this.isPlacementPhase = true;
            this.hash ^= phashes[0];
            break;

        case SwapSides.IDX:     // Swap sides: the first stone changes owner.
            // Only the owner changes, since OCCUPIED already holds the cell; then the turn passes
            // with placement phase set.
            this.board[1].clear(to);
            this.hash ^= hashes[1][to];
            this.board[2].set(to);
            this.hash ^= hashes[2][to];
            this.advancePlayer(true);
            break;

        case ForcedPass.IDX:
            this.advancePlayer(false);
            break;

        // Sets placement phase without changing stones or mover, as nullMove does outside
        // placement phase.
        case 13:
            this.isPlacementPhase = true;
            this.hash ^= phashes[0];
            break;

        case RestrictedMove.IDX:  // Restricted move; the next add must repair it.
            this.hash ^= hashes[this.mover][from];
            this.board[this.mover].clear(from);
            this.board[OCCUPIED].clear(from);
            this.board[this.mover].set(to);
            this.board[OCCUPIED].set(to);
            this.hash ^= hashes[this.mover][to];
            // The direction lets generateForcedMoves pick its candidates from CHECKS_BY_DIRN.
            this.forcedMove = new int[] { from, to, ((RestrictedMove)ai).direction };
            this.checkWin(to);
            this.isPlacementPhase = true;
            this.hash ^= phashes[0];
            break;
        }
    }

    /**
     * Skips the search until histCount reaches 2*min(rows-1, cols-1), e.g. 8 on a 5x5 board, and
     * when the new stone has no orthogonal friend. Otherwise it floods the mover's orthogonal
     * group from cell and sets winner once the cells seen include both of the mover's edges.
     */
    private final void checkWin(final int cell)
    {
        if (this.histCount < 2*Math.min(rows-1, cols-1))
            return;

        boolean hasNeighbour = false;
        int[] cadj = this.topology.adjacencies()[cell];

        for (int d = 1; d < 8; d+=2)
        {
            hasNeighbour |= ((cadj[d] >= 0) && this.board[this.mover].get(cadj[d]));
        }

        if (!hasNeighbour)
            return;

        if (this.stack == null)
            this.stack = new int[this.topology.cellCount()/2+1];

        BitSet visited = new BitSet(this.topology.cellCount());
        int ptr = 0;
        this.stack[ptr++] = cell;
        visited.set(cell);
        boolean hasStart = false;
        boolean hasEnd = false;

        for (int pos = 0; pos < ptr; pos++)
        {
            int next = this.stack[pos];
            hasStart |= this.sides[this.mover][0][next];
            hasEnd |= this.sides[this.mover][1][next];

            if (hasStart && hasEnd)
            {
                this.winner = this.mover;
                return;
            }

            int[] adj = this.topology.adjacencies()[next];

            for (int d = 1; d < 8; d+=2)
            {
                int ncell = adj[d];

                if ((ncell < 0) || visited.get(ncell) || !this.board[this.mover].get(ncell))
                    continue;

                this.stack[ptr++] = ncell;
                visited.set(ncell);
            }
        }
    }

    /**
     * Swaps mover between 1 and 2 and sets the phase to isPlace, removing then re-adding
     * phashes[0] so the hash carries the phase bit exactly when isPlacementPhase is true.
     */
    private final void advancePlayer(final boolean isPlace)
    {
        this.hash ^= this.phashes[this.mover];
        this.mover = (this.mover == 1) ? 2 : 1;
        this.hash ^= this.phashes[this.mover];

        if (this.isPlacementPhase)
            this.hash ^= this.phashes[0];

        this.isPlacementPhase = isPlace;

        if (this.isPlacementPhase)
            this.hash ^= this.phashes[0];
    }
 
    @Override
    public List<Skin> skins() {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public String getInitialStateDescription() {
        return this.isAdvanced ? "Advanced" : "Standard";
    }

    @Override
    public String stateDescription()
    {
        if (this.winner != 0)
            return super.stateDescription();
        // histCount 0 and 1 are tested before the phase so the opening and the swap turn get their
        // own text.
        if (this.histCount == 0)
            return getPlayerName(this.mover)+" to add a piece.";
        if (this.histCount == 1)
            return getPlayerName(this.mover)+" to add a piece, or swap";
        if (this.isPlacementPhase)
            return getPlayerName(this.mover)+" to add a piece.";

        return getPlayerName(this.mover)+" to move a piece, or add a piece (and skip movement this turn).";
    }

    @Override
    public Controller getController(final int width, final int height) {
        return new MoveAndDropController(this, width, height);
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver) 
    {
        List<DrawableItem> drawables = super.drawables(resolver);

        // Each live cell with a stone yields one item keyed by its owner.
        for (int cell : topology.liveCells())
        {
            if (this.board[1].get(cell))
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(1)));
            else if (this.board[2].get(cell))
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(2)));
        }
        
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Indexed by player; index 0 stays 0.
        final int[] count = new int[this.numPlayers+1];

        for (int cell : this.topology.liveCells())
        {
            if (this.board[1].get(cell))
                count[1]++;

            if (this.board[2].get(cell))
                count[2]++;
        }

        return count;
    }

    /**
     * Changes the boards in place and leaves them full; the diagonal rule is not applied to the
     * filled cells.
     */
    @Override
    public void evaluate()
    {
        // Randomly distribute pieces, checking for win.
        final IBitBoard2D empty = this.board[OCCUPIED].deepCopy();
        empty.flip(this.context);
        final int total = empty.cardinality();
        final int[] perm = FastMaths.randomPermutation(ThreadLocalRandom.current(), total);
        int count = 0;

        for (int cell = empty.trailingZeros(); cell < this.topology.cellCount(); cell = empty.trailingZeros())
        {
            empty.clear(cell);
            board[OCCUPIED].set(cell);
            // Parity of a random permutation of 0..total-1 gives player 1 ceil(total/2) cells and
            // player 2 the rest; for total 7, the four even values go to player 1.
            int p = (perm[count++]&1)+1;
            board[p].set(cell);
        }

        // Flood fill from each player's starting side.
        checkWinForSide(1);

        if (this.winner == 0)
            checkWinForSide(2);

        // Neither player connecting leaves winner at -1.
        if (this.winner == 0)
            this.winner = -1;
    }

    /**
     * Seeds the queue with every stone of who on its start edge, cells 0, cols, 2*cols and so on
     * for player 1 and cells 0 to cols-1 for player 2, then floods orthogonally and sets winner
     * once the end edge is reached. A full cellCount queue fits every cell, since each is queued
     * at most once.
     */
    private final void checkWinForSide(final int who)
    {
        this.stack = new int[this.topology.cellCount()];
        BitSet visited = new BitSet(this.topology.cellCount());
        int ptr = 0;

        if (who == 1)
        {
            for (int cell = 0; cell < this.topology.cellCount(); cell += this.cols)
            {
                if (this.board[who].get(cell))
                {
                    this.stack[ptr++] = cell;
                    visited.set(cell);
                }
            }
        }
        else
        {
            for (int cell = 0; cell < this.cols; cell++)
            {
                if (this.board[who].get(cell))
                {
                    this.stack[ptr++] = cell;
                    visited.set(cell);
                }
            }
        }

        boolean hasStart = false;
        boolean hasEnd = false;

        for (int pos = 0; pos < ptr; pos++)
        {
            int next = this.stack[pos];
            hasStart |= this.sides[who][0][next];
            hasEnd |= this.sides[who][1][next];

            if (hasStart && hasEnd)
            {
                this.winner = who;
                return;
            }

            int[] adj = this.topology.adjacencies()[next];

            for (int d = 1; d < 8; d+=2)
            {
                int ncell = adj[d];

                if ((ncell < 0) || visited.get(ncell) || !this.board[who].get(ncell))
                    continue;

                this.stack[ptr++] = ncell;
                visited.set(ncell);
            }
        }
    }


    /**
     * In the standard game at histCount 1 the swap is appended after the adds, so numActions()-1
     * is its index.
     */
    @Override
    public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth, final int numVisits)
    {
        if (!this.isAdvanced && this.histCount == 1)
            return new int[] { numActions()-1 };   // Consider only the swap action.

        return super.recommendedMoveOrder(searchPlayer, maxDepth, currentDepth, numVisits);
    }


    /**
     * Draws hashes (by piece type and cell), phashes and chashes from one generator obtained for
     * this class.
     */
    @Override
    public void initHashes(final int numPieceTypes, final int numCells, final int numPlayers) 
    {
        final Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, numPieceTypes, numCells);
        phashes = HashGenerator.hashArray1D(r, numPlayers);
        chashes = HashGenerator.hashArray1D(r, numPlayers+2);
    }

    /**
     * Outside placement phase only the move half is skipped and the same player must add;
     * otherwise the turn passes. The cached actions and action hashes are dropped so
     * generateActions rebuilds them.
     */
    @Override
    public void nullMove()
    {
        if (this.isPlacementPhase)
            this.advancePlayer(this.histCount == 0);
        else
        {
            this.isPlacementPhase = true;
            this.hash ^= phashes[0];
        }

        this.histCount++;
        this.actions.clear();
        this.actionHashes = null;
    }
}
