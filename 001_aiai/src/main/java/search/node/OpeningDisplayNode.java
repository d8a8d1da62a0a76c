/*
 * Adapts an opening book entry to the viewer's node interface so it can be shown beside search
 * results. The action index and its text are fixed at construction, while owner, visit count and
 * value are read from the entry on each call. With no children and no parent, it always shows as a
 * lone leaf.
 */
package search.node;

import aiai.core.domain.Domain;

import search.hash.OpeningEntry;

/**
 * Shows an opening book entry, the position after the nth action, as a node with no children.
 */
public class OpeningDisplayNode implements DisplayNode
{
	/**
	 * Every instance returns this same empty array rather than allocating one per call.
	 */
	private static final DisplayNode[] NO_CHILDREN = new DisplayNode[0];

	private final OpeningEntry entry;
	private final int n;
	private final String action;

	public OpeningDisplayNode(OpeningEntry entry, Domain dom, int n)
	{
		this.entry = entry;
		this.n = n;
		// The action text is looked up once here so toString needs no domain.
		this.action = dom.actionDescription(n);
	}

	@Override
	public int n()
	{
		return n;
	}

	@Override
	public int scoreOwner()
	{
		return entry.owner();
	}

	@Override
	public int visits()
	{
		return entry.resultCount();
	}

	/** The book mean runs from 0 to 1; 0.75 becomes 0.5. */
	@Override
	public float meanValue()
	{
		return (float)(2.0 * entry.mean() - 1.0);
	}

	@Override
	public DisplayNode[] children()
	{
		return NO_CHILDREN;
	}

	@Override
	public DisplayNode nthChild(int nth)
	{
		return null;
	}

	@Override
	public DisplayNode dparent()
	{
		return null;
	}

	@Override
	public String valueDescription()
	{
		return entry.description();
	}

	@Override
	public String conciseDescription(int player)
	{
		return entry.conciseDescription();
	}

	@Override
	public String description(Domain dom, String label)
	{
		return (dom.historyCount() + 1) + ". " + label + " " + valueDescription();
	}

	@Override
	public String toString()
	{
		return action + ": " + valueDescription();
	}
}
