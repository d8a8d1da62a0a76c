/*
 * Renders a rectangular board as two image layers and builds the position list for board cells
 * plus extra columns on both sides. The background is a white field with graphite lines on every
 * second row and column, and a separate transparent layer carries the same lines. createGraphics
 * computes the cell size and positions first, then stores both layers under the keys that
 * displayKeys returns. drawBoard, drawGrid and createPositions each call prepare before using
 * spacing, so it matches the size passed in.
 */
package game.nestor.abstrakto;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.XYZ;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.board.skin.RectangleBoard;

/**
 * Sample board rendering routines
 */
public class AbstraktoBoard extends RectangleBoard
{
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		this.cellSize = cellSize(t, width, height);
		this.posns = this.createPositions(t, width, height);

		// draw the board
		BufferedImage image = drawTable(t, width, height, bgLo, bgHi);
		Graphics2D g2d = image.createGraphics();
		drawBoard(g2d, t, width, height, woodLo, woodHi);
		imageSets.put("background", new ImageSet(0, image));
		
		// An ARGB image starts fully transparent, so only the lines drawn on it are visible.
		BufferedImage gimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gg2d = gimage.createGraphics();
		drawGrid(gg2d, t, width, height, new Color(25, 10, 0), new Color(255, 250, 125));
		imageSets.put("grid", new ImageSet(100, gimage) );

		return cellSize;
	}
	
	@Override
	public String[] displayKeys(Object state)
	{
		// The keys are the same for every state.
		return new String[] {"background", "grid"};
	}
	
	@Override
	public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t, width, height);
		List<XYZ> positions = getPositions();
	    g2d.setColor(Colours.WHITE.getColour());
	    g2d.fillRect(0, 0, width, height);

        final int ROWS = t.dimensions()[1];
        final int COLS = t.dimensions()[0];
        // Integer division makes the width step in twos: spacing 100 gives 4, spacing 50 gives 2,
        // and spacing under 40 falls to the floor of 2.
        final int w = Math.max(spacing / 40 * 2, 2);

        g2d.setColor(Colours.GRAPHITE.getColour());

        // Lines run from the first to the last column on rows 0, 2, 4 and so on, each placed half
        // a cell off the cell centre.
        for (int row = 0; row < ROWS; row += 2)
        {
            XYZ pL = positions.get(t.calcCellId(0,row)).shift(spacing/2, -(spacing/2),0);
            XYZ pR = positions.get(t.calcCellId(COLS-1,row)).shift(-(spacing/2), spacing/2, 0);

            g2d.fillRect(pL.x, pL.y - w / 2, pR.x - pL.x, w);
        }
        
        for (int col = 0; col < COLS; col += 2)
        {
            XYZ pB = positions.get(t.calcCellId(col,0)).shift(spacing/2, -(spacing/2),0);
            XYZ pT = positions.get(t.calcCellId(col,ROWS-1)).shift(-(spacing/2),spacing/2, 0);

            g2d.fillRect(pB.x, pT.y - w / 2, w, pB.y - pT.y);
        }
	}

	/**
	 * Draws the same lines as drawBoard but without the white fill, so only the lines are painted.
	 */
	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t, width, height);
		List<XYZ> positions = getPositions();
	    
        final int ROWS = t.dimensions()[1];
        final int COLS = t.dimensions()[0];
        final int w = Math.max(spacing / 40 * 2, 2);

        g2d.setColor(Colours.GRAPHITE.getColour());

        for (int row = 0; row < ROWS; row += 2)
        {
            XYZ pL = positions.get(t.calcCellId(0,row)).shift(spacing/2, -(spacing/2),0);
            XYZ pR = positions.get(t.calcCellId(COLS-1,row)).shift(-(spacing/2), spacing/2, 0);

            g2d.fillRect(pL.x, pL.y - w / 2, pR.x - pL.x, w);
        }
        
        for (int col = 0; col < COLS; col += 2)
        {
            XYZ pB = positions.get(t.calcCellId(col,0)).shift(spacing/2, -(spacing/2),0);
            XYZ pT = positions.get(t.calcCellId(col,ROWS-1)).shift(-(spacing/2),spacing/2, 0);

            g2d.fillRect(pB.x, pT.y - w / 2, w, pB.y - pT.y);
        }
	}
	
	@Override
	protected List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> positions = new ArrayList<XYZ>();
		prepare(t, width, height);
        
    	// On board positions for cells
		for (int cell=0; cell < t.cellCount(); ++cell)
		{
			// Board cells are taken row-major, so with 8 columns cell 19 is column 3, row 2.
			int col = cell % cols, row = cell / cols;
			positions.add(calcPos(width, height, col, row));
		}
		
		// off to the left
		for (int col = 0; col < extraColumns; ++col)
			for (int row = 0; row < rows; ++row)
			{
				XYZ pos = calcPos(width, height, -extraColumns + col,row);
				positions.add(pos.shift(-spacing/2, 0,0));
			}		
			
		// off to the right
		for (int col = 0; col < extraColumns; ++col)
			for (int row = 0; row < rows; ++row)
			{
				XYZ pos = calcPos(width, height, cols + col, row);
				positions.add(pos.shift(spacing/2, 0,0));
			}
		
		// List order fixes the off-board indexing, so changing the loop order moves every
		// off-board cell.
		return positions;
	}
}
