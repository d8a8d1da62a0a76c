/*
 * Paints the Mill board as a black background, then draws each adjacency between cells as a
 * glowing line in the highlight colour.
 */
package game.mill;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import world.board.skin.NewBoardSkin;

public class MillBoard extends NewBoardSkin
{
    @Override
    protected void drawBoard(Graphics2D g2dBoard, Topology topology, int gxoffset, int gyoffset, 
    					Color lo, Color hi, Object json)
    {
    	// Fill the board with the background color
    	g2dBoard.setColor(Color.BLACK);
    	g2dBoard.fillRect(0, 0, gxoffset, gyoffset);

    	// Draw the lines on the board
    	int numCells = topology.cellCount() ;
    	for(int ii=0; ii<numCells; ii++)
    	{
    		XYZ cellPos = posns.get(ii) ;
    		// Testing n > ii draws each neighbouring pair once rather than twice.
    		for(int n : topology.neighbours()[ii]) 
    			if (n > ii)
    			{
    				XYZ nPos = posns.get(n);
    				// Neighbours with no stored position are skipped.
    				if (nPos != null)
    				{
    					// The outline width is a tenth of the longer axis span, so a segment with
    					// dx=100 and dy=40 gets width 10.
    					int lw = (Math.max(Math.abs(nPos.x-cellPos.x),Math.abs(nPos.y-cellPos.y)))/10;
    					ImageProcessing.drawWithGlowingOutline(g2dBoard, hi, new Line2D.Double(cellPos.x,cellPos.y,nPos.x,nPos.y), 1, lw, 2);
    				}
    			}
        }
    }
}
