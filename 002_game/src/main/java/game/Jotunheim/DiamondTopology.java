package game.Jotunheim;

import world.topology.SquareAll;

/**
 * Produces a diamond shaped version of a square topology by removing the corners using _unlink_
 */
public class DiamondTopology extends SquareAll
{
	DiamondTopology()
	{
	}
	
	/**
	 * Sets up the square adjacencies, then unlinks the corner cells to leave a diamond.
	 */
	@Override
	public void setAdjacencies()
	{
		super.setAdjacencies();

		final int size = this.dimensions[0];
		// Number of corner rows trimmed on each side; a 7 wide board trims 3, removing 3, 2 and 1
		// cells per corner row.
		final int trim = (size - 1) / 2;

		for (int row = 0; row < trim; ++row)
		{
			// Cell ids run row by row, so bot is the first cell of a bottom row and top the first
			// cell of the matching top row.
			final int bot = row * size;
			final int top = size * (size - row - 1);
			for (int left = 0; left < (trim - row); ++left)
			{
				final int right = size - left -1;
				unlink(bot + left);
				unlink(bot + right);
				unlink(top + left);
				unlink(top + right);
			}
		}
	}
}
