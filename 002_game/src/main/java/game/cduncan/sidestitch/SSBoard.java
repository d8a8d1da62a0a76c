/*
 * Renders a hex-hex board skin for SSGame on a private ARGB image, which is copied onto the
 * caller's Graphics2D at the end. Each group in COL_CELLS becomes a coloured wedge from the
 * centre, then a black line traces the board's outer cell edges. A fill is started from the
 * centre, and a hexagonal mask through frame keeps only the board inside it. init must run first,
 * with an SSGame as resolver, to supply the group cells and colours.
 */
package game.cduncan.sidestitch;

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
import java.util.Arrays;
import java.util.List;

import world.board.skin.HexHexBoard;

public class SSBoard extends HexHexBoard {
	String[][] COL_CELLS;
	int[] COL_CODES;

	@Override
	public void init(Object resolver, Object json) {
		super.init(resolver, json);
		// The resolver must be an SSGame, or the cast throws.
		this.COL_CELLS = ((SSGame) resolver).COL_CELLS;
		this.COL_CODES = ((SSGame) resolver).COL_CODES;
	}

	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
		prepare(width, height);
		List<XYZ> positions = createPositions(t, width, height);
		BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) boardImage.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, width, height);
		XYZ o = new XYZ(width / 2, height / 2);
		System.out.println(Arrays.deepToString(COL_CELLS));
		System.out.println(Arrays.toString(COL_CODES));
		// Each non-empty group becomes a triangle from the centre through its first and last
		// cells, each pushed to twice its distance from the centre so the wedge reaches past the
		// board: o=(200,200) and p1=(260,230) give (320,260).
		for(int c = 0; c < COL_CELLS.length; c++) {
			if(COL_CELLS[c].length == 0) {
				continue;
			}
			GeneralPath tri = new GeneralPath();
			tri.moveTo(o.x, o.y);
			int c1 = t.descriptionToCell(COL_CELLS[c][0]).cellId;
			int c2 = t.descriptionToCell(COL_CELLS[c][COL_CELLS[c].length - 1]).cellId;
			XYZ p1 = positions.get(c1);
			XYZ p2 = positions.get(c2);
			int ext_x = o.x + (p1.x - o.x) * 2;
			int ext_y = o.y + (p1.y - o.y) * 2;
			tri.lineTo(ext_x, ext_y);
			ext_x = o.x + (p2.x - o.x) * 2;
			ext_y = o.y + (p2.y - o.y) * 2;
			tri.lineTo(ext_x, ext_y);
			tri.closePath();
			// Color(int) reads the code as RGB and ignores any alpha bits.
			g2d.setColor(new Color(COL_CODES[c]));
			g2d.fill(tri);
		}
		// Offsets of one cell's six corners: with dX=30 and dY=30, cX=15 and cY=20, so vNE is
		// (15,-10).
		final int cX = dX / 2;
		final int cY = dY * 2 / 3;
		Point vN = new Point(0, -cY), vNE = new Point(cX, -cY / 2), vSE = new Point(cX, cY / 2), vS = new Point(0, cY),
				vSW = new Point(-cX, cY / 2), vNW = new Point(-cX, -cY / 2);
		Color fill = new Color(0xfbe489);
		g2d.setPaint(Color.BLACK);
		Stroke stroke = new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g2d.setStroke(stroke);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Each of the six neighbour offsets is checked, and an edge is drawn only where
				// that neighbour is off the board, so only the outer boundary appears.
				if (t.onBoard(col, row)) {
					Point pixel = pixel(dX, dY, origin, row, col);
					int pX = pixel.x, pY = pixel.y;
					if (!t.onBoard(col - 1, row + 1)) {
						g2d.draw(new Line2D.Float(pX + vNW.x, pY + vNW.y, pX + vN.x, pY + vN.y));
					}
					if (!t.onBoard(col, row + 1)) {
						g2d.draw(new Line2D.Float(pX + vN.x, pY + vN.y, pX + vNE.x, pY + vNE.y));
					}
					if (!t.onBoard(col + 1, row)) {
						g2d.draw(new Line2D.Float(pX + vNE.x, pY + vNE.y, pX + vSE.x, pY + vSE.y));
					}
					if (!t.onBoard(col + 1, row - 1)) {
						g2d.draw(new Line2D.Float(pX + vSE.x, pY + vSE.y, pX + vS.x, pY + vS.y));
					}
					if (!t.onBoard(col, row - 1)) {
						g2d.draw(new Line2D.Float(pX + vS.x, pY + vS.y, pX + vSW.x, pY + vSW.y));
					}
					if (!t.onBoard(col - 1, row)) {
						g2d.draw(new Line2D.Float(pX + vSW.x, pY + vSW.y, pX + vNW.x, pY + vNW.y));
					}
				}
			}
		}
		// Runs after the wedges and outline are drawn, starting at the centre with black and the
		// fill colour.
		ImageProcessing.avoidFill(boardImage, o.x, o.y, Color.BLACK, fill);
		Color clrOff = new Color(0.f, 0.f, 0.f, 0.f);
		Color clrOn = new Color(1.f, 1.f, 1.f, 1.f);
		GeneralPath path = new GeneralPath();
		// Closed path through the six frame corners.
		for (int f = 0; f < 6; ++f) {
			if (f == 0) {
				path.moveTo(frame[0].x, frame[0].y);
			} else {
				path.lineTo(frame[f].x, frame[f].y);
			}
		}
		path.closePath();
		BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dClip = (Graphics2D) imgClip.getGraphics();
		g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// The mask is transparent everywhere except inside the frame path, where it is opaque.
		g2dClip.setPaint(clrOff);
		g2dClip.fillRect(0, 0, width, width);
		g2dClip.setPaint(clrOn);
		g2dClip.fill(path);
		// keep only the part of the board inside the hexagonal frame
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
		// DST_IN scales each board pixel's alpha by the mask's alpha, so pixels outside the frame
		// become fully transparent before the copy to g2dBoard.
		g2d.drawImage(imgClip, 0, 0, null);
		g2dBoard.drawImage(boardImage, 0, 0, null);
	}
}
