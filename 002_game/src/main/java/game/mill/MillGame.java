package game.mill;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
  * A game of Mill (aka Nine Men's Morris)
  */
public final class MillGame extends BaseGame
{
	private static final int MAX_TURNS = 1000;	// Size of the turn-number hash table
	private int [] board;						// 0=empty,1=p1 counter, 2=p2 counter
	private int [] offboardPieces;				// how many pieces player 1,2 has left
	private int [] onboardPieces;				// how many pieces player 1,2 has on board
	private boolean canMoveDuringPlacementPhase;// Allow moving pieces during the placement phase
	private boolean flyingAllowed;				// Allow flying when a player has 3 or fewer pieces on the board
	private boolean isRemovalPhase;				// True if we are waiting to remove an enemy counter following a successfully completed line
	private int [][][] lines;					// lines[cell][dir][] returns the other cells on the line through a specific cell in a specific direction
	private long [][] offhashes;				// Used to record count offboard by player
	private boolean lineToWin;					// Allow lines as winning condition
	private long [] histHashes;					// Random hash values for each turn number - for measuring repetitions

	public MillGame(final MillGame target)
	{
		super(target) ;
		// Mutable counters are copied, but the line tables and hash tables are shared because they
		// never change after init.
		board = target.board.clone();
		offboardPieces = target.offboardPieces.clone();
		onboardPieces = target.onboardPieces.clone();
		canMoveDuringPlacementPhase = target.canMoveDuringPlacementPhase ;
		flyingAllowed = target.flyingAllowed;
		isRemovalPhase = target.isRemovalPhase;
		lines = target.lines ;
		offhashes = target.offhashes ;
		lineToWin = target.lineToWin ;
		histHashes = target.histHashes;
	}
	public MillGame()	{}
	public MillGame deepCopy()	{ return new MillGame(this) ; }

	public void init(final Object g, final Object jsonDesc) throws FactoryException
	{
		super.init(g, jsonDesc) ;
		final int NCELL = topology.cellCount() ;
		board = new int [NCELL] ;
		canMoveDuringPlacementPhase = JSONUtilities.findBoolean(jsonDesc, "canMoveDuringPlacementPhase", false);
		flyingAllowed = JSONUtilities.findBoolean(jsonDesc, "flyingAllowed", false);
		lineToWin = JSONUtilities.findBoolean(jsonDesc, "lineToWin", false);
		final int ppp = JSONUtilities.findInt(jsonDesc, "piecesPerPlayer", 9);
		offboardPieces = new int []{0,ppp,ppp};	
		onboardPieces = new int []{0,0,0};		
		
		// Find opposite directions and therefore axes of symmetry for radials
		final int [] OPP = new int [topology.numDirections()] ;
		{
			int n=-1, s=-1, e=-1, w=-1, ne=-1, se=-1, sw=-1, nw=-1 ;
			for(int d=0; d<OPP.length; ++d)
				switch(topology.directionName(d))
				{
				case "n":	n = d;	break ;
				case "s":	s = d;	break ;
				case "e":	e = d;	break ;
				case "w":	w = d;	break ;
				case "ne":	ne = d;	break ;
				case "nw":	nw = d;	break ;
				case "se":	se = d;	break ;
				case "sw":	sw = d;	break ;
				}
			// A direction with no opposite keeps OPP at 0, so its line borrows the rays of
			// direction 0.
			if (n>=0) OPP[n] = s ;
			if (e>=0) OPP[e] = w ;
			if (s>=0) OPP[s] = n ;
			if (w>=0) OPP[w] = e ;
			if (nw>=0) OPP[nw] = se ;
			if (ne>=0) OPP[ne] = sw ;
			if (se>=0) OPP[se] = nw ;
			if (sw>=0) OPP[sw] = ne ;
		}
		
		// Find lines through each cell
		final int NLINES = topology.numDirections()/2 ;
		lines = new int [NCELL][NLINES][] ;
		int [] line = new int [NCELL] ;
		for(int cell=0; cell<board.length; ++cell)
		{
			final int [][] rays = topology.radials()[cell] ;
			for(int d=0; d < NLINES; ++d)
			{
				int count = 0 ;
				for(int c : rays[d]) line[count++] = c ;
				// Pairing each direction with its opposite assumes the first half of the
				// directions are never each other's opposites.
				for(int c : rays[OPP[d]]) line[count++] = c ;
				lines[cell][d] = Arrays.copyOf(line, count);
				// Every line through a cell must hold exactly two other cells, or none at all,
				// because the completion checks count to two.
				if ((count != 0) && (count != 2))
					throw new UnsupportedOperationException("Invalid board definition.  Line through " + topology.cellToDescription(cell) + " in direction " +
														topology.directionName(d) + " has " + count + " elements\n radials[cell]:" + Arrays.deepToString(rays) +
														", values:" + Arrays.toString(lines[cell][d]));
			}
		}
		isRemovalPhase = false ;
	}
	public List<ActionInstance> generateActions()
	{
		// Actions are generated once per position and cached until the list is cleared.
		if (!actions.isEmpty())	return actions ;
		// If we have pieces to remove because a line was completed, that's all we can do
		if (isRemovalPhase)
		{
			for(int cell=0; cell < board.length; ++cell)
				if (board[cell] == (mover^3))	actions.add(new Remove(cell));
		}
		else
			// If we have pieces still to place
			if (offboardPieces[mover] > 0)
			{
				// Add a piece to any empty cell
				for(int ecell=0; ecell < board.length; ++ecell)
					if (board[ecell] == 0)	actions.add(new Add(ecell));
				// Or move
				if (canMoveDuringPlacementPhase)
					for(int cell=0; cell < board.length; ++cell)
						if (board[cell] == mover)
							for(int ncell : topology.neighbours()[cell])
								if (board[ncell] == 0)	actions.add(new Translate(cell, ncell));
			}
			else
				// If flying is allowed and the player has 3 or fewer pieces, any piece may move to any empty cell
				if (flyingAllowed && (onboardPieces[mover] <= 3))
				{
					for(int cell=0; cell < board.length; ++cell)
						if (board[cell] == mover)
							for(int ecell=0; ecell < board.length; ++ecell)
								if (board[ecell] == 0)	actions.add(new Translate(cell, ecell));
				}
				else
						// Move along topology
					for(int cell=0; cell < board.length; ++cell)
						if (board[cell] == mover)
							for(int ncell : topology.neighbours()[cell])
								if (board[ncell] == 0)	actions.add(new Translate(cell, ncell));

		// If there are no moves available, forced pass
		if (actions.size() == 0)
			actions.add(new ForcedPass());
		return actions ;
	}
	/**
	 * Check for the current player having completed a line through the "to" cell
	 * by moving a piece there from the "from" cell
	 * @param fromCell cell the piece moved from
	 * @param toCell cell the piece moved to
	 * @return true if a line was completed
	 */
	private boolean completedLineByMoving(final int fromCell, final int toCell)
	{
		// The moved piece has already left fromCell, but it is excluded anyway so a slide along
		// its own line never counts as a completed line.
		for(int[] line : lines[toCell])
		{
			int count = 0 ;
			for(int cell : line)
				if (cell != fromCell)
					if ((board[cell] == mover) && (++count == 2))	return true ;
		}
		return false ;
	}
	/**
	 * Check for the current player having completed a line through the "to" cell
	 * by adding a piece there
	 * @param toCell cell the piece was added to
	 * @return true if a line was completed
	 */
	private boolean completedLineByAdding(final int toCell)
	{
		for(int[] line : lines[toCell])
		{
			int count = 0 ;
			for(int cell : line)
				if ((board[cell] == mover) && (++count == 2))	return true ;
		}
		return false ;
	}
	@Override
	public void applyAction(final ActionInstance ai)
	{
		// Obscure the previous "removal-mode" player identity in the hash
		if (isRemovalPhase)
		{
			// Removal mode is marked in the hash by phashes[0], so it is toggled off here before
			// anything else changes.
			hash ^= phashes[0] ;
			isRemovalPhase = false ;
		}
		
		final int to = ai.toCell(this) ;
		final int from = ai.fromCell(this) ;
		switch(ai.idx())
		{
		case Add.IDX:
			// Add
			++onboardPieces[mover] ;
			// The offboard count's hash entry is swapped from the old count to the new one, so the
			// hash tracks pieces still in hand.
			hash ^= offhashes[mover][offboardPieces[mover]] ;
			--offboardPieces[mover] ;
			hash ^= offhashes[mover][offboardPieces[mover]] ;
			board[to] = mover ;
			hash ^= hashes[mover][to] ;
			// On a completed line the mover stays the same and must remove an enemy piece next.
			if (completedLineByAdding(ai.toCell(this)))	
			{	// Line completed: the same player now removes an enemy piece
				isRemovalPhase = true ;
				if (lineToWin)	winner = mover ;
			}
			else	advancePlayer();
			break ;
			
		case Translate.IDX:
			// Move
			final int who = board[from] ;
			hash ^= hashes[who][from] ;
			hash ^= hashes[who][to] ;
			board[to] = who ;
			board[from] = 0 ;
			if (completedLineByMoving(from, to)) 
			{	// Line completed: the same player now removes an enemy piece
				isRemovalPhase = true ;
				if (lineToWin)	winner = mover ;
			}
			else	advancePlayer();
			break ;
			
		case Remove.IDX:
			// Remove
			--onboardPieces[mover^3] ;
			// The removed piece's board hash entry is toggled out here.
			hash ^= hashes[board[from]][from] ;
			board[from] = 0 ;
			// The enemy loses once all its pieces are placed and fewer than 3 remain on the board
			if ((offboardPieces[mover^3] == 0) && (onboardPieces[mover^3] < 3))	winner = mover;
			advancePlayer();
			break ;
			
		case ForcedPass.IDX:
			// Pass: detect deadlock
			if ((onboardPieces[1] == 12) && (onboardPieces[2] == 12))
			{
				winner = -1 ;
				hash ^= chashes[0] ;
			}
			else
			{
				winner = mover^3 ;
				hash ^= chashes[winner] ;
			}
			advancePlayer();
			break ;
		}
		// Games reaching the move limit are drawn, and the draw is marked in the hash with
		// chashes[0].
		if ((winner == 0) && (histCount+1 >= maxMoves))
		{
			winner = -1 ;
			hash ^= chashes[0] ;
		}
		// Obscure the "removal-mode" player identity in the hash
		if (isRemovalPhase)	hash ^= phashes[0] ;
	}
	/**
	 * Advances to the next player while keeping the mover and turn-number parts of the hash up to date
	 */
	protected void advancePlayer()
	{
		// The old mover's key is removed and the new mover's key added, plus a key for the turn
		// number, so equal boards at different turns hash differently.
		hash ^= phashes[mover] ;
		super.advancePlayer();
		hash ^= phashes[mover] ;
		// histCount must stay below MAX_TURNS, or this lookup goes past the end of the table.
		hash ^= histHashes[histCount] ;
	}
	public String stateDescription()
	{
		if (isTerminal())
			return super.stateDescription() ;
		final String pname = getPlayerName(mover) ;
		if (isRemovalPhase)	return pname +" to remove an enemy piece." ;
		if (offboardPieces[mover] > 0)
			return pname +" to add a piece." ;
		return pname +" to move" ;
	}
	// Graphics
	@Override
	public List<Skin> skins() 
	{
		final List<Skin> skins = super.skins() ;
		skins.add(new GoStoneSkin()) ;
		return skins ;
	}

	@Override
	public List<DrawableItem> drawables(final Object pov)
	{
		final List<DrawableItem> results = super.drawables(pov);
		final int NCELL = topology.cellCount() ;
		for(int cell=0; cell<NCELL; ++cell)
			if (board[cell] != 0)
				results.add(new DrawableItem(cell,GoStoneSkin.key(board[cell])));
		return results ;
	}
	@Override
	public int[] getOwnedPieceCounts()
	{
		return countPieces(board);
	}
	/**
	 * Sizes the hash tables with one entry per player plus the empty state
	 */
	public void initHashes()
	{
		// Index 0 stands for the empty state, so each table gets one entry more than the number of
		// players.
		initHashes(numPlayers+1, topology.cellCount(), numPlayers+1) ;
	}

	/**
	 * Also creates the offboard-count and turn-number hash tables
	 */
	public void initHashes(final int PIECE_DIMS, final int BOARD_DIMS, final int PLAYER_DIMS)
	{
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, PIECE_DIMS, BOARD_DIMS);
		phashes = HashGenerator.hashArray1D(r, PLAYER_DIMS);
		// Two entries more than the player count leave room for the draw and the win keys.
		chashes = HashGenerator.hashArray1D(r, PLAYER_DIMS + 2);
		// The offboard table is indexed by piece count, so pieces per player must be smaller than
		// the cell count.
		offhashes = HashGenerator.hashArray2D(r, PIECE_DIMS, BOARD_DIMS);
		histHashes = HashGenerator.hashArray1D(r, MAX_TURNS) ;
	}
	public void nullMove()
	{
		// Removal mode is cleared first so a null move passes the turn instead of leaving a
		// removal pending.
		isRemovalPhase = false ;
		// advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
		advancePlayer() ;
		histCount++ ;
		resetActions() ;
	}
}
