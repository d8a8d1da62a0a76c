package game.ken_shoda;

import aiai.core.domain.GenericFactory;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.StrictPlacementGame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class YavalaxLineGames extends StrictPlacementGame implements MinimaxGame
{
	protected int[]			board, cellHistory;
	int[][]					influence;
	

	/** The number of line axes, i.e. half the number of directions.*/
	int						numLines;

	// AI variables
	boolean					smartPlayouts;
	Weights					weights;			// Weights read from the JSON settings.

	boolean					isTest;

	int[]					centreDistances;	// distance^2 from centre.
	int[]					lineLengthsByDistance;

	public YavalaxLineGames()
	{
	}


	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		Object topMap = JSONUtilities.searchValueForKey(json, "topology");
		topology = (Topology) GenericFactory.instance(resolver, topMap, "topology.SquareAll");

		int numCells = topology.cellCount();
		influence = new int[numPlayers + 1][numCells];
		numLines = topology.numDirections() >> 1;
		lineLengthsByDistance = new int[numLines];

		board = new int[numCells];
		cellHistory = new int[numCells];
		smartPlayouts = JSONUtilities.findBoolean(json, "smartPlayouts", false);
		weights = new Weights(json);
		isTest = JSONUtilities.findBoolean(json, "isTest", false);

		centreDistances = new int[topology.cellCount()];
		// Centre at half the grid dimensions; for size 11 that is (5.5, 5.5), so no cell lies at
		// distance zero, and the squared distance is truncated to an int.
		double cx = topology.dimensions()[0] / 2.0;
		double cy = topology.dimensions()[1] / 2.0;
		for (int cell = 0; cell < centreDistances.length; cell++)
		{
			int[] coords = topology.getCell(cell).gridPos;
			centreDistances[cell] = (int) (((coords[0] - cx) * (coords[0] - cx)) + ((coords[1] - cy) * (coords[1] - cy)));
		}
	}


	public YavalaxLineGames(YavalaxLineGames target)
	{
		super(target);
		board = target.board.clone();
		cellHistory = target.cellHistory.clone();
		// Only the per-player rows are copied; row 0 stays null here, so code must not read
		// influence[0] on a copy.
		influence = new int[target.numPlayers + 1][];
		for (int p = 1; p <= target.numPlayers; ++p)
			influence[p] = target.influence[p].clone();

		numLines = target.numLines;
		smartPlayouts = target.smartPlayouts;
		// Read-only tables and weights are shared between copies rather than cloned.
		weights = target.weights;
		centreDistances = target.centreDistances;
		lineLengthsByDistance = target.lineLengthsByDistance;
		isTest = target.isTest;
	}


	@Override
	public Map<String, Object> mglDefaults()
	{
		Map<String, Object> defaults = super.mglDefaults();
		defaults.put("size", 11);
		defaults.put("detail.name", "Hex");
		return defaults;
	}


	@Override
	public boolean isTerminal()
	{
		if (winner == 0 && numEmpties() != 0)
			return false;
		return true;
	}


	@Override
	public void applyActionForCell(int cell)
	{
		board[cell] = mover;

		// Must be stored before advancePlayer, which is expected to raise histCount;
		// recommendedMoveOrder reads the last moves back from this array.
		cellHistory[histCount] = cell;

		doLineTests(cell);


		// Runs after doLineTests so that a win or loss made by the final placement takes
		// precedence over the draw.
		if (winner == 0 && numEmpties() == 0)
			winner = -1; // Draw if no winner and board full.

		advancePlayer();
	}


	@Override
	public int peekNextPlayer()
	{
		// Turn order by move count, not alternation: counts 0 and 1 give player 2, counts 2 and 3
		// give player 1, counts 4 and 5 give player 2 again, so each player moves twice in a row
		// after the opening move.
		return (histCount & 2) == 0 ? 2 : 1;
	}


	@Override
	public YavalaxLineGames deepCopy()
	{
		return new YavalaxLineGames(this);
	}

	// ------------------------------------------ Line Utilities -----------------------------------------

	private static final int[]	OPP			= new int[] { 4, 5, 6, 7 };


	/**
	 * Checks the four axes through the newly placed stone, so only lines that include this cell
	 * can change the result.
	 */
	private void doLineTests(int cell)
	{
		int numWonLines = 0;
		for (int d = 0; d < OPP.length; ++d)
		{
			int len = countLine(mover, cell, d);
			if (len > 4)
			{
				// A run longer than four loses at once for the mover; "mover ^ 3" maps player 1 to
				// 2 and 2 to 1, so this assumes exactly two players.
				winner = mover ^ 3;
				return;
			}
			else if (len == 4)
			{
				++numWonLines;
			}
		}

		// test for win
		if (numWonLines >= 2)
		{
			winner = mover;
		}
		else if (numWonLines == 1) // a single line of four loses.
		{
			winner = mover ^ 3;
		}
	}


	/**
	 * Counts the run of the player's stones through cell along axis d and its opposite, including
	 * the cell itself, which is counted whether or not it is occupied. OPP assumes directions d
	 * and d+4 are opposite.
	 */
	private final int countLine(int player, int cell, int d)
	{
		int dO = OPP[d];

		// Get Player lines.
		int len = 1;
		int pos = topology.adjacencies()[cell][d];
		while (pos >= 0 && board[pos] == player)
		{
			++len;
			pos = topology.adjacencies()[pos][d];
		}
		pos = topology.adjacencies()[cell][dO];
		while (pos >= 0 && board[pos] == player)
		{
			++len;
			pos = topology.adjacencies()[pos][dO];
		}
		return len;
	}


	// ------------------------------------------ Heuristic -----------------------------------------

	// Note on function:
	// The classification values are added together for a cell to determine cell danger.

	enum Classification
	{
		NONE, FORCE, INDIRECT, THREAT, WIN, LOSS, DRAW // All along one line.
	}


	/**
	 * For a given direction and player
	 * @param d
	 * @param player
	 * @param cellId
	 * @return the Classification of the line, WIN, LOSS, FORCE, INDIRECT, THREAT or NONE.
	 */
	private Classification classify(int d, int player, int cellId)
	{
		// Opposite direction index; this assumes the topology numbers opposite directions numLines
		// apart, which the fixed OPP table also assumes when numLines is 4.
		int dO = d + numLines;

		int[][] adjacencies = topology.adjacencies();

		int len = 1; // counts player run length.
		int trailing1 = 0, trailing1b = 0, trailing2 = 0, trailing2b = 0;
		int afterGap1 = 0, afterGap2 = 0;

		// check trailing cells in line1.
		int pos = adjacencies[cellId][d];
		while (pos >= 0 && board[pos] == player)
		{
			++len;
			pos = adjacencies[pos][d];
		}

		while (pos >= 0 && board[pos] == 0)
		{
			++trailing1;
			pos = adjacencies[pos][d];
		}
		while (pos >= 0 && board[pos] == player)
		{
			++afterGap1;
			pos = adjacencies[pos][d];
		}
		while (pos >= 0 && board[pos] == 0)
		{
			++trailing1b;
			pos = adjacencies[pos][d];
		}

		// check trailing cells in the opposite direction.
		pos = adjacencies[cellId][dO];
		while (pos >= 0 && board[pos] == player)
		{
			++len;
			pos = adjacencies[pos][dO];
		}
		while (pos >= 0 && board[pos] == 0)
		{
			++trailing2;
			pos = adjacencies[pos][dO];
		}
		while (pos >= 0 && board[pos] == player)
		{
			++afterGap2;
			pos = adjacencies[pos][dO];
		}
		while (pos >= 0 && board[pos] == 0)
		{
			++trailing2b;
			pos = adjacencies[pos][dO];
		}


		// Infilling to make a run of 4.
		if (len == 4) return Classification.WIN;

		// A run of 3 with room at both ends.
		else if (len == 3 && trailing1 > 0 && trailing2 > 0) return Classification.INDIRECT;

		// Force a direct Win or direct threat. 
		else if ((len == 3 && (trailing1 > 0 || trailing2 > 0)) || //
				(trailing1 == 1 && len + afterGap1 == 3) || //
				(trailing2 == 1 && len + afterGap2 == 3)) return Classification.FORCE;

		// For the 2's, see if it gives an indirect threat.
		// Note, this doesn't consider blocks.
		else if (len == 2 && ((trailing1 > 1 && trailing2 > 1) || //
				(trailing1 == 1 && trailing2 > 1) || //
				(trailing1 > 1 && trailing2 == 1))) return Classification.THREAT;
		else if (len > 4) return Classification.LOSS;

		// Must have trailing on both sides for a single stone to signify threat.
		else if (trailing1 == 0 || trailing2 == 0) return Classification.NONE;

		// For single threat in each line, one stone with room for expansion, consider to be a soft threat.
		else if ((trailing1 == 1 && trailing1b > 0 && afterGap1 + len == 2) || //
				(trailing2 == 1 && trailing2b > 0 && afterGap2 + len == 2)) return Classification.THREAT;

		else
			return Classification.NONE;
	}


	private final static int[]	NO_BLOCKS	= new int[] {};


	/**
	 * Returns up to six empty cells within three steps each way of the cell, stopping at an
	 * opponent stone, but only when the player's stones there form a run of two or more with this
	 * one; the array can hold all six.
	 */
	private int[] blocks(int d, int player, int cellId)
	{
		int dO = d + numLines;
		int[][] adjacencies = topology.adjacencies();
		int[] interesting = new int[6];
		int pos = adjacencies[cellId][d], bck = adjacencies[cellId][dO];
		int len = 1, count = 0, icount = 0;
		// Own stones after a gap are still counted in len, so len counts stones near the cell, not
		// one unbroken run.
		while (count < 3 && pos >= 0) // look at most 3 cells this way.
		{
			++count;
			if (board[pos] == player)
			{
				++len;
			}
			else if (board[pos] == 0)
			{
				interesting[icount++] = pos;
			}
			else
				break;
			pos = adjacencies[pos][d];
		}

		count = 0;
		while (count < 3 && bck >= 0) // look at most 3 cells the other way.
		{
			++count;
			if (board[bck] == player)
			{
				++len;
			}
			else if (board[bck] == 0)
			{
				interesting[icount++] = bck;
			}
			else
				break;
			bck = adjacencies[bck][dO];
		}

		// Returns the shared empty array, so callers must not write into the result.
		if (len > 1 && icount > 0)
			return Arrays.copyOf(interesting, icount);
		else
			return NO_BLOCKS;
	}


	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}


	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		int numCells = topology.cellCount();

		if (this.isTerminal())
		{
			for (int cell = 0; cell < numCells; ++cell)
			{
				int owner = board[cell];
				if (owner != 0)
				{
					boolean found = false;
					for (int d = 0; d < 4; ++d)
					{
						int len = countLine(owner, cell, d);
						found |= len >= 4;
					}
					results.add(new DrawableItem(cell, GoStoneSkin.key(owner) + (found ? "" : "x")));
				}
			}
		}
		else
		{
			for (int cell = 0; cell < numCells; ++cell)
			{
				int owner = board[cell];
				if (owner != 0) results.add(new DrawableItem(cell, GoStoneSkin.class.getSimpleName() + "#" + owner));
			}
		}

		return results;
	}


	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}


	/**
	 * distance squared between two points, 0 if either is null.
	 */
	final static int sqDiff(int[] a, int[] b)
	{
		return a == null || b == null ? 0 : ((a[0] - b[0]) * (a[0] - b[0])) + ((a[1] - b[1]) * (a[1] - b[1]));
	}


	/**
	 * Classify a cell for a player over all four lines.
	 * @param player
	 * @param cell
	 * @return the combined Classification of the cell.
	 */
	private Classification classify(int player, int cell)
	{
		// Two WIN axes return at once; a single WIN on its own is never reported by this method.
		int cellThreats = 0;
		int wins = 0;
		for (int d = 0; d < 4; ++d)
		{
			Classification c = classify(d, player, cell);
			switch (c)
			{
				case WIN:
					++wins;
					if (wins > 1) return c;
					break;
				case FORCE:
				case THREAT:
					++cellThreats;
					break;
				case INDIRECT:
					cellThreats += 2; // forces response
					break;
				case LOSS:
				case DRAW:
					return c; // short cut.
			}
		}

		// For example, one INDIRECT axis plus one THREAT axis makes 3 and counts as INDIRECT,
		// while two THREAT axes make only 2 and stay THREAT.
		if (cellThreats > 2)
			return Classification.INDIRECT;
		else if (cellThreats > 0) return Classification.THREAT;
		return Classification.NONE;
	}


	@Override
	public int[] calcHeuristics()
	{
		int[] scores = new int[numPlayers + 1];
		boolean isWin[] = new boolean[numPlayers + 1];

		for (int player = 1; player <= numPlayers; ++player)
		{
			int deadCells = 0;
			for (int cell = 0; cell < topology.cellCount(); ++cell)
			{
				// Stops scanning once a win is found, so stone-centrality points for later cells
				// are not added; the score is replaced just below in any case.
				if (isWin[player]) break;

				final int owner = board[cell];
				if (owner == 0)
				{
					Classification c = classify(player, cell);
					switch (c)
					{
						case THREAT:
						case FORCE:
							scores[player] += ((player == mover) ? weights.singleThreatWt : weights.delayedSingleThreatWt);
							break;
						case INDIRECT:
							scores[player] += ((player == mover) ? weights.immediateThreatWt : weights.delayedThreatWt);
							break;
						case WIN:
							isWin[player] = true;
							break;
						case LOSS:
						case DRAW:
							++deadCells;
							break;
					}
				}
				else
				{
					// For example, with 121 cells a stone at squared distance 21 from the centre
					// scores 100; centreWt is not applied here.
					final int distance = centreDistances.length - this.centreDistances[cell];
					scores[owner] += distance;
				}
			}
			scores[player] -= (deadCells * weights.deadCellWt);
			// A win overrides all other terms; with the defaults this gives 100000 for the mover
			// and 50000 for the other player.
			if (isWin[player]) scores[player] = 1000 * (player == mover ? weights.immediateWinWt : weights.delayedWinWt);
		}

		return scores;
	}


	@Override
	public void nullMove()
	{
		defaultNullMove();
	}


	@Override
	public boolean isStable()
	{
		return true;
	}


	/**
	 * Returns an immediate win or a block of an opponent double line if found,
	 * else the threatening cells and blocks near recent opponent moves,
	 * else a random order.
	 */
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// Holds indices into empties, not cell numbers; every array returned from here uses the
		// same indexing.
		int[] order = FastMaths.randomPermutation(ThreadLocalRandom.current(), numEmpties());
		if (histCount < 2) return order;
		boolean[] cellsInList = new boolean[board.length];
		int[] results = new int[numEmpties()];
		int resCount = 0;

		// Look for wins, forces and threats.
		for (int eidx : order)
		{
			int cell = empties[eidx];
			Classification c = classify(mover, cell);
			if (c == Classification.WIN)
			{
				return new int[] { eidx };
			}
			else if (c == Classification.INDIRECT || c == Classification.FORCE || c == Classification.THREAT)
			{
				results[resCount++] = eidx;
				cellsInList[cell] = true;
			}
		}
		// True only on the first of a player's two consecutive moves, since the next mover is then
		// the opponent; only then is it worth blocking a cell where the opponent would complete
		// two lines of four.
		if (mover != peekNextPlayer()) // look for cells where the opponent could complete two lines.
		{
			for (int eidx : order)
			{
				int cell = empties[eidx];
				int wins = 0, losses = 0;
				for (int d = 0; d < 4; ++d)
				{
					int len = countLine(mover ^ 3, cell, d);
					if (len == 4)
					{
						++wins;
					}
					if (len > 4) ++losses;
				}
				if (losses == 0 && wins >= 2)
				{
					return new int[] { eidx };
				}
			}
		}

		// Look for defense.
		for (int h = Math.max(0, histCount - 4); h < histCount; ++h)
		{
			int lastCell = cellHistory[h];
			if (board[lastCell] != mover)
			{
				int[] blockCells = null;
				for (int d = 0; d < 4; ++d)
				{
					blockCells = blocks(d, board[lastCell], lastCell);
					for (int cell : blockCells)
					{
						if (!cellsInList[cell])
						{
							// The cellsInList check ensures a cell is never added twice, so
							// results cannot grow beyond the number of empty cells.
							results[resCount++] = findInEmpties(cell);
							cellsInList[cell] = true;
						}
					}
				}
			}
		}

		final boolean isForced = resCount > 0;
		if (isForced)
			return resCount < results.length ? Arrays.copyOf(results, resCount) : results;
		else
			return order;
	}


	@Override
	public boolean isHeuristic()
	{
		return true;
	}

	// ---------------------------------------------- AI ----------------------------------------------


	class Weights
	{
		final int	immediateWinWt, delayedWinWt;
		final int	immediateThreatWt, delayedThreatWt;
		final int	singleThreatWt, delayedSingleThreatWt;
		final int	deadCellWt;					// Penalty for loss/ draw cells.
		final int	centreWt;
		final int	maxMovesToConsider;			// max move to consider 
		final boolean useLocal;

		public Weights(Object json)
		{
			// weights for Heuristic.
			immediateWinWt = JSONUtilities.findInt(json, "immediateWinWt", 100);
			delayedWinWt = JSONUtilities.findInt(json, "delayedWinWt", 50);
			immediateThreatWt = JSONUtilities.findInt(json, "immediateThreatWt", 100);
			delayedThreatWt = JSONUtilities.findInt(json, "delayedThreatWt", 50);
			singleThreatWt = JSONUtilities.findInt(json, "singleThreatWt", 10);
			delayedSingleThreatWt = JSONUtilities.findInt(json, "delayedSingleThreatWt", 5);
			deadCellWt = JSONUtilities.findInt(json, "deadCellWt", 10);
			centreWt = JSONUtilities.findInt(json, "centreWt", 1);
			maxMovesToConsider = JSONUtilities.findInt(json, "maxMovesToConsider", 100);
			useLocal = JSONUtilities.findBoolean(json, "useLocal", false);
		}
	}
}
