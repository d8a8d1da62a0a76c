/*
 * Draws the board as a dark wood outer ring around a light wood disc, with a black dot for each
 * cell placed evenly around the circle halfway between the two radii. Every size is a fraction of
 * the smaller window side: outer radius 46%, inner 36%, and dots 1/13. LineSkin places its line
 * ends at the same 41% radius and the same starting angle as createPositions, so changes here must
 * be matched there.
 */
package game.st.claustrophobia;

import aiai.core.domain.game.Game;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

public class ClaustrophobiaBoard extends BaseBoardSkin
{
	@Override
	public void init(final Object resolver, final Object json)
	{
		final Map<String, Object> defaults = this.mglDefaults();
		Topology topology;
		if (resolver instanceof Game)
		{
			final Game game = (Game) resolver;
			topology = game.topology();
		}
		else
			topology = (Topology) resolver;

		// The topology's size parameter gives both rows and cols, so the skin treats the board as
		// square.
		this.cellsPerSide = (int) JSONUtilities.findLong(topology.parameters(), "size", this.mglDefaults());
		this.rows = this.cellsPerSide;
		this.cols = this.cellsPerSide;

		// An integer margin is read as pixels and a decimal as a fraction; anything else falls
		// back to a 12% margin.
		final Object margin = JSONUtilities.searchValueForKey(json, "skinMargin");
		if (margin instanceof Integer)
			this.marginPx = ((Integer) margin);
		else if (margin instanceof Double)
			this.marginPct = ((Double) margin);
		else
			this.marginPct = 0.12;

		int temp = JSONUtilities.findInt(json, "skinBackgroundHi", defaults);
		this.bgHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "skinBackgroundLo", defaults);
		this.bgLo = new Color(temp);

		temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
		this.woodHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
		this.woodLo = new Color(temp);
	}

	@Override
	public int cellSize(final Topology topology, final int width, final int height)
	{
		return ClaustrophobiaBoard.pieceRadius(width, height);
	}

	@Override
	public void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo,
			final Color hi)
	{
		final List<XYZ> positions = this.createPositions(t, width, height);
		final int r = ClaustrophobiaBoard.pieceRadius(width, height);
		final int oD = ClaustrophobiaBoard.outerRadius(width, height) * 2;
		final int iD = ClaustrophobiaBoard.innerRadius(width, height) * 2;
		// The offsets centre each circle's bounding square in the window.
		final int offX = (width - oD) / 2;
		final int offY = (height - oD) / 2;
		final int offXi = (width - iD) / 2;
		final int offYi = (height - iD) / 2;

		// Wood grain inner circle
		final BufferedImage imgWoodLt = new WoodTexture(iD, iD, new Color(215, 200, 80), new Color(225, 220, 85));

		// Wood grain outer ring
		final BufferedImage imgWoodDk = new WoodTexture(oD, oD, new Color(180, 140, 00), new Color(200, 160, 00));
		// The dark ring is drawn clipped to the outer circle, then the light disc is drawn over it
		// clipped to the inner circle, leaving only the ring of dark wood visible.
		g2d.setClip(new Ellipse2D.Float(offX, offY, oD, oD));
		g2d.drawImage(imgWoodDk, offX, offY, null);
		g2d.setClip(new Ellipse2D.Float(offXi, offYi, iD, iD));

		g2d.drawImage(imgWoodLt, offXi, offYi, null);
		// Clearing the clip keeps the cell dots and any later drawing from being cut off.
		g2d.setClip(null);

		g2d.setColor(Color.BLACK);
		for (int cell = 0; cell < t.cellCount(); ++cell)
		{
			final XYZ pos = positions.get(cell);
			// The value from pieceRadius is used as the dot's diameter, with the dot centred on
			// the cell position.
			g2d.fillOval(pos.x - r / 2, pos.y - r / 2, r, r);
		}
	}

	private static int pieceRadius(final int width, final int height)
	{
		// For an 800 by 600 window this gives 600 / 13 = 46 pixels.
		return Math.min(width, height) / 13;
	}

	@Override
	public List<XYZ> createPositions(final Topology t, final int width, final int height)
	{
		final List<XYZ> positions = new ArrayList<XYZ>();
		final int rOuter = ClaustrophobiaBoard.outerRadius(width, height);
		final int rInner = ClaustrophobiaBoard.innerRadius(width, height);
		// For a 600-pixel side, the outer radius is 276, the inner 216 and the middle 246.
		final int rMiddle = (rInner + rOuter) / 2;

		final double angle = 2 * Math.PI / t.cellCount();
		final double angleStart = Math.PI / 2.0;

		for (int p = 0; p < t.cellCount(); ++p)
		{
			// Cell 0 sits at angle pi / 2, directly below the centre because screen y grows
			// downward, and later cells follow clockwise on screen.
			final double theta = Math.PI / 2.0 + p * angle;

			final int px = (int) (width / 2 + rMiddle * Math.cos(theta));
			final int py = (int) (height / 2 + rMiddle * Math.sin(theta));
			final XYZ xyz = new XYZ(px, py);
			positions.add(xyz);

			// Each call prints every cell position to standard output.
			System.out.println("#" + p + ": Angle:" + theta + ", px=" + xyz.x + ", y=" + xyz.y);
		}

		return positions;
	}

	private static int innerRadius(final int width, final int height)
	{
		// Multiplying before dividing keeps integer precision: 600 * 36 / 100 = 216.
		return Math.min(width, height) * 36 / 100;
	}

	private static int outerRadius(final int width, final int height)
	{
		return Math.min(width, height) * 46 / 100;
	}

	@Override
	protected void drawGrid(final Graphics2D g2d, final Topology t, final int width, final int height,
			final Color lo, final Color hi)
	{
		// no grid
	}

	@Override
	protected void drawLabels(final Graphics2D g2d, final Topology t, final int width, final int height,
			final Color colorDk, final Color colorLt)
	{
		// no labels
	}
}
