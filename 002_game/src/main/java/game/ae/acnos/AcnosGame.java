/*
 * Holds the state and rules of a two-player board game searched by minimax. The phase in turnType
 * decides which actions generateActions builds, and the list is cached in actions until it is
 * cleared, as nullMove does. Changes to the phase, mover, merge flag, last-touched cells and
 * arrows played each toggle random keys in and out of hash through the setter methods, so those
 * fields should change only through them. The key tables come from initHashes and are shared by
 * copies. Drawing maps off-board pieces to virtual cells past the board's end, while
 * calcHeuristics and recommendedMoveOrder steer the search.
 */
package game.ae.acnos;

import static game.ae.acnos.AcnosConstants.GOAL_DROP_ZONE;
import static game.ae.acnos.AcnosConstants.NUM_DISTINCT_BASIC_PIECES;
import static game.ae.acnos.AcnosConstants.OFFBOARD_TREASURE_LOCATION;
import static game.ae.acnos.AcnosConstants.PIECES;
import static game.ae.acnos.AcnosConstants.PIECE_DROP_ZONE;
import static game.ae.acnos.AcnosConstants.PIECE_TYPES;
import static game.ae.acnos.AcnosConstants.TURN_PROGRESSION;
import static game.ae.acnos.AcnosTurnType.ADD_PIECE;
import static game.ae.acnos.AcnosTurnType.DROP_DEFENDERS;
import static game.ae.acnos.AcnosTurnType.DROP_GOAL;
import static game.ae.acnos.AcnosTurnType.MANAGE_QUEUE;
import static game.ae.acnos.AcnosTurnType.MOVE_2;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.BitTwiddling;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.GraphicResolutionGameController;
import game.ae.acnos.actions.AcnosAction;
import game.ae.acnos.actions.AcnosAddAction;
import game.ae.acnos.actions.AcnosAddBlockadeAction;
import game.ae.acnos.actions.AcnosAddTreasureAction;
import game.ae.acnos.actions.AcnosFinishSwaps;
import game.ae.acnos.actions.AcnosMergeAction;
import game.ae.acnos.actions.AcnosMoveAction;
import game.ae.acnos.actions.AcnosRotateFlipAction;
import game.ae.acnos.actions.AcnosSpecialAction;
import game.ae.acnos.actions.AcnosStartAddAction;
import game.ae.acnos.piece.AcnosPiece;
import game.ae.acnos.piece.AcnosTreasure;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Players are numbered 1 and 2, so per-player arrays are sized numPlayers + 1 with index 0 unused,
 * and mover ^ 0x03 gives the opponent (1 becomes 2, 2 becomes 1).
 */
public class AcnosGame extends BaseGame implements MinimaxGame  {

	/**
	 * Its ttHashes key sits in hash, so change it through advanceTurn to keep the hash in step.
	 */
	public AcnosTurnType turnType;
	/**
	 * Set through setMergeTurn so mergeHash toggles with it; if it is still set when advancePlayer
	 * runs, the mover loses.
	 */
	public boolean isMergeTurn;
	public boolean canMergeWithTreasure;
	public int startingArrows;
	/**
	 * A value of -1 means none. In MOVE_1 and MOVE_2 the pieces on these cells generate no moves,
	 * and each set cell has its lastCellHashes key in hash.
	 */
	public int lastMovedCell, lastAddedCell;
	/**
	 * Counter behind both newUid methods; init starts it at NUM_DISTINCT_BASIC_PIECES.
	 */
	int lastUid;
	long mergeHash;
	/**
	 * Key tables built by initHashes; the copy constructor shares them rather than cloning.
	 */
	long ttHashes[], lastCellHashes[];
	long arrowsPlayedHash[][];
	
	public long pieceQueueHashes[][][];
	public AcnosPiece[] board;
	/**
	 * Indexed by player and then by piece type index; set true by pop once that piece has been
	 * taken.
	 */
	public boolean[][] hasBeenAdded;
	/**
	 * Cell of each player's treasure, or -1 until it is dropped.
	 */
	public int[] treasureLocations;
    public AcnosHeuristics heuristics;
	/**
	 * 0 lets ADD_PIECE use any unplaced piece in any rotation; 1 and 2 offer only the top of the
	 * queue, and 2 also draws the rest of the queue.
	 */
	public int addMode;
	/**
	 * Per-player stack of piece type indices whose top is at pieceQueueCounts[who] - 1, so pop
	 * only needs to shrink the count.
	 */
	public int[][] pieceQueue;
	public int[] pieceQueueCounts;
	/**
	 * Sum of the direction bits of the pieces each player has popped; it also indexes
	 * arrowsPlayedHash, whose rows have 100 entries.
	 */
	public int[] arrowsPlayed;
	/**
	 * Seeded from the game seed and shared by copies; updateOffboard rebuilds the queue in this
	 * order.
	 */
	public int[][] randomPieceOrder;
	
	@Override
	public AcnosGame deepCopy() {
		return new AcnosGame(this);
	}
	
	public AcnosGame() {}

	/**
	 * Mutable arrays are cloned, but cloning board copies only references, so the copy shares
	 * piece objects with the source; key tables, randomPieceOrder and heuristics are shared
	 * outright.
	 */
	public AcnosGame(AcnosGame that) {
		super(that);
		lastMovedCell = that.lastMovedCell;
		lastAddedCell = that.lastAddedCell;
		lastUid = that.lastUid;
		turnType = that.turnType;
		isMergeTurn = that.isMergeTurn;
		board = that.board.clone();
		treasureLocations = that.treasureLocations.clone();
		addMode = that.addMode;
		arrowsPlayed = that.arrowsPlayed.clone();
		// Only player rows 1 and 2 are cloned; row 0 stays null in the copy.
		hasBeenAdded = new boolean[that.hasBeenAdded.length][];
		hasBeenAdded[1] = that.hasBeenAdded[1].clone();
		hasBeenAdded[2] = that.hasBeenAdded[2].clone();
		pieceQueue = new int[that.pieceQueue.length][];
		pieceQueue[1] = that.pieceQueue[1].clone();
		pieceQueue[2] = that.pieceQueue[2].clone();
		pieceQueueCounts = that.pieceQueueCounts.clone();
		randomPieceOrder = that.randomPieceOrder;
		ttHashes = that.ttHashes;
		mergeHash = that.mergeHash;
		lastCellHashes = that.lastCellHashes;
		pieceQueueHashes = that.pieceQueueHashes;
		arrowsPlayedHash = that.arrowsPlayedHash;
        heuristics = that.heuristics;
		canMergeWithTreasure = that.canMergeWithTreasure;
		startingArrows = that.startingArrows;
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
            lastMovedCell = -1;
            lastAddedCell = -1;
            turnType = DROP_GOAL;
			this.board = new AcnosPiece[topology.cellCount()];
			this.hasBeenAdded = new boolean[numPlayers + 1][PIECE_TYPES.length];
			// Index 0 is unused; -1 marks a treasure not yet dropped, which DROP_DEFENDERS,
			// showAllOff and showQueuedOff all test.
			this.treasureLocations = new int[] {-1, -1, -1};
			arrowsPlayed = new int[numPlayers + 1];
			lastUid = NUM_DISTINCT_BASIC_PIECES; // so far

			addMode = JSONUtilities.findInt(json, "addMode", 0); // 0=all, 1=in order one, 2=all with in order one highlighted
			canMergeWithTreasure = JSONUtilities.findBoolean(json, "canMergeWithTreasure", false);
			startingArrows = JSONUtilities.findInt(json, "startingArrows", 20);
            heuristics = new AcnosHeuristics(json);
            // Each queue row has room for every piece type but eight, matching the eight defenders
            // counted in DROP_DEFENDERS.
            pieceQueue = new int[numPlayers + 1][PIECE_TYPES.length - 8];
            // Counts start at the full number of piece types, so during DROP_DEFENDERS the number
            // of types minus the count gives how many defenders pop has already taken.
            pieceQueueCounts = new int[] {0, PIECE_TYPES.length, PIECE_TYPES.length};

            // Use the game seed to generate the piece queue order.
            Random r = new Random(this.seed);
            // Both orders come from one generator seeded with the game seed, so the same seed
            // always yields the same pair of queue orders.
            this.randomPieceOrder = new int[numPlayers + 1][];
            this.randomPieceOrder[1] = FastMaths.randomPermutation(r, PIECE_TYPES.length);
            this.randomPieceOrder[2] = FastMaths.randomPermutation(r, PIECE_TYPES.length);
	}

	@Override
	public List<ActionInstance> generateActions() {
		if (actions.size() > 0) {
			return actions;
		}
		
		switch (turnType) {
		case DROP_GOAL: 
			for (int cell : GOAL_DROP_ZONE[mover]) {
				actions.add(new AcnosAddTreasureAction(cell));
			}
			break;
		case DROP_DEFENDERS:
			// Defenders are placed on the neighbours of the mover's treasure, so this phase needs
			// the treasure on the board.
			if (treasureLocations[mover] < 0) {
				throw new UnsupportedOperationException("Illegal state in generate/DROP_DEFENDERS: histCount=" + histCount + ", mover=" + mover);
			}
			int[] zone = topology.neighbours()[treasureLocations[mover]];
			// pieces still to be placed around the treasure
			int turnsToGo = 8 - (PIECE_TYPES.length - pieceQueueCounts[mover]);
			// count the remaining single-arrow pieces
			int offOnes = 0;
			for (int p = 0; p < PIECE_TYPES.length; p++) {
				if (!hasBeenAdded[mover][p] && BitTwiddling.countBits(PIECE_TYPES[p]) == 1) {
					offOnes++;
				}
			}
			// starting arrows - arrowsPlayed is how many left;
			//   keep enough arrows back to place the remaining pieces
			int maxProngsThisMove = startingArrows - arrowsPlayed[mover] - (turnsToGo-1)*2 + Math.min(offOnes, turnsToGo-1);
			for (int cell : zone) {
				if (board[cell] == null) {
					for (int p = 0; p < PIECE_TYPES.length; p++) {
						if (hasBeenAdded[mover][p]) {
							continue;
						}
						// Only pieces whose direction-bit count fits within this turn's limit are
						// offered.
						if (BitTwiddling.countBits(PIECE_TYPES[p]) <= maxProngsThisMove) {
							addAllRotations(cell, p, true);	
						}
					}
				}
			}
			
			break;
		case MANAGE_QUEUE:
			// Every pair i < j gives one swap, so a count of 4 gives 6 swaps. The finish action is
			// added last, which recommendedMoveOrder relies on.
			for (int i = 0; i < pieceQueueCounts[mover] - 1; i++) {
				for (int j = i+1; j < pieceQueueCounts[mover]; j++) {
					actions.add(new AcnosQueueSwap(i, j));
				}	
			}
			actions.add(new AcnosFinishSwaps());
			break;
		case SPECIAL_TURN: 
			for (int s = 0; s <= 2; s++) {
				actions.add(new AcnosSpecialAction(s));
			}
			break;
		case ADD_BLOCKADE: 
			// A blockade goes only on an empty cell with no blockade among its neighbours.
			for (int cell = 0; cell < board.length; cell++) {
				if (board[cell] != null) {
					continue;
				}
				// a blockade may not be placed next to another blockade
				boolean isValid = true;
				for (int ncell : topology.neighbours()[cell]) {
					if (board[ncell] != null && board[ncell].isBlockade()) {
						isValid = false;
					}
				}
				if (isValid) {
					actions.add(new AcnosAddBlockadeAction(cell));
				} 
			}
			break;
		case ADD_PIECE: 
			zone = PIECE_DROP_ZONE[mover];
			
			switch (addMode) {
			case 0: 
				// add piece, any unadded, any rotation
				for (int cell : zone) {
					if (board[cell] != null) {
						continue;
					}
					for (int p = 0; p < PIECE_TYPES.length; p++) {
						if (hasBeenAdded[mover][p]) {
							continue;
						}
						addAllRotations(cell, p, false);
					}
				}
				break;
			case 1:
			case 2: // add the next piece in the queue
				// The same top-of-queue piece is offered on every empty drop cell, in all its
				// distinct rotations.
				if (pieceQueueCounts[mover] > 0) {
					for (int cell : zone) {
						if (board[cell] != null) {
							continue;
						}
						// pop next one off queue
						int p = pieceQueue[mover][pieceQueueCounts[mover] - 1];
						if (hasBeenAdded[mover][p]) {
							continue;
						}
						addAllRotations(cell, p, false);
					}
				}
				break;
			}
			
			break;
		case MOVE_1: case MOVE_2: 
			for (int cell = 0; cell < board.length; cell++) {
				// Since -1 matches no cell, every owned piece may move when neither last cell is
				// set.
				if (cell != lastMovedCell && cell != lastAddedCell && board[cell] != null && board[cell].getOwner() == mover) {
					board[cell].generate(this, cell);
				}
			}
		}
		if (actions.isEmpty()) {
			actions.add(new ForcedPass());
		}
		return actions;
	}

	/**
	 * Adds one action for the base shape and one for each distinct shape produced by
	 * R_PETURBATIONS. Actions keep the type index p while taking the piece from PIECES by its
	 * shape bits, and allAdded drops symmetric duplicates.
	 */
	void addAllRotations(int cell, int p, boolean isStart) {
		Set<Integer> allAdded = new HashSet<>();
		actions.add(isStart ?
				new AcnosStartAddAction(PIECES[mover][PIECE_TYPES[p]], p, cell) :
				new AcnosAddAction(PIECES[mover][PIECE_TYPES[p]], p, cell));
		allAdded.add(PIECE_TYPES[p]);
		for (AcnosRotateFlip pet : AcnosRotateFlip.R_PETURBATIONS) {
			int result = pet.peturb(PIECE_TYPES[p]);
			if (!allAdded.add(result)) {
				continue;
			}
			actions.add(isStart ? 
					new AcnosStartAddAction(PIECES[mover][result], p, cell) :
					new AcnosAddAction(PIECES[mover][result], p, cell));
		}
	}

	@Override
	public void applyAction(ActionInstance ai) {
		// A forced pass means the mover had no legal action, so the opponent is made the winner
		// before play passes on.
		if (ai.isPass() && ai instanceof ForcedPass) {
			winner = mover ^ 0x03;
			advancePlayer();
			return;
		}
		((AcnosAction)ai).apply(this);
	}

	/**
	 * Returns the current value and then increments it: from 10 it returns 10 and leaves 11. The
	 * offset form adds first and returns the new value, so newUid(3) from 10 returns 13.
	 */
	public int newUid() {
		return lastUid++;
	}
	
	public int newUid(int offset) {
		lastUid += offset;
		return lastUid;
	}
	
	@Override
	public void initHashes() {
		initHashes(numPlayers + 1, topology.cellCount(), numPlayers + 1);
	}
	
	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim) {
        final Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, NUM_DISTINCT_BASIC_PIECES * 2 + 2, boardDim);		

		this.pieceQueueHashes = HashGenerator.hashArray3D(r, numPlayers + 1, PIECE_TYPES.length, PIECE_TYPES.length);
		arrowsPlayedHash = HashGenerator.hashArray2D(r, numPlayers + 1, 100);
        this.phashes = HashGenerator.hashArray1D(r, playerDim);
        this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);

        ttHashes = HashGenerator.hashArray1D(r, AcnosTurnType.values().length);
        mergeHash = FastMaths.nextLong(r);
        lastCellHashes = HashGenerator.hashArray1D(r, boardDim);
	}

	public void advanceTurn(AcnosTurnType acnosTurnType) {
		// Leaving MOVE_2 ends the mover's turn, so the player advances before the phase key is
		// swapped.
		if (turnType == MOVE_2) {
			advancePlayer();
		}
		// XOR out the old phase key and XOR in the new one, so hash always holds just the current
		// phase's key.
		hash ^= ttHashes[turnType.ordinal()];
		turnType = acnosTurnType;
		hash ^= ttHashes[turnType.ordinal()];
	}

	public void setMergeTurn(boolean newValue) {
		// A key is removed only if the flag was set and added only if it is set, so setting true
		// twice leaves hash unchanged.
		if (isMergeTurn) {
			hash ^= mergeHash;
		}
		isMergeTurn = newValue;
		if (isMergeTurn) {
			hash ^= mergeHash;
		}
	}
	
	@Override
	public void advancePlayer() {
		// A merge turn still pending when the mover changes means the merge was not made, and the
		// mover loses.
		if (isMergeTurn) {
			winner = mover ^ 0x03;
		}
		setLastCell(-1);
		setLastAdded(-1);
		// The mover's key is removed before super.advancePlayer changes mover, and the new mover's
		// key is added after it.
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
	}

	/**
	 * Keeps exactly one lastCellHashes key in hash for a set cell and none for -1.
	 */
	public void setLastCell(int cell) {
		if (lastMovedCell >= 0) {
			hash ^= lastCellHashes[lastMovedCell];
		}
		lastMovedCell = cell;
		if (lastMovedCell >= 0) {
			hash ^= lastCellHashes[lastMovedCell];
		}		
	}

	public void setLastAdded(int cell) {
		if (lastAddedCell >= 0) {
			hash ^= lastCellHashes[lastAddedCell];
		}
		lastAddedCell = cell;
		if (lastAddedCell >= 0) {
			hash ^= lastCellHashes[lastAddedCell];
		}		
	}

	/**
	 * The parameter is a piece type index. With a 3-arrow piece and arrowsPlayed at 5, the key for
	 * 5 leaves hash and the key for 8 enters it. The queue array is left as is; only its count
	 * drops.
	 */
	public void pop(int offCell) {
		hasBeenAdded[mover][offCell] = true;
		// pop it off
		pieceQueueCounts[mover]--;
		hash ^= arrowsPlayedHash[mover][arrowsPlayed[mover]];
		arrowsPlayed[mover] += BitTwiddling.countBits(PIECE_TYPES[offCell]);	
		hash ^= arrowsPlayedHash[mover][arrowsPlayed[mover]];
	}

	public void setWinner(int owner) {
		winner = owner;
		
	}
	
	@Override
	public List<Skin> skins() {
		return super.skins();
	}

    @Override
    public String stateDescription() {
    	// Once a winner is known, the base description is used instead of the phase prompts.
    	if (winner != 0) {
    		return super.stateDescription();
    	}
    	switch (turnType) {
    	case DROP_GOAL:
    		return getOwnerName() + " to add a treasure"; 
		case DROP_DEFENDERS:
			return getOwnerName() + " to add a piece next to the treasure\n" + arrowsPlayed[mover] + "/" + startingArrows + " arrows placed"; 
		case MANAGE_QUEUE:
			return getOwnerName() + " to swap pieces in the queue or pass";
		case SPECIAL_TURN:
			return getOwnerName() + " to select a special move (add piece, add blockade, declare merge)"; 
		case ADD_BLOCKADE:
			return getOwnerName() + " to add a blockade"; 
		case ADD_PIECE:
			return getOwnerName() + " to add a piece";
		case MOVE_1: 
			return getOwnerName() + " to move a piece" + (isMergeTurn ? " or merge": "");
		case MOVE_2:
			return getOwnerName() + (isMergeTurn ? " must merge":" to move a piece");
		default: 
			return super.stateDescription();
		}
    }

	@Override
	public Controller getController(int width, int height) {
		return new GraphicResolutionGameController(this, width, height);
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		Drawer drawer = (Drawer)resolver;
		// draw board
		for (int cell = 0; cell < board.length; cell++) {
			if (board[cell] != null) {
				board[cell].render((Drawer) resolver);
				results.add(new DrawableItem(cell, board[cell].getKey()));
			}
		}
		switch (turnType) {
		case DROP_GOAL: 
		case DROP_DEFENDERS:
			showAllOff(results, drawer);
			break;
		case MANAGE_QUEUE:
			showQueuedOff(results, drawer);
			break;
		default:
			 switch (addMode) {
			case 0: // add piece, any unadded, any rotation
				showAllOff(results,drawer);
				break;
			case 1:
				showNextOff(drawer, results);
				break;
			case 2:
				showNextOff(drawer, results);
				showQueuedOff(results, drawer);
				break;
			 }
		}

		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[numPlayers + 1];
		for (int cell = 0; cell < board.length; cell++) {
			// Each occupied cell is counted for the player who owns its piece.
			if (board[cell] != null) {
				count[board[cell].getOwner()]++;
			}
		}
        return count;
	}

	/**
	 * Draws each player's queue below its top, slot i at queue position i. Players whose treasure
	 * is still off-board are skipped, and keys get an "x" suffix unless the mover is managing its
	 * own queue.
	 */
	void showQueuedOff(List<DrawableItem> results, Drawer drawer) {
		// show the rest queued up
		for (int who = 1; who <= 2; who++) {
			if (treasureLocations[who] == -1) {
				continue;
			}
			// don't show last as that's "in next" above
			for (int i = pieceQueueCounts[who] - 2; i >= 0; i--) {
				// Stops with the history count and phase when the count points past the queue
				// array.
				if (i >= pieceQueue[who].length) {
					throw new UnsupportedOperationException("histCount=" + histCount + ", turntype=" + turnType);
				}
				int p = pieceQueue[who][i];
				int cell = getCellForOffboard(who, i);
				PIECES[who][PIECE_TYPES[p]].render(drawer);
				if (who == mover && turnType == MANAGE_QUEUE) {
					results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey()));
				} else {
					results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey() + "x"));
				}
			}
		}
	}
	
	/**
	 * Draws every unplaced piece at its type index slot, plus the treasure if it is still
	 * off-board. Keys get an "x" suffix unless the piece belongs to the mover in a phase where
	 * that kind of piece is placed.
	 */
	void showAllOff(List<DrawableItem> results, Drawer drawer) {
		for (int who = 1; who <= 2; who++) {
			for (int p = 0; p < PIECE_TYPES.length; p++) {
				if (hasBeenAdded[who][p]) {
					continue;
				}
				int cell = getCellForOffboard(who, p);
				PIECES[who][PIECE_TYPES[p]].render(drawer);
				if (who == mover && (turnType == DROP_DEFENDERS || turnType == ADD_PIECE)) {
					results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey()));
				} else {
					results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey() + "x"));
				}
			}
			if (treasureLocations[who] == -1) {
				int cell = getCellForOffboard(who, OFFBOARD_TREASURE_LOCATION);
				AcnosPiece t = new AcnosTreasure(who);
				t.render(drawer);

				if (who == mover && turnType == DROP_GOAL) {
					results.add(new DrawableItem(cell, t.getKey()));
				} else {
					results.add(new DrawableItem(cell, t.getKey() + "x"));
				}
			}
		}
	}

	/**
	 * Draws each player's top-of-queue piece in the dedicated next slot, skipping empty queues and
	 * stopping when the count exceeds the queue array.
	 */
	void showNextOff(Drawer drawer, List<DrawableItem> results) {
		for (int who = 1; who <= 2; who++) {
			// show the first one special
			if (pieceQueueCounts[who] <= 0) {
				continue;
			}
			if (pieceQueueCounts[who] > pieceQueue[who].length) {
				throw new UnsupportedOperationException("histCount=" + histCount + ", turntype=" + turnType);
			}
			int p = pieceQueue[who][pieceQueueCounts[who] - 1];
			int cell = getCellForOffboard(who, -1);
			PIECES[who][PIECE_TYPES[p]].render(drawer);
			if (who == mover && turnType == ADD_PIECE) {
				results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey()));
			} else {
				results.add(new DrawableItem(cell, PIECES[who][PIECE_TYPES[p]].getKey() + "x"));
			}
		}
	}

	/**
	 * Each player has 24 slots past the board, and -1 selects the next slots after both ranges.
	 * With 100 cells, player 2 type 5 maps to 129 and player 2's next slot to 149.
	 */
	public int getCellForOffboard(int who, int pieceType) {
		if (pieceType == -1) {
			return topology.cellCount() + 24*2 + (who - 1);
		}
		return topology.cellCount() + (who - 1)*24 + pieceType;
	}
	
	@Override
	public int[] calcHeuristics() {
		int[] scores = new int[numPlayers + 1];
		switch (turnType) {
		case DROP_GOAL:
		case DROP_DEFENDERS:
		case MANAGE_QUEUE:
			for (int cell = 0; cell < board.length; cell++) {
				AcnosPiece p = board[cell];
				if (p != null) {
					scores[p.getOwner()] += p.score(this, cell, true);
				}
			}
			for (int who = 1; who <= 2; who++) {
				scores[who] += heuristics.offboardPieceWt(this) * (pieceQueueCounts[who]);					
				if (pieceQueueCounts[who] > 0) {
					scores[who] += heuristics.atLeastOneOffWt(this);
				}
			}
			break;
		default:
			for (int cell = 0; cell < board.length; cell++) {
				AcnosPiece p = board[cell];
				if (p != null) {
					scores[p.getOwner()] += p.score(this, cell, false);
				}
			}
			for (int who = 1; who <= 2; who++) {
				scores[who] += heuristics.offboardPieceWt(this) * (pieceQueueCounts[who]);					
				if (pieceQueueCounts[who] > 0) {
					scores[who] += heuristics.atLeastOneOffWt(this);
				}
			}
			break;
		}
        return scores;
	}
	

	@Override
	public void nullMove() {
		// Passing moves along TURN_PROGRESSION through advanceTurn, so after MOVE_2 the mover
		// changes too. The action cache and actionHashes are cleared so the next generateActions
		// rebuilds them.
		advanceTurn(TURN_PROGRESSION.get(turnType));
		histCount++;
		actions.clear();
		actionHashes = null;
	}
	
	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public boolean isHeuristic() {
		return true;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth,
			int currentDepth, int numVisits) {
		final int n = numActions();
		if (n == 1) {
			return new int[1];
		}
		
		switch (turnType) {
		case MANAGE_QUEUE:
			// The finish action is the last one generated, so search tries only ending the swaps.
			return new int[] {n-1};
		case SPECIAL_TURN:
			return new int[] {0, 2, 1};
		case ADD_PIECE:{
			int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), n);
			if (addMode != 0) {
				return order;
			}
			// keep only placements that add new directions to a cell
			int[] allcells = new int[board.length];
			int lastgood = 0, lastbad = order.length;
			int oidx = 0;
			for (; oidx  < lastbad; oidx++) {
				ActionInstance act = actions.get(order[oidx]); 
				AcnosAction ai = (AcnosAction)act;
				AcnosPiece p = ai.getPiece(this);
				
				if (lastgood < oidx && (allcells[ai.toCell(this)] | p.directions()) != allcells[ai.toCell(this)]) {
					int temp = order[lastgood];
					order[lastgood] = order[oidx];
					order[oidx] = temp;
					lastgood++;
					allcells[ai.toCell(this)] |= p.directions();
				} 
			}
			// When the prefix is empty or spans everything scanned, the whole order is kept;
			// otherwise only the prefix is searched.
			if (lastgood <= 0 || lastgood >= oidx) {
				return order;
			}
			return Arrays.copyOf(order, lastgood);
		}
			
		case MOVE_1: case MOVE_2: {
			int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), n);
			
			int lastgood = 0, lastbad = order.length;
			for (int oidx = 0; oidx  < lastbad; oidx++) {
				ActionInstance ai = actions.get(order[oidx]); 
				switch (ai.idx()) {
				case AcnosRotateFlipAction.IDX: {
					// push this to the back
					lastbad--;
					int temp = order[lastbad];
					order[lastbad] = order[oidx];
					order[oidx] = temp;
					oidx--;
					break;
				}
				case AcnosMoveAction.IDX: {
					int cell = ai.toCell(this);
					// push this to the top
					if (board[cell] != null && lastgood < oidx) {
						int temp = order[lastgood];
						order[lastgood] = order[oidx];
						order[oidx] = temp;
						lastgood++;
					}
					break;
				}
				case AcnosMergeAction.IDX: {
					int temp = order[lastgood];
					order[lastgood] = order[oidx];
					order[oidx] = temp;
					lastgood++;
				}
				} 
			}
			return order;
		}
		default: return FastMaths.randomPermutation(ThreadLocalRandom.current(), n);
		}
	}
	
	/**
	 * Rebuilds the mover's queue from randomPieceOrder, leaving out taken pieces. The queue row
	 * holds eight fewer entries than there are piece types, so it fits only once at least eight
	 * pieces are marked added.
	 */
	public void updateOffboard() {
		int count = 0;
		for (int p : randomPieceOrder[mover]) {
			if (hasBeenAdded[mover][p]) {
				continue;
			}
			pieceQueue[mover][count++] = p;
		}
		pieceQueueCounts[mover] = count;
		
	}

	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new AcnosGameDrawer(this, width, height, flags);
	}
	
}
