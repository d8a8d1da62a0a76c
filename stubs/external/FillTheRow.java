// A sample external game for ExternalGameManagerV2 (external.ExternalGameV2): a take-away game on one row, each turn fill the next 1 to 3 cells, who fills the last cell wins.

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import external.ExternalGameV2;

public class FillTheRow implements ExternalGameV2
	{
	private static final int MAX_TAKE = 3;

	private String[] names = { "Player 1", "Player 2" };
	private int length = 10;
	private int[] row = new int[length];
	private int filled = 0;
	private int toMove = 1;
	private int winner = 0;
	private long hash = 0;

	private static long mix(long z)
		{
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
		}

	private static long cellHash(int player, int cell)
		{
		return mix(player * 1000003L + cell);
		}

	private static final long TURN_HASH = mix(-1);

	/** Reads the row length from "topology"/"cols" and the player names from "agent". */
	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String,Object> config)
		{
		Object topology = config.get("topology");
		if (topology instanceof Map && ((Map<String,Object>) topology).get("cols") instanceof Number)
			length = ((Number) ((Map<String,Object>) topology).get("cols")).intValue();
		Object agents = config.get("agent");
		if (agents instanceof List)
			{
			List<Object> list = (List<Object>) agents;
			for (int i = 0; i < 2 && i < list.size(); i++)
				if (list.get(i) instanceof Map && ((Map<String,Object>) list.get(i)).get("name") instanceof String)
					names[i] = (String) ((Map<String,Object>) list.get(i)).get("name");
			}
		row = new int[length];
		filled = 0;
		toMove = 1;
		winner = 0;
		hash = 0;
		}

	@Override
	public ExternalGameV2 deepCopy()
		{
		FillTheRow copy = new FillTheRow();
		copy.names = names;
		copy.length = length;
		copy.row = row.clone();
		copy.filled = filled;
		copy.toMove = toMove;
		copy.winner = winner;
		copy.hash = hash;
		return copy;
		}

	/** Move n fills n+1 cells. */
	@Override
	public long hash(int moveIndex)
		{
		if (moveIndex < 0) return hash;
		long delta = TURN_HASH;
		for (int c = filled; c <= filled + moveIndex; c++) delta ^= cellHash(toMove, c);
		return delta;
		}

	@Override
	public int numMoves()
		{
		return Math.min(MAX_TAKE, length - filled);
		}

	@Override
	public void applyNthMove(int n)
		{
		hash ^= hash(n);
		for (int i = 0; i <= n; i++) row[filled++] = toMove;
		if (filled == length) winner = toMove;
		toMove = 3 - toMove;
		}

	private static String cellName(int cell)
		{
		if (cell < 26) return (char) ('a' + cell) + "1";
		return (char) ('a' + cell / 26 - 1) + "" + (char) ('a' + cell % 26) + "1";
		}

	/** A move is named by the last cell it fills, so each move has its own name. */
	@Override
	public String actionDescription(int n)
		{
		return cellName(filled + n);
		}

	@Override
	public List<String> drawables()
		{
		List<String> items = new ArrayList<>();
		for (int c = 0; c < filled; c++) items.add("stone#" + names[row[c] - 1] + "#" + cellName(c));
		return items;
		}

	@Override
	public long getOwner()
		{
		return toMove;
		}

	@Override
	public boolean isTerminal()
		{
		return filled == length;
		}

	@Override
	public long mcScore(int player)
		{
		if (winner == 0) return 0;
		return winner == player ? 1 : -1;
		}

	@Override
	public String stateDescription()
		{
		if (winner != 0) return names[winner - 1] + " filled the last cell";
		return names[toMove - 1] + " to move, " + (length - filled) + " cells left";
		}

	@Override
	public void nullMove()
		{
		toMove = 3 - toMove;
		hash ^= TURN_HASH;
		}

	@Override
	public boolean isHeuristic()
		{
		return true;
		}

	/** The player to move wins with perfect play unless the cells left are a multiple of MAX_TAKE+1. */
	@Override
	public int[] calcHeuristics()
		{
		int[] score = new int[3];
		if (isTerminal())
			{
			score[winner] = 1;
			return score;
			}
		boolean moverWins = (length - filled) % (MAX_TAKE + 1) != 0;
		score[moverWins ? toMove : 3 - toMove] = 1;
		return score;
		}

	@Override
	public boolean isStable()
		{
		return true;
		}

	/** The move that leaves a multiple of MAX_TAKE+1 cells first, then the others. */
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
		{
		int n = numMoves();
		int[] order = new int[n];
		int best = (length - filled) % (MAX_TAKE + 1) - 1;
		int k = 0;
		if (best >= 0 && best < n) order[k++] = best;
		for (int i = 0; i < n; i++) if (i != best) order[k++] = i;
		return order;
		}
	}
