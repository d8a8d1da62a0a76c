/*
 * Draws a Tafl-style board in one of two styles, chosen by options that init reads from the
 * function info. On intersections it fills a plain background, rules a grid and puts a dot on each
 * cell, turning the centre, corners or edges red as configured. On squares it lays dark wood, then
 * an inset lighter wood panel whose special cells are painted opaque black and made transparent,
 * so the dark wood shows through there.
 */
package game.tafl;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

/**
 * Drawing routines for Hnefatafl-like games
 */
public class TaflBoard extends RectangleBoard
{
    /**
     * Defaults are intersections, coloured corners and centre, plain edges, the ivory theme and
     * single-cell corners.
     */
    private boolean playOnSquares;
	private boolean colourCorners;
	private boolean colourEdges;
	private boolean colourCentre;
	private boolean isNauticalTheme;
	private boolean isLargeCorners;
	

	
		
	@Override
    public void init(final Object gui, final Object functionInfo)
	{
		super.init(gui, functionInfo);
    	
		playOnSquares = JSONUtilities.findBoolean(functionInfo, "playOnSquares", false);
		colourCorners = JSONUtilities.findBoolean(functionInfo, "colourCorners", true);
		colourEdges = JSONUtilities.findBoolean(functionInfo, "colourEdges", false);
		colourCentre = JSONUtilities.findBoolean(functionInfo, "colourCentre", true);
		isNauticalTheme = JSONUtilities.findBoolean(functionInfo, "isNauticalTheme", false);
		isLargeCorners = JSONUtilities.findBoolean(functionInfo, "isLargeCorners", false);
	}


	@Override
	protected void drawBoard(
			final Graphics2D g2d, 
			final Topology t, 
			final int width, 
			final int height, 
			final Color lo, 
			final Color hi)
	{
        // prepare runs before any of the inherited layout values below are read.
        prepare(t, width, height);
		
		// The inner panel is inset by spacing/4 on each side, using integer steps. With spacing 40
		// it is 20 pixels narrower and offset by 10.
		final int sWinner = sW - (spacing/2/2)*2;
		final int sHinner = sH - (spacing/2/2)*2;
		final int xOff = (sW-sWinner)/2;
		final int yOff = (sH-sHinner)/2;

		// Plain background with lines and dots when playing on intersections
		if (!playOnSquares)
		{
			g2d.setColor(isNauticalTheme ? Colours.TURQUOISE_BLUE.getColour().darker() : Colours.IVORY.getColour().darker());
			g2d.fillRect(0, 0, width, height);
	        
	        final int radius = spacing/10;
	        
	        // Edges
			g2d.setColor(Colours.BLACK.getColour());
	
			// Lines run right and up from the first cell's position, one per row and one per
			// column, each spanning the whole grid.
			final XYZ ref = posns.get(0);
			
			for (int r = 0; r < t.dimensions()[1]; r++)
			{
				g2d.drawLine(ref.x, ref.y - r * spacing, 
							ref.x + (t.dimensions()[0] - 1) * spacing, 
							ref.y - r * spacing);
			}

			for (int c = 0; c < t.dimensions()[0]; c++)
			{
				g2d.drawLine(ref.x + c * spacing, ref.y, 
		                		ref.x + c * spacing, 
		                		ref.y - (t.dimensions()[1] - 1) * spacing);
			}
			
			// Dots
		    final int COLS = t.dimensions()[0];
		    final int ROWS = t.dimensions()[1];
	
			for (int cell = 0; cell < t.cellCount(); cell++)
			{
				// The colour is reset for each cell, and later checks override earlier ones.
				g2d.setColor(Colours.BLACK.getColour());
				if (colourCentre && cell == t.cellCount()/2) g2d.setColor(Colours.RED.getColour());
				
				if (colourCorners)
				{
					final int []grid = t.getCell(cell).gridPos;				
					// Distance to the nearest side. On 11 columns, x = 1 gives 1, so large corners
					// mark a 2x2 block at each corner.
					final int sideX = Math.min(grid[0], COLS-1-grid[0]);
					final int sideY = Math.min(grid[1], ROWS-1-grid[1]);
					if ((sideX == 0 && sideY == 0) || (isLargeCorners && sideX<2 && sideY<2)) g2d.setColor(Colours.RED.getColour());
				}
				
				// Cells with fewer than four neighbours count as edges.
				if (colourEdges && t.neighbours()[cell].length < 4) g2d.setColor(Colours.RED.getColour());
				
				final XYZ pos = posns.get(cell);
				g2d.fillOval(pos.x-radius, pos.y-radius, radius*2, radius*2);
			}
			
			return;
		}
		
		// DARK
		final BufferedImage imgDarkWood = new WoodTexture(sW, sH, Colours.BLACK.getColour(), Colours.GRAPHITE.getColour());
		g2d.drawImage(imgDarkWood, offsetX, offsetY, null);
		
		// LIGHT
		final BufferedImage imgWood = new WoodTexture(sWinner, sHinner, lo, hi);
		// Opaque black is the mask colour that makeTransparent matches below.
		final Color maskColour = new Color(0,0,0,255);
		final Graphics2D maskG2d = imgWood.createGraphics();
		maskG2d.setColor(maskColour);
		// Large corners cover 2x2 cells. On 11 columns the right-hand block starts at
		// (11-2)*spacing.
		final int cornerFactor = isLargeCorners ? 2 : 1;
		final int sz = spacing*cornerFactor;
		
		// Corners take precedence: edges are masked only when corner colouring is off, unlike the
		// dot style, where both can apply.
		if (colourCorners)
		{
			// 4 corners
			maskG2d.fillRect(0, 0, sz, sz);
			maskG2d.fillRect((cols-cornerFactor)*spacing, 0, sz, sz);
			maskG2d.fillRect((cols-cornerFactor)*spacing, (rows-cornerFactor)*spacing, sz, sz);
			maskG2d.fillRect(0, (rows-cornerFactor)*spacing, sz, sz);
			
			// Centre
			maskG2d.fillRect((cols / 2) * spacing,
							 (rows / 2) * spacing,
							spacing, spacing);
		}
		else if (colourEdges)
		{
			// All four edges
			maskG2d.fillRect(0, 0, spacing * cols, spacing);
			maskG2d.fillRect(0, (rows-1) * spacing, spacing * cols, spacing);
			maskG2d.fillRect(0, 0, spacing, spacing * rows);
			maskG2d.fillRect((cols-1) * spacing, 0, spacing, spacing * rows);
			
			// Centre
			maskG2d.fillRect((cols / 2) * spacing,
							 (rows / 2) * spacing,
							spacing, spacing);
		}
		
		// Now transform the image so the masked pixels are transparent
		final int width_ = imgWood.getWidth();
		final int height_ = imgWood.getHeight();
		final int[] rgba = new int[4];
		// Only alpha is set and the RGB slots stay 0, so the array equals maskColour.
		rgba[3] = 255;
		
		ImageProcessing.makeTransparent(imgWood, width_, height_, rgba);
		
		// Drawn at the inset offset, so a border of dark wood shows around it.
		g2d.drawImage(imgWood, offsetX + xOff, offsetY + yOff, null);
	}
	

}
