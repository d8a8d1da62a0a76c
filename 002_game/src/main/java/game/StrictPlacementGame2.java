package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.ReflectionHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * StrictPlacementGame2 (or SPG2): 
 * Base for simple perfect information games where each move
 * plays one piece in an empty location.
 * NOTE: Does NOT apply if there is an opportunity pass move.  It will crash.*/

public abstract class StrictPlacementGame2 extends BaseGame
{
	Add []allPossibleAdds;
    protected int   empties[];
    private int     numEmpties;

    //---------------------------------------------------------------------------

    public StrictPlacementGame2()
    {
    	super();
    }
    
    @Override
    public void	init( Object reg, Object json ) throws FactoryException
    {
        super.init(reg,json);
        // Sized to every cell, so pushing back all popped live cells can never overflow; only the
        // first numEmpties entries are meaningful.
        empties    = new int[topology.cellCount()];
        numEmpties = 0;

        for( int c : topology.liveCells() )
            empties[numEmpties++] = c;
        // Slot 0 holds the combined key of players 1 and 2, so the start hash depends on who moves
        // first.
        phashes[0] = phashes[1]^phashes[2];
        hash       = phashes[mover] ;
        // One shared Add per cell; generateActions hands out these instances instead of allocating
        // a new one per move.
        allPossibleAdds = new Add[topology.cellCount()];
        for (int i=0; i<topology.cellCount(); i++)
        	allPossibleAdds[i] = new Add(i);
    }
	
	public StrictPlacementGame2( StrictPlacementGame2 b )
	{
		super(b);
        // Empties is copied because pops and pushes reorder it in place; the Add table is shared
        // since it never changes.
        empties    = Arrays.copyOf(b.empties,b.empties.length);
        numEmpties = b.numEmpties;
        allPossibleAdds = b.allPossibleAdds;
	}

    /**
     * (Re)Generate the actions.
     * @see {@link #applyNthAction(int)}
     */
    @Override
    public List<ActionInstance> generateActions()
    {
    	// The list is reused until applyNthAction clears it, so repeat calls cost nothing.
    	if (!actions.isEmpty()) return actions;
        
        for( int eidx=0; eidx<numEmpties; eidx++ )
            actions.add(allPossibleAdds[empties[eidx]]);
        return actions;
    }

	@Override
	/** Calls applyActionForCell for the choice at empties[n].  Any game
	 *  with special moves should override specialMoveForIndex(int n). */
    public void applyNthAction(int n)
    {
    	// Index n is a slot in empties, not a cell: with empties {5,2,9} and n=1 the move is cell
    	// 2.
    	if (n>=0&&n<numEmpties) { // If it's an action in the empties list...
	        // Popping moves the last empty into slot n, so indices at or after n name different
	        // cells afterwards.
	        int cell = popEmpties(n) ;
	        int save = mover ;
	        long saveH = hash ;
	        applyActionForCell(cell);
	        // If the subclass left the hash untouched, apply the default piece key and swap the
	        // side-to-move key.
	        if( saveH == hash ) { 
	        	hash = hash ^ hashes[save][cell] ^ phashes[save] ^ phashes[mover] ;
	        	}
	        // Recorded as an XOR delta so it can be undone by XORing again.
	        lastHashDelta = hash ^ saveH;
    	} else {
    		// Special move!! //
    		final long temp = hash;
    		specialMoveForIndex(n);
    		// An unchanged hash after a special move would make two states look alike, so it is
    		// rejected.
    		if( temp == hash ) // If the hash doesn't change, it's an error.
    			throw new UnsupportedOperationException(getClass().getSimpleName()+" must implement hashing for special move "+n+"(numEmpties="+numEmpties+")");
    		lastHashDelta = hash ^ temp;
    	}
        histCount++;
        // Both caches describe the previous state and must be rebuilt for the new mover.
        actions.clear();
        actionHashes = null;
    }

	/**
	 * Simple default applyActionOrIndex:
	 * passing to applyNthAction(n) and discarding the second argument.
	 */
	@Override
	public void applyActionOrIndex(int n, ActionInstance _useless)
	{
		applyNthAction(n);
	}
	
    /**
     * Not supported; moves are applied through applyNthAction.
	 * 
	 * @param ai what ActionInstance to apply
     */
	@Override
	public void applyAction(ActionInstance ai) {
		throw new UnsupportedOperationException(getClass().getSimpleName()+" does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

    /**
     * Places the piece for the current player on the given cell.
     * @param cell
     */
    public abstract void applyActionForCell(int cell);
    
    /**
     * 'last resort' for action indices beyond the empties list.
     * The default throws; games with extra moves must override it.
     * @param index
     */
    public void specialMoveForIndex(int index)
    {
		throw new UnsupportedOperationException("Action "+index+" cannot be applied to the current state. "
				+ "Authors should override specialMoveForIndex(int n) and numActions() if you need extra moves: "
				+ReflectionHelper.dumpDomain(this));
    }

	@Override
	public void evaluate()
	{
		// Random playout: cells are filled in shuffled order until someone wins, and a full board
		// with no winner is a draw.
		int[] scramble = FastMaths.randomPermutation(ThreadLocalRandom.current(),numEmpties);
        
        for (int idx : scramble )
        {
        	// Shrinks the count without reordering empties, so the scramble indices keep naming
        	// the original cells; the state is spent afterwards.
        	numEmpties--;
            applyActionForCell(empties[idx]);
            if (winner!=0)
            	break;
        	histCount++;
        }
        if (winner==0) winner=-1; //draw
	}
	
    //---------------------------------------------------------------------------

    @Override
    public int numActions() { return isTerminal() ? 0 : numEmpties ; }
    
    public int peekEmpties(int idx) { return empties[idx] ; }

    public int popEmpties(int idx)
    {
        int cell = empties[idx] ;
        // Swap-with-last removal runs in O(1) but does not keep order; with idx equal to the last
        // slot it just shrinks.
        empties[idx] = empties[--numEmpties] ;
        return cell ;
    }
    
    // Searches downward from index min(cell, numEmpties-1) first, then the higher indices.
    public int findInEmpties(int cell)
    {
    	// Starts near slot cell, where the cell often sits while few pops have happened; returns
    	// -1 when absent or empties is empty.
    	for (int i = Math.min(cell, numEmpties-1); i >= 0; i-- )  if(empties[i]==cell) return i;
    	for (int i = numEmpties-1; i > Math.min(cell, numEmpties-1); i-- )  if(empties[i]==cell) return i;
    	return -1;
    }

    public void pushEmpties(int p)
    {
        // No bounds check; the caller must push only cells that were popped earlier.
        empties[numEmpties++] = p ;
    }

    public int  numEmpties()   { return numEmpties ; }
    public void clearEmpties() {        numEmpties = 0 ; }
    
    @Override
    public long relativeActionHash(int n)
    {
    	if (n>=0&&n<numEmpties) { // If it's an action in the empties list...
	        int cell = peekEmpties(n) ;
	        // Must match the default delta in applyNthAction, or predicted and applied hashes
	        // disagree.
	        return hashes[mover][cell] ^ phashes[mover] ^ phashes[peekNextPlayer()] ;
    	} 
    	// Special moves!! //
    	return super.relativeActionHash(n);
	}
    
    @Override
	public void nullMove()				{ defaultNullMove(); }
 }
