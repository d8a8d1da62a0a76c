/*
 * Lays out a Tix board together with its off-board reserves. prepare stores the cell spacing,
 * board extent, centring offsets and margins in shared fields. The drawing and layout methods call
 * prepare first, so those fields match the width and height they are given. createPositions
 * returns the centre of each board cell, followed by 64 reserve slots, 32 for each player on
 * opposite sides.
 */
package game.TixFamily;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

public class TixBoard extends BaseBoardSkin
{

	protected int spacing, sW, sH, offsetX, offsetY;
	protected int marginX, marginY;


	@Override
	public int cellSize(Topology topology, int width, int height)
	{
			// two extra columns and at least seven rows leave room for the reserves
			final int rs = Math.max(7, topology.dimensions()[1]), cs = topology.dimensions()[0] + 2;
			final int mx = marginX(topology, width, height), my = marginY(topology, width, height);
			// Dividing by count + 0.5 leaves half a cell spare, and / 2 * 2 + 1 forces an odd
			// result: 80 becomes 81 while 79 stays 79.
			final int spacingX = (int) ((width - mx) / (cs + 0.5)) / 2 * 2 + 1;
			final int spacingY = (int) ((height - my) / (rs + 0.5)) / 2 * 2 + 1;
			return Math.min(spacingX, spacingY);

	}


	public void prepare(Topology t, int width, int height)
	{ 
		spacing = cellSize(t, width, height) ;
		// The extra half spacing in width and height matches the half cell that cellSize leaves
		// spare.
		sW = spacing * cols + (spacing/2);
		sH = spacing  * rows + (spacing/2);
		offsetX = (width - sW) >> 1;
		offsetY = (height - sH) >> 1;
		marginX = spacing / 4;
		marginY = spacing / 4;
	}

	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
	}

	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t, width, height);
		final Color colorLt = Color.DARK_GRAY, colorDk = Color.DARK_GRAY;

		Grids.rectangleGrid(g2dBoard, width, height, offsetX + marginX, offsetY + marginY, cols, rows, spacing,
				spacing, null, colorDk, colorLt, false);
	}

	@Override
	public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{

		prepare(t, width, height);

		Labels.labelSquareGrid(g2dBoard, spacing, spacing, cols, rows, 240, offsetX + marginX, offsetY + marginY, offsetX + marginX + (cols * spacing), height - offsetY - marginY + (spacing/2) + 5);
	}

	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{	
		final List<XYZ> positions = new ArrayList<XYZ>();
		prepare(t, width, height);

		{
			for (int cell = 0; cell < t.cellCount(); ++cell)
			{
				final int i = cell % cols, j = cell / cols;
				// y is measured up from the bottom, so cell 0 sits in the bottom-left corner and
				// each higher row sits one spacing above the one before.
				final int x = offsetX + marginX + i * spacing + spacing/2, y = height - offsetY - marginY - j * spacing - spacing/2 - 1; 
				positions.add(new XYZ(x, y));
			}

			// Reserve slots are laid out at half spacing, in order of player, then row, then
			// column, giving 16 × 2 slots per player.
			final int compact = spacing/2;
			// add reserve positions
			for (int who = 1; who <= 2; ++who){
				for (int row = 0; row < 16; ++row){
					for(int col = 0; col < 2; ++col){
						// col - 2 puts both reserve columns to the left of the board's first
						// column before any mirroring.
						final int i = col -2, j = row - (8 - rows)/2;
						int x = offsetX + marginX + i * compact;
						if ((row & 1)==1)
							x += compact / 3;		// stagger the columns
						if (col==0)
						   x -= compact /4;			// put tixels slightly in front of tix
						// Player 2's slots are mirrored across the full width, so they sit to the
						// right of the board.
						if (who==2)
							x = width - x;
						final int y =  offsetY + marginY + j * compact + compact/4;
						positions.add(new XYZ(x, y));
					}
				}
			}
		}
		return positions;
	}

}
