/*
 * Draws Zertz rings as the parent nought images, passing cell sizes scaled up to NoughtSkin.
 */
package game.projectgipf.zertz;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.NoughtSkin;

public class ZertzRingSkin extends NoughtSkin {

    @Override public int createGraphics(Topology topology, int cellW, int cellH, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags){
        // Integer arithmetic truncates: a 47-pixel cell gives 564/10 = 56.
        return super.createGraphics(topology, cellW*12/10, cellH*12/10, imageSets, numPlayers, flags); // Rings drawn 20% larger than the cell
    }
}
