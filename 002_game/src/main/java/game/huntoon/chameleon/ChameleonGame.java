/*
 * Plays a two-player capture game in which a piece changes owner when it stands on the opponent's
 * colour. board[1] and board[2] hold each player's pieces and board[0] the empty cells; colours[p]
 * marks the cells of p's colour plus the middle cell, and is not changed after init.
 * generateActions makes jumps compulsory and, while lastCell is set, offers only further jumps by
 * the piece that just captured. applyAction moves, captures, recolours pieces, checks for a side
 * with no pieces and passes the turn only when no jump continues. The hash also encodes lastCell,
 * so a position in mid-chain hashes differently from the same layout with the turn passed.
 */
package game.huntoon.chameleon;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.JumpCapture;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class ChameleonGame extends BaseGame implements MinimaxGame {
	/**
	 * Starting layout for a 7 by 7 board, read row by row: 1 is a player 1 piece on its colour, 2
	 * a player 2 piece on its colour, and any other value an empty cell.
	 */
	final static int[] GREENS = {
		1,1,1,1,1,1,1,
		2,2,2,2,2,2,1,
		2,1,1,1,1,2,1,
		2,1,2,3,1,2,1,
		2,1,2,2,2,2,1,
		2,1,1,1,1,1,1,
		2,2,2,2,2,2,2} ;
	private Context2D	context;
	private IBitBoard2D[] board ;
	private IBitBoard2D[] colours ;
	/**
	 * Cell of the piece that must keep jumping, or -1 when the mover may choose freely.
	 */
	private int lastCell;
	public ChameleonGame() {
	}
	public final ChameleonGame deepCopy() {
		return new ChameleonGame(this); }
	public ChameleonGame(ChameleonGame that) {
		super(that) ;
		this.context	= that.context ;
		this.board		= new IBitBoard2D[that.board.length] ;
		for(int who=0; who<board.length; ++who) {
			if (that.board[who] != null) {
				this.board[who] = that.board[who].deepCopy(); } }
		this.lastCell = that.lastCell ;
		// Sharing is enough because no code after init writes to colours.
		this.colours= that.colours ; // No need to deep copy
	}
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver,json) ;
		this.context	= new Context2D(topology.dimensions()) ;
		// Don't bother with cell 0 for player ids
		this.board		= new IBitBoard2D[numPlayers+1] ;
		this.colours	= new IBitBoard2D[numPlayers+1] ;
		for(int who=0; who<board.length; ++who) {
			this.board[who]  = context.createBitBoard2D(); 
			this.colours[who]= context.createBitBoard2D(); 
		} 
		// Setup the board from GREENS table.
		for(int cell : topology.liveCells()) {
			switch(GREENS[cell]) {
			case 1:
				board[1].set(cell) ;
				colours[1].set(cell) ;
				break ;
			case 2: 
				board[2].set(cell) ;
				colours[2].set(cell) ;
				break ;
			default : // A blank spot
				board[0].set(cell) ;
				break ;
			}
		}
		// Set up the swirl
		int c = topology.cellCount()/2 ;
		// The middle cell counts as both colours, so a piece that moves onto it from a cell of the
		// opponent's colour changes owner.
		colours[1].set(c) ;
		colours[2].set(c) ;
		lastCell = -1 ;
	} // init
	//
	// Find moves:
	//
	public final List<ActionInstance> generateActions() {
		if (! actions.isEmpty()) { return actions; }
		if (lastCell >= 0) { // Kludge for multi-jumps
			// During a capture chain only this piece's further jumps are offered; lastCell is set
			// only when such a jump exists.
			addJumps(lastCell) ; return actions ; }
		for(int cell = board[mover].nextSetBit(0); cell>=0; cell = board[mover].nextSetBit(cell+1)) {
			addJumps(cell) ; }
		// Jumps are compulsory: simple steps to empty neighbours are generated only when no piece
		// can capture.
		if (! actions.isEmpty()) { return actions; }
		for(int cell = board[mover].nextSetBit(0); cell>=0; cell = board[mover].nextSetBit(cell+1)) {
			for(int to : topology.neighbours()[cell]) {
				if (board[0].get(to)) {
					actions.add(new Translate(cell,to)) ; } } }
		if (actions.isEmpty()) { actions.add(new ForcedPass()) ; }
		return actions ; }
	/**
	 * Adds a jump over an adjacent enemy at ray[0] onto an empty ray[1] beyond it; rays shorter
	 * than two cells are skipped.
	 */
	private void addJumps(int cell) {
		for(int[] ray : topology.radials()[cell]) {
			// Can we jump?
			if (ray.length>1 && board[mover^3].get(ray[0]) && board[0].get(ray[1])) {
				actions.add(new JumpCapture(cell,ray[1],ray[0])); } } }
	/**
	 * Uses the same test as addJumps, and is called after a capture to decide whether the chain
	 * continues.
	 */
	private boolean hasJumps(int cell) {
		for(int[] ray : topology.radials()[cell]) {
			// Can we jump?
			if (ray.length>1 && board[mover^3].get(ray[0]) && board[0].get(ray[1])) {
				return true; } }
		return false ; }
	//
	// Apply moves:
	//
	public final void applyAction(final ActionInstance ai) {
		if (ai.isPass()) {
			// Game over?
			this.winner	= -1 ;
			return ; }
		// The old mover key and the lastCell key are XORed out here and the new ones XORed in at
		// the end. The lastCell key sits in row 0, shifted by one so that -1 uses index 0.
		hash ^= phashes[mover] ;
		// Clear any lastCell
		hash ^= hashes[0][lastCell+1] ;
		lastCell		= -1 ;
		int from	= ai.fromCell(this) ;
		int to	= ai.toCell(this) ;
		// Move.
		hash ^= hashes[mover][from] ;
		board[mover].clear(from) ;
		board[0].set(from) ;
		hash ^= hashes[mover][to] ;
		board[mover  ].set(to) ;
		board[0].clear(to) ;
		// Any Colour transitions?
		if (colours[mover^3].get(from) && colours[mover^3].get(to)) {
			// Yup. Change colour.
			hash ^= hashes[mover][to] ;
			// E.g. a player 1 piece moving between two cells of player 2's colour ends up owned by
			// player 2 at to.
			board[mover  ].clear(to) ;
			hash ^= hashes[mover^3][to] ;
			board[mover^3].set(to) ;
		}
		// Jump?
		if (ai.idx()==JumpCapture.IDX) {
			// JumpCapture
			int via = ((JumpCapture)ai).capture(this) ;
			// Remove the piece
			hash ^= hashes[mover^3][via] ;
			board[mover^3].clear(via) ;
			board[0].set(via) ;
			// Any more capturing?
			if (board[mover].get(to)) { if (hasJumps(to)) {
				// This runs only when the jumper kept its owner and can jump again; mover is then
				// not advanced, so the same player continues with this piece.
				lastCell = to; } }
		}
		// Now for any adjacencies
		IBitBoard2D temp = board[mover].deepCopy() ;
		// Every other mover piece now on the opponent's colour flips to the opponent below, not
		// only the neighbours of to.
		temp.and(colours[mover^3] );
		// Leave the moved piece alone.
		temp.clear(to) ;
		for(int cell = temp.nextSetBit(0); cell>=0; cell = temp.nextSetBit(cell+1)) {
			// Change colour.
			hash ^= hashes[mover][cell] ;
			board[mover  ].clear(cell) ;
			hash ^= hashes[mover^3][cell] ;
			board[mover^3].set(cell) ; }
		// Who won?
		if (board[mover  ].cardinality()==0) { this.winner = mover^3 ;	}
		if (board[mover^3].cardinality()==0) { this.winner = mover   ; }
		if (lastCell < 0) { advancePlayer() ; }
		hash ^= phashes[mover] ;
		hash ^= hashes[0][lastCell+1] ;
	}
	//
	//	Skins:
	//
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new LizardSkins());
		return skins; }
	/**
	 * Player 1 is Green; every other id is Red.
	 */
	public String getPlayerName(int who) {
		return (who==1) ? "Green" : "Red" ; }
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);		
		for(int who=1; who<=numPlayers; ++who) {
			for(int cell = board[who].nextSetBit(0); cell>=0; cell = board[who].nextSetBit(cell+1)) {
				drawables.add(new DrawableItem(cell,LizardSkins.key(who)));
			}
		}
		return drawables ; }
	@Override
	public int[] getOwnedPieceCounts() {
		int[] counts = new int[board.length] ;
		for(int who=0; who<board.length; ++who) {
			if (board[who] != null ) {
			counts[who] = board[who].cardinality(); } }
		return counts ; }
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass()) ;
		// One extra column so that hashes[0][lastCell+1] covers lastCell from -1 up to boardDim-1.
		hashes	= HashGenerator.hashArray2D(r,pieceDim,boardDim+1) ;
		phashes 	= HashGenerator.hashArray1D(r,playerDim) ;	
		chashes	= HashGenerator.hashArray1D(r,playerDim+2);
	}
	// MinimaxGame:
	@Override
	public void nullMove() {
		defaultNullMove() ; 
	}

	@Override
	public int[] calcHeuristics() {
		// Index 0 holds the number of empty cells, because board[0] tracks them.
		return getOwnedPieceCounts();
	}
	@Override
	public boolean isStable() {
		return true;
	}
	@Override
	public boolean isHeuristic() {
		// Reports heuristic search only when the debug flag is set.
		return debug;
	}
	
}
