package search.node;

import aiai.core.domain.Domain;

import search.util.Formatting;

/**
 * A node of an alpha-beta tree: the minimax value found for its owner at the last search depth,
 * and the search window it was found in.
 */
public class AlphaBetaNode extends CommonNode
{
	/** Scores beyond this are forced wins or losses. */
	private static final int KNOWN = 1063741823;
	/**
	 * BOUND is 2^30 - 1 and KNOWN lies 10,000,000 below it, so a result up to 100 plies away at
	 * PLY_COST each still counts as forced. NodeStrategy.KNOWN must equal KNOWN.
	 */
	private static final int BOUND = 1073741823;
	/** Score lost per ply for a terminal result, as scored by the searches. */
	private static final int PLY_COST = 100000;

	/** The value for the owner found by the last search that reached this node. */
	public int value;
	/** The window the value was found in; a value on or outside it is only a bound. */
	public int rangeMin = -BOUND;
	public int rangeMax = BOUND;
	/** The search depth of the pass that set the value, or -1 if it was never set. */
	public int lastSearchDepth = -1;
	/** At a chance node, the weighted average score of the outcomes. */
	public int meanRandomScore;

	private int visits;
	private int[] pv = new int[0];
	private int pvDepth;
	private AlphaBetaNode[] children;

	public AlphaBetaNode(int owner, Node parent, int n, int expectedChildren)
	{
		super(owner, parent, n, expectedChildren);
	}

	/**
	 * Makes the root of another search into the nth child of parent, keeping its subtree. The new
	 * node is scored for the parent's owner, so values are negated when the child was searched for
	 * a different player.
	 */
	public AlphaBetaNode(AlphaBetaNode child, AlphaBetaNode parent, int n)
	{
		super(parent.scoreOwner(), parent, n, child.expectedChildren);
		boolean flip = child.scoreOwner() != parent.scoreOwner();
		value = flip ? -child.value : child.value;
		// The window is swapped as well as negated: [-5, 10] for one player becomes [-10, 5] for
		// the other.
		rangeMin = flip ? -child.rangeMax : child.rangeMin;
		rangeMax = flip ? -child.rangeMin : child.rangeMax;
		lastSearchDepth = child.lastSearchDepth;
		meanRandomScore = flip ? -child.meanRandomScore : child.meanRandomScore;
		visits = child.visits;
		// The line and the children array are shared with the other root, not copied. The nodes
		// below keep their own owners and values.
		pv = child.pv;
		pvDepth = child.pvDepth;
		children = child.children;
		actualChildren = child.actualChildren;
	}

	public void setValue(int score, int searchDepth, int minValue, int maxValue)
	{
		value = score;
		lastSearchDepth = searchDepth;
		rangeMin = minValue;
		rangeMax = maxValue;
	}

	public void setVisits(int visits)
	{
		this.visits = visits;
	}

	/** Records the principal variation found from this node by the pass at the given depth. */
	public void setPV(int[] moves, int depth)
	{
		// Cloned, so the caller can reuse its move buffer.
		pv = moves.clone();
		pvDepth = depth;
	}

	/** @return if the value is exact: strictly inside the window it was searched with. */
	public boolean isInRange()
	{
		// A zero-width window holds an exact value only if the value lies on it.
		if (rangeMin == rangeMax)
			return value == rangeMin;
		return value > rangeMin && value < rangeMax;
	}

	/** @return if the value is a forced win or loss. */
	public boolean isKnown()
	{
		return value > KNOWN || value < -KNOWN;
	}

	public boolean ownerWins()
	{
		return value > KNOWN;
	}

	@Override
	public int visits()
	{
		return visits;
	}

	/** The value scaled to -1..+1; forced results are at the ends, heuristic values near 0. */
	@Override
	public float meanValue()
	{
		// A heuristic score of 1000 maps to about 0.0000009, while a win 3 ply away (BOUND -
		// 300000) maps to about 0.9997.
		float mean = (float) value / BOUND;
		return Math.max(-1.0f, Math.min(1.0f, mean));
	}

	@Override
	public AlphaBetaNode[] children()
	{
		if (children == null)
			children = new AlphaBetaNode[expectedChildren];
		return children;
	}

	@Override
	public AlphaBetaNode nthChild(int nth)
	{
		return (children == null || nth < 0 || nth >= children.length) ? null : children[nth];
	}

	@Override
	public void addChild(Node child)
	{
		if (children == null)
			children = new AlphaBetaNode[expectedChildren];
		// Only the first fill of a slot is counted, so replacing a child does not inflate
		// actualChildren.
		if (children[child.n()] == null)
			actualChildren++;
		children[child.n()] = (AlphaBetaNode) child;
	}

	/** Scores the finished state as a forced result for the owner. */
	@Override
	public void addResult(Domain domain)
	{
		int score = domain.mcScore(owner);
		visits++;
		// A finished state scores the full BOUND with no ply cost. A draw scores 0, which is not a
		// known result.
		value = score > 0 ? BOUND : (score < 0 ? -BOUND : 0);
		rangeMin = value;
		rangeMax = value;
		lastSearchDepth = 0;
	}

	@Override
	public int newChildIndex()
	{
		for (int i = 0; i < expectedChildren; i++)
		{
			if (children == null || children[i] == null)
				return i;
		}
		return -1;
	}

	@Override
	public String valueDescription()
	{
		if (value > KNOWN)
			return "Win" + plies(BOUND - value);
		if (value < -KNOWN)
			return "Loss" + plies(value + BOUND);
		return Formatting.abValueDescription(value);
	}

	private static String plies(int margin)
	{
		int ply = margin / PLY_COST;
		return ply > 0 ? " in " + ply + " ply" : "";
	}

	@Override
	public String conciseDescription(int player)
	{
		if (isKnown())
			return ((value > 0) == (player == owner)) ? "W" : "L";
		return Formatting.abValueDescription(player == owner ? value : -value);
	}

	@Override
	public String description(Domain dom, String label)
	{
		return (dom.historyCount() + 1) + ". " + label + " " + valueDescription()
				+ (pv.length > 0 ? " (line of " + pv.length + " at depth " + pvDepth + ")" : "");
	}
}
