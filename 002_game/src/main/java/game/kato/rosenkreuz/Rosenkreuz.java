/*
 * Runs a two-player board game in which every piece is black or white and every square takes a
 * colour from the parity of its grid coordinates. The state is a bitboard of occupied cells per
 * player, a bitboard of black pieces, a turn phase and one remembered cell. generateActions lists
 * the legal actions for the current phase. applyAction updates the boards and an incremental hash,
 * then resolves group captures through doMajorCaptures, which ends by calling checkWinner. A piece
 * that reaches its goal row makes the same player remove an enemy piece and then reposition that
 * piece before the turn passes.
 */
package game.kato.rosenkreuz;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Remove;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Rosenkreuz extends BaseGame implements MinimaxGame {

	// *********************************************************************************************************
	// CONSTANTS
	//

	private static final int[][] FORWARDS = {
		null,
		{ 0, 1, 2 },
		{ 4, 5, 6 }
	}, OTHERWARDS = {
		null,
		{ 3, 4, 5, 6, 7 },
		{ 7, 0, 1, 2, 3 }
	};

	/**
	 * The three turn phases: an ordinary move, the removal that follows reaching a goal, and the
	 * reposition after that; each value also indexes tthashes.
	 */
	private static final int
		TT_MOVE = 0,
		TT_REMOVE = 1,
		TT_REPOSITION = 2;

	// *********************************************************************************************************
	// INSTANCE MEMBERS
	//

	private Context2D context;

	/**
	 * owner is indexed by player 1 and 2, with slot 0 unused; blackPieces marks cells holding a
	 * black piece, and set and clear keep it in step with owner.
	 */
	private IBitBoard2D[] owner;
	private IBitBoard2D blackPieces, blackSquares;

	/**
	 * lastCell holds the cell of the piece that reached its goal during the remove and reposition
	 * phases, and -1 otherwise.
	 */
	private int turnType;
	private int lastCell;

	// *********************************************************************************************************
	// BOILERPLATE
	//

	public Rosenkreuz() {
	}

	@Override
	public final Rosenkreuz deepCopy() {
		return new Rosenkreuz(this);
	}

	/**
	 * Copy constructor. Performs a deep copy.
	 * 
	 * @param that the object to copy.
	 */
	public Rosenkreuz(Rosenkreuz that) {
		super(that);

		// context, blackSquares, tthashes and goals are written only in init or initHashes, so
		// copies share them, while the boards that moves change are copied below.
		this.context = that.context;

		// Independent owner and blackPieces boards let addIfCapture play a trial move on a copy
		// without touching this position.
		this.owner = new IBitBoard2D[that.owner.length];
		this.blackPieces = that.blackPieces.deepCopy();
		for (int who=1; who<=numPlayers; ++who) {
			this.owner[who] = that.owner[who].deepCopy();
		}

		this.turnType = that.turnType;
		this.lastCell = that.lastCell;

		this.blackSquares = that.blackSquares;

		this.tthashes = that.tthashes;
		this.goals = that.goals;
	}

	// *********************************************************************************************************
	// GameEngine
	//

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);

		this.context = new Context2D(topology.dimensions());

		this.owner = new IBitBoard2D[numPlayers+1];
		this.blackPieces = this.context.createBitBoard2D();
		this.blackSquares = this.context.createBitBoard2D();

        this.goals = new IBitBoard2D[numPlayers+1];

		for (int who=1; who<owner.length; ++who) {
			this.owner[who] = this.context.createBitBoard2D();
            this.goals[who] = this.context.createBitBoard2D();
		}

        final int ROWS = topology.dimensions()[1];

		final int[] liveCells = topology.liveCells();
		for (int cell :  liveCells) {
			final int[] coords = topology.getCell(cell).gridPos;
			// Square colour is black when column and row have equal parity: (0,0) and (1,1) are
			// black, (1,0) is not.
			if ((coords[0]&1) == (coords[1]&1)) {
				this.blackSquares.set(cell);
			}
			// Each player fills two end rows, and only pieces on black squares start black, so
			// every piece starts on a square of its own colour.
			if ((coords[1]==0 || coords[1]==1 || coords[1]==ROWS-1 || coords[1]==ROWS-2) && (coords[0]&1) == (coords[1]&1)) {
				this.blackPieces.set(cell);
			}
			if (coords[1]==0 || coords[1]==1) {
				this.owner[1].set(cell);
			}
			if (coords[1]==ROWS-1 || coords[1]==ROWS-2) {
				this.owner[2].set(cell);
			}
            // The goal squares are the farmost squares - where the opposition pieces start.
            if (coords[1]==0) this.goals[2].set(cell);
            if (coords[1]==ROWS-1) this.goals[1].set(cell);
		}

        this.lastCell = -1;
        this.turnType = TT_MOVE;
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// Once, only.
		if (!this.actions.isEmpty()) return this.actions;

		switch (turnType) {
			case TT_MOVE:
				// Every piece of the mover is tried; the scan along each radial steps over the
				// mover's own pieces and stops at the first cell that is not its own.
				for (int from = owner[mover].nextSetBit(0); from >= 0; from = owner[mover].nextSetBit(from+1)) {

					// FORWARDS and OTHERWARDS split the eight radial directions between them for
					// each player; forward moves may land on any empty cell.
					for (int dirn : FORWARDS[mover]) {
						for (int to : topology.radials()[from][dirn]) {
							if (owner[mover].get(to)){
								continue;
							}
							// An enemy piece in a forward direction blocks the move unless it can
							// be taken as a minor capture.
							if (owner[mover^3].get(to) && !isMinorCapture(from, to)) {
								break;
							}
							actions.add(new Translate(from, to));
							break;
						}
					}

					// Sideways and backward moves are kept only when they capture something.
					for (int dirn : OTHERWARDS[mover]) {
						for (int to : topology.radials()[from][dirn]) {
							if (owner[mover].get(to)) {
								continue;
							}
							addIfCapture(from, to);
							break;
						}
					}
				}
				break;
			case TT_REMOVE:
				// After reaching a goal, the mover may remove any one opponent piece.
				for (int cell = owner[mover^3].nextSetBit(0); cell >= 0; cell = owner[mover^3].nextSetBit(cell+1)) {
					actions.add(new Remove(cell));
				}
				break;
			case TT_REPOSITION:
				// Candidates are empty cells whose square colour matches the colour of the piece
				// at lastCell; player 1 searches from row 0 upward and player 2 from the top row
				// down, keeping only the first row that has any candidate.
				if (mover == 1) {
					// Open cells = all empty. 
					for (int r=0; r<topology.dimensions()[1]; ++r) {
						repositionToEmptyRow(r);
						if (!actions.isEmpty()) break;
					}
				} else {
					// Open cells = all empty. 
					for (int r=topology.dimensions()[1]-1; r>=0; --r) {
						repositionToEmptyRow(r);
						if (!actions.isEmpty()) break;
					}
				}
				break;
		}

		// Having no legal action produces a pass, and applyAction scores a pass as a loss for the
		// mover.
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}

		return this.actions;
	}                                            

	private final boolean isMinorCapture(int from, int to) {
		// Minor capture: the moving piece's colour matches the target square's colour and the
		// enemy piece there does not; a black piece can take a white piece standing on a black
		// square.
		if (this.blackPieces.get(from)==this.blackSquares.get(to) && isMismatch(to)) {
			return true;
		}
		return false;
	}

	private final void addIfCapture(int from, int to) {
		if (this.owner[mover^3].get(to)) {
			if (isMinorCapture(from, to)) {
				actions.add(new Translate(from, to));
			}
			return;
		}
		final Translate translate = new Translate(from, to);
		// Empty destinations are tested by applying the move to a copy and keeping it only if the
		// opponent's piece count drops through major captures.
		Rosenkreuz copy = deepCopy();
		copy.applyAction(translate);
		if (this.owner[mover^3].cardinality()>copy.owner[mover^3].cardinality()) {
			actions.add(translate);
		}
	}

	private void repositionToEmptyRow(int r) {
		for (int c=0; c<topology.dimensions()[0]; ++c) {
			int cell = topology.calcCellId(c, r);
			if (isEmpty(cell) && blackPieces.get(lastCell)==blackSquares.get(cell)) {
				this.actions.add(new Translate(lastCell, cell));
			}
		}
	}

	private boolean isEmpty(int cell) {
		if (!this.owner[1].get(cell) && !this.owner[2].get(cell)) return true;
		return false;
	}

	private boolean isMismatch(int to) {
		return this.blackPieces.get(to) ^ this.blackSquares.get(to);
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		// Calculate hash diffs...
		// Xor out existing player hashes.
		this.hash ^= phashes[mover];
		this.hash ^= tthashes[turnType];

		if (ai.isPass()) {
			this.winner = mover^3;
			this.hash ^= chashes[this.winner];
		} else {
			final int 
				from = ai.fromCell(this),
				to = ai.toCell(this);
			// The colour must be read before clear, because clear also erases the black bit at the
			// from cell.
			final boolean isBlack = this.blackPieces.get(from);

			switch (turnType) {
				case TT_MOVE:
					this.clear(mover, from);

					if (this.owner[mover^3].get(to)) {
						this.clear(3^mover, to); // minor capture
					}
					this.set(to, mover, isBlack);

					// Handle possible captures...
					doMajorCaptures();

					// The piece may itself have been captured by doMajorCaptures, so ownership of
					// the destination is checked before the goal triggers a removal.
					if (this.owner[mover].get(to) && this.goals[mover].get(to)) {
						turnType = TT_REMOVE;
                        lastCell = to;
                        // lastCell is folded into the hash while it is set, and the same entry is
                        // removed when repositioning ends.
                        this.hash ^= this.hashes[0][lastCell];
					} else {
						advancePlayer();
					}
					break;

				case TT_REMOVE:
					// For a Remove action the from cell is the opponent piece being taken.
					this.clear(3^mover, from);

					doMajorCaptures();

					// Now we need to reposition to get a pure colour.
					turnType = TT_REPOSITION;
					break;

				case TT_REPOSITION:
					this.clear(mover, from);
					this.set(to, mover, isBlack);

					doMajorCaptures();

                    // The mover does not change between the removal and the reposition, so the
                    // same player moves the piece at lastCell and only then does the turn pass.
                    this.hash ^= this.hashes[0][lastCell];
                    this.lastCell = -1;
					turnType = TT_MOVE;
					advancePlayer();
					break;
			}
		}

		// Xor in correct hashes.
		this.hash ^= tthashes[turnType];
		this.hash ^= phashes[mover];
	}                                        

	private void doMajorCaptures() {
		// Now check for captures of pure colour connected groups.
        final IBitBoard2D both = owner[1].deepCopy();
        both.or(owner[2]);

        // Each pass takes the lowest occupied cell still pending and grows an orthogonally
        // connected group of same-coloured pieces from it.
        while (!both.isEmpty()) {
            final int
                atCell = both.nextSetBit(0);
            final IBitBoard2D
                candidates = owner[1].deepCopy();
            candidates.or(owner[2]);
            if (blackPieces.get(atCell)) {
                candidates.and(blackPieces);
            } else {
                candidates.andNot(blackPieces);
            }
            final IBitBoard2D
                cluster = context.createBitBoard2D(atCell);
            BitBoard2DUtils.accreteSquareOrtho(context, cluster, candidates);

            // Only groups of three or more that contain pieces of both players can trigger a
            // capture.
            if (cluster.cardinality()>2 && !owner[1].contains(cluster) && !owner[2].contains(cluster)) {
                // Conduct capture
                final IBitBoard2D
                    ours = cluster.deepCopy(),
                    theirs = cluster.deepCopy();
                ours.and(owner[mover]);
                final int
                    o_count = ours.cardinality();
                theirs.and(owner[mover^3]);
                final int
                    t_count = theirs.cardinality();
                // The majority owner takes the minority pieces orthogonally adjacent to its own
                // pieces in the group; with three of ours and one of theirs touching, theirs is
                // removed.
                if (o_count>t_count && t_count>0) {
                    // We capture them.
                    theirs.and(ours.allOrthAdjacent(context));
                    captureAll(mover^3, theirs);
                    // Only the captured cells leave the pending set, so the rest of the group is
                    // regrown on a later pass without the captured pieces.
                    both.andNot(theirs);
                } else if (t_count>o_count && o_count>0) {
                    // They capture us.
                    ours.and(theirs.allOrthAdjacent(context));
                    captureAll(mover, ours);
                    both.andNot(ours);
                } else {
                    // Draw. Neither lose.
                    both.andNot(cluster);
                }
            } else {
                // Else there is nothing to capture, so don't examine the contained squares again.
                both.andNot(cluster);
            }
        }

		checkWinner();
	}

	private void captureAll(int who, IBitBoard2D group) {
		for (int cell = group.nextSetBit(0); cell >= 0; cell = group.nextSetBit(cell+1)) {
			clear(who, cell);
		}
	}

	/**
	 * A player who lacks either colour is out; if both are out the result is -1, and if both
	 * remain the winner is left unchanged.
	 */
	private void checkWinner() {
		// A player stays alive while holding pieces of both colours.
        final IBitBoard2D both = owner[1].deepCopy();
        both.or(owner[2]);
        final IBitBoard2D
            cellsBlack = both.deepCopy();
        cellsBlack.and(blackPieces);
        final IBitBoard2D
            cellsWhite = both.deepCopy();
        cellsWhite.andNot(blackPieces);

        final boolean
            p1Alive = cellsBlack.intersects(owner[1]) && cellsWhite.intersects(owner[1]),
            p2Alive = cellsBlack.intersects(owner[2]) && cellsWhite.intersects(owner[2]);

        if (p1Alive && !p2Alive) {
            winner = 1;
        } else if (!p1Alive && p2Alive) {
            winner = 2;
        } else if (!p1Alive && !p2Alive) {
            winner = -1;
        }
	}

	/**
	 * hashes[who][cell] encodes ownership and hashes[0][cell] encodes a black piece, so set and
	 * clear undo each other exactly.
	 */
	private final void set(int cell, int who, boolean isBlack) {
		this.hash ^= this.hashes[who][cell];
		this.owner[who].set(cell);
		if (isBlack) {
			this.hash ^= this.hashes[0][cell];
			this.blackPieces.set(cell);
		}
	}

	private final void clear(int who, int cell) {
		this.hash ^= this.hashes[who][cell];
		this.owner[who].clear(cell);
		if (this.blackPieces.get(cell)) {
			this.hash ^= this.hashes[0][cell];
			this.blackPieces.clear(cell);
		}
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new RosenkreuzImageSkin());
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int who=1; who<=numPlayers; ++who) {
			for (int cell = owner[who].nextSetBit(0); cell >= 0; cell = owner[who].nextSetBit(cell+1)) {
				if (this.blackPieces.get(cell)) {
					// The image key is (who-1)*2 plus 1 for black: player 1 white is 0 and black
					// 1, player 2 white is 2 and black 3, which matches the skin's image order.
					drawables.add(new DrawableItem(cell, RosenkreuzImageSkin.key((who-1)*2+1)));
				} else {
					drawables.add(new DrawableItem(cell, RosenkreuzImageSkin.key((who-1)*2)));
				}
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] counts = new int[owner.length];
		for (int who=1; who<owner.length; ++who) {
			counts[who] = owner[who].cardinality();
		}
		return counts;
	}

	@Override
	public String getPlayerName(int who) {
		return who==1 ? "Rose" : "Cross";
	}

	private IBitBoard2D[] goals;

	// tthash : turn type
	private long[] tthashes;
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim+1);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.chashes = HashGenerator.hashArray1D(r, playerDim+2);

		// Four turn-type hashes are made, and only indices 0 to 2 are used as phases.
		this.tthashes = HashGenerator.hashArray1D(r, 4);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}

	@Override
	public int[] calcHeuristics() {
		// Calculate a heuristic score:
		// the product of a player's black and white piece counts.
		int[] scores = new int[numPlayers+1];
		// The score multiplies black and white piece counts, so 3 black and 4 white give 12, and a
		// player missing a colour scores 0, as in checkWinner.
		for (int who=1; who<=numPlayers; ++who) {
			final IBitBoard2D temp = owner[who].deepCopy();
			temp.and(blackPieces);
			final int
				bs = temp.cardinality(),
				ws = owner[who].cardinality()-bs;

			scores[who] = bs*ws;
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
