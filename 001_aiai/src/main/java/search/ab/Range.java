package search.ab;

/**
 * The alpha-beta window of a search node, narrowed in place as moves are searched.
 */
public class Range
{
	/**
	 * Public and mutable, so a search narrows the window in place.
	 */
	public int minValue;
	public int maxValue;

	public Range(int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String toString()
	{
		return "[" + minValue + ", " + maxValue + "]";
	}
}
