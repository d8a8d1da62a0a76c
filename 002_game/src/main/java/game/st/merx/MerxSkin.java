/*
 * Draws one tile picture and stores eight rotated copies, one per facing 0 to 7, under
 * key(facing). Each copy also gets an "x" variant made by ImageProcessing.shrimpify at 50. The
 * picture is an octagon-shaped outline with a white upper half, a black lower half, a white circle
 * on the left and a black one on the right. Eight orange labels run 1 to 4 twice around the rim.
 */
package game.st.merx;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class MerxSkin extends BasePieceSkin
{

	@Override
	public int createGraphics(Topology topology,int sXstand,int sYstand,Map<String,ImageSet> sprites,int nPlayers,EnumSet<DisplayFlag> flags)
	{
		// A canvas size of 1 or less cannot hold the picture, so the method returns 1 and adds no
		// sprites.
		if(sYstand<=1 || sXstand<=1) return 1;
		
		int standardSize = Math.min(sYstand,sXstand);
		// The drawing is 4 pixels smaller than the cell in each direction, leaving a margin
		// between tiles.
		int sYlim = sYstand-4;
		int sXlim = sXstand-4;
		
		BufferedImage bi = new BufferedImage(sXlim,sYlim,BufferedImage.TYPE_INT_ARGB);
		
		// This is the corner cut of a regular octagon as wide as sXlim. For sXlim 60 it is
		// (int)(60*0.2929) = 17.
		int fudge = (int)(sXlim*(1.0-Math.sqrt(2.0)/2.0));
		
		int [] x1 = { 0,0,fudge,sXlim-fudge,sXlim,sXlim };
		int [] y1 = { sYlim/2,fudge,0,0,fudge,sYlim/2 };
		int [] x2 = { 0,0,fudge,sXlim-fudge,sXlim,sXlim };
		int [] y2 = { sYlim/2,sYlim-fudge,sYlim,sYlim,sYlim-fudge, sYlim/2 };
		
		Graphics2D gc = bi.createGraphics();
		gc.setColor(Color.WHITE);
		gc.fillPolygon(x1,y1,x1.length);
		gc.setColor(Color.BLACK);
		gc.fillPolygon(x2,y2,x2.length);
		
		gc.setColor(Color.WHITE);
		gc.fillOval(0,sYlim/4,sXlim/2,sXlim/2);
		gc.setColor(Color.BLACK);
		gc.fillOval(sXlim/2,sYlim/4,sXlim/2,sXlim/2);
		
		int sm = 3*fudge/4;
		int lg = fudge/2;
		// Label centres go clockwise round the rim, from the left middle (n 0) through the top
		// centre (n 2), the right middle (n 4) and the bottom centre (n 6). They are inset by lg
		// on the edges and by sm on the diagonals.
		int coffs[] = { lg,sm,sXlim/2,sXlim-sm,sXlim-lg,sXlim-sm,sXlim/2,sm };
		int roffs[] = { sYlim/2,sm,lg,sm,sYlim/2,sYlim-sm,sYlim-lg,sYlim-sm };

		gc.setColor(Color.ORANGE);
		
		for(int n=0; n<8; n++)
		{
			BufferedImage no = FontUtilities.createPieceImage(0x2160+(n&3),(char)('1'+(n&3)),0.7,new Color(31,41,59,26), Color.ORANGE,sXlim/4,sXlim/4);
			// Each label turns a further 45 degrees per step away from n 2, the top label, which
			// is drawn unrotated.
			double ang = (n-2)*Math.PI/4.0;
			BufferedImage no1 = ImageProcessing.rotate(no,ang);
			no1 = ImageProcessing.trim(no1);
			gc.drawImage(no1,coffs[n]-no1.getWidth()/2,roffs[n]-no1.getHeight()/2,null);
		}
		
		for(int d=0; d<8; d++)
		{
			// Facing d is the base picture turned by d eighths of a turn in the negative sense, so
			// facing 0 is the picture exactly as drawn.
			double ang = -d*Math.PI/4.0;
			BufferedImage bi1 = ImageProcessing.rotate(bi,ang);
			sprites.put(key(d), new ImageSet(-sXlim/2,-sYlim/2,16,bi1));
			sprites.put(key(d)+"x", new ImageSet(-sXlim/2,-sYlim/2,16,ImageProcessing.shrimpify(bi1,50)));
		}
		
		// Reports the smaller cell dimension, while the sprites use the 4-pixel-smaller drawing.
		return standardSize;
	}
	
	// ============================================================================
	public static String key(int dir)
	{	return MerxSkin.class.getSimpleName()+"#"+dir;	
	}

}
