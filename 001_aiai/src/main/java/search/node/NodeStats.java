package search.node;

/**
 * A snapshot of one root child after a search: its action, visits and value.
 */
public class NodeStats
{
	public final int n;
	public final String move;
	public final int visits;
	public final float meanValue;
	public final String value;

	public NodeStats(Node node, String move)
	{
		this.n = node.n();
		this.move = move;
		this.visits = node.visits();
		this.meanValue = node.meanValue();
		// A snapshot: results added to the node later do not show here.
		this.value = node.valueDescription();
	}

	/** An entry for an action that has no node. */
	public NodeStats(int n, String move)
	{
		this.n = n;
		this.move = move;
		this.visits = 0;
		// An action with no node shows as unvisited and even.
		this.meanValue = 0.0f;
		this.value = "";
	}

	@Override
	public String toString()
	{
		return move + ": visits=" + visits + ", value=" + value;
	}
}
