/*
 * A UCT search whose nodes share bandit statistics through a hash table keyed by the position
 * hash, so nodes reached by different move orders read and add to one entry. resetSearch builds a
 * fresh table for each search, newNode binds each node to that table's entry for its state, and
 * isCompatible admits only domains with Zobrist hashing, which those keys need.
 */
package search;

import aiai.core.domain.Domain;
import aiai.core.utility.ClassDescription;
import aiai.core.utility.json.JSONUtilities;

import java.util.EnumSet;
import java.util.Map;

import search.hash.HashTable;
import search.hash.UctHashEntry;
import search.node.HashNode;
import search.node.Node;

/**
 * UCT whose bandit statistics are cached per position in a hash table, so every node reached by a
 * transposition shares (and adds to) the same statistics.
 */
@ClassDescription(desc = "UCT with the bandit statistics of each position cached in a hash table and shared by its transpositions.")
public class BanditCaching extends UCT
{
	private int tableSize = 20;
	private HashTable table;

	@Override
	void resetSearch(Domain domain)
	{
		// The table is replaced before the inherited reset, so any node that reset creates is
		// bound to the new table and not to the last search's entries.
		table = new HashTable(UctHashEntry.class, tableSize);
		super.resetSearch(domain);
	}

	@Override
	protected Node newNode(int owner, Node parent, int index, int nChildren, Domain state)
	{
		return new HashNode(owner, parent, index, nChildren, table.getOrCreate(state.hash()));
	}

	@Override
	public void init(Map<String, Object> params)
	{
		super.init(params);
		// Read after super.init; a missing key falls back to defaults(), which holds the current
		// tableSize, so an absent "hashTableSize" keeps 20 on a fresh instance.
		tableSize = JSONUtilities.findInt(params, "hashTableSize", defaults());
	}

	@Override
	public Map<String, Object> defaults()
	{
		Map<String, Object> defaults = super.defaults();
		defaults.put("hashTableSize", tableSize);
		return defaults;
	}

	@Override
	protected String displayName()
	{
		return "Bandit caching UCT";
	}

	@Override
	public EnumSet<SearchTypes> searchTypes()
	{
		return EnumSet.of(SearchTypes.MONTE_CARLO, SearchTypes.TREE, SearchTypes.HASHING, SearchTypes.EXPERIMENTAL);
	}

	@Override
	public boolean isCompatible(Domain game)
	{
		return game.supportsZobristHashing();
	}
}
