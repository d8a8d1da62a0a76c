/*
 * Loads a piece's image files and registers scaled copies in the shared graphics map, under keys
 * built from the concrete class name. Subclasses only supply filenames(). createGraphics pairs
 * each file with the suffix at the same index and stores a full-size version and a shrunken one. A
 * file that fails to load is reported and skipped, and the others still load.
 */
package game.st.geniusloci.img;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public abstract class GodsCommon extends BasePieceSkin
{
    /**
     * These suffixes match filenames() by index, so filenames() must return at most three entries.
     */
    protected String[] suffixes = { "","/x","/a" };
    
    public int createGraphics(Topology topology,int width,int height,Map<String,aiai.core.graphics.ImageSet> gfx_map,int dirn,EnumSet<DisplayFlag> flagsIgnored)
    {
        // For example, Scylla registers Scylla, Scylla/x and Scylla/a, and each also with a
        // trailing x for the shrunken copy, such as Scylla/xx.
        String key = this.getClass().getSimpleName();

        String[] filenames = filenames();
        for (int i = 0; i < filenames.length; i++) 
        {
         if (filenames[i] != null) 
          try 
          {
            URL url = ResourceUtilities.locateResource(this.getClass(),filenames[i]);
            // A missing resource is only logged here. ImageIO.read then throws on the null URL,
            // and the catch skips that file.
            if(url==null) System.out.println("Can't find "+filenames[i]);
            BufferedImage raw = ImageIO.read(url);
            BufferedImage img = ImageProcessing.awaitLoad(raw);
            // The image is fitted into a width-by-width square with transparent padding, so height
            // does not affect its size.
            BufferedImage sub = ImageProcessing.scaledImage(img, width, width, ImageProcessing.Fit.TRANSPARENT_PAD);
            gfx_map.put(key+suffixes[i], new ImageSet(-width/2,-height/2,16,sub));
            gfx_map.put(key+suffixes[i]+"x", new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(sub,50)));
         
          } catch (Exception ex) 
          {
            ex.printStackTrace();
          }
        }
        return width;
    }

    /**
     * Gives one entry per suffix, in order; a null entry leaves that key unregistered.
     */
    protected abstract String[] filenames();
}
