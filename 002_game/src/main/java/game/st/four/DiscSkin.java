package game.st.four;

import aiai.core.graphics.Colours;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Use the piece-skin classes to allow the Board and board-renderer classes to
 * be agnostic with regard to the graphics used.
 */
public class DiscSkin extends BasePieceSkin {
	public DiscSkin() {}

	/** These routines do the work of actually drawing the appropriate components to a new BufferedImage */

	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets,int nump,
                              EnumSet<DisplayFlag> flags) {
    	// Sizes of 1 or less are treated as too small to draw; nothing is stored and 1 is
    	// returned.
    	if (width <= 1 || height <= 1) { return 1; }

  		// The disc's size is a third of the cell width, and it is centred on its cell by the
  		// half-size offsets that follow.
  		BufferedImage imgDisc = new DiscImage(width/3,Colours.BLACK.getColour());
  		ImageSet imgSetA = new ImageSet(-imgDisc.getWidth()/2,-imgDisc.getHeight()/2,16,imgDisc);
  		imageSets.put(key(),imgSetA);

  		return width;
  	}

  	public static String key()
  	{
  		return DiscSkin.class.getSimpleName();
  	}
}
