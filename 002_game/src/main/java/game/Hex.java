/*
 * Plays Hex on bitboards: board[0] marks empty cells, board[1] and board[2] hold each colour's
 * stones, and side1 and side2 hold the two edges each colour must join. A move is an index into
 * the empty cells, or one past them for the swap offered only on the second turn. applyNthAction
 * and applyNNIndex both place a stone, check for a win, pass the turn and clear the cached
 * actions. mover is who moves and colour is the stones they lay, and the two differ after a swap.
 * Playouts fill the board at random and score the full board.
 */
package game;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.domain.game.NeuralNetworkGame;
import aiai.core.domain.nn.model.DomainModel;
import aiai.core.domain.nn.model.Transformers;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class Hex extends BaseGame implements NeuralNetworkGame {

	private IBitBoard2D[] side1;
	private IBitBoard2D[] side2;
	private IBitBoard2D[] board;

	private Context2D context;

	private int lastCell;
	private int colour;
	private boolean swapAllowed;
	private boolean smartPlayouts;
	private boolean twoMoves;

	public Hex() {
	}

	@Override
	public final Hex deepCopy() {
		return new Hex(this);
	}

	/**
	 * Stone planes are deep-copied; context and the edge boards are shared since only init writes
	 * them.
	 */
	public Hex(Hex that) {
		super(that);
		this.board = new IBitBoard2D[that.board.length];
		for (int who=0 ; who<that.board.length ; who++) {
			this.board[who] = that.board[who].deepCopy();
		}
		this.lastCell = that.lastCell;
		this.colour = that.colour;
		this.swapAllowed = that.swapAllowed;
		this.smartPlayouts = that.smartPlayouts;
		this.context = that.context;
		this.side1 = that.side1;
		this.side2 = that.side2;
		this.twoMoves = that.twoMoves;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		context = new Context2D(topology.dimensions());
		board = new IBitBoard2D[]{
			context.createBitBoard2D(),
			context.createBitBoard2D(),
			context.createBitBoard2D()
		};
		// Index 0 stays null since colours are 1 and 2; colour 1 joins the top and bottom rows,
		// colour 2 the left and right columns.
		side1 = new IBitBoard2D[3];
		side1[1] = context.createBitBoard2D();
		side1[2] = context.createBitBoard2D();
		side2 = new IBitBoard2D[3];
		side2[1] = context.createBitBoard2D();
		side2[2] = context.createBitBoard2D();
		board[0].flip(context);
		int COLS = topology.dimensions()[0];
		int ROWS = topology.dimensions()[1];
		for (int col = 0 ; col<COLS ; col++) {
			side1[1].set(col); // top
			side2[1].set(topology.cellCount() - 1 - col); // bottom
		}
		for (int row = 0 ; row<ROWS ; row++) {
			int cell = row * COLS;
			side1[2].set(cell); // left
			side2[2].set(topology.cellCount() - 1 - cell); // right
		}
		lastCell = -1;
		colour = mover;
		swapAllowed = JSONUtilities.findBoolean(json, "swapAllowed", true);
		smartPlayouts = JSONUtilities.findBoolean(json, "smartPlayouts", true);
		twoMoves = JSONUtilities.findBoolean(json, "twoMoves", false);
	}

	private void setCell(int who, int cell) {
		board[who].set(cell);
		board[0].clear(cell);
		hash ^= hashes[who][cell];
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// The cached list lasts until resetActions after a move; cells come in ascending order to
		// match n in applyNthAction, with the swap last.
		if (!actions.isEmpty()) return actions;
		for (int cell=board[0].nextSetBit(0) ; cell>=0 ; cell=board[0].nextSetBit(cell+1)) {
			actions.add(new Add(cell));
		}
		if (histCount == 1 && swapAllowed) {
			actions.add(new SwapSides(lastCell));
		}
		return actions;
	}

	@Override
	public int numActions() {
		return (histCount == 1 && swapAllowed) ?
				board[0].cardinality() + 1 :
				board[0].cardinality();
	}

	@Override
	public void applyNthAction(int n) {
		long oldHash = hash;
		// Swap case: with mover 2 and colour 2 after the first stone, colour becomes 1 here, then
		// advancePlayer gives mover 1 and colour 2, so player 1 now lays colour 2 and the first
		// stone counts for player 2.
		if (histCount == 1 && n == board[0].cardinality()) {
			hash ^= phashes[0];
			colour ^= 3;
		} else {
			int cell = board[0].nthSetBit(n);
			setCell(colour, cell);
			lastCell = cell;
		}
		checkWinner();
		advancePlayer();
		histCount++;
		lastHashDelta = oldHash ^ hash;
		resetActions();
	}

	@Override
	protected void advancePlayer() {
		// With twoMoves the turn passes only on even histCount: player 1 moves at 0, player 2 at 1
		// and 2, player 1 at 3 and 4.
		if (!twoMoves || (histCount & 1) == 0) {
			lastPlayer = mover;
			hash ^= phashes[colour];
			colour ^= 3;
			mover ^= 3;
			hash ^= phashes[colour];
		}
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		applyNthAction(n);
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		throw new UnsupportedOperationException("use applyNthAction instead");
	}

	private void checkWinner() {
		// Called before advancePlayer, so colour and mover still belong to the side that just
		// moved.
		if (checkWinner(context, side1[colour], side2[colour], board[colour])) {
			winner = mover;
			hash ^= chashes[winner];
		}
	}

	private static boolean checkWinner(Context2D context, IBitBoard2D start, IBitBoard2D end, IBitBoard2D plane) {
		// Starts from this colour's stones on its first edge, grows them within plane by
		// accreteHex, and wins if the result meets the far edge.
		IBitBoard2D test = start.deepCopy();
		test.and(plane);
		BitBoard2DUtils.accreteHex(context, test, plane);
		return test.intersects(end);
	}

	@Override
	public String getPlayerName(int playerId) {
		return new StringBuilder("Player ")
				.append(playerId).append(" (")
				.append(super.getPlayerName(isSwap() ? playerId ^ 3 : playerId)).append(")")
				.toString();
	}

	private boolean isSwap() {
		if (mover != colour) return true;
		return false;
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}


	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);

		for (int who = 1 ; who <=2 ; who++) {
			for (int cell=board[who].nextSetBit(0) ; cell>=0 ; cell=board[who].nextSetBit(cell + 1)) {
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(who)));
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] counts = new int[3];
		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();
		return counts;
	}

	// preserve hashes across domain clones
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		// A class-seeded generator gives every instance identical tables; chashes holds two more
		// entries than playerDim.
		Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove() {
		advancePlayer();
		histCount++;
		resetActions();
	}

	@Override
	public void evaluate() {
		// smart playouts
		if (histCount != 1 && smartPlayouts) {

			// Empties are rebuilt from both stone planes; the playout writes stones into board[1]
			// and board[2] only, leaving board[0] and the piece hash as they were.
			IBitBoard2D empties = board[1].deepCopy();
			empties.or(board[2]);
			empties.flip(context);
			// try double threats
			int[] all = topology.liveCells();
			while (!empties.isEmpty()) {
				// Starts the search for an empty cell at a random live cell, wrapping to the
				// lowest empty when none lies above it.
				int cell = empties.nextSetBit(all[ThreadLocalRandom.current().nextInt(all.length)]);
				if (cell == -1) cell = empties.nextSetBit(0);
				int off = ThreadLocalRandom.current().nextInt(6);
				for (int i=0 ; i<6 ; i++) {
					// Random start with wrap: off 4 tries directions 4, 5, 0, 1, 2, 3.
					int d = i+off < 6 ? i+off : i+off - 6;
					int fwd = topology.adjacencies()[cell][d];
					int left = topology.adjacencies()[cell][L[d]];
					int right = topology.adjacencies()[cell][R[d]];
					// If the forward cell is empty and both flanks, found through L and R, are
					// held by the opponent, colour takes this cell and the opponent takes fwd. No
					// flip follows, so colour moves again.
					if (fwd >= 0 && left >= 0 && right >= 0 &&
							empties.get(fwd) &&
							board[colour ^ 3].get(left) &&
							board[colour ^ 3].get(right)) {
						board[colour].set(cell);
						board[colour ^ 3].set(fwd);
						empties.clear(cell);
						empties.clear(fwd);
						break;
					}
				}

				if (empties.get(cell)) {
					// regular
					board[colour].set(cell);
					empties.clear(cell);
					mover ^= 3;
					colour ^= 3;
				}
			}

			// With the board full, a colour that fails to connect hands the win to the other side.
			if (checkWinner(context, side1[colour], side2[colour], board[colour])) {
				winner = mover;
				hash ^= chashes[winner];
			} else {
				winner = mover ^ 3;
				hash ^= chashes[winner];
			}
		} else {
			super.evaluate();
		}
	}

	/**
	 * Map each direction to the flank directions evaluate checks; unassigned entries stay 0.
	 */
	private static final int[] L;
	private static final int[] R;

	static {
		L = new int[6];
		L[0] = 5;
		L[2] = 1;
		L[3] = 2;
		L[4] = 3;
		L[5] = 4;
		R = new int[6];
		R[0] = 1;
		R[1] = 2;
		R[2] = 3;
		R[3] = 4;
		R[4] = 5;
	}

	@Override
	public DomainModel getModel() {
		// Four input planes at board size, and one label per cell plus one for the swap.
		return new DomainModel() {
			@Override
			public int modelPlaneCount() {
				return 4;
			}
			@Override
			public int modelPlaneWidth() {
				return topology.dimensions()[0];
			}
			@Override
			public int modelPlaneHeight() {
				return topology.dimensions()[1];
			}
			@Override
			public int modelLabelCount() {
				return topology.cellCount() + 1;
			}
		};
	}

	@Override
	public int[][][] getLayers() {
		return Transformers.bitPlanesToLayers(topology, mover, board);
	}

	/**
	 * The n-th empty cell is the label, e.g. empties {2, 5, 7} and n 1 give 5.
	 */
	@Override
	public int nthActionToNNIndex(int n) {
		if (histCount == 1 && n == board[0].cardinality()) {
			// The swap takes label cellCount(), the last of the cellCount()+1 labels that getModel
			// declares (0..cellCount()).
			return topology.cellCount();
		} else {
			return board[0].nthSetBit(n);
		}
	}

	@Override
	public int nNIndexToNthAction(int index) {
		if (histCount == 1 && index == topology.cellCount()) {
			return board[0].cardinality();
		} else {
			// bitsBelow counts empties under index, so label 5 with empties {2, 5, 7} gives action
			// 1.
			return board[0].bitsBelow(index);
		}
	}

	@Override
	public boolean applyNNIndex(int index) {
		long oldHash = hash;
		if (histCount == 1 && index == topology.cellCount()) {
			hash ^= phashes[0];
			colour ^= 3;
		} else {
			// An occupied cell returns false before any state changes.
			if (board[0].get(index)) {
				setCell(colour, index);
				lastCell = index;
			} else {
				return false;
			}
		}
		checkWinner();
		advancePlayer();
		histCount++;
		lastHashDelta = oldHash ^ hash;
		resetActions();
		return true;
	}

	@Override
	public boolean isLegalNNIndex(int index) {
		if ((histCount == 1 && index == topology.cellCount()) ||
				board[0].get(index)) {
			return true;
		}
		return false;
	}
}
