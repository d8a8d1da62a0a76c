/*
 * Implements a two-player stone game on a bitboard grid. On each turn the mover either places a
 * stone on any empty live cell or slides one of their stones to an adjacent empty cell. After
 * every move, applyAction checks both sides with isSurrounded to see whether one of their stones
 * has no empty neighbour, and a draw is declared after six slides in a row. The slide counter is
 * folded into the Zobrist-style hash alongside the stone and mover keys, so positions that differ
 * only in that count hash differently.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class Susan2 extends BaseGame
{
    private Context2D			context;
    private IBitBoard2D[]	board;	// One board per player
    /**
     * Number of Translate moves since the last Add; it is reset to 0 by any placement and also
     * selects the hashes[0] key mixed into the hash.
     */
    private int							consecutiveSlides;

    /**
     * Mask of the topology's playable cells, built once in init and then only read.
     */
    private IBitBoard2D	liveCells;

    public Susan2()
    {
    }

    @Override
    public Susan2 deepCopy()
    {
        return new Susan2(this);
    }

    public Susan2(Susan2 target)
    {
        super(target);
        this.context = target.context;
        // Slot 0 stays null so that players 1 and 2 index their own boards directly.
        this.board = new IBitBoard2D[]{
            null,
            target.board[1].deepCopy(),
            target.board[2].deepCopy()
        };

        this.consecutiveSlides = target.consecutiveSlides;
        this.liveCells = target.liveCells;	// never changes so doesn't need to be deepcopied
    }

    @Override
    public void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        this.context = new Context2D(topology.dimensions());
        this.board = new IBitBoard2D[]{
            null,
            context.createBitBoard2D(),
            context.createBitBoard2D()
        };
        this.consecutiveSlides = 0;

        this.liveCells = context.createBitBoard2D();
        // Only cells the topology reports as live are marked, so empties computed from this mask
        // never include dead cells.
        for (int cell: topology.liveCells())
        {
            this.liveCells.set(cell);
        }
    }

    @Override
    public List<ActionInstance> generateActions()
    {
        // A non-empty list is taken as already built for this position and returned as is.
        if (this.actions.size() > 0)
        {
            return this.actions;
        }

        // Empty cells are the live cells held by neither player.
        IBitBoard2D empties = this.liveCells.deepCopy();
        empties.andNot(this.board[1]);
        empties.andNot(this.board[2]);

        for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1))
        {
            this.actions.add(new Add(cell));
        }

        // Slides are generated only for the mover's stones, once per empty neighbour, so a stone
        // with three empty neighbours yields three Translate actions.
        for (int cell = this.board[this.mover].nextSetBit(0); cell >= 0; cell = this.board[this.mover].nextSetBit(cell + 1))
        {
            for (int ncell : this.topology.neighbours()[cell])
            {
                if (empties.get(ncell))
                {
                    this.actions.add(new Translate(cell, ncell));
                }
            }
        }

        return this.actions;
    }

    @Override
    public void applyAction(ActionInstance ai)
    {
        //  Remove old consecutiveSlides hash
        this.hash ^= this.hashes[0][this.consecutiveSlides];

        // Anything that is not an Add is cast to Translate, so the only action types expected here
        // are these two.
        if (ai instanceof Add)
        {
            int to = ((Add)ai).cell();

            this.consecutiveSlides = 0;
            this.board[this.mover].set(to);
            this.hash ^= this.hashes[this.mover][to];
        }
        else
        {
            Translate action = (Translate)ai;
            this.consecutiveSlides = this.consecutiveSlides + 1;
            int to = action.getTo();
            int from = action.getFrom();
            this.board[this.mover].clear(from);
            this.hash ^= this.hashes[this.mover][from];
            this.board[this.mover].set(to);
            this.hash ^= this.hashes[this.mover][to];
        }

        // The mover's own stones are tested first, so a move that leaves both sides surrounded
        // loses for the mover.
        if (isSurrounded(this.board[this.mover]))
        {
            // With players numbered 1 and 2, XOR with 3 gives the opponent: 1 becomes 2 and 2
            // becomes 1.
            this.winner = this.mover ^ 3;
        }
        else if (isSurrounded(this.board[this.mover ^ 3]))
        {
            this.winner = this.mover;
        }
        else if (this.consecutiveSlides >= 6)
        {
            // A winner of -1 marks the draw reached after the sixth consecutive slide.
            this.winner = -1;
        }

        // Remove old mover hash
        this.hash ^= this.phashes[this.mover];

        // Alternate mover
        advancePlayer();

        // Add new mover hash
        this.hash ^= this.phashes[this.mover];

        // Add new consecutiveSlides hash
        this.hash ^= this.hashes[0][this.consecutiveSlides];
    }

    /**
     * Does any of the given pieces have no empty neighbouring cell?
     */
    private boolean isSurrounded(IBitBoard2D pieces)
    {
        // The empty set is rebuilt from the current boards because the caller has just changed one
        // of them.
        IBitBoard2D empties = this.liveCells.deepCopy();
        empties.andNot(this.board[1]);
        empties.andNot(this.board[2]);

        IBitBoard2D results = pieces.deepCopy();

        // Each shifted copy of the empties is removed from the stone set. The six shifts form
        // three opposite pairs (NW/SE, N/S, E/W), so whichever way a shift moves bits, every stone
        // with an empty neighbour in one of those six directions is removed, and what remains is
        // the stones with none.
        IBitBoard2D copy = empties.deepCopy();
        copy.shiftNorthWest(this.context);
        results.andNot(copy);

        copy = empties.deepCopy();
        copy.shiftNorth(this.context);
        results.andNot(copy);

        copy = empties.deepCopy();
        copy.shiftEast(this.context);
        results.andNot(copy);

        copy = empties.deepCopy();
        copy.shiftSouthEast(this.context);
        results.andNot(copy);

        copy = empties.deepCopy();
        copy.shiftSouth(this.context);
        results.andNot(copy);

        copy = empties.deepCopy();
        copy.shiftWest(this.context);
        results.andNot(copy);

        // A single stone left in results is enough to report the side as surrounded.
        if (results.cardinality() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public List<DrawableItem> drawables(Object resolver)
    {
        List<DrawableItem>	results = super.drawables(resolver);

        // Stones are drawn only on live cells, one item per occupied cell.
        for (int cell : this.topology.liveCells())
        {
            if (this.board[1].get(cell))
            {
                results.add(new DrawableItem(cell, GoStoneSkin.key(1)));
            }
            if (this.board[2].get(cell))
            {
                results.add(new DrawableItem(cell, GoStoneSkin.key(2)));
            }
        }

        return results;
    }

    @Override
    public int[] getOwnedPieceCounts()
    {
        // Index 0 is left at 0; only the two player slots are filled.
        int[] counts = new int[3];
        counts[1] = this.board[1].cardinality();
        counts[2] = this.board[2].cardinality();
        return counts;
    }

    @Override
    public List<Skin> skins()
    {
        List<Skin>	skins = super.skins();
        skins.add(new GoStoneSkin());
        return skins;
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }

    @Override
    public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
    {
        // Every argument is ignored: the move order is a fresh random permutation of 0 to
        // numActions()-1.
        return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
    }
}
