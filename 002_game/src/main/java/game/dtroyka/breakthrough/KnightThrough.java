package game.dtroyka.breakthrough;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;

/**
 * "Knight through": Breakthrough played with forward chess knight moves.
 */
public final class KnightThrough extends BaseGame {

	/**
	 * Two knight-move codes per player that advance toward the far side; each code is handled by
	 * shift() as an orthogonal step followed by a diagonal step.
	 */
	static final int[][] DIRECTIONS = new int[][] { {}, {1, 0, 2, 7}, {4, 5, 3, 6} };

	private Context2D context;
	private IBitBoard2D[] board;
	private Translate[][] allMoves;

	/** ctor for serialization */
	public KnightThrough() {}

	@Override
	public final KnightThrough deepCopy() {
		return new KnightThrough(this);
	}


	/**
	 * ctor for creating deepCopy()s.
	 */
	public KnightThrough(final KnightThrough that) {
		super(that);
		this.context = that.context;
		// The move table is read-only after init, so copies share it.
		this.allMoves = that.allMoves;
		this.board = new IBitBoard2D[numPlayers+1];
		board[1] = that.board[1].deepCopy();
		board[2] = that.board[2].deepCopy();
	}

	/**
	 * Create predefined starting board.
	 * 
	 * @param liveAgentFactory interface for dynamic loading 
	 * @param json optional instance-specific settings
	 * 
	 * @throws FactoryException if fails to initialise
	 */
	@Override
	public final void init(final Object liveAgentFactory, final Object json)
	throws FactoryException {
		super.init(liveAgentFactory, json);
		final int cols = topology.dimensions()[0];
		final int rows = topology.dimensions()[1];
		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[numPlayers+1];
		board[1] = context.createBitBoard2D();
		board[2] = context.createBitBoard2D();
		
		final int lastCell = cols*rows - 1;  // Assumes bullseye symmetry
		for (int col=0; col<cols; ++col) {
			// Both sides always start with two full rows, regardless of board height.
			board[1].set(col);		board[1].set(col+cols);
			board[2].set(lastCell-col);	board[2].set(lastCell-col-cols);
		}
		
		// Preallocate a move for every knight's leap
		allMoves = new Translate[topology.cellCount()][topology.cellCount()];
		for (final int from : topology.liveCells())
			for (int d=0; d<8; ++d) {
				final int to = leap(from, d);
				if (to >= 0)
					allMoves[from][to] = new Translate(from, to);
			}
	}

	@Override
	public final List<ActionInstance> generateActions() {
		if (!actions.isEmpty())
			return actions;
		
		for (final int d : DIRECTIONS[mover]) {
			// shift to destinations, drop those held by friendlies, shift back to origins
			final IBitBoard2D movers = board[mover].deepCopy();
			shift(movers, d);
			movers.andNot(board[mover]);
			shift(movers, opp(d));
			// add moves for destinations not occupied by friendlies
			for (int cell=movers.nextSetBit(0); cell>=0; cell=movers.nextSetBit(cell+1))
				actions.add(allMoves[cell][leap(cell, d)]);
		}
		if (actions.size() == 0)
			actions.add(new ForcedPass());
		return actions;
	}

	private void shift(final IBitBoard2D movers, final int dirn) {
		switch (dirn) {
		case 0:
			movers.shiftNorth(context); movers.shiftNorthWest(context);
			break;
		case 1:
			movers.shiftNorth(context); movers.shiftNorthEast(context);
			break;
		case 2:
			movers.shiftEast(context); movers.shiftNorthEast(context);
			break;
		case 3:
			movers.shiftEast(context); movers.shiftSouthEast(context);
			break;
		case 4:
			movers.shiftSouth(context); movers.shiftSouthEast(context);
			break;
		case 5:
			movers.shiftSouth(context); movers.shiftSouthWest(context);
			break;
		case 6:
			movers.shiftWest(context); movers.shiftSouthWest(context);
			break;
		case 7:
			movers.shiftWest(context); movers.shiftNorthWest(context);
			break;
		}
	}
	

	/**
	 * The cell a knight's leap of code d reaches from cell, as shift() makes it: the orthogonal
	 * step (topology direction d|1), then the diagonal one ((d+1)&6); -1 off the board.
	 */
	private int leap(final int cell, final int d) {
		final int step = topology.adjacencies()[cell][d|1];
		return step < 0 ? -1 : topology.adjacencies()[step][(d+1)&6];
	}

	/**
	 * Returns the reverse direction code; for example, 1 maps to 5 and 6 maps to 2.
	 */
	private final static int opp(final int dirn) { return (dirn+4)&7; }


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
			hash ^= hashes[mover][from];
			if (board[mover^3].get(to)) {
				board[mover^3].clear(to);
				hash ^= hashes[mover^3][to];
			}
			board[mover].set(to);
			hash ^= hashes[mover][to];
			
			// win on reaching the far row
			checkWinner(to);

			advancePlayer();
		}
	}
	
	@Override
	public final void advancePlayer() {
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
	}
	
	private final void checkWinner(final int to) {
		// Player 1 wins on the top row and player 2 on row 0.
		final int backRow = (mover == 1) ? topology.dimensions()[1] - 1 : 0;
		if (topology.getCell(to).gridPos[1] == backRow)
			winner = mover;
	}

	/** duplicate and adorn with Skin specialised to this game */
	@Override
	public final List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new KnightSkin());
		return skins;
	}

	// ----- Display optimized methods -----

	@Override
	public final List<DrawableItem> drawables(final Object liveIntelligenceFactory) {
		final List<DrawableItem> drawables = super.drawables(liveIntelligenceFactory);
		for (int who=1; who<=2; ++who)
			for (int cell=board[who].nextSetBit(0); cell>=0; cell=board[who].nextSetBit(cell+1))
				drawables.add(new DrawableItem(cell, KnightSkin.key(who)));
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[1+numPlayers];
		for (int who=1; who<=2; ++who)
			count[who] = board[who].cardinality();
		return count;
	}
	
	
	/**
	 * Pass the turn without moving.
	 */
	@Override
	public final void nullMove() {
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}


	@Override
	public final boolean isHeuristic() { return false; }

}
