/*
 * Draws hexagon piece images for players 1 and 2 and puts them into the given map under keys built
 * by key. For each player, one filled and outlined hexagon is drawn first. It is then deep-copied
 * into six images, each with a black triangle for one direction, and into one image with three
 * black wedges that meet at the centre. Each variant is copied from that finished hexagon, so no
 * drawing carries over from one variant to the next.
 */
package game.naylor;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class FibonacciPieceSkin extends BasePieceSkin {
	/**
	 * Indexed by player number, so the loop below never reads slot 0.
	 */
	private static final Colours[] FILLS = {Colours.SILVER, Colours.GREEN, Colours.RED};
	private static final Colours[] EDGES = {Colours.SILVER, Colours.BLACK, Colours.BLACK};

	@Override
	public int createGraphics(Topology t, final int width, final int height, final Map<String, ImageSet> imageSets,
			final int numPlayers, final EnumSet<DisplayFlag> flags) {
		// Returned as the spacing, e.g. width 120 and height 100 give 100.
		final int spacing = Math.min(width, height);

		for(int who=1;who<=2;++who) {
			// dw is half the width of a pointy-topped hexagon of full height; height 100 gives
			// 100*1.732/4, which truncates to 43.
			int cw=width/2, ch=height/2, dw=(int)(((double)height)*Math.sqrt(3)/4.0);
			// hexagon corners, listed twice so that indices can run past the sixth corner
			int[][] points={{cw-dw, height/4},{cw,0},{cw+dw,height/4},{cw+dw, 3*height/4},{cw, height},{cw-dw, 3*height/4},{cw-dw, height/4},{cw, 0},{cw+dw,height/4},{cw+dw, 3*height/4},{cw, height},{cw-dw, 3*height/4}};
			final BufferedImage imgSupport=new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d=imgSupport.createGraphics();
			{
				final GeneralPath path=new GeneralPath();
				path.moveTo(points[0][0], points[0][1]);
				for(int i=1;i<points.length;++i)
					path.lineTo(points[i][0], points[i][1]);
				path.closePath();
				g2d.setColor(FILLS[who].getColour());
				g2d.fill(path);
				g2d.setColor(EDGES[who].getColour());
				g2d.draw(path);
			}

			final ImageSet imgSet=new ImageSet(-cw,-ch,16,imgSupport);
			imageSets.put(key(who,0,0),imgSet);

			// For direction off, the triangle runs from the midpoint of edge off to the two
			// corners three and four places on. With off 5 this reaches index 9, and the doubled
			// corner list covers it.
			for(int off=0;off<6;++off) {
				BufferedImage imgStrike=ImageProcessing.deepCopy(imgSupport);
				Graphics2D g2d1=imgStrike.createGraphics();
				GeneralPath path=new GeneralPath();
				path.moveTo((points[off][0]+points[off+1][0])/2, (points[off][1]+points[off+1][1])/2);
				path.lineTo(points[off+3][0], points[off+3][1]);
				path.lineTo(points[off+4][0], points[off+4][1]);
				path.closePath();
				g2d1.setColor(Color.BLACK);
				g2d1.fill(path);
				ImageSet imgSet1=new ImageSet(-cw,-ch,16,imgStrike);
				imageSets.put(key(who,1,off),imgSet1);
			}
			

			BufferedImage imgCentre=ImageProcessing.deepCopy(imgSupport);
			Graphics2D g2d1=imgCentre.createGraphics();
			// Fills wedges from corners 0-1, 2-3 and 4-5 to the centre and leaves the three
			// sectors between them uncovered.
			for(int idx=0; idx<6; idx+=2) {
				GeneralPath path=new GeneralPath();
				path.moveTo(points[idx][0], points[idx][1]);
				path.lineTo(points[idx+1][0], points[idx+1][1]);
				path.lineTo(cw, ch);
				path.closePath();
				g2d1.setColor(Color.BLACK);
				g2d1.fill(path);
			}

			ImageSet imgSet1=new ImageSet(-cw,-ch,16,imgCentre);
			imageSets.put(key(who,2,0),imgSet1);
		}
		return spacing;
	}

	public static String key(final int who, final int type, final int dirn) {
		return new StringBuilder(FibonacciPieceSkin.class.getSimpleName()).append("#").append(who).append("/").append(type).append("/").append(dirn).toString();	
	}
}
