package search.node;

import aiai.core.domain.Domain;
import aiai.core.utility.FastMaths;

import search.hash.HashEntry;
import search.hash.UctHashEntry;

/**
 * A tree node whose visit and score statistics live in a shared hash table entry, so that every
 * node for the same position (a transposition) sees the same statistics. Known results stay per
 * node.
 */
public class HashNode extends SimpleNode
{
	private final UctHashEntry entry;

	public HashNode(int owner, Node parent, int n, int expectedChildren, HashEntry entry)
	{
		super(owner, parent, n, expectedChildren);
		// The cast fails unless the table holds UctHashEntry entries.
		this.entry = (UctHashEntry) entry;
	}

	@Override
	public void addResult(Domain domain)
	{
		int mcScore = domain.mcScore(owner);
		// These totals are shared, so every transposition of this position sees this result.
		entry.visits++;
		entry.score += mcScore;
		entry.scoreSq += mcScore * mcScore;
		entry.mean = FastMaths.divideByInt(entry.score, entry.visits);
	}

	@Override
	public float meanValue()
	{
		// A known result is kept per node and outranks the shared mean.
		return isKnown() ? knownScore(owner) : entry.mean;
	}

	@Override
	public int visits()
	{
		return entry.visits;
	}

	@Override
	public float variance()
	{
		// No results yet: 0 instead of dividing by zero.
		if (entry.visits == 0)
			return 0.0f;
		float meanSquare = FastMaths.divideByInt(entry.scoreSq, entry.visits);
		return meanSquare - (entry.mean * entry.mean);
	}

	@Override
	public void init(int vsts, int val)
	{
		// This replaces the statistics for every node that shares the entry.
		entry.visits = vsts;
		entry.score = val;
		entry.mean = FastMaths.divideByInt(val, vsts);
	}
}
