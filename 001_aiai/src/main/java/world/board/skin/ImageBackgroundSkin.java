package world.board.skin;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.components.Labels;

/**
 * A board drawn from a picture: the image named by "boardImage", a resource beside the skin's
 * class, scaled to fit and centred. By default the cells are a cols by rows grid spread over the
 * whole picture, which shows the grid itself.
 */
public class ImageBackgroundSkin extends BaseBoardSkin
	{
	/**
	 * the picture of the board, at its own size
	 */
	protected BufferedImage imgBitmap;

	/**
	 * the scale that fits the picture to the width, to the height, and the smaller of the two
	 */
	protected double scaleX, scaleY, scaleFactor;

	/**
	 * Loads the picture, unless a subclass has loaded it already.
	 */
	@Override
	public void init(final Object resolver, final Object json)
		{
		super.init(resolver, json);
		// A subclass that set imgBitmap before this point keeps its own picture.
		if (this.imgBitmap != null) return;
		final String boardLocation = JSONUtilities.findString(json, "boardImage", "");
		// An empty name is treated like a name that cannot be found.
		final URL url = boardLocation.isEmpty() ? null : ResourceUtilities.locateResource(this.getClass(), boardLocation);
		if (url == null) throw new IllegalArgumentException("Cannot find the board image \"" + boardLocation + "\" given by boardImage");
		try
			{
			// ImageIO.read returns null when no installed reader knows the file's format.
			this.imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
			}
		catch (final IOException e)
			{
			throw new IllegalArgumentException("Cannot read the board image " + url, e);
			}
		}

	/**
	 * Works out the scales for the given image size.
	 */
	protected void prepare(final int width, final int height)
		{
		this.scaleX = width / (double) this.imgBitmap.getWidth();
		this.scaleY = height / (double) this.imgBitmap.getHeight();
		// The smaller scale fits the whole picture inside the image.
		this.scaleFactor = Math.min(this.scaleX, this.scaleY);
		}

	/**
	 * @return the border left and above the scaled picture, which is centred.
	 */
	private int[] borders(final int width, final int height)
		{
		final int w = (int) (this.scaleFactor * this.imgBitmap.getWidth());
		final int h = (int) (this.scaleFactor * this.imgBitmap.getHeight());
		// Returns the left border, the top border, the scaled width and the scaled height.
		return new int[] {(width - w) >> 1, (height - h) >> 1, w, h};
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		this.prepare(width, height);
		final int[] b = this.borders(width, height);
		// At least 1, so a very small image still gives a cell size.
		return Math.max(1, Math.min(b[2] / this.cols, b[3] / this.rows));
		}

	/**
	 * @return the centre of each cell of the grid over the picture, in cell id order; row 0 is at
	 *         the bottom.
	 */
	@Override
	protected List<XYZ> createPositions(final Topology t, final int width, final int height)
		{
		this.prepare(width, height);
		final int[] b = this.borders(width, height);
		final List<XYZ> positions = new ArrayList<>();
		for (int cell = 0; cell < t.cellCount(); cell++)
			{
			final int[] coords = t.getCell(cell).gridPos;
			// Column c's centre is (2c + 1) * w / (2 * cols) in from the left: with w 400 and 8
			// columns, column 0 is at 25.
			final int x = b[0] + (2 * coords[0] + 1) * b[2] / (2 * this.cols);
			// Counted up from the bottom edge of the scaled picture.
			final int y = b[1] + b[3] - (2 * coords[1] + 1) * b[3] / (2 * this.rows);
			positions.add(new XYZ(x, y));
			}
		return positions;
		}

	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		// Drawn over the whole image; the cell positions assume the picture sits where borders
		// places it.
		g2d.drawImage(ImageProcessing.scaledImage(this.imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD), 0, 0, null);
		}

	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		// Nothing to draw: the picture shows the cells.
		}

	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(width, height);
		final int[] b = this.borders(width, height);
		// Labels use whole-pixel cells, so they can end a few pixels short of the picture's right
		// and bottom edges.
		final int cellW = b[2] / this.cols;
		final int cellH = b[3] / this.rows;
		Labels.labelSquareGrid(g2d, cellW, cellH, this.cols, this.rows, Labels.DRAW_ALL, b[0], b[1], b[0] + this.cols * cellW, b[1] + this.rows * cellH);
		}
	}
