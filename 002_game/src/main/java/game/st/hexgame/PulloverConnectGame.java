package game.st.hexgame;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * A two player connection game. Players place stones on empty cells next to
 * existing stones. When a placement leaves an empty cell on one side and a run
 * of stones on the opposite side, the farthest stone of that run is pulled into
 * the empty cell. A player wins by connecting their two opposite edges.
 */
public final class PulloverConnectGame extends BaseGame
{
    /**
     * The starting edges for each player.
     */
    private IBitBoard2D[] side1;

    /**
     * The opposite edges for each player.
     */
    private IBitBoard2D[] side2;

    /**
     * Shared by all copies of a position; built once from the topology dimensions in init.
     */
    private Context2D context;

    /**
     * The board is a set of three bitboards: index 0 holds the live cells,
     * indexes 1 and 2 hold each player's stones.
     */
    private IBitBoard2D[] board;

    public PulloverConnectGame()
    {
    }

    @Override
    public final PulloverConnectGame deepCopy()
    {
        return new PulloverConnectGame(this);
    }

    /**
     * Copy constructor for deepCopy. The context and edge bitboards are never changed after init,
     * so copies share them. The three board planes change on every move, so each copy gets its
     * own.
     */
    public PulloverConnectGame(PulloverConnectGame that)
    {
        super(that);

        // Only need one copy of these.
        this.context = that.context;
        this.side1 = that.side1;
        this.side2 = that.side2;

        // Deep copy bitboards.
        this.board = new IBitBoard2D[] { that.board[0].deepCopy(), that.board[1].deepCopy(), that.board[2].deepCopy() };
    }

    @Override
    public final void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);

        // The context must be built before any bitboard, because every plane and edge board is
        // created from it.
        this.context = new Context2D(this.topology.dimensions());
        this.board = new IBitBoard2D[] { context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D() };

        // Player 2 starts with a stone in the centre cell.
        final int centre = this.topology.cellCount() / 2;
        // Centre is cellCount / 2, rounded down. For example, 121 cells put the stone on cell 60.
        // The stone is set directly, without XOR into the hash, so the start hash does not include
        // it.
        this.board[2].set(centre);

        // Set the live cells in board 0.
        for (final int cell : this.topology.liveCells())
        {
            this.board[0].set(cell);
        }

        // Create the player edges.
        side1 = new IBitBoard2D[3];
        side1[1] = context.createBitBoard2D();
        side1[2] = context.createBitBoard2D();
        side2 = new IBitBoard2D[3];
        side2[1] = context.createBitBoard2D();
        side2[2] = context.createBitBoard2D();

        final int COLS = this.topology.dimensions()[0];
        final int ROWS = this.topology.dimensions()[1];

        // Player 1's edges are the first row (cells 0..COLS-1) and the last row, found by
        // mirroring the cell index.
        for (int col = 0; col < COLS; ++col)
        {
            side1[1].set(col);
            side2[1].set(this.topology.cellCount() - 1 - col);
        }

        // Player 2's edges are the first column (row * COLS) and its mirror, the last column.
        for (int row = 0; row < ROWS; ++row)
        {
            final int cell = row * COLS;
            side1[2].set(cell);
            side2[2].set(this.topology.cellCount() - 1 - cell);
        }
    }

    @Override
    public String name()
    {
        return super.defaultName();
    }

    @Override
    public String getInitialStateDescription()
    {
        return super.getInitialStateDescription();
    }

    /**
     * Generates an action for every empty live cell adjacent to an occupied
     * cell. If no actions have been generated, add a forced pass.
     */
    @Override
    public final List<ActionInstance> generateActions()
    {
        // Actions are cached once generated. A cleared list means the position must regenerate
        // them.
        if (!this.actions.isEmpty()) return this.actions;

        final IBitBoard2D occupied = targetCells();

        // Each empty cell adjacent to a stone is a target.
        for (int cell = occupied.nextSetBit(0); cell >= 0; cell = occupied.nextSetBit(cell + 1))
        {
            this.actions.add(new Add(cell));
        }

        // There is always at least one stone, so in practice this runs only when no empty live
        // cell borders a stone.
        if (this.actions.isEmpty())
        {
            // No target cells, so the player must pass.
            this.actions.add(new ForcedPass());
        }
        return this.actions;
    }

    /**
     * Calculate the bitboard representing the empty live cells adjacent to an
     * occupied cell of any player.
     * 
     * @return the target cells
     */
    private IBitBoard2D targetCells()
    {
        // The copy keeps the player planes from being changed by the or and the adjacency step.
        IBitBoard2D occupied = this.board[1].deepCopy();
        occupied.or(this.board[2]);
        // Cells adjacent to a stone, excluding the stones themselves.
        occupied = occupied.allHexAdjacentExclusive(this.context);

        // Keep only live cells.
        occupied.and(this.board[0]);

        return occupied;
    }

    /**
     * Add the stone to intersection point indicated by cell and check for
     * jumps.
     */
    @Override
    public final void applyAction(final ActionInstance ai)
    {
        // Add a stone to the board.
        if (ai.isPass())
        {
            // A pass ends the game as a draw (-1) rather than passing the turn.
            this.winner = -1;
        }
        else
        {
            final int to = ai.toCell(this);
            set(this.mover, to);

            // Check all rays from the piece.
            checkJumps(this.topology.radials()[to][0], this.topology.radials()[to][3]);
            checkJumps(this.topology.radials()[to][1], this.topology.radials()[to][4]);
            checkJumps(this.topology.radials()[to][2], this.topology.radials()[to][5]);

            // The mover is checked first, so if one move connects both players, the mover wins.
            if (checkWinner(this.context, this.side1[this.mover], this.side2[this.mover], this.board[this.mover]))
            {
                this.winner = this.mover;
            }
            else if (checkWinner(this.context, this.side1[this.mover ^ 3], this.side2[this.mover ^ 3], this.board[this.mover ^ 3]))
            {
                // Current position is a win for other player.
                this.winner = this.mover ^ 3;
            }
        }

        // The mover changes only on odd history counts.
        if ((this.histCount & 1) == 1) advancePlayer();
    }

    /**
     * Returns true when the player's stones on the start edge connect, through adjacent own
     * stones, to any cell of the end edge. An empty start edge gives false.
     */
    private static boolean checkWinner(final Context2D context, final IBitBoard2D start, final IBitBoard2D end, final IBitBoard2D plane)
    {
        final IBitBoard2D test = start.deepCopy();

        // The player's stones on the starting edge.
        test.and(plane);

        // Flood fill through the player's connected stones.
        BitBoard2DUtils.accreteHex(context, test, plane);

        // If the flood fill reaches the opposite edge, the board is a win for
        // the player.
        if (test.intersects(end)) return true;

        return false;
    }

    /**
     * Set a playing piece.
     * 
     * @param who
     *            [1,2]
     * @param cell
     */
    private final void set(final int who, final int cell)
    {
        this.board[who].set(cell);
        // Set and clear both XOR the same per player, per cell key, so set then clear returns the
        // hash to its earlier value. Set must not be called on a cell the player already holds.
        this.hash ^= this.hashes[who][cell];
    }

    /**
     * Clear a board position. A caveat is that there is no way to know if the
     * cell was occupied. We use the bitboard to iterate all players.
     * 
     * @param cell
     */
    private final void clear(final int cell)
    {
        // Every player plane is checked, so only the plane that actually holds the stone changes
        // the hash.
        for (int idx = 1; idx <= this.numPlayers; ++idx)
        {
            if (this.board[idx].get(cell))
            {
                this.board[idx].clear(cell);
                this.hash ^= this.hashes[idx][cell];
            }
        }
    }

    /**
     * Find the owner of the cell, if there is one. A caveat is that there is no
     * way to know if the cell was occupied. We use the bitboard to iterate all
     * players.
     * 
     * @param cell
     */
    private final int owner(final int cell)
    {
        for (int idx = 1; idx <= this.numPlayers; ++idx)
        {
            if (this.board[idx].get(cell)) return idx;
        }
        // 0 means empty. This is the value isEmpty and notEmpty test against.
        return 0;
    }

    /**
     * Check two opposite radials for an empty cell on one side and a stone on
     * the other, and pull the stones if so.
     * 
     * @param line1GE1pt
     * @param line2GE1pt
     */
    private void checkJumps(final int[] line1GE1pt, final int[] line2GE1pt)
    {
        // A cell on the board edge has an empty ray, and no pull is possible along it.
        if (line1GE1pt.length == 0 || line2GE1pt.length == 0) return;

        // Only the first cell of each ray is tested. An empty cell on one side and a stone on the
        // other pulls the far run toward the placed stone. At most one direction pulls per pair.
        if (isEmpty(line1GE1pt[0]) && notEmpty(line2GE1pt[0])) doJump(line1GE1pt[0], line2GE1pt);
        else if (isEmpty(line2GE1pt[0]) && notEmpty(line1GE1pt[0])) doJump(line2GE1pt[0], line1GE1pt);
    }

    /**
     * Move the farthest stone of the contiguous run on the ray into the empty
     * destination cell.
     * 
     * @param dest
     * @param ray
     */
    private void doJump(final int dest, final int[] ray)
    {
        // checkJumps only calls this when ray[0] is occupied, so the loop always sets pos to a
        // real cell before it breaks.
        int pos = -1;

        // Find the last stone before the first empty cell.
        for (final int rcell : ray)
        {
            if (this.isEmpty(rcell)) break;
            pos = rcell;
        }

        // Move that stone to the destination.
        this.set(this.owner(pos), dest);
        this.clear(pos);
    }

    private boolean isEmpty(final int cell)
    {
        if (owner(cell) == 0) return true;
        return false;
    }

    private boolean notEmpty(final int cell)
    {
        if (owner(cell) != 0) return true;
        return false;
    }

    @Override
    public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public final String stateDescription()
    {
        return super.stateDescription();
    }

    @Override
    public final List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);

        for (final int cell : this.topology.liveCells())
        {
            final int owner = owner(cell);
            if (owner != 0)
            {
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(owner)));
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        final int[] counts = new int[3];
        counts[1] = this.board[1].cardinality();
        counts[2] = this.board[2].cardinality();
        return counts;
    }

    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        final Random r = HashGenerator.classRng(this.getClass());
        this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
