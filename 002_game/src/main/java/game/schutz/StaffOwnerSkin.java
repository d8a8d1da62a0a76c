/*
 * Loads the staff picture `Staff200.png` from resources next to this class, scales it to the cell
 * width and height, and stores it centred on its cell under `key()`. WizardsGarden draws it beside
 * the score of whichever player holds the staff.
 */
package game.schutz;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class StaffOwnerSkin extends BasePieceSkin {

    @Override
    public int createGraphics(Topology tinfo, int width, int height, Map<String, ImageSet> images, int players, EnumSet<DisplayFlag> flags) {
        String name = "Staff200.png";
        
        URL url = ResourceUtilities.locateResource(StaffOwnerSkin.class, name);
        BufferedImage img = FileImage.loadLocalImage(width, height, url, true);

        ImageSet man = new ImageSet(-width / 2, -height / 2, 16, img);
        images.put(key(), man);
        return width;
    }
    
    public static String key() {
        return StaffOwnerSkin.class.getSimpleName();
    }
    
}
