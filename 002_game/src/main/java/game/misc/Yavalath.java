/*
 * Plays Yavalath on six-direction bitboards: four of the mover's stones in a line win, and three
 * in a line without four lose. board[0] holds empty cells and board[1] and board[2] each player's
 * stones. Moves are chosen by index through applyNthAction: index n is the nth empty cell in
 * ascending order, and on the second move one extra index swaps the first stone to the mover. Each
 * placement updates the hash, runs doLineTests over the mover's whole board and flips the mover.
 * evaluate finishes the game in place with random placements.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;

/**
 * Yavalath on bitboards, with a swap option on the second move.
 *
 */
public final class Yavalath extends BaseGame 
{
    //-------------------------------------------------------------------------
    
    private Context2D context ;
    /**
     * Slot 0 holds the empty live cells and slots 1 and 2 each player's stones; placing and
     * swapping both move a cell from one slot to another, so a live cell is set in exactly one of
     * them.
     */
    private IBitBoard2D[] board ;
    
    /**
     * Cell of the most recent placement and the target of the swap option; -1 when there is none
     * or a swap has used it.
     */
    private int lastCell = -1 ;
    
    //-------------------------------------------------------------------------
    
	/**
	 * Constructor
	 */
	public Yavalath() 
	{
		// Nothing to add
	}
	
	@Override
	public Yavalath deepCopy()
	{
		return (new Yavalath(this)) ;
	}

    /**
	 * Copy Constructor
	 * @param that
	 */
    public Yavalath(Yavalath that) 
    {
        super(that);
        
        // The Context2D is shared between copies; only the bitboards are duplicated.
        this.context = that.context;
        this.board = new IBitBoard2D[numPlayers + 1];
        for (int who = 0; who <= numPlayers; who++)
        {
            this.board[who] = that.board[who].deepCopy() ;
        }
        
        this.lastCell = that.lastCell ;
    }

    //-------------------------------------------------------------------------

    @Override
	public void init(final Object resolver, final Object game) throws FactoryException 
    {
    	super.init(resolver, game) ;
    
        this.context = new Context2D(topology.dimensions());
        board = new IBitBoard2D[numPlayers + 1] ;
        for (int who = 0; who <= numPlayers; who++)
            board[who] = context.createBitBoard2D() ;
        
        // Every live cell starts empty.
        for ( final int cell : topology.liveCells())
        	board[0].set(cell) ;
        
        lastCell = -1 ;
    }

    //-------------------------------------------------------------------------

    private int numEmpties()
    {
        return board[0].cardinality();
    }
    
    //-------------------------------------------------------------------------

	@Override
	public List<ActionInstance> generateActions()
	{
		// Actions are built once per position; applyNthAction clears the list after each move.
		if (!actions.isEmpty()) return actions;

		// empties
		int cell = board[0].nextSetBit(0) ;
		// Ascending cell order is the same order nthSetBit uses in applyNthAction, so action n is
		// the nth empty cell.
		while (cell >= 0)
		{
			actions.add(new Add(cell)) ;
			cell = board[0].nextSetBit(cell+1) ;
		}
		
		// swap option on the second move: takes over the last placed cell
		if (histCount == 1)
			actions.add(new Add(lastCell)) ;
		
		return actions ;
	}
    
    @Override
	public int numActions()
	{
        // Must match the length of generateActions' list, so on the second move the swap index is
        // numEmpties() itself. For example, 60 empties give indices 0 to 59 for cells and 60 for
        // the swap.
        return numEmpties() + (histCount == 1 ? 1 : 0);
    }
    
    //-------------------------------------------------------------------------

	private final void applyActionForCell(final int cell)
	{
		// The cell leaves the empty set and joins the mover's stones, and that stone's key is
		// folded into the hash.
		board[0].clear(cell);
        board[mover].set(cell);
        hash ^= hashes[mover][cell] ;
        lastCell = cell ;
        
        // The tests run before the mover flips because doLineTests reads board[mover].
        doLineTests() ;
        // A full board with no winner is a draw, marked -1.
        if (winner == 0 && numEmpties() == 0)
        {
        	winner = -1;
        }
        // XORs out the old mover's side-to-move key and XORs in the new one's, so the hash
        // reflects whose turn it is.
        hash ^= phashes[mover] ;
    	advancePlayer() ;
    	hash ^= phashes[mover] ;
	}
	
    @Override
	public void advancePlayer()
    {
    	lastPlayer = mover ;
    	// Toggles between the two players: 1 ^ 3 = 2 and 2 ^ 3 = 1.
    	mover = mover ^ 3 ;
    }

    @Override
	public void applyNthAction(final int n)
    {
    	// Any n from 0 up places a stone, except on the second move, where an n of numEmpties() or
    	// more selects the swap, as any negative n does.
    	if ( n >= 0 && (histCount != 1 || n < numEmpties()) )
    	{
    		// Maps the index to the nth empty cell in ascending order, matching generateActions.
    		final int cell = board[0].nthSetBit(n) ;
    		
        	final int save = mover ;
    		final long saveH = hash ;
    		
    		applyActionForCell(cell);
    		
    		// Re-apply the move's hash contributions if the hash came out unchanged
    		if ( saveH == hash )
    			hash ^= (hashes[save][cell] ^ phashes[save] ^ phashes[mover]) ;
    	}
    	else
    	{
    		doSwap() ;
    	}
    	
    	// The move is counted and the cached actions are discarded, so the next generateActions
    	// rebuilds them for the new position.
    	++histCount ;
    	
		actions.clear() ;
	    actionHashes = null ;
    }
    
    //-------------------------------------------------------------------------

    private final void doSwap()
	{
		// With lastCell set, the opponent's (mover ^ 3) stone there becomes the mover's; board[0]
		// is untouched because the cell stays occupied. Resetting lastCell makes a repeated swap
		// move no stone.
		if (lastCell != -1)
	    {
			board[mover ^ 3].clear(lastCell) ;
	        hash ^= hashes[mover ^ 3][lastCell] ;
	
	        board[mover].set(lastCell) ;
	        hash ^= hashes[mover][lastCell] ;
	
	        lastCell = -1 ;
		}
	
	    // A swap uses up the mover's turn, so the side-to-move hash and the mover flip just as
	    // after a placement.
	    hash ^= phashes[mover] ;
	    advancePlayer() ;
	    hash ^= phashes[mover] ;
	}

    //-------------------------------------------------------------------------

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action) 
    {
        // Only the index is used; the action object is ignored.
        this.applyNthAction(n) ;
    }
    
	@Override
	public void applyAction(final ActionInstance ai)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support ActionInstances efficiently.  Call applyNthAction directly.") ;
	}
	
    //-------------------------------------------------------------------------

	private void doLineTests()
    {		
		// Set when any direction shows three of the mover's stones in a row; it is acted on only
		// after all six directions have found no four.
		boolean found = false ;
		
        // Test to the North West
        {
        	// Shifting and ANDing twice leaves a bit wherever three consecutive mover stones line
        	// up in this direction. A third shift that still hits a mover stone means four in a
        	// row, which wins at once. Example: stones a, b and c in a line leave one bit after
        	// two rounds, and a fourth stone beside them makes the intersect true.
        	IBitBoard2D	testNW = board[mover].deepCopy() ;
        	testNW.shiftNorthWest(context) ;
        	testNW.and(board[mover]) ;
        	testNW.shiftNorthWest(context) ;
        	testNW.and(board[mover]) ;
        	
        	found = found || testNW.cardinality() > 0;
        	
        	testNW.shiftNorthWest(context) ;
        	if (testNW.intersects(board[mover]))
        	{
            	winner = mover ;
        		return ;
        	}
        }
        
        // Test to the North
        {
        	// Each remaining direction repeats the same pattern over the whole board, not just
        	// around the last placed cell, so opposite pairs (N and S, NW and SE, E and W) find
        	// the same lines from opposite ends.
        	IBitBoard2D testN = board[mover].deepCopy() ;
        	testN.shiftNorth(context) ;
        	testN.and(board[mover])  ;
        	testN.shiftNorth(context) ;
        	testN.and(board[mover])  ;
        	
        	found = found || testN.cardinality() > 0;
        	
        	testN.shiftNorth(context) ;
        	if (testN.intersects(board[mover]))
        	{
            	winner = mover ;
        		return ;
        	}
        }
        
        // Test to the East
        {
        	IBitBoard2D testE = board[mover].deepCopy() ;
        	
        	testE.shiftEast(context) ;
        	testE.and(board[mover]) ;
        	testE.shiftEast(context) ;
        	testE.and(board[mover]) ;
        	
        	found = found || testE.cardinality() > 0;
        	
        	testE.shiftEast(context) ;
        	if (testE.intersects(board[mover]))
        	{
        		winner = mover ;
        		return ;
        	}
        }
        
        // Test to the South-East
        {
        	IBitBoard2D testSE = board[mover].deepCopy() ;
        	
        	testSE.shiftSouthEast(context) ;
        	testSE.and(board[mover]) ;
        	testSE.shiftSouthEast(context) ;
        	testSE.and(board[mover]) ;
        	
        	found = found || testSE.cardinality() > 0;
        	
        	testSE.shiftSouthEast(context) ;
        	if (testSE.intersects(board[mover]))
        	{
        		winner = mover ;
        		return ;
        	}
        }
	
    	// Test to the South
        {
        	IBitBoard2D testS = board[mover].deepCopy() ;
        	
        	testS.shiftSouth(context) ;
        	testS.and(board[mover])  ;
        	testS.shiftSouth(context) ;
        	testS.and(board[mover])  ;
        	
        	found = found || testS.cardinality() > 0;
        	
        	testS.shiftSouth(context) ;
        	if (testS.intersects(board[mover]))
        	{
        		winner = mover ;
            	return ;
        	}
        }
        
        // Test to the West
        {
        	IBitBoard2D testW = board[mover].deepCopy() ;
        	
        	testW.shiftWest(context) ;
        	testW.and(board[mover])  ;
        	testW.shiftWest(context) ;
        	testW.and(board[mover])  ;
        	
        	found = found || testW.cardinality() > 0;
        	
        	testW.shiftWest(context) ;
        	if (testW.intersects(board[mover]))
        	{
            	winner = mover ;
        		return ;
        	}
        }
        
        // Three in a row without any four loses, so the win goes to the other player.
        if ( found )
        {
           	winner = mover ^ 3 ;
    		return ;
        }
    }

    //-------------------------------------------------------------------------
    
    @Override
	public List<Skin> skins()
    {
	    final List<Skin> skins = super.skins() ;
	    skins.add(new GoStoneSkin()) ;
	    return(skins) ;
    }

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver) ;
        
		for ( final int cell : topology.liveCells())
		{	
			// A cell gets one stone drawable for each player whose board has it set.
			for (int who = 1; who <= numPlayers ; who++)
				if (board[who].get(cell))
			        results.add(new DrawableItem(cell, GoStoneSkin.key(who))) ;
		}

		return results ;
    }

	//-------------------------------------------------------------------------

	@Override
	public int[] getOwnedPieceCounts()
	{
		// Slot 0 stays 0; only the players' stones are counted.
		final int[] count = new int[numPlayers + 1] ;

		for (int who = 1; who <= numPlayers; ++who)
		{
			count[who] = board[who].cardinality();
		}

		return count;
	}

    //-------------------------------------------------------------------------
    
	@Override
	public boolean isHeuristic()
	{
		return false ;
	}

    //-------------------------------------------------------------------------
    
    @Override
	public void nullMove()
    {
    	defaultNullMove() ;
    }
    
    //-------------------------------------------------------------------------

    @Override
	public void evaluate()
    {
    	// The base evaluation runs only once at least one move is in the history.
    	if ( histCount >= 1 )
    	{
            super.evaluate() ;
    	}
    	
    	// Play out random moves
    	final int[] empties = new int[board[0].cardinality()] ;
    	int count = 0 ;
		int cell = board[0].nextSetBit(0) ;
		while (cell >= 0)
		{
			empties[count++] = cell ;
			cell = board[0].nextSetBit(cell+1) ;
		}
		
    	// The move order comes from FastMaths.scramble applied to the empties array.
    	FastMaths.scramble(empties);
    	
    	// Players alternate through applyActionForCell, which flips the mover, and the swap option
    	// is never taken. The loop stops at the first win or loss, and because the break comes
    	// first, the move that decides the game is not added to histCount.
    	for ( final int nCell : empties )
    	{
			applyActionForCell(nCell) ;
	        if ( winner != 0 )
	        	break ;
	        
	    	++histCount ;
    	}
    	
    	// A playout that ends without a winner is marked as a draw (-1).
    	if ( winner == 0 )
        {
        	winner = -1;
        }
    }

    //-------------------------------------------------------------------------
    
}
