/*
 * Runs a placement game on bitboards. board[0] marks empty cells and board[1..numPlayers] each
 * player's stones. generateActions offers an Add on empty cells and a Capture on occupied
 * non-mover cells whose northward-grown rectangle from getLargestRectangle passes isBounded; it
 * offers a ForcedPass when neither applies. Both helpers rely on shift, which returns a moved
 * copy.
 */
package game.clark_corey.faust;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.Capture;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class FaustGame extends BaseGame
{
    private Context2D context;
    /**
     * Index 0 holds empty cells and indices 1..numPlayers hold each player's stones; the array has
     * numPlayers+1 entries.
     */
    private IBitBoard2D[] board;

    @Override
    public final FaustGame deepCopy()
    {
        return new FaustGame(this);
    }

    /**
     * The Context2D is shared by reference, while each non-null board is deep-copied and null
     * slots stay null.
     */
    public FaustGame(final FaustGame that)
    {
        super(that);
        this.context = that.context;
        this.board = new IBitBoard2D[that.board.length];
        for(int who = 0; who < this.board.length; ++who)
            if(that.board[who] != null)
                this.board[who] = that.board[who].deepCopy();
    }

    public FaustGame() {}

    @Override
    public final void init(final Object resolver, final Object json)
                throws FactoryException
    {
        super.init(resolver, json);
        context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers+1];
        for(int who = 0; who < board.length; ++who)
            board[who] = context.createBitBoard2D();
        // Only board 0 is inverted after creation, which makes it the board of empty cells.
        board[0].flip(context);
    }

    @Override
    public final List<ActionInstance> generateActions()
    {
        // A non-empty list is returned as already built, so repeated calls in one state add no
        // duplicates.
        if(!actions.isEmpty()) return actions;
        for(int cell = board[0].nextSetBit(0);
            cell >= 0; cell = board[0].nextSetBit(cell+1))
        {
            // count is the number of occupied neighbours; ecount is the number of those that are
            // not the mover's.
            int count = 0;
            int ecount = 0;
            for(int ncell : topology.neighbours()[cell])
            {
                if(!board[0].get(ncell))
                {
                    count++;
                    if(!board[mover].get(ncell)) ecount++;
                }
            }
            // Skips a cell only when it has exactly one occupied neighbour and that neighbour is
            // the mover's. For example, count=1 and ecount=0 is skipped, count=0 is offered, and
            // count=1 with ecount=1 is offered.
            if((count!=1||ecount!=0))
                actions.add(new Add(cell));
        }
        // Inverting the empty-cell board and removing the mover's stones leaves every cell held by
        // another player.
        IBitBoard2D enemies = board[0].deepCopy();
        enemies.flip(context);
        enemies.andNot(board[mover]);
        for(int cell = enemies.nextSetBit(0);
            cell >= 0; cell = enemies.nextSetBit(cell+1))
        {
            final Bounded largestRectangle =
                getLargestRectangle(cell, enemies);


            if(isBounded(largestRectangle))
                actions.add(new Capture(cell));

        }
        // ForcedPass keeps the list non-empty when there is no Add or Capture.
        if(actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }

    /**
     * Each side of the rectangle passes if no mover stone touches it. Otherwise the mover's stones
     * on that side must match its full length: h for west and east, w for north and south. Because
     * the rectangle cells are not the mover's, the shifted copy meets mover stones only in the
     * adjacent row or column.
     */
    private boolean isBounded(Bounded boundedRect) {
        IBitBoard2D left = shift(boundedRect.board, 3);
        left.and(board[mover]);
        if(!left.isEmpty()){
            if(left.cardinality() != boundedRect.h)
                return false;
        }
        IBitBoard2D right = shift(boundedRect.board, 1);
        right.and(board[mover]);
        if(!right.isEmpty()){
            if(right.cardinality() != boundedRect.h)
                return false;
        }
        IBitBoard2D up = shift(boundedRect.board, 0);
        up.and(board[mover]);
        if(!up.isEmpty()){
            if(up.cardinality() != boundedRect.w)
                return false;
        }
        IBitBoard2D down = shift(boundedRect.board, 2);
        down.and(board[mover]);
        if(!down.isEmpty()){
            if(down.cardinality() != boundedRect.w)
                return false;
        }
        return true;
    }

    /**
     * Holds a rectangle's cells together with its width and height, so that isBounded can compare
     * side counts against them.
     */
    private static class Bounded{
        IBitBoard2D board;
        int w,h;

        Bounded(IBitBoard2D board, int w, int h){
            this.board = board;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * The width is fixed by the first row; the block then grows only northward, one full row at a
     * time.
     */
    private Bounded getLargestRectangle(int cell, IBitBoard2D plane) {
        IBitBoard2D result = context.createBitBoard2D(cell);
        int last = 0, size;
        // First get the island of cells radial to this one
        int width = 1;
        // width counts the start cell plus the unbroken run of cells along radial 3 (east) that lie in plane.
        for(int rcell: topology.radials()[cell][3]){
            if(plane.get(rcell)){
                result.set(rcell);
                width++;
            }
            else break;
        }
        // Now grow the group, and keep a count of height as you do
        int height = 1;
        last = 0;
        size = width;
        // If block grew, the total number of cells should have
        // increased by width
        while(size-last==width){
            last = size;
            // Grow block north
            IBitBoard2D shifted = shift(result,0);
            shifted.and(plane);
            shifted.or(result);
            // size is updated even when the row is rejected, which makes the loop test fail and
            // ends growth.
            size = shifted.cardinality();
            if(size-last==width){
                result = shifted;
                height++;
            }
        }
        Bounded largest = new Bounded(result, width, height);
        return largest;
    }

    /**
     * Works on a copy so the caller's board is unchanged. Codes 0..3 mean north, east, south and
     * west; any other code returns an unshifted copy.
     */
    private IBitBoard2D shift(IBitBoard2D plane, int direction) {
        IBitBoard2D result = plane.deepCopy();
        switch (direction) {
            case 0:
                result.shiftNorth(context);
                break;
            case 1:
                result.shiftEast(context);
                break;
            case 2:
                result.shiftSouth(context);
                break;
            case 3:
                result.shiftWest(context);
                break;
            default:
                // Wrong direction
        }
        return result;
    }

    @Override
    public final void applyAction(final ActionInstance ai)
    {

    }

    @Override
    public final List<Skin> skins()
    {
        final List<Skin> skins = super.skins();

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
        for(int who = 1; who <= numPlayers; ++who)
        {
            for(int cell = board[who].nextSetBit(0);
                cell >= 0; cell = board[who].nextSetBit(cell+1))
            {

            }
        }
        return drawables;
    }

    @Override
    public int[] getOwnedPieceCounts() {
        // Entry 0 counts empty cells, not a player's stones; a null board leaves its entry at 0.
        int[] counts = new int[board.length];
        for(int who=0;who<board.length;who++){
            if(board[who] != null){
                counts[who] = board[who].cardinality();
            }
        }
        return counts;
    }

    @Override
    public final void initHashes(
            final int pieceDim , final int boardDim, final int playerDim)
    {
        // All three hash tables draw from the one generator returned for this class. The capture
        // table has playerDim+2 entries.
        final Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
        phashes = HashGenerator.hashArray1D(r,playerDim);
        chashes = HashGenerator.hashArray1D(r,playerDim+2);
    }

    @Override
    public void nullMove()
    {
        defaultNullMove();
    }
}
