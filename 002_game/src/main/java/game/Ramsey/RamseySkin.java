/*
 * Renders each coloured line as its own small image, built on demand rather than in
 * createGraphics. addLine places both endpoints on a circle sized by the cell width and shifts
 * them so the bounding box starts at the origin. It then draws a glowing line padded by its width,
 * and shrinks the image if the line is disabled. key names each cached image by colour, endpoints
 * and disabled flag.
 */
package game.Ramsey;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class RamseySkin extends BasePieceSkin
{
	private static final Color [] COLOURS;
	static
	{
		COLOURS = new Color[5];	// index 0 unused, one per colour
		COLOURS[1] = Colours.BLUE.getColour();
		COLOURS[2] = Colours.RED.getColour();
		COLOURS[3] = Colours.GREEN.getColour();
		COLOURS[4] = Colours.YELLOW.getColour();
	}
	
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		// lines are generated on-the-fly
		return width;
	}
	
	public static ImageSet addLine(Topology t, int width, int who, int p1, int p2, boolean isDisabled)
	{
		final int r = width/2;
		// Disabled lines are thinner; for example, a width of 1000 gives 5 px when disabled and 10
		// px otherwise.
		final int lineW = isDisabled ? Math.max(width/200, 5) : Math.max(width / 100, 7);
		final double angle = 2*Math.PI/t.cellCount();
		double p1x = r*Math.cos(p1*angle);
		double p1y = r*Math.sin(p1*angle);
		double p2x = r*Math.cos(p2*angle);
		double p2y = r*Math.sin(p2*angle);
		// Shifting so the smaller coordinate becomes 0 fits the line into an image just large
		// enough for it, and keeps it rising or falling as before.
		if (p1x < p2x)
		{
			p2x -= p1x;
			p1x = 0;
		}
		else
		{
			p1x -= p2x;
			p2x = 0;
		}
		if (p1y < p2y)
		{
			p2y -= p1y;
			p1y = 0;
		}
		else
		{
			p1y -= p2y;
			p2y = 0;
		}
		final int w = (int)Math.ceil(Math.abs(p1x-p2x));
		final int h = (int)Math.ceil(Math.abs(p1y-p2y));
		// The endpoints are offset by lineW and the image grows by 2*lineW, so the thick stroke
		// and its glow are not clipped at the edges.
		final Line2D line = new Line2D.Double(lineW+p1x, lineW+p1y, lineW+p2x, lineW+p2y);
	    BufferedImage img = new BufferedImage(w+2*lineW, h+2*lineW, BufferedImage.TYPE_INT_ARGB);
	    ImageProcessing.drawWithGlowingOutline(img.createGraphics(), COLOURS[who], line, 1, lineW, 2);
		return new ImageSet(-img.getWidth()/2, -img.getHeight()/2, 16, isDisabled ? ImageProcessing.shrimpify(img, 100) : img);
	}
	
	public static String key(int who, boolean isDisabled, int ... gridPos)
	{
		// For example, colour 2 between vertices 1 and 4, disabled, gives RamseySkin#2(1-4)x.
		return RamseySkin.class.getSimpleName() + "#" + who + "(" + gridPos[0] + "-" + gridPos[1] + ")" + (isDisabled ? "x" : "");
	}
}
