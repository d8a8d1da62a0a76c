package aiai.core.icons.main;

import aiai.core.utility.ResourceUtilities;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class AiAiImage extends BaseMultiResolutionImage {

	public AiAiImage() throws IOException {
		// Both the small and the 128 pixel icon must resolve; a missing one throws
		// IllegalArgumentException from findResource.
		super(ImageIO.read(findResource("icon.png")), 
			  ImageIO.read(findResource("icon128.png")));
	}

	
	/**
	 * Tries the lookups in order and returns the first hit, so a class-relative file shadows any
	 * later location.
	 */
	private static URL findResource(String resource){
		// Strategy 1.  Try to find the image relative to this class
		URL test=null;
		test = AiAiImage.class.getResource(resource);
		if (test != null) return test;
		
		// Strategy 2. use findResource in ResourceUtilities 
		test = ResourceUtilities.locateResource("/res/drawable/", resource);
		if (test != null) return test;

		// Strategy 3.  Try to find the image relative to root
		test = AiAiImage.class.getResource("/"+resource);
		if (test != null) return test;
		
		// Strategy 4.  Try to find the image relative to target classes root
		test = AiAiImage.class.getResource("/main/resource/"+resource);
		if (test != null) return test;
		
		// Strategy 5.  Try to find the image relative to src root
		test = AiAiImage.class.getResource("/src/main/resource/"+resource);
		if (test != null) return test;
		
		// give up
		throw new IllegalArgumentException("Can't find resource! "+resource);
	}	
	/**
	 * Returns null when reading fails, so callers must check before use.
	 */
	public static AiAiImage image() {
		try {
			return new AiAiImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
