/*
 * Creates one ball image for each player colour index from 1 and stores it under key(who).
 */
package world.piece.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.BallImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class BallSkin extends BasePieceSkin
    {
    @Override
    public int createGraphics(final Topology t,
                              final int width, final int height, final Map<String, ImageSet> imageSets, final int numPlayers,
                              final EnumSet<DisplayFlag> flags)
        {
        AgentColour[] agents = AgentColour.values();
        // When numPlayers is zero or less, every colour index from 1 up to the last is covered.
        int maxAgents = numPlayers > 0 ? numPlayers : (agents.length - 1);
        for (int who = 1; who <= maxAgents; who++)
            {
            BufferedImage imgBall = new BallImage(width, agents[who].pieceColour);
            ImageSet imgSetA = new ImageSet(0-width/2, 0-height/2, 16, imgBall);
            imageSets.put(key(who), imgSetA);
            }

        return width;
        }

    public static String key(int who)
        {
        // Matches the ClassName#who form that BasePieceSkin.displayKeys builds for this class, so
        // the looked-up keys line up with the stored images.
        return BallSkin.class.getSimpleName() + "#" + who;
        }
    }
