package search.hash;

import java.util.Arrays;

/**
 * The games of the opening book that passed through a position, as the hashes of their final
 * positions (the keys of their GameEntry-s), stored as the line grefs|hash|game,game,...
 */
public class GameReference implements HashEntry
{
	private static final String SEPARATOR = "|";

	public long[] gameHashes = new long[0];

	public GameReference()
	{
	}

	/** Reads a line written by toFileEntry. */
	public GameReference(String fileEntry)
	{
		// The limit -1 keeps a trailing empty field. The length check also accepts a line with no
		// third field, and both mean no games.
		String[] fields = fileEntry.split("\\|", -1);
		this.hash = Long.parseUnsignedLong(fields[1], 16);
		if (fields.length > 2 && !fields[2].isEmpty())
		{
			String[] items = fields[2].split(",");
			gameHashes = new long[items.length];
			for (int i = 0; i < items.length; i++)
				gameHashes[i] = Long.parseUnsignedLong(items[i].trim(), 16);
		}
	}

	/** Adds a game; @return false if it was already referenced. */
	public boolean update(long gameHash)
	{
		// A linear scan keeps duplicates out. Each add grows the array by exactly one slot.
		for (long known : gameHashes)
		{
			if (known == gameHash)
				return false;
		}
		gameHashes = Arrays.copyOf(gameHashes, gameHashes.length + 1);
		gameHashes[gameHashes.length - 1] = gameHash;
		return true;
	}

	public String toFileEntry()
	{
		// For example, hash 16 with games {10, 255} gives "grefs|10|a,ff". With no games it gives
		// "grefs|10|", which reads back as an empty list.
		StringBuilder sb = new StringBuilder("grefs").append(SEPARATOR).append(Long.toHexString(hash)).append(SEPARATOR);
		for (int i = 0; i < gameHashes.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(Long.toHexString(gameHashes[i]));
		}
		return sb.toString();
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
