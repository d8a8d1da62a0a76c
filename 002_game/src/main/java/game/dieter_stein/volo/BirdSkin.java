package game.dieter_stein.volo;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * Piece skin drawing each player's birds from bitmap images.
 */
public final class BirdSkin extends BasePieceSkin
{
  /**
   * Indexed by player id, so slot 0 is unused; only players 1 and 2 have images.
   */
  private static final String[] FILES = { null, "bird_b.png", "bird_o.png" };
  
  /**
   * Loads and scales the bird image for each player and adds it to imageSets.
   * 
   * @param t is the Topology
   * @param width is the desired width in pixels
   * @param height is the desired height in pixels
   * @param imageSets are the ones to add to
   * @param numPlayers is the number of players
   * @param flags are the display flags
   * @return the cell size to be used, or 1 if the size is too small
   */
  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets,
                            int numPlayers,
                            EnumSet<DisplayFlag> flags)
  {
    // The size is too small to draw, so nothing is created.
    if ((width <= 1) || (height <= 1)) return 1;
    
    for (int who = 1; who <= numPlayers; who++)
    {
      String key = key(who);
      // If one player's image exists the whole set is assumed already built, so loading stops for
      // every player.
      if (imageSets.containsKey(key)) return width;

      try
      {
        URL url = ResourceUtilities.locateResource(this.getClass(), FILES[who]);
        BufferedImage imgBitmap = ImageIO.read(url);
        ImageProcessing.awaitLoad(imgBitmap);
        ImageProcessing.fixTransparency(imgBitmap);
        BufferedImage img = ImageProcessing.scaledImage(imgBitmap, width, height,
                                                        ImageProcessing.Fit.TRANSPARENT_PAD);
        // The image is centred on the cell by offsetting half its width and height.
        imageSets.put(key, new ImageSet(-width/2, -height/2, 16, img));
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
    return width;
  }

  /**
   * The image set key for a player's bird.
   * 
   * @param who is the id of a player (counting from 1)
   * @return the key
   */
  public static final String key(int who)
  {
    // The file name itself serves as the image set key.
    return FILES[who];
  }

}
