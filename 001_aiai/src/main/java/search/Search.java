package search;

import aiai.core.domain.Domain;

import java.util.EnumSet;
import java.util.Map;

import search.book.Book;
import search.node.Node;

/**
 * An AI that picks a move for the player to move in a domain.
 */
public interface Search
{
	/** Configures the search from parameters; missing keys take the values of defaults(). */
	void init(Map<String, Object> params);

	/** @return a fresh map of every parameter the search understands with its default value. */
	Map<String, Object> defaults();

	/**
	 * Searches the domain and returns the description of the chosen action.
	 * @param listener may be null
	 * @param endings  may be null
	 */
	String search(WorkerListener listener, Domain domain, Book endings) throws Exception;

	/** Thinks ahead while the opponent is to move, after lastMove was chosen from lastRoot. */
	void ponder(WorkerListener listener, Domain domain, Book endings, Node lastRoot, String lastMove) throws Exception;

	/** @return the root of the tree built by the last search, or null if there is none. */
	Node rootNode();

	/** @return statistics of the last search (Iterations, Seconds, Its/sec, SortedNodeList ...). */
	Map<String, Object> stats();

	/** @return if the last search completed and its answer can be trusted. */
	boolean isSearchValid();

	/** @return what kind of search this is. */
	EnumSet<SearchTypes> searchTypes();

	/** @return if the search can play the domain. */
	boolean isCompatible(Domain domain);
}
