/*
 * Plays a two-player sliding game on bit boards, one per player id, with index 0 never holding
 * pieces. init places player 1's pieces from START and player 2's on the reflected cells.
 * generateActions lists slides for the mover and caches them in actions; applyAction plays one,
 * removes a captured piece, checks for a win and updates the incremental hash. mover^3 gives the
 * opponent: with ids 1 and 2 it maps 1 to 2 and 2 to 1. Copies made by deepCopy share the context
 * but own their boards.
 */
package game.huntoon;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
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

import world.piece.skin.DraughtsManSkin;

public final class NubiaGame extends BaseGame implements MinimaxGame {
	/**
	 * Cells of player 1's starting pieces; player 2 gets cellCount()-1-cell for each, so cell 0
	 * maps to the last cell.
	 */
	private static final int[] START = {
			0, 1, 2, 4, 8, 9, 11, 16, 18, 25, 32} ;
	private Context2D	context;
	private IBitBoard2D[]	board ;
	public NubiaGame() { }
	public final NubiaGame deepCopy() { return new NubiaGame(this); }
	/**
	 * Each board is deep copied so moves applied to the copy leave this game unchanged, while the
	 * immutable context is shared.
	 */
	public NubiaGame(NubiaGame that) {
		super(that) ;
		this.context	= that.context ;
		this.board		= new IBitBoard2D[that.board.length] ;
		for(int who=0; who<board.length; ++who) {
			if (that.board[who] != null) {
				this.board[who] = that.board[who].deepCopy(); } }
	}
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver,json) ;
		this.context	= new Context2D(topology.dimensions()) ;
		// Don't bother with cell 0 for player ids
		this.board = new IBitBoard2D[numPlayers+1] ;
		// board[0] is created too but never set, so its cardinality stays 0.
		for(int who=0; who<board.length; ++who) {
			this.board[who] = context.createBitBoard2D(); } ;
		for(int cell : START) {
			board[1].set(cell) ;
			board[2].set(topology.cellCount()-1-cell) ; } } // 2nd player maps to reflection
	//
	// Find moves:
	//
	public final List<ActionInstance> generateActions() {
		// Returns the list already built for this position, so callers receive the same cached
		// list on repeated calls.
		if (! actions.isEmpty()) { return actions; } 
		for(int from = board[mover].nextSetBit(0) ; from>=0 ; from = board[mover].nextSetBit(from+1)) {
			for(int d=0; d<topology.numDirections(); ++d) {
				int[] ray = topology.radials()[from][d] ;
				// A piece may move in its player's two passive directions, or in any direction
				// whose opposite neighbour holds an enemy, in which case moving away captures it;
				// e.g. player 2 may move in direction 0 only if the cell one step in opp(0) holds
				// a player 1 piece.
				if (isPassiveDirection(d) || isCapture(from,d)) {
					for(int to : ray) {
						// Stop at the first occupied cell
						if (board[mover].get(to) || board[mover^3].get(to)) { break; }
						// Every empty cell along the ray becomes its own move, so a piece can
						// slide any distance up to the first blocker.
						actions.add(new NubiaMove(from,to,d)) ; } } } }
		// With no legal slide the mover gets a forced pass, which applyAction scores as a loss for
		// the mover.
		if (actions.isEmpty()) { actions.add(new ForcedPass()) ; }
		return actions ; }
	private boolean isCapture(final int from, int d) {
		// The cell directly behind from, opposite to d; a negative value means there is no such
		// cell.
		int cell = topology.adjacencies()[from][topology.opp(d)] ;
		if (cell >= 0 && board[mover^3].get(cell)) { return true; }
		return false ; }
	private boolean isPassiveDirection(int d) {
		if (mover==1 && (d==0 || d==1)) { return true; }
		if (mover==2 && (d==2 || d==3)) { return true; }
		return false ; }
	//
	// Apply moves:
	//
	public final void applyAction(final ActionInstance ai) {
		// A pass gives the game to the opponent and folds both the winner key and the change of
		// mover into the hash.
		if (ai.isPass()) {
			this.winner	= mover^3 ;
			hash ^= chashes[winner] ;
			hash ^= phashes[mover] ;
			advancePlayer() ;
			hash ^= phashes[mover] ;
			return; }
		int from = ai.fromCell(this) ;
		int to	  = ai.toCell(this) ;
		int dirn = ((NubiaMove)ai).dirn ;
		clear(mover,from) ;
		set(mover,   to) ;
		// Capture by withdrawal: the enemy adjacent to from on the side opposite the move is
		// removed, however far the piece slid.
		int cap = topology.adjacencies()[from][topology.opp(dirn)] ;
		if (cap >= 0 && board[mover^3].get(cap)) {
			clear(mover^3,cap); // Remove capture.
		}
		// Win checks in order: opponent has no pieces, player 1 on the last cell, player 2 on cell
		// 0; the first that holds sets the winner.
		if (board[mover^3].isEmpty()) {
			this.winner	= mover ;
		} else if (board[1].get(topology.cellCount()-1)) {
			this.winner	= 1 ;
		} else if (board[2].get(0)) {
			this.winner	= 2 ;
		}
		// XORs out the old mover's key and XORs in the new one, keeping hash in step with the side
		// to move.
		hash ^= phashes[mover] ;
		advancePlayer() ;
		hash ^= phashes[mover] ; }
	/**
	 * Both helpers toggle the piece key, so the hash stays correct only while each call really
	 * flips that bit.
	 */
	private final void clear(int who, int cell) { hash ^= hashes[who][cell] ; board[who].clear(cell); }
	private final void   set(int who, int cell) { hash ^= hashes[who][cell] ; board[who].set(  cell); }
	//
	//	Skins:
	//
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new DraughtsManSkin());
		return skins; }
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);		
		for(int who=1; who<=numPlayers; ++who) {
			for(int cell = board[who].nextSetBit(0); cell>=0; cell = board[who].nextSetBit(cell+1)) {
				drawables.add(new DrawableItem(cell,DraughtsManSkin.key(who, false)));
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
		hashes	= HashGenerator.hashArray2D(r,pieceDim,boardDim) ;
		phashes 	= HashGenerator.hashArray1D(r,playerDim) ;	
		chashes	= HashGenerator.hashArray1D(r,playerDim+2);
	}
	// MinimaxGame:
	@Override
	public int[] calcHeuristics() {
		// Piece count per player, with index 0 left at 0.
		int[] heuristics = new int[3] ;
		heuristics[1] = board[1].cardinality();
		heuristics[2] = board[2].cardinality();
		return heuristics; }
	@Override
	public void nullMove() {
		defaultNullMove() ; 
	}
	@Override
	public boolean isStable() {
		return true;
	}
	@Override
	public boolean isHeuristic() {
		return true;
	}
	
}
