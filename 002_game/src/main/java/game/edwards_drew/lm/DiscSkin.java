/*
 * Builds a disc image for each agent index and puts it in the shared image map under two key
 * forms. It also adds an "x" variant of each disc, made by passing it through
 * ImageProcessing.shrimpify at 50. LasMedulas later looks up pieces by these keys.
 */
package game.edwards_drew.lm;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class DiscSkin extends BasePieceSkin
{
    @Override
    public int createGraphics(Topology topology, int cellWidth, int cellHeight, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // The disc fills 70% of the cell by integer division, so a 50-pixel cell gives 35; a
        // result of 1 or less stops the method, which then returns 1 without adding anything.
        int width = cellWidth * 7/10;
        int height = cellHeight * 7/10;

        if ( width <= 1 || height <= 1 )
            return 1;

        AgentColour [] agents = AgentColour.values();

        // The loop below is inclusive, so with two players the indices 0, 1 and 2 are all drawn.
        int maxAgents = ( numPlayers > 0 ? numPlayers : agents.length - 1 );

        for( int who = 0; who <= maxAgents; ++who )
        {
            BufferedImage imgDisc = new DiscImage( width, who );
            // The negative half-size offsets centre the image on its cell; the disc itself is
            // built from the width alone.
            ImageSet imgSetA = new ImageSet( -width/2, -height/2, 16, imgDisc );

            imageSets.put( key( who ), imgSetA );
            imageSets.put( extkey( AgentColour.forIndex( who ).displayName ), imgSetA );

            ImageSet imgSetB = new ImageSet( -width/2, -height/2, 16, ImageProcessing.shrimpify( imgDisc, 50 ) );

            imageSets.put( key( who ) + "x", imgSetB );
            imageSets.put( extkey( AgentColour.forIndex( who ).displayName ) + "x", imgSetB );
        }

        return( width );
    }

    /**
     * Both key forms are "DiscSkin#" plus the argument, so key(1) gives "DiscSkin#1"; extkey takes
     * the colour's display name instead of the index.
     */
    public static String key( int who )
    {
        return( DiscSkin.class.getSimpleName() + "#" + who );
    }

    public static String extkey( String who )
    {
        return( DiscSkin.class.getSimpleName() + "#" + who );
    }
}
