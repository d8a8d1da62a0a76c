/*
 * Renders one image for each owner index and each legal piece orientation. createGraphics feeds
 * every code from TixPiece.legalPieceConfigurations to makePiece. makePiece traces the code's
 * eight edge values into a path, fills it with a radial gradient in the owner's colours, and
 * stores a full image and a reduced image. Both are stored under the string built by key from the
 * owner, the type name and describeUnique, so lookups must use the same owner index and code.
 */
package game.TixFamily;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Generate visuals for the Tix game.
 *
 */
public class TixSkin extends BasePieceSkin 
{
	@Override
	public int createGraphics(final Topology topology, int width, int height, final Map<String, ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags) 
	{
		// The smaller cell dimension becomes the piece spacing and is also the return value.
		final int spacing = Math.min(width, height);
		
		final int[] pieces = TixPiece.legalPieceConfigurations();
		
		// Runs from 0 to numPlayers inclusive, so index 0 also gets images. With numPlayers 2,
		// that is 3 owners times 26 codes times 2 image sets, or 156 map entries.
		for(int who = 0; who <= numPlayers; ++who)
		{
			for(final int piece : pieces)
			{
				makePiece(imageSets, spacing, who, piece);
			}			
		}
		
		return spacing;
	}
		
	private static void makePiece(final Map<String, ImageSet> imageSets, final int spacing, int who, final int piece)
	{
		// The canvas side is spacing*sqrt(2), so cardinal out points, which lie sqrt(2)*spacing/2
		// from the centre, still fit on it. For example, spacing 64 gives size 91.
		final int size = (int)Math.ceil(spacing * Math.sqrt(2.0));
		
		final double r2 = Math.sqrt(2.0);
		final double hr2 = Math.sqrt(2.0)/2.0;
		final double in = 0.1;
		
		// For each position NW clockwise to W, three unit-scale points indexed by edge code: [0]
		// is the flat point on the unit circle, [1] the in point 0.1 from the centre, and [2] the
		// out point at the square corner for diagonals or at distance sqrt(2) for cardinals.
		final double[][][] corners = {	/*	NW */  {{ -hr2,  hr2 }, {   -in,  in }, {-1,  1 }},
										/*	 N */  {{  0.0,  1.0 }, {  0.0,  in }, { 0, r2 }},
										/*	NE */  {{  hr2,  hr2 }, {    in,  in }, { 1,  1 }},
										/*	 E */  {{  1.0,  0.0 }, {   in, 0.0 }, {r2, 0 }},
										/*	SE */  {{  hr2, -hr2 }, {    in, -in }, { 1, -1 }},
										/*	 S */  {{  0.0, -1.0 }, {  0.0, -in }, { 0, -r2 }},
										/*	SW */  {{ -hr2, -hr2 }, {   -in, -in }, {-1, -1 }},
										/*	 W */  {{ -1.0,  0.0 }, {  -in,  0.0 }, {-r2, 0 }}};
		
		// Master Image (Master).
		final BufferedImage img_master = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D)img_master.getGraphics();
		
		// Enable high quality antialising etc.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
					
        final GeneralPath path = new GeneralPath();
        path.setWindingRule(GeneralPath.WIND_NON_ZERO);
               
        int pX, pY;
        
        final int[] points = TixPiece.toPoints(piece);
        
		int pos = 0;
		// The path starts at an out position; every code from legalPieceConfigurations has at
		// least one.
		for(; points[pos] != TixPiece.EDGE_OUT; pos++)	// Locate a starting point (any outwardly pointing direction)
        {}

        // Move into first point.
		pX = (size / 2) + (int)(corners[pos][points[pos]][0] * (spacing/2.0));
		// Points are scaled by spacing/2 around the canvas centre, and y is subtracted because
		// image rows grow downward.
		pY = (size / 2) - (int)(corners[pos][points[pos]][1] * (spacing/2.0));
		path.moveTo(pX, pY);
		
		// Walks the other seven positions clockwise, wrapping with &7. A curve uses two positions
		// and advances i an extra step, so each position is still visited once. The path is left
		// open, and fill closes it back to the start.
		for(int i=1; i<8; ++i)
		{
			final int lastVal = points[pos];
			
			pos = (pos + 1) & 7;
			final int thisVal = points[pos];
			
			switch(lastVal)
			{
			case TixPiece.EDGE_FLAT:
				{			
					// Two flats in a row become a quadratic curve, with the second flat's circle
					// point as the control and the position after it as the end. For example,
					// REGATTA_PIECE_L curves from E through the SE control point to S.
					if(thisVal == TixPiece.EDGE_FLAT)
					{
						// Insert construction point for the curve across the "Flat".
						final int dX = (size / 2) + (int)(corners[pos][thisVal][0] * (spacing/2.0));
						final int dY = (size / 2) - (int)(corners[pos][thisVal][1] * (spacing/2.0));
						
						pos = (pos + 1) & 7; i++;
						
						// Draw into the next point
						pX = (size / 2) + (int)(corners[pos][points[pos]][0] * (spacing/2.0));
						pY = (size / 2) - (int)(corners[pos][points[pos]][1] * (spacing/2.0));
						
						path.quadTo(dX, dY, pX, pY);
					}
					else if(thisVal == TixPiece.EDGE_OUT)
					{
						// Draw into the next Out
						pX = (size / 2) + (int)(corners[pos][points[pos]][0] * (spacing/2.0));
						pY = (size / 2) - (int)(corners[pos][points[pos]][1] * (spacing/2.0));
						
						path.lineTo(pX, pY);
					}						
				}
				break;
			case TixPiece.EDGE_OUT:
				{
					// An out followed by an in makes a curve bent toward the in point near the
					// centre, which cuts the notch. For example, NW out and N in curve from NW to
					// NE.
					if(thisVal == TixPiece.EDGE_IN)
					{
						// Insert construction point for the curve into an "In".
						final int dX = (size / 2) + (int)(corners[pos][thisVal][0] * (spacing/2.0));
						final int dY = (size / 2) - (int)(corners[pos][thisVal][1] * (spacing/2.0));
						
						pos = (pos + 1) & 7; i++;
						
						// Draw into the next point
						pX = (size / 2) + (int)(corners[pos][points[pos]][0] * (spacing/2.0));
						pY = (size / 2) - (int)(corners[pos][points[pos]][1] * (spacing/2.0));
						
						path.quadTo(dX, dY, pX, pY);
					}
					else if(thisVal == TixPiece.EDGE_FLAT)
					{
						// Draw into the Flat
						pX = (size / 2) + (int)(corners[pos][points[pos]][0] * (spacing/2.0));
						pY = (size / 2) - (int)(corners[pos][points[pos]][1] * (spacing/2.0));
						
						path.lineTo(pX, pY);
					}
				}
				break;
			}
		}
		
		// Now fill the shape with a gradient
		final Point2D centre = new Point2D.Float(size / 2, size / 2);
		// The gradient is centred on the canvas with radius 1.1*size. It runs from a brightened
		// colour at 0.1, through the piece colour at 0.5 (darkened first for owner 1), to the
		// foreground colour at the rim.
		final float radius = size * 1.1f;
		final float[] dists = {.1f, .5f, 1.0f};
		final Color clr_b = (who == 1) ? AgentColour.forIndex(who).pieceColour.darker() : AgentColour.forIndex(who).pieceColour;
		final Color clr_a = clr_b.brighter().brighter();
		final Color clr_c = AgentColour.forIndex(who).fgColour();
		final Color[] colours = {clr_a, clr_b, clr_c};
		final RadialGradientPaint rgp = new RadialGradientPaint(centre, radius, dists, colours);
		g2d.setPaint(rgp);
		g2d.fill(path);	
				
		// Standard Image (Master).
		final ImageSet imgSetA = new ImageSet(-size/2, -size/2, 16, img_master);
		// Both images are stored under key(who, piece), the shrimpified one with x appended, so an
		// entry with the same key is replaced.
		imageSets.put(key(who, piece), imgSetA);
		
		// Shrimp Image (Master).
		final ImageSet imgSetB = new ImageSet(-size/2, -size/2, 16, ImageProcessing.shrimpify(img_master, 50));
		imageSets.put(key(who, piece)+"x", imgSetB);
	}
    
    /**
     * For example, owner 1 with TIX_PIECE gives TixSkin#1/Tix_I, and with REGATTA_PIECE_L gives
     * TixSkin#1/RegattaSE'N.
     */
    public static String key(int who, final int value)
    {
    	final int piece = Math.abs(value);
    	String[] names = {"Tix", "Tixel", "Regatta"};
		return TixSkin.class.getSimpleName() + "#" + who + '/' + names[TixPiece.pieceType(piece)] + TixPiece.describeUnique(piece);
    }
}
