/*
 * Builds L-shaped piece sprites for four colours in four orientations and stores them in the
 * shared image map. For each colour, createGraphics describes each L as a six-point polygon in an
 * image twice the cell size each way. It calls drawOnePiece with that polygon and an anchor offset
 * that depends on where the L's corner lies. drawOnePiece fills the polygon without antialiasing
 * and stores the image under the key, plus a shrimpify(40) copy under the key with "x" appended.
 * So each colour adds eight entries, keyed by colour and orientation text.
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
public class ElSkin extends BasePieceSkin {
  /* The L piece in each of the four colours */
  static final FourPieces[] pieces = {FourPieces.BLUE_L,FourPieces.GREEN_L,
          FourPieces.RED_L,FourPieces.YELLOW_L};

  public static final String key(int colourId,String orientation,boolean isDisabled)
  {
    // Combines colour and orientation text, e.g. "ElSkin#1/NE", with "x" appended for the disabled
    // copy that drawOnePiece stores.
    return ElSkin.class.getSimpleName()+"#"+colourId+"/"+orientation+(isDisabled ? "x" : "");
  }

  /* Semi-generic routine for painting a coloured polygon */
  private static void drawOnePiece(final int offX,
                                   final int offY,
                                   final int width,
                                   final int height,
                                   final int[] x,
                                   final int[] y,
                                   final Color colour,
                                   final Map<String, ImageSet> imageSets,
                                   final String key) {
    final BufferedImage img_master =
            new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d_master = (Graphics2D)img_master.getGraphics();
    // Antialiasing is off here, unlike the dot skin, so polygon edges are not blended with the
    // transparent background.
    g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);
    g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, 
                                RenderingHints.VALUE_RENDER_QUALITY);
    
    g2d_master.setPaint(colour);
    // The coordinates are already sized to the 2*width by 2*height image, so one fill draws the
    // whole L.
    g2d_master.fillPolygon(x, y, x.length);

    final ImageSet imgSetA = new ImageSet(offX, offY, 16, img_master);
    imageSets.put(key, imgSetA);
    final ImageSet imgSetB = 
            new ImageSet(offX, offY, 16, 
                         ImageProcessing.shrimpify(img_master, 40));
    imageSets.put(key+"x", imgSetB);
  }


  /** These routines do the work of actually drawing the appropriate components to a new BufferedImage */
  
  public int createGraphics(final Topology t,
                            final int width,
                            final int height,
                            final Map<String, ImageSet> imageSets,
                            final int nump,
                            final EnumSet<DisplayFlag> flags) {
  	for (final FourPieces pieceDetails : pieces) {
        // NE: a left strip one cell wide down the full height plus a bottom strip across the full
        // width, leaving the top-right quadrant empty.
        final int[] NE_x = {0,0,
                            2*width-1,
  						              2*width-1,
                            width-1,
  						              width-1};
        final int[] NE_y = {0,
                            2*height-1,
  						              2*height-1,
                            height,
  						              height,
                            0};
  		final Color baseColour = pieceDetails.colourPalette;
  		// Offsets use width/2 or 3*width/2 (and likewise for height) according to which quadrant
  		// holds the L's corner; for w = h = 20 on this 40 by 40 image, NE gives -9 and -31.
  		drawOnePiece(1-width/2,-1-3*height/2,width*2,height*2,NE_x, NE_y, baseColour, imageSets, 
  				         key(pieceDetails.pieceColour,FourPieceOrientation.NE.toString(),false));
        // SE: the left strip plus a top strip across the full width, leaving the bottom-right
        // quadrant empty.
        final int[] SE_x = {0,0,
                            width-1,
  						              width-1,
                            2*width-1,
  						              2*width-1};
        final int[] SE_y = {0,
                            2*height-1,
  						              2*height-1,
                            height-1,
  						              height-1,
                            0};
  		// The corner is top-left, so both offsets use the half terms: -9 and -11 for w = h = 20.
  		drawOnePiece(1-width/2,-1-height/2,width*2,height*2,SE_x, SE_y, baseColour, imageSets, 
  				         key(pieceDetails.pieceColour,FourPieceOrientation.SE.toString(),false));
        // SW: the top strip plus a right strip down the full height, leaving the bottom-left
        // quadrant empty.
        final int[] SW_x = { 0,0,
                            width,
                            width,
                            2*width-1,
                            2*width-1};
        final int[] SW_y = {0,
                            height-1,
                            height-1,
                            2*height-1,
                            2*height-1,
                            0};
  		// The corner is top-right, so x uses 3*width/2: -29 and -11 for w = h = 20.
  		drawOnePiece(1-3*width/2,-1-height/2,width*2,height*2,SW_x, SW_y, baseColour, imageSets, 
  				         key(pieceDetails.pieceColour,FourPieceOrientation.SW.toString(),false));
        // NW: a bottom strip across the full width plus the right strip, leaving the top-left
        // quadrant empty; the vertex order starts at the bottom-left but fills the same way.
        final int[] NW_x = {0,
                            2*width-1,
                            2*width-1,
                            width,
                            width,
                            0};
        final int[] NW_y = {2*height-1,
                            2*height-1,
                            0,
                            0,
                            height,
                            height};
  		// The corner is bottom-right, so both offsets use the three-halves terms: -29 and -31 for
  		// w = h = 20.
  		drawOnePiece(1-3*width/2,-1-3*height/2,width*2,height*2,NW_x,NW_y,baseColour,imageSets,
  				         key(pieceDetails.pieceColour,FourPieceOrientation.NW.toString(),false));
  	}
    return width;
  }
}
