package search;

/**
 * A state that can be scored by a heuristic evaluation, one score per player.
 */
public interface Heuristic {
	/** @return the heuristic score of each player, indexed by player id. */
	int[] calcHeuristics();

	/** @return if the position is quiet enough for the heuristic to be trusted. */
	boolean isStable();
}
