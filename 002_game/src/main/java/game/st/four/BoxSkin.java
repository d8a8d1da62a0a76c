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
public class BoxSkin extends BasePieceSkin {
	/* The box piece in each of the four colours */
	static final FourPieces[] pieces = {FourPieces.BLUE_BOX,FourPieces.GREEN_BOX,
		FourPieces.RED_BOX,FourPieces.YELLOW_BOX};

	/* Semi-generic routine for painting a coloured polygon */
	private static void drawOnePiece(int shadX,int shadY,int width,int height,Color colour,
			Map<String, ImageSet> imageSets, String key) {
		BufferedImage img_master = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d_master = (Graphics2D)img_master.getGraphics();
		g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g2d_master.setPaint(colour);
		// The rectangle starts at (1,1) with the full width and height, so its right and bottom
		// edges fall one pixel outside the image and are clipped.
		g2d_master.fill3DRect(1, 1, width, height, true);	

		// The offsets shift the anchor up by three quarters of the height (plus two pixels) and
		// left by a quarter of the width, so the doubled image sits above and right of its cell.
		ImageSet imgSetA = new ImageSet(-width/4,-2-3*height/4,16,img_master);
		imageSets.put(key,imgSetA);
		// A faded copy of the same image is stored under the key with "x" added; this must match
		// the suffix key(..., true) produces.
		ImageSet imgSetB = new ImageSet(-width/4,-2-3*height/4,16,ImageProcessing.shrimpify(img_master, 40));
		imageSets.put(key+"x",imgSetB);
	}

	public static final String key(int colourId,boolean isDisabled)
	{
		// For example, colour 3 disabled gives "BoxSkin#3x".
		return BoxSkin.class.getSimpleName()+"#"+colourId+(isDisabled ? "x" : "");
	}

	/** These routines do the work of actually drawing the appropriate components to a new BufferedImage */

	public int createGraphics(Topology t,int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
										EnumSet<DisplayFlag> flags) {
		for (FourPieces pieceDetails : pieces) {
			Color baseColour = pieceDetails.colourPalette;

			// The box is drawn at twice the cell size in each direction, so it covers a 2x2 block
			// of cells.
			drawOnePiece(-width,-height,2*width, 2*height, baseColour, imageSets, key(pieceDetails.pieceColour,false));
		}
		return width;
	}
}
