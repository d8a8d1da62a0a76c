// A sample external game for ExternalGameManager (external.ExternalGame): tic-tac-toe on a 3x3 board.

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import external.ExternalGame;

public class TicTacToe implements ExternalGame
	{
	private static final int[][] LINES = { {0,1,2}, {3,4,5}, {6,7,8}, {0,3,6}, {1,4,7}, {2,5,8}, {0,4,8}, {2,4,6} };
	private static final long[][] ZOBRIST = new long[3][9];
	private static final long TURN_HASH;
	static
		{
		long x = 0x9E3779B97F4A7C15L;
		for (int p = 1; p <= 2; p++) for (int c = 0; c < 9; c++) ZOBRIST[p][c] = x = mix(x);
		TURN_HASH = mix(x);
		}

	private String[] names = { "Player 1", "Player 2" };
	private int[] board = new int[9];
	private int toMove = 1;
	private int winner = 0;
	private int filled = 0;
	private long hash = 0;

	private static long mix(long z)
		{
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
		}

	@Override
	public void init(String jsonConfig)
		{
		// The player names are those of the "agent" list, so drawables() can name the owners.
		int at = jsonConfig.indexOf("\"agent\"");
		if (at >= 0)
			{
			int end = jsonConfig.indexOf(']', at);
			Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(jsonConfig.substring(at, end < 0 ? jsonConfig.length() : end));
			for (int i = 0; i < 2 && m.find(); i++) names[i] = m.group(1);
			}
		board = new int[9];
		toMove = 1;
		winner = 0;
		filled = 0;
		hash = 0;
		}

	@Override
	public ExternalGame deepCopy()
		{
		TicTacToe copy = new TicTacToe();
		copy.names = names;
		copy.board = board.clone();
		copy.toMove = toMove;
		copy.winner = winner;
		copy.filled = filled;
		copy.hash = hash;
		return copy;
		}

	private int nthEmpty(int n)
		{
		for (int c = 0; c < 9; c++) if (board[c] == 0 && n-- == 0) return c;
		throw new IllegalArgumentException("No move " + n);
		}

	@Override
	public long hash(int moveIndex)
		{
		if (moveIndex < 0) return hash;
		return hash ^ ZOBRIST[toMove][nthEmpty(moveIndex)] ^ TURN_HASH;
		}

	@Override
	public int numMoves()
		{
		return isTerminal() ? 0 : 9 - filled;
		}

	@Override
	public void applyNthMove(int n)
		{
		int cell = nthEmpty(n);
		board[cell] = toMove;
		filled++;
		hash ^= ZOBRIST[toMove][cell] ^ TURN_HASH;
		for (int[] line : LINES)
			if (board[line[0]] == toMove && board[line[1]] == toMove && board[line[2]] == toMove) winner = toMove;
		toMove = 3 - toMove;
		}

	private static String cellName(int cell)
		{
		return (char) ('a' + cell % 3) + String.valueOf(1 + cell / 3);
		}

	@Override
	public String actionDescription(int n)
		{
		return cellName(nthEmpty(n));
		}

	@Override
	public Iterable<String> drawables()
		{
		List<String> items = new ArrayList<>();
		for (int c = 0; c < 9; c++) if (board[c] != 0) items.add("stone#" + names[board[c] - 1] + "#" + cellName(c));
		return items;
		}

	@Override
	public int getOwner()
		{
		return toMove;
		}

	@Override
	public boolean isTerminal()
		{
		return winner != 0 || filled == 9;
		}

	@Override
	public int mcScore(int player)
		{
		if (winner == 0) return 0;
		return winner == player ? 1 : -1;
		}

	@Override
	public String stateDescription()
		{
		if (winner != 0) return names[winner - 1] + " has three in a row";
		if (filled == 9) return "Draw";
		return names[toMove - 1] + " to move";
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

	/** Each player scores the lines still open to them, weighted by how many stones they hold there. */
	@Override
	public int[] calcHeuristics()
		{
		int[] score = new int[3];
		for (int[] line : LINES)
			{
			int[] count = new int[3];
			for (int c : line) count[board[c]]++;
			if (count[2] == 0 && count[1] > 0) score[1] += count[1] * count[1];
			if (count[1] == 0 && count[2] > 0) score[2] += count[2] * count[2];
			}
		return score;
		}

	@Override
	public boolean isStable()
		{
		return true;
		}

	/** The centre first, then the corners, then the edges. */
	@Override
	public int[] recommendedMoveOrder()
		{
		int n = numMoves();
		int[] order = new int[n];
		int k = 0;
		for (int pass = 0; pass < 3; pass++)
			{
			int idx = 0;
			for (int c = 0; c < 9; c++)
				{
				if (board[c] != 0) continue;
				int kind = c == 4 ? 0 : (c % 2 == 0 ? 1 : 2);
				if (kind == pass) order[k++] = idx;
				idx++;
				}
			}
		return order;
		}
	}
