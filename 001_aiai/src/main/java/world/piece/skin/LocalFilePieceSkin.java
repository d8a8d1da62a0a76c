/*
 * Loads one image per entry of a path array, ignoring player colour. Each image is read as a
 * resource relative to the runtime class and scaled with transparent padding. It is stored under
 * the class's simple name plus "#index", with a shrimpify copy under that key plus "x". Sizes of 1
 * or less build nothing and return 1.
 */
package world.piece.skin;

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

/**
 * Render files from resource paths as piece skins, one image per path index.
 */
public class LocalFilePieceSkin extends BasePieceSkin
{
    /**
     * The array index becomes the number in the key; null entries are skipped.
     */
    private final String[] relativePaths;

    public LocalFilePieceSkin(String[] relativePaths)
    {
        this.relativePaths = relativePaths;
    }

    /**
     * Load the images according to known paths.
     */
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets
                                , int numPlayers, EnumSet<DisplayFlag> flags)
    {
        if (width<=1 || height<=1)
    		return 1;
        // pre-load filepaths aren't colour-coded
        for(int who=0; who<this.relativePaths.length; who++)
        {
        	// The key uses the runtime class name, so each subclass fills its own keys.
        	String key = key(this.getClass().getSimpleName(), who);
        	
        	// A path already in the map is not reloaded, even at a new size.
        	if (imageSets.containsKey(key))
	    			continue;
        	
            String filename = this.relativePaths[who]; /* filename for that index */
            if (filename != null)
            {
            	// loadImage returns null on any failure, and that result is stored as is.
            	BufferedImage img = this.loadImage(filename,width,height);
            	imageSets.put(key,new ImageSet(-width/2,-height/2,16,img));
            	imageSets.put(key+"x",new ImageSet(-width/2,-height/2,16, ImageProcessing.shrimpify(img,50)));
            	System.out.println(key);
            }
        }
        return width;
    }

    /**
     * Locates the path relative to this class through ResourceUtilities, reads it with ImageIO,
     * and scales it to width×height, padding with transparency rather than stretching. Any
     * exception is printed and null is returned.
     */
    protected final BufferedImage loadImage(String path, int width,int height)
    {
        try
        {
            URL url = ResourceUtilities.locateResource(this.getClass(), path);
            System.out.println("class "+this.getClass().getCanonicalName()+" is loading "+path);
            BufferedImage imgBitmap = ImageIO.read(url);
            return ImageProcessing.scaledImage(imgBitmap, width, height
            										, ImageProcessing.Fit.TRANSPARENT_PAD);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generate the dictionary key for the given class name and path index.
     */
    public static String key(String simpleClassName, int who)
    {
        // For example, key("LocalFilePieceSkin", 3) gives "LocalFilePieceSkin#3".
        return simpleClassName+"#"+who;
    }
}
