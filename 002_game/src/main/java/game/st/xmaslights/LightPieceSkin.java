package game.st.xmaslights;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.StoneImage;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/*********************************************************************************************************************
 * 
 * This puts coloured domes on each cell of the board.
 * 
 * It creates the different domes for each colour in advance of any game.
 * 
 *********************************************************************************************************************
 */
public class LightPieceSkin extends BasePieceSkin
  {
  /*********************************************************************************************************************
   * @see aiai.core.skin.Skin#createGraphics(aiai.core.world.topology.Topology, int, int, java.util.Map, int, java.util.EnumSet)
   *********************************************************************************************************************
   */
  @Override
  public int createGraphics(final Topology t, final int width, final int height, final Map<String,ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
    {
    // Returns 1 without creating images when either dimension is 1 or less, so degenerate cell
    // sizes leave the map untouched.
    if (width<=1 || height<=1)
      return 1;
    
    // Index 0 is black; the game never draws colour 0 because its sequences only hold 1..7, but
    // the image is still built.
    final Color[] colours = {Colours.BLACK.getColour(), Colours.RED.getColour(), Colours.BLUE.getColour(), Colours.GREEN.getColour(), Colours.CYAN.getColour(), Colours.MAGENTA.getColour(), Colours.YELLOW.getColour(), Colours.PURPLE.getColour()};
    for(int who=0; who<colours.length; ++who)  // One image per colour index
      {
      final String key = key(who);
      // Images already present for this key are kept, so repeated calls do not rebuild or replace
      // them.
      if (imageSets.containsKey(key))
        continue;
      
      // The ball is half the cell width, and the offset of minus a quarter width and height
      // centres it; for width 40 the ball is 20 pixels, drawn from -10,-10.
      final BufferedImage imgBall = new StoneImage(width/2, colours[who]);
      imageSets.put(key, new ImageSet(-width/4, -height/4, 16, imgBall));
      
      final BufferedImage newImg = ImageProcessing.shrimpify(imgBall, 50);
      
      // The variant keyed with a trailing "x" holds the processed copy, sharing the same offset as
      // the plain ball.
      imageSets.put(key+"x", new ImageSet(-width/4, -height/4, 16, newImg));
      }
    return width;
    }

  // ***********************
  // *** GENERIC HELPERS ***
  // ***********************
  
  /*********************************************************************************************************************
   * Generate a key to index into the map of piece images for a particular colour.
   * 
   * @param who Colour index (0..7)
   *********************************************************************************************************************
   */
  public static String key(final int who)
    {
    // Keys look like "LightPieceSkin#3"; the game builds lookups with this method, so the format
    // must stay in step.
    return LightPieceSkin.class.getSimpleName() + "#" + who;
    }
  }
