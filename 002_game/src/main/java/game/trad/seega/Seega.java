package game.trad.seega;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * @nodoc
 * Seega: pieces are placed two at a time, then moved
 * to capture enemy pieces by enclosing them.
 * 
 */
public class Seega extends BaseGame implements MinimaxGame {
	
	/** The maximum number of non-capture moves before a draw is forced */
    private static final int MAX_COUNTER = 20;
	
	/** The piece bitboards for each player */
	private IBitBoard2D [] board;
	
	/** look-up context for the bitboard */
	private Context2D context;
	
	/** last destination cell, used to compute options on multi-jumps */
	private int lastCell;

	/** Whether to break ties */
	private boolean breakTies;
	
	/** The number of moves since the last capture */
	private int counter; 
	
	/** tables for hash codes */
	private long [] hhashes, counterHashes;
	
	public Seega() { }
	
	@Override
	public Seega deepCopy() {
		return new Seega(this);
	}
	
	@Override
	public void init(Object resolver, Object json) 
	    	throws FactoryException {
		super.init(resolver, json);
		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[3];
		board[1] = context.createBitBoard2D();
		board[2] = context.createBitBoard2D();
		lastCell = -1;
		counter = 0;
		breakTies = JSONUtilities.findBoolean(json, "breakTies", false);
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param that
	 */
	public Seega(Seega that) {
		super(that);
		context = that.context;
		board = new IBitBoard2D[3];
		board[1] = that.board[1].deepCopy();
		board[2] = that.board[2].deepCopy();
		counter = that.counter;
		lastCell = that.lastCell;
		breakTies = that.breakTies;
		hhashes = that.hhashes;
		counterHashes = that.counterHashes;
	}
	
	@Override
	public List<ActionInstance> generateActions() {
    	if (actions.size()>0) 
    		return actions;
    	if (moveAgain()) {
    		for (int d=0; d<topology.numDirections(); d++) {
    			int cell = topology.adjacencies()[lastCell][d];
    			if (cell<0)
    				continue;
    			if (board[1].get(cell)||board[2].get(cell))
    				continue;
    			if (isCaptureMove(cell))
    				actions.add(new Translate(lastCell,cell));
    		}
    		return actions;
    	}
    	else if (placementPhase(histCount)) {
    		IBitBoard2D empty = board[1].deepCopy();
            empty.or(board[2]);
            // Marking the centre occupied before the flip leaves it out of the placement cells.
            empty.set(topology.cellCount()/2); // central cell is blocked
            empty.flip(context);
    		// Every empty cell except the centre may receive a stone.
    		for (int cell=empty.nextSetBit(0); cell>=0; cell=empty.nextSetBit(cell+1)) {
    			actions.add(new Add(cell));
    		}
    		return actions;
    	}
    	else {
    		for (int cell=board[mover].nextSetBit(0); cell>=0; cell=board[mover].nextSetBit(cell+1)) {
    			for (int ncell: topology.neighbours()[cell]) {
    				if (board[1].get(ncell)||board[2].get(ncell))
    					continue;
        			actions.add(new Translate(cell,ncell));
    			}
    		}
    		// A player with no sliding move must pass so the game can continue.
    		if (actions.isEmpty())
    			actions.add(new ForcedPass());
    	}
		return actions;
	}
	
	/** returns true if moving to cell would capture an enemy piece */
	private boolean isCaptureMove(int cell) {
		int centre = topology.cellCount()/2;
		for (int [] ray : topology.radials()[cell]) {
			// we must have 2 cells in direction and 2nd must be our own piece
			if (ray.length > 1 && board[mover].get(ray[1]) && ray[0] != centre) {
				if (board[mover^3].get(ray[0]))
					return true;
			}
		}
		return false;
	}

	// returns true if there are empty cells for players to place pieces
    private boolean placementPhase(int hcount) {
        // Placement lasts until all cells but the centre are filled, one stone per history entry.
        if (hcount+1<topology.cellCount())
            return true;
        return false;
    }
    
    // returns true if the last moved piece may capture again
    private boolean moveAgain() {
        if (lastCell>=0)
            return true;
        return false;
    }

	@Override
	public void applyAction(ActionInstance ai) {
		// The history-length key is mixed in on every move so positions reached at different times
		// hash apart.
		hash ^= hhashes[histCount];
		// Moves only count towards the draw counter after placement ends.
		if (!placementPhase(histCount)) {
	        hash ^= counterHashes[counter];
	        ++counter;
	        hash ^= counterHashes[counter];
		}

		int centre = topology.cellCount()/2;
		int from = ai.fromCell(this);
		int to = ai.toCell(this);

		// undo hash for the previous multi-capture cell
		if (lastCell>=0) {
			hash ^= hashes[0][lastCell];
			lastCell = -1;
		}
		
		switch (ai.idx()) {
		case Add.IDX: // place phase
			hash ^= hashes[mover][to];
			board[mover].set(to);
			// Each player places two stones in a row, so the turn passes only after odd history
			// counts while placement continues.
			if (placementPhase(histCount+1)&&odd(histCount))
				advancePlayer();
			break;
			
		case Translate.IDX: { // movement phase
			hash ^= hashes[mover][from];
			board[mover].clear(from);
			hash ^= hashes[mover][to];
			board[mover].set(to);
			
			boolean hasCaptures = false;
			for (int [] ray : topology.radials()[to]) {
				// we must have 2 cells in direction and 2nd must be our own piece
				if (ray.length > 1 && board[mover].get(ray[1]) && ray[0] != centre) {
					if (board[mover^3].get(ray[0])) {
						hash ^= hashes[mover^3][ray[0]];
						board[mover^3].clear(ray[0]);
						hasCaptures = true;
					}
				}
			}
			
			// A capture resets the counter, with the old and new values swapped out of and into
			// the hash.
			if (hasCaptures) {
				hash ^= counterHashes[counter];
				counter= 0;
				hash ^= counterHashes[counter];
			}
			
			// only checked once play has passed the placement phase
			if (hasCaptures && histCount > topology.cellCount()) {
				// game is over if a player has eliminated all enemy pieces
				if (board[mover^3].cardinality()==0) {
					winner = mover;
				}
			}
		
			// allow multiple captures with the same piece
			boolean canCapture = false;
			if (hasCaptures) {
				for (int cell : topology.neighbours()[to]) 
					canCapture = canCapture || !board[mover].get(cell) && !board[mover^3].get(cell) && isCaptureMove(cell);
			}
			// The same piece moves again without passing the turn; generateActions then offers
			// only its capturing steps.
			if (canCapture) {
				lastCell = to;
				hash ^= hashes[0][lastCell];
				return;
			}
			else
				advancePlayer();
		} break;
		case ForcedPass.IDX: // pass the token to the next player
			advancePlayer();
			break;
		default:
			break;
		}
	}
	
	private static final boolean odd(int val) {
		if ((val&1)==1)
			return true;
		return false;
	}

	@Override
	public void advancePlayer() {
		hash ^= phashes[mover];
		mover ^= 3;
		hash ^= phashes[mover];
		// check for draw through counter
		if (counter>MAX_COUNTER) {
			if (breakTies) {
				int p1 = board[1].cardinality();
				int p2 = board[2].cardinality();
				if (p1>p2)
					winner = 1;
				else if (p1<p2)
					winner = 2;
				else
					winner = -1;
			}
			else
				winner = -1;
		}
	}
	
    @Override
    public List<Skin> skins() {
        List<Skin> skins = super.skins();
        
        skins.add(new GoStoneSkin());
        
        return skins;
    }
    	
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		
		for (int cell : topology.liveCells()) {
			if (board[1].get(cell))
				results.add(new DrawableItem(cell, GoStoneSkin.key(1)));
			else if (board[2].get(cell))
				results.add(new DrawableItem(cell, GoStoneSkin.key(2)));
		}
		
		return results;
	}
	
	@Override
	public int [] getOwnedPieceCounts() {
		int [] count = new int[3];
		count[1] = board[1].cardinality();
		count[2] = board[2].cardinality();
		return count;
	}

	@Override
    public void initHashes() {
		initHashes(numPlayers+1, topology.cellCount(), numPlayers+1);
    }
	
	@Override
	public void initHashes(int pieceDim,int boardDim,int playerDim) {	
		Random r = HashGenerator.classRng(getClass());
        hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
        phashes = HashGenerator.hashArray1D(r, playerDim);
        // This table is replaced two lines below; the 30 entries there must exceed MAX_COUNTER+1
        // to index counter safely.
        counterHashes = HashGenerator.hashArray1D(r, playerDim+2);
        // hhashes is indexed by histCount, so games longer than 10000 moves would run past it.
        hhashes = HashGenerator.hashArray1D(r, 10000);
        counterHashes = HashGenerator.hashArray1D(r, 30);
    }
	
	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public void nullMove() {
		// A null move counts as a non-capturing move and ends any pending multi-capture.
		hash ^= hhashes[histCount];
		advancePlayer();
		++histCount;
        hash ^= counterHashes[counter];
        ++counter;
        hash ^= counterHashes[counter];
        actions.clear();
        actionHashes = null;
		if (lastCell>=0) {
			hash ^= hashes[0][lastCell];
			lastCell = -1;
		}
	}

	@Override
	public int [] calcHeuristics() {
		return getOwnedPieceCounts();
	}
	
	@Override
	public boolean isStable() {
		return true;
	}
}
