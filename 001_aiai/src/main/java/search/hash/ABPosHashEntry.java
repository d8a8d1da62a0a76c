package search.hash;

/**
 * What the alpha-beta searches remember of a position: the best and killer moves, the cached
 * heuristic, and the value last found for it with the bounds that value proves.
 */
public class ABPosHashEntry implements HashEntry
{
	/**
	 * 2^30 - 1 marks an open bound. Its negation and small sums stay inside int.
	 */
	private static final int BOUND = 1073741823;

	/** Move that last improved the value here, or -1. */
	public int bestMove = -1;
	/** Move that last caused a cutoff here, or -1. */
	public int lastKiller = -1;
	/** Cached heuristic value; 0 means not yet computed. */
	public int heuristicValue;
	/** The active player's own part of the cached heuristic. */
	public int heuristicSelf;
	/** The value last found, with the pass (search depth) and ply it was found at. */
	public int lastV;
	public int lastSearchDepth = -1;
	public int lastDepth = -1;
	/** Bounds on the true value proved by the searches at lastSearchDepth and lastDepth. */
	public int lb = -BOUND;
	public int ub = BOUND;

	/**
	 * Records a value found with the window [minV, maxV] and returns it. A value on or below minV
	 * is an upper bound, one on or above maxV a lower bound, anything between is exact. Bounds from
	 * the same pass and ply are combined.
	 */
	public int setHistory(int searchDepth, int depth, int v, int minV, int maxV)
	{
		// Bounds proved by another pass or ply are discarded, since the value may differ at
		// another depth.
		if (searchDepth != lastSearchDepth || depth != lastDepth)
		{
			lb = -BOUND;
			ub = BOUND;
		}
		int newLb = lb;
		int newUb = ub;
		// For the window [-10, 10]: v = -10 caps ub at -10, v = 12 raises lb to 12, and v = 3
		// makes both 3.
		if (v <= minV)
			newUb = Math.min(newUb, v);
		else if (v >= maxV)
			newLb = Math.max(newLb, v);
		else
		{
			newLb = v;
			newUb = v;
		}
		// For example, a stored lb of 5 and a new fail-low v of 2 give ub 2 < lb 5, so the old
		// bound is dropped.
		if (newLb > newUb)
		{
			// Inconsistent with what was known: keep only the new result.
			newLb = (v <= minV) ? -BOUND : v;
			newUb = (v >= maxV) ? BOUND : v;
		}
		lb = newLb;
		ub = newUb;
		lastV = v;
		lastSearchDepth = searchDepth;
		lastDepth = depth;
		return v;
	}

	/**
	 * @return the value stored by this pass at this ply if it settles the window [minV, maxV], or
	 *         Integer.MIN_VALUE if the position has to be searched.
	 */
	public int checkLastVisit(int searchDepth, int depth, int minV, int maxV)
	{
		// Only a result stored by the same pass at the same ply is reused.
		if (searchDepth != lastSearchDepth || depth != lastDepth)
			return Integer.MIN_VALUE;
		if (lb == ub)
			return lb;
		// A lower bound at or above maxV already cuts off, and an upper bound at or below minV
		// cannot raise alpha.
		if (lb >= maxV)
			return lb;
		if (ub <= minV)
			return ub;
		// Callers must test for Integer.MIN_VALUE before using the result.
		return Integer.MIN_VALUE;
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
