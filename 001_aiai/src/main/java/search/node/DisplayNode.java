package search.node;

import aiai.core.domain.Domain;

/**
 * What a viewer needs to show a node of a search tree: the action that led to it, who it is scored
 * for, its visits and value.
 */
public interface DisplayNode
{
	/** @return the index of the action that led from the parent to this node. */
	int n();

	/** @return the player this node's values are scored for: the one who chose the action. */
	int scoreOwner();

	int visits();

	/** @return the value for scoreOwner, from -1 (loss) to +1 (win). */
	float meanValue();

	DisplayNode[] children();

	DisplayNode nthChild(int n);

	/** @return the parent in the displayed tree, or null at the top. */
	DisplayNode dparent();

	String valueDescription();

	/** @return a very short description of the value for the given player. */
	String conciseDescription(int player);

	/** @return a line describing the node, with the given label for its action. */
	String description(Domain dom, String label);
}
