package game.Kensington;

import aiai.core.action.ActionInstance;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;

import game.HeuristicGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class KensingtonGame extends HeuristicGame
{
	private static final int OFF = -1;

//  tracking open cells and pieces
	int[] empties;
	int[] board;
	int[][] trianglesByCell;
	int[][][] squaresByCell;
	int[][][] hexagonsByCell;
	private int numEmpties;
	int numShifts = 0;
	int[] piecesPerPlayer;
	int[] mullCells;
	boolean noRepeats = false;
//	heuristic weights
	int freedomWt, friendWt, internalCellWt, winConditionCellWt, relocateThreatWt, relocateWt, bestHexWt;

	/**
	 * Mutable state is copied; the shape tables are built once in init and only read, so they are
	 * shared.
	 */
	public KensingtonGame(KensingtonGame target)
	{
		super(target);
		this.empties = Arrays.copyOf(target.empties, target.empties.length);
		this.board = Arrays.copyOf(target.board, target.board.length);
		this.piecesPerPlayer = target.piecesPerPlayer.clone();
		this.mullCells = target.mullCells.clone();
		this.numEmpties = target.numEmpties;
		this.numShifts = target.numShifts;
		this.noRepeats = target.noRepeats;
		this.trianglesByCell = target.trianglesByCell;
		this.squaresByCell = target.squaresByCell;
		this.hexagonsByCell = target.hexagonsByCell;
		this.freedomWt = target.freedomWt;
		this.internalCellWt = target.internalCellWt;
		this.winConditionCellWt = target.winConditionCellWt;
		this.relocateThreatWt = target.relocateThreatWt;
		this.relocateWt = target.relocateWt;
		this.bestHexWt = target.bestHexWt;
		this.friendWt = target.friendWt;
	}

	public KensingtonGame()
	{
	}

	@Override
	public KensingtonGame deepCopy()
	{
		return new KensingtonGame(this);
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		int numCells = topology.cellCount();
		this.empties = new int[numCells];
		this.board = new int[numCells];
		numEmpties = 0;
		for (int cell = 0; cell < numCells; ++cell)
		{
			empties[numEmpties++] = cell;
		}

		trianglesByCell = new int[numCells][];
		// Each cell lies in at most one triangle; a later triangle would overwrite the entry.
		for (String[] triangle: Constants.TRIANGLES)
		{
			int cell0 = topology.descriptionToCell(triangle[0]).cellId;
			int cell1 = topology.descriptionToCell(triangle[1]).cellId;
			int cell2 = topology.descriptionToCell(triangle[2]).cellId;

			trianglesByCell[cell0] = new int[] { cell1, cell2 };
			trianglesByCell[cell1] = new int[] { cell0, cell2 };
			trianglesByCell[cell2] = new int[] { cell0, cell1 };
		}

//        each cell belongs to at most two squares
		squaresByCell = new int[numCells][2][];

		for (String[] descriptions: Constants.SQUARES)
		{
			int[] cells = new int[4];
			for (int k = 0; k < descriptions.length; ++k)
			{
				cells[k] = topology.descriptionToCell(descriptions[k]).cellId;
			}

			int[] assoc = new int[3];
//          describe each cell by the other three cells of the square
			for (int k = 0; k < cells.length; ++k)
			{
				int pos = 0;
				for (int j = 0; j < cells.length; ++j)
				{
					if (j != k)
					{
						assoc[pos++] = cells[j];
					}
				}

				int idx = squaresByCell[cells[k]][0] == null ? 0 : 1; // every cell has at most two squares

				squaresByCell[cells[k]][idx] = assoc.clone();
			}
		}

		// Row 0 is the union of both players' hexagons. Rows 1 and 2 hold only the hexagons whose
		// HEX_OWNERS bits include that player.
		hexagonsByCell = new int[numPlayers + 1][numCells][];

		for (int h = 0; h < Constants.HEXAGONS.length; ++h)
		{
			String[] descriptions = Constants.HEXAGONS[h];
			for (int player = 1; player <= 2; ++player)
			{
				// HEX_OWNERS is a bitmask: bit 1 is player 1 and bit 2 is player 2, so a value of
				// 3 adds the hexagon for both.
				if ((Constants.HEX_OWNERS[h] & player) != 0)
				{
					//  for each hex
					int[] cells = new int[6];
					for (int i = 0; i < descriptions.length; ++i)
					{
						cells[i] = topology.descriptionToCell(descriptions[i]).cellId;
					}
					int[] assoc = new int[5];
					//          describe each cell by the other five cells of the hexagon
					for (int i = 0; i < cells.length; ++i)
					{
						int pos = 0;
						for (int j = 0; j < cells.length; ++j)
						{
							if (j != i)
							{
								assoc[pos++] = cells[j];
							}
						}

						hexagonsByCell[player][cells[i]] = assoc.clone();
						hexagonsByCell[0][cells[i]] = assoc.clone();

					}
				}
			}
		}
		int ppp = JSONUtilities.findInt(json, "piecesPerPlayer", 15);
		piecesPerPlayer = new int[3];
		piecesPerPlayer[1] = piecesPerPlayer[2] = ppp;

		freedomWt = JSONUtilities.findInt(json, "freedomWt", 1);
		friendWt = JSONUtilities.findInt(json, "friendWt", 1);
		internalCellWt = JSONUtilities.findInt(json, "internalCellWt", 2);
		winConditionCellWt = JSONUtilities.findInt(json, "winConditionCellWt", 2);
		relocateThreatWt = JSONUtilities.findInt(json, "relocateThreatWt", 5);
		relocateWt = JSONUtilities.findInt(json, "relocateWt", 10);
		bestHexWt = JSONUtilities.findInt(json, "bestHexWt", 100);
		noRepeats = JSONUtilities.findBoolean(json, "noRepeats", false);
		mullCells = new int[4];
		// OFF in every slot means no move has triggered shifts yet, so notRepeat blocks nothing at
		// the start.
		mullCells[0] = mullCells[1] = mullCells[2] = mullCells[3] = OFF;
	}

	/**
	 * Returns the cached list when it is not empty; applyNthAction and nullMove clear it after
	 * every change of state, so it always matches the current position.
	 */
	@Override
	public List<ActionInstance> generateActions()
	{
		if (!actions.isEmpty()) return actions;

		// Shift actions are ordered opponent piece by ascending cell, then by empties index. This
		// gives action n = sidx*numEmpties + eidx, which applyNthAction and recommendedMoveOrder
		// both decode.
		if (numShifts > 0)
		{
			//  The numShifts > 0 means that the current player is about to relocate an opponent's piece
			for (int cell = 0; cell < board.length; ++cell)
			{
			    if (board[cell] == (mover^3))
				{
					for (int eidx = 0; eidx < numEmpties; ++eidx)
					{
						long relhash = hashes[mover^3][cell]^hashes[mover^3][empties[eidx]];
						actions.add(new KShift(relhash, cell, eidx));
					}
				}
			}
		}
		else if (piecesPerPlayer[mover] > 0)
		{
			for (int eidx = 0; eidx < numEmpties; ++eidx)
			{
				long relhash = hashes[mover][empties[eidx]];
				actions.add(new KAdd(relhash, eidx));
			}
		}
		else
		{
			//  Here we need to move a piece to an adjacent empty cell
			for (int cell = 0; cell < board.length; ++cell)
			{
				if (board[cell] == mover)
				{
					for (int ncell: topology.adjacencies()[cell])
					{
						if (ncell >= 0 && board[ncell] == 0
							&& notRepeat(cell))
						{
							long relhash = hashes[mover][cell]^hashes[mover][ncell];
							actions.add(new KMove(relhash, cell, ncell));
						}
					}
				}
			}
		}
		return actions;
	}

	private boolean notRepeat(int cell)
	{
		// With noRepeats set, a piece whose move triggered shifts three plies back may not move.
		if (noRepeats && mullCells[(histCount-3)&3] == cell) // history count still points to most recent position
			return false;
		return true;
	}

	@Override
	public int numActions()
	{
		if(isTerminal())
		{
			return 0;
		}
		if (numShifts > 0)
		{
			// every opponent piece on the board can be shifted to any empty cell
			return numEmpties * onboardOpponentPieces();
		}
		if (piecesPerPlayer[mover] > 0)
		{
			// we are counting how many possibilities there are for a player to
			// place a new piece.  These are the cells that are empty.
			return numEmpties;
		}
		else
		{
			// the player has run out of reserve pieces and moves one of the pieces on the board
			return super.numActions();
		}
	}

	private int onboardOpponentPieces() {
		int ct = 0;
		for (int cell = 0; cell < board.length; cell++)
			if (board[cell] == (mover^3))
				ct++;
		return ct;
	}

	@Override
	public void applyNthAction(int n)
	{
		int mullCell = OFF;
		// Decodes the shift index. With 10 empties, n=23 gives sidx 2 (the third opponent piece in
		// cell order) and eidx 3.
		if (numShifts > 0)
		{
			// The destination is popped before the start cell is pushed, so the vacated cell
			// cannot be chosen as its own destination.
			int eidx = n % numEmpties;
			int sidx = n / numEmpties;
			int startCell = opponentPieceCell(sidx);
			int endCell = popEmpties(eidx);
			int owner = board[startCell];
			board[endCell] = owner; // the opponent's piece being shifted
			board[startCell] = 0;
			pushEmpties(startCell);  // the vacated cell becomes empty
			// The Zobrist hash is XOR-maintained: removing the piece at the start cell and adding
			// it at the end cell are both single XORs.
			hash ^= (hashes[owner][startCell]^hashes[owner][endCell]);
			--numShifts;
		}
		else if (piecesPerPlayer[mover] > 0)
		{
			// drop a piece on an empty cell
			int cell = popEmpties(n);
			board[cell] = mover;
			hash ^= hashes[mover][cell];
			checkShapes(cell);
			--piecesPerPlayer[mover];
		}
		else
		{
			// A basic move move.
			KMove move = (KMove)generateActions().get(n);
			int startCell = move.fromCell(this);
			int endCell = move.toCell(this);
			// the destination leaves the empties list and the origin joins it
			int eidx = findInEmpties(endCell);
			popEmpties(eidx);
			int owner = board[startCell];
			board[endCell] = owner;
			board[startCell] = 0;
			pushEmpties(startCell);
			hash ^= (hashes[owner][startCell]^hashes[owner][endCell]);
			checkShapes(endCell);
			// A move that formed a square or triangle is recorded here, so notRepeat can later
			// forbid moving that same piece again.
			if (numShifts > 0)
			{
				mullCell = endCell;
			}
		}
		// The mover keeps the turn until every pending shift is made, so one move can span up to
		// three plies by the same player.
		if (numShifts == 0)
		{
			// we don't toggle players while shifts remain to be made.
			advancePlayer();
		}
		// mullCells is a ring of four entries indexed by histCount&3. Every ply writes its slot,
		// including OFF when no shift was triggered.
		histCount++;
		mullCells[histCount&3] = mullCell;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public void advancePlayer() {
		// The side to move is folded into the hash, so identical boards with different movers hash
		// differently.
		hash ^= phashes[mover];  // remove old player from phash
		super.advancePlayer();
		hash ^= phashes[mover];  // add new player to phash
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
//      only the index is used
		applyNthAction(n);
	}

	@Override
	public void applyAction(ActionInstance ai)
	{
		// Actions are identified only by index, because empties indices change after each ply.
		throw new UnsupportedOperationException(this.getClass().getSimpleName()
			+ " does not support ActionInstances efficiently.  Call applyNthAction directly.");
	}

	/**
	 * Returns the sidx-th opponent piece counting up from cell 0, the same order generateActions
	 * uses. Returns OFF when there are too few pieces.
	 */
	private int opponentPieceCell(int sidx) {
		int pos = -1;
		for(int cell = 0; cell < board.length; cell++)
			if (board[cell] == (mover^3))
				if  (++pos == sidx)
					return cell;
		return OFF;
	}

	/**
	 * A hexagon win is tested before shapes that grant shifts, and a square (two shifts) takes
	 * priority over a triangle (one).
	 */
	private boolean checkShapes(int cell) {
		// check for a win of the game or a shift
		if (checkWin(hexagonsByCell[board[cell]], cell))
		{
			winner = board[cell];
			return true;
		}
		if (completed(squaresByCell[cell][0], mover) || completed(squaresByCell[cell][1], mover) )
		{
			numShifts = 2;
			return true;
		}
		if (completed(trianglesByCell[cell], mover))
		{
			numShifts = 1;
			return true;
		}
		return false;
	}

	private boolean checkWin(int shapeByCell[][], int cell) {
		if (shapeByCell[cell] == null) return false;
		int owner = board[cell];
		for (int test: shapeByCell[cell])
		{
			if (board[test] != owner) return false;
		}

		return true;  // we haven't deviated yet, so this shape is completed
	}

	private boolean completed(int[] shape, int owner) {
		if (shape == null) return false;
		for (int test: shape)
		{
			if (board[test] != owner)
				return false;
		}

		{
			StringBuilder sb = new StringBuilder();
			for (int cell: shape)
			{
				sb.append(topology.cellToDescription(cell));
			}
		}
		return true;  // we haven't deviated yet, so this shape is completed
	}

	/**
	 * Swap-remove runs in O(1) but reorders empties. Any empties index taken before this call is
	 * stale afterwards.
	 */
	private int popEmpties(int idx) {
		int cell = empties[idx];
		empties[idx] = empties[--numEmpties];
		return cell;
	}

	private int peekEmpties(int idx) {
		return empties[idx];
	}

	/**
	 * Searches from min(cell, numEmpties-1) downward first, since cells tend to sit near their
	 * original index, then scans the rest. Returns -1 if the cell is not empty.
	 */
	private int findInEmpties(int cell) {
		for (int i = Math.min(cell, numEmpties - 1); i >= 0; --i)
		{
			if (empties[i] == cell) return i;
		}
		for (int i = numEmpties - 1; i > Math.min(cell, numEmpties - 1); --i)
		{
			if (empties[i] == cell) return i;
		}
		return -1;
	}

	private void pushEmpties(int value) {
		empties[numEmpties++] = value;
	}

	@Override
	public String stateDescription()
	{
		if (isTerminal()) return super.stateDescription();
		String pname = getPlayerName(mover);
		if (numShifts > 0)
		{
			return pname + " to reposition an opponent's piece.";
		}
		if (piecesPerPlayer[mover] > 0)
		{
			return pname + " to add a piece.";
		}
		return (pname + " to move");
	}

	@Override
	public String getPlayerName(int playerId) {
			return (playerId == 1) ? "Red" : "Blue";
		}

	@Override
	public List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new KPieceSkin());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
        int numCells = topology.cellCount();
		for(int cell = 0; cell < numCells; cell++) {
			if (board[cell] != 0)
			{
				results.add(new DrawableItem(cell, KPieceSkin.key(board[cell])));
			}
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

	@Override
	public int[] calcHeuristics()
	{
		int[] scores = new int[numPlayers + 1];
		int bestThreat[] = new int[numPlayers + 1];
		int bestHexagon[] = new int[numPlayers + 1];
		for(int cell = 0; cell < board.length; cell++)
		{
			int owner = board[cell];
			if (owner != 0)
			{
				if (hexagonsByCell[owner][cell] != null)
				{
					scores[owner] += internalCellWt;
					scores[owner] += winConditionCellWt; //  it is one of six in a winning shape
					// look through the associated cells and see how many we own
					int ct = 1;
			 		for (int hcell: hexagonsByCell[owner][cell])
			 		{
						if (board[hcell] == owner)
							ct++;
						else if (board[hcell] != 0)
							--ct;
					}
					bestHexagon[owner] = Math.max(bestHexagon[owner], ct);
				}
				else if (hexagonsByCell[owner^3][cell] != null) {
					scores[owner] += internalCellWt;  // it is part of an opponent's hexagon
				}
				for (int ncell: topology.neighbours()[cell])
				{
					if (board[ncell] == 0)
					    scores[owner] += freedomWt; // one of our pieces has an empty neighbour
					else if (board[ncell] == owner)
					    scores[owner] += friendWt; //  one of our pieces has a friendly neighbour
				}

				// look for triangles and squares which need an opponent piece to be shifted
				boolean isTThreat = (board[trianglesByCell[cell][0]] == owner &&
						             board[trianglesByCell[cell][1]] == 0)
					         	 || (board[trianglesByCell[cell][1]] == owner &&
								     board[trianglesByCell[cell][0]] == 0);
				// A triangle one piece short scores threat 1; a square one piece short scores
				// threat 2, matching the number of shifts each would grant.
				if (isTThreat)
				    bestThreat[owner] = Math.max(1, bestThreat[owner]);
				for (int [] square: squaresByCell[cell])
				{
					if (square != null)
					{
						int emptyCt = 0;
						int friendCt = 1;
						for (int scell: square)
						{
							if (board[scell] == 0)
								emptyCt++;
							if (board[scell] == owner)
								friendCt++;
						}
						if (emptyCt == 1 && friendCt == 3)
							bestThreat[owner] = Math.max(2, bestThreat[owner]);
					}
				}
			}
		}
		for (int owner = 1; owner <= 2; ++owner)
		{
			scores[owner] += relocateThreatWt*bestThreat[owner];
			// The bonus grows exponentially with the best hexagon. ct=6 with the default weight
			// gives 64*100 = 6400, which dominates the other terms.
			scores[owner] += (1 << bestHexagon[owner])*bestHexWt;  // really do push for this.
		}
		// Shifts still owed to the mover are worth relocateWt each.
		if (numShifts > 0)
		{
			scores[mover] += relocateWt*numShifts;
		}
		return scores;
	}

	@Override
	public void nullMove()
	{
		// The previous player may be in the middle of a sequence of shifts, so the same board cannot
		// simply be passed on.  Instead that sequence is cut short and play passes to the next player.
		numShifts = 0;
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public boolean isStable()
	{
		// A state is only stable once all pending shifts have been made.
		if (numShifts == 0) return true;
		return false;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
//	     when doing the expansion, try the best move next.
	    int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	    // put the good ones first
	    int pos = 0;
		if (numShifts > 0)
		{
			// Each pass moves actions with the given score to the front, from 3 down to 0, giving
			// a bucket sort inside the random permutation.
			for (int sortingScore = 3; sortingScore >= 0; --sortingScore)
			{
				for (int j = pos+1; j < order.length; ++j)
				{
					int eidx = order[j] % numEmpties;
					int sidx = order[j] / numEmpties;
					int from = opponentPieceCell(sidx);
					int to = peekEmpties(eidx);
					// A shift scores 2 when its destination is outside every hexagon and 1 when it
					// takes a piece out of a hexagon.
					int score = (hexagonsByCell[0][to] == null ? 2 : 0) + (hexagonsByCell[0][from] == null ? 0 : 1);
					if (score == sortingScore)
					{
						int temp = order[pos];
						order[pos++] = order[j];
						order[j] = temp;
					}
				}
			}
			return order;
		}
		if (piecesPerPlayer[mover] > 0)
		{
			// a little bit of effort to move a piece somewhere by the first expansion
			for (int j = pos+1; j < order.length; ++j)
			{
				// In the placing phase the action index equals the empties index, so it can be
				// peeked at directly.
				int to = peekEmpties(order[j]);
				if (hexagonsByCell[0][to] != null)
				{
					int temp = order[pos];
					order[pos++] = order[j];
					order[j] = temp;
				}
			}
			return order;
		}
		else
		{
			generateActions();
			for (int sortingScore = 3; sortingScore >= 0; --sortingScore)
			{
				for (int j = pos+1; j < order.length; ++j)
				{
					ActionInstance ai = actions.get(order[j]);
					int to = ai.toCell(this);
					int from = ai.fromCell(this);
					// A move scores 2 for landing inside a hexagon and 1 for leaving a cell
					// outside any hexagon.
					int score = (hexagonsByCell[0][to] != null ? 2 : 0) + (hexagonsByCell[0][from] != null ? 0 : 1);
					if (score == sortingScore)
					{
						int temp = order[pos];
						order[pos++] = order[j];
						order[j] = temp;
					}
				}
			}
			return order;
		}
	}
}
