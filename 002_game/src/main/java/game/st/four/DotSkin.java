/*
 * Builds the square dot-piece sprites in four colours and stores them in the shared image map
 * under string keys. createGraphics walks the four dot pieces and calls drawOnePiece for each.
 * drawOnePiece fills a width-by-height square with the piece's palette colour. It stores that
 * image under the key, and a copy passed through ImageProcessing.shrimpify with 40 under the key
 * plus "x". key builds the lookup names, and its disabled form yields exactly that "x" name.
 */
package game.st.four;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Use the piece-skin classes to allow the Board and board-renderer classes to
 * be agnostic with regard to the graphics used.
 */
public class DotSkin extends BasePieceSkin {
  /* The dot piece in each of the four colours */
  static final FourPieces[] pieces = {FourPieces.BLUE_DOT,FourPieces.GREEN_DOT,
          FourPieces.RED_DOT,FourPieces.YELLOW_DOT};

  public static final String key(int colourId,boolean isDisabled)
  {
    // For example, colour 2 with isDisabled set gives "DotSkin#2x"; the enabled key plus "x"
    // equals the disabled key, which is how the second image stored by drawOnePiece is found.
    return DotSkin.class.getSimpleName()+"#"+colourId+(isDisabled ? "x" : "");
  }

  /* Semi-generic routine for painting a coloured piece */
  private static void drawOnePiece(final int shadX,
                                   final int shadY,
                                   final int offX,
                                   final int offY,
                                   final int width,
                                   final int height,
                                   final Color colour,
                                   final Map<String, ImageSet> imageSets,
                                   final String key) {
    final BufferedImage img_master =
            new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d_master = (Graphics2D)img_master.getGraphics();
    g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
    g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, 
                                RenderingHints.VALUE_RENDER_QUALITY);
    
    g2d_master.setPaint(colour);
    // Filling from (1,1) leaves row 0 and column 0 transparent, and the part past the image edge
    // is clipped.
    g2d_master.fillRect(1, 1, width, height);

    final ImageSet imgSetA = new ImageSet(offX, offY, 16, img_master);
    imageSets.put(key, imgSetA);
    final ImageSet imgSetB = 
            new ImageSet(offX, offY, 16, 
                         ImageProcessing.shrimpify(img_master, 40));
    // The "x" suffix matches key(colour, true), so the disabled lookup reaches this processed
    // copy.
    imageSets.put(key+"x", imgSetB);
  }



  /** These routines do the work of actually drawing the appropriate components to a new BufferedImage */
  
  @Override
  public int createGraphics(final Topology t,
                            final int width,
                            final int height,
                            final Map<String, ImageSet> imageSets,
                            final int nump,
                            final EnumSet<DisplayFlag> flags) {
    for (final FourPieces pieceDetails : pieces) {
      final Color baseColour = pieceDetails.colourPalette;

      // The offsets are half the square's size, plus 2 more pixels vertically; for width = height
      // = 30 they are -15 and -17.
      drawOnePiece(-width,-height,-width/2,-2-height/2,width, height, baseColour, imageSets, key(pieceDetails.pieceColour,false));
    }
    return width;
  }
}
