/*
 * Builds flag sprites for the players that have a flag image. For each such player it draws one,
 * two, three or four half-size copies of the image onto a transparent canvas the size of a cell,
 * and stores each picture under key(player, count). It also stores a variant under the same key
 * with "x" appended, made by ImageProcessing.shrimpify at 50. Only players 1 and 2 get sprites,
 * because filename returns null for every other number.
 */
package game.st.merx;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class FlagSkin extends BasePieceSkin
{
	@Override
	public int createGraphics(Topology topology,int sXstand,int sYstand,Map<String,ImageSet> sprites,int nPlayers,EnumSet<DisplayFlag> flags)
	{
		AgentColour aa[] = AgentColour.values();
		// With no player count given, every AgentColour value after the first is tried as a
		// player, but any player past 2 is skipped by the null filename check.
		int n = (nPlayers>0) ? nPlayers : aa.length-1;
		
		for(int ag=1; ag<=n; ag++)
		{
			String file = filename(ag);
			if(file!=null)
			{
				for(int flag=1; flag<=4; flag++)
				{
					BufferedImage bi = new BufferedImage(sXstand, sYstand, BufferedImage.TYPE_INT_ARGB);
					Graphics2D gc = bi.createGraphics();
					
					// The image is scaled to half the cell in each dimension, so four copies tile
					// the canvas exactly. With a 64 by 64 cell each copy is 32 by 32, and case 1
					// draws it at 16,16, the centre.
					BufferedImage face = FileImage.loadScaledImage(sXstand/2, sYstand/2, file);

					switch(flag)
					{
					case 1: 
						gc.drawImage(face,sXstand/4,sYstand/4,null); 
						break;

					case 4: 
						// two diagonal flags, then falls through for the other pair
						gc.drawImage(face,0,0,null);
						gc.drawImage(face,sXstand/2,sYstand/2,null); 
					case 2: 
						gc.drawImage(face,sXstand/2,0,null);
						gc.drawImage(face,0,sYstand/2,null); 
						break;

					// Three copies: one centred along the top edge and two side by side along the
					// bottom.
					case 3:
						gc.drawImage(face,sXstand/4,0,null);
						gc.drawImage(face,0,sYstand/2,null);
						gc.drawImage(face,sXstand/2,sYstand/2,null);
						break;
					}
					
					String key = FlagSkin.key(ag,flag);
					// Both sprites are offset by minus half the cell width and height, the same
					// offsets MerxSkin uses for its tiles.
					sprites.put(key, new ImageSet(-sXstand/2,-sYstand/2,16,bi));
					sprites.put(key+"x", new ImageSet(-sXstand/2,-sYstand/2,16,ImageProcessing.shrimpify(bi,50)));
				}
			}
		}
		return sXstand;
	}

	// ============================================================================
	public static String key(int player,int type)
	{	return FlagSkin.class.getSimpleName()+"#"+player+"/"+type;	
	}

	/**
	 * Image paths exist only for players 1 and 2; the null returned for any other player makes
	 * createGraphics draw nothing for it.
	 */
	protected static String filename(int player)
	{
	    switch(player)
	    {
	    case 1:	return "Merx/WhiteFlag.png";
	    case 2: return "Merx/BlackFlag.png";
	    default:
	    	break;
	    }
	    return null;
	}
}
