/*
 * Builds one disc image for each board index (0, then blue, then white) and stores it under
 * YonmoqueSkin#index. A shrunken copy of each is stored under the same key plus "x", which
 * YonmoqueGame.drawables uses for pieces outside a winning line at game end.
 */
package game.yonmoque;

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

public class YonmoqueSkin extends BasePieceSkin {

    @Override
    public int createGraphics(Topology t, int width, int height,
                              Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags) {
        // Index 0 takes the value 0, so keys line up with player numbers 1 and 2.
        int[] agents = new int[] { 0, AgentColour.BLUE.boardIndex, AgentColour.WHITE.boardIndex };
        for (int who = 0; who < agents.length; who++) {
            BufferedImage imgDisc = new DiscImage(width, agents[who]);
            ImageSet imgSetA = new ImageSet(-width/2, -height/2, 16, imgDisc);
            imageSets.put(key(who), imgSetA);
            ImageSet imgSetB = new ImageSet(-width/2, -height/2, 16, ImageProcessing.shrimpify(imgDisc, 100));
            imageSets.put(key(who) + "x", imgSetB);
        }
        return width;
    }
    
    public static String key(int who) {
    	return YonmoqueSkin.class.getSimpleName() + "#" + who;
    }
    
}
