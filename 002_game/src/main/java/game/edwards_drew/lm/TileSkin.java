/*
 * Draws a pointy-topped hexagon that fills the cell in three colour schemes, indices 0 to 2, each
 * with the fill and outline at the same index in fills and edges. Each image is stored under its
 * TileSkin key; LasMedulas draws every tile with index 0.
 */
package game.edwards_drew.lm;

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

public class TileSkin extends BasePieceSkin
{
	@Override
	public int createGraphics( Topology topology, int cellWidth, int cellHeight, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags )
	{
		Colours [] fills = { Colours.GRAPHITE, Colours.BLACK, Colours.RED   };
        Colours [] edges = { Colours.BLACK,    Colours.GRAPHITE,  Colours.MAROON };

        for( int who = 0; who <= 2; ++who )
        {
			int width  = cellWidth;
			int height = cellHeight;

			int cw = width  / 2 ;
			int ch = height / 2 ;

			// Half-width of a regular hexagon whose vertex-to-vertex height is the cell height;
			// for example, height 40 gives (int)(40 × 1.732 / 4) = 17.
			int dw = (int)( ( (double)height * Math.sqrt( 3.0 ) ) / 4.0 );

	        // Six vertices run clockwise from the upper left, with the top and bottom points on
	        // the vertical centre line.
	        int [][] points= new int [][] { new int[]{ cw-dw, height/4 }, new int[]{ cw, 0 }, new int[]{ cw+dw, height/4 },
	                                        new int[]{ cw+dw, 3*height/4 }, new int[]{ cw, height }, new int[]{ cw-dw, 3*height/4 } };

			BufferedImage imgMaster = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
			Graphics2D 	  g2d 		= imgMaster.createGraphics();
			GeneralPath   path      = new GeneralPath();

			path.moveTo( points[ 0 ][ 0 ], points[ 0 ][ 1 ] );

			for( int i = 1; i < points.length ; ++i )
				path.lineTo( points[ i ][ 0 ], points[ i ][ 1 ] );

			path.closePath();

			g2d.setColor( fills[ who ].getColour()  );
			g2d.fill(path);
			g2d.setColor( edges[ who ].getColour()  );
			g2d.draw(path);

		    // Offsets of minus half the cell centre the hexagon on its cell.
		    ImageSet imgSet = new ImageSet( -cw, -ch, 16, imgMaster );

			imageSets.put( key( who ), imgSet );
		}

		// Returns -1 rather than a size, unlike DiscSkin, which returns its disc width.
		return( -1 );
	}

	public static String key( int who )
	{
	    return( TileSkin.class.getSimpleName() + "#" + who );
	}
}
