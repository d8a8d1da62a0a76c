/*
 * Lays out a hex board over a background bitmap that is scaled to fit and centred. prepare derives
 * the cell spacing and the origin from the window size and must run before any pixel math.
 * cellSize, drawLabels and createPositions each call prepare first, so these fields always match
 * the size they were given. The computed positions list the board cells row by row and then adds
 * two rows of slots for captured particles.
 */
package game.BigBang;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.ImageBackgroundSkin;
import world.board.skin.components.Labels;

/**
 * Draws the board.
 */
public class BigBangBoard extends ImageBackgroundSkin
{
	/** pixel position of cell (0, 0). */
	private Point origin;

	/** border widths. */
	private int wBorder;

	private int hBorder;

	/** horizontal/vertical spacing of cells. */
	private int dX;

	private int dY;

	/**
	 * Calculate the display location of a cell.
	 */
	private static final Point pixel(final int dX, final int dY, final Point origin, final int row, final int col)
	{
		// Rows rise upward and each row shifts half a column to the right. With dX 50, dY 44, row
		// 2 and col 1: x = origin.x + 50 + 50 and y = origin.y - 88.
		final int x = origin.x + col * dX + row * dX / 2;
		final int y = origin.y - row * dY;
		return new Point(x, y);
	}

	@Override
	protected void prepare(final int width, final int height)
	{
		scaleX = width / (double) imgBitmap.getWidth(null);
		scaleY = height / (double) imgBitmap.getHeight(null);
		scaleFactor = Math.min(scaleX, scaleY);

		// The image is fitted by its tighter axis. The other axis shrinks in proportion, which
		// leaves letterbox borders.
		final int w = scaleX < scaleY ? width : (int) (scaleFactor * imgBitmap.getWidth(null));
		final int h = scaleX < scaleY ? (int) (scaleFactor * imgBitmap.getHeight(null)) : height;

		// One unit is 55% of the smaller of w/12 and h/9. The 12 and 9 match COLS and ROWS.
		final int unit = 55 * Math.min(w / 12, h / 9) / 100;

		// Both spacings are rounded down to even numbers so that halving them stays exact. For
		// unit 30, 51.96 becomes 51 and then 50; 45 becomes 44.
		dX = (int) (unit * Math.sqrt(3)) / 2 * 2;
		dY = (unit * 3 / 2) / 2 * 2;
		// The shift binds looser than the minus, so this is (width - w) / 2, the border on each
		// side.
		wBorder = width - w >> 1;
		hBorder = height - h >> 1;

		// Fixed offsets in bitmap pixels are scaled so that cell (0, 0) lands near the lower left
		// of the fitted image.
		final int oX = (int) (-70 * scaleFactor) + wBorder;
		final int oY = height - (int) (210 * scaleFactor) - hBorder;
		origin = new Point(oX, oY);
	}

	@Override
	public void drawBoard(final Graphics2D g2dBoard, final Topology t, final int width, final int height,
			final Color lo, final Color hi)
	{
		// Now scale the image
		final BufferedImage img = new BufferedImage(width, (int) (0.9 * height), BufferedImage.TYPE_INT_ARGB);

		// The bitmap is drawn at 90% of the height, right-aligned and centred vertically.
		ImageProcessing.scaledImage(img.createGraphics(), imgBitmap, img.getWidth(), img.getHeight(),
				ImageProcessing.Fit.TRANSPARENT_PAD);

		g2dBoard.drawImage(img, width - img.getWidth(), (height - img.getHeight()) / 2, null);
	}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
	{
		prepare(width, height);
		return Math.min(dX, dY);
	}

	@Override
	public void drawLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int ht, final Color lo,
			final Color hi)
	{
		prepare(width, ht);

		// These corners sit one step outside the grid, which anchors the label rows and columns
		// just past the cells.
		final Point tl = pixel(dX, dY, origin, rows, -1);
		final Point br = pixel(dX, dY, origin, -1, cols);
		final Point bl = pixel(dX, dY, origin, -1, 0);

		final int cX = dX / 2;
		final int cY = dY * 2 / 3;

		String[] labelsX = new String[cols];

		for (int x = 0; x < cols; x++)
			labelsX[x] = Character.toString((char) ('a' + x));

		Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cX * 2, cY * 2, labelsX);

		// Horizontal labels (bottom)
		Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2, bl.x - cX / 2, bl.y + cY / 2, cX * 2, 0, 4,
				cellsPerSide - 1, labelsX.length, labelsX);
		Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2, bl.x - cX / 2 - 1, bl.y + cY / 2 - 1, cX * 2, 0, 4,
				cellsPerSide - 1, labelsX.length, labelsX);

		// Horizontal labels (top)
		Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2, tl.x + cX / 2, tl.y + cY / 2, cX * 2, 0, 8, 0,
				cellsPerSide, labelsX);
		Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2, tl.x + cX / 2 - 1, tl.y + cY / 2 - 1, cX * 2, 0, 8, 0,
				cellsPerSide, labelsX);

		// Vertical labels
		String[] labelsY = new String[rows];
		// Row labels count from 1.
		for (int y = 0; y < rows; y++)
			labelsY[y] = Integer.toString(y + 1);

		font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cX * 2, cY * 2, labelsY);

		// Vertical labels (left)
		Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2, bl.x - 2 * cX - 2, bl.y - cY, cX, -dY, 2,
				cellsPerSide - 1, labelsY.length, labelsY);
		Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2, bl.x - 2 * cX - 2 - 1, bl.y - cY - 1, cX, -dY, 2,
				cellsPerSide - 1, labelsY.length, labelsY);

		// Vertical labels (right)
		Labels.createLabels(g2dBoard, hi, font, cX * 2, cY * 2, br.x + 3, br.y - cY, cX, -dY, 1, 0, cellsPerSide,
				labelsY);
		Labels.createLabels(g2dBoard, lo, font, cX * 2, cY * 2, br.x + 3 - 1, br.y - cY - 1, cX, -dY, 1, 0,
				cellsPerSide, labelsY);
	}

	@Override
	public List<XYZ> createPositions(final Topology t, final int width, final int ht)
	{
		final List<XYZ> positions = new ArrayList<>();
		prepare(width, ht);

		// Row-major order. Off-board cells get null, so each cell keeps the index row * cols +
		// col.
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				if (t.onBoard(col, row))
				{
					final Point pixel = pixel(dX, dY, origin, row, col);
					positions.add(new XYZ(pixel.x, pixel.y));
				}
				else
					positions.add(null);

		// Leave space for the captured particle display
		final int MAX_CAPTURES = 42;
		final int extent = MAX_CAPTURES * dX;
		// The capture strip is centred when 42 slots of dX fit. Otherwise it keeps a margin of
		// dX/2 and narrows the spacing. For width 1000 and dX 50: offset 25, wsep min(50, 950/42 =
		// 22) = 22.
		final int offset = Math.max(dX / 2, (width - extent) / 2);
		final int wsep = Math.min(dX, (width - 2 * offset) / MAX_CAPTURES);

		for (int row = 0; row < 2; row++)
			for (int col = 0; col < MAX_CAPTURES; col++)
				positions.add(new XYZ(offset + wsep * col, row == 0 ? 0 : ht - dY / 2));

		return positions;
	}

	@Override
	protected BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo,
			final Color hi)
	{
		final BufferedImage table = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Fills the whole image with the context's current colour.
		table.createGraphics().fillRect(0, 0, width, height);

		return table;
	}
}
