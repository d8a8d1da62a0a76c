/*
 * Implements a two-player hex-board stacking game for minimax search, with a "Standard" variant
 * and a King's Trail variant chosen by the "variant" JSON key. init builds per-player wrap-around
 * move tables, edge masks, drop zones and a smeared positional table. generateActions lists drops,
 * block placements and move/split/merge actions for the mover. applyAction mutates the packed
 * board, the per-player piece arrays and an incrementally XOR-maintained hash. A player's turn
 * spans two actions because advancePlayer only switches sides on even histCount. calcHeuristics
 * adds penalties on top of the running cumulativeScores.
 */
package game.ae.benediction;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Board cells hold a piece id in bits 0-9, the owner in bits 10-11 and the start and block flags
 * in bits 12 and 13. Each id indexes pieces[owner]. Slot 0 of every piece array is left null, so
 * id 0 means an empty cell. Ids are never reused, so they must stay below 1024 to fit PIECE_MASK.
 */
public final class BenedictionGame extends BaseGame implements MinimaxGame {

	private static final int MAX_OFF_LIMIT = 24;
	private static final int MAX_HEIGHT = 127;
	private static final String[][] STARTS = { { "b5", "h5" }, { "b7", "i7" } };
	/**
	 * Start and block flags sit above the owner bits, so pickUp can clear the id and owner by
	 * shifting 12 bits away without touching these flags.
	 */
	private static final int START_CELL = 1 << 12;
	private static final int BLOCK_CELL = 1 << 13;
	private static final int PIECE_MASK = (1 << 10) - 1;

	/**
	 * Indexed [player][cell][direction]; holds the cell reached by wrapping across the board edge,
	 * or -1 when no wrap applies.
	 */
	private int[][][] EXTRA_MOVES;
	private boolean isKingsTrail;
	private int maxStack;
	private int maxPieces;
	/**
	 * Destination cell of the previous action, or -1. The whole piece standing there may not move
	 * again, though it may still split, and hashes[0][lastPiece] is folded into the hash while it
	 * is set.
	 */
	private int lastPiece;
	private Piece[][] pieces;
	private int[] board;
	/**
	 * Off-board supply per player, with index 0 unused; -1 means unlimited. Every hash update
	 * indexes offHashes with this value, so it is only touched when non-negative.
	 */
	private int[] off;
	/**
	 * Sum of Piece.score for each player's pieces on the board, kept current by putDown, pickUp
	 * and replacePiece.
	 */
	private int[] cumulativeScores;
	private Context2D context;
	/**
	 * Empty cells where a block may not be dropped: start cells, blocks, cells next to a block and
	 * the wrap targets of a block cell.
	 */
	private IBitBoard2D illegalBlockLocations;
	private IBitBoard2D blockLocations;
	private IBitBoard2D[] ownedCells;
	private IBitBoard2D[] walls;
	/**
	 * Cells one step in from the edge opposite the player's wall; these are the King's Trail start
	 * choices.
	 */
	private IBitBoard2D[] secondLines;
	/**
	 * Cells where the player may drop new pieces: the start cell and its neighbours, extended
	 * along a king's trail in that variant.
	 */
	private IBitBoard2D[] dropZone;
	private long[] startHashes;
	private long[] blockHashes;
	private long[][] offHashes;
	// Heuristic
	int heightWt = 10;
	int blockedDropWt = 1000;
	int kingHeightWt = 10;
	/**
	 * Positional table per player and cell; higher toward the centre, on the player's wall and on
	 * enemy drop zones.
	 */
	int[][] pst;
	int basePieceWt;
	int kingAttackWt;
	int singleKingWt;
	int enemyStartWt;
	int wallWt;

	public BenedictionGame() {
	}

	@Override
	public final BenedictionGame deepCopy() {
		return new BenedictionGame(this);
	}

	/**
	 * Mutable state is copied, while tables that only init writes (wrap moves, hashes, walls,
	 * second lines, pst, context) are shared by reference. Piece arrays are cloned shallowly, so
	 * Piece objects are shared; the code here only replaces pieces and never modifies one. Only
	 * players 1 and 2 are copied.
	 */
	public BenedictionGame(BenedictionGame that) {
		super(that);
		pieces = new Piece[numPlayers + 1][];
		pieces[1] = that.pieces[1].clone();
		pieces[2] = that.pieces[2].clone();
		dropZone = new IBitBoard2D[numPlayers + 1];
		dropZone[1] = that.dropZone[1].deepCopy();
		dropZone[2] = that.dropZone[2].deepCopy();
		board = that.board.clone();
		off = that.off.clone();
		lastPiece = that.lastPiece;
		cumulativeScores = that.cumulativeScores.clone();
		illegalBlockLocations = that.illegalBlockLocations.deepCopy();
		blockLocations = that.blockLocations.deepCopy();
		ownedCells = new IBitBoard2D[numPlayers + 1];
		ownedCells[1] = that.ownedCells[1].deepCopy();
		ownedCells[2] = that.ownedCells[2].deepCopy();
		isKingsTrail = that.isKingsTrail;
		maxStack = that.maxStack;
		maxPieces = that.maxPieces;
		context = that.context;
		EXTRA_MOVES = that.EXTRA_MOVES;
		startHashes = that.startHashes;
		blockHashes = that.blockHashes;
		offHashes = that.offHashes;
		walls = that.walls;
		secondLines = that.secondLines;
		heightWt = that.heightWt;
		kingHeightWt = that.kingHeightWt;
		blockedDropWt = that.blockedDropWt;
		basePieceWt = that.basePieceWt;
		kingAttackWt = that.kingAttackWt;
		singleKingWt = that.singleKingWt;
		enemyStartWt = that.enemyStartWt;
		wallWt = that.wallWt;
		pst = that.pst;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		// Any variant string other than "Standard", compared ignoring case, selects King's Trail.
		isKingsTrail = !"Standard".equalsIgnoreCase(JSONUtilities.findString(json, "variant", "Standard"));
		heightWt = JSONUtilities.findInt(json, "heightWt", 60);
		kingHeightWt = JSONUtilities.findInt(json, "kingHeightWt", 0);
		blockedDropWt = JSONUtilities.findInt(json, "blockedDropWt", 1000);
		basePieceWt = JSONUtilities.findInt(json, "basePieceWt", 90);
		kingAttackWt = JSONUtilities.findInt(json, "kingAttackWt", 0);
		singleKingWt = JSONUtilities.findInt(json, "singleKingWt", 200);
		enemyStartWt = JSONUtilities.findInt(json, "enemyStartWt", 50);
		wallWt = JSONUtilities.findInt(json, "wallWt", 200);
		// "Unlimited" maps to -1; any other value must parse as an integer or init throws
		// NumberFormatException.
		String value = JSONUtilities.findString(json, "pieceCount", "Unlimited");
		switch (value) {
		case "Unlimited":
			maxPieces = -1;
			break;
		default:
			maxPieces = Integer.parseInt(value);
			break;
		}
		value = JSONUtilities.findString(json, "stackHeight", "Unlimited");
		switch (value) {
		case "Unlimited":
			maxStack = -1;
			break;
		default:
			maxStack = Integer.parseInt(value);
			break;
		}
		cumulativeScores = new int[numPlayers + 1];
		pieces = new Piece[numPlayers + 1][1];
		board = new int[topology.cellCount()];
		pst = new int[numPlayers + 1][topology.cellCount()];
		// Starting pieces are taken from this supply: a start with six neighbours places seven
		// pieces, leaving 24 - 7 = 17.
		off = new int[] { 0, maxPieces, maxPieces };
		context = new Context2D(topology.dimensions());
		illegalBlockLocations = context.createBitBoard2D();
		blockLocations = context.createBitBoard2D();
		dropZone = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };
		walls = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };
		ownedCells = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };
		secondLines = new IBitBoard2D[] { null, context.createBitBoard2D(), context.createBitBoard2D() };
		EXTRA_MOVES = new int[numPlayers + 1][topology.cellCount()][0];
		for (int who = 1; who <= numPlayers; ++who) {
			int[] DIRNS;
			// Each player uses three of the six directions, and DIRNS[1] picks the board edge that
			// counts as that player's wall.
			if (who == 1) {
				DIRNS = new int[] { 1, 2, 3 };
			} else {
				DIRNS = new int[] { 4, 5, 0 };
			}
			for (int cell : topology.liveCells()) {
				int[] temp = { -1, -1, -1, -1, -1, -1 };
				EXTRA_MOVES[who][cell] = temp;
				if (topology.radials()[cell][topology.opp(DIRNS[1])].length == 1) {
					secondLines[who].set(cell);
				}
				// Only wall cells get wrap targets: for each of the player's directions leaving
				// the board here, the target is the last cell of the ray in the opposite
				// direction, i.e. the far edge.
				if (topology.adjacencies()[cell][DIRNS[1]] < 0) {
					walls[who].set(cell);
					for (int dirn : DIRNS) {
						if (topology.adjacencies()[cell][dirn] < 0) {
							int[] ray = topology.radials()[cell][topology.opp(dirn)];
							if (ray.length > 0) {
								temp[dirn] = ray[ray.length - 1];
							}
						}
					}
				}
			}
		}
		// Initialise start positions
		if (!isKingsTrail) {
			for (int who = 1; who <= 2; ++who) {
				// A board 9 cells wide in its first dimension uses the first pair of start cells;
				// any other size uses the second.
				int cell = topology.descriptionToCell(STARTS[topology.dimensions()[0] == 9 ? 0 : 1][who - 1]).cellId;
				setStart(cell);
				addPiece(who, cell, 1, 1);
				int[] adj = topology.neighbours()[cell];
				dropZone[who].set(cell);
				for (int ncell : adj) {
					addPiece(who, ncell, 1, 0);
					dropZone[who].set(ncell);
				}
			}
		}
		lastPiece = -1;
		for (int who = 1; who <= 2; ++who) {
			for (int cell : topology.liveCells()) {
				for (int d = 0; d < 3; ++d) {
					// Each of the three axes adds the product of the ray lengths either way. A
					// cell with 2 cells on one side and 3 on the other gets 6 from that axis, so
					// central cells score highest.
					pst[who][cell] += topology.radials()[cell][d].length * topology.radials()[cell][d + 3].length;
				}
				if (walls[who].get(cell))
					pst[who][cell] += wallWt;
				// Drop zones are only filled in the Standard branch above, so King's Trail tables
				// never get this bonus.
				if (dropZone[who ^ 3].get(cell))
					pst[who][cell] += enemyStartWt;
			}
		}
		smear(topology, pst[1]);
		smear(topology, pst[2]);
	}

	/**
	 * Ten in-place passes raise each cell to at least half of each neighbour's value. A 400 cell
	 * lifts its neighbours to 200 and the next ring to 100. In-place updates let a value travel
	 * further than one ring per pass.
	 */
	private static void smear(Topology t, int[] values) {
		for (int pass = 0; pass < 10; ++pass) {
			for (int cell : t.liveCells()) {
				int best = values[cell];
				for (int ncell : t.neighbours()[cell]) {
					best = Math.max(best, values[ncell] / 2);
				}
				values[cell] = best;
			}
		}
	}

	@Override
	public String name() {
		// Non-positive limits print as "-", e.g. "Benediction (3 / -)".
		return (isKingsTrail ? "King's Trail (" : "Benediction (") + (maxStack <= 0 ? "-" : Integer.toString(maxStack))
				+ " / " + (maxPieces <= 0 ? "-" : Integer.toString(maxPieces)) + ")";
	}

	@Override
	public String getInitialStateDescription() {
		return "";
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// Actions are cached until resetActions clears them, so repeated calls in one position
		// build the list once.
		if (!actions.isEmpty())
			return actions;
		// In King's Trail the first two actions are each player choosing a start cell, and nothing
		// else is offered.
		if (isKingsTrail && histCount < 2) {
			dropStart();
			return actions;
		}
		dropPiece();
		dropBlocks();
		for (Piece piece : pieces[mover]) {
			if (piece != null)
				addSplitMoveMerge(piece);
		}
		// With no legal action the player must pass, so the action list is never empty.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		return actions;
	}

	private void dropStart() {
		for (int cell = secondLines[mover].nextSetBit(0); cell >= 0; cell = secondLines[mover].nextSetBit(cell + 1)) {
			actions.add(new DropStart(cell));
		}
	}

	private void addSplitMoveMerge(Piece piece) {
		for (int d = 0; d < 6; ++d) {
			moveInDirection(piece, d);
		}
	}

	/**
	 * Walks up to piece.height cells in direction d, wrapping through step(). Only off-board or a
	 * block stops the walk; pieces of either colour are passed over. Every empty or enemy cell
	 * offers moving the whole stack or splitting off any count from the steps taken up to the
	 * height. For example, a height-3 stack two cells from an empty cell offers splits of 2 and a
	 * move of 3.
	 */
	private void moveInDirection(Piece piece, int d) {
		int steps = 1;
		// blessedByWall turns true once the path has crossed an edge; a piece already on the edge
		// in direction d wraps on its first step.
		boolean blessedByWall = topology.adjacencies()[piece.cell][d] < 0 && !piece.isCursed();
		for (int next = step(piece.cell, d); next != -1 && !isBlock(next)
				&& steps <= piece.height; next = step(next, d)) {
			boolean enemy = isEnemy(next);
			if (noPiece(next) || enemy) {
				for (int split = steps; split <= piece.height; ++split) {
					if (piece.cell != lastPiece || split != piece.height) {
						if (split == piece.height) {
							actions.add(new MovePiece(piece, next, blessedByWall, enemy));
						} else {
							actions.add(new SplitPiece(piece, next, split, blessedByWall, enemy));
						}
					}
				}
			} else if (isFriendly(next)) {
				Piece p = getPiece(next);
				for (int split = steps; split <= piece.height; ++split) {
					// Both pieces may not be kings. Beyond that, the merge needs a blessing, a
					// wall crossing, or a result of height 2 or less with neither piece cursed.
					// Only split grows in this loop, so once the test fails every larger split
					// fails too, hence the break.
					boolean validMerge = (!piece.isKing() || !p.isKing())
							&& (piece.isBlessed() || p.isBlessed() || blessedByWall
									|| split + p.height <= 2 && !piece.isCursed() && !p.isCursed());
					if (!validMerge)
						break;
					actions.add(new MergePiece(piece, next, split, blessedByWall));
				}
			}
			++steps;
			// Set after this cell's actions, so the blessing only applies to targets beyond the
			// edge.
			if (topology.adjacencies()[next][d] < 0 && !piece.isCursed()) {
				blessedByWall = true;
			}
		}
	}

	/**
	 * Falls back to the mover's wrap table, which yields -1 where no wrap exists.
	 */
	private int step(int cell, int d) {
		int next = topology.adjacencies()[cell][d];
		if (next == -1)
			next = EXTRA_MOVES[mover][cell][d];
		return next;
	}

	private void dropBlocks() {
		for (int cell : topology.liveCells()) {
			if (noPiece(cell) && !illegalBlockLocations.get(cell)) {
				actions.add(new DropBlock(cell));
			}
		}
	}

	/**
	 * A null zone or an empty supply (0) means no drop; an unlimited supply (-1) never reaches 0.
	 */
	private void dropPiece() {
		if (dropZone[mover] == null || off[mover] == 0)
			return;
		for (int cell = dropZone[mover].nextSetBit(0); cell >= 0; cell = dropZone[mover].nextSetBit(cell + 1)) {
			if (noPiece(cell)) {
				actions.add(new Drop(cell));
			}
		}
	}

	private boolean noPiece(int cell) {
		// Block cells hold no piece id, so they must be excluded explicitly.
		return (board[cell] & PIECE_MASK) == 0 && !isBlock(cell);
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		// Removes the previous action's marker from the hash before a new destination is recorded.
		if (lastPiece >= 0) {
			hash ^= hashes[0][lastPiece];
			lastPiece = -1;
		}
		int to = ai.toCell(this);
		if (ai instanceof DropBlock) {
			setBlock(to);
		} else if (ai instanceof DropStart) {
			setStart(to);
			addPiece(mover, to, 1, 1);
			dropZone[mover].set(to);
			for (int ncell : topology.neighbours()[to]) {
				addPiece(mover, ncell, 1, 0);
				dropZone[mover].set(ncell);
			}
		} else if (ai instanceof Drop) {
			// A piece dropped on a start cell gets state 1; elsewhere it gets 0.
			addPiece(mover, to, 1, isStart(to) ? 1 : 0);
			lastPiece = to;
			hash ^= hashes[0][lastPiece];
			if (winner == 0) {
				checkLine(to);
			}
		} else if (ai instanceof MovePiece) {
			int from = ai.fromCell(this);
			boolean blessed = ((MovePiece) ai).blessed;
			Piece p = ((MovePiece) ai).piece;
			addToKingsTrail(from, p);
			// Capture an enemy
			if (isEnemy(to)) {
				removePiece(to);
			}
			movePiece(p, from, to, blessed);
			lastPiece = to;
			hash ^= hashes[0][lastPiece];
			// In Standard a king reaching a cell across an edge wins at once; King's Trail checks
			// blessed kings in advancePlayer instead.
			if (p.isKing() && blessed && !isKingsTrail) {
				winner = mover;
			}
			if (winner == 0) {
				checkLine(to);
			}
		} else if (ai instanceof MergePiece) {
			int from = ai.fromCell(this);
			int count = ((MergePiece) ai).count;
			boolean blessed = ((MergePiece) ai).blessed;
			Piece p = ((MergePiece) ai).piece;
			addToKingsTrail(from, p);
			if (isEnemy(to)) {
				removePiece(to);
			}
			// Moving the whole stack reuses movePiece's merge branch; a partial merge shrinks the
			// source and grows the target piece in place.
			if (p.height == count) {
				movePiece(p, from, to, blessed);
			} else {
				splitPieceFrom(p, from, count, true);
				mergePieceTo(p, to, count);
			}
			if (p.isKing() && blessed && !isKingsTrail) {
				winner = mover;
			}
		} else if (ai instanceof SplitPiece) {
			int from = ai.fromCell(this);
			int count = ((SplitPiece) ai).count;
			boolean blessed = ((SplitPiece) ai).blessed;
			Piece p = ((SplitPiece) ai).piece;
			addToKingsTrail(from, p);
			if (isEnemy(to)) {
				removePiece(to);
			}
			// The remainder keeps its id on the source cell, and the split part is appended as a
			// new piece.
			splitPieceFrom(p, from, count, false);
			splitPieceTo(p, to, count, blessed);
			if (p.isKing() && blessed && !isKingsTrail) {
				winner = mover;
			}
			if (winner == 0) {
				checkLine(to);
			}
		}
		advancePlayer();
	}

	@Override
	public void advancePlayer() {
		if (isKingsTrail && histCount < 2) {
			hash ^= phashes[mover];
			super.advancePlayer();
			hash ^= phashes[mover];
		} else {
			hash ^= phashes[0];
			if ((histCount & 1) == 0) {
				hash ^= phashes[mover];
				super.advancePlayer();
				hash ^= phashes[mover];
				// A blessed king of the player now about to move has survived the opponent's turn
				// and wins.
				if (isKingsTrail) {
					for (Piece p : pieces[mover]) {
						if (p != null && p.isKing() && p.isBlessed()) {
							winner = mover;
						}
					}
				}
			}
		}
	}

	/**
	 * In King's Trail, each cell a king leaves becomes a start cell, and it and its neighbours
	 * join the drop zone.
	 */
	private void addToKingsTrail(int from, Piece p) {
		if (!isKingsTrail || !p.isKing())
			return;
		setStart(from);
		dropZone[mover].set(from);
		for (int ncell : topology.neighbours()[from]) {
			dropZone[mover].set(ncell);
		}
	}

	/**
	 * Flood-fills the mover's connected pieces from the landing cell. If the group touches both
	 * players' walls, each uncursed piece in it gains state bit 4 with the hash updated, and a
	 * king in the group wins.
	 */
	private void checkLine(int to) {
		IBitBoard2D start = context.createBitBoard2D();
		start.set(to);
		accrete(start, ownedCells[mover]);
		if (start.intersects(walls[1]) && start.intersects(walls[2])) {
			for (int cell = start.nextSetBit(0); cell >= 0; cell = start.nextSetBit(cell + 1)) {
				int pid = board[cell] & PIECE_MASK;
				Piece p = pieces[mover][pid];
				if (!p.isCursed()) {
					hash ^= p.hash(this);
					pieces[mover][pid] = new Piece(mover, cell, p.height, p.states | 4);
					hash ^= pieces[mover][pid].hash(this);
					if (p.isKing()) {
						winner = mover;
					}
				}
			}
		}
	}

	/**
	 * Grows visited by hex adjacency, masked to free, until the cell count stops changing. A chain
	 * of three owned cells goes 1, 2, 3, 3 and then returns. lastCount starts at 1 because callers
	 * seed one cell.
	 */
	private void accrete(IBitBoard2D visited, IBitBoard2D free) {
		int lastCount = 1;
		while (true) {
			visited.or(visited.allHexAdjacentExclusive(context));
			visited.and(free);
			int cardinality = visited.cardinality();
			if (cardinality == lastCount)
				return;
			lastCount = cardinality;
		}
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new BenedictionSkin());
		return skins;
	}

	@Override
	public final String stateDescription() {
		return super.stateDescription() + "\n" + Arrays.toString(off);
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		Drawer drawer = (Drawer) resolver;
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell : topology.liveCells()) {
			for (int who = 1; who <= numPlayers; ++who) {
				if (isStart(cell) && dropZone[who].get(cell)) {
					drawables.add(new DrawableItem(cell, BenedictionSkin.startKey(who)));
				}
			}
			if (isBlock(cell)) {
				drawables.add(new DrawableItem(cell, BenedictionSkin.blockKey()));
			}
		}
		// Piece images are built once per owner, height and state key and cached in the drawer.
		for (int who = 1; who <= numPlayers; ++who) {
			for (Piece p : pieces[who]) {
				if (p != null) {
					String key = BenedictionSkin.key(who, p.height, p.states);
					if (!drawer.containsKey(key)) {
						drawer.add(key, BenedictionSkin.makeImage(drawer.cellSize(), who, p.height, p.states));
					}
					drawables.add(new DrawableItem(p.cell, key));
				}
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(new int[0]);
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		// The generator is seeded from the class, so every instance gets the same keys and equal
		// positions hash equally.
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, 0xFE1, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		startHashes = HashGenerator.hashArray1D(r, boardDim);
		blockHashes = HashGenerator.hashArray1D(r, boardDim);
		// Supply keys run from 0 to MAX_OFF_LIMIT and are indexed by the current off-board count.
		offHashes = HashGenerator.hashArray2D(r, playerDim + 1, MAX_OFF_LIMIT + 1);
	}

	@Override
	public void nullMove() {
		// advancePlayer swaps the side-to-move key itself, which defaultNullMove would swap back.
		advancePlayer();
		histCount++;
		resetActions();
	}

	private boolean isStart(int cell) {
		return (board[cell] & START_CELL) != 0;
	}

	private void setStart(int cell) {
		// Start cells cannot take a block, and their hash key is folded in once when the flag is
		// set.
		board[cell] |= START_CELL;
		hash ^= startHashes[cell];
		illegalBlockLocations.set(cell);
	}

	private boolean isBlock(int cell) {
		return (board[cell] & BLOCK_CELL) != 0;
	}

	/**
	 * Besides the cell itself, its neighbours and its wrap targets for both players are closed to
	 * further blocks.
	 */
	private void setBlock(int cell) {
		board[cell] |= BLOCK_CELL;
		hash ^= blockHashes[cell];
		illegalBlockLocations.set(cell);
		blockLocations.set(cell);
		int[] neighbours = topology.neighbours()[cell];
		for (int ncell : neighbours) {
			illegalBlockLocations.set(ncell);
		}
		for (int who = 1; who <= 2; ++who) {
			for (int ncell : EXTRA_MOVES[who][cell]) {
				if (ncell >= 0)
					illegalBlockLocations.set(ncell);
			}
		}
	}

	/**
	 * Assumes the id and owner bits at p.cell are clear, which pickUp or a fresh cell ensures,
	 * because they are ORed in.
	 */
	private void putDown(Piece p, int pid) {
		hash ^= p.hash(this);
		board[p.cell] |= pid;
		board[p.cell] |= p.owner << 10;
		ownedCells[p.owner].set(p.cell);
		cumulativeScores[p.owner] += p.score(this);
	}

	private void addPiece(int who, int cell, int height, int flags) {
		int last = pieces[who].length;
		pieces[who] = Arrays.copyOf(pieces[who], last + 1);
		Piece p = new Piece(who, cell, height, flags);
		pieces[who][last] = p;
		putDown(p, last);
		// Every new piece, including those placed at setup, reduces a positive supply by one; an
		// unlimited supply is left at -1.
		if (off[who] > 0) {
			hash ^= offHashes[who][off[who]];
			--off[who];
			hash ^= offHashes[who][off[who]];
		}
	}

	private void pickUp(Piece p, int pid) {
		hash ^= p.hash(this);
		// Clear piece id and owner, keeping the start and block flags
		board[p.cell] >>>= 12;
		board[p.cell] <<= 12;
		ownedCells[p.owner].clear(p.cell);
		cumulativeScores[p.owner] -= p.score(this);
	}

	private void removePiece(int cell) {
		int who = owner(cell);
		int pid = board[cell] & PIECE_MASK;
		Piece p = pieces[who][pid];
		pieces[who][pid] = null;
		pickUp(p, pid);
		// Captured heights return to a limited supply, e.g. losing a height-2 stack with 17 left
		// gives 19; King's Trail returns nothing.
		if (off[p.owner] >= 0 && !isKingsTrail) {
			hash ^= offHashes[who][off[who]];
			off[p.owner] += p.height;
			hash ^= offHashes[who][off[who]];
		}
		// Capturing the opponent's king wins the game.
		if (p.isKing() && p.owner != mover) {
			winner = mover;
		}
	}

	private Piece getPiece(int cell) {
		int who = owner(cell);
		int pid = board[cell] & PIECE_MASK;
		return pieces[who][pid];
	}

	@Override
	public String getPlayerName(int who) {
		return who == 1 ? "Blue" : "Red";
	}

	private void movePiece(Piece piece, int from, int to, boolean blessed) {
		int who = owner(from);
		int pid = board[from] & PIECE_MASK;
		pickUp(piece, pid);
		// An empty target gets a moved piece: a wall-crossing adds bit 4 unless the piece is
		// cursed, and landing on a start cell resets the states to 1. An occupied target (own
		// piece) is absorbed: its slot is nulled, and the moving id carries the summed height,
		// keeping only bit 1.
		if (noPiece(to)) {
			int states = piece.states;
			if (blessed && !piece.isCursed()) {
				states |= 4;
			}
			if (isStart(to)) {
				states = 1;
			}
			pieces[who][pid] = new Piece(who, to, piece.height, states);
			putDown(pieces[who][pid], pid);
		} else {
			Piece merge = getPiece(to);
			int mpid = board[to] & PIECE_MASK;
			pickUp(merge, mpid);
			pieces[who][mpid] = null;
			int states = (piece.states | merge.states) & 1;
			pieces[who][pid] = new Piece(who, to, piece.height + merge.height, states);
			putDown(pieces[who][pid], pid);
		}
	}

	private void mergePieceTo(Piece piece, int to, int count) {
		Piece merge = getPiece(to);
		int pid = board[to] & PIECE_MASK;
		int states = (piece.states | merge.states) & 1;
		replacePiece(piece.owner, pid, new Piece(piece.owner, to, count + merge.height, states));
	}

	/**
	 * The piece stays on the same cell under the same id, so only the hash and score change and
	 * the board word is untouched.
	 */
	private void replacePiece(int who, int pid, Piece newPiece) {
		Piece oldPiece = pieces[who][pid];
		hash ^= oldPiece.hash(this);
		cumulativeScores[who] -= oldPiece.score(this);
		pieces[who][pid] = newPiece;
		cumulativeScores[who] += newPiece.score(this);
		hash ^= newPiece.hash(this);
	}

	private void splitPieceTo(Piece piece, int to, int count, boolean blessed) {
		// A blessed split gains bit 4 and loses bit 2, while an unblessed one does the opposite. A
		// start cell resets the states to 1, and bit 1 always clears bit 2.
		int states = blessed ? (piece.states | 4) & ~2
				: (piece.states | 2) & ~4;
		if (isStart(to)) {
			states = 1;
		}
		if ((states & 1) != 0) {
			states &= ~(2);
		}
		int supply = off[piece.owner];
		addPiece(piece.owner, to, count, states);
		// A split puts no new piece into play, so the off-board supply stays as it was.
		if (off[piece.owner] != supply) {
			hash ^= offHashes[piece.owner][off[piece.owner]];
			off[piece.owner] = supply;
			hash ^= offHashes[piece.owner][supply];
		}
	}

	private void splitPieceFrom(Piece piece, int from, int count, boolean isMerge) {
		int pid = board[from] & PIECE_MASK;
		// A merge remainder keeps only bit 1. A split remainder gets bit 2 and loses bit 4, except
		// that bit 1 clears bit 2.
		int state = isMerge ? piece.states & 1
				: (piece.states | 2) & ~4;
		if ((state & 1) != 0) {
			state &= ~(2);
		}
		replacePiece(piece.owner, pid, new Piece(piece.owner, from, piece.height - count, state));
	}

	private boolean isFriendly(int cell) {
		return owner(cell) == mover;
	}

	private boolean isEnemy(int cell) {
		return owner(cell) == (mover ^ 3);
	}

	private int owner(int cell) {
		// Owner is 0 for empty cells, so isFriendly and isEnemy are false there; mover ^ 3 maps 1
		// to 2 and 2 to 1.
		return (board[cell] >>> 10) & 3;
	}

	@Override
	public int[] calcHeuristics() {
		int[] scores = cumulativeScores.clone();
		/* Huge penalty for blocking drop location */
		for (int who = 1; who <= 2; ++who) {
			IBitBoard2D temp = dropZone[who].deepCopy();
			temp.and(blockLocations);
			int blocked = temp.cardinality();
			scores[who ^ 3] += blocked * blockedDropWt;
			/* Panic if there is more than one king */
			IBitBoard2D kings = context.createBitBoard2D();
			for (Piece p : pieces[who])
				if (p != null && p.isKing()) {
					kings.set(p.cell);
				}
			int kingCount = kings.cardinality();
			if (kingCount > 1) {
				scores[who ^ 3] += (kingCount - 1) * singleKingWt;
			}
			/* Count enemy pieces within three cells of a king */
			kings.or(kings.allHexAdjacentExclusive(context));
			kings.or(kings.allHexAdjacentExclusive(context));
			kings.or(kings.allHexAdjacentExclusive(context));
			kings.and(ownedCells[who ^ 3]);
			int enemyAttackers = kings.cardinality();
			scores[who ^ 3] += enemyAttackers * kingAttackWt;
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
