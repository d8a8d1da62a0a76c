/*
 * Lays out a rectangle board shifted right to leave LEFT_OFF cells of side area, and
 * createPositions appends a column of extra positions in that area.
 */
package game.panades.cornerbase;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.util.List;

import world.board.skin.RectangleBoard;

public class CornerbaseBoard extends RectangleBoard
{
	static final int LEFT_OFF = 3;
	
	@Override
	public int cellSize(Topology topology, int width, int height)
	{
		// Rows are capped at 5 and columns are widened by LEFT_OFF, and the spacing is forced odd;
		// e.g. width 800 with 8 columns gives cs 11, mX 36, 764/11.5 → 66, and so 67.
		int rs = Math.min(5,topology.dimensions()[1]),
				cs = topology.dimensions()[0]+LEFT_OFF;
		
		int mX = width/cs/2,
				mY = height/rs/2;
		
		int	spacingX = ((int)((width-mX)/(cs+0.5)))/2*2 + 1,
				spacingY = ((int)((height-mY)/(rs+0.5)))/2*2+1;
		
		return Math.min(spacingX,spacingY);
	}
	
	@Override
	protected void prepare(Topology t, int width, int height)
	{
		spacing = cellSize(t,width,height);
		sW = (spacing*cols+spacing/2);
		sH = (spacing*rows + spacing/2);
		// Centres the board, then shifts it right by half of LEFT_OFF cells.
		offsetX = (spacing*LEFT_OFF + (width-sW))>>1;
		offsetY = (height - sH)>>1;
		marginX = (spacing)/4;
		marginY = (spacing)/4;
	}
	

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		// The extra positions below use spacing and marginX, so prepare must set them first.
		prepare(t,width,height);
		
		List<XYZ> positions = super.createPositions(t,width,height);
		
		// Row 0 adds one position and rows 1 to 4 add three each, 13 extra in all, centred
		// vertically over five spacings.
		int oY = (height - 5*spacing)/2;
		
		for (int row=0; row<5; ++row)
		{
			if (row==0)
				positions.add(new XYZ(marginX, oY+row*spacing+spacing/2));
			else
			{
				positions.add(new XYZ(marginX+spacing/2, oY+row*spacing+spacing/2));
				positions.add(new XYZ(marginX+2*spacing/2+spacing, oY+row*spacing+spacing/2));
				positions.add(new XYZ(marginX+2*spacing/2+spacing, oY+row*spacing+spacing/2));
			}
		}
		
		return positions;
	}
}
