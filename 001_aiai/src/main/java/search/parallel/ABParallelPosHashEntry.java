package search.parallel;

/**
 * What the parallel alpha-beta workers share about a position: best, line and killer moves, the
 * cached heuristic, and the value last found with the bounds it proves (from the side to move).
 */
public class ABParallelPosHashEntry
{
	private static final int BOUND = 1073741823;

	/**
	 * The full key; collisionCt counts lookups with another key that land on this slot.
	 */
	public final long hash;
	/** Lookups of other positions that landed on this entry's slot. */
	public int collisionCt;

	/**
	 * Volatile, because these fields are read and written without the lock.
	 */
	private volatile int bestMove = -1;
	private volatile int lineMove = -1;
	private volatile int lastKiller = -1;
	/** 0 means not yet computed. */
	private volatile int heuristicValue;

	/**
	 * These four fields change only under the lock, in setHistory and checkLastVisit.
	 */
	private int lastSearchDepth = -1;
	private int lastDepth = -1;
	private int lb = -BOUND;
	private int ub = BOUND;

	public ABParallelPosHashEntry(long hash)
	{
		this.hash = hash;
	}

	/**
	 * Records a value found with the window [minV, maxV] and returns it: on or below minV it is an
	 * upper bound, on or above maxV a lower bound, otherwise exact. Bounds of the same pass and ply
	 * are combined.
	 */
	public synchronized int setHistory(int searchDepth, int depth, int v, int minV, int maxV)
	{
		// Bounds from another pass or ply are discarded, not merged.
		if (searchDepth != lastSearchDepth || depth != lastDepth)
		{
			lb = -BOUND;
			ub = BOUND;
		}
		int newLb = lb;
		int newUb = ub;
		// With window [-50, 50], v = -80 gives ub = -80, v = 60 gives lb = 60, and v = 10 gives lb
		// = ub = 10.
		if (v <= minV)
			newUb = Math.min(newUb, v);
		else if (v >= maxV)
			newLb = Math.max(newLb, v);
		else
		{
			newLb = v;
			newUb = v;
		}
		// Crossed bounds keep only what this result proves.
		if (newLb > newUb)
		{
			newLb = (v <= minV) ? -BOUND : v;
			newUb = (v >= maxV) ? BOUND : v;
		}
		lb = newLb;
		ub = newUb;
		lastSearchDepth = searchDepth;
		lastDepth = depth;
		return v;
	}

	/**
	 * @return the value stored in this pass at this ply if it settles the window [minV, maxV], or
	 *         Integer.MIN_VALUE if the position has to be searched.
	 */
	public synchronized int checkLastVisit(int searchDepth, int depth, int minV, int maxV)
	{
		// MIN_VALUE lies outside ±BOUND, so it cannot be mistaken for a score.
		if (searchDepth != lastSearchDepth || depth != lastDepth)
			return Integer.MIN_VALUE;
		// Exact, or failed high past maxV: either way the stored lower bound settles the window.
		if (lb == ub || lb >= maxV)
			return lb;
		if (ub <= minV)
			return ub;
		return Integer.MIN_VALUE;
	}

	public int getBestMove()
	{
		return bestMove;
	}

	public void setBestMove(int bestMove)
	{
		this.bestMove = bestMove;
	}

	/** @return the move that continues the principal variation from here, or -1. */
	public int getLineMove()
	{
		return lineMove;
	}

	public void setLineMove(int lineMove)
	{
		this.lineMove = lineMove;
	}

	public int getLastKiller()
	{
		return lastKiller;
	}

	public void setLastKiller(int lastKiller)
	{
		this.lastKiller = lastKiller;
	}

	public int getHeuristicValue()
	{
		return heuristicValue;
	}

	public void setHeuristicValue(int heuristicValue)
	{
		this.heuristicValue = heuristicValue;
	}
}
