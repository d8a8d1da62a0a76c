package search;

/**
 * The kinds a search belongs to, used to match searches with domains and to filter lists of searches.
 */
public enum SearchTypes
{
	/** Needs a heuristic evaluation of the domain. */
	HEURISTIC,
	/** Builds a game tree. */
	TREE,
	/** Uses Monte Carlo simulations. */
	MONTE_CARLO,
	/** A standard, well tested search. */
	BASIC,
	/** Handles chance (random) turns. */
	RANDOM_AWARE,
	/** Combines or wraps other searches. */
	META,
	/** Follows a fixed algorithm rather than searching. */
	ALGORITHMIC,
	/** Learns values while it searches. */
	LEARNING,
	/** Shares statistics between transpositions through a hash table. */
	HASHING,
	/** Under development. */
	EXPERIMENTAL,
	/** Deliberately weak, for testing. */
	STUPID,
	/** Copies the opponent's moves. */
	MIRROR,
	/** Only for debugging. */
	DEBUG,
	/** Known not to work. */
	BROKEN
}
