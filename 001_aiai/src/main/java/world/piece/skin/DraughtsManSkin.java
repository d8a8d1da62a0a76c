/*
 * Makes two images per player colour: a plain DiscImage for a man and a second disc with a crown
 * glyph drawn over it for a king. They are stored under key(who,false) and key(who,true). There is
 * no guard against small sizes, and no "x" variants are made.
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Draughts-man vs king.
 */
public class DraughtsManSkin extends BasePieceSkin
{
    public DraughtsManSkin() {}

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
    	AgentColour[] agents = AgentColour.values();
        int maxAgents = numPlayers > 0 ? numPlayers : agents.length-1;
        // The loop is inclusive of numPlayers and starts at colour 0; without a positive count it
        // covers every colour.
        for (int who=0; who<=maxAgents; who++)
        {
        	
            BufferedImage imgStone = new DiscImage(width,who);
            ImageSet man = new ImageSet(-width/2,-height/2,16,imgStone);
            imageSets.put(key(who,false), man);
            
            // The king needs a disc separate from imgStone so the crown does not end up on the man
            // image too.
            BufferedImage imgKing = new DiscImage(width,who);
            Graphics2D g2d = (Graphics2D) imgKing.getGraphics(); 
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
            // The glyph 9812 is rendered with 'K' as its fallback, at a scale of 0.7, over the
            // piece colour in the foreground colour, sized to the full tile.
            BufferedImage crown = FontUtilities.createPieceImage(9812
            													,'K'
            													,0.7
            													,agents[who].pieceColour
            													,agents[who].fgColour()
            		, width, height);            
            // The crown image has the tile's width and height, so it is drawn at the origin.
            g2d.drawImage(crown, 0, 0, null);
            ImageSet king = new ImageSet(-width/2,-height/2,16,imgKing);
            imageSets.put(key(who,true), king);
        }
        return width;
    }

    public static String key(int who,boolean isKing)
    {
        // For who 1, a man is "DraughtsManSkin#1" and a king is "DraughtsManSkin#1/k".
        return DraughtsManSkin.class.getSimpleName()+"#"+who+(isKing?"/k":"");
    }
}
