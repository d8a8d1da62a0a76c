/*
 * Pre-renders the numbers 0 to 29 as text images in each player colour and stores them under keys
 * made by key, so a count is drawn by looking up its key; counts of 30 or more have no image.
 */
package game.st.slg;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

/**
 * Skin showing count numbers in each player's colour.
 */
public class CounterSkin extends BasePieceSkin
{
    private final static int MAX_COUNT = 30;

    @Override
    public int createGraphics(Topology graph, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                              EnumSet<DisplayFlag> flags)
    {
        AgentColour colours[] = AgentColour.values();
        // With no players given, the loop runs up to colours.length - 1 and so makes images for
        // every AgentColour value.
        final int maxAgents = numPlayers > 0 ? numPlayers : colours.length -1;

        for(int who=0;who<=maxAgents;who++)
        {
            for (int ct = 0; ct < MAX_COUNT; ct++)
            {
                java.awt.image.BufferedImage number = FontUtilities.createTextImage(""+ct, 0.90, colours[who].pieceColour, width, height);
                ImageSet imgSetA = new ImageSet(-width / 2, -height / 2, 16, number);
                imageSets.put(key(ct,who), imgSetA);
            }
        }
        return width;
    }

    public static String key(int countValue,int co)
    {
        // The parameters are count then colour index, but the key puts the colour first, e.g.
        // key(7,1) gives "CounterSkin#1@7".
        return CounterSkin.class.getSimpleName()+"#" +co+"@"+countValue;
    }
}
