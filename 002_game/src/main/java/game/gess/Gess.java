/*
 * Plays Gess on a fixed 20x20 grid for a heuristic search engine: it encodes stones in an int
 * board, generates sliding-footprint moves with priorities, applies them, detects rings to decide
 * the winner and scores positions. generateActions walks each of the mover's stones, slide
 * advances a footprint step by step, and stepOnce turns each step into a prioritised GMove.
 * applyAction lifts and re-places stones through remove and place, which keep board, counts,
 * locations and hash in step. checkWin records each player's ring in primaryRingPos, which move
 * priorities and calcHeuristics both read, while pieceMobility is written during move generation
 * and read during evaluation.
 */
package game.gess;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.world.topology.Cell;

import game.HeuristicGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.piece.skin.GoStoneSkin;

/**
 * Gess on a fixed 20x20 grid.
 * 
 * A move slides the 3x3 footprint around a centre cell in one of eight directions, carrying
 * the mover's stones with it and capturing whatever lies under the footprint where it stops.
 * A ring is an empty cell surrounded by eight stones of one player.
 */

public class Gess extends HeuristicGame {

	private static final int NW = 0;
	private static final int N = 1;
	private static final int NE = 2;
	private static final int E = 3;
	private static final int SE = 4;
	private static final int S = 5;
	private static final int SW = 6;
	private static final int W = 7;
	
	/**
	 * Maps each direction to its opposite; because indices run clockwise from NW, the opposite of
	 * d is (d + 4) % 8, e.g. OPP[N] = S.
	 */
	private static final int[] OPP = {SE,S,SW,W,NW,N,NE,E};
	
	// Cells checked ahead of the footprint's leading edge for each direction of travel
	private static final int[][] TEST_DIRECTIONS = {
			{SW,W,NW,N,NE},
			{NW,N,NE},
			{NW,N,NE,E,SE},
			{NE,E,SE},
			{NE,E,SE,S,SW},
			{SE,S,SW},
			{SE,S,SW,W,NW},
			{SW,W,NW}
	};
	/**
	 * Board values, cell ids and the static tables below all assume this exact size; init rejects
	 * any other grid.
	 */
	static final int BOARD_COLS = 20;
	static final int BOARD_ROWS = 20;

	
	/**
	 * Column and row pairs used only to order the ring search in the static block.
	 */
	private static final int W_EYE_C = 11;
	private static final int W_EYE_R = 2;
	
	private static final int B_EYE_C = 11;
	private static final int B_EYE_R = 17;
	
	/**
	 * True for the outermost rows and columns; a footprint centre may never stand on these, and
	 * applyAction never writes stones onto them.
	 */
	private static final boolean[] EDGES = new boolean[BOARD_ROWS*BOARD_COLS];
	/**
	 * The 16x16 = 256 cells at least two cells away from every border, the only cells checkWin
	 * tests as ring centres.
	 */
	private static final int[] POSSIBLE_LOOP_CELLS = new int[(BOARD_COLS - 4)*(BOARD_ROWS - 4)];
	/**
	 * Chebyshev distance between any two cells; two 3x3 footprints overlap exactly when their
	 * centres are at distance 2 or less.
	 */
	private static final int[][] CELL_DISTANCES = new int[BOARD_ROWS*BOARD_COLS][BOARD_ROWS * BOARD_COLS];
	private static final int[] CELL_RANKS = new int[BOARD_ROWS*BOARD_COLS];
	private static final int[] CELL_COLS = new int[BOARD_ROWS*BOARD_COLS];
	
	// Each cell holds (owner << OWNER_OFFSET) | piece id, or 0 when empty.
	protected int[] board;
	protected int[] loopCounts;
	protected int[] pieceCounts;

	/**
	 * Stone count per owner and per row; calcHeuristics weighs these rows.
	 */
	protected int[][] rankCounts;

	/**
	 * Slot i holds the cell of the owner's stone with id i, or -1 once it has been removed; the id
	 * is the low bits of the board value.
	 */
	protected int[][] pieceLocations;
	/**
	 * Per stone, the number of moves it produced in the latest generateActions call for its owner.
	 */
	protected int[][] pieceMobility;
	/**
	 * Centre cell of the first ring checkWin found for each player, indexed by player; entry 0 is
	 * never set.
	 */
	protected int[] primaryRingPos;
	GessHeuristics heuristics;

	private static final int	OWNER_OFFSET	= 10;
	/**
	 * Equals 1023: owner 2 with id 5 is stored as 2053, which decodes to owner 2 and id 5.
	 */
	private static final int P_ID_MASK = ( 1 << OWNER_OFFSET ) - 1;

	static {
		int loopCount = 0;
		// Boxed because Arrays.sort with a comparator needs objects; the result is copied back
		// into the int table below.
		Integer[] loopCellBoxes = new Integer[POSSIBLE_LOOP_CELLS.length];
		
		for(int cell = 0;cell < EDGES.length;cell++) {
			int row = cell / BOARD_COLS;
			int col = cell % BOARD_COLS;
			EDGES[cell] = col == 0 || col == BOARD_COLS - 1 || row == 0 || row == BOARD_ROWS - 1;
			if(col > 1 && col < BOARD_COLS - 2 && row > 1 && row < BOARD_ROWS - 2) {
				loopCellBoxes[loopCount++] = cell;
			}
			CELL_RANKS[cell] = row;
			CELL_COLS[cell] = col;
		}
		
		// Check cells nearest the starting rings first
		Arrays.sort(loopCellBoxes,(a,b)-> {
			int arow = a / BOARD_COLS; int acol = a % BOARD_COLS;
			int adist1 = (acol - W_EYE_C) * (acol - W_EYE_C) + (arow - W_EYE_R) * (arow - W_EYE_R);
			int adist2 = (acol - B_EYE_C) * (acol - B_EYE_C) + (arow - B_EYE_R) * (arow - B_EYE_R);
			int adist = Math.min(adist1, adist2);
			int brow = b / BOARD_COLS; int bcol = b % BOARD_COLS;
			int bdist1 = (bcol - W_EYE_C) * (bcol - W_EYE_C) + (brow - W_EYE_R) * (brow - W_EYE_R);
			int bdist2 = (bcol - B_EYE_C) * (bcol - B_EYE_C) + (brow - B_EYE_R) * (brow - B_EYE_R);
			int bdist = Math.min(bdist1, bdist2);
			// Squared distances on this board stay below 800, so the subtraction cannot overflow.
			return adist - bdist;
		});
		
		for(int i = 0;i < loopCellBoxes.length;i++) POSSIBLE_LOOP_CELLS[i] = loopCellBoxes[i];
				
		for(int c1 = 0;c1 < CELL_DISTANCES.length;c1++)
			for(int c2 = 0;c2 < CELL_DISTANCES[c1].length;c2++)
				CELL_DISTANCES[c1][c2] = 
								Math.max(
										Math.abs(c1 % BOARD_COLS - c2 % BOARD_COLS), 
										Math.abs((c1 / BOARD_COLS) - (c2 / BOARD_COLS))
						   );
	}
	
	/**
	 *  Parameter-less constructor.
	 */
	public Gess() {};

	/**
	 * Standard Initialise call. 
	 * 
	 * Sets up the state from the MGL start section and checks the initial rings.
	 */	
    @Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		
		// Checked after super.init so that topology is available.
		if(topology.dimensions()[0] != BOARD_COLS || topology.dimensions()[1] != BOARD_ROWS) throw new UnsupportedOperationException("Gess is played in a fixed size 20x20 grid");

		int numCells = topology.cellCount();
				
		board = new int[numCells];
		loopCounts = new int[numPlayers+1];
		pieceCounts = new int[numPlayers+1];
		primaryRingPos = new int[numPlayers+1];
		rankCounts = new int[numPlayers+1][BOARD_COLS];
		// 400 slots cover every cell; the arrays are trimmed once the start section has placed the
		// stones.
		pieceLocations = new int[numPlayers+1][400];// Cell has a max of 400
		
		processMglStartSection(json);
		// setPiecesForOwner gives ids 0 to count-1, so the trimmed array still holds every id, and
		// since place reuses ids, it never needs to grow.
		pieceLocations[1] = Arrays.copyOf(pieceLocations[1], pieceCounts[1]);
		pieceLocations[2] = Arrays.copyOf(pieceLocations[2], pieceCounts[2]);
		pieceMobility = new int[numPlayers+1][];
		pieceMobility[1] = new int[pieceLocations[1].length];
		pieceMobility[2] = new int[pieceLocations[2].length];		
		heuristics = new GessHeuristics(json);
		
		// Sets primaryRingPos for the starting rings, which move priorities read.
		checkWin();
	}

	int cellOwner(int cell) {
		// Unsigned shift drops the id bits, leaving 0 for empty, 1 or 2.
		return board[cell] >>> OWNER_OFFSET;
	}

	private int pid(int cell) {
		return board[cell] & P_ID_MASK;
	}
	
	@Override
	public void setPiecesForOwner(int owner, String... posns) {
		for(String cellName : posns) {
			Cell cell = topology.descriptionToCell(cellName);
			int cellId = cell.cellId; 
			// The id is the current count, so each owner's stones are numbered 0, 1, 2 in
			// placement order.
			board[cellId] = (owner << OWNER_OFFSET) | pieceCounts[owner];
			rankCounts[owner][cell.gridPos[1]]++;
			pieceLocations[owner][pieceCounts[owner]] = cellId;
			pieceCounts[owner]++;
			// Each stone toggles its own key in and out of the hash, so remove and place must
			// mirror this.
			hash ^= hashes[owner][cellId];
		}
	}
	/**
	 * Copy Constructor is also used for clone
	 * @param target the target Game to copy.
	 */
	public Gess(Gess target) {
		super(target);
		board = Arrays.copyOf(target.board, target.board.length);
		loopCounts = target.loopCounts.clone();
		pieceCounts = target.pieceCounts.clone();
		primaryRingPos = target.primaryRingPos.clone();
		rankCounts = new int[target.rankCounts.length][];
		rankCounts[1] = target.rankCounts[1].clone();
		rankCounts[2] = target.rankCounts[2].clone();
		pieceLocations = new int[target.pieceLocations.length][];
		pieceLocations[1] = target.pieceLocations[1].clone();
		pieceLocations[2] = target.pieceLocations[2].clone();
		pieceMobility = new int[target.pieceMobility.length][];
		pieceMobility[1] = target.pieceMobility[1].clone();
		pieceMobility[2] = target.pieceMobility[2].clone();
		// The heuristics object is shared by reference between copies, not cloned.
		heuristics = target.heuristics;
	}
	
	/**
	 * Set up the various characteristics of Gess.
	 */
	@Override
	public Map<String,Object> mglDefaults() {
		Map<String,Object> defaults = super.mglDefaults();
		defaults.put("size", 20);
		return defaults;
	}

	// Generates the slides for every footprint centred next to one of the mover's stones,
	// recording how many moves each stone contributed.
	@Override
	public List<ActionInstance> generateActions() {
		// Actions stay cached until the list is cleared, so repeated calls in one position cost
		// nothing.
		if(actions.size() > 0) return actions;
		int enemy = mover ^ 3;
		for(int cidx = 0; cidx < pieceLocations[mover].length;cidx++) {
			int cell = pieceLocations[mover][cidx];
			if(cell < 0) continue;
			int count = actions.size();
			for(int d = 0;cell >= 0 && d < 8;d++) {
				// The centre lies on the opposite side of the stone, so the stone sits on the
				// footprint's edge in direction d; each centre and direction pair therefore comes
				// from exactly one stone.
				int centreCell = topology.adjacencies()[cell][OPP[d]];
				if(centreCell < 0 || EDGES[centreCell]) continue; // no evaluation
				int centre = cellOwner(centreCell);
				if(centre == enemy) continue;
				if(!canMove(centreCell)) continue;

				// An occupied centre allows an unlimited slide, an empty one at most 3 cells
				int maxDistance = 3 << (centre << 2);
				int moving = centre > 0 ? 1 : 0;
				// Count the friendly stones carried by the footprint
				for(int ncell : topology.neighbours()[centreCell])
					if(cellOwner(ncell) == mover) moving++;

				slide(centreCell, d, maxDistance, moving);
			}
			// Counts only the moves this stone added, so stones that reach the same centre are
			// counted separately.
			pieceMobility[mover][cidx] = actions.size() - count;
		}
		return actions;
	}

	/**
	 * Rejects a footprint holding any enemy stone among the eight surrounding cells; the caller
	 * checks the centre itself.
	 */
	boolean canMove(int cell) {
		if(cell < 0) return false;

		for(int ncell : topology.neighbours()[cell]) {
			if(cellOwner(ncell) == (mover ^ 3)) return false;
		}
		return true;
	}

	private void slide(int cell, int d, int maxDistance, int moving) {
		int count = 0;
		int pos = topology.adjacencies()[cell][d];
		
		// The post-increment means maxDistance 3 allows steps 1, 2 and 3, and the fourth test
		// fails.
		while(pos >= 0 && !EDGES[pos] && count++ < maxDistance) {
			if(!stepOnce(cell,pos,d,count, moving))
				return;
			pos = topology.adjacencies()[pos][d];
		}
	}

	private boolean stepOnce(int cell, int pos, int d, int count, int moving) {
		boolean canContinue = true;
		boolean isEdge = false;
		int captures = 0;
		int friendCaptures = 0;
				
		// The slide stops once the leading edge of the footprint hits a stone or the board edge.
		for(int testD : TEST_DIRECTIONS[d]) {
			// These are the cells the footprint newly covers at pos; for N they are the three
			// cells on the row above pos.
			int test = topology.adjacencies()[pos][testD];
			if(test < 0) {
				canContinue = false;
				isEdge = true;
			} else if(cellOwner(test) == mover) {
				friendCaptures++;
				canContinue = false;
			} else if(cellOwner(test) == (mover ^ 3)) {
				captures++;
				canContinue = false;
			}
		}
		
		// The priority adds enemy stones landed on, friendly stones landed on, a direction bias
		// and the rank change of the carried stones.
		int p = captures * heuristics.enemyCapturePriorityBoost;
		p += friendCaptures * heuristics.friendCapturePriorityPenalty;
		p += heuristics.DIRECTION_WEIGHTS[mover][d];
		// Example: with 4 stones moving and rank weights of 2 at the start row and 5 at the
		// landing row, the term adds 4 * (5 - 2) = 12.
		p += moving * (heuristics.RANK_WEIGHTS[mover][CELL_RANKS[pos]] - heuristics.RANK_WEIGHTS[mover][CELL_RANKS[cell]]);
		
		if(cell == primaryRingPos[mover]) {
			// Moving the own ring itself
			p += heuristics.moveKingPriorityPenalty;
		} else if(CELL_DISTANCES[cell][primaryRingPos[mover]] <= 2) {
			// A distance of 2 or less means the lifted footprint overlaps the own ring.
			p += heuristics.damageKingPriorityPenalty;
		}
		
		if(CELL_DISTANCES[pos][primaryRingPos[mover ^ 3]] <= 2) {
			// Landing close enough to disturb the enemy ring
			p += heuristics.attackKingPriorityBoost;
		}
		
		if(CELL_DISTANCES[pos][primaryRingPos[mover]] <= 2) {
			// Landing close enough to disturb the own ring
			p += heuristics.damageKingPriorityPenalty;
		}
		
		if(isEdge) {
			p += heuristics.edgePriorityPenalty;
		}
		
		// The move is recorded even when the step meets stones, because landing on them is how
		// captures happen.
		ActionInstance ai = new GMove(d, cell, pos, p);
		actions.add(ai);
		
		return canContinue; 
	}
	
	@Override
	public void applyAction(ActionInstance rawAi) {
		
		GMove ai = (GMove)rawAi;
		int startCell = ai.getFrom(), endCell = ai.getTo();
		// Lift the footprint: one slot per direction, with the centre stored last.
		int[] piece = new int[9];
		// Lifting the whole footprint first matters when start and end overlap; otherwise a
		// one-step slide would read cells it had already overwritten.
		piece[8] = board[startCell];
		remove(startCell);
		for(int d = 0;d < 8;d++) {
			int adj = topology.adjacencies()[startCell][d];
			if(adj >= 0) {
				piece[d] = board[adj]; 
				remove(adj);
			}
		}
		
		// Any stone under the destination centre is captured before the moving centre is placed.
		remove(endCell);
		place(piece[8], endCell);
		
		for(int d = 0;d < 8;d++) {
			int adj = topology.adjacencies()[endCell][d];
			// Border cells are never written, so stones carried onto them stay removed, and stones
			// already there survive.
			if(adj >= 0 && !EDGES[adj]) {
				remove(adj);
				place(piece[d], adj);
			}
		}

		// Runs before advancePlayer so that mover is still the player who just moved.
		checkWin();
		advancePlayer();
	}

	@Override
	public void advancePlayer() {
		lastPlayer = mover;
		mover = mover == numPlayers ? 1 : mover + 1;
		// XOR takes out the previous player's key and adds the new one's.
		hash ^= phashes[lastPlayer] ^ phashes[mover];
	}

	private void remove(int cell) {
		if(board[cell] == 0) return;
		int owner = cellOwner(cell);
		int pieceId = pid(cell);
		hash ^= hashes[owner][cell];
		pieceCounts[owner]--;
		board[cell] = 0;
		// The -1 marks the stone as gone; place restores the slot if the same stone is put back.
		pieceLocations[owner][pieceId] = -1;
		int rank = topology.getCell(cell).gridPos[1];
		rankCounts[owner][rank]--;
	}

	private void place(int value, int cell) {
		// A zero value is an empty slot of the lifted footprint and places nothing.
		if(value == 0) return;
		int owner = value >> OWNER_OFFSET;
		hash ^= hashes[owner][cell];
		pieceCounts[owner]++;
		board[cell] = value;
		int rank = topology.getCell(cell).gridPos[1];
		rankCounts[owner][rank]++;
		int pieceId = value & P_ID_MASK;
		pieceLocations[owner][pieceId] = cell;
	}

	private void checkWin() {
		int loopFlags = 0;
		// A ring is an empty cell whose eight neighbours all belong to one player.
		for(int cell : POSSIBLE_LOOP_CELLS) {
			if(board[cell] == 0) {
				boolean ringFound = true;
				int[] adj = topology.neighbours()[cell];
				// One neighbour's owner is read first, so an empty sample skips the cell without
				// scanning all eight.
				int owner = cellOwner(adj[7]);
				// A player whose ring is already known is not searched again.
				if(owner == 0 || loopFlags == owner) continue;
				for(int ncell : adj) {
					if(cellOwner(ncell) != owner) {
						ringFound = false;
						break;
					}
				}
				if(ringFound) {
					// Search order puts cells nearest the starting eyes first, so the ring found
					// first becomes the primary one.
					primaryRingPos[owner] = cell;
					loopFlags |= owner;
				}
				// With both rings present the method returns before winner is touched.
				if(loopFlags == 3) return;
			}
		}
		
		winner = loopFlags;		
		
		// No ring for either player gives the win to the opponent of mover; a single ring gives it
		// to its owner.
		if(winner == 0) winner = mover ^ 3; 
	}

	@Override
	public Gess deepCopy() {
		return new Gess(this);
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> results = super.drawables(resolver);
		for(int owner = 1;owner <= 2;owner++) {
			// Negative entries are removed stones and are not drawn.
			for(int cell : pieceLocations[owner]) {
				if(cell < 0) continue;
				switch(owner) {
				case 1: results.add(new DrawableItem(cell, GoStoneSkin.key(1)));break;
				case 2: results.add(new DrawableItem(cell, GoStoneSkin.key(2)));break;
				}
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] count = new int[numPlayers + 1];
		for(int owner = 1;owner <= 2;owner++) {
			for(int cell : pieceLocations[owner]) { 
				if(cell < 0) continue; count[owner]++; }
		}
		return count;
	}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}
	
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new GessDrawer(this,width,height,flags);
	}

	@Override
	public int[] calcHeuristics() {
		int[] result = new int[numPlayers+1];
		
		result[1] += pieceCounts[1] * heuristics.singleWt;
		result[2] += pieceCounts[2] * heuristics.singleWt;
		
		for(int r = 0;r < BOARD_COLS;r++) {
			// Rank weights are subtracted here, while move priority adds them.
			result[1] += rankCounts[1][r] * (-heuristics.RANK_WEIGHTS[1][r]);
			result[2] += rankCounts[2][r] * (-heuristics.RANK_WEIGHTS[2][r]);
		}
		
		// Bonus for each ring still intact
		for(int cell : primaryRingPos) {
			// Entry 0 of primaryRingPos is never set by checkWin and stays 0, so it is screened by
			// the tests here.
			if(cell < 0 || board[cell] != 0) continue;
			boolean isRingTest = true;
			int[] adj = topology.neighbours()[cell];
			int owner = cellOwner(adj[0]);
			// The length test skips any cell without a full set of eight neighbours.
			if(adj.length != 8 || owner == 0) continue;
			for(int ncell : adj) {
				if(cellOwner(ncell) != owner) {
					isRingTest = false;
					break;
				}
			}
			if(isRingTest) {
				result[owner] += heuristics.loopWt;
			}
		}
		
		for(int owner = 1;owner <= 2;owner++) {
			for(int cidx = 0;cidx < pieceLocations[owner].length;cidx++) {
				int cell = pieceLocations[owner][cidx];
				if(cell < 0) continue;
				// Mobility values come from the most recent generateActions for that owner and may
				// belong to an earlier position.
				result[owner] += heuristics.mobilityWt * pieceMobility[owner][cidx];
				// Example: a stone 3 cells from the enemy ring adds attackRangeWt * 17.
				result[owner] += heuristics.attackRangeWt * (BOARD_ROWS - CELL_DISTANCES[cell][primaryRingPos[owner ^ 3]]);
			}
		}
		
		return result;
	}
	
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		int[] ordering = heuristics.isLazy ? FastMaths.lazyPartialPrioritySort(generateActions()) : FastMaths.priorityOrdering(generateActions());
		// At most moveRestriction action indices are returned, highest priority first.
		return ordering.length < heuristics.moveRestriction ? ordering : Arrays.copyOf(ordering, heuristics.moveRestriction);
	}

}
