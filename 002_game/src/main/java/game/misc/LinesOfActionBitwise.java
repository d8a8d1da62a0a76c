/*
 * Plays a two-player connection game on at most 64 cells, holding each player's pieces and their
 * union as bit masks, one long each. Alongside the masks it keeps piece counts for every row,
 * column and both diagonal directions; add and vacate update these together with the hash, so
 * generateActions reads a move's exact length from the line the piece stands on. applyAction moves
 * a piece, capturing an enemy on the target, and then tests both sides for a single 8-connected
 * group with a bitwise flood fill. The game ends when a winner is set or maxMoves is reached.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;

import world.piece.skin.GoStoneSkin;

public final class LinesOfActionBitwise extends BaseGame
{
    /**
     * Index of the union mask in bboard; players use 1 and 2, and mover ^ 3 maps either player to
     * the other.
     */
    private final static int ALL = 0;
    private final static long FLAGS_RIGHT = 0x8080_8080_8080_8080L;
    private final static long FLAGS_LEFT  = 0x0101_0101_0101_0101L;
    /**
     * MASK_RIGHT has the top bit of every byte clear and MASK_LEFT the bottom bit, so a bit
     * shifted across a byte boundary is dropped; isConnected uses this to stop sideways spread.
     */
    private final static long MASK_RIGHT = 0x7f7f_7f7f_7f7f_7f7fL;
    private final static long MASK_LEFT  = 0xfefe_fefe_fefe_fefeL;
    private long[] bboard;
    /**
     * Pieces per column, indexed by x.
     */
    private int[] nCounts;
    /**
     * Pieces per row, indexed by y.
     */
    private int[] eCounts;
    /**
     * Pieces per diagonal, indexed by x + ROWS - y - 1, so indexes run from 0 to ROWS + COLS - 2;
     * on an 8 by 8 board, cell (0, 7) uses 0 and cell (7, 0) uses 14.
     */
    private int[] neCounts;
    /**
     * Pieces per anti-diagonal, indexed by x + y.
     */
    private int[] seCounts;
    private int ROWS, COLS;

    public LinesOfActionBitwise()
    {
    }

    @Override
    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        // Arrays are only allocated once; re-initialising clears them before
        // processMglStartSection sets the pieces.
        if (bboard == null)
        {
            // Each cell is one bit of a long, so more than 64 cells cannot be represented.
            if (topology.cellCount() > 64)
                throw new UnsupportedOperationException("Highly tuned implementation - maximum board size is 64 cells");

            final int[] dim = topology.dimensions();

            ROWS = dim[1];
            COLS = dim[0];
            bboard = new long[numPlayers + 1];

            nCounts  = new int[COLS];
            eCounts  = new int[ROWS];
            neCounts = new int[ROWS + COLS - 1];
            seCounts = new int[ROWS + COLS - 1];
        }
        else
        {
            Arrays.fill(bboard, 0L);
            Arrays.fill(nCounts, 0);
            Arrays.fill(eCounts, 0);
            Arrays.fill(neCounts, 0);
            Arrays.fill(seCounts, 0);
        }

        processMglStartSection(json);
    }

    @Override
    public final void setPiecesForOwner(int owner, String... posns)
    {
        for (String cellName : posns)
        {
            // Cell names are resolved through the topology and placed through add, so line counts
            // and hash are built along with the masks.
            int cellId = topology.descriptionToCell(cellName).cellId;
            add(cellId, owner);
        }
    }

    public LinesOfActionBitwise(LinesOfActionBitwise that)
    {
        super(that);

        // All arrays are cloned, so a copy can be played independently.
        this.bboard = that.bboard.clone();
        this.nCounts = that.nCounts.clone();
        this.eCounts = that.eCounts.clone();
        this.neCounts = that.neCounts.clone();
        this.seCounts = that.seCounts.clone();
        this.ROWS = that.ROWS;
        this.COLS = that.COLS;
    }

    /**
     * Places player's piece on cell; on an empty cell it also counts the piece in its row, column
     * and both diagonals.
     */
    private final void add(int cell, int player)
    {
        final long flag = 1L << cell;

        if (!isEmpty(cell))
        {
            // Capture: remove the opponent's piece; line counts are unchanged as the cell stays occupied.
            hash ^= hashes[mover ^ 3][cell];
            bboard[mover ^ 3] &= ~flag;
        }
        else
        {
            final int[] coords = topology.getCell(cell).gridPos;
            final int x = coords[0];
            final int y = coords[1];
            ++eCounts[y];
            ++nCounts[x];
            ++seCounts[x + y];
            ++neCounts[x + ROWS - y - 1];
        }

        hash ^= hashes[player][cell];
        bboard[player] |= flag;
        bboard[ALL]    |= flag;
    }

    /**
     * Clears the piece from cell and its four line counts; it removes mover's bit and key, so the
     * cell must hold a piece of the side to move.
     */
    private final void vacate(int cell)
    {
        final long mask = ~(1L << cell);
        final int[] coords = topology.getCell(cell).gridPos;
        final int x = coords[0];
        final int y = coords[1];
        --eCounts[y];
        --nCounts[x];
        --seCounts[x + y];
        --neCounts[x + ROWS - y - 1];
        hash ^= hashes[mover][cell];
        bboard[mover] &= mask;
        bboard[ALL]   &= mask;
    }

    @Override
    public final boolean isTerminal()
    {
        // A maxMoves of 0 or below means there is no move limit.
        if ((maxMoves > 0 && histCount >= maxMoves) || winner != 0)
            return true;

        return false;
    }

    @Override
    public final int mcScore(int player)
    {
        if (!isTerminal())
            return 0;

        // Draws and unfinished games score 0; otherwise the winner gets 1 and the other player -1.
        if (winner <= 0)
            return 0;

        return player == winner ? 1 : -1;
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        if (actions.size() > 0)
            return actions;

        long pieces = bboard[mover];

        while (pieces != 0)
        {
            // Takes the lowest set bit and clears it, so each of the mover's pieces is visited
            // once.
            final int cell = Long.numberOfTrailingZeros(pieces);
            final long flag = 1L << cell;
            pieces &= ~flag;
            final int[] coords = topology.getCell(cell).gridPos;
            final int x = coords[0];
            final int y = coords[1];

            // Directions d and d + 4 share a line, so both look up the same count.
            for (int d = 0; d < 8; ++d)
            {
                final int distance = directionToDistance(x, y, d);
                checkMove(cell, d, distance);
            }
        }

        // A player with no legal move must pass.
        if (actions.isEmpty())
            actions.add(new ForcedPass());

        return actions;
    }

    /**
     * Returns the number of pieces on the line through (x, y) along direction d, which is the
     * exact distance a move must travel; it is at least 1 because the piece itself counts.
     */
    private final int directionToDistance(int x, int y, int d)
    {
        switch (d)
        {
            case 0: case 4:  return seCounts[x + y];
            case 1: case 5:  return nCounts[x];
            case 2: case 6:  return neCounts[x + ROWS - y - 1];
            case 3: case 7:  return eCounts[y];
            default: return -1;
        }
    }

    private final void checkMove(int from, int d, int distance)
    {
        // The ray lists cells outward from from, so ray[distance - 1] is the landing cell; the ray
        // must be long enough and the landing cell must not hold a friend.
        final int[] ray = topology.radials()[from][d];

        if (ray.length >= distance && !isFriend(ray[distance - 1]))
        {
            // Friendly pieces may be passed over but enemies may not; with distance 3 the check
            // covers ray[0] and ray[1] before landing on ray[2].
            for (int steps = 0; steps < distance - 1; ++steps)
                if (isEnemy(ray[steps]))
                    return;

            actions.add(new Translate(from, ray[distance - 1]));
        }
    }

    private boolean isEmpty(int cell)
    {
        if (0L == (bboard[ALL] & (1L << cell)))
            return true;

        return false;
    }

    private boolean isEnemy(int cell)
    {
        if (0L != (bboard[mover ^ 3] & (1L << cell)))
            return true;

        return false;
    }

    private boolean isFriend(int cell)
    {
        if (0L != (bboard[mover] & (1L << cell)))
            return true;

        return false;
    }

    @Override
    public final void applyAction(ActionInstance ai)
    {
        if (!ai.isPass())
        {
            final Translate tr = (Translate) ai;
            final int from = tr.getFrom();
            final int to = tr.getTo();
            // vacate must run before add: add then sees whether the target holds an enemy and
            // captures it without changing line counts, so the line totals drop by exactly the one
            // piece removed.
            vacate(from);
            add(to, mover);

            if (histCount >= 8)
                checkConnected();
        }

        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];
    }

    private final void checkConnected()
    {
        // The mover is tested first, so a move that connects both sides wins for the mover.
        if (isConnected(bboard[mover]))
        {
            winner = mover;
            return;
        }

        if (isConnected(bboard[mover ^ 3]))
        {
            winner = mover ^ 3;
            return;
        }
    }

    private final boolean isConnected(long bits)
    {
        // Trivial if at most one cell
        final long temp = bits & (bits - 1);

        // bits & (bits - 1) clears the lowest set bit, so zero here means at most one piece.
        if (temp == 0)
            return true;

        long test = bits ^ temp;		// Start from the lowest set cell (one bit)
        long last = 0;

        do
        {
            if (test == last)			// Can't accumulate any more - not all the bits are connected
                return false;

            // Each pass grows the region one step in all eight directions: vertical shifts by
            // ROWS, then sideways shifts of that band add horizontal and diagonal neighbours, each
            // kept only where bits has a piece. Example with ROWS 8 and pieces on cells 0 and 1:
            // test starts as cell 0, the left shift reaches cell 1, test equals bits and the
            // result is true.
            last = test;
            final long topToBottom = test | (test << this.ROWS) | (test >>> this.ROWS);
            test |= (topToBottom & bits);
            test |= (topToBottom << 1) & bits & MASK_LEFT;	// Masks stop a sideways shift
            test |= (topToBottom >> 1) & bits & MASK_RIGHT;	// wrapping across a row edge.
        } while(test != bits);

        return true;
    }

    @Override
    public final LinesOfActionBitwise deepCopy()
    {
        return new LinesOfActionBitwise(this);
    }

    @Override
    public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(Object resolver)
    {
        final List<DrawableItem> results = super.drawables(resolver);

        for (int cell : topology.liveCells())
        {
            final long flag = 1L << cell;

            // Each live cell is checked against every player mask and drawn as that owner's stone.
            for (int owner = 1; owner <= numPlayers; ++owner)
                if ((bboard[owner] & flag) != 0)
                    results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
        }

        return results;
    }

    @Override
    public final int[] getOwnedPieceCounts()
    {
        // Slot 0 stays 0; each player slot is the bit count of that player's mask.
        final int[] counts = new int[3];
        counts[1] = Long.bitCount(bboard[1]);
        counts[2] = Long.bitCount(bboard[2]);
        return counts;
    }

    @Override
    public final void nullMove()
    {
        defaultNullMove();
    }
}
