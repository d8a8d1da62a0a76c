package search.node;

import aiai.core.domain.Domain;

/**
 * A Monte Carlo node that also records a proven (known) result: the set of winning players and the
 * number of moves to reach it.
 */
public interface SolvingNode extends Node
{
	@Override
	SolvingNode nthChild(int n);

	@Override
	SolvingNode[] children();

	boolean isKnown();

	/** Marks the node as known from the terminal domain's result. */
	void setKnown(Domain domain);

	/** @return if the node and, for inner nodes, every child below it is solved. */
	boolean calcFullySolved();

	/** Takes on the known result of a child, ndepth moves away. */
	void propagateKnown(SolvingNode node, int ndepth);

	/** Adopts a shorter win or longer loss from an equivalent known node. */
	void updateDepth(SolvingNode node, int ndepth);

	/** @return the number of moves to the known result. */
	int depth();

	/**
	 * Sets the depth directly, with none of the merging that propagateKnown does.
	 */
	void setDepth(int newDepth);

	boolean ownerWins();

	boolean ownerLoses();

	/** @return +1, 0 or -1: the known result for the player, or 0 if unknown. */
	int knownScore(int player);

	/** @return the winning players as a bit set, bit i for player i. */
	int winners();

	/**
	 * In SimpleNode, flag 1 marks known and flag 2 marks fully solved.
	 */
	void setFlag(int flag);

	void clearFlag(int flag);

	boolean testFlag(int flag);

	/** @return the variance of the results added. */
	float variance();

	/** Sets the visits and the sum of results in one go. */
	void init(int vsts, int val);
}
