/*
 * Runs a hex-grid capture game with one bitboard per player. A move either grows a new piece onto
 * an empty neighbour of one of the mover's pieces or jumps a piece to an empty cell two steps
 * away, and each landing converts adjacent opponent pieces. Play ends when an opponent is wiped
 * out, or when passes in a row reach the player count, after which the largest piece count wins.
 * Each change to a board bit is matched by an XOR into hash, and jump targets and the live-cell
 * mask are computed once in init.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

public final class Hexxagon extends BaseGame implements MinimaxGame
{
    /**
     * Per cell, the live cells a jump can reach; shared between copies.
     */
    private int[][] JUMPS;
    private IBitBoard2D LIVE;
    private Context2D context;
    private IBitBoard2D[] board;

    public Hexxagon()
    {
        super();
    }

    @Override
    public final Hexxagon deepCopy()
    {
        return new Hexxagon(this);
    }

    /**
     * Only the player boards are deep-copied; context, LIVE and JUMPS are fixed after init and
     * shared.
     */
    public Hexxagon(final Hexxagon that)
    {
        super(that);
        this.context = that.context;
        //clone the board
        this.board = new IBitBoard2D[3];
        board[1] = that.board[1].deepCopy();
        board[2] = that.board[2].deepCopy();

        this.JUMPS = that.JUMPS;
        this.LIVE = that.LIVE;
    }

    @Override
    public final void init(final Object resolver, final Object json)  throws FactoryException
    {
        super.init(resolver,json);
        //initialise the bitboards and context
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers+1];
        for(int who=1;who<=numPlayers;who++)board[who] = context.createBitBoard2D();

        final int COLS = topology.dimensions()[0];
        final int ROWS = topology.dimensions()[1];

        // Start cells: first cell of the middle row, first live cell, last cell of the first row,
        // then for each of these the cell at index cellCount-1-c.
        final int[] cells =
        {
            (ROWS/2)*COLS,
            topology.liveCells()[0],

            COLS-1,
            topology.cellCount()-1-((ROWS/2)*COLS),
            topology.cellCount()-1-topology.liveCells()[0],
            topology.cellCount()-1-(COLS-1)
        };

        //set up the board
        for(int i=0;i<6;i++) {
            // Players take the cells in turn: with two players, player 1 gets indices 0, 2, 4 and
            // player 2 gets 1, 3, 5; with three players each gets a cell and its mirror.
            board[ 1 + (i % numPlayers)].set(cells[i]);
        }

        LIVE = context.createBitBoard2D();
        for(final int cell : topology.liveCells())LIVE.set(cell);
        //cells exactly two steps away, reachable by a jump
        JUMPS = new int[topology.cellCount()][];
        for(final int cell : topology.liveCells())
        {
            // Grows the single-cell board once including the start and once excluding it, then
            // masks with LIVE so off-board cells drop out.
            IBitBoard2D temp = context.createBitBoard2D(cell);
            temp = temp.allHexAdjacentInclusive(context);
            temp = temp.allHexAdjacentExclusive(context);
            temp.and(LIVE);
            JUMPS[cell] = new int[temp.cardinality()];
            for(int idx=0,ncell = temp.nextSetBit(0);ncell>=0;ncell = temp.nextSetBit(ncell+1))
            {
                JUMPS[cell][idx++] = ncell;
            }
        }
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        if(!actions.isEmpty())return actions;

        // Empty cells are the inverse of the union of the player 1 and player 2 boards.
        final IBitBoard2D empties = board[1].deepCopy();
        empties.or(board[2]);
        empties.flip(context);

        // Growth moves are listed before jumps.
        for(int from = board[mover].nextSetBit(0);from >=0;from = board[mover].nextSetBit(from+1))
        {
            for(final int to : topology.neighbours()[from])
            {
                if(empties.get(to))
                {
                    actions.add(new Add(to));
                }
            }
        }

        for(int from = board[mover].nextSetBit(0);from >=0;from = board[mover].nextSetBit(from+1))
        {
            for(final int to : JUMPS[from])
            {
                if(empties.get(to))
                {
                    actions.add(new Translate(from,to));
                }
            }
        }

        // Offered only when neither kind of move exists.
        if(actions.isEmpty())actions.add(new ForcedPass());

        return actions;
    }

    /**
     * Records lastHashDelta as the XOR of the hash before and after the move, and clears the
     * action cache so the next generateActions rebuilds it.
     */
    @Override
    public void applyActionOrIndex(int n,final ActionInstance action)
    {
        final long oldHash = hash;
        applyAction(action);
        histCount++;
        lastHashDelta = oldHash ^ hash;
        resetActions();
    }

    @Override
    public final void applyAction(final ActionInstance ai)
    {
        // Removes the side-to-move and pass-count keys of the old state; matching keys go back in
        // at the end, once mover and consecutivePasses are updated.
        hash ^= chashes[consecutivePasses];
        hash ^= phashes[mover];
        if (ai.isPass())
        {
            consecutivePasses++;
            // Only a full round of passes ends the game on piece count.
            if(consecutivePasses >= numPlayers)
            {
                checkWinner();
            }
        }
        else if (ai.idx() == Add.IDX)
        {
            //add
            final int to = ai.toCell(this);
            board[mover].set(to);
            // Each bit set or cleared is matched by XOR-ing that player's key for the cell, so
            // hash stays in step with the boards.
            hash ^= hashes[mover ][to];
            convert(to);
            consecutivePasses = 0;
        }
        else
        {
            //translate
            final int from = ai.fromCell(this);
            final int to = ai.toCell(this);
            board[mover].clear(from);
            hash ^= hashes[mover ][from];
            board[mover].set(to);
            hash ^= hashes[mover ][to];
            convert(to);
            consecutivePasses = 0;
        }
        //update hashes and move
        advancePlayer();
        hash ^= phashes[mover];
        hash ^= chashes[consecutivePasses];
    }

    /**
     * Every neighbour of to held by the other of players 1 and 2 (mover^3) changes owner, with
     * both keys toggled; a jump converts exactly like a growth.
     */
    private void convert(final int to)
    {
        for(final int cell : topology.neighbours()[to])
        {
            if(board[mover^3].get(cell))
            {
                //convert
                board[mover ^3].clear(cell);
                hash ^= hashes[mover ^ 3][cell];
                board[mover ].set(cell);
                hash ^= hashes[mover ][cell];
            }
        }
        //the opponent has no pieces left
        if (board[mover ^ 3].cardinality() == 0)
        {
            winner = mover;
        }
    }

    /**
     * Only a strictly largest count wins; any tie for the top sets winner to -1, as with 29
     * against 29. Player 3 counts as zero in a two-player game.
     */
    private final void checkWinner()
    {
        final int val1 = board[1].cardinality();
        final int val2 = board[2].cardinality();
        final int val3 = numPlayers==2?0:board[3].cardinality();

        if(val1 > val2 && val1 > val3)winner = 1;
        else if(val2 > val1 && val2 > val3)winner = 2;
        else if(val3 > val1 && val3 > val2)winner = 3;
        else winner = -1;
    }

    @Override
    public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public final List<DrawableItem> drawables(final Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);
        for(int who = 1;who<=numPlayers;who++)
        {
            for(int cell = board[who].nextSetBit(0);cell>=0;cell = board[who].nextSetBit(cell+1)){
                drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        final int[] count = new int[numPlayers+1];
        for(int who = 1;who<=numPlayers;who++)count[who] = board[who].cardinality();
        return count;
    }

    @Override
    public final void nullMove()
    {
        defaultNullMove();
    }

    @Override
    public boolean isStable()
    {
        return true;
    }

    @Override
    public boolean isHeuristic()
    {
        return true;
    }

    /**
     * Scores are each player's piece count, with index 0 left at zero.
     */
    @Override
    public int[] calcHeuristics()
    {
        final int[] scores = new int[numPlayers+1];
        for(int who = 1;who<=numPlayers;who++)
        {
            scores[who] = board[who].cardinality();
        }
        return scores;
    }
}
