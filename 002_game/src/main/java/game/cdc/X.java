/*
 * Draws the blocked-cell piece once for all players: a dark grey disc with a black X, stored under
 * the class name "X", and a faded copy under "Xx", which the game picks once it is over.
 */
package game.cdc;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/** 
 * Piece for a blocked cell - a grey disc marked with an X, plus a faded variant
 * 
 */
public class X extends BasePieceSkin
{
	/* (non-Javadoc)
	 * @see world.piece.skin.BasePieceSkin#createGraphics(aiai.core.world.topology.Topology, int, int, java.util.Map, int, java.util.EnumSet)
	 */
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imgSet, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		BufferedImage imgPiece = new DiscImage(width,Color.DARK_GRAY);
		
		Graphics2D gfx = (Graphics2D)imgPiece.getGraphics();
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		gfx.setColor(Color.BLACK);
		int fontSize = (int)(0.9d * width);
		Font font = new Font("Arial",Font.BOLD,fontSize);
		gfx.setFont(font);
		// The glyph is offset left of centre and its baseline below centre, since drawString
		// places text by baseline; for a width and height of 64 the font is 57 points and the X
		// starts at (14, 49).
		int x = (width/2)-(int)(0.285d*width);
		int y = (height/2)+(int)(0.275d*height);
		gfx.drawString("X", x,y);
		// Drawing the X a second time with antialiasing on lays smoothed edges over the hard-edged
		// first pass.
		gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gfx.drawString("X", x,y);

		ImageSet imgSetA = new ImageSet(0-(width/2), 0-(height/2), 16,imgPiece);
		imgSet.put(getClass().getSimpleName(),imgSetA);
		
		// faded variant, shown once the game is over
		ImageSet imgSetB = new ImageSet(0-(width/2), 0-(height/2), 16,ImageProcessing.shrimpify(imgPiece,50));
		imgSet.put(getClass().getSimpleName()+"x",imgSetB);

		return width;
	}
}
