package search.node;

import aiai.core.domain.Domain;

/**
 * A node of a search tree: one slot per available action, filled as children are expanded.
 */
public interface Node extends DisplayNode
{
	Node parent();

	/** Stores the child in the slot given by its n(). */
	void addChild(Node child);

	/** Adds the result of a finished state, scored for scoreOwner. */
	void addResult(Domain domain);

	/** @return if every child slot has been filled. */
	boolean allVisited();

	/** @return the index of an action whose child has not been created yet, or -1 if there is none. */
	int newChildIndex();

	/** @return the number of child slots, the actions available at this node. */
	int expectedChildren();

	int numActions();

	@Override
	Node nthChild(int n);

	@Override
	Node[] children();
}
