package search.node;

/**
 * The parts every tree node shares: its owner, parent, action index and child slot counts.
 */
public abstract class CommonNode implements Node
{
	/** The player who chose the action leading to this node; values are scored for them. */
	protected final int owner;
	/**
	 * Null at the root.
	 */
	protected final Node parent;
	protected final int n;
	/**
	 * Fixed when the node is made; child arrays are sized from it.
	 */
	protected final int expectedChildren;
	/** The number of child slots filled so far. */
	protected int actualChildren;

	public CommonNode(int owner, Node parent, int n, int expectedChildren)
	{
		this.owner = owner;
		this.parent = parent;
		this.n = n;
		this.expectedChildren = expectedChildren;
	}

	@Override
	public int n()
	{
		return n;
	}

	@Override
	public int scoreOwner()
	{
		return owner;
	}

	@Override
	public Node parent()
	{
		return parent;
	}

	@Override
	public DisplayNode dparent()
	{
		return parent;
	}

	@Override
	public int expectedChildren()
	{
		return expectedChildren;
	}

	@Override
	public int numActions()
	{
		// Same as expectedChildren: one slot per available action.
		return expectedChildren;
	}

	@Override
	public boolean allVisited()
	{
		// Counts filled slots, and a slot that is filled again is not counted twice.
		return actualChildren >= expectedChildren;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[n=" + n + ", owner=" + owner + ", visits=" + visits() + ", value="
				+ valueDescription() + ", children=" + actualChildren + "/" + expectedChildren + "]";
	}
}
