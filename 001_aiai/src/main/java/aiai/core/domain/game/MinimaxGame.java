package aiai.core.domain.game;

import search.Heuristic;

/**
 * A game that minimax searches can play: it has a heuristic, a null move and a notion of a quiet
 * (stable) position.
 */
public interface MinimaxGame extends Game, Heuristic {
	/** @return if the position is quiet enough for a heuristic to be trusted. */
	boolean isStable();

	/**
	 * The covariant return lets copies keep this type without a cast.
	 */
	@Override
	MinimaxGame deepCopy();
}
