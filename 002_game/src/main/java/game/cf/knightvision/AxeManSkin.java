/*
 * Builds each player's piece images. A man is a plain disc; a king is the same disc with an axe
 * picture drawn over it twice, side by side, once mirrored. Both are stored in the shared map
 * under the keys made by key, with negative half-size offsets so the image is centred on its cell.
 */
package game.cf.knightvision;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class AxeManSkin extends BasePieceSkin {

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, final int numPlayers, EnumSet<DisplayFlag> flags)
		{
		for (int who=1; who<=numPlayers; who++) {
			BufferedImage imgStone=new DiscImage(width,who);
			ImageSet man=new ImageSet(-width/2,-height/2,16,imgStone);
			imageSets.put(key(who,false),man);
			BufferedImage imgKing=new DiscImage(width,who);
			Graphics2D g2d=(Graphics2D)imgKing.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			try {
				URL url=ResourceUtilities.locateResource(this.getClass(),"w_axe.png");
	        	BufferedImage imgBitmap=ImageIO.read(url);
	        	ImageProcessing.awaitLoad(imgBitmap);
	        	// now scale the image; to 7/10 of the cell size.
	        	int axeSize=7*width/10;
	        	BufferedImage img=ImageProcessing.scaledImage(imgBitmap,axeSize,axeSize,ImageProcessing.Fit.TRANSPARENT_PAD);
	        	// For width 40, axeSize is 28, off is 6 and sep is 2, so the two copies start at
	        	// x=4 and x=8, both at y=6.
	        	int off=(width-axeSize)/2;
	        	int sep=off/3;
	        	g2d.drawImage(img,off-sep,off,null);
	        	g2d.drawImage(ImageProcessing.mirrorV(img),off+sep,off,null);
	        	}
				catch (Exception e) {e.printStackTrace();}
			// If the axe picture fails to load, the error is only printed and the king keeps a
			// plain disc, still registered under its key.
			ImageSet king=new ImageSet(-width/2,-height/2,16,imgKing);
			imageSets.put(key(who,true),king);
			}
		return width;
		}
	
	public static String key(int who, boolean isKing) { return (AxeManSkin.class.getSimpleName()+"#"+who+(isKing?"/k":"")); }
}
