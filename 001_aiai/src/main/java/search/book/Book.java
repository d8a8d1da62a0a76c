package search.book;

import aiai.core.domain.Domain;

import java.util.Map;

/**
 * A library of known positions (openings or endings) that can recommend a move without searching.
 */
public interface Book
{
	/** @return the index of the move the book recommends from this position, or -1 to search instead. */
	int getBestMoveFromPosition(Domain domain);

	/** @return search-style statistics of the book's moves from this position, with move oIdx first. */
	Map<String, Object> stats(Domain dom, int oIdx);

	/** @return how often the position with this hash is recorded. */
	int getVisits(long hash);

	/** @return the recorded score of the position with this hash. */
	int getScore(long hash, int player);
}
