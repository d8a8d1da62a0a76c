package search;

/**
 * What a search needs of a state: whose turn it is, the moves available, applying them, the score
 * at the end, and the hashes that transposition tables key on.
 */
public interface Searchable {
	/** @return the number of players. */
	int numAgents();

	/** @return the player to move, from 1. */
	int getOwner();

	/** @return the number of actions available in this state. */
	int numActions();

	/** Applies the nth available action. */
	void applyNthAction(int n);

	/**
	 * Only reliable after evaluate() has been called.
	 */
	boolean isTerminal();

	/** @return the Monte Carlo score for the player at the end of a game. */
	int mcScore(int player);

	/** Works out the result of the state, after which isTerminal and mcScore can be trusted. */
	void evaluate();

	/**
	 * Tables use this as their key; relativeActionHash and lastHashDelta are changes to it.
	 */
	long hash();

	/** @return the change to hash() that the nth action makes. */
	long relativeActionHash(int index);

	/** @return the change to hash() made by the last action applied. */
	long lastHashDelta();

	/** Resolves any hidden or random state into a concrete one. */
	void reify();

	/** Called once on the root copy before a search starts. */
	void prepareForSearch();

	/** @return if the state has a heuristic evaluation. */
	boolean isHeuristic();

	/** @return action indices in the order the search should try them, or null for the natural order. */
	int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits);

	Searchable deepCopy();
}
