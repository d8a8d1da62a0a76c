/*
 * Loads the priest images for players 1 and 2 and registers each one, scaled to the cell width,
 * under the class name plus # and the index. Slot 0 has no file, so only the #1 and #2 keys and
 * their x-suffixed shrunken copies are created. filename reads the same table.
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

import world.piece.skin.FilePieceSkin;

public class HighPriest extends FilePieceSkin
{
    /**
     * The table is indexed by player number; slot 0 is null, so player 0 has no image.
     */
    final String[] filenames =  {null,"priest_w.png","priest_b.png"};
    
    public int createGraphics(Topology topology,int width,int height,Map<String,aiai.core.graphics.ImageSet> gfx_map,int dirn,EnumSet<DisplayFlag> flagsIgnored)
    {
        for (int i = 0; i < filenames.length; i++) 
        {
         if (filenames[i] != null) 
         {
          // For example, index 2 gives HighPriest#2, and HighPriest#2x for the copy shrunk by
          // shrimpify at 50.
          String key = this.getClass().getSimpleName()+"#"+i;
          try 
          {
            URL url = ResourceUtilities.locateResource(this.getClass(),filenames[i]);
            // A resource that isn't found gives a null URL, which ImageIO.read rejects with an
            // exception. The catch logs it and the loop goes on.
            BufferedImage raw = ImageIO.read(url);
            BufferedImage img = ImageProcessing.awaitLoad(raw);
            // The image is fitted into a width-by-width square with transparent padding.
            BufferedImage sub = ImageProcessing.scaledImage(img, width, width, ImageProcessing.Fit.TRANSPARENT_PAD);
            gfx_map.put(key, new ImageSet(-width/2,-height/2,16,sub));
            gfx_map.put(key+"x", new ImageSet(-width/2,-height/2,16,ImageProcessing.shrimpify(sub,50)));
         
          } catch (Exception ex) 
          {
            ex.printStackTrace();
          }
         }
        }
        return width;
    }

    protected String filename(int who)
    {
        // Indices past the table give null instead of an exception, and index 0 also gives null.
        if(who>=filenames.length) return null;
        return filenames[who];
    }
}
