package world.board.skin;

import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

/**
 * The default board skin: a wooden board of square cells, cols by rows, centred on a table, with
 * pieces played in the cells. Row 0 is drawn at the bottom. Cells a game numbers past the grid's
 * (spare pieces, scores) are drawn at the places "extraCells" gives them.
 */
public class RectangleBoard extends BaseBoardSkin
	{
	/**
	 * the size of a cell in pixels
	 */
	protected int spacing;

	/**
	 * the size of the board in pixels, margins included
	 */
	protected int sW, sH;

	/**
	 * the top left corner of the board
	 */
	protected int offsetX, offsetY;

	/**
	 * the distance from the edge of the board to the first cell
	 */
	protected int marginX, marginY;

	/**
	 * columns beyond the board on each side that the cell size must leave room for, e.g. for spare
	 * pieces; the grid stays centred
	 */
	protected int extraColumns;

	/**
	 * places for the cells from cellCount on, in order: each a [column, row] pair in cell units
	 * (fractions allowed; columns below 0 or from cols on lie beside the grid), or null for a cell
	 * the game never draws
	 */
	protected List<?> extraCells;

	@Override
	public void init(final Object resolver, final Object json)
		{
		super.init(resolver, json);
		// The base skin reads its keys first. A missing key here falls back to mglDefaults, which
		// gives no extra columns and no extra cells.
		this.extraColumns = JSONUtilities.findInt(json, "extraColumns", this.mglDefaults());
		this.extraCells = JSONUtilities.findList(json, "extraCells", this.mglDefaults());
		}

	@Override
	public Map<String, Object> mglDefaults()
		{
		final Map<String, Object> defaults = super.mglDefaults();
		defaults.put("extraColumns", 0);
		// A new list is made on each call, so no two skins share one defaults list.
		defaults.put("extraCells", new ArrayList<>());
		return defaults;
		}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
		{
		final int rs = topology.dimensions()[1];
		// Extra columns are counted on both sides. A 9-column grid with extraColumns 1 is sized as
		// if it were 11 columns wide.
		final int cs = topology.dimensions()[0] + 2 * this.extraColumns;
		final int mX = this.marginX(topology, width, height);
		final int mY = this.marginY(topology, width, height);

		// Spacing is forced to an odd number of pixels, so a cell has a centre pixel; the extra
		// half cell leaves room for the margins of the board.
		final int spacingX = (int) ((width - mX) / (cs + 0.5)) / 2 * 2 + 1;
		// Both axes round the same way, down to an even number and then up by one. With width 800,
		// mX 40 and 9 columns, 760 / 9.5 = 80, so the spacing is 81.
		final int spacingY = (int) ((height - mY) / (rs + 0.5)) / 2 * 2 + 1;
		// Taking the smaller spacing keeps cells square and lets the board fit both ways.
		return Math.min(spacingX, spacingY);
		}

	/**
	 * Works out the spacing, the board size and its place for the given image size. Every drawing
	 * step calls it first.
	 */
	protected void prepare(final Topology t, final int width, final int height)
		{
		this.spacing = this.cellSize(t, width, height);
		// The board is the cells plus half a cell, which is two margins of a quarter cell each.
		// Spacing 81 with 9 columns gives 729 + 40 = 769.
		this.sW = this.spacing * this.cols + this.spacing / 2;
		this.sH = this.spacing * this.rows + this.spacing / 2;
		// Shifting right by one halves the leftover space, which centres the board in the image.
		this.offsetX = (width - this.sW) >> 1;
		this.offsetY = (height - this.sH) >> 1;
		this.marginX = this.spacing / 4;
		this.marginY = this.spacing / 4;
		}

	/**
	 * @return the centre of the cell at col, row; row 0 is at the bottom of the board.
	 */
	protected XYZ calcPos(final int width, final int height, final int col, final int row)
		{
		final int x = this.offsetX + this.marginX + col * this.spacing + this.spacing / 2;
		// Rows count up from the image bottom, so row 0 is lowest. The -1 keeps the bottom edge on
		// pixel row height - 1.
		final int y = height - this.offsetY - this.marginY - row * this.spacing - this.spacing / 2 - 1;
		return new XYZ(x, y);
		}

	@Override
	protected List<XYZ> createPositions(final Topology t, final int width, final int height)
		{
		// This must run first, because calcPos reads the spacing, offsets and margins it sets.
		this.prepare(t, width, height);
		final List<XYZ> positions = new ArrayList<>();
		for (int cell = 0; cell < t.cellCount(); cell++)
			{
			final int[] coords = t.getCell(cell).gridPos;
			positions.add(this.calcPos(width, height, coords[0], coords[1]));
			}
		// Extra cells go after every grid cell, so each one's index is cellCount plus its place in
		// extraCells.
		this.addExtraCells(positions, width, height);
		return positions;
		}

	/**
	 * Appends the places of the cells past the grid, as "extraCells" gives them.
	 */
	protected void addExtraCells(final List<XYZ> positions, final int width, final int height)
		{
		// Extra places are measured from the centre of cell (0, 0). A higher row moves up the
		// image, so it subtracts from y.
		final XYZ origin = this.calcPos(width, height, 0, 0);
		for (final Object place : this.extraCells)
			{
			if (place == null)
				{
				// A null entry keeps later list indices in step with cell numbers.
				positions.add(null);
				continue;
				}
			final List<?> colRow = (List<?>) place;
			final double col = ((Number) colRow.get(0)).doubleValue();
			final double row = ((Number) colRow.get(1)).doubleValue();
			// Fractional places are rounded. Column 9.5 at spacing 81 is 769.5 pixels from the
			// origin, which rounds to 770.
			positions.add(new XYZ(origin.x + (int) Math.round(col * this.spacing), origin.y - (int) Math.round(row * this.spacing)));
			}
		}

	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		// The wood covers the whole board, margins included.
		final BufferedImage imgWood = new WoodTexture(this.sW, this.sH, lo, hi);
		g2d.drawImage(imgWood, this.offsetX, this.offsetY, null);
		}

	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		// The grid starts at the first cell's corner, inside the margin.
		Grids.rectangleGrid(g2d, width, height, this.offsetX + this.marginX, this.offsetY + this.marginY, this.cols, this.rows, this.spacing, this.spacing, null, lo, hi, false);
		}

	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		final int left = this.offsetX + this.marginX;
		final int top = this.offsetY + this.marginY;
		Labels.labelSquareGrid(g2d, this.spacing, this.spacing, this.cols, this.rows, Labels.DRAW_ALL, left, top, left + this.cols * this.spacing, top + this.rows * this.spacing);
		}
	}
