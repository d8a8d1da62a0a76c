package search.hash;

/**
 * Monte Carlo statistics shared by every tree node of one position: the visits and the sum of the
 * scores (and of their squares) for the player who moved into it.
 */
public class UctHashEntry implements HashEntry
{
	/**
	 * Sums over visits give the variance as scoreSq/visits - (score/visits)^2. For example, scores
	 * 1 and -1 give score 0, scoreSq 2 and visits 2, so the variance is 1.
	 */
	public int score;
	public int scoreSq;
	public int visits;
	public float mean;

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
		// As with the other kinds, a lookup by depth finds this entry only when depth -1 is asked
		// for.
		return -1;
	}
}
