/*
 * Board skin that reads two shapes from the game config at init: a "border" cell list and a list
 * of "squares" cell lists. It paints them as filled polygons over a black background, then draws
 * adjacency links between cell positions. drawBoard and drawShape look up each cell in the
 * inherited posns list. calcPositions appends two extra positions after the ones the parent
 * computes. init must run before drawBoard, because both shape arrays stay null until then. Live
 * cells get embossed text labels whose image size comes from SIZE_SCALE_FACTOR, the same factor
 * the controller and egg skin use.
 */
package game.walton.dale.archworm;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.NewBoardSkin;

/**
 * Non-standard board features this game has
 */
public class ArchwormBoard extends NewBoardSkin
{
	public ArchwormBoard()
	{
		super();
	}


	/**
	 * Cell descriptions of the outer polygon, in drawing order.
	 */
	String[] board;
	/**
	 * One description list per inner square, each drawn as its own polygon.
	 */
	String[][] squares;
	
	@Override public void init(final Object resolver, final Object json)
	{
		super.init(resolver, json);
		// Both arrays are read from the game's config rather than from the json argument, so they
		// hold whatever that config carries.
		this.board = JSONUtilities.findStringArray(((ArchwormGame)resolver).config(), "border");
		this.squares = JSONUtilities.find2DStringArray(((ArchwormGame)resolver).config(), "squares");
	}

	/**
	 * Multiplier shared by the controller's cellSize, the egg disc width and the label image size.
	 */
	public static final int SIZE_SCALE_FACTOR = 30;
	@Override protected void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json)
	{
		// Fill background
		g2dBoard.setColor(Color.BLACK);
		g2dBoard.fillRect(0, 0, width, height);
		
		// Layering is fixed by call order: border first, then squares on top, then links over
		// both.
		drawShape(g2dBoard, t, board, new Color(153, 227, 164), new Color(0, 0, 128));
		
		for (final String[] s : squares)
			drawShape(g2dBoard, t, s, new Color(195, 237, 195), null);
		
		// Draw links using new x/y positions
		g2dBoard.setColor(new Color(73, 120, 132));
		final int numCells = t.cellCount();
	    for (int cell = 0; cell < numCells; ++cell)
	    {
	    	final XYZ cellPos = posns.get(cell);
	        for (int d = 0; d < t.adjacencies()[cell].length; ++d)
	        {
	            final int ncell = t.adjacencies()[cell][d];
	            // A negative adjacency entry means no neighbour in that direction.
	            if (ncell >= 0)
	            {
	                final XYZ nPos = posns.get(ncell);
	                // Neighbours with no recorded position get no line.
	                if (nPos != null)
	                	g2dBoard.drawLine(cellPos.x, cellPos.y, nPos.x, nPos.y);
	            }
	        }
	    }
	}

	@Override protected List<XYZ> calcPositions(final Topology t, final int dx, final int dy, final int width, final int height, final int realHeight, final double angle)
	{
		final List<XYZ> positions = super.calcPositions(t, dx, dy, width, height, realHeight, angle);
		// Centres the cols-by-rows grid. With width 400, cellSize 4 and cols 100, offsetX is
		// (400-400)/2 = 0.
		final int offsetX = (width - cellSize * cols)/2, offsetY = (height - cellSize * rows)/2;
		// Centre of the grid cell at column 25 and row 25. With offsets and dx of 0 and cellSize
		// 4, this gives 100+2 = 102.
		final int x = offsetX+dx+25*cellSize+(cellSize)/2, y = offsetY+dy+25*cellSize+(cellSize)/2;
		posns.add(new XYZ(x, y));
		// The second point shares x and is mirrored vertically: with realHeight 400 and y 102 it
		// lands at 298.
		posns.add(new XYZ(x, realHeight-y));
		return positions;
	}
	
	@Override protected void drawInnerLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi, final Object json)
	{
	    g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	    g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	    // Label images are as large as the scaled cell, e.g. cellSize 2 gives 60-pixel images.
	    final int sz = cellSize*SIZE_SCALE_FACTOR;
	    // Draw an embossed label on each live cell
	    for (final int cell : t.liveCells())
	    {
	        final XYZ posn = posns.get(cell);
	        final String label = t.cellToDescription(cell);
	        final BufferedImage high = FontUtilities.createTextImage(label, 0.6, hi, sz, sz);
	        // The face colour is the average of each colour channel.
	        final BufferedImage front = FontUtilities.createTextImage(label, 0.6, new Color((hi.getRed()+lo.getRed())/2, (hi.getGreen()+lo.getGreen())/2, (hi.getBlue()+lo.getBlue())/2), sz, sz);
	        final BufferedImage low = FontUtilities.createTextImage(label, 0.6, lo, sz, sz);
	        // The highlight is shifted up-left by one pixel and the shadow down-right by one. The
	        // face is drawn last and centred, so both edges peek out as an embossed rim.
	        g2dBoard.drawImage(high, posn.x - high.getWidth()/2 - 1, posn.y - high.getHeight()/2 - 1, null);
	        g2dBoard.drawImage(low, posn.x - low.getWidth()/2 + 1, posn.y - low.getHeight()/2 + 1, null);
	        g2dBoard.drawImage(front, posn.x - front.getWidth()/2, posn.y - front.getHeight()/2, null);
	    }
	}
	
	/**
	 * shapeCells must be non-empty and every description must resolve to a cell that has a
	 * position; otherwise the lookups fail.
	 */
	private void drawShape(final Graphics2D g2dBoard, final Topology t, final String[] shapeCells, final Color col, final Color outline)
	{
		final GeneralPath shape = new GeneralPath();
		final XYZ spos = posns.get(t.descriptionToCell(shapeCells[0]).cellId);
		shape.moveTo(spos.x, spos.y);
		for (int i=1; i < shapeCells.length; ++i)
		{
			final XYZ pos = posns.get(t.descriptionToCell(shapeCells[i]).cellId);
			shape.lineTo(pos.x, pos.y);
		}
		shape.closePath();

		// A non-null outline adds a 2-pixel black stroke before the fill. The fill then covers the
		// inner half of that stroke.
		if (outline != null)
		{
			final Stroke s = g2dBoard.getStroke();
			g2dBoard.setStroke(new BasicStroke(2));
			g2dBoard.setColor(Colours.BLACK.getColour());
			g2dBoard.draw(shape);
			g2dBoard.setStroke(s);
		}
		g2dBoard.setColor(col);
		g2dBoard.fill(shape);
		
	}
}
