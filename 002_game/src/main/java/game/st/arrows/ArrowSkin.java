/*
 * Draws a rightwards arrow glyph once per player in that player's piece colour, then stores six
 * rotated copies in the image map under key(who,d), the key the arrow actions and games look
 * images up by.
 */
package game.st.arrows;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class ArrowSkin implements PieceSkin {
    
    @Override
    public int createGraphics(Topology t, int w, int h, Map<String, ImageSet> iset, int players,EnumSet<DisplayFlag> flags)
    {
        AgentColour[] agent = AgentColour.values();
        int s = Math.min(w, h);
        AffineTransform ats[] = new AffineTransform[6];
        for (int i=0;i<ats.length;++i)
        {
            // Rotations step by 60 degrees from -120, so direction 2 gives angle 0 and keeps the
            // glyph pointing right, while direction 5 gives 180.
            double angle = -Math.PI*2/3 + i*Math.PI / 3.0;
            ats[i] = new AffineTransform();
            // Translating, rotating and translating back turns the image about the centre of the s
            // by s square rather than its corner.
            ats[i].translate(s/2,s/2);
            ats[i].rotate(angle);
            ats[i].translate(-s/2,-s/2);
            
        }
        
        for (int who = 1; who <= players; ++who) 
        {
            BufferedImage arrow = FontUtilities.createTextImage(Character.toString('\u2192'),0.7,agent[who].pieceColour,s,s);
        
            for (int d = 0; d < 6; ++d) 
            {
                BufferedImage res = new BufferedImage(s,s,BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = res.createGraphics();
                g2d.drawImage(arrow,ats[d],null);
                ImageSet man = new ImageSet(-s/2,-s/2,16,res);
                iset.put(key(who,d),man);
            }
        }
        
        return w;
    }

    public static final String key(int who,int d)
    {
        // Example: player 2 with direction 3 gives the class's canonical name followed by #2/3.
        return ArrowSkin.class.getCanonicalName()+"#"+who+"/"+d;
    }

    @Override
    public String[] displayKeys(Object state)
    {
        return null;
    }
    
}
