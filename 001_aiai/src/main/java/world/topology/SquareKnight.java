package world.topology;

import aiai.core.world.topology.Direction;

/**
 * A square grid whose cells link by knight moves (directions 0 to 7) as well as to their eight
 * neighbours (8 to 15, in SquareAll's order). Each group goes round clockwise, so the opposite of
 * a direction is four places on within its group. "all" names the eight neighbour steps and
 * "knight" the knight moves.
 */
public class SquareKnight extends BaseTopology
	{
	public SquareKnight()
		{
		directions = new Direction[] {
				new Direction("NNW", -1, +2), new Direction("NNE", +1, +2), new Direction("ENE", +2, +1), new Direction("ESE", +2, -1),
				new Direction("SSE", +1, -2), new Direction("SSW", -1, -2), new Direction("WSW", -2, -1), new Direction("WNW", -2, +1),
				new Direction("NW", -1, +1), new Direction("N", 0, +1), new Direction("NE", +1, +1), new Direction("E", +1, 0),
				new Direction("SE", +1, -1), new Direction("S", 0, -1), new Direction("SW", -1, -1), new Direction("W", -1, 0)};
		}

	@Override
	public int opp(int direction)
		{
		// Bit 8 keeps the group, and (d + 4) & 7 moves four places round within it. NE (10) gives
		// SW (14), and ESE (3) gives WNW (7).
		return (direction & 8) | ((direction + 4) & 7);
		}

	@Override
	protected void setNamedDirections()
		{
		super.setNamedDirections();
		putNamedDirection("knight", 0, 1, 2, 3, 4, 5, 6, 7);
		putNamedDirection("all", 8, 9, 10, 11, 12, 13, 14, 15);
		// These are the neighbour indices shifted by 8 from SquareAll's order.
		putNamedDirection("orthogonal", 9, 11, 13, 15);
		putNamedDirection("diagonal", 8, 10, 12, 14);
		}
	}
