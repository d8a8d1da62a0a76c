/*
 * Plays Breakthrough with one bitboard per player, a Context2D for shifts, and an Immutables2 that
 * holds goals and heuristic tables. generateActions finds movers by shifting a player's pieces to
 * their destinations, masking out illegal targets, then shifting back, and turns each origin into
 * a Translate. applyAction moves and captures while xoring the hash, and a piece on the goal row
 * wins. advancePlayer keeps the side to move in the hash, and calcHeuristics scores advancement,
 * safety and open lanes.
 */
package game.dtroyka.breakthrough;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

/**
 * Breakthrough - get a piece through to the far side of the board.
 */
public final class Breakthrough2 extends BaseGame implements MinimaxGame {

	/**
	 * Topology direction of straight ahead for each player: 1 for player 1 and 5 for player 2;
	 * slot 0 is unused.
	 */
	static final int[] FORWARDS = new int[] {-1, 1, 3+2};
	/**
	 * The two forward-diagonal directions for each player, one on each side of FORWARDS[who].
	 */
	static final int[][] DIAGONAL = new int[][] { {}, {0, 2}, {4, 6} };
	
	Context2D context;
	private IBitBoard2D[] board;
	private Immutables2 immutables;

	/** ctor for serialization */
	public Breakthrough2() {}
	
	@Override
	public final Breakthrough2 deepCopy() {
		return new Breakthrough2(this);
	}
	

	/**
	 * ctor for creating deepCopy()s.
	 */
	public Breakthrough2(final Breakthrough2 that) {
		super(that);
		// context and immutables are shared by reference; only the two bitboards are copied, since
		// moves change only those.
		this.context = that.context;
		this.board = new IBitBoard2D[]{
				null, that.board[1].deepCopy(), that.board[2].deepCopy() };
		this.immutables = that.immutables;
	}

	/**
	 * Create predefined starting board.
	 * 
	 * @param liveAgentFactory interface for dynamic loading 
	 * @param json optional instance-specific settings
	 * @throws FactoryException if fails to initialise
	 */
	@Override
	public final void init(final Object liveAgentFactory, final Object json)
	throws FactoryException {
		super.init(liveAgentFactory, json);
		this.context = new Context2D(topology.dimensions());
		this.board = new IBitBoard2D[]{ null,
				context.createBitBoard2D(),
				context.createBitBoard2D() };
		
		final int cols = topology.dimensions()[0];
		final int rows = topology.dimensions()[1];
		final int lastCell = cols*rows - 1;  // Assumes bullseye symmetry
		for (int col=0; col<cols; ++col) {
			// second row of pieces only on boards with more than 4 rows
			board[1].set(col);
			// Boards with more than four rows get a second row per side; an 8x8 board puts player
			// 1 on cells 0-15 and player 2 on 48-63.
			if (rows > 4) board[1].set(col+cols);
			board[2].set(lastCell-col);
			if (rows > 4) board[2].set(lastCell-col-cols);
		}
		
		// Must come after context is built, because Immutables2 creates its bitboards from it.
		immutables = new Immutables2(this, json);
	}


	@Override
	public final List<ActionInstance> generateActions() {
		if (!actions.isEmpty())
			return actions;
		
		if (mover == 1) {
			final IBitBoard2D occupied = board[1].deepCopy();
			occupied.or(board[2]);
			
			// move diagonally
			{
				final IBitBoard2D nw = board[1].deepCopy();
				nw.shiftNorthWest(context);
				// This drops only destinations held by friendly pieces, so diagonal moves may
				// capture; shifting back turns the remaining destinations into origins.
				nw.andNot(board[1]);
				nw.shiftSouthEast(context);
				// Direction 0 is one step round from straight ahead (1), matching the north-west
				// shift.
				addMoves(nw, FORWARDS[1]-1);
			}
			{
				final IBitBoard2D ne = board[1].deepCopy();
				ne.shiftNorthEast(context);
				ne.andNot(board[1]);
				ne.shiftSouthWest(context);
				addMoves(ne, FORWARDS[1]+1);
			}
			// move forward
			{
				final IBitBoard2D n = board[1].deepCopy();
				n.shiftNorth(context);
				// Straight moves need an empty cell, so both colours are masked out and a straight
				// move never captures.
				n.andNot(occupied);
				n.shiftSouth(context);
				addMoves(n, FORWARDS[1]);
			}
		} else
		if (mover == 2) {
			final IBitBoard2D occupied = board[1].deepCopy();
			occupied.or(board[2]);

			// move diagonally
			{
				final IBitBoard2D sw = board[2].deepCopy();
				sw.shiftSouthWest(context);
				sw.andNot(board[2]);
				sw.shiftNorthEast(context);
				// For player 2, directions 6 and 4 flank the forward direction 5.
				addMoves(sw, FORWARDS[2]+1);
			}
			{
				final IBitBoard2D se = board[2].deepCopy();
				se.shiftSouthEast(context);
				se.andNot(board[2]);
				se.shiftNorthWest(context);
				addMoves(se, FORWARDS[2]-1);
			}
			// move forward
			{
				final IBitBoard2D s = board[2].deepCopy();
				s.shiftSouth(context);
				s.andNot(occupied);
				s.shiftNorth(context);
				addMoves(s, FORWARDS[2]);
			}
		}
		if (actions.size() == 0)
			actions.add(new ForcedPass());
		return actions;
	}
	
	private void addMoves(final IBitBoard2D pieces, final int d) {
		// Each set bit is an origin, and its destination is read from the topology in direction d.
		for (int cell=pieces.nextSetBit(0); cell>=0; cell=pieces.nextSetBit(cell+1))
			actions.add(new Translate(cell, topology.adjacencies()[cell][d]));
	}


	/**
	 * Apply {@link ActionInstance}. Calculate hash as we go.
	 */
	@Override
	public void applyActionOrIndex(final int index, final ActionInstance action) {
		final long oldHash = hash;
		applyAction(action);
		histCount++;
		// Records the net change this move made to the hash.
		lastHashDelta = oldHash ^ hash;
		resetActions();
	}
	
	@Override
	public final void applyAction(final ActionInstance ai) {
		if (ai.isPass()) {
			winner = mover ^ 3;
			advancePlayer();
		} else {
			final int from = ai.fromCell(this);
			final int to = ai.toCell(this);

			// apply the move, capturing any opposing piece on the destination
			board[mover].clear(from);
			// Each board change xors the matching key, so the hash follows the pieces.
			hash ^= hashes[mover][from];
			if (board[mover^3].get(to)) {
				board[mover^3].clear(to);
				hash ^= hashes[mover^3][to];
			}
			board[mover].set(to);
			hash ^= hashes[mover][to];
			
			// win on reaching the goal row
			checkWinner();

			// checkWinner runs first because it reads the mover's pieces and goal row.
			advancePlayer();
		}
	}
	
	@Override
	public final void advancePlayer() {
		// Xor out the old mover's key and xor in the new one, so the hash always carries the side
		// to move.
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
	}


	private final void checkWinner() {
		final IBitBoard2D merge = board[mover].deepCopy();
		// A win needs any of the mover's pieces on its goal row, not only the one just moved.
		merge.and(immutables.goals[mover]);
		if (merge.cardinality() > 0)
			winner = mover;
	}


	/** duplicate and adorn with Skin specialised to this game */
	@Override
	public final List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new PieceSkin());
		return skins;
	}

	
	// ----- Display optimized methods -----

	@Override
	public final List<DrawableItem> drawables(final Object liveIntelligenceFactory) {
		final List<DrawableItem> drawables = super.drawables(liveIntelligenceFactory);
		for (int who=1; who<=2; ++who)
			for (int cell=board[who].nextSetBit(0); cell>=0; cell=board[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell,
						PieceSkin.key(who)));
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[1+numPlayers];
		for (int who=1; who<=2; ++who)
			count[who] = board[who].cardinality();
		return count;
	}
	
	 
	@Override
	public final int[] calcHeuristics() {
		final int[] scores = new int[1+numPlayers];
		for (int who=1; who<=2; ++who) {
			// Each piece is worth pieceCountWt (default 10) plus its cellScore.
			scores[who] += immutables.pieceCountWt * board[who].cardinality();
			for (int cell=board[who].nextSetBit(0); cell>=0; cell=board[who].nextSetBit(cell+1)) {
				scores[who] += immutables.cellScore[who][cell];

				// bonus when no opposing piece is diagonally ahead
				boolean isSafe = true;
				// The piece counts as safe if no opposing piece stands on either forward diagonal.
				for (final int d : DIAGONAL[who]) {
					final int ncell = topology.adjacencies()[cell][d];
					if (ncell >= 0 && board[who^3].get(ncell)) {
						isSafe = false;
						break;
					}
				}
				if (isSafe)
					scores[who] += immutables.safeScale64 * immutables.cellScore[who][cell]>>6;
				
				// bonus when at most 1 opposing piece lies in the cone ahead
				final IBitBoard2D coneTest = immutables.cones[who][cell].deepCopy();
				coneTest.and(board[who^3]);
				// The cone includes the piece's own cell, which cannot hold an opposing piece, so
				// this counts only opponents ahead.
				final int blockers = coneTest.cardinality();
				if (blockers < 2)
					scores[who] += immutables.unblockedScale64 * immutables.cellScore[who][cell]>>6;
			}
		}
		return scores;
	}


	/**
	 * Pass the turn without moving.
	 */
	@Override
	public final void nullMove() {
		// Goes through the overriding advancePlayer so the hash tracks the new mover.
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}


	@Override
	public final boolean isHeuristic() { return true; }

	@Override
	public final boolean isStable() { return true; }
}
