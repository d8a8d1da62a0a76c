/*
 * Paints tile images for each shape type and colour index listed in DNBG and stores them in the
 * shared imageSets map under keys from key. createGraphics scales the cell size down and builds
 * one shape per type. It passes the shape to byColour, which fills and outlines it from the colour
 * tables, or to byScore, which paints a black shape with a red number. Each image is stored twice:
 * at full size under its key, and after ImageProcessing.shrimpify under the same key plus "x".
 */
package game.st.slg;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Paint some generic board pieces for rapid scaling later, the size used here nominal.
 * 
 *
 */
public class TileSkin extends BasePieceSkin
{
	/**
	 * Indexed by colour index, so each value in DNBG.COLOURS used by byColour must lie in 0 to 3.
	 * EDGE_COLOURS keeps the same order so that fill and outline match.
	 */
	private static final Color[] BG_COLOURS = {
		Colours.RED.getColour(),Colours.GREEN.getColour(),Colours.BLUE.getColour(),Colours.CYAN.getColour()
	};
	private static final Color[] EDGE_COLOURS = {
		Colours.RED.getColour().darker(),Colours.GREEN.getColour().darker(),
		Colours.BLUE.getColour().darker(),Colours.CYAN.getColour().darker()
	};
	
	@Override
	public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) 
	{
        // Tiles use 80% of the cell in each dimension, with integer division. For w = 100, width
        // is 80 and off = 80/20 = 4, so the circle and square are inset 4 pixels on each side.
        int width = w*8/10;
        int height = h*8/10;

		final Stroke stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 30.0f);
		final int off = width/20;
		
		for (int type : DNBG.TYPES)
		{
	        Shape shape = null;
	
			// A type outside 0 to 3 leaves shape null and registers no image for that type.
			switch(type)
			{
			case 2: // circle
		        shape = new Ellipse2D.Double(off, off, width-2*off, height-2*off);
		        byColour(width, height, imageSets, stroke, type, shape);
				break;
				
			case 3: // circle with score
		        shape = new Ellipse2D.Double(off, off, width-2*off, height-2*off);
		        byScore(width, height, imageSets, stroke, type, shape);
				break;
				
			case 1: // rounded square
				shape = new RoundRectangle2D.Double(off, off, width-2*off, height-2*off, 30, 30);
				byColour(width, height, imageSets, stroke, type, shape);
				break;
	
			case 0: // triangle
				// delta centres the triangle vertically. With height 80 the triangle is about
				// 69.28 tall, so delta = (int)(10.72/2) = 5: the apex sits at y 5 and the base at
				// y 74. The base spans the full width, with no inset.
				int delta = (int)((height-height*Math.sqrt(3)/2)/2);
				int x0 = width/2;
				int y0 = delta;
				int x1 = 0;
				int y1 = delta+(int)(height*Math.sqrt(3)/2);
				int x2 = width;
				int y2 = delta+(int)(height*Math.sqrt(3)/2);
	
				GeneralPath path = new GeneralPath();
				path.moveTo(x0,y0);
				path.lineTo(x1,y1);
				path.lineTo(x2,y2);
				path.closePath();
	
				shape = path;
				
				byColour(width, height, imageSets, stroke, type, shape);
				break;
			}
		}
        // Returns the scaled width, not the w passed in.
        return width;
	}


	/**
	 * Paints the shape once per colour and registers full-size and shrunken images.
	 * 
	 * @param width
	 * @param height
	 * @param imageSets
	 * @param stroke
	 * @param type
	 * @param shape
	 */
	private static void byColour(int width, int height, Map<String, ImageSet> imageSets, final Stroke stroke, int type,
			Shape shape)
	{
		for (int col : DNBG.COLOURS)
		{
			final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			
	        Graphics2D g2dMaster = image.createGraphics();
			g2dMaster.setStroke(stroke);
			g2dMaster.setColor(BG_COLOURS[col]);
	        g2dMaster.fill(shape);
	        
			g2dMaster.setColor(EDGE_COLOURS[col]);
	        g2dMaster.draw(shape);
            
	        // Both copies use offsets of minus half the width and height.
	        ImageSet imgSetA = new ImageSet(-width/2,-height/2,16,image);
	        imageSets.put(key(col, type), imgSetA);
	        
	        ImageSet imgSetB = new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(image,100));
	        imageSets.put(key(col, type)+"x", imgSetB);
		}
	}
	
	
	/**
	 * Paints the shape with a negated score label per colour index and registers
	 * full-size and shrunken images.
	 * 
	 * @param width
	 * @param height
	 * @param imageSets
	 * @param stroke
	 * @param type
	 * @param shape
	 */
	private static void byScore(int width, int height, Map<String, ImageSet> imageSets, final Stroke stroke, int type,
			Shape shape)
	{
		for (int col : DNBG.COLOURS)
		{
			// Here col only sets the label: colour index 2 paints "-2" on the image stored under
			// key(2, 3).
			final int val = -col;
			final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			
	        Graphics2D g2dMaster = image.createGraphics();
			g2dMaster.setStroke(stroke);
			g2dMaster.setColor(Colours.BLACK.getColour());
	        g2dMaster.fill(shape);
			g2dMaster.setColor(Colours.IVORY.getColour());
	        g2dMaster.draw(shape);

            // draw the value label centred on the tile
            BufferedImage imgH = FontUtilities.createTextImage(""+val, 0.9d, Colours.RED.getColour(), width,height);
            // Offsetting by half the leftover space centres the label on the tile.
            g2dMaster.drawImage(imgH,
            					(width-imgH.getWidth())/2, (height-imgH.getHeight())/2,
            					null);
            
	        ImageSet imgSetA = new ImageSet(-width/2,-height/2,16,image);
	        imageSets.put(key(col, type), imgSetA);
	        
	        ImageSet imgSetB = new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(image,100));
	        imageSets.put(key(col, type)+"x", imgSetB);
		}
	}
	

	public static String key(int col, int shape)
	{
		// For example, key(1, 2) gives "TileSkin#2@1". Readers of imageSets must build keys the
		// same way.
		return TileSkin.class.getSimpleName() + "#" + shape + "@" + col;
	}
}
