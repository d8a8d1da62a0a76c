package search.hash;

/**
 * Move-ordering statistics of the alpha-beta searches for one move, keyed by its relative action
 * hash: how often it was tried without a cutoff (butterfly), how often it caused one (history),
 * and the hash of the reply that refuted it (counter move).
 */
public class ABMoveHashEntry implements HashEntry
{
	public int butterflyValue;
	public int histValue;
	public long counterMove;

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
		// HashTable stores entries with next set to null, so there this checks only the entry
		// itself.
		while (test != null && test.getHash() != thash)
			test = test.next();
		return test;
	}

	@Override
	public HashEntry addToHead(HashEntry toAdd)
	{
		// This entry's own next link is left unchanged.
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
		// With -1 here, a lookup by depth finds this entry only when depth -1 is asked for.
		return -1;
	}
}
