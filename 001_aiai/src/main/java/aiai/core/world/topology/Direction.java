package aiai.core.world.topology;

/**
 * A named step on a grid: the change in each coordinate.
 */
public class Direction
	{
	public final String name;
	public final int[] vector;

	/**
	 * The vector array is kept as passed, not copied.
	 */
	public Direction(String name, int... vector)
		{
		this.name = name;
		this.vector = vector;
		}
	}
