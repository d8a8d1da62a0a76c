package game.laurent_escoffier;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;

public class TwentySevenBoard extends BaseBoardSkin
{
	public static final int WH_RATIO = 4;

	/**
	 * Each column is drawn as a stack of up to PIECE_CT discs, so the layout reserves that many
	 * rows.
	 */
	public static final int PIECE_CT = 27;							// number of Pieces

	@Override
	public int cellSize(Topology topology, int width, int height)
	{
		cols = topology.dimensions()[0];
		rows = 1;
																	// calculate size basing on width & height of device
        int ph = height/PIECE_CT;									// cell tentative height
		int pw = width/cols;										// cell tentative width
		// Cell width is a multiple of WH_RATIO so disc height cellSize/WH_RATIO divides evenly; it
		// is limited by both the vertical room for PIECE_CT discs and the horizontal room per
		// column.
		int spacingX = Math.min(ph, pw/WH_RATIO) * WH_RATIO;
		return spacingX;
    }

	@Override
	protected List<XYZ> createPositions(Topology t, int width, int height)		// calculate coordinates - cell/piece on whole display
	{
		int offX = (width - cellSize*cols)/2;
		int offY = (height - cellSize*PIECE_CT/WH_RATIO)/2;

		List<XYZ> pos = new ArrayList<>();
		// Positions are row-major by layer: index = layer*cols + column, matching the virtual
		// cells used by MoveStack.
		for (int r=0;r<PIECE_CT;++r)
		{
			for (int c=0;c<cols;++c)
			{
				// Y is measured from the bottom so layer 0 sits lowest on screen.
				XYZ p = new XYZ(offX + cellSize/2 + cellSize*c, height - (offY + cellSize/WH_RATIO/2 + r*cellSize/WH_RATIO));	// y-axis reversed - pieces are aligned bottom
                pos.add(p);
            }
		}
		return pos;
	}

	@Override
	protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color dk, Color lt)
	{
	}

	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color light, Color dark)
	{
	}

	@Override
	protected void drawLabels(Graphics2D g2d, Topology topology, int width, int height, Color colorDk, Color colorLt)		// PIECEs are on whole display - not on cells/boxes
	{
	}
}
