/*
 * Runs a two-player stacking game in which a turn is one pick-up of a stack topped by the mover's
 * piece, followed by one sow action per carried piece onto successive neighbouring cells. Each
 * cell's stack is packed two bits per piece in stacks, with its height in heights, and board[k]
 * marks cells whose top piece is k (1, 2 or 3 for neutral); push and applyAction keep these in
 * step and update the XOR hash incrementally. The carried stack and sow path live in activeStack,
 * activeHeight, lastCell and previousCell until the last piece drops and the mover changes.
 */
package game.jga.pilare;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Pilare extends BaseGame implements MinimaxGame
{
    private static final int MAX_HEIGHT = 100;
    private static final int NEUTRAL = 3;

    /**
     * Slot 0 stays null; push and the pick-up only index it with the owner of a non-empty stack.
     */
    private IBitBoard2D[] board;
    private Context2D context;
    private long[] stacks;
    private int[] heights;
    /**
     * Keys by piece value, cell and level; cell index cellCount stands for the carried stack.
     */
    private long[][][] stackhashes;
    /**
     * Carried pieces, the next to sow in the lowest two bits; height zero means no pick-up is
     * under way.
     */
    private long activeStack;
    private int activeHeight;
    /**
     * Last cell picked from or sown to, and the one before it; -1 when unset.
     */
    private int lastCell;
    private int previousCell;

    private int territoryWt = 10;
    private int pieceWt = 100;
    private int h1penalty = 10;
    private int attackWt = 50;

    public Pilare() {}

    @Override
    public Pilare deepCopy()
    {
        return new Pilare(this);
    }

    public Pilare(Pilare that)
    {
        super(that);
        this.context = that.context; // immutable
        this.board = new IBitBoard2D[] { null, that.board[1].deepCopy(), that.board[2].deepCopy(), that.board[3].deepCopy() };
        this.stacks = that.stacks.clone();
        this.heights = that.heights.clone();
        this.activeStack = that.activeStack;
        this.activeHeight = that.activeHeight;
        this.lastCell = that.lastCell;
        this.previousCell = that.previousCell;
        this.stackhashes = that.stackhashes; // immutable
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);

        this.context = new Context2D(topology.dimensions());
        this.board = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D() };
        this.stacks = new long[topology.cellCount()];
        this.heights = new int[stacks.length];

        // Cells with exactly four neighbours start with one neutral piece; the rest go to player 1
        // in the lower half of the index range and player 2 in the upper half.
        for(int cell : topology.liveCells())
            if(topology.neighbours()[cell].length == 4) push(NEUTRAL, cell);
            else if(cell < topology.cellCount()/2) push(1, cell);
            else push(2, cell);

        this.activeStack = 0L;
        this.activeHeight = 0;
        this.lastCell = -1;
        this.previousCell = -1;
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        if(!actions.isEmpty()) return actions;
        // Need to pick up or sow
        if(activeHeight > 0)
        {
            // Every neighbour of the last cell except the one just come from is a target, so a sow
            // path cannot step straight back.
            for(int cell : topology.neighbours()[lastCell])
                if(cell != previousCell) actions.add(new Sow(cell));
        }
        else
        for(int cell = board[mover].nextSetBit(0); cell >= 0; cell = board[mover].nextSetBit(cell+1))
            if(who(cell) == mover) actions.add(new PickUp(cell));

        // A mover with no stack of their own to lift, or a sow with no allowed neighbour, gets
        // only a forced pass.
        if(actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }

    private int who(int cell)
    {
        if(heights[cell] == 0) return 0;
        // Bits above the top piece are zero, so shifting by 2*(height-1) leaves only the top
        // value; for height 3 the shift is 4.
        return (int)(stacks[cell] >>> ((2*heights[cell])-2));
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        if(ai.isPass())
        {
            // A pass ends the game for the other player: mover ^ 3 maps 1 to 2 and 2 to 1.
            super.winner = mover ^ 3;
            hash ^= chashes[mover];
            return;
        }

        // The mover key goes out here and back in at the end, so the hash follows any mover change
        // made by advancePlayer.
        hash ^= phashes[mover];
        if(ai.idx() == Sow.IDX)
        {
            // The bottom carried piece drops first; a carried stack 1,3,2 from the bottom packs to
            // 1 + (3<<2) + (2<<4) = 45 and sows 1, then 3, then 2 on the farthest cell.
            final int who = (int)(activeStack&3L);
            final int cell = ai.toCell(this);
            push(who, cell);
            // Old carried stack and path cells leave the hash before they change; the matching
            // block after the update adds the new ones back.
            if(activeHeight > 0) hash ^= stackhash(topology.cellCount(), activeHeight, activeStack);
            if(lastCell >= 0) hash ^= hashes[0][lastCell];
            if(previousCell >= 0) hash ^= hashes[1][previousCell];
            activeStack >>>= 2;
            --activeHeight;
            previousCell = lastCell;
            lastCell = ai.toCell(this);
            // With the last piece down the turn passes and the path resets, so the next pick-up
            // starts without a blocked cell.
            if(activeHeight == 0)
            {
                advancePlayer();
                lastCell = -1;
                previousCell = -1;
            }

            if(activeHeight > 0) hash ^= stackhash(topology.cellCount(), activeHeight, activeStack);
            if(lastCell >= 0) hash ^= hashes[0][lastCell];
            if(previousCell >= 0) hash ^= hashes[1][previousCell];
        }
        else
        {
            final int cell = ai.fromCell(this);
            // A pick-up is only generated when activeHeight is 0, so this term is zero.
            hash ^= stackhash(topology.cellCount(), activeHeight, activeStack);
            activeStack = stacks[cell];
            activeHeight = heights[cell];
            previousCell = -1;
            lastCell = cell;
            hash ^= hashes[0][lastCell];
            hash ^= stackhash(topology.cellCount(), activeHeight, activeStack);

            // The old top owner loses its mark, and the hash swaps this cell's stack term for the
            // empty one, which is zero.
            board[who(cell)].clear(cell);
            hash ^= stackhash(cell, heights[cell], stacks[cell]);
            heights[cell] = 0;
            stacks[cell] = 0;
            hash ^= stackhash(cell, heights[cell], stacks[cell]);
        }
        hash ^= phashes[mover];
    }

    private void push(int who, int cell)
    {
        hash ^= stackhash(cell, heights[cell], stacks[cell]);
        if(heights[cell] > 0) board[who(cell)].clear(cell);
        // The new piece goes at level heights[cell]; on a height-2 stack it lands in bits 4 and 5.
        stacks[cell] |= ((long)who) << (2*heights[cell]);
        ++heights[cell];
        board[who].set(cell);
        hash ^= stackhash(cell, heights[cell], stacks[cell]);
    }

    /**
     * XOR of one key per piece for its value, cell and level; the level must stay below
     * MAX_HEIGHT, as allocated in initHashes, and height 0 gives 0.
     */
    private final long stackhash(int cell, int ht, long stack)
    {
        long h = 0L;
        long s = stack;

        for(int i = 0; i < ht; ++i)
        {
            h ^= stackhashes[(int)(s&3L)][cell][i];
            s >>>= 2;
        }
        return h;
    }

    @Override
    public String stateDescription()
    {
        if(isTerminal()) return super.stateDescription();
        final String pname = getOwnerName();
        return pname + (activeHeight > 0 ? " to sow" : " to pick up");
    }

    @Override
    public String getPlayerName(int playerId)
    {
        return playerId == 1 ? "Red" : "White";
    }

    @Override
    public List<Skin> skins()
    {
        final List<Skin> skins = super.skins();
        skins.add(new PieceStack());
        return skins;
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        final List<DrawableItem> drawables = super.drawables(resolver);
        final Drawer drawer = (Drawer)resolver;
        for(int cell : topology.liveCells())
        {
            final int ht = heights[cell];
            if(ht == 0) continue;

            PieceStack.render(drawer, ht, stacks[cell]);
            drawables.add(new DrawableItem(cell, PieceStack.key(ht, stacks[cell])));
        }
        if(activeHeight > 0)
        {
            PieceStack.render(drawer, activeHeight, activeStack);
            // The carried stack is drawn at index cellCount, the same extra slot used for its
            // hash.
            drawables.add(new DrawableItem(topology.cellCount(), PieceStack.key(activeHeight, activeStack)));
        }

        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        final int[] count = new int[4];
        // Counts by top owner, so index 0 counts empty live cells and index 3 neutral tops.
        for(int cell : topology.liveCells()) ++count[who(cell)];
        return count;
    }

    @Override
    public void initHashes(int pieceDim, int boardDim, int playerDim)
    {
        final Random r = HashGenerator.classRng(this.getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        chashes = HashGenerator.hashArray1D(r, playerDim+2);
        // boardDim+1 cells leave room for the carried stack's slot.
        stackhashes = HashGenerator.hashArray3D(r, 4, boardDim+1, MAX_HEIGHT);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    @Override
    public int[] calcHeuristics()
    {
        final int[] scores = new int[this.numPlayers+1];
        for(int who = 1; who <= this.numPlayers; ++who)
        {
            // Pieces + Larger stacks + Mobility
            final IBitBoard2D territory = context.createBitBoard2D();
            scores[who] += board[who].cardinality() * pieceWt;
            for(int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell+1))
            {
                final int ht = heights[cell];
                final int set = Long.bitCount(stacks[cell]);
                // set counts one bits of the packing, not pieces: values 1 and 2 add one bit each,
                // neutral 3 adds two, so stack 1,2 packs to 9 and gives set 2.
                final int value = who == 1 ? set : (ht-set);
                scores[who] += ht*ht + value;

                // who ^ NEUTRAL is the opponent (1 to 2, 2 to 1), which gains h1penalty for each
                // lone piece.
                if(ht == 1) scores[who^NEUTRAL] += h1penalty;
                // A stack reaches as many steps along each ray as it is tall; own-topped, neutral
                // or empty cells count as territory, and the first opponent-topped cell ends the
                // ray, scoring an attack if its height is at most the distance d+1.
                for(int[] ray : topology.radials()[cell])
                    for(int d = 0; d < ray.length && d < ht; ++d)
                    {
                        int r = ray[d];
                        if(board[who].get(r) || !board[who^NEUTRAL].get(r)) territory.set(r);
                        else
                        {
                            if(heights[r] <= d+1) scores[who] += attackWt;
                            break;
                        }
                    }
            }
            scores[who] += territory.cardinality() * territoryWt;
        }
        return scores;
    }

    @Override
    public boolean isStable()
    {
        // Only positions between turns count as stable, not those with pieces still to sow.
        if(activeHeight==0) return true;
        return false;
    }
}
