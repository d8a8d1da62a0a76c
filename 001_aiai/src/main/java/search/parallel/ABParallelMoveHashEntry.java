package search.parallel;

/**
 * Move-ordering statistics shared by the parallel alpha-beta workers for one move: tries without a
 * cutoff (butterfly) and cutoffs (history). Races between workers only blur the counts.
 */
public class ABParallelMoveHashEntry
{
	/**
	 * The full key, to tell this move from others that land on the same slot.
	 */
	public final long hash;
	/**
	 * Volatile makes updates visible across workers, but increments are not atomic.
	 */
	public volatile int butterflyValue;
	public volatile int histValue;

	public ABParallelMoveHashEntry(long hash)
	{
		this.hash = hash;
	}
}
