/*
 * Builds the piece images for two players and three shapes. For each shape it computes one outline
 * scaled to the cell. For each player it fills that outline black or white on a disc image and
 * stores a full copy under key(who, shape) and a shrunk copy under the same key plus "x". It
 * returns the piece size.
 */
package game.waitsman;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class PieceSkin extends BasePieceSkin {

	@Override
	public int createGraphics( Topology t, int cellSize, int size,
			Map<String, ImageSet> imgSet, int playerCnt, EnumSet<DisplayFlag> dFlags ) {
		// The sizes are derived from the cell. With cellSize 60, pSize is 40 and os is 40/20 +
		// 60/6 = 12, so the circle and square are inset by 12 on each side.
		final int pSize = (2 * cellSize) / 3;
		final int h = (2 * size) / 3;
		final int os = (pSize / 20) + (cellSize / 6);
		for ( int shp = 1; shp <= 3; ++shp ) {
			// 1 Circle
			// 2 Square
			// 3 Triangle
			Shape rr = null;
			switch ( shp ) {
			case Proteus.CIRCLE:
				rr = new Ellipse2D.Double(os, os, pSize - (2 * os), h - (2 * os));
				break;
			case Proteus.SQUARE:
				rr = new RoundRectangle2D.Double(os, os, pSize - (2 * os), h - (2 * os), (pSize - (2 * os)) / 3, (h - (2 * os)) / 3);
				break;
			case Proteus.TRIANGLE:
				// The triangle's apex is horizontally centred at height oh, and its base corners
				// are inset by cellSize/6 from each side at oh + h*sqrt(3)/6.
				final int oh = (size / 6)
						+ (int) ((h - ((h * Math.sqrt( 3 )) / 2)) / 2);
				final int cx = pSize / 2, cy = oh;
				final int x2 = cellSize / 6, y2 = oh + (int) ((h * Math.sqrt( 3 )) / 6);
				final int x3 = pSize - x2, y3 = oh + (int) ((h * Math.sqrt( 3 )) / 6);
				final GeneralPath p = new GeneralPath();
				p.moveTo( cx, cy );
				p.lineTo( x2, y2 );
				p.lineTo( x3, y3 );
				p.closePath();
				rr = p;
				break;
			}

			for ( int who = 1; who <= 2; ++who ) {
				// The image width 2 * cellSize / 3 equals pSize, the width the shapes were laid
				// out in.
				final BufferedImage bi = new DiscImage( 2 * cellSize / 3, who );
				final Graphics2D g2dMaster = bi.createGraphics();
				g2dMaster.setColor( who == 1 ? Color.BLACK : Color.WHITE );
				g2dMaster.fill( rr );
				// Negative half width and height as the offset centre the image on the cell's
				// position.
				final ImageSet imgSetA = new ImageSet(
						-bi.getWidth() / 2,
						-bi.getHeight() / 2,
						17,
						bi );
				imgSet.put( key( who, shp ), imgSetA );
				final ImageSet imgSetB = new ImageSet(
						-bi.getWidth() / 2,
						-bi.getHeight() / 2,
						17,
						ImageProcessing.shrimpify( bi, 100 ) );
				imgSet.put( key( who, shp ) + "x", imgSetB );
			}
		}
		return pSize;
	}

	/**
	 * For example, player 2's triangle gives "PieceSkin#3@2". Proteus.drawables builds its piece
	 * keys through this method, so the format must stay the same on both sides.
	 */
	public static String key( final int who, final int shp ) {
		return PieceSkin.class.getSimpleName() + "#" + shp + "@" + who;
	}

}
