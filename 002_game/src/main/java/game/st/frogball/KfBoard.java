package game.st.frogball;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

public class KfBoard extends HexHexBoard {
	
	/**
	 * Colours for the board tiles, chosen by the parity of each location's column and row.
	 */
	private final static Color[] TILE_COLOURS = new Color[] {
			Colours.SEAGREEN.getColour(),
			Colours.SEAGREEN.getColour().brighter(),
			Colours.SEAGREEN.getColour().darker().darker(), 
			Colours.SEAGREEN.getColour().darker() 	};

	@Override
	public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
		// Prepare the board graphic.
		prepare(width, height);
		// Everything is drawn into this off-screen image and copied to the target only once, at
		// the end.
		final BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D) boardImage.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Paint the entire board background:
		g2d.setColor(new Color(32, 62, 74));
		g2d.fillRect(0, 0, width, height);

		// Define the constant hexagon vertex offsets:
		final int cX = dX / 2;
		final int cY = dY * 2 / 3;
		final Point vN = new Point(0, -cY);
		final Point vNE = new Point(cX, -cY / 2);
		final Point vSE = new Point(cX, cY / 2);
		final Point vS = new Point(0, cY);
		final Point vSW = new Point(-cX, cY / 2);
		final Point vNW = new Point(-cX, -cY / 2);

		// Lines are drawn in black:
		g2d.setPaint(Color.BLACK);

		// Build the board graphic image:
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				// Grid positions outside the topology get no tile and leave the background
				// showing.
				if (t.onBoard(col, row)) {
					final Point pixel = pixel(dX, dY, origin, row, col);
					final int pX = pixel.x;
					final int pY = pixel.y;

					final GeneralPath p = new GeneralPath();
					p.moveTo(pX + vNW.x, pY + vNW.y);
					p.lineTo(pX + vN.x, pY + vN.y);
					p.lineTo(pX + vNE.x, pY + vNE.y);
					p.lineTo(pX + vSE.x, pY + vSE.y);
					p.lineTo(pX + vS.x, pY + vS.y);
					p.lineTo(pX + vSW.x, pY + vSW.y);
					p.closePath(); // same as moving explicitly to starting point

					// The index is col parity plus twice row parity, giving 0 to 3, so the four
					// neighbouring parity combinations each take a different shade.
					g2d.setColor(TILE_COLOURS[(col & 0x1) + (2 * (row & 0x1))]);
					g2d.fill(p);
					// Each hexagon's outline is drawn after its fill so the black edge stays on
					// top.
					g2d.setColor(Color.BLACK);
					g2d.draw(p);
				}
			}

		}

		// Draw the combined board background onto the base graphics:
		g2dBoard.drawImage(boardImage, 0, 0, null);
	}

	@Override
	public void drawGrid(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi) {
		// The grid is drawn at the same time as the board.
	}

}
