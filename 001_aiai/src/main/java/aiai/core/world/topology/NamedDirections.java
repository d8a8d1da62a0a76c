package aiai.core.world.topology;

/**
 * A named set of direction indices of a topology, such as "all" or "diagonal".
 */
public class NamedDirections
	{
	public final String name;
	/**
	 * Direction indices, not Direction objects. The array is kept as passed.
	 */
	public final int[] directions;

	public NamedDirections(String name, int[] directions)
		{
		this.name = name;
		this.directions = directions;
		}
	}
