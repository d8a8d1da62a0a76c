/*
 * Renders the board background into an off-screen image and then copies it onto the caller's
 * graphics. Six coloured wedges are painted outwards from the board centre. Next comes a black
 * outline along only the outer edges of the cells, then a silver flood fill from the centre that
 * is bounded by that outline. Finally, everything outside the six-point frame hexagon is made
 * transparent by a DST_IN mask before the image is drawn. The small or large cell tables are
 * chosen by the topology's first dimension, where 11 selects the small ones.
 */
package game.markus_hagenauer.alliances;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.HexHexBoard;

public class AlliancesBoard extends HexHexBoard {

	//@formatter:off
	private static final String[] START_CELLS_L = {
		"b13", 		"h12", 
			"m6", 		"l1",
		"f2", 		"a8"
	};
	/**
	 * Wedge c spans from START_CELLS[c] to END_CELLS[c] and is filled with COL_CODES[c]. Each pair
	 * is the edge segment that AlliancesGame uses as one colour's start or end cells, e.g. b13 to
	 * f13 is orange's end edge and l1 to h1 is orange's start edge.
	 */
	private static final String[] END_CELLS_L = {
		"f13", 		"l8",
			"m2", 		"h1", 
		"b6", 		"a12"
	};
	/**
	 * On the small board each end cell is the next start cell, so a11 to f11 to k6 and so on chain
	 * right round the rim.
	 */
	private static final String[] START_CELLS_S = {
		"a11", 		"f11", 
			"k6", 		"k1",
		"f1", 		"a6"
	};
	private static final String[] END_CELLS_S = {
		"f11", 		"k6",
			"k1", 		"f1", 
		"a6", 		"a11"
	};
	//@formatter:on
	private static final Color[] COL_CODES = { AlliancesGame.PIECE_COLOUR[AlliancesGame.ORANGE],
			AlliancesGame.PIECE_COLOUR[AlliancesGame.PURPLE], AlliancesGame.PIECE_COLOUR[AlliancesGame.GREEN],
			AlliancesGame.PIECE_COLOUR[AlliancesGame.ORANGE], AlliancesGame.PIECE_COLOUR[AlliancesGame.PURPLE],
			AlliancesGame.PIECE_COLOUR[AlliancesGame.GREEN] };

	@Override
	public void init(Object resolver, Object json) {
		super.init(resolver, json);
	}

	@Override
	public void drawBoard(Graphics2D g2dBoard, final Topology t, int width, int height, Color lo, Color hi) {
		prepare(width, height);

		List<XYZ> ps = createPositions(t, width, height);
		BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) boardImage.getGraphics();
		// Antialiased, high-quality rendering
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Background
		g2d.setColor(Colours.GRAPHITE.getColour());
		g2d.fillRect(0, 0, width, height);

		String[] START_CELLS = t.dimensions()[0] == 11 ? START_CELLS_S : START_CELLS_L;
		String[] END_CELLS = t.dimensions()[0] == 11 ? END_CELLS_S : END_CELLS_L;
		// Draw the triangles
		XYZ o = new XYZ(width / 2, height / 2);
		for (int c = 0; c < START_CELLS.length; c++) {
			GeneralPath tri = new GeneralPath();
			tri.moveTo(o.x, o.y);
			int c1 = t.descriptionToCell(START_CELLS[c]).cellId;
			int c2 = t.descriptionToCell(END_CELLS[c]).cellId;
			XYZ p1 = ps.get(c1);
			XYZ p2 = ps.get(c2);

			// A wedge's far corners lie at twice each cell's distance from the centre: with the
			// centre at (300,300) and a cell at (400,100), the corner is (500,-100), so the wedge
			// overshoots the rim and the frame mask later trims it.
			int ext_x = o.x + (p1.x - o.x) * 2;
			int ext_y = o.y + (p1.y - o.y) * 2;
			tri.lineTo(ext_x, ext_y);
			ext_x = o.x + (p2.x - o.x) * 2;
			ext_y = o.y + (p2.y - o.y) * 2;
			tri.lineTo(ext_x, ext_y);
			tri.closePath();
			g2d.setColor(COL_CODES[c]);
			g2d.fill(tri);
		}

		// Offsets from a cell centre to its six corners: N and S lie a full cY away, and the other
		// four lie half of cY vertically and half of dX sideways.
		int cX = dX / 2, cY = dY * 2 / 3;
		Point vN = new Point(0, -cY);
		Point vNE = new Point(cX, -cY / 2);
		Point vSE = new Point(cX, cY / 2);
		Point vS = new Point(0, cY);
		Point vSW = new Point(-cX, cY / 2);
		Point vNW = new Point(-cX, -cY / 2);

		Color fill = Colours.SILVER.getColour(); // Cell interior colour

		// Draw lines
		g2d.setPaint(Color.BLACK);
		Stroke stroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2d.setStroke(stroke);
		// An edge is drawn only where the neighbour in that direction is off the board, so
		// interior cells get no lines and the result is the outer outline that the flood fill uses
		// as its boundary.
		for (int row = 0; row < rows; ++row)
			for (int col = 0; col < cols; ++col)
				if (t.onBoard(col, row)) {
					Point pixel = pixel(dX, dY, origin, row, col);

					int pX = pixel.x, pY = pixel.y;
					if (!t.onBoard(col - 1, row + 1))
						g2d.draw(new Line2D.Float(pX + vNW.x, pY + vNW.y, pX + vN.x, pY + vN.y));
					if (!t.onBoard(col, row + 1))
						g2d.draw(new Line2D.Float(pX + vN.x, pY + vN.y, pX + vNE.x, pY + vNE.y));
					if (!t.onBoard(col + 1, row))
						g2d.draw(new Line2D.Float(pX + vNE.x, pY + vNE.y, pX + vSE.x, pY + vSE.y));
					if (!t.onBoard(col + 1, row - 1))
						g2d.draw(new Line2D.Float(pX + vSE.x, pY + vSE.y, pX + vS.x, pY + vS.y));
					if (!t.onBoard(col, row - 1))
						g2d.draw(new Line2D.Float(pX + vS.x, pY + vS.y, pX + vSW.x, pY + vSW.y));
					if (!t.onBoard(col - 1, row))
						g2d.draw(new Line2D.Float(pX + vSW.x, pY + vSW.y, pX + vNW.x, pY + vNW.y));
				}
		// Flood fill the cell interiors
		ImageProcessing.avoidFill(boardImage, o.x, o.y, Color.BLACK, fill);

		// Clip the board to the frame outline
		Color clrOff = new Color(0.0f, 0.0f, 0.0f, 0.0f);
		Color clrOn = new Color(1.0f, 1.0f, 1.0f, 1.0f);

		GeneralPath path = new GeneralPath();
		for (int f = 0; f < 6; f++) {
			if (f == 0)
				path.moveTo(frame[0].x, frame[0].y);
			else
				path.lineTo(frame[f].x, frame[f].y);
		}
		path.closePath();

		// Create a blank image
		BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dClip = (Graphics2D) imgClip.getGraphics();
		g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// The mask starts fully transparent, and the frame hexagon is then filled opaque, so the
		// mask is opaque only inside the frame.
		g2dClip.setPaint(clrOff);
		g2dClip.fillRect(0, 0, width, width);

		g2dClip.setPaint(clrOn);
		g2dClip.fill(path);

		// g2d is the Graphics2D of the thing it's drawing to
		AlphaComposite alcom = AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0F);
		// DST_IN scales each board pixel by the mask's alpha, so pixels outside the frame become
		// transparent while those inside are unchanged.
		g2d.setComposite(alcom);
		g2d.drawImage(imgClip, 0, 0, null);

		g2dBoard.drawImage(boardImage, 0, 0, null);
	}
}
