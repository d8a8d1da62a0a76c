package search.hash;

import java.util.Arrays;

/**
 * A whole game of the opening book, keyed by the hash of its final position: its moves and the
 * result for each player, stored as the line game|hash|moves|results.
 */
public class GameEntry implements HashEntry
{
	private static final String SEPARATOR = "|";

	/** The action indices played from the initial state. */
	public int[] moveRecords = new int[0];
	/** The result for each player, indexed from 1. */
	public int[] scores = new int[0];

	public GameEntry()
	{
	}

	/** Reads a line written by toFileEntry. */
	public GameEntry(String fileEntry)
	{
		// The limit -1 keeps trailing empty fields, so "game|ff||" still has four fields. Field 0,
		// the tag, is not checked.
		String[] fields = fileEntry.split("\\|", -1);
		// Unsigned hex, matching what Long.toHexString writes in toFileEntry.
		this.hash = Long.parseUnsignedLong(fields[1], 16);
		this.moveRecords = parseInts(fields[2]);
		this.scores = parseInts(fields[3]);
	}

	private static int[] parseInts(String list)
	{
		// Without this check, "".split(",") gives one empty item and parseInt would throw.
		if (list.isEmpty())
			return new int[0];
		String[] items = list.split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++)
			values[i] = Integer.parseInt(items[i].trim());
		return values;
	}

	private static String joinInts(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/** Records the game's moves and results, replacing any stored before. */
	public void update(int[] moves, int[] results)
	{
		// Copies, so later changes to the caller's arrays do not reach the entry.
		moveRecords = Arrays.copyOf(moves, moves.length);
		scores = Arrays.copyOf(results, results.length);
	}

	public String toFileEntry()
	{
		// For example, hash 255, moves {3, 0} and scores {1, -1} give "game|ff|3,0|1,-1". Empty
		// arrays give empty fields, which the constructor reads back as empty.
		return "game" + SEPARATOR + Long.toHexString(hash) + SEPARATOR + joinInts(moveRecords) + SEPARATOR + joinInts(scores);
	}

	private long hash;
	private HashEntry next;

	@Override
	public long getHash()
	{
		return hash;
	}

	@Override
	public void setHash(long hash)
	{
		this.hash = hash;
	}

	@Override
	public HashEntry next()
	{
		return next;
	}

	@Override
	public HashEntry setNext(HashEntry toAdd)
	{
		this.next = toAdd;
		return toAdd;
	}

	@Override
	public HashEntry peekMatching(long thash)
	{
		HashEntry test = this;
		while (test != null && test.getHash() != thash)
			test = test.next();
		return test;
	}

	@Override
	public HashEntry addToHead(HashEntry toAdd)
	{
		toAdd.setNext(this);
		return toAdd;
	}

	@Override
	public HashEntry peekMatching(long thash, int depthFromRoot)
	{
		HashEntry test = this;
		while (test != null && (test.getHash() != thash || test.depthFromRoot() != depthFromRoot))
			test = test.next();
		return test;
	}

	/** Entries of this kind are not kept per depth. */
	@Override
	public int depthFromRoot()
	{
		return -1;
	}
}
