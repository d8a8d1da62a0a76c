package search;

import java.util.Map;

/**
 * A search that can keep its whole tree for inspection after it has run.
 */
public interface DebuggableSearch extends Search
{
	/** Asks the search to keep the nodes it would otherwise discard. */
	void prepareForDebug(Map<String, Object> params);
}
