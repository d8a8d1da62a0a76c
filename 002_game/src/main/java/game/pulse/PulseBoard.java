package game.pulse;

import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.HexHexBoard;

public class PulseBoard extends HexHexBoard
{
	protected int refW;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(Object resolver, Object json) 
	{
		super.init(resolver, json);

		Map<String,Object> defaults = mglDefaults();
		int temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
		boardHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
		boardLo = new Color(temp);
	}
	
	@Override
	public Map<String,Object> mglDefaults()
	{
		Map<String,Object> defaults = super.mglDefaults();
		
		// board background colours
		Color lo = new Color(215, 200, 80);
		Color hi = new Color(225, 220, 85);
		defaults.put("boardBackgroundHi",hi.getRGB());
		defaults.put("boardBackgroundLo",lo.getRGB());
		
		return defaults;
	}
	
	@Override
	protected void prepare(int width,int height)
	{
		// refW is a strip one tenth of the height reserved for the off-board stock; the board is
		// fitted into the width left after it.
		refW = height/10;
		int maxFit = Math.min(width-refW, height);
		int marginOuter = maxFit/12;

		// Inner size of the main board
		int sz = maxFit - 2*marginOuter;

		// Size of a circle fixed by height - grid point circles
		int u = (int)(sz*0.75/(rows+2))/2*2;
		
		// Size of a square - grid point circles
		spacing = (int)(sz/(cols+0.5))/2*2+1;
		
		
		// Basic board metrics outer dimensions of the hex
		Point mid = new Point();
		
		// initial center point of the main board
		mid.setLocation(refW/2+width/2, height/2);

		// Width of module in pixels.
		dX = (int)((u)*Math.sqrt(3))/2*2;
		
		// Height of module in pixels.
		dY = ((2*u*3)/4)/2*2;
				
		// Top-left position of the hex.  Assumes that the bounding box is centered in the drawing area.
		int oX = refW+mid.x-((cellsPerSide+cellsPerSide/2)-1)*dX;
		int oY = mid.y+(cellsPerSide-1)*dY;

		origin = new Point(oX,oY);

		// The six frame corners sit one row or column outside the grid (index -1 or rows /
		// 2*cellsPerSide-1), so the outline encloses the edge cells.
		frame = new Point[6];
		frame[0] = pixel(dX, dY, origin, rows, -1);					// left
		frame[1] = pixel(dX, dY, origin, rows, cellsPerSide-1);		// top
		frame[2] = pixel(dX, dY, origin, cellsPerSide-1, 2*cellsPerSide-1);	// topr
		frame[3] = pixel(dX, dY, origin, -1, 2*cellsPerSide-1); 		// right
		frame[4] = pixel(dX, dY, origin, -1, cellsPerSide-1);			// bottom
		frame[5] = pixel(dX, dY, origin, cellsPerSide-1, -1);			// bottom left
	}

	/**
	 * @return A list of the XYZ points for each cell on the topo graph, followed by the off-board piece positions
	 */
	@Override
	public List<XYZ> createPositions(Topology t,int width,int height)
	{
		prepare(width,height);
		
		List<XYZ> positions = new ArrayList<XYZ>();
		// One entry per row/col slot, including null for off-board slots, so the list index
		// matches the topology cell number.
		for(int row=0;row<rows;row++)
			for(int col=0;col<cols;col++)
				if (t.onBoard(col,row))
				{
					Point pixel = pixel(dX, dY, origin, row, col);
					positions.add(new XYZ(pixel.x,pixel.y));
				}
				else positions.add(null);
		
		// Stock slots follow the board cells as 10 rows of START_COUNTS.length columns;
		// PulseGame.cellForPiece indexes into this block from board.length.
		int offW = spacing/2;
		int offH = height/2 - 10*dY/2;
		for(int row=0;row<10;row++)
			for(int col=0;col<PulseGame.START_COUNTS.length;col++)
				positions.add(new XYZ(offW+dX*col,offH+dX*row));
		
		return positions;
	}

}
