/*
 * Runs the game on one bitboard per player through four phases: placing, a single removal each,
 * removals earned by squares, and sliding. phase() is worked out from histCount and the
 * owed-removal counters rather than stored, so generateActions, applyAction and stateDescription
 * read the same value. applyAction keeps the hash in step by XOR-ing keys for pieces, for each
 * player's owed count and for the side to move. It hands the turn on only once the mover owes no
 * more removals. generateActions caches its list until resetActions clears it.
 */
package game.trad.fangqi;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

/**
 * Fangqi: the board is filled, then pieces are removed and moved. Forming
 * 2x2 squares earns removals of opposing pieces; a player left with fewer
 * than 4 pieces loses.
 */
public final class Fangqi extends BaseGame implements MinimaxGame {

	private static final int PLACE = 0;
	private static final int REMOVE_1 = 1;
	private static final int REMOVE_2 = 2;
	private static final int MOVE = 3;

	/**
	 * Indexed by player 1 and 2, with slot 0 null. mover ^ 3 turns 1 into 2 and 2 into 1.
	 */
	private IBitBoard2D[] board;
	private Context2D context;
	/**
	 * Removals each player is still owed, indexed by player. offhashes[who][count] holds the hash
	 * key for each count.
	 */
	private int[] offcounts;

	private long[][] offhashes;

	public Fangqi() {}

	@Override
	public final Fangqi deepCopy() {
		return new Fangqi(this);
	}

	/**
	 * Boards and counters are copied for each instance, while context and offhashes are shared
	 * with the source.
	 */
	public Fangqi(Fangqi that) {
		super(that);

		this.board = new IBitBoard2D[numPlayers+1];
		for (int who = 1; who <= numPlayers; who++) {
			this.board[who] = that.board[who].deepCopy();
		}
		this.offcounts = that.offcounts.clone();

		this.context = that.context;
		this.offhashes = that.offhashes;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		this.context = new Context2D(topology.dimensions());
		this.board = new IBitBoard2D[] {
				null,
				context.createBitBoard2D(),
				context.createBitBoard2D() };

		offcounts = new int[numPlayers+1];
	}

	@Override
	public final List<ActionInstance> generateActions() {
		if( !actions.isEmpty() )
			return actions;

		switch (phase()) {
		case PLACE:
			// Empty cells are those on neither board, found by OR-ing the two boards and then
			// flipping within the board context.
			IBitBoard2D empties = board[1].deepCopy();
			empties.or(board[2]);
			empties.flip(context);
			for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell+1)) {
				actions.add( new Add(cell) );
			}
			break;
		case REMOVE_1:
			// Once the board is full, each player in turn may take any enemy piece.
			for (int cell = board[mover ^ 3].nextSetBit(0); cell >= 0; cell = board[mover ^ 3].nextSetBit(cell+1)) {
				actions.add( new Remove(cell) );
			}
			break;
		case REMOVE_2:
			if (offcounts[mover] > 0) {
				// Each of the four passes ANDs the enemy plane with two successive shifts. That
				// leaves the cells that form one corner of a full 2x2 enemy block. Subtracting all
				// four corner orientations leaves only enemy pieces that are outside every square.
				IBitBoard2D removes = board[mover ^ 3].deepCopy();

				IBitBoard2D squares = board[mover ^ 3].deepCopy();
				squares.and(copyShift(squares, 0));
				squares.and(copyShift(squares, 1));
				removes.andNot(squares);

				squares = board[mover ^ 3].deepCopy();
				squares.and(copyShift(squares, 2));
				squares.and(copyShift(squares, 1));
				removes.andNot(squares);

				squares = board[mover ^ 3].deepCopy();
				squares.and(copyShift(squares, 2));
				squares.and(copyShift(squares, 3));
				removes.andNot(squares);

				squares = board[mover ^ 3].deepCopy();
				squares.and(copyShift(squares, 0));
				squares.and(copyShift(squares, 3));
				removes.andNot(squares);

				for (int cell = removes.nextSetBit(0); cell >= 0; cell = removes.nextSetBit(cell+1)) {
					Remove remove = new Remove(cell);
					actions.add( remove );
				}
			}
			break;
		case MOVE:
			for (int dir = 0; dir < 4; dir++) {
				IBitBoard2D froms = board[mover].deepCopy();
				froms.andNot(copyShift(board[mover ^ 3], topology.opp(dir)));

				for (int from = froms.nextSetBit(0); from >= 0; from = froms.nextSetBit(from+1)) {
					// The break on the first occupied cell means a piece slides any distance over
					// empty cells along dir but never jumps.
					for (int to : topology.radials()[from][dir]) {
						if( board[mover].get(to) || board[mover ^ 3].get(to))
							break;

						Translate translate = new Translate(from, to);
						actions.add( translate );
					}
				}
			}
			break;
		default:
			break;
		}

		// An empty list, for example when nothing is owed or every enemy piece is in a square,
		// becomes a single ForcedPass, so the mover has an action.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}

		return actions;
	}

	private final IBitBoard2D copyShift( IBitBoard2D plane, int d) {
		IBitBoard2D shifted = plane.deepCopy();

		switch (d) {
		case 0: shifted.shiftNorth(context); break;
		case 1: shifted.shiftEast(context); break;
		case 2: shifted.shiftSouth(context); break;
		case 3: shifted.shiftWest(context); break;
		}

		return shifted;
	}

	private int phase() {
		// With 49 cells, histCount 0 to 48 are placements and 49 and 50 are the two single
		// removals. After that the phase is removals while either counter is positive, otherwise
		// moves.
		if (histCount+1 <= topology.cellCount())
			return PLACE;
		else if (histCount+1 <= topology.cellCount()+2)
			return REMOVE_1;
		else if (offcounts[1] > 0 || offcounts[2] > 0)
			return REMOVE_2;
		else
			return MOVE;
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		final int from = ai.fromCell(this);
		final int to = ai.toCell(this);

		switch (ai.idx()) {

		case Add.IDX:
			hash ^= hashes[mover][to];
			board[mover].set(to);
			advancePlayer();
			break;

		case Translate.IDX:
			hash ^= hashes[mover][from];
			board[mover].clear(from);
			hash ^= hashes[mover][to];
			board[mover].set(to);

			// Moving in can complete squares. While those earn removals the mover keeps the turn,
			// and phase() then reports REMOVE_2.
			checkCaptures(to);

			if (offcounts[mover] == 0) {
				advancePlayer();
			}
			break;

		case Remove.IDX:
			hash ^= hashes[mover ^ 3][from];
			board[mover ^ 3].clear(from);
			// A side left with fewer than 4 pieces loses at once to the remover.
			if (board[mover ^ 3].cardinality( ) < 4)
				winner = mover;

			// In the opening removal, the opponent is credited with one removal for each full 2x2
			// block left on its board. Overlapping blocks count separately, so a 2x3 block counts
			// 2.
			if (phase() == REMOVE_1) {
				hash ^= offhashes[mover ^ 3][offcounts[mover ^ 3]];
				IBitBoard2D squares = board[mover ^ 3].deepCopy();
				squares.and(copyShift(squares, 0));
				squares.and(copyShift(squares, 1));
				offcounts[mover ^ 3] += squares.cardinality();
				hash ^= offhashes[mover ^ 3][offcounts[mover ^ 3]];

				advancePlayer();

			} else {
				// The old count's key goes out and the new count's key goes in, so the hash
				// matches offcounts. The turn passes only when the debt reaches zero.
				hash ^= offhashes[mover][offcounts[mover]];
				offcounts[mover]--;

				hash ^= offhashes[mover][offcounts[mover]];
				if (offcounts[mover] == 0) {
					advancePlayer();
				}
			}
			break;

		case ForcedPass.IDX:
			// A removal owed when every enemy stone is in a square lapses, or both sides would
			// pass for ever.
			hash ^= offhashes[mover][offcounts[mover]];
			offcounts[mover] = 0;
			hash ^= offhashes[mover][offcounts[mover]];
			advancePlayer();
			break;

		}
	}

	private void checkCaptures(final int to) {
		// Neighbours in index order north, east, south, west. A negative value means off the
		// board.
		int n = topology.adjacencies()[to][0];
		int e = topology.adjacencies()[to][1];
		int s = topology.adjacencies()[to][2];
		int w = topology.adjacencies()[to][3];

		// 1+ corners
		hash ^= offhashes[mover][offcounts[mover]];
		// Each test checks two orthogonal neighbours and the diagonal reached through the east or
		// west neighbour, so a square counts only when to is one of its corners. For example, own
		// pieces at n, at e and north of e add 1.
		if (n >= 0 && board[mover].get(n)) {
			if (e >= 0 && board[mover].get(e)) {
				if (board[mover].get(topology.adjacencies()[e][0])) {
					offcounts[mover]++;
				}
			}
		}
		if (s >= 0 && board[mover].get(s)) {
			if (e >= 0 && board[mover].get(e)) {
				if (board[mover].get(topology.adjacencies()[e][2])) {
					offcounts[mover]++;
				}
			}
		}
		if (s >= 0 && board[mover].get(s)) {
			if (w >= 0 && board[mover].get(w)) {
				if (board[mover].get(topology.adjacencies()[w][2])) {
					offcounts[mover]++;
				}
			}
		}
		if (n >= 0 && board[mover].get(n)) {
			if (w >= 0 && board[mover].get(w)) {
				if (board[mover].get(topology.adjacencies()[w][0])) {
					offcounts[mover]++;
				}
			}
		}
		hash ^= offhashes[mover][offcounts[mover]];
	}

	@Override
	public void advancePlayer() {
		// The side-to-move key is XOR-ed out for the old mover and in for the new one.
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public final String stateDescription() {
		if( isTerminal() )
			return super.stateDescription();

		switch( phase() ) {
		case PLACE: return getOwnerName() + " to place a piece.";
		case REMOVE_1: return getOwnerName() + " to remove a piece.";
		// Appends the owed counts, for example [0, 2, 0], where index 0 is unused.
		case REMOVE_2: return getOwnerName() + " to remove a piece.\n" + Arrays.toString(offcounts);
		case MOVE: return getOwnerName() + " to move a piece.";
		}

		return super.stateDescription();
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);

		for (int who = 1; who <= numPlayers; who++) {
			for (int cell = board[who].nextSetBit(0); cell >= 0; cell = board[who].nextSetBit(cell+1)) {
				drawables.add( new DrawableItem(cell, GoStoneSkin.key(who)) );
			}
		}

		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		// Index 0 is unused, matching the player-indexed boards.
		int[] counts = new int[3];
		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();
		return counts;
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		// All tables come from one class-seeded generator in a fixed order, so reordering these
		// draws changes every key.
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		offhashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r,  playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove() {
		// advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
		advancePlayer();
		// Incrementing histCount moves phase() on, and resetActions drops the cached action list.
		histCount++;
		resetActions();
	}

	@Override
	public int[] calcHeuristics() {
		// Scores 10 points per piece plus 1 per 2x2 block, so 12 pieces forming two blocks score
		// 122.
		int[] scores = new int[] { 0, board[1].cardinality() * 10, board[2].cardinality() * 10 };

		for (int who = 1; who <= numPlayers; who++) {
			IBitBoard2D squares = board[who].deepCopy();
			squares.and(copyShift(squares, 0));
			squares.and(copyShift(squares, 1));
			scores[who] += squares.cardinality();
		}

		return scores;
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
