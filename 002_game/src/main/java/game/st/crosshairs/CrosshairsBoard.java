/*
 * Skins a hex-hex board with a plain sky-blue table and no board fill. It can outline the six
 * frame edges in colours read from the "sides" JSON list during init. Without that list, no
 * outline is drawn.
 */
package game.st.crosshairs;

import aiai.core.graphics.Colours;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import world.board.skin.HexHexBoard;

public final class CrosshairsBoard extends HexHexBoard
{

	private Color[] sides;

	@Override
	public BufferedImage drawTable(Topology t, int width, int height, Color lo, Color hi)
	{
		BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D)img.getGraphics();

		g2d.setPaint(Colours.SKY_BLUE.getColour());
		g2d.fillRect(0, 0, width, height);
		return img;
	}

	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{

	}

	@Override
	public void init(Object resolver, Object json)
	{
		super.init(resolver,json);

		List<Long> jsonColours = JSONUtilities.findList(json, "sides",null);
		if ((jsonColours == null) || jsonColours.isEmpty())
		{
			return;
		}
		// The list needs at least six entries, or get throws IndexOutOfBoundsException. A null
		// entry leaves that edge undrawn.
		this.sides = new Color[6];
		for (int i = 0; i < this.sides.length; ++i)
		{
			Long val = jsonColours.get(i);
			if (val != null)
			{
				// intValue keeps the low 32 bits as packed RGB, and this Color constructor ignores
				// alpha, so every edge colour is opaque.
				this.sides[i] = new Color(val.intValue());
			}
		}

	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		return super.mglDefaults();
	}

	@Override
	protected void drawSides(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		// init left sides null when the JSON list was missing or empty.
		if (this.sides == null)
		{
			return;
		}

		this.prepare(width, height);

		for (int i = 0; i < this.sides.length; ++i)
		{
			if (this.sides[i] != null)
			{
				g2d.setStroke(new BasicStroke(5));
				g2d.setColor(sides[i]);
				// Edge i joins frame corners i and i+1, wrapping round: i = 5 gives end 0, which
				// closes the hexagon.
				int end = i + 1;
				end %= this.sides.length;
				g2d.draw(new Line2D.Float(this.frame[i].x,this.frame[i].y, this.frame[end].x, this.frame[end].y));
			}
		}

	}

}
