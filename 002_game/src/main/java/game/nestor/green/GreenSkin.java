/*
 * Draws stacks for GreenGame by decoding the base-3 layer digits into coloured triangles stacked
 * from the bottom up. The same decoding also builds the string keys under which the images are
 * cached, so key and makeImage must read digits in the same order. createGraphics only registers
 * the three single-piece images, and taller stacks are built on demand by GreenGame.drawables.
 */
package game.nestor.green;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class GreenSkin extends BasePieceSkin
{	
	

	public int createGraphics(Topology topology, int cellSize, int maxHeight, Map<String, ImageSet> imageSets,
			int numPlayers, EnumSet<DisplayFlag> flags)
	{
		// Stack values 0, 1 and 2 at height 1 are the lone black, green and white pieces.
		imageSets.put(key(0,1),makeImage(cellSize,0,1));
		imageSets.put(key(1,1),makeImage(cellSize,1,1));
		imageSets.put(key(2,1),makeImage(cellSize,2,1));
		return cellSize;
	}
	

	

	public static ImageSet makeImage(int cellSize, long stack, int height)
	{	
		// dH is the vertical step between layers, capped at a tenth of the cell. With cellSize 60
		// and height 4 it is min(60/3/3, 6) = 6, and a single piece gets 0.
		int dH = Math.min(height==1 ? 0 : cellSize/3/(height-1),cellSize/10);
		final BufferedImage img = new BufferedImage(cellSize, cellSize, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = img.createGraphics();


		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		// The index is the digit, which is owner minus 1, so the colour order must follow the
		// game's player ids 1 = black, 2 = green, 3 = white.
		Colours[] colours = new Colours[]{Colours.BLACK,Colours.GREEN,Colours.WHITE};
		
		long s = stack;
		for(int i=0;i<height;i++)
		{
			int col = (int)(s%3);
			g2d.setColor(colours[col].getColour());
			int xPoints[] = new int[] { 0, cellSize / 2, cellSize, };
			// Layer i is raised by i * dH, so later digits, which are higher in the stack, are
			// drawn above and over earlier ones.
			int base = img.getHeight()-i*dH;
			int yPoints[] = new int[] { base, base - 2*cellSize/3, base, };
			g2d.fillPolygon(xPoints, yPoints, xPoints.length);
			g2d.setColor(Colours.GRAPHITE.getColour());
			g2d.drawPolygon(xPoints, yPoints, xPoints.length);
			s /= 3;
		}	
		return new ImageSet(-cellSize / 2, -img.getHeight() + cellSize / 2, 16, img); // offsets.
	}

	public static String key(long stack,int height)
	{	final String[] NAMES = new String[] { "b", "g", "w" };
		StringBuilder sb = new StringBuilder();
		sb.append(GreenSkin.class.getSimpleName());
		sb.append("#");
		long s = stack;
		for(int i=0;i<height;i++)
		{
			sb.append(NAMES[(int)(s%3)]);
			s /= 3;
		}
		return sb.toString();
	}
}
