package search.hash;

import java.lang.reflect.Constructor;

/**
 * A table of HashEntry-s of one class, keyed by position hash, sized for 2^bits entries. Every
 * entry sits in a slot of its own (open addressing), so table lists them all. The slots are
 * allocated as they are needed: the table starts with at most 2^INITIAL_BITS of them and doubles
 * when three quarters full. Entries are never evicted.
 */
public class HashTable
{
	private static final int INITIAL_BITS = 16;

	/** The slots; null where empty. */
	public HashEntry[] table;
	/** Entries held, lookups made, and lookups that did not find their entry. */
	public int records;
	public int requests;
	public int misses;

	private final Constructor<? extends HashEntry> constructor;
	private int mask;

	public HashTable(Class<? extends HashEntry> entryClass, int bits)
	{
		int size = 1 << Math.max(1, Math.min(INITIAL_BITS, bits));
		table = new HashEntry[size];
		mask = size - 1;
		try
		{
			constructor = entryClass.getDeclaredConstructor();
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException(entryClass.getName() + " needs a constructor without arguments", e);
		}
	}

	private int index(long hash)
	{
		long h = hash * 0x9E3779B97F4A7C15L;
		return (int)(h ^ (h >>> 32)) & mask;
	}

	/** @return the slot holding the hash (with the depth, unless anyDepth or the entry is not kept per depth), or the empty slot that ends its probe. */
	private int find(long hash, int depthFromRoot, boolean anyDepth)
	{
		int idx = index(hash);
		while (table[idx] != null)
		{
			HashEntry entry = table[idx];
			if (anyDepth || entry.depthFromRoot() < 0 ? entry.peekMatching(hash) == entry : entry.peekMatching(hash, depthFromRoot) == entry)
				return idx;
			idx = (idx + 1) & mask;
		}
		return idx;
	}

	private HashEntry create(long hash)
	{
		try
		{
			HashEntry entry = constructor.newInstance();
			entry.setHash(hash);
			return entry;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Can't create " + constructor.getDeclaringClass().getName(), e);
		}
	}

	/** Puts the entry into the empty slot idx, growing the table when it gets crowded. */
	private void insert(int idx, HashEntry entry)
	{
		entry.setNext(null);
		table[idx] = entry;
		records++;
		if (records > table.length - (table.length >> 2) && table.length < (1 << 30))
			grow();
	}

	private void grow()
	{
		HashEntry[] old = table;
		table = new HashEntry[old.length << 1];
		mask = table.length - 1;
		for (HashEntry entry : old)
		{
			if (entry == null)
				continue;
			int idx = index(entry.getHash());
			while (table[idx] != null)
				idx = (idx + 1) & mask;
			table[idx] = entry;
		}
	}

	private HashEntry getOrCreate(long hash, int depthFromRoot, boolean anyDepth)
	{
		requests++;
		int idx = find(hash, depthFromRoot, anyDepth);
		if (table[idx] != null)
			return table[idx];

		misses++;
		HashEntry entry = create(hash);
		insert(idx, entry);
		return entry;
	}

	/** @return the entry for the hash, created if there was none. */
	public HashEntry getOrCreate(long hash)
	{
		return getOrCreate(hash, -1, true);
	}

	/** @return the entry for the hash and depth from the root, created if there was none. */
	public HashEntry getOrCreate(long hash, int depthFromRoot)
	{
		return getOrCreate(hash, depthFromRoot, false);
	}

	/** @return the entry for the hash, or null if there is none. */
	public HashEntry getNoCreate(long hash)
	{
		requests++;
		HashEntry found = table[find(hash, -1, true)];
		if (found == null)
			misses++;
		return found;
	}

	/** Stores the entry under its own hash, in place of any entry held for that hash. A null entry is ignored. */
	public void setEntry(HashEntry entry)
	{
		if (entry == null)
			return;

		int idx = find(entry.getHash(), -1, true);
		if (table[idx] != null)
		{
			entry.setNext(null);
			table[idx] = entry;
		}
		else
			insert(idx, entry);
	}

	public String report()
	{
		return "records=" + records + "/" + table.length + " (" + (100L * records / table.length) + "% full)"
				+ ", requests=" + requests + ", misses=" + misses
				+ (requests > 0 ? " (" + (100L * (requests - misses) / requests) + "% hits)" : "");
	}
}
