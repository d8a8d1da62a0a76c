/*
 * Renders the static background image for a board skin. init must run first: it reads the board
 * dimensions from a Game's topology or a Topology, and the margin and colours from JSON.
 * createGraphics then works out the cell size and the cell centres, paints a table texture, and
 * adds the board and each overlay chosen by a DisplayFlag in a fixed order. The finished image
 * goes into the texture map under "background". Subclasses supply the positions, board, grid and
 * labels, and the getters only return meaningful values after createGraphics.
 */
package world.board.skin;

import aiai.core.domain.game.Game;
import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseBoardSkin implements BoardSkin
{
	//
	// Some defaults for board shape
	//
	protected double	marginPct		= 0.0;

	/**
	 * Used only when marginPct is not positive, which happens when init finds an Integer
	 * skinMargin.
	 */
	protected int		marginPx			= 0;

	/**
	 * Set by init; if either table colour is still null, drawTable falls back to the plain felt
	 * background.
	 */
	protected Color		bgHi			= null;

	protected Color		bgLo			= null;

	protected Color		woodHi			= null;

	protected Color		woodLo			= null;

	//
	// Board dimensions
	//
	protected int		rows, cols, cellsPerSide;

	/**
	 * Always odd and equal on both axes, as computed by cellSize().
	 */
	protected int		cellSize;

	/**
	 * Indexed by cell number; entries may be null, so the drawing loops check each position before
	 * using it.
	 */
	protected List<XYZ>	posns;


	/**
	 * The single key matches the entry createGraphics stores in the texture map.
	 */
	@Override public String[] displayKeys(final Object o)
	{
		return new String[] { "background" };
	}


	@Override
	public int createGraphics(final Topology t, final int width, final int height, final Map<String, ImageSet> pieceTextures, final int numPlayers, final EnumSet<DisplayFlag> flags)
	{
		// Computed before createPositions runs so the size is already in place while positions are
		// built.
		this.cellSize = this.cellSize(t, width, height);
		this.posns = this.createPositions(t, width, height); 
		System.currentTimeMillis();
		// Every later step draws onto this canvas, so flags drawn later cover earlier layers, for
		// example labels over the grid.
		final BufferedImage image = this.drawTable(t, width, height, this.bgLo, this.bgHi);
		final Graphics2D g2d = image.createGraphics();

		if (flags.contains(DisplayFlag.BOARD))
		{
			System.currentTimeMillis();
			this.drawBoard(g2d, t, width, height, this.woodLo, this.woodHi);
		}

		if (flags.contains(DisplayFlag.GRID))
		{
			System.currentTimeMillis();
			this.drawGrid(g2d, t, width, height, new Color(25, 10, 0), new Color(255, 250, 125));
		}
		if (flags.contains(DisplayFlag.ADJACENCIES))
		{
			System.currentTimeMillis();
			this.drawAdjacencies(g2d, t, width, height, new Color(25, 10, 0), new Color(255, 250, 125));
		}
		if (flags.contains(DisplayFlag.OUTER_LABELS))
		{
			System.currentTimeMillis();
			this.drawLabels(g2d, t, width, height, new Color(20, 0, 0), new Color(250, 245, 100));
		}
		if (flags.contains(DisplayFlag.INNER_LABELS))
		{
			System.currentTimeMillis();
			this.drawInnerLabels(g2d, t, width, height, new Color(20, 0, 0), new Color(250, 245, 100));			
		}

		if (flags.contains(DisplayFlag.HANDICAPS))
		{
			System.currentTimeMillis();
			this.drawHandicaps(g2d, t, width, height, new Color(25, 10, 0), new Color(255, 250, 125));
		}
		if (flags.contains(DisplayFlag.SIDES))
		{
			System.currentTimeMillis();
			this.drawSides(g2d, t, width, height, null, null);
		}
		// Map.put replaces any earlier background image held under this key.
		pieceTextures.put("background", new ImageSet(0, image));
		return this.cellSize;
	}
	
	protected abstract List<XYZ> createPositions(final Topology t, final int width, final int height);
	
	@Override
	public void init(final Object resolver, final Object json)
	{
		// Each findInt lookup below is given this map, so colours missing from json can take these
		// values.
		final Map<String, Object> defaults = this.mglDefaults();
		
		Topology topology;
		// Any resolver that is neither a Game nor a Topology fails with a ClassCastException at
		// the cast below.
		if (resolver instanceof Game)
		{
			final Game dom = (Game) resolver;
			topology = dom.topology();
		}
		else
		{
			topology = (Topology) resolver;
		}
		// The topology's dimensions are read as columns first and rows second.
		this.rows = topology.dimensions()[1];
		this.cols = topology.dimensions()[0];
		// The "size" parameter must be an Integer; a null fails on unboxing and other types fail
		// the cast.
		this.cellsPerSide = (int) topology.parameters().get("size");
		int temp;

		//
		// Margin is either in pixels (integer) or a fraction of the size (double)
		//
		final Object skinMargin = JSONUtilities.searchValueForKey(json, "skinMargin");
		// An Integer such as 20 means 20 pixels, and a Double such as 0.1 means a tenth of the
		// image size. Any other value, including a missing key, sets 0.12. An Integer leaves
		// marginPct as it was, so the pixel margin only takes effect while marginPct is still 0.0.
		if (skinMargin instanceof Integer)
			this.marginPx = (int) skinMargin;
		else if (skinMargin instanceof Double)
			this.marginPct = (double) skinMargin;
		else
			this.marginPct = 0.12;

		temp = JSONUtilities.findInt(json, "skinBackgroundHi", defaults);
		// Color(int) ignores the alpha byte, so these colours are always opaque.
		this.bgHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "skinBackgroundLo", defaults);
		this.bgLo = new Color(temp);

		temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
		this.woodHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
		this.woodLo = new Color(temp);
		
	}



	public int cellSize(final Topology topology, final int width, final int height)
	{
		final int rs = topology.dimensions()[1];
		final int cs = topology.dimensions()[0];
		final int marginX = this.marginX(topology, width, height);
		final int marginY = this.marginY(topology, width, height);

		// Spacing is forced to an odd number of pixels
		final int spacingX = (int) ((width - marginX) / (cs + 0.5)) / 2 * 2 + 1;
		// With width 800, marginPct 0.08 and 19 columns, marginX is 32, and (800 - 32) / 19.5 =
		// 39.38 truncates to 39. Dividing by 2 and multiplying by 2 gives 38, and adding 1 gives
		// 39, so each spacing is odd. The extra half cell in the divisor leaves room for an offset
		// row.
		final int spacingY = (int) ((height - marginY) / (rs + 0.5)) / 2 * 2 + 1;

		// The smaller spacing gives square cells that fit on both axes.
		return Math.min(spacingX, spacingY);
	}

	@Override
	public String describeMe()
	{
		// Builds a JSON object holding the type "skin" and this subclass's canonical class name.
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "skin"), JSONUtilities.stringKV("name", getClass().getCanonicalName()));
	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		final Map<String, Object> defaults = new HashMap<>();
		defaults.put("skinMargin", 0.08);
		// Table backgrounds
		final Color lo = new Color(40, 145, 0);
		final Color hi = new Color(60, 175, 0);
		defaults.put("skinBackgroundHi", hi.getRGB());
		defaults.put("skinBackgroundLo", lo.getRGB());

		final Color woodlo = new Color(215, 200, 80);
		final Color woodhi = new Color(225, 220, 85);
		defaults.put("boardBackgroundHi", woodhi.getRGB());
		defaults.put("boardBackgroundLo", woodlo.getRGB());
		return defaults;
	}

	protected static final BufferedImage newImage(final int width, final int height)
	{
		// TYPE_INT_ARGB starts fully transparent, so only drawn pixels cover what lies beneath.
		final BufferedImage imgBoard = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2dBoard = imgBoard.createGraphics();
		g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		return imgBoard;
	}

	protected int marginX(final Topology topology, final int width, final int height)
	{
		// The fraction is halved per side: 0.12 of a width of 1000 is 120, giving 60 pixels.
		return this.marginPct > 0.0 ? (int) (this.marginPct * width) / 2 : this.marginPx;
	}

	protected int marginY(final Topology topology, final int width, final int height)
	{
		return this.marginPct > 0.0 ? (int) (this.marginPct * height) / 2 : this.marginPx;
	}

	
	protected BufferedImage drawTable(final Topology t, final int width, final int height, final Color lo, final Color hi)
	{

		if (lo == null || hi == null)
			return FeltTexture.createFeltBackground(width, height);
		return FeltTexture.createArbitraryBackground(lo, hi, width, height);
	}

	protected abstract void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi);
	
	protected abstract void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi);

	protected void drawAdjacencies(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi)
	{
		// For each neighbour, draws only the middle half of the line between centres. With a cell
		// at (0,0) and a neighbour at (100,0), the midpoint is (50,0) and the line runs from
		// (25,0) to (75,0). Three strokes, white shifted up-left, black shifted down-right and
		// grey in the centre, give an embossed look.
		for (final int cell : t.liveCells())
		{
			// Get center of current cell
			final XYZ cellPos = this.posns.get(cell);
			
			for (final int ncell : t.neighbours()[cell])
			{
				final XYZ nPos = this.posns.get(ncell);
				if (nPos != null)
				{
					final int midX = (cellPos.x + nPos.x) >> 1;
					final int midY = (cellPos.y + nPos.y) >> 1;
					final int sX = (cellPos.x + midX) >> 1;
					final int sY = (cellPos.y + midY) >> 1;
					final int eX = (midX + nPos.x) >> 1;
					final int eY = (midY + nPos.y) >> 1;
					g2dBoard.setColor(Color.WHITE);
					g2dBoard.drawLine(sX - 1, sY - 1, eX - 1, eY - 1);
					g2dBoard.setColor(Color.BLACK);
					g2dBoard.drawLine(sX + 1, sY + 1, eX + 1, eY + 1);
					g2dBoard.setColor(Color.GRAY);
					g2dBoard.drawLine(sX, sY, eX, eY);
				}
			}
		}		
	}	

	protected abstract void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi);
	
	protected void drawHandicaps(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
	{
		
	}

	protected void drawSides(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
	{
		
	}
	protected void drawInnerLabels(final Graphics2D g2dBoard, final Topology t, final int width, final int height, final Color lo, final Color hi)
	{
		// These hints are set on the shared Graphics2D, so the handicaps and sides drawn
		// afterwards also render without antialiasing.
		g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// One font is chosen for all labels, sized so that "WW99" fits within a single cell.
		final Font font = FontUtilities.bestFontForLinearText("WW99", this.cellSize, this.cellSize);
		for (final int cell : t.liveCells())
		{
			final XYZ posn = this.posns.get(cell);
			if (posn != null)
			{
				final String label = t.cellToDescription(cell);
				final BufferedImage front = FontUtilities.createTextImage(label, font, hi);
				// Subtracting half the image size centres the label on the cell position.
				g2dBoard.drawImage(front, posn.x - front.getWidth() / 2, posn.y - front.getHeight() / 2, null);
			}
		}		
	}
	
	/**
	 * Draws the wood, sized to the whole image, inside the shape only.
	 */
	protected static void fillWithWood(final Graphics2D g2d, final Shape shape, final int width, final int height, final Color lo, final Color hi)
	{
		// The texture spans the whole image rather than the shape's bounds, so its grain lines up
		// with image coordinates. Restoring the old clip keeps later drawing from being limited to
		// the shape.
		final BufferedImage wood = new WoodTexture(width, height, lo, hi);
		final Shape oldClip = g2d.getClip();
		g2d.clip(shape);
		g2d.drawImage(wood, 0, 0, null);
		g2d.setClip(oldClip);
	}

	/**
	 * Draws the text centred on x, y, over a shadow in the low colour.
	 */
	protected static void drawCentredText(final Graphics2D g2d, final String text, final Font font, final Color lo, final Color hi, final int x, final int y)
	{
		final BufferedImage shadow = FontUtilities.createTextImage(text, font, lo);
		final BufferedImage front = FontUtilities.createTextImage(text, font, hi);
		// The shadow is offset one pixel down and right and drawn first, so the front text covers
		// all of it except that offset edge.
		g2d.drawImage(shadow, x - shadow.getWidth() / 2 + 1, y - shadow.getHeight() / 2 + 1, null);
		g2d.drawImage(front, x - front.getWidth() / 2, y - front.getHeight() / 2, null);
	}

	@Override
	public int getCellSize()
	{
		// Zero until createGraphics has run.
		return this.cellSize;
	}
	
	@Override
	public List<XYZ> getPositions()
	{
		// Returns the field itself, which is null before createGraphics runs.
		return this.posns;
	}
}
