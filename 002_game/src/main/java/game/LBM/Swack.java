/*
 * Implements a stacking game on a grid that starts as a checkerboard of single pieces for both
 * players. Each cell has an owner and a stack height. A move either adds a piece to an empty cell,
 * or captures an adjacent opposing stack of equal height: the target gains one level and the
 * source passes to the opponent. The player may also pass. The hash keys each cell on owner and
 * height together, and it also covers the player to move and the pass count. Once every player has
 * passed in a row, connected same-owner groups are sized and compared largest first to find the
 * winner.
 */
package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.Colours;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;

import game.BaseGame;
import game.LBM.emulsion.SquareCounterSkin;

import java.awt.Color;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

public final class Swack extends BaseGame
{
    /**
     * Number of heights given hash keys for each owner; keys stay distinct only while every height
     * is below this.
     */
    private static final int MAX_HEIGHT = 50;

    private int[] board;
    /**
     * Pieces stacked on each cell; board and height are always hashed together as one key.
     */
    private int[] cellHeight;

    private static final Color[] COLOURS = new Color[]{null, Colours.IVORY.getColour(),
            Colours.OUTER_SPACE.getColour()};

    public Swack(final Swack target)
    {
        super(target);
        board = Arrays.copyOf(target.board, target.board.length);
        cellHeight = Arrays.copyOf(target.cellHeight, target.cellHeight.length);
    }

    public Swack()
    {
    }

    @Override
    public Swack deepCopy()
    {
        return new Swack(this);
    }

    @Override
    public void init(final Object resolver, final Object json) throws FactoryException
    {
        super.init(resolver, json);
        final int numCells = topology.cellCount();
        board = new int[numCells];
        cellHeight = new int[numCells];
        mover = 2;
        // Start from a checkerboard of single pieces
        for (final int cell : topology.liveCells())
        {
            final int[] coords = topology.getCell(cell).gridPos;
            // Cells whose row and column parity match go to player 1 and the rest to player 2, and
            // each add leaves height 1.
            add((coords[0] & 1) == (coords[1] & 1) ? 1 : 2, cell);
        }
    }

    @Override
    public void initHashes()
    {
        // One piece value for empty plus two per player; initHashes multiplies this by MAX_HEIGHT.
        initHashes(numPlayers * 2 + 1, topology.cellCount(), numPlayers * 2 + 1);
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        if (actions.size() > 0) return actions;

        for (int cell = 0; cell < board.length; ++cell)
            if (board[cell] == 0)
                actions.add(new Add(cell));
            else if (getOwner(cell) == mover)
                for (final int ncell : topology.neighbours()[cell])
                    if (cellHeight[cell] == cellHeight[ncell] && getOwner(ncell) != mover)
                        actions.add(new Translate(cell, ncell));

        // A pass is always added, so the list is never empty.
        actions.add(new VoluntaryPass());
        return actions;
    }

    private final int getOwner(final int cell)
    {
        return board[cell];
    }

    private final void add(final int who, final int to)
    {
        // The old owner and height key is xored out before the change and the new one in after it;
        // an empty cell uses index 0.
        hash ^= hashes[board[to] * MAX_HEIGHT + cellHeight[to]][to];
        board[to] = who;
        ++cellHeight[to];
        hash ^= hashes[board[to] * MAX_HEIGHT + cellHeight[to]][to];
    }

    private final void flip(final int who, final int cell, final int newHt)
    {
        // Flip is from one value to another, so xor out the old and in the new
        hash ^= hashes[board[cell] * MAX_HEIGHT + cellHeight[cell]][cell];
        board  [cell] = who;
        cellHeight[cell] = newHt;
        hash ^= hashes[board[cell] * MAX_HEIGHT + cellHeight[cell]][cell];
    }

    @Override
    public void applyAction(final ActionInstance ai)
    {
        // The pass count is part of the hash: its old key comes out here and the new key goes in
        // at the end.
        hash ^= chashes[consecutivePasses];

        if (ai.isPass())
        {
            // With two players, the second pass in a row ends the game; any other action resets
            // the count.
            if (++consecutivePasses >= numPlayers) calcWinner();
        }
        else if (ai.idx() == Add.IDX)
        {
            consecutivePasses = 0;
            add(mover, ai.toCell(this));
        }
        else
        {
            consecutivePasses = 0;
            final int from = ai.fromCell(this);
            // The source keeps its height but changes owner, and the target becomes the mover's
            // one level higher; e.g. own 2 against opposing 2 leaves an opposing 2 and an own 3.
            flip(mover ^ 3, from, cellHeight[from]);
            final int to = ai.toCell(this);
            flip(mover, to, cellHeight[to] + 1);
        }

        hash ^= phashes[mover];
        advancePlayer();
        hash ^= phashes[mover];

        hash ^= chashes[consecutivePasses];
    }

    private final void calcWinner()
    {
        final int[][] scores = calcScores();
        winner = getWinner(scores);
    }

    /**
     * Breadth-first fill over same-owner neighbours, with stack used as a queue read at pos. Each
     * group's cell count is appended to its owner's array, which grows by one per group. Empty
     * cells start no group, so counts[0] stays empty.
     */
    private final int[][] calcScores()
    {
        final int[][] counts = new int[numPlayers + 1][0];
        final BitSet visited = new BitSet(topology.cellCount());
        final int[] stack = new int[topology.cellCount()];
        visited.clear();

        for (final int start : topology.liveCells())
            if (!visited.get(start) && board[start] != 0)
            {
                int sum = 0;
                int top = 0;
                final int who = board[start];
                stack[top++] = start;
                visited.set(start);
                counts[who] = Arrays.copyOf(counts[who], counts[who].length + 1);

                for (int pos = 0; pos < top; ++pos)
                {
                    final int cell = stack[pos];
                    ++sum;

                    for (final int ncell : topology.neighbours()[cell])
                        if (!visited.get(ncell) && board[ncell] == who)
                        {
                            stack[top++] = ncell;
                            visited.set(ncell);
                        }
                }

                counts[who][counts[who].length - 1] = sum;
            }

        // Sorting then reversing leaves each array in descending order, with the largest group
        // first.
        Arrays.sort(counts[1]);
        FastMaths.reverse(counts[1]);
        Arrays.sort(counts[2]);
        FastMaths.reverse(counts[2]);

        return counts;
    }

    private final int getWinner(final int[][] counts)
    {
        // Compares groups rank by rank, counting a missing rank as 0; e.g. [5,3,1] against [5,2,2]
        // ties at 5, then player 1 wins with 3 against 2.
        for (int idx = 0; idx < counts[1].length || idx < counts[2].length; ++idx)
        {
            final int firstCount = counts[1].length <= idx ? 0 : counts[1][idx];
            final int secondCount = counts[2].length <= idx ? 0 : counts[2][idx];

            if (firstCount > secondCount) return 1;  // first wins
            if (secondCount > firstCount) return 2;  // second wins
        }

        // On a full tie the opponent of mover wins; mover is still the player whose pass ended the
        // game.
        return mover ^ 3;
    }

    @Override
    public List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> results = super.drawables(resolver);
        final Drawer drawer = (Drawer) resolver;

        for (int cell = 0; cell < cellHeight.length; ++cell)
            if (cellHeight[cell] != 0)
            {
                final int who = board[cell];
                results.add(new DrawableItem(cell, SquareCounterSkin.key(who)));
                // Heights above 1 are labelled in the other player's colour.
                if (cellHeight[cell] > 1)
                    drawText(results, drawer, Integer.toString(cellHeight[cell]), cell, COLOURS[who ^ 3]);
            }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        return super.countPieces(board);
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new SquareCounterSkin());
        return skins;
    }

    @Override
    public String stateDescription()
    {
        final int[][] scores = calcScores();
        return super.stateDescription() + "\n" + getPlayerName(1) + ": " + Arrays.toString(scores[1]) +
                "\n" + getPlayerName(2) + ": " + Arrays.toString(scores[2]);
    }

    @Override
    public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
    {
        final Random rng = HashGenerator.classRng(getClass());
        // Each piece value gets MAX_HEIGHT rows, matching the board * MAX_HEIGHT + height index;
        // chashes has two extra entries for the pass counter.
        hashes = HashGenerator.hashArray2D(rng, MAX_HEIGHT * pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(rng, playerDim);
        chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
