/*
 * Renders a labelled chip image for every pairing of a pen colour with a label character and
 * registers a full-size and a shrimpified copy under keys from key(). Each image gets the label, a
 * 0.9 scale, dark grey and the pen colour from the font utility. Each image set is offset by half
 * the width and height so it centres on the cell.
 */
package game.asmv;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/** Number Chip skin */
public class NumberSkin extends BasePieceSkin
{
	/** (similar to) pen colours */
	private static final Color[]	penColour = new Color[]{Color.DARK_GRAY,
																Color.GREEN,
																new Color(0x8B008B),
																Color.ORANGE,
																Color.WHITE,
																Color.BLACK,
																Color.GRAY};
	/** Pieces */
	final char[]	pieces = new char[]{'1','2','3','4','5','6','7','8','9','A','B','C'};

    /** {@inheritDoc} */
	@Override
    public final int createGraphics(final Topology t,
			                        final int width,
			                        final int height,
			                        final Map<String,ImageSet> imageSets,
			                        final int numPlayers,
			                        final EnumSet<DisplayFlag> flags)
	{
	   // Starts at 1, so penColour[0] is never drawn; six colours times twelve labels give 72
	   // images and 144 map entries with the "x" copies.
	   for (int who = 1; who < penColour.length; who++)
	   {
		   for (final char label : pieces)
			{
					BufferedImage number = FontUtilities.createPieceImage(label,
		   				               								   label,
		   				               								   0.9,
		   				               								   Color.DARK_GRAY,
		   				               								   penColour[who],
		   				               								   width,height);
					final ImageSet imgSetA = new ImageSet(-(width/2),-(height/2),16, number);
					imageSets.put(key(who,label),imgSetA);
					number = ImageProcessing.shrimpify(number,50);
					final ImageSet imgSetB = new ImageSet(-(width/2),-(height/2),16, number);
					imageSets.put(key(who,label)+ "x",imgSetB);
			}
	   }
	   return width;
	}

 	/**
 	 * @param who
 	 * @param label
 	 * @return key
 	 */
 	public static String key(final int who, final char label)
 	{
 		// Pen colour 3 with label 'A' gives "NumberSkin#3/A", and "NumberSkin#3/Ax" for the small
 		// copy.
 		return NumberSkin.class.getSimpleName() + "#" + who + "/" + label;
 	}
}
