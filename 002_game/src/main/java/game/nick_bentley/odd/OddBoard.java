/*
 * Extends the hex-hex board positions with slots for the colour stones: two stacked near one
 * corner and two near the opposite corner, appended after the inherited cell positions.
 */
package game.nick_bentley.odd;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

import world.board.skin.HexHexBoard;

public class OddBoard extends HexHexBoard
{

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> pos = super.createPositions(t, width, height);

		//Supply positions for each player's two colours
		pos.add(new XYZ(spacing,spacing));
		pos.add(new XYZ(spacing, 2*spacing));

		pos.add(new XYZ(width-spacing,height-spacing));
		pos.add(new XYZ(width-spacing,height-2*spacing));

		return pos;
	}


}
