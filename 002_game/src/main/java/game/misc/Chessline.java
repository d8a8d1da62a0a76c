/*
 * Plays three-in-a-row on a 3x3 board with chess-style pieces. Each player first drops reserve
 * pieces, chosen in the configuration, onto empty cells. Once a player's reserve is empty, that
 * player moves pieces instead, and each piece type has its own step rule. A board cell packs owner
 * and piece type into one int. off holds each player's unplaced pieces as bits, and offidx fixes
 * where those reserves are drawn beside the board. applyAction updates the board, an incremental
 * XOR hash and the mover; a player left with no move loses through a forced pass.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;

import world.piece.skin.GoStoneSkin;
import world.piece.skin.chess.ChessImageSkin;

public final class Chessline extends BaseGame {
	private static final int KING = 1;
	private static final int QUEEN = 2;
	private static final int ROOK = 3;
	private static final int BISHOP = 4;
	private static final int KNIGHT = 5;
	private static final int PAWN = 6;
	private static final int EXPERIMENT = 7;
	private static final int[] ALL_PIECES = {KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN, EXPERIMENT};
	/**
	 * Indexed by piece code, so slot 0 is blank.
	 */
	private static final String[] ABBREVIATIONS = {"", "K", "Q", "R", "B", "N", "P", "X"};
	// each cell holds (owner << 3) | piece
	private int[] board;
	/**
	 * Per player, bit (1 << piece) stays set while that piece is still in reserve; index 0 is
	 * unused.
	 */
	private int[] off;
	/**
	 * Per-ply hash keys, indexed by histCount and XORed in after each move.
	 */
	private long[] turnHash;
	/**
	 * Reserve slot of each piece per player, in the order the configuration lists the pieces.
	 */
	private int[][] offidx;

	/**
	 * Drop action that remembers its piece type: its notation puts the piece letter before the
	 * base notation, and its source cell is the piece's reserve slot.
	 */
	private static class AddPiece extends Add {
		final int piece;

		public AddPiece(int cell, int piece) {
			super(cell);
			this.piece = piece;
		}

		@Override public String notation(Domain domain) {
			return ABBREVIATIONS[piece] + super.notation(domain);
		}

		@Override public int fromCell(Domain domain) {
			Chessline c = (Chessline) domain;
			return c.offcell(c.mover, piece);
		}
	}

	public Chessline() {
	}

	@Override public final Chessline deepCopy() {
		return new Chessline(this);
	}

	/**
	 * board and off change during play and are cloned; turnHash and offidx are shared, since
	 * nothing changes them after init.
	 */
	public Chessline(Chessline t) {
		super(t);
		board = t.board.clone();
		off = t.off.clone();
		turnHash = t.turnHash;
		offidx = t.offidx;
	}

	@Override public final void init(Object gconfig, Object uconfig) throws FactoryException {
		super.init(gconfig, uconfig);
		board = new int[topology.cellCount()];
		off = new int[numPlayers + 1];
		offidx = new int[numPlayers + 1][ALL_PIECES.length + 1];
		// Player 1 reads "pieces" and player 2 reads "pieces2", both defaulting to
		// Rook,Bishop,Knight; "(Same)" gives player 2 player 1's list. Names not matched below are
		// ignored.
		for (int i = 1; i <= 2; ++i) {
			int j = 0;
			String pieces = JSONUtilities.findString(uconfig, i == 1 ? "pieces" : "pieces2", "Rook,Bishop,Knight");
			if (i == 2 && pieces.equals("(Same)"))
				pieces = JSONUtilities.findString(uconfig, "pieces", "Rook,Bishop,Knight");
			var llist = pieces.split(",");
			// j numbers reserve slots in list order: "Rook,Bishop,Knight" gives rook 0, bishop 1,
			// knight 2. A repeated name sets its bit once but takes a new slot.
			for (var p : llist)
				switch (p) {
				case "Knight":
					off[i] |= (1 << KNIGHT);
					offidx[i][KNIGHT] = j++;
					break;
				case "Bishop":
					off[i] |= (1 << BISHOP);
					offidx[i][BISHOP] = j++;
					break;
				case "Rook":
					off[i] |= (1 << ROOK);
					offidx[i][ROOK] = j++;
					break;
				case "Queen":
					off[i] |= (1 << QUEEN);
					offidx[i][QUEEN] = j++;
					break;
				case "King":
					off[i] |= (1 << KING);
					offidx[i][KING] = j++;
					break;
				case "Experiment":
					off[i] |= (1 << EXPERIMENT);
					offidx[i][EXPERIMENT] = j++;
					break;
				case "Pawn":
					off[i] |= (1 << PAWN);
					offidx[i][PAWN] = j++;
					break;
				}
		}
	}

	/**
	 * With pieces "Rook,Knight" and no pieces2 this yields "Chessline (Rook,Knight, vs (Same))".
	 */
	@Override public String name() {
		var sb = new StringBuilder();
		sb.append("Chessline");
		var pieces = JSONUtilities.findString(config(), "pieces", "");
		sb.append(" (");
		sb.append(pieces).append(",");
		pieces = JSONUtilities.findString(config(), "pieces2", "(Same)");
		sb.append(" vs ").append(pieces).append(")");
		return sb.toString();
	}

	@Override public final List<ActionInstance> generateActions() {
		// A list already built for this position is returned as it is.
		if (!actions.isEmpty())
			return actions;
		// While the mover has any reserve piece, only drops are offered: every remaining piece
		// type on every empty cell. Movement begins once the reserve is empty.
		if (off[mover] != 0) {
			for (var piece : ALL_PIECES)
				for (int i = 0; i < board.length; ++i)
					if (board[i] == 0 && (off[mover] & (1 << piece)) != 0)
						actions.add(new AddPiece(i, piece));
		} else
			for (int i = 0; i < board.length; ++i)
				if (owner(i) == mover)
					switch (piece(i)) {
					case KING:
						for (var j : topology.neighbours()[i])
							if (board[j] == 0)
								actions.add(new Translate(i, j));
						break;
					case QUEEN:
						// The queen slides along each radial and stops at the first occupied cell.
						for (var r : topology.radials()[i])
							for (var j : r) {
								if (board[j] != 0)
									break;
								actions.add(new Translate(i, j));
							}
						break;
					case ROOK:
						// The rook uses the odd directions and adds every empty cell on each ray
						// without stopping at an occupied one, so it can pass over pieces.
						for (var dir = 1; dir < 8; dir += 2)
							for (var j : topology.radials()[i][dir])
								if (board[j] == 0)
									actions.add(new Translate(i, j));
						break;
					case KNIGHT:
						for (var j : KNIGHT_MOVES[i])
							if (board[j] == 0)
								actions.add(new Translate(i, j));
						break;
					case BISHOP:
						// The bishop steps just one cell along each even direction.
						for (var dir = 0; dir < 8; dir += 2)
							if (topology.radials()[i][dir].length != 0) {
								var cell2 = topology.radials()[i][dir][0];
								if (board[cell2] == 0)
									actions.add(new Translate(i, cell2));
							}
						break;
					case PAWN:
						// The pawn steps one cell in any odd direction; a negative adjacency means
						// there is no cell there.
						for (var dir = 0; dir < 8; ++dir) {
							if ((dir & 1) == 0)
								continue;
							var cell2 = topology.adjacencies()[i][dir];
							if (cell2 >= 0 && board[cell2] == 0)
								actions.add(new Translate(i, cell2));
						}
						break;
					case EXPERIMENT:
						// The experimental piece moves from the centre to any empty neighbour, or
						// from any other cell only into an empty centre.
						if (i == CENTRE) {
							for (var j : topology.neighbours()[CENTRE])
								if (board[j] == 0)
									actions.add(new Translate(i, j));
						} else if (board[CENTRE] == 0)
							actions.add(new Translate(i, CENTRE));
						break;
					}
		// A player with no legal move gets a single ForcedPass, which applyAction scores as a
		// loss.
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}

	private int piece(int i) {
		return board[i] & 7;
	}

	private int owner(int i) {
		return board[i] >>> 3;
	}

	@Override public final void applyAction(ActionInstance action) {
		if (action.idx() == 9) {
			// swap
			var from = action.fromCell(this);
			var to = action.toCell(this);
			var pfrom = board[from];
			var pto = board[to];
			// Each update XORs out the old code at a cell and XORs in the new one, so the hash
			// stays the XOR of hashes[code][cell] over all cells.
			hash ^= hashes[pfrom][from] ^ hashes[pto][from];
			board[from] = pto;
			board[to] = pfrom;
			hash ^= hashes[pto][to] ^ hashes[pfrom][to];
		} else if (action.idx() == Translate.IDX) {
			// translate
			var from = action.fromCell(this);
			var to = action.toCell(this);
			var piece = board[from];
			hash ^= hashes[piece][from];
			board[from] = 0;
			board[to] = piece;
			hash ^= hashes[piece][to];
		} else if (action.idx() == AddPiece.IDX) {
			// add piece
			var to = action.toCell(this);
			// Owner goes in the high bits: player 2 dropping a knight stores (2 << 3) | 5 = 21,
			// and the knight's bit is then cleared from the reserve.
			var piece = (mover << 3) | ((AddPiece) action).piece;
			board[to] = piece;
			hash ^= hashes[piece][to];
			off[mover] &= ~(1 << ((AddPiece) action).piece);
		} else if (action.idx() == ForcedPass.IDX) {
			// resign
			winner = mover ^ 3;
			// The player who cannot move loses; mover ^ 3 turns 1 into 2 and 2 into 1. The early
			// return leaves the mover and the turn hash unchanged.
			hash ^= chashes[winner];
			return;
		}
		// The win test runs before the mover flips, so a line credits the player who just moved;
		// the hash then swaps the player key and mixes in this ply's key.
		checkWinner();
		hash ^= phashes[mover];
		mover ^= 3;
		hash ^= phashes[mover];
		hash ^= turnHash[histCount];
	}

	private void checkWinner() {
		if (histCount < 4)
			return;
		// Each line ANDs its three cell codes, the results are ORed together, and masking with 24
		// keeps only owner bits. Player 1's pieces carry 8 and player 2's carry 16, so a bit
		// survives only if one owner holds all three cells: codes 11, 12 and 13 AND to 8. An empty
		// cell, code 0, clears any line through it.
		int test = board[0] & board[1] & board[2] | board[3] & board[4] & board[5] | board[6] & board[7] & board[8] | board[0] & board[3] & board[6] | board[1] & board[4] & board[7] | board[2] & board[5] & board[8] | board[0] & board[4] & board[8] | board[2] & board[4] & board[6];
		test &= 24; // owner bits
		if (test != 0)
			winner = mover;
	}

	@Override public final List<Skin> skins() {
		var skins = super.skins();
		skins.add(new ChessImageSkin());
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override public final List<DrawableItem> drawables(Object textureManager) {
		var dvals = super.drawables(textureManager);
		// Piece codes map to ChessImageSkin indices: king 0, queen 1, rook 2, bishop 3, knight 4,
		// pawn 5. The experimental piece is drawn as a Go stone.
		for (int i = 0; i < board.length; ++i)
			switch (piece(i)) {
			case PAWN:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 5)));
				break;
			case ROOK:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 2)));
				break;
			case KNIGHT:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 4)));
				break;
			case BISHOP:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 3)));
				break;
			case QUEEN:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 1)));
				break;
			case KING:
				dvals.add(new DrawableItem(i, ChessImageSkin.key(owner(i), 0)));
				break;
			case EXPERIMENT:
				dvals.add(new DrawableItem(i, GoStoneSkin.key(owner(i))));
				break;
			}
		// Unplaced pieces are drawn in their reserve slots beyond the board cells.
		for (int i = 1; i <= numPlayers; ++i) {
			if ((off[i] & (1 << KING)) != 0)
				dvals.add(new DrawableItem(offcell(i, KING), ChessImageSkin.key(i, 0)));
			if ((off[i] & (1 << ROOK)) != 0)
				dvals.add(new DrawableItem(offcell(i, ROOK), ChessImageSkin.key(i, 2)));
			if ((off[i] & (1 << QUEEN)) != 0)
				dvals.add(new DrawableItem(offcell(i, QUEEN), ChessImageSkin.key(i, 1)));
			if ((off[i] & (1 << BISHOP)) != 0)
				dvals.add(new DrawableItem(offcell(i, BISHOP), ChessImageSkin.key(i, 3)));
			if ((off[i] & (1 << KNIGHT)) != 0)
				dvals.add(new DrawableItem(offcell(i, KNIGHT), ChessImageSkin.key(i, 4)));
			if ((off[i] & (1 << PAWN)) != 0)
				dvals.add(new DrawableItem(offcell(i, PAWN), ChessImageSkin.key(i, 5)));
			if ((off[i] & (1 << EXPERIMENT)) != 0)
				dvals.add(new DrawableItem(offcell(i, EXPERIMENT), GoStoneSkin.key(i)));
		}
		return dvals;
	}

	private int offcell(int i, int pieceid) {
		// Reserve cells follow the board: with 9 cells, player 1's slot 2 is cell 11 and player
		// 2's slot 0 is cell 18.
		return topology.cellCount() + (i == 1 ? 0 : 9) + offidx[i][pieceid];
	}

	@Override public int[] getOwnedPieceCounts() {
		// Counts placed pieces as three minus those still in reserve; a player with two reserve
		// bits left has placed 1.
		return new int[] {0, 3 - Integer.bitCount(off[1]), 3 - Integer.bitCount(off[2])};
	}

	@Override public final void initHashes(int maxPieces, int boardCells, int maxPlayers) {
		var rng = HashGenerator.classRng(getClass());
		// 64 rows cover every packed cell code, the largest being (2 << 3) | 7 = 23.
		hashes = HashGenerator.hashArray2D(rng, 64, boardCells);
		phashes = HashGenerator.hashArray1D(rng, maxPlayers);
		chashes = HashGenerator.hashArray1D(rng, maxPlayers + 2);
		// Sized past maxMoves because applyAction indexes these keys by histCount.
		turnHash = HashGenerator.hashArray1D(rng, maxMoves + 10);
	}

	@Override public void nullMove() {
		defaultNullMove();
	}

	/**
	 * Knight destinations for each cell of the 3x3 board, indexed row by row; the centre has none.
	 */
	private static final int[][] KNIGHT_MOVES = {{5, 7}, {6, 8}, {3, 7}, {2, 8}, {}, {0, 6}, {1, 5}, {0, 2}, {1, 3}};
	private static final int CENTRE = 4;
}
