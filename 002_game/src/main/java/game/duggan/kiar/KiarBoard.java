/*
 * Paints the board as a steel-blue background with a silver, black-outlined hexagon on every
 * on-board cell. It draws to an offscreen ARGB image first and copies that onto the board graphics
 * in one call; drawGrid draws nothing, so these outlines are the only cell borders.
 */
package game.duggan.kiar;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

public class KiarBoard extends HexHexBoard {

	@Override
	public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int bWidth, final int bHeight,
			Color highlight, Color attack) {
		// Called with the board size before the cell loop, which reads the inherited fields dX,
		// dY, origin, rows and cols.
		prepare( bWidth, bHeight);
		
		BufferedImage image2 = new BufferedImage(bWidth, bHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D) image2.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		
		
		g2d.setColor(Colours.STEEL_BLUE.getColour());
		g2d.fillRect(0, 0, bWidth, bHeight);

		// These are the vertex offsets of a pointy-topped hexagon around the cell centre. For dX
		// 40 and dY 30, cX and cY are both 20, so the top vertex is 20 px up and the upper-right
		// one is at (20, -10).
		final int cX = dX/2;
		final int cY = dY*2/3;
		final Point vN = new Point( 0, -cY);
		final Point vSE = new Point( cX, cY/2);
		final Point vS = new Point( 0, cY);
		final Point vNE = new Point( cX, -cY/2);
		final Point vNW = new Point( -cX, -cY/2);
		final Point vSW = new Point( -cX, cY/2);
		
		Paint stroke = Color.BLACK;
		g2d.setPaint(stroke);

		for (int y=0;y<rows;y++) {
			for (int x=0;x<cols;x++) {
				// Cells of the rows-by-cols grid that the topology marks off the board get no
				// hexagon, so the background shows there.
				if (t.onBoard(x, y)) {
					Point pixel = pixel( dX, dY, origin, y, x);
					final int pX = pixel.x, pY = pixel.y;

					GeneralPath path = new GeneralPath();
					path.moveTo( pX+vNW.x, pY+vNW.y);
					path.lineTo( pX+vN.x, pY+vN.y);
					path.lineTo( pX+vNE.x, pY+vNE.y);
					path.lineTo( pX+vSE.x, pY+vSE.y);
					path.lineTo( pX+vS.x, pY+vS.y);
					path.lineTo( pX+vSW.x, pY+vSW.y);
					path.closePath();
					
					g2d.setColor(Colours.SILVER.getColour());
					g2d.fill(path);
					g2d.setColor(Color.BLACK);
					g2d.draw(path);
				} 
			}
		}

		
		g2dBoard.drawImage(image2, 0, 0, null);

	}
	
	
	@Override
	public void drawGrid(final Graphics2D g2dBoard, final Topology t, final int bWidth, final int bHeight,
			Color highlight, Color attack) {
	}
}
