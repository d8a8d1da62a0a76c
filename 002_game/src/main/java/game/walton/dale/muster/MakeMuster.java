/*
 * Keeps Muster's state as one bitboard of stones per player plus a set of position hashes already
 * seen. On a turn the mover may add a stone on any empty live cell not touching one of their own
 * stones; only when no such cell exists may they slide a stone to an empty neighbour, and failing
 * that they must pass. applyAction updates the bitboards and hash together, checks for a win after
 * a slide, and ends the game with winner -1 on a forced pass or on back-to-back repeated
 * positions. Copies share the context and board mask but own their stones and history.
 */
package game.walton.dale.muster;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Muster Implementation.
 */
public final class MakeMuster
extends BaseGame
{
	
	/**
	 * Built in init from the topology dimensions; creates every bitboard and supplies the
	 * adjacency used to grow them.
	 */
	private Context2D		context;
	/**
	 * Marks live cells; the shown code only reads it after init, which is why copies share it.
	 */
	private IBitBoard2D 	boardMask;
    /**
     * Indexed by player number; slot 0 stays null.
     */
    private IBitBoard2D[]	cellOwners;
    // keep track of previous states too
    private Set<Long> kos;
    
    /**
     * Cell most recently added to or moved to, or -1 before the first move; drawables puts the
     * small marker there.
     */
    private int				lastCell;
	
    public MakeMuster()
    {
    	// does nothing
    }
        
    @Override
	public MakeMuster deepCopy()
    {
        return new MakeMuster(this);
    }
                   
    public MakeMuster(MakeMuster that) 
    {
    	super(that);
        
        // Only players 1 and 2 are copied, matching the two bitboards init creates.
        this.cellOwners = new IBitBoard2D[this.numPlayers + 1];
        this.cellOwners[1] = that.cellOwners[1].deepCopy();
        this.cellOwners[2] = that.cellOwners[2].deepCopy();
        this.kos = new HashSet<>(that.kos);
        
        this.context = that.context;
        this.boardMask = that.boardMask;
        
        this.lastCell = that.lastCell;
    }
    
    private final void setCell(int cell, int who)
    {
    	cellOwners[who].set(cell);
        // XOR means clearCell with the same cell and player undoes this exactly, so a slide
        // changes the hash by the from key and the to key.
        hash ^= hashes[who][cell];
        lastCell = cell;
    }
    
    private final void clearCell(int cell, int who)
    {
    	hash ^= hashes[who][cell];
    	cellOwners[who].clear(cell);
    }
    
    @Override
    public final void init(Object resolver, Object json) throws FactoryException
    {
        super.init(resolver, json);
        this.context = new Context2D(topology.dimensions());
        
        cellOwners = new IBitBoard2D[3];
        cellOwners[1] = context.createBitBoard2D();
        cellOwners[2] = context.createBitBoard2D();
        
         // bitboard for validation
        boardMask = context.createBitBoard2D();
        for (int c : topology.liveCells())
        {
        	boardMask.set(c);
        }
        
        this.kos = new HashSet<>();

        lastCell = -1;
    }
       
    private int owner(int cell)
    {
        if (cellOwners[1].get(cell))
        {
        	return 1;
        }
        else if (cellOwners[2].get(cell)) {
        	return 2;
        }
        return 0;
    }
    
    @Override
    public final List<ActionInstance> generateActions()
    {
    	// Actions are cached; a non-empty list is returned unchanged.
    	if (!this.actions.isEmpty())
        {
            return this.actions;
        }
        
        IBitBoard2D valid = validAdds();
        // now convert to list of moves
        for (int cell = valid.nextSetBit(0); cell >= 0; cell = valid.nextSetBit(cell+1))
        {
        	actions.add(new Add(cell));
        }
        
        // if add - done...
        if (!actions.isEmpty()) return actions;
        
    	// translation possibilities
        // add all the cells neighbours that are empty
        for (int from = cellOwners[mover].nextSetBit(0); from >= 0; from = cellOwners[mover].nextSetBit(from+1)) 
        {
            // Slides are reached only when no add exists; a stone may move to any empty neighbour.
            for (int to : topology.neighbours()[from]) 
            {
                if (owner(to) == 0) 
                { // empty
                    actions.add(new Translate(from, to));
                }
            }
        }
        // Pass is offered only when neither adds nor slides exist.
        if (actions.isEmpty()) actions.add(new ForcedPass());
        return actions;
    }
    
    private IBitBoard2D validAdds()
    {
    	// Growing the mover's stones one step and flipping leaves cells neither held by nor next
    	// to the mover; on an empty board every live cell remains. mover ^ 3 turns 1 into 2 and 2
    	// into 1, giving the opponent.
    	IBitBoard2D valid = cellOwners[mover].deepCopy();
        // grow all groups  
        valid.or(valid.allAdjacent(context));
        // flip the bit pattern (so cells not adjacent to any group become active)
        valid.flip(context);
        // remove off board
        valid.and(boardMask);
        // remove the opponent           
        valid.andNot(cellOwners[mover ^ 3]);
    	return valid;
    }
        
    @Override
    public void applyAction(ActionInstance ai)
    {
    	int from = ai.fromCell(this);
        int to = ai.toCell(this);
        // Only a slide can win; an add never calls checkWinner.
        switch (ai.idx())
        {
            case Add.IDX:
            	setCell(to, mover);
                break;
            case Translate.IDX:
            	// we remove from and add to
            	clearCell(from, mover);
            	setCell(to, mover);
                checkWinner();
                break;
            case ForcedPass.IDX:
            		winner = -1;
            	break;
            default:
                // for now just do nothing
                break;
        }
        
        // track previous positions
        hash ^= chashes[consecutivePasses];
        
        // check for no repeat positions
        if (!kos.add(hash))
        {
        	// The counter's key was removed just before the lookup, so kos compares stones and
        	// side to move only. A repeat raises the counter, and a second repeat in a row with no
        	// winner yet sets winner -1; any new position resets it to 0.
        	if (winner == 0 && ++consecutivePasses > 1) 
        	{
        		winner = -1;
        		hash ^= phashes[0];
        	}
        }
        else
        {
        	consecutivePasses = 0;
        }
        
        // set the consecutive passes
        hash ^= chashes[consecutivePasses];
                // next player details
        hash ^= phashes[mover];
        // The old mover's key is swapped for the new one around advancePlayer, so the hash tracks
        // whose turn it is.
        advancePlayer();
        hash ^= phashes[mover];
    }
    
    private void checkWinner()
    {
    	// if all the mover's pieces are connected the mover wins
    	IBitBoard2D start = context.createBitBoard2D();
    	// Flood from the mover's lowest stone through the mover's own stones; reaching all of them
    	// means they form one connected group.
    	start.set(cellOwners[mover].nextSetBit(0));
    	accrete(start, cellOwners[mover]);
    	
    	if (start.equals(cellOwners[mover])) 
    	{
    		winner = mover;
    		return;
    	}
    	
    	// if the opponent's pieces cannot all reach each other the mover wins
    	IBitBoard2D start1 = context.createBitBoard2D();
    	start1.set(cellOwners[mover ^ 3].nextSetBit(0));
    	// Flood from the opponent's lowest stone through live cells the mover does not hold; if
    	// some opponent stone is unreachable, the opponent can never join up, so the mover wins.
    	IBitBoard2D unblocked = boardMask.deepCopy();
    	unblocked.andNot(cellOwners[mover]);// ignores friendly
    	accrete(start1, unblocked);
    	if (!start1.contains(cellOwners[mover ^ 3])) {
    		winner = mover;
    		return;
    	}
    }
    
    private void accrete(IBitBoard2D visited, IBitBoard2D free)
    {
    	// visited must be subset of free and not overlap obstructions
        int lastCount = 1;
        while (true) 
        {
            // Grows visited by one neighbour step per pass, clipped to free, until its count stops
            // changing; the count starts at 1 for a single seed. Three stones in a row seeded at
            // one end give counts 2, 3, 3 and stop.
            visited.or(visited.allAdjacent(context));
            visited.and(free);
            int cardinality = visited.cardinality();
            if (cardinality == lastCount) break;
            lastCount = cardinality;
       }
    }
    
    @Override
    public final List<Skin> skins()
    {                        
        List<Skin> skins = super.skins();
        skins.add(new MMPiece());
        return skins;
    }

    @Override
    public final String getPlayerName(int who)
    {
        // Any value other than 1 gives "Pink".
        return who == 1 ? "Blue" : "Pink";
    }
    
    @Override
    public final String stateDescription() 
    {
        if (isTerminal()) 
        {
           return super.stateDescription();
        }
       	
        IBitBoard2D valid = validAdds();
        
        // Custom text only while adds are available; otherwise the base description is used.
        if (valid.cardinality() > 0)
        {
    		return getOwnerName() + " to add a piece";
    	}
        
        return super.stateDescription();
    }
                
    @Override
	public final List<DrawableItem> drawables(Object resolver)
    {
    	List<DrawableItem> drawables = super.drawables(resolver);
        //add the stones
        for (int who = 1; who <= this.numPlayers; who++) 
        {
            for (int cell = cellOwners[who].nextSetBit(0); cell >= 0; cell = cellOwners[who].nextSetBit(cell + 1))
            {
                DrawableItem dm = new DrawableItem(cell, MMPiece.key(who));
                drawables.add(dm);
            }
        }
        // Marker drawn after the stones, at the last added or moved-to cell.
        if (lastCell >= 0)
        {
        	DrawableItem dm = new DrawableItem(lastCell, MMPiece.key(0));
        	drawables.add(dm);
        }
        return drawables;
    }

	@Override
	public final int[] getOwnedPieceCounts() 
	{
		// Index 0 stays 0.
		int[] count = new int[numPlayers+1];
        for (int who = 1; who <= this.numPlayers; who++) 
        {
        	count[who] = cellOwners[who].cardinality();
        }
		return count;
	}
			
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		// chashes is indexed by the repetition counter in applyAction, not by player, hence its
		// extra slots.
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}
		
	@Override
    public final void nullMove()
    {
    	defaultNullMove();
    }
}
