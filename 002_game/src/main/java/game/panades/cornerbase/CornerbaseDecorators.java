/*
 * Draws per-player marker images, a red or black target of three nested circles and a diamond, and
 * registers each one under key(who, TARGET or LANDING).
 */
package game.panades.cornerbase;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class CornerbaseDecorators extends BasePieceSkin
{
	/**
	 * Index 0 is null and the loop starts at 1, so the entries line up with player numbers.
	 */
	private static final Colours[] BGS =
	{ null, Colours.RED, Colours.BLACK };
	public static final String TARGET="target", LANDING="landing";

	@Override
	public int createGraphics(Topology t, int width, int height,
			Map<String, ImageSet> imgs, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		double sf = 0.9;
		int transparency = 100;

		for (int who=1; who<BGS.length; who++)
		{
			BufferedImage img1 = new BufferedImage(width,width,BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2d = img1.createGraphics();
			int d;
			
			//Outer circle
			g2d.setColor(BGS[who].getColour(transparency));
			// d is the inset on each side, using the factors 0.9, 0.9² and 0.9³ below; for width
			// 100, d is 10, 19 and 28, which gives discs 80, 62 and 44 wide.
			d = width-(int)(0.90*width);
			g2d.fillOval(d,  d, width-2*d, width-2*d);
			
			//Inner ring
			g2d.setColor(Colours.WHITE.getColour(transparency));
			d = width-(int)(0.81*width);
			g2d.fillOval(d,  d, width-2*d, width-2*d);

			//Inner circle
			g2d.setColor(BGS[who].getColour(transparency));
			d = width-(int)(0.7290000000000001*width);
			g2d.fillOval(d,  d, width-2*d, width-2*d);

			g2d.dispose();
			
			imgs.put(key(who,TARGET), new ImageSet(-img1.getWidth()/2, -img1.getHeight()/2, 16, img1));

			BufferedImage img2 = new BufferedImage(width,width,BufferedImage.TYPE_INT_ARGB);
			
			//Diamond
			g2d = img2.createGraphics();
			g2d.setColor(BGS[who].getColour(transparency));

			GeneralPath s = new GeneralPath();
			// The diamond reuses the inner disc's inset d, so its corners touch that disc's
			// bounding square.
			s.moveTo(d,width/2);
			s.lineTo(width/2,d);
			s.lineTo(width-d,width/2);
			s.lineTo(width/2,width-d);
			s.closePath();

			g2d.fill(s);
						
			g2d.dispose();
			
			imgs.put(key(who,LANDING), new ImageSet(-img2.getWidth()/2, -img2.getHeight()/2, 16, img2));

		}
		
		return width;
	}

	public static String key(int who, String type)
	{
		// Keys read like CornerbaseDecorators#1/target, one for each player and type.
		return CornerbaseDecorators.class.getSimpleName()+"#"+who+"/"+type;
	}


}
