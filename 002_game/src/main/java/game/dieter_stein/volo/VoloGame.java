package game.dieter_stein.volo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Board is indexed by player 1..numPlayers, with slot 0 left empty; onboard marks the live cells
 * of the topology.
 */
public final class VoloGame extends BaseGame
{
    // Context.
	private Context2D   context;

	// Board representation.
	private IBitBoard2D[] board;    // 0 unused.
	private IBitBoard2D   onboard;
	
	// Turn state, history and move partitioning.
	private boolean     isRemoveTurn;
	/**
	 * History records the action index chosen at each ply; it has a fixed capacity of 1000 plies
	 * and is never grown.
	 */
	private int[]       history;
	/**
	 * Actions before index partition are shifts and those from it onward are passes and adds;
	 * evaluate() relies on this ordering.
	 */
	private int         partition;
	private boolean     isEvaluation;
	
	public VoloGame()
	{
		
	}
	
	@Override
	public final VoloGame deepCopy()
	{
		return new VoloGame(this);
	}
	
	public VoloGame(VoloGame that)
	{
	    super(that);
	    
	    // Context and onboard are not changed after init, so the copy shares them; history and the
	    // player boards are copied because play mutates them.
	    context      = that.context;
	    onboard      = that.onboard;
	    isRemoveTurn = that.isRemoveTurn;
	    history      = that.history.clone();
	    partition    = that.partition;
	    	    
        this.board = new IBitBoard2D[ that.board.length ];
        for (int who=0; who<board.length; ++who)
            if (that.board[who]!=null)
            	this.board[who] = that.board[who].deepCopy();
	}
	
    @Override
    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        
        this.context = new Context2D( topology.dimensions() );
        
        // One slot more than numPlayers so player numbers index directly; slot 0 is allocated but
        // stays empty.
        board = new IBitBoard2D[numPlayers + 1];
        for(int who=0; who<board.length; ++who)
        	board[who] = context.createBitBoard2D();
     
        onboard = context.createBitBoard2D();
        for (int cell : topology.liveCells())
        {
        	onboard.set(cell);
        }
        
        List<Object> playerLists = JSONUtilities.findList(json,"start",null);
        for (Object o : playerLists)
        {
        	int who = JSONUtilities.findInt(o,"who",-1);
        	
        	for (String cellName : JSONUtilities.findStringArray(o,"where"))
        	{
        		Cell cell = topology.descriptionToCell(cellName);
        		if (cell == null)
        		{
        			System.out.println("Can't find "+cellName);
        			continue;
        		}
        		int cellId = cell.cellId;
        		
        		// The hash is XORed even when cellId is negative, so this relies on
        		// descriptionToCell returning only non-negative ids for cells it finds.
        		if (cellId >= 0)
        		            this.board[who].set(cellId);
        		this.hash ^= hashes[who][cellId];
        	}
        }
        
        history = new int[1000];
        isRemoveTurn = false;
    }
    
    @Override
    public final List<ActionInstance> generateActions()
    {
    	// Actions are cached until resetActions() clears them after a move, so repeated calls
    	// reuse the same list and indices stay stable.
    	if ( !actions.isEmpty() )
    		return actions;
    	
    	partition    = 0;
    	
        // Special move generation for removal turns.
        if (isRemoveTurn)
        {
        	// Players are 1 and 2, so mover^3 is the opponent (1^3=2, 2^3=1). Regions start as
        	// every opponent piece and shrink by one connected group per action.
        	IBitBoard2D regions = board[mover^3].deepCopy();
        	IBitBoard2D world = onboard.deepCopy();
        	world.andNot(board[mover]);
        	
        	while( !regions.isEmpty())
        	{
        		int leastSet = regions.nextSetBit(0);
        		IBitBoard2D flock = context.createBitBoard2D(leastSet);
        		// Growth passes through every cell not held by the mover, so a group is everything
        		// the opponent can reach around the mover's pieces; intersecting with regions
        		// keeps only the opponent's pieces in it.
        		BitBoard2DUtils.accreteHex(context, flock, world);
        		flock.and(regions);
        		actions.add(new RemoveIsolatedGroup(flock));
        		// Each group is removed from regions after it is emitted, so every opponent piece
        		// lies in exactly one removal action and the loop ends.
        		regions.andNot(flock);
        	}
        	
        	return actions;
        }
        
        // Bitboard of all cells not used by pieces.
        IBitBoard2D empties = onboard.deepCopy();
        for (int who=1; who<board.length; ++who)
        	empties.andNot(board[who]);
        
        // Bitboard of all spaces occupied in some way.
        IBitBoard2D occupied = board[1].deepCopy();
        for (int who=2; who<board.length; ++who)
        	occupied.or(board[who]);
        
        // Bitboard of cells to which mover can add.
        IBitBoard2D validAdds = board[mover].deepCopy();
        // Growing the mover's pieces through empty cells reaches every empty cell linked to them
        // by empty cells; removing the mover's own cells and their neighbours then leaves cells
        // that are not next to any friendly piece.
        BitBoard2DUtils.accreteHex(context,  validAdds,  empties);
        
        // Exclude the mover's pieces and the cells adjacent to them.
        IBitBoard2D adjacent = board[mover].allHexAdjacentInclusive(context);  
        validAdds.andNot(adjacent);
        
        // Divide the board into a set of connected groups each containing a
        // move's worth of stones.
        IBitBoard2D todo = board[mover].deepCopy();
        while( !todo.isEmpty() )
        {
        	// Each pass takes one connected group of the mover's pieces; oldSize is how many a
        	// shift must exceed to count as joining more pieces.
        	IBitBoard2D flock = context.createBitBoard2D(todo.nextSetBit(0));
        	BitBoard2DUtils.accreteHex(context, flock, board[mover]);
        	todo.andNot(flock);
        
        	// Number of stones being moved.
        	int oldSize = flock.cardinality();
        
        	// Note all pieces except those being moved.
        	IBitBoard2D remainder = board[mover].deepCopy();
        	remainder.andNot(flock);
        
        	// For each cell in the group (displacements can be applied to just
        	// one piece in that group).
        	for (int cell=flock.nextSetBit(0); cell>=0; cell=flock.nextSetBit(cell+1)) 
        	{
        		// Shifts in 2 dimensions need doing for a group with only one piece.
        		doShifts(remainder,occupied,context.createBitBoard2D(cell),oldSize);

        		// For each radial, of which there are 3.
        		for (int dirn=0; dirn<3; ++dirn)
        		{
        			// Collect the line of pieces extending from the cell.
        			IBitBoard2D line = context.createBitBoard2D(cell);
        			int[] ray = topology.radials()[cell][dirn];
        			for (int r=0;r<ray.length;++r)
        			{
        				int rcell = ray[r];
        				// The line stops at the first cell that is not the mover's, so it is
        				// always a contiguous run starting at this cell.
        				if (!board[mover].get(rcell))
        					break;
        				line.set(rcell);
        	            
        				// Shifts in 1 dimension need doing for a contiguous line of 2 or
        				// more pieces along their axis.
        				doShifts(remainder,occupied,line,oldSize);
        			}
        		}
        	}
        }
    	
        // The actions generated so far are all shifts.
        partition = actions.size();
        
        // In evaluation mode, only shifts are considered when there are any.
        if ((partition > 0) && isEvaluation)
        {
    	    return actions;
        }
        
        // With shifts available, passing is only allowed when no valid add
        // is reachable by the opponent through empty cells.
        if (!actions.isEmpty())
        {
        	// The opponent's pieces grown through empty cells; if none of that area touches a
        	// valid add, the mover may pass voluntarily.
        	IBitBoard2D nonFriendly = board[mover^3].deepCopy();
        	BitBoard2DUtils.accreteHex(context, nonFriendly, empties);
        	if (!nonFriendly.intersects(validAdds))
        		actions.add( new VoluntaryPass() );
        }
        
        // Iterate over the add stone actions.
        for ( int cell=validAdds.nextSetBit(0); cell>=0; cell=validAdds.nextSetBit(cell+1) )
            actions.add( new Add(cell) );
        
        // A forced pass is offered only when there is no shift, no voluntary pass and no add.
        if (actions.isEmpty())
            actions.add( new ForcedPass() );
        
        return actions;
    }
    
    private final void doShifts(IBitBoard2D remainder, IBitBoard2D occupied, IBitBoard2D line, int oldSize)
    {
        IBitBoard2D blockers = occupied.deepCopy();
        // The moving line's own cells do not block it, so a shift along its own axis can move into
        // cells it leaves.
        blockers.andNot(line);
    	
        // Get the number of pieces in the line.
    	int lineLen = line.cardinality();
    	
    	// Shifts in 2 dimensions need doing for a group with only one piece,
    	// and shifts in 1 dimension need doing for a contiguous line of 2 or
    	// more.  This function does both.  Certain over-shifts are allowed,
    	// but may be described in a redundant fashion.
    	for (int d2=0; d2<6; ++d2)
    	{
    		// Representation of the direct neighbour.
            IBitBoard2D shifted = line.deepCopy();
    		BitBoard2DUtils.hexShift(context, shifted, d2);
    		shifted.and(onboard);
    		
    		// Distance.
    		int distance = 1;
    		
    		// Keep shifting while the line stays on the board and unblocked.
            while ( ( shifted.cardinality() == lineLen ) && !blockers.intersects(shifted) )
            {
            	// Construct the new configuration.
            	IBitBoard2D test = board[mover].deepCopy();
            	test.andNot(line);
            	test.or(shifted);
                
                // Verify that the displacement move joins more pieces.
            	// Build outwards from the new shifted position.
            	IBitBoard2D newFlock = shifted.deepCopy();
            	BitBoard2DUtils.accreteHex(context, newFlock, test);
                
        		// Still on the board and no disconnection.
        		if ( shifted.cardinality() == lineLen && newFlock.cardinality() > oldSize )
        		{
            		// Side-effect free.
            		IBitBoard2D newRemainder = board[mover].deepCopy();
            		newRemainder.andNot(newFlock);
            		newRemainder.andNot(line);
        	 		// Accepted only if every piece outside the new group was already outside the
        	 		// old one, so the shift splits nothing away from the moved group.
        	 		if ( remainder.contains(newRemainder) )
            			actions.add( new TranslateLine(line,d2,distance,shifted) );
        		}
                
                BitBoard2DUtils.hexShift(context, shifted, d2);
                shifted.and(onboard);
                
                distance += 1;
            }
    	}
    }
    
    @Override
    public void applyNthAction(int n)
    {
        generateActions();
        ActionInstance ai = actions.get(n);
    	long oldHash = hash;
    	// The hash delta is taken across applyAction so lastHashDelta holds just this move's
    	// change.
    	applyAction(ai);
    	history[histCount] = n;
    	histCount += 1;
    	lastHashDelta = oldHash ^hash;
        resetActions();
    }
    
    @Override
    public void applyActionOrIndex(int n, ActionInstance action)
    {
    	applyNthAction(n);
    }
    
    @Override
    public final void applyAction(ActionInstance ai)
    {
        // Swap out the pass counter in the hash.
        hash ^= chashes[consecutivePasses];

    	// Swap out the current player in the hash.
    	hash ^= phashes[mover];

        // If in remove mode, swap out remove mode in hash.
        if ( isRemoveTurn )
            hash ^= phashes[0];
        	
        isRemoveTurn = false;
        	
        // The case numbers follow each action's idx(): 0 add, 1 shift, 2 removal, 4 and 5 the two
        // passes.
        switch (ai.idx())
        {
        
        // ****************************
        // *** Add stone to the board.
        // ****************************
        
        case Add.IDX:
        	consecutivePasses = 0;
        	// Make the placement.
        	add(mover, ai.toCell(this));
        	advancePlayer();
        	break;
          
        // ****************************
        // *** Move group on the board.
        // ****************************
          
        case TranslateLine.IDX:
	    	consecutivePasses = 0;
	    	
            // Get details.
        	TranslateLine tl = (TranslateLine)ai;
        	IBitBoard2D moving    = tl.group;
        	int         dirn      = tl.direction;
        	int         dist      = tl.distance;
        	
        	// Remove.
        	for (int cell=moving.nextSetBit(0); cell>=0; cell=moving.nextSetBit(cell+1))
        	{
            	// Every piece is taken off before any is placed, so a shift along its own axis
            	// cannot clear a cell that another moving piece has just filled.
            	remove(mover, cell);
        	}
        	
        	// Add.
        	for (int cell=moving.nextSetBit(0); cell>=0; cell=moving.nextSetBit(cell+1))
        	{
        		// Distance is 1-based, so the target is entry dist-1 of the radial in that
        		// direction.
        		add(mover, topology.radials()[cell][dirn][dist-1]);
        	}
        	
        	// The mover wins if all their pieces are connected.
        	if( isWin(mover) )
        		winner = mover;
        	
        	if (winner == 0)
        	{
        		// Check isolation.
        		if ( isIsolated() )
        			isRemoveTurn = true;
        		else
        	        advancePlayer();
        	}
        	break;
        	
        // ****************************
        // *** Remove isolated group.
        // ****************************
        	
        case RemoveIsolatedGroup.IDX:
	    	consecutivePasses = 0;
        	
        	IBitBoard2D removals = ((RemoveIsolatedGroup)ai).group;
        	for (int cell=removals.nextSetBit(0); cell>=0; cell=removals.nextSetBit(cell+1))
        	    remove(mover^3, cell);
        	
    		// A removal can leave the opponent with no pieces or fully connected, and either one
    		// wins for them.
    		if ( isWin(mover^3) )
    			winner = mover^3;
    		
        	if (winner == 0)
        	{
        		// Check isolation.
        		if ( isIsolated() )
                	isRemoveTurn = true;
        		else
        	        advancePlayer();
        	}
        	break;
        	
        // ****************************
        // *** Pass.
        // ****************************

        case ForcedPass.IDX:
        case VoluntaryPass.IDX:
	    	this.consecutivePasses += 1;
	    	// With two players, passes by both in a row end the game with winner -1.
	    	if (consecutivePasses >= numPlayers)
	    	    winner = -1;
	    	advancePlayer();
	    	break;

        default:
	    	break;
        }
        
        // If in remove mode, swap in remove mode in hash.
        if ( isRemoveTurn )
            hash ^= phashes[0];
    	
    	// Swap in the current player in the hash.
    	hash ^= phashes[mover];

        // Swap in the pass counter in the hash.
        hash ^= chashes[consecutivePasses];
    }
    
    private final void remove(int who, int cell)
    {
    	board[who].clear(cell);
    	hash ^= hashes[who][cell];
    }
    
    private final void add(int who, int cell)
    {
    	board[who].set(cell);
    	hash ^= hashes[who][cell];
    }
    
    private boolean isIsolated()
    {
		IBitBoard2D world = onboard.deepCopy();
        world.andNot(board[mover]);
    	
        int opponent = (mover^3);
		// Only the part of the opponent linked to their lowest piece around the mover's pieces is
		// checked; if that misses any of their pieces, they are split.
		int leastSet = board[opponent].nextSetBit(0);
		IBitBoard2D reachable = context.createBitBoard2D(leastSet);
		BitBoard2DUtils.accreteHex(context, reachable, world);
		
		return !reachable.contains(board[opponent]);
    }
    
    private boolean isWin(int who)
    {
    	// A player with no pieces left also counts as winning.
    	if ( board[who].isEmpty() || isConnected(who) )
            return true;
    	
    	return false;
    }
    
    private boolean isConnected(int who)
    {
		IBitBoard2D world     = board[who];
		int      leastSet = world.nextSetBit(0);
		IBitBoard2D reachable = context.createBitBoard2D(leastSet);
		BitBoard2DUtils.accreteHex(context, reachable, world);
		return reachable.equals(world);
    }
    
    @Override
    public final List<Skin> skins()
    {
    	List<Skin> skins = super.skins();
    	skins.add( new BirdSkin() );
    	return skins;
    }    
    
    @Override
    public final String stateDescription()
    {
    	if ( winner != 0 )
    		return super.stateDescription();
    	
    	if (isRemoveTurn)
    		return getOwnerName() + " to select a region to clear";
    	
    	else return super.stateDescription();
    }
    
    @Override    
    public final String getPlayerName(int who)
    {
    	return (who==1) ? "Blue" : "Orange";
    }
    
    @Override
    public final List<DrawableItem> drawables(Object resolver)
    {
		List<DrawableItem> drawables = super.drawables(resolver);
		
		// Draw the placed pieces.
		for (int who=1; who<=numPlayers; ++who)
			for (int cell=board[who].nextSetBit(0); cell>=0; cell=board[who].nextSetBit(cell+1))
				drawables.add( new DrawableItem(cell,BirdSkin.key(who)) );
		
		if (isRemoveTurn)
		{
			// Each removal group gets its own letter, A, B and so on, drawn on its cells in action
			// order.
			char c = 'A';
			for (ActionInstance ai : actions)
			{
				RemoveIsolatedGroup ra = (RemoveIsolatedGroup)ai;
				IBitBoard2D toRemove = ra.group.deepCopy();
				for (int cell=toRemove.nextSetBit(0); cell>=0; cell=toRemove.nextSetBit(cell+1))
					drawText(drawables,(Drawer)resolver,Character.toString(c), cell, Color.RED);
				c += 1;
			}
			return drawables;
		}
    	
    	return drawables;
    }
    
    @Override
    protected void drawText(List<DrawableItem> result,Drawer drawer,String text,int cell,Color colour)
    {
    	String key = text + "#" + colour.getRGB();
    	if (!drawer.containsKey(key))
    	{
    		BufferedImage bi =
    				FontUtilities.createTextImage(text, 1.0, colour, drawer.cellSize()/2, drawer.cellSize()/2);
    		drawer.add( key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2,16,bi) );
    	}
    	
    	result.add( new DrawableItem(cell,key) );
    }
    
    @Override
    public int[] getOwnedPieceCounts()
    {
        int[] counts = new int[ board.length ];
        for (int who=0; who<board.length; ++who)
            if (board[who]!=null)
                counts[who] = board[who].cardinality();

        return counts;
    }
    
    @Override
    public void evaluate()
    {    		
    	isEvaluation = true;
    	
    	while(winner == 0)
    	{
    	    final int numActions = numActions();

    	    // When shifts exist, the playout picks only among them, at indices 0..partition-1.
    	    if (partition > 0)
    	    {
    	    	applyNthAction(ThreadLocalRandom.current().nextInt(partition));
    	    }
    	    else
    	    	applyNthAction(ThreadLocalRandom.current().nextInt(numActions));
    	}
    }
    
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
	    Random r   = HashGenerator.classRng( this.getClass() );
		hashes = HashGenerator.hashArray2D(r,pieceDim,boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
        // Pass counts up to numPlayers are hashed, so the array needs at least numPlayers+1
        // entries; 2+playerDim allows this.
        chashes = HashGenerator.hashArray1D(r, 2 + playerDim);
	}

    @Override
    public void nullMove()
    {
    	defaultNullMove();
    }
}
