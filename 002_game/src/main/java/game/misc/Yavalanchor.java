/*
 * Plays a five-in-a-row placement game on a generic topology: a red stone may go on any empty cell
 * and extends both players' runs, while a stone of the mover's colour is offered only next to a
 * red one. Empty cells live in a swap-remove array, and the YAdd actions carry indices into it, so
 * generateActions and applyAction must see the same ordering. Placement runs through setCellAt and
 * increase, which keep per-player, per-axis run lengths. doLineTests reads those lengths at the
 * placed cell to find a run of five or more. Occupancy is not stored separately; getCellAt derives
 * it from the run tables.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

/**
 * Yavalanchor: a red piece, counted for both players, may be placed on any empty cell;
 * a piece of the mover's colour only next to a red piece.
 *
 */
public class Yavalanchor extends BaseGame implements PieceSkin
{
    //---------------------------------------------------------------------

    /**
     * Add action that also records the colour placed
     *
     */
	private static final class YAdd extends Add
	{
	    /**
	     * Indexed by the colour value stored in the action; the actions built here use 1, 2 and
	     * RED (4), so a red placement's notation is "R" followed by the base Add notation.
	     */
	    static final String colours[] = {null, "W", "B", "G", "R"} ;

        //------------------------------------------------------------------

	    final int colour ;

        //------------------------------------------------------------------

	    public YAdd(final long relhash, final int cell, final int colour) {
	    	// The cell argument is an index into the game's empties array at generation time, not
	    	// a cell id; toCell and applyAction translate it.
	    	super(relhash, cell) ;
	        this.colour = colour ;
		}

        //------------------------------------------------------------------

		@Override
		public int toCell(final Domain resolver)
		{
			final Yavalanchor game = (Yavalanchor) resolver ;
			// Translates the stored empties index into a cell id, which holds only while empties
			// is unchanged since the actions were generated, because applyAction moves the last
			// empty into the played slot.
			return game.empties[cell()] ;
		}

        //------------------------------------------------------------------

		@Override
		public String notation(final Domain resolver)
		{
		    return colours[colour]+super.notation(resolver) ;
		}
    }

    //---------------------------------------------------------------------

    /**
     * Colour of a piece that counts for both players.
     */
	final int RED = 4 ;

    //-------------------------------------------------------------------------

    /**  List of unoccupied cells on the board */
    protected int[] empties ;
	/**
	 * Only the first numEmpties entries of empties are live; slots past it hold stale values left
	 * by swap-removal.
	 */
	protected int numEmpties ;

	/**
	 * Indexed [player][axis][cell]: for a cell the player holds (RED counts for both), the length
	 * of the contiguous run through it along that axis, and 0 where the player has no stone. Every
	 * cell of a run holds the same value, which lets increase read a whole neighbouring run's
	 * length from one adjacent cell.
	 */
	protected byte[][][] lineCounts ;
	/**
	 * Number of axes; axis d pairs direction d with its opposite, d + numLines, in the topology's
	 * adjacency table.
	 */
	int numLines ;

    //---------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public Yavalanchor()
	{
		// Nothing to add
	}

	@Override
	public void init(final Object resolver, final Object game) throws FactoryException {

		super.init(resolver, game) ;

		numEmpties = 0 ;

		final int numCells = topology.cellCount() ;
		empties = new int[numCells] ;
		// Every live cell starts empty, in the order liveCells yields them; sizing the array to
		// cellCount leaves room for all of them.
		for ( final int cell : topology.liveCells())
		{
			empties[numEmpties++] = cell ;
		}

		// Halving relies on directions coming in opposite pairs laid out as d and d + numLines,
		// which increase uses.
		numLines = topology.numDirections() >> 1 ;
        // Row 0 is allocated, but only the tables of players 1 and 2 are read or written.
        lineCounts = new byte[numPlayers+1][numLines][numCells] ;

        // Player 1 moves first.
        mover = 1 ;
	}

	/**
	 * Constructor
	 *
	 * @param copy
	 */
	public Yavalanchor(final Yavalanchor copy)
	{
		super(copy) ;

		// Truncating to numEmpties is enough because the array only shrinks through swap-removal,
		// and slots past numEmpties are not read.
		empties = Arrays.copyOf(copy.empties, copy.numEmpties) ;
		// Only players 1 to numPlayers get copied rows; row 0 stays null, and nothing in this
		// class reads it.
		lineCounts = new byte[copy.numPlayers+1][copy.numLines][] ;
		for ( int pIdx = 1 ; pIdx <= copy.numPlayers ; ++pIdx )
			for ( int d = 0 ; d < copy.numLines ; ++d )
				lineCounts[pIdx][d] = copy.lineCounts[pIdx][d].clone() ;
		numEmpties = copy.numEmpties ;
		numLines = copy.numLines ;
	}

    //-------------------------------------------------------------------------

    private void setCellAt(final int cellId, final int who)
    {
        // A who of 1 updates only player 1's tables and 2 only player 2's, while RED updates both;
        // this is how a red stone joins both players' runs.
        if (who != 2)
        	for ( int d = 0 ; d < numLines ; ++d )
        		increase(lineCounts[1][d], cellId, d) ;
        if (who != 1)
        	for ( int d = 0 ; d < numLines ; ++d )
        		increase(lineCounts[2][d], cellId, d) ;
    }

	private final void increase(final byte[] pLineCounts, final int cellId, final int d)
	{
		final int[][] adjacencies = topology.adjacencies() ;

		// Opposite direction of d under the pairing set up in init.
		final int opp = d + numLines ;
		// The run through cellId is 1 for the cell itself plus the full runs ending at its two
		// neighbours, read from those neighbours. Example: a run of 2 on the d side and 1 on the
		// other gives 1 + 2 + 1 = 4.
		byte total = 1 ;

		int next = adjacencies[cellId][d] ;
		if ( next >= 0 )
			total += pLineCounts[next] ;
		final int prev = adjacencies[cellId][opp] ;
		if ( prev >= 0 )
			total += pLineCounts[prev] ;

		pLineCounts[cellId] = total ;

		// An isolated stone has no neighbouring run to relabel.
		if ( total == 1 ) return ;

		// Walks outward over cells with a count above 0 in both directions, writing the merged
		// length so every cell of the new run again holds one value. Each walk stops at the board
		// edge (adjacency below 0) or at the first cell this player does not hold.
		for ( int pos = next ; pos >= 0 && pLineCounts[pos] > 0 ; pos = adjacencies[pos][d] )
			pLineCounts[pos] = total ;
		for ( int pos = prev ; pos >= 0 && pLineCounts[pos] > 0 ; pos = adjacencies[pos][opp] )
			pLineCounts[pos] = total ;
	}

	private int getCellAt(final int cellId)
	{
		// Axis 0 is enough: an occupied cell has a run length of at least 1 on every axis, and an
		// empty cell is 0 on all of them.
		final boolean isWhite = lineCounts[1][0][cellId] != 0 ;
		final boolean isBlack = lineCounts[2][0][cellId] != 0 ;

		// Only a RED placement writes both players' tables, so a cell counted for both is red.
		if (isWhite && isBlack)
			return RED ;
		if (isWhite)
			return 1 ;
		if (isBlack)
			return 2 ;
		return 0 ;
	}

    //-------------------------------------------------------------------------

	@Override
	public boolean isTerminal()
	{
		return ((winner != 0) || numEmpties == 0) ;
	}

    //-------------------------------------------------------------------------

	@Override
	public List<ActionInstance> generateActions()
	{
		// The cached list is reused while it is non-empty; its indices refer to the empties order
		// at the time it was built.
		if ( actions.size() > 0 )
			return actions ;

        for ( int i = 0; i < numEmpties; ++i )
        {
        	boolean found = false ;
            final int cell = empties[i] ;

            // Consider the R piece move to this empty site.
            actions.add(new YAdd(hashes[0][cell], i, RED)) ;

            // A piece of the mover's colour is legal only next to a red piece
        	for ( int d = 0 ; d < topology.numDirections() && !found ; ++d )
        	{
        		final int nCell = topology.adjacencies()[cell][d] ;
				// A red neighbour is one with a positive count in both players' tables, and all
				// directions are scanned, not just one per axis. The scan stops at the first red
				// neighbour, so each cell gets at most one mover-colour action.
				if ( nCell >= 0 && lineCounts[1][0][nCell] > 0 && lineCounts[2][0][nCell] > 0 )
					found = true ;
    		}

        	// Each empty cell yields one red action, plus a second one when a red stone is
        	// adjacent; with three empties, one of them beside red, the list holds four actions.
        	if ( found )
        		actions.add(new YAdd(hashes[mover][cell], i, mover)) ;
        }

        return actions ;
	}

    //-------------------------------------------------------------------------

    @Override
	public void applyAction(final ActionInstance rawAi)
	{
		final YAdd ai = (YAdd) rawAi ;
		// The cell must be read before the swap-removal below overwrites that slot.
		final int cell = empties[ai.cell()] ;

		setCellAt(cell, ai.colour) ;

		// Swap-remove: the last live empty takes the played slot, so with empties [7, 3, 9] and
		// index 0 played, empties becomes [9, 3] and numEmpties becomes 2.
		empties[ai.cell()] = empties[--numEmpties] ;

		// Only runs through the placed cell can have grown, so the test looks there alone.
		doLineTests(cell) ;

		// A full board with no run of five is a draw, marked -1.
		if ( winner == 0 && numEmpties == 0)
			winner = -1 ;

		advancePlayer() ;
	}

    //-------------------------------------------------------------------------

	@Override
	public Yavalanchor deepCopy()
	{
		return new Yavalanchor(this) ;
	}

    //-------------------------------------------------------------------------

	private void doLineTests(final int cell)
	{
        // Axes form the outer loop and players the inner one, so the first axis holding a run of
        // five or more decides, and on that axis player 1 is checked first. The winner is whoever
        // owns the run, so a red move can complete five for the opponent and hand them the win.
        for ( int d = 0 ; d < numLines ; ++d )
        	for ( int p = 1 ; p <= 2 ; ++p )
        	{
        		int len = lineCounts[p][d][cell] ;
        		if ( len >= 5 )
        		{
        			winner = p ;
            		return ;
        		}
        	}
	}

	//-------------------------------------------------------------------------

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = super.skins() ;
		// This class implements PieceSkin, so it registers itself as the skin for its stones.
		skins.add(this) ;
		return(skins) ;
	}

    //-------------------------------------------------------------------------

	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> results = super.drawables(resolver) ;

		final int numCells = topology.cellCount() ;
		// Once the game is over, a stone that lies on no run of five on any axis, for either
		// player, gets an "x" suffix on its key. A red stone off the winning line thus draws as
		// GoStoneSkin#4x, and one on it as GoStoneSkin#4.
		if ( isTerminal() )
		{
			for ( int cell = 0; cell < numCells; ++cell )
			{
				final int owner = getCellAt(cell) ;
				if (owner != 0)
				{
					boolean found = false ;
        			for ( int d = 0 ; d < numLines ; ++d )
					{	
						final int len = Math.max(lineCounts[1][d][cell], lineCounts[2][d][cell]) ;
						if ( len >= 5 )
						{
							found = true ;
							break ;
						}
					}

					results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner + (found ? "":"x"))) ;
				}
			}
		}
		else
		{
			for ( int cell = 0; cell < numCells; ++cell )
			{
				final int owner = getCellAt(cell) ;
				if (owner != 0)
					results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner)) ;
			}
		}

		return(results) ;
	}

	//-------------------------------------------------------------------------

	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] count = new int[numPlayers + 1] ;

		for ( final int cell : topology.liveCells())
		{
			final int owner = getCellAt(cell) ;
			// Red is shared, so like BaseGame.countPieces it is counted under index 0.
			if ( owner != 0 )
    			++count[owner == RED ? 0 : owner] ;
		}

		return count ;
	}

	//-------------------------------------------------------------------------

    @Override
	public int createGraphics(final Topology t, final int width, final int height,
			final Map<String,ImageSet> imageSets, final int n, final EnumSet<DisplayFlag> flags)
    {
    	// Passes RED in the n slot, matching the highest colour value (4) that drawables puts into
    	// stone keys; the n received is not used.
    	return (new GoStoneSkin()).createGraphics(t, width, height, imageSets, RED, flags) ;
    }

	//-------------------------------------------------------------------------

    @Override
	public String[] displayKeys(final Object state)
    {
    	return (new GoStoneSkin()).displayKeys(state) ;
    }

	//-------------------------------------------------------------------------

    @Override
	public void nullMove()
    {
    	defaultNullMove() ;
    }

}
