/*
 * Implements a two-player game of grid pieces that can be dropped from per-player pools, slid
 * across empty cells, rotated or removed. The board stores piece codes with the sign giving the
 * owner. generateActions builds the moves for `mover`. It uses doesItFit and validate to check
 * that the facing edges of neighbouring pieces match. applyAction mutates the board, pools and the
 * incremental `hash` through setCell, incOff, decOff and decPromotions. A slide that ends in an
 * inactive orientation sets lastPieceCell, and the same player then takes a bonus move before the
 * turn passes. calcHeuristics scores pools and active pieces. drawables renders both board and
 * pools, placing the pools on virtual cells beyond the topology.
 */
package game.TixFamily;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.GraphicResolutionGameController;
import game.HeuristicGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TixGame extends HeuristicGame {

	/**
	 * Board representation:<br>
	 * +ve = player 1<br>
	 * -ve = player 2<br>
	 */
	int board[];

	/**
	 * Indexed [player][type]; row 0 is unused because players run from 1. Type 0 is tix, 1 is
	 * tixel and 2 is regatta, matching TixAdd.type. Counts index ohashes, so each must stay within
	 * 0..MAX_OFF-1.
	 */
	private int off[][]; // Per player pool counts: tix, tixel, regatta.
	/**
	 * Cell of the piece whose slide ended inactive, or -1. While it is set, the same player moves
	 * again, that cell is excluded from rotate/remove, and hashes[0][cell] is folded into the
	 * hash.
	 */
	private int lastPieceCell;

	// The three variations.
	private boolean solidBorder = false;
	private boolean canPromote = false;
	/**
	 * Remaining promotions per player (index 0 unused). While a player has any left, each removal
	 * credits a regatta to that player's pool instead of the removed piece's own type.
	 */
	private int promotions[];

	// Heuristic weights etc.
	private int reserve1wt;
	/**
	 * reserve1wt is added when a pool total is exactly one, and reserve2wt when it is more than
	 * one.
	 */
	private int reserve2wt;

	public TixGame() {
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		off = new int[numPlayers + 1][3];
		board = new int[topology.cellCount()];

		// Only "solid" (any case) enables solidBorder; otherwise off-board neighbours accept any
		// edge.
		String temp = JSONUtilities.findString(json, "outside", "none");
		if (temp.equalsIgnoreCase("solid")) {
			solidBorder = true;
		}
		// Each "start" entry sets one pool type; "what" defaults to TIXEL and "count" to 8, and
		// unknown labels change nothing.
		List<Map<String, Object>> counts = (List<Map<String, Object>>) JSONUtilities.searchValueForKey(json, "start");
		for (Map<String, Object> defn : counts) {
			int who = JSONUtilities.findInt(defn, "who", -1);
			int n = JSONUtilities.findInt(defn, "count", 8);
			String label = JSONUtilities.findString(defn, "what", "TIXEL");
			// A "who" of zero or less (default -1) applies the entry to every player
			// 1..numPlayers. For example, {"what":"TIX","count":3} sets off[1][0] and off[2][0] to
			// 3.
			for (int p = (who <= 0 ? 1 : who); p <= (who <= 0 ? numPlayers : who); ++p) {
				switch (label) {
				case "TIX":
					off[p][0] = n;
					break;
				case "TIXEL":
					off[p][1] = n;
					break;
				case "REGATTA":
					off[p][2] = n;
					break;
				}
			}
		}
		// With promotions enabled, both players start with 2. Otherwise the array is all zeros, so
		// removal returns the piece's own type.
		canPromote = JSONUtilities.findBoolean(json, "promotions", false);
		if (canPromote) {
			int[] promos = new int[3];
			promos[1] = 2;
			promos[2] = 2;
			promotions = promos;
		}
		else {
			promotions = new int[3];
		}

		coverWt = JSONUtilities.findInt(json, "coverWt", 1);
		onTixWt = JSONUtilities.findInt(json, "onTixWt", 1);
		onTixelWt = JSONUtilities.findInt(json, "onTixelWt", 1);
		onRegattaWt = JSONUtilities.findInt(json, "onRegattaWt", 1);
		offTixWt = JSONUtilities.findInt(json, "offTixWt", 1);
		offTixelWt = JSONUtilities.findInt(json, "offTixelWt", 1);
		offRegattaWt = JSONUtilities.findInt(json, "offRegattaWt", 1);
		reserve1wt = JSONUtilities.findInt(json, "reserve1wt", 1);
		reserve2wt = JSONUtilities.findInt(json, "reserve2wt", 1);

		lastPieceCell = -1;
	}

	/**
	 * Used by deepCopy. The board, pools and promotions get new arrays so moves on the copy leave
	 * the original untouched. Pool row 0 stays zero.
	 */
	public TixGame(TixGame that) {
		super(that);

		board = Arrays.copyOf(that.board, that.board.length);
		off = new int[that.off.length][3];
		for (int i = 1; i <= numPlayers; ++i) {
			off[i][0] = that.off[i][0];
			off[i][1] = that.off[i][1];
			off[i][2] = that.off[i][2];
		}
		promotions = that.promotions.clone();
		lastPieceCell = that.lastPieceCell;
		solidBorder = that.solidBorder;
		coverWt = that.coverWt;
		onTixWt = that.onTixWt;
		onTixelWt = that.onTixelWt;
		onRegattaWt = that.onRegattaWt;
		offTixWt = that.offTixWt;
		offTixelWt = that.offTixelWt;
		offRegattaWt = that.offRegattaWt;
		reserve1wt = that.reserve1wt;
		reserve2wt = that.reserve2wt;
		ohashes = that.ohashes; // Can share these.
		prhashes = that.prhashes;
	}

	/**
	 * Non-terminal states print pools for players 1 and 2 as tix,tixel,regatta. For example
	 * "Pools:2,8,0:2,7,0. " is followed by the first letter of the owner name and whether a bonus
	 * move is pending.
	 */
	@Override
	public String stateDescription() {
		if (isTerminal())
			return super.stateDescription();

		StringBuilder sb = new StringBuilder();
		sb.append("Pools:");
		for (int p = 1; p <= 2; ++p) {
			if (p == 2)
				sb.append(':');
			for (int i = 0; i < 3; ++i) {
				if (i > 0)
					sb.append(',');
				sb.append(off[p][i]);
			}
		}

		sb.append(". ");
		sb.append(getOwnerName().substring(0, 1));

		if (lastPieceCell >= 0) {
			sb.append(" bonus move.");
		} else {
			sb.append(" to move/drop.");
		}
		return sb.toString();
	}

	/**
	 * Returns the cached list when it already holds actions, so results reflect the state at the
	 * time they were first generated.
	 */
	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0)
			return actions;

		/* Drops are allowed in the opening moves, during a bonus move, or once an active slide exists. */
		boolean hasActiveMove = histCount < numPlayers || lastPieceCell >= 0;

		// This first pass must finish before the drop loop, because slides found here can set
		// hasActiveMove.
		for (int i = 0; i < board.length; ++i) {
			int ev = board[i];
			// Only the mover's pieces: positive cells for player 1, negative for player 2.
			if ((ev > 0 && mover == 1) || (ev < 0 && mover == 2)) {
				int v = Math.abs(ev);
				if (TixPiece.isActive(v)) {
					hasActiveMove |= generateSlides(i, v);
				}

				/*
				 * If a piece has just been played don't let it be used as a bonus move
				 * rotate/remove.
				 */
				if (lastPieceCell >= 0 && i != lastPieceCell) {
					/* A rotate move is also valid after a new piece is played. */
					generateRotates(i, v);

					// Offered only during a bonus move, and never for the piece just slid.
					// applyAction credits the piece back to a pool.
					actions.add(new TixRemove(i));
				}
			}
		}

		// Drops onto empty cells appear only when hasActiveMove was established above.
		for (int i = 0; i < board.length; ++i) {
			if (hasActiveMove && board[i] == 0) {
				generateDrop(i);
			}
		}

		// Passing is only possible during a bonus move, letting the player decline it; applyAction
		// then ends the turn.
		if (lastPieceCell >= 0) {
			actions.add(new TixPass());
		}

		return actions;
	}

	/**
	 * Turns left from the current orientation until it returns to the start or hits one that does
	 * not fit against all four neighbours. Only if that left walk was blocked does it turn right,
	 * stopping at a misfit, at the start or where the left walk stopped. Inactive orientations can
	 * be passed through but are never offered.
	 */
	private void generateRotates(int pos, int... pieces) {
		for (int piece : pieces) {
			int newLPiece = TixPiece.rotateLeft(piece);
			while (newLPiece != piece && doesItFit(pos, newLPiece, -1)) {
				/* Only active orientations are offered as rotations. */
				if (TixPiece.isActive(newLPiece)) {
					actions.add(new TixRotate(pos, newLPiece));
				}
				newLPiece = TixPiece.rotateLeft(newLPiece);
			}

			if (newLPiece != piece) {
				int rp = TixPiece.rotateRight(piece);
				while (rp != piece && rp != newLPiece && doesItFit(pos, rp, -1)) {
					if (TixPiece.isActive(rp)) {
						actions.add(new TixRotate(pos, rp));
					}
					rp = TixPiece.rotateRight(rp);
				}
			}
		}
	}

	/**
	 * Returns true if any slide was added. A piece moves along each direction through empty cells
	 * only, stopping at the board edge (adjacency < 0) or at the first occupied cell, and each
	 * empty cell on the way is a possible destination.
	 */
	private boolean generateSlides(int pos, int piece) {
		boolean hasSlides = false;
		int[][] adj = topology.adjacencies();
		int numDirns = topology.numDirections();

		if (TixPiece.pieceType(piece) != 2) {
			/*
			 * Not a regatta piece. Slide in all directions and take the valid
			 * orientations at each empty destination.
			 */
			for (int i = 0; i < numDirns; ++i) {
				int tpos = adj[pos][i];
				while (tpos >= 0 && board[tpos] == 0) {
					int count = getValidRotations(tpos, piece, i);
					for (int j = 0; j < count; ++j) {
						hasSlides = true;
						actions.add(new TixTranslate(pos, tpos, i, validRotations[j]));
					}
					tpos = adj[tpos][i];
				}
			}
		} else {
			/*
			 * Regatta piece. Start from the orientations reachable in place, then at each
			 * destination prefer active orientations, falling back to inactive ones.
			 */
			Set<Integer> rotations = rotationsInPlace(pos, piece, -1, false); // Orientations at pos.
			// `rotations` holds the current orientation (if it fits) plus the inactive
			// orientations reachable in place. Each one seeds the orientation search at every
			// destination.
			for (int i = 0; i < numDirns; ++i) {
				int tpos = adj[pos][i];
				while (tpos >= 0 && board[tpos] == 0) {
					Set<Integer> activeRotations = new HashSet<>();
					for (Integer ri : rotations) {
						Set<Integer> active = rotationsInPlace(tpos, ri, i, true);
						activeRotations.addAll(active);
						if (active.size() == 0) {
							/* No active orientation, so use the inactive ones. */
							activeRotations.addAll(rotationsInPlace(tpos, ri, i, false));
						}
					}

					for (Integer r : activeRotations) {
						hasSlides = true;
						actions.add(new TixTranslate(pos, tpos, i, r));
					}
					tpos = adj[tpos][i];
				}
			}
		}

		return hasSlides;
	}

	/**
	 * Uses the same blocked left-then-right walk as generateRotates but collects matching
	 * orientations into a set, keeping only those whose activity equals `isActive`. The starting
	 * orientation is included only when `isActive` is false and it fits. A `dir` of -1 checks four
	 * neighbours; a slide direction uses doesItFit's three-sided check.
	 */
	Set<Integer> rotationsInPlace(int pos, int piece, int dir, boolean isActive) {
		Set<Integer> rotations = new HashSet<>();

		if (doesItFit(pos, piece, dir)) {
			if (!isActive) {
				rotations.add(piece); // The unrotated piece counts as inactive.
			}
		}

		int rl = TixPiece.rotateLeft(piece);
		while (rl != piece && doesItFit(pos, rl, dir)) {
			if (isActive == TixPiece.isActive(rl)) {
				rotations.add(rl);
			}
			rl = TixPiece.rotateLeft(rl);
		}

		if (rl != piece) {
			int rr = TixPiece.rotateRight(piece);
			while (rr != piece && rr != rl && doesItFit(pos, rr, dir)) {
				if (isActive == TixPiece.isActive(rr)) {
					rotations.add(rr);
				}
				rr = TixPiece.rotateRight(rr);
			}
		}

		return rotations;
	}

	/**
	 * Scratch output of getValidRotations, shared by its callers and overwritten on each call.
	 * Entries 0..count-1 are valid, and it holds at most eight.
	 */
	private final int[] validRotations = new int[8];

	/**
	 * Unlike rotationsInPlace, it walks the whole rotateLeft cycle without stopping at misfits. If
	 * two active orientations fit it returns 2, and inactive orientations are never tried.
	 */
	private int getValidRotations(int pos, int piece, int dir) {
		int count = 0;
		int rp = piece;
		do {
			if (TixPiece.isActive(rp) && doesItFit(pos, rp, dir)) {
				validRotations[count++] = rp;
			}
			rp = TixPiece.rotateLeft(rp);
		} while (rp != piece);

		if (count > 0)
			return count;

		// If no ACTIVE rotations it must be on one of its INACTIVE rotations.
		rp = piece;
		do {
			if (!TixPiece.isActive(rp) && doesItFit(pos, rp, dir)) {
				validRotations[count++] = rp;
			}
			rp = TixPiece.rotateLeft(rp);
		} while (rp != piece);
		return count;
	}

	/**
	 * With `dir` -1 the piece is checked against all four neighbours as they stand. For a slide it
	 * checks the cell ahead plus the left and right neighbours, as they would be turned by
	 * applyAction. The cell behind lies on the slide path, which generateSlides only lets pass
	 * over empty cells or the origin.
	 */
	private boolean doesItFit(int pos, int piece, int dir) {
		int[][] adj = topology.adjacencies();
		if (dir == -1) {
			if (!validate(piece, adj[pos][N], N))
				return false;
			if (!validate(piece, adj[pos][E], E))
				return false;
			if (!validate(piece, adj[pos][S], S))
				return false;
			if (!validate(piece, adj[pos][W], W))
				return false;
			return true;
		}
		if (!validate(piece, adj[pos][dir], dir))
			return false;
		if (!validate(piece, adj[pos][L[dir]], L[dir], -1))
			return false;
		if (!validate(piece, adj[pos][R[dir]], R[dir], 1))
			return false;
		return true;
	}

	/**
	 * The sign is stripped, so edges are matched regardless of which player owns the neighbour.
	 * Side `dir` of the piece is compared with the neighbour's opposite side OPP[dir].
	 */
	private boolean validate(int piece, int pos, int dir) {
		if (pos < 0) {
			if (!solidBorder)
				return true;
			return TixPiece.isEdgeFit(piece, dir);
		}

		int ev = Math.abs(board[pos]);
		if (ev == 0)
			return true;
		return TixPiece.isFit(piece, dir, ev, OPP[dir]);
	}

	/**
	 * Same as the three-argument form, but an active neighbour is first turned left (rotate -1) or
	 * right. This mirrors the corner turning applyAction performs along a slide.
	 */
	private boolean validate(int piece, int pos, int dir, int rotate) {
		if (pos < 0) {
			if (!solidBorder)
				return true;
			return TixPiece.isEdgeFit(piece, dir);
		}

		int ev = Math.abs(board[pos]);
		if (ev == 0)
			return true;
		if (TixPiece.isActive(ev)) {
			ev = (rotate == -1 ? TixPiece.rotateLeft(ev) : TixPiece.rotateRight(ev));
		}
		return TixPiece.isFit(piece, dir, ev, OPP[dir]);
	}

	/**
	 * pieceCount maps each code to its pool index, so both regatta codes draw on off[mover][2].
	 * One regatta in the pool therefore offers orientations of both REGATTA_PIECE_L and
	 * REGATTA_PIECE_R.
	 */
	private void generateDrop(int pos) {
		int[] pieceTypes = { TixPiece.TIX_PIECE, TixPiece.TIXEL_PIECE, TixPiece.REGATTA_PIECE_L,
				TixPiece.REGATTA_PIECE_R };
		int pieceCount[] = { 0, 1, 2, 2 };
		int cpt = 0;

		for (cpt = 0; cpt < pieceTypes.length; ++cpt) {
			if (off[mover][pieceCount[cpt]] > 0) {
				int count = getValidRotations(pos, pieceTypes[cpt], -1);
				for (int i = 0; i < count; ++i) {
					actions.add(new TixAdd(pieceCount[cpt], pos, validRotations[i]));
				}
			}
		}
	}

	// Replacing base class method.
	@Override
	public void initHashes() {
		// Hash rows are indexed by TixPiece.hashIdx over player and piece code; MAX_HASH is the
		// per-player piece range that index assumes.
		initHashes(numPlayers * TixPiece.MAX_HASH, topology.cellCount(), numPlayers + 1);
	}

	// Replacing base class method.
	@Override
	public void initHashes(int pieceTypeCount, int cellCount, int playerCount) {
		// Row 0 of `hashes` also serves as the bonus-move marker in applyAction. ohashes is keyed
		// [player][type][count] up to MAX_OFF, and prhashes is keyed [player][promotions left].
		final Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, pieceTypeCount, cellCount);
		phashes = HashGenerator.hashArray1D(r, playerCount);
		chashes = HashGenerator.hashArray1D(r, playerCount + 2);
		ohashes = HashGenerator.hashArray3D(r, playerCount, 3, MAX_OFF);
		prhashes = HashGenerator.hashArray2D(r, playerCount, 3);
	}

	@Override
	public long hash() {
		// The hash is maintained incrementally. Every change to the board, pools, promotions,
		// mover or lastPieceCell must XOR through the matching table, or equal states hash
		// differently.
		return hash;
	}

	/**
	 * Gives the piece the mover's sign from SIGN: code 5 played by player 2 is stored as -5.
	 */
	int cellValueForPiece(int val) {
		int piece = Math.abs(val);
		return piece * SIGN[mover];
	}

	/**
	 * Any non-positive value, including an empty cell, reports player 2, so callers must check for
	 * a non-zero cell first.
	 */
	private int owner(int pos) {
		return (board[pos] > 0 ? 1 : 2);
	}

	/**
	 * The old piece is XORed out while its sign is still stored, because owner(pos) reads
	 * board[pos]. The new piece is then XORed in after assignment.
	 */
	private final void setCell(int pos, int piece) {
		if (board[pos] != 0) { // Remove existing if need be.
			hash ^= hashes[TixPiece.hashIdx(owner(pos), Math.abs(board[pos]))][pos];
		}
		board[pos] = piece;
		if (board[pos] != 0) { // Add new if need be.
			hash ^= hashes[TixPiece.hashIdx(owner(pos), Math.abs(board[pos]))][pos];
		}
	}

	/**
	 * The count keys both before and after the change, so a count of 100 cannot be incremented
	 * without exceeding ohashes.
	 */
	private final void incOff(int type) {
		hash ^= ohashes[mover][type][off[mover][type]];
		off[mover][type]++;
		hash ^= ohashes[mover][type][off[mover][type]];
	}

	/**
	 * Assumes the pool is non-empty; generateDrop only offers drops when off[mover][type] > 0.
	 */
	private final void decOff(int type) {
		hash ^= ohashes[mover][type][off[mover][type]];
		off[mover][type]--;
		hash ^= ohashes[mover][type][off[mover][type]];
	}

	private final void decPromotions() {
		hash ^= prhashes[mover][promotions[mover]];
		promotions[mover]--;
		hash ^= prhashes[mover][promotions[mover]];
	}

	/**
	 * Order matters: the old bonus marker is cleared, the action applied, a new marker added, and
	 * the player advanced only when no bonus is pending. A slide ending inactive therefore keeps
	 * the same mover, while a pass, rotate, drop or remove ends the turn.
	 */
	@Override
	public void applyAction(ActionInstance a) {
		if (lastPieceCell >= 0)
			hash ^= hashes[0][lastPieceCell]; // Remove the bonus-move marker from the hash.

		lastPieceCell = -1; // Reset the lastPieceCell.
		if (a.isPass()) {
			// There should be a previous lastPiece
		} else if (a instanceof TixRotate) {
			TixRotate tr = (TixRotate) a;
			setCell(tr.cell, cellValueForPiece(tr.orientation));
		} else if (a instanceof TixTranslate) {
			TixTranslate tt = (TixTranslate) a;
			int d = tt.direction;
			int to = tt.to;
			int from = tt.from;

			// The final orientation was chosen at generation time to fit at `to`.
			int pieceAtOrigin = tt.orientation;

			int[][] adj = topology.adjacencies();

			/*
			 * For each cell passed along the slide, neighbours on either side that show a
			 * corner towards the path are turned.
			 */
			int pos = from;
			// Visits every cell after `from` up to and including `to`. For d = N, the west
			// neighbour's east side faces the path and it is turned left; the east neighbour's
			// west side faces the path and it is turned right.
			do {
				pos = adj[pos][d];

				// Neighbour on the left of the intermediate cell.
				int lcell = adj[pos][L[d]];
				if (lcell >= 0) {
					int lp = board[lcell];
					if (TixPiece.isCorner(lp, R[d])) {
						setCell(lcell, TixPiece.rotateLeft(lp));
					}
				}

				// Neighbour on the right of the intermediate cell.
				int rcell = adj[pos][R[d]];
				if (rcell >= 0) {
					int rp = board[rcell];
					if (TixPiece.isCorner(rp, L[d])) {
						setCell(rcell, TixPiece.rotateRight(rp));
					}
				}
			} while (pos != to);

			// `to` is empty (slides only target empty cells), so clearing `from` first cannot
			// disturb it.
			setCell(from, 0); // Remove current when sliding.
			setCell(to, cellValueForPiece(pieceAtOrigin));

			// An inactive final orientation grants the bonus move at `to`.
			if (!TixPiece.isActive(pieceAtOrigin)) {
				lastPieceCell = to;
			}
		} else if (a instanceof TixAdd) {
			TixAdd ta = (TixAdd) a;
			setCell(ta.cell, cellValueForPiece(ta.orientation));
			decOff(ta.type);
		} else if (a instanceof TixRemove) {
			TixRemove tr = (TixRemove) a;
			int cell = tr.cell();
			// incOff must run before setCell clears the cell, because the non-promotion branch
			// reads the piece type from board[cell].
			if (promotions[mover] > 0) {
				incOff(2);
				decPromotions();
			} else {
				incOff(TixPiece.pieceType(board[cell]));
			}
			setCell(cell, 0);
		}

		if (lastPieceCell >= 0)
			hash ^= hashes[0][lastPieceCell]; // Add the bonus-move marker to the hash.

		if (lastPieceCell < 0) {
			// Finished with move.
			hash ^= phashes[mover];
			advancePlayer();
			hash ^= phashes[mover];
		}
	}

	/**
	 * With no legal actions the mover loses: mover ^ 3 turns 1 into 2 and 2 into 1. Exceeding a
	 * positive maxMoves gives -4 for a draw.
	 */
	@Override
	public boolean isTerminal() {
		if (winner != 0) {
			return true;
		}

		if (generateActions().size() == 0) {
			winner = mover ^ 3; // The other player wins.
			return true;
		}

		if (this.maxMoves > 0 && this.histCount > this.maxMoves) {
			winner = -4; // Draw.
			return true;
		}

		return false;
	}

	@Override
	public TixGame deepCopy() {
		return new TixGame(this);
	}

	/**
	 * Prefixes "-" while a bonus move is pending.
	 */
	protected String pre() {
		String pre = lastPieceCell >= 0 ? "-" : "";
		return pre;
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new TixImageSkin());
		skins.add(new TixelImageSkin());
		skins.add(new RegattaImageSkin());
		return skins;
	}

	@Override
	public Controller getController(int width, int height) {
		return new GraphicResolutionGameController(this, width, height);
	}

	/**
	 * Board pieces use type-specific skin keys. Pool counts and pool orientations go to virtual
	 * cells past cellCount. An orientation is drawn without the "x" suffix only for the mover, and
	 * only when a current TixAdd uses it.
	 */
	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);

		int[] cells = topology.liveCells();

		for (int cell : cells) {
			if (board[cell] != 0) {
				int who = owner(cell);
				int piece = Math.abs(board[cell]);
				String key = null;
				switch (TixPiece.pieceType(piece)) {
				case 0:
					key = TixImageSkin.key(who, piece, false);
					break;
				case 1:
					key = TixelImageSkin.key(who, piece, false);
					break;
				case 2:
					key = RegattaImageSkin.key(who, piece, false);
					break;
				}
				if (key != null) {
					results.add(new DrawableItem(cell, key));
				}
			}
		}

		for (int who = 1; who <= numPlayers; who++) {
			/* Draw offboard values. */
			Set<Integer> active = new HashSet<>();
			generateActions();
			for (ActionInstance ai : generateActions()) {
				if (ai instanceof TixAdd) {
					active.add(((TixAdd) (ai)).orientation);
				}
			}

			// ... Draw offboard tix...
			int count = off[who][0];
			if (count > 0) {
				int cell = cellForOffCount(who, 0);
				this.drawText(results, (Drawer) resolver,
						new StringBuilder("tixCount/").append(who).append("/").append(count).toString(),
						new StringBuilder().append(count).toString(), cell,
						who == 1 ? Color.WHITE : Color.BLACK);
				// Tix pools show two orientations: the base piece and one left turn.
				int[] pair = { TixPiece.TIX_PIECE, TixPiece.rotateLeft(TixPiece.TIX_PIECE) };
				for (int piece : pair) {
					String mod = (who == mover && active.contains(piece)) ? "" : "x";
					cell = this.cellForOffpiece(who, piece);
					results.add(new DrawableItem(cell,
							new StringBuilder(String.valueOf(TixImageSkin.key(who, piece, true))).append(mod).toString()));
				}
			}

			// ... Draw offboard tixels...
			count = off[who][1];
			if (count > 0) {
				int cell = cellForOffCount(who, 1);
				this.drawText(results, (Drawer) resolver,
						new StringBuilder("tixelCount/").append(who).append("/").append(count).toString(),
						new StringBuilder().append(count).toString(), cell, who == 1 ? Color.WHITE : Color.BLACK);
				int piece = TixPiece.TIXEL_PIECE;
				for (int i = 0; i < 8; ++i) {
					String mod = (who == mover && active.contains(piece)) ? "" : "x";
					cell = this.cellForOffpiece(who, piece);
					results.add(new DrawableItem(cell,
							new StringBuilder(String.valueOf(TixImageSkin.key(who, piece, true))).append(mod).toString()));
					piece = TixPiece.rotateLeft(piece);
				}
			}

			// ... Draw offboard regattas...
			count = off[who][2];
			if (count > 0) {
				int cell = cellForOffCount(who, 2);
				this.drawText(results, (Drawer) resolver, new StringBuilder("regattaCount/").append(who).append("/").append(count)
						.toString(), new StringBuilder().append(count).toString(), cell,
						who == 1 ? Color.WHITE : Color.BLACK);
				int piece = TixPiece.REGATTA_PIECE_L;
				for (int i = 0; i < 8; ++i) {
					String mod = (who == mover && active.contains(piece)) ? "" : "x";
					cell = this.cellForOffpiece(who, piece);
					results.add(new DrawableItem(cell,
							new StringBuilder(String.valueOf(TixImageSkin.key(who, piece, true))).append(mod).toString()));
					piece = TixPiece.rotateLeft(piece);
				}
				piece = TixPiece.REGATTA_PIECE_R;
				for (int i = 0; i < 8; ++i) {
					String mod = (who == mover && active.contains(piece)) ? "" : "x";
					cell = this.cellForOffpiece(who, piece);
					results.add(new DrawableItem(cell,
							new StringBuilder(String.valueOf(TixImageSkin.key(who, piece, true))).append(mod).toString()));
					piece = TixPiece.rotateLeft(piece);
				}
			}
		}

		return results;
	}


	/**
	 * Renders the text image only the first time a key is seen. Since the key embeds the count,
	 * each count value gets its own cached image, centred on the cell by the negative half-size
	 * offsets.
	 */
	void drawText(List<DrawableItem> results, Drawer drawer, String key, String img, int cell, Color colour) {
		if (!drawer.containsKey(key)) {
			final BufferedImage bi = FontUtilities.createTextImage(img, 1.0, colour, drawer.cellSize() / 2, drawer.cellSize() / 2);
			drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
		}
		results.add(new DrawableItem(cell, key));
	}

	// ==================================================================
	// Heuristic weights.
	// ==================================================================
	private int coverWt = 1;

	private int onTixWt = 1; // Tix on the board.
	private int onTixelWt = 1; // Tixels on the board.
	private int onRegattaWt = 1; // Regattas on the board.

	private int offTixWt = 1; // Tix in the pool.
	private int offTixelWt = 1; // Tixels in the pool.
	private int offRegattaWt = 1; // Regattas in the pool.

	/**
	 * Read-only after initHashes, which is why copies share them.
	 */
	private long[][][] ohashes; // Player, type, count offboard.
	private long[][] prhashes;

	/**
	 * Maps N to S, E to W and back.
	 */
	private static final int OPP[] = { 2, 3, 0, 1 }; // Opposite directional sides.

	static final int N = 0;
	static final int E = 1;
	static final int S = 2;
	static final int W = 3;

	static final int ANTICLOCKWISE = -1;
	static final int CLOCKWISE = 1;

	// Left and right directions relative to the "from" direction of move.
	static final int[] L = { 3, 0, 1, 2 };
	/**
	 * L[d] is the direction anticlockwise of d and R[d] the one clockwise: for N, L gives W and R
	 * gives E.
	 */
	static final int[] R = { 1, 2, 3, 0 };

	/**
	 * Sizes ohashes' count dimension, so pool counts range 0..100.
	 */
	private static final int MAX_OFF = 101; // Max quantity in the pools.
	private static final int MAX_PROMOTIONS = 3; // Max promotions available.

	/**
	 * Index 0 is unused; player 1 is positive and player 2 negative.
	 */
	private static final int[] SIGN = { 0, 1, -1 };

	// ==================================================================
	// Support for offboard images.
	// ==================================================================
	private static final int TIX_OFFSET = 2;
	/**
	 * Per-player virtual-cell layout: tix at 2-3, tixels at 6-13, left regattas at 16-23 and right
	 * regattas at 24-31.
	 */
	private static final int TIXEL_OFFSET = 6;
	private static final int REGATTA_OFFSET_L = 16;
	private static final int REGATTA_OFFSET_R = REGATTA_OFFSET_L + 8;

	private static final Map<Integer, Integer> PIECE_TO_CELL_OFFSET;

	private static final int[] COUNT_OFFSETS;

	static {
		PIECE_TO_CELL_OFFSET = new HashMap<>();
		PIECE_TO_CELL_OFFSET.put(TixPiece.TIX_PIECE, TIX_OFFSET);
		PIECE_TO_CELL_OFFSET.put(TixPiece.rotateLeft(TixPiece.TIX_PIECE), TIX_OFFSET + 1);
		int piece = TixPiece.TIXEL_PIECE;
		for (int i = 0; i < 8; ++i) {
			PIECE_TO_CELL_OFFSET.put(piece, TIXEL_OFFSET + i);
			piece = TixPiece.rotateLeft(piece);
		}
		piece = TixPiece.REGATTA_PIECE_L;
		for (int i = 0; i < 8; ++i) {
			PIECE_TO_CELL_OFFSET.put(piece, REGATTA_OFFSET_L + i);
			piece = TixPiece.rotateLeft(piece);
		}
		piece = TixPiece.REGATTA_PIECE_R;
		for (int i = 0; i < 8; ++i) {
			PIECE_TO_CELL_OFFSET.put(piece, REGATTA_OFFSET_R + i);
			piece = TixPiece.rotateLeft(piece);
		}

		COUNT_OFFSETS = new int[3];
		COUNT_OFFSETS[1] = TIXEL_OFFSET - 2;
		// Count labels sit at 0 (tix, left at zero), 4 (tixel) and 14 (regatta).
		COUNT_OFFSETS[2] = REGATTA_OFFSET_L - 2;
	}

	public final int cellForOffpiece(int who, int piece) {
		Integer offset = PIECE_TO_CELL_OFFSET.get(Math.abs(piece));
		// Player 2's block starts 32 cells later: TIXEL_PIECE for player 2 lands at cellCount + 32
		// + 6.
		return topology.cellCount() + (who == 1 ? 0 : 32) + offset;
	}

	public final int cellForOffCount(int who, int pieceType) {
		return topology.cellCount() + (who == 1 ? 0 : 32) + COUNT_OFFSETS[pieceType];
	}

	@Override
	public int[] getOwnedPieceCounts() {
		final int[] count = new int[numPlayers + 1];
		for (int cell : topology.liveCells()) {
			if (board[cell] != 0) {
				int who = owner(cell);
				count[who]++;
			}
		}
		return count;
	}

	@Override
	public int[] calcHeuristics() {
		final int ROWS = topology.dimensions()[1];
		final int COLS = topology.dimensions()[0];
		final int[] scores = new int[numPlayers + 1];
		final int[] cover = new int[numPlayers + 1];

		final boolean[][] rowsCovered = new boolean[numPlayers + 1][ROWS];
		final boolean[][] colsCovered = new boolean[numPlayers + 1][COLS];

		for (int who = 1; who <= 2; ++who) {
			/*
			 * Score the pieces still in the pools.
			 */
			scores[who] += off[who][0] * offTixWt;
			scores[who] += off[who][1] * offTixelWt;
			scores[who] += off[who][2] * offRegattaWt;

			int count = off[who][0] + off[who][1]
					+ off[who][2];
			if (count == 1) {
				scores[who] += reserve1wt;
			}
			if (count > 1) {
				scores[who] += reserve2wt;
			}
		}

		int numCells = topology.cellCount();

		// Empty cells pass through owner() but are skipped by the non-zero test before any
		// scoring.
		for (int i = 0; i < numCells; ++i) {
			int who = owner(i);
			int piece = Math.abs(board[i]);
			boolean isActive = TixPiece.isActive(piece);
			if (board[i] != 0 && isActive) {
				final int[] row_col = topology.getCell(i).gridPos;

				final int[] points = TixPiece.toPoints(piece);
				// Each row or column counts once per player, tracked by rowsCovered/colsCovered,
				// and rows or columns off the grid are ignored.
				if (points[1] == 2) // Covers the next row.
					if (row_col[1] + 1 < ROWS) {
						if (!rowsCovered[who][row_col[1] + 1]) {
							rowsCovered[who][row_col[1] + 1] = true;
							++cover[who];
						}
					}
				if (points[5] == 2) // Covers the previous row.
					if (row_col[1] - 1 >= 0) {
						if (!rowsCovered[who][row_col[1] - 1]) {
							rowsCovered[who][row_col[1] - 1] = true;
							++cover[who];
						}
					}
				if (points[3] == 2) // Covers the next column.
					if (row_col[0] + 1 < COLS) {
						if (!colsCovered[who][row_col[0] + 1]) {
							colsCovered[who][row_col[0] + 1] = true;
							++cover[who];
						}
					}
				if (points[7] == 2) // Covers the previous column.
					if (row_col[0] - 1 >= 0) {
						if (!colsCovered[who][row_col[0] - 1]) {
							colsCovered[who][row_col[0] - 1] = true;
							++cover[who];
						}
					}

				switch (TixPiece.pieceType(piece)) {
				case 0:
					scores[who] += onTixWt;
					break;
				case 1:
					scores[who] += onTixelWt;
					break;
				case 2:
					scores[who] += onRegattaWt;
					break;
				}
			}
		}
		// Coverage adds coverWt per distinct covered row or column.
		scores[1] += cover[1] * coverWt;
		scores[2] += cover[2] * coverWt;
		return scores;
	}
}
