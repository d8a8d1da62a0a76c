/*
 * Renders the number pieces: for every player colour and every digit 1 to 9 it draws a coloured
 * disc with the digit and stores four bar variants (none, horizontal, vertical, both) plus a faded
 * copy of the plain one, each under the string built by key. The game looks images up with that
 * same key, so the key format and the variants made here must stay in step.
 */
package game.cdc;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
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
 * Standard Ortho piece set for Close Does Not Count
 * 
 */
public class Ortho extends BasePieceSkin
{
	/**
	 * flags for the various "bar" (strike through) styles
	 */
	public static final int VBAR=1, HBAR=2;
	private static final Color [] penColour = {Color.DARK_GRAY,Color.WHITE,Color.BLACK,Color.YELLOW,Color.BLUE,Color.GRAY,Color.GREEN};
	private static final Color [] discColour = {Color.BLACK,Color.ORANGE,Color.BLUE.brighter(),Color.GREEN,Color.RED,Color.YELLOW,Color.MAGENTA};
	final char [] pieces = {'1','2','3','4','5','6','7','8','9' };
	
	/* (non-Javadoc)
	 * @see world.piece.skin.BasePieceSkin#createGraphics(aiai.core.world.topology.Topology, int, int, java.util.Map, int, java.util.EnumSet)
	 */
	@Override
	public final int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imgSet, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		// With no player count, one set is made per colour from index 1 up, so six sets; index 0
		// of the colour tables is never used here.
		int numAgents = (numPlayers > 0) ? numPlayers : discColour.length-1;
		for (int who=1; who<=numAgents; ++who)
		{
			BufferedImage disc = new DiscImage(width,discColour[who]);
			for (char label : pieces)
			{
				BufferedImage number = FontUtilities.createPieceImage(label, label, 0.9d, discColour[who], penColour[who], width, height);
				addVariant(disc,number,width,height,imgSet,label,who,0);
				addVariant(disc,number,width,height,imgSet,label,who,VBAR);
				addVariant(disc,number,width,height,imgSet,label,who,HBAR);
				addVariant(disc,number,width,height,imgSet,label,who,HBAR|VBAR);
			}
		}
		return width;
	}
	
	private static void addVariant(BufferedImage disc, BufferedImage number, int width, int height, Map<String, ImageSet> imgSet, char piece, int who, int flags)
	{
		// Each variant draws on its own copy of the disc, so bars from one variant never leak into
		// the next.
		BufferedImage imgPiece = ImageProcessing.deepCopy(disc);
		
		Graphics2D gfx = (Graphics2D)imgPiece.getGraphics();
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		gfx.setColor(discColour[who].darker().darker());
		// Bars are 10 pixels thick through the centre; for a height of 64 the horizontal bar
		// covers rows 27 to 36. They are drawn before the digit so the digit stays on top.
		if ((flags&HBAR)>0)
			gfx.fillRect(0, (height>>1)-5, width, 10);
		if ((flags&VBAR)>0)
			gfx.fillRect((width>>1)-5, 0, 10, height);
		
		// finally, draw the letter
		gfx.drawImage(number,0,0,null);
		
		ImageSet imgSetA = new ImageSet(0-(width/2), 0-(height/2), 16,imgPiece);
		imgSet.put(key(piece,who,flags,false),imgSetA);
		
		// faded variant, shown at game end for numbers that scored in neither direction
		if (flags == 0)
		{
			imgPiece = ImageProcessing.shrimpify(imgPiece,50);
			ImageSet imgSetB = new ImageSet(0-(width/2), 0-(height/2), 16,imgPiece);
			imgSet.put(key(piece,who,flags,true),imgSetB);
		}
	}
	
	/**
	 * Flags map to h then v in that order, so digit '3' of player 2 with both bars gives
	 * "Ortho3#2hv", and a faded plain one gives "Ortho3#2x".
	 */
	public static String key(char piece,int who,int flags, boolean isFaded)
	{
		return ""+Ortho.class.getSimpleName()+Character.toString(piece)+"#"+who+((flags&HBAR)>0?"h":"")+((flags&VBAR)>0?"v":"")+(isFaded?"x":"");
	}

}
