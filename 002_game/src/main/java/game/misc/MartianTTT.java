package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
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

import world.piece.skin.ObeliskSkin;

/**
 * A tic-tac-toe variant played with pieces of three sizes. A piece may be
 * placed on an empty cell (size 1) or on top of any piece one size smaller,
 * and a player may also swap one of their own pieces for a smaller one of
 * their own. <b>State</b> Holds a bitboard for each of (2 players x 3 piece
 * sizes), the piece on each cell and the number of each piece left to play.
 * <br/>
 * <b>Move generation</b> For each live cell, add every placement allowed by the
 * piece on it, as long as the mover still has a piece of that size left.
 * <b>History representation</b>{@link MAdd} records the size of piece added,
 * permitting it to generate a suitable textual description of the move.
 * <b>applyAction</b> The previous piece on the cell is returned to its owner and
 * the new one is set. For the alignment check, the bitboard of the piece just
 * played is repeatedly shifted in each direction and ANDed with itself; a
 * non-empty result means a line of identical pieces.
 */
public class MartianTTT extends BaseGame {
	/**
	 * Maps a piece id to its owner. Ids 1 to 3 belong to player 1 and ids 4 to 6 to player 2, with
	 * 0 meaning empty.
	 */
	private static final int[] OWNERS = new int[] { //
			0, //
			1, 1, 1, //
			2, 2, 2 //
	};
	/**
	 * Size of each piece id, from 1 to 3.
	 */
	private static final int[] HEIGHTS = new int[] { //
			0, //
			1, 2, 3, //
			1, 2, 3 //
	};
	/**
	 * Offset per player number added to a size to get a piece id, so player 1 size 2 is id 2 and
	 * player 2 size 2 is id 5.
	 */
	private static final int[] MOFFSETS = new int[] { //
			0, 0, 3, //
	};

	private static final class MAdd extends Add {
		final int type;

		public MAdd(int cell, int type) {
			super(cell);
			this.type = type;
		}

		@Override
		public String notation(Domain resolver) {
			// Indexed by piece size, 1 to 3, because MAdd stores the size and not the piece id.
			String[] pieces = { "", "S", "M", "L", "S", "M", "L" };
			return pieces[type] + ((MartianTTT) resolver).topology().cellToDescription(cell());
		}
	}

	// Context shared by the bitboards.
	private Context2D context;

	// One bitboard per piece id: sizes 1, 2 and 3 for each player.
	private IBitBoard2D[] pieces;

	// Pieces remaining to play.
	private int[] off;

	// Piece id on each cell.
	private int[] board;

	// Hashes for the number of each piece remaining.
	private long[][] offhashes;

	// Hashes for the history index.
	private long[] hhashes;

	public MartianTTT() {
	}

	@Override
	public MartianTTT deepCopy() {
		return new MartianTTT(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		// Number of pieces of each size each player starts with. offhashes allows only 4 count
		// values, so size must be at most 3.
		final int size = (int) JSONUtilities.findLong(json, "size", 3L);
		context = new Context2D(topology.dimensions());
		pieces = new IBitBoard2D[7];
		pieces[1] = context.createBitBoard2D();
		pieces[2] = context.createBitBoard2D();
		pieces[3] = context.createBitBoard2D();
		pieces[4] = context.createBitBoard2D();
		pieces[5] = context.createBitBoard2D();
		pieces[6] = context.createBitBoard2D();
		board = new int[topology.cellCount()];
		off = new int[] { 0, size, size, size, size, size, size };
	}

	public MartianTTT(MartianTTT that) {
		super(that);
		pieces = new IBitBoard2D[that.pieces.length];
		for (int pidx = 1; pidx < that.pieces.length; pidx++) {
			pieces[pidx] = that.pieces[pidx].deepCopy();
		}
		board = that.board.clone();
		off = that.off.clone();
		// The hash tables and context are never changed after they are built, so copies share
		// them.
		offhashes = that.offhashes;
		hhashes = that.hhashes;
		context = that.context;
	}

	@Override
	public List<ActionInstance> generateActions() {
		// Actions already generated are reused and not generated again.
		if (actions.size() > 0)
			return actions;
		for (int cell : topology.liveCells()) {
			int value = board[cell];
			int powner = OWNERS[value];
			int height = HEIGHTS[value];
			// Any piece below the largest size can be covered by the next size up, whoever owns
			// it.
			if (height < 3)
				addIfCapacity(cell, height + 1);
			// Only the mover's own pieces can be swapped for a smaller size of their own.
			if (powner == mover) {
				if (height > 2)
					addIfCapacity(cell, 2);
				if (height > 1)
					addIfCapacity(cell, 1);
			}
		}
		return actions;
	}

	void addIfCapacity(int cell, int size) {
		if (off[pidx(mover, size)] > 0) {
			actions.add(new MAdd(cell, size));
		}
	}

	private static final int pidx(int who, int size) {
		return size + MOFFSETS[who];
	}

	@Override
	public void applyAction(ActionInstance ai) {
		MAdd madd = (MAdd) ai;
		int cell = madd.cell();
		int size = madd.type;
		int pieceId = pidx(mover, size);
		// Remove if currently set.
		clear(cell);
		// Add
		set(cell, pieceId);
		// Do line tests
		doLineTests(pieceId);

		// Update hash value
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= hhashes[histCount];
		hash ^= phashes[mover];
	}

	private void set(int cell, int pidx) {
		// Hashing the count before and after the change swaps one supply value for the other.
		hash ^= offhashes[pidx][off[pidx]];
		off[pidx]--;
		hash ^= offhashes[pidx][off[pidx]];
		pieces[pidx].set(cell);
		hash ^= hashes[pidx][cell];
		board[cell] = pidx;
	}

	private void clear(int cell) {
		int pidx = board[cell];
		if (pidx > 0) {
			hash ^= offhashes[pidx][off[pidx]];
			off[pidx]++;
			hash ^= offhashes[pidx][off[pidx]];
			pieces[pidx].clear(cell);
			hash ^= hashes[pidx][cell];
			board[cell] = 0;
		}
	}

	/**
	 * Shifting the bitboard and ANDing it with itself k times leaves bits only where k + 1 pieces
	 * of the same type line up. Boards up to 9 cells need 3 in a row, up to 16 need 4, and larger
	 * boards need 5. Only directions 0 to 3 are tested, since their opposites find the same lines.
	 */
	private void doLineTests(int pieceId) {
		for (int d = 0; d < 4; d++) {
			IBitBoard2D test = pieces[pieceId].deepCopy();
			shift(test, d);
			test.and(pieces[pieceId]);
			shift(test, d);
			test.and(pieces[pieceId]);
			if (board.length > 9) {
				shift(test, d);
				test.and(pieces[pieceId]);
				if (board.length > 16) {
					shift(test, d);
					test.and(pieces[pieceId]);
				}
			}
			if (!test.isEmpty()) {
				winner = mover;
				return;
			}
		}
	}

	private void shift(IBitBoard2D test, int d) {
		switch (d) {
		case 0:
			test.shiftNorthWest(context);
			break;
		case 1:
			test.shiftNorth(context);
			break;
		case 2:
			test.shiftNorthEast(context);
			break;
		case 3:
			test.shiftEast(context);
			break;
		case 4:
			test.shiftSouthEast(context);
			break;
		case 5:
			test.shiftSouth(context);
			break;
		case 6:
			test.shiftSouthWest(context);
			break;
		case 7:
			test.shiftWest(context);
			break;
		}
	}

	/*-------Graphics------*/

	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new ObeliskSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		final List<DrawableItem> results = super.drawables(resolver);
		for (int cell = 0; cell < board.length; cell++) {
			if (board[cell] != 0) {
				int owner = OWNERS[board[cell]];
				int height = HEIGHTS[board[cell]];
				results.add(new DrawableItem(cell, ObeliskSkin.key(height - 1, owner)));
			}
		}
		return results;
	}

	@Override
	public void initHashes() {
		initHashes(7, topology.cellCount(), numPlayers + 1);
	}

	@Override
	protected void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		offhashes = HashGenerator.hashArray2D(r, pieceDim, 4);
		hhashes = HashGenerator.hashArray1D(r, 1002);
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[numPlayers + 1];
		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] != 0) {
				int owner = OWNERS[board[cell]];
				count[owner]++;
			}
		return count;
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}
