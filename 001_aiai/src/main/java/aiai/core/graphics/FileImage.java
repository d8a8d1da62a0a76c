package aiai.core.graphics;

import aiai.core.utility.ResourceUtilities;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Image loading utilities.
 */
public final class FileImage {

	private FileImage() {}

	/**
	 * Load a raw image from the resource folder.
	 * @param iName The name of the file to load.
	 * @return The loaded image.
	 */
	public static final BufferedImage loadRawImage(String iName) {
		BufferedImage rc;
		// Returns null on any failure, after logging. ImageIO.read also returns null when no
		// registered reader accepts the data, so null can come back without an exception.
		URL url = ResourceUtilities.locateResource("/res/drawable/", iName);
		try {
			rc = ImageIO.read(url);
		} catch (Exception any) {
			System.out.println("Can't load " + iName);
			any.printStackTrace();
			rc = null;
		}
		return rc;
	}

	/**
	 * Load and trim an image from the resource folder.
	 * @param iName The name of the file to load.
	 * @return The loaded image.
	 */
	public static final BufferedImage loadTrimmedImage(String iName) {
		BufferedImage imgBitmap = loadRawImage(iName);
		ImageProcessing.awaitLoad(imgBitmap);
		return ImageProcessing.trim(imgBitmap);
	}

	/**
	 * Load and scale an image from the resource folder.
	 * @param iName The name of the file to load.
	 * @return The loaded image.
	 */
	public static final BufferedImage loadScaledImage(int width, int height, String iName) {
		BufferedImage rc;
		BufferedImage imgBitmap = loadRawImage(iName);
		if (imgBitmap==null) System.out.println("Can't find " + iName);
		ImageProcessing.awaitLoad(imgBitmap);
		BufferedImage scaled = 
				ImageProcessing.scaledImage(imgBitmap, width, height, 
						ImageProcessing.Fit.TRANSPARENT_PAD);
		rc = scaled;
		return rc;
	}
	
	/**
	 * With makeTransparent, the image is padded with Fit.PAD and then post-processed. Without it,
	 * TRANSPARENT_PAD is used. Any failure is logged and yields null.
	 */
	public static final BufferedImage loadLocalImage(int width, int height, URL url, boolean makeTransparent) {
		BufferedImage rc;
		try {
		 BufferedImage imgBitmap = ImageIO.read(url);
		 ImageProcessing.awaitLoad(imgBitmap);
		 BufferedImage scaled = 
					ImageProcessing.scaledImage(imgBitmap, width, height, 
							makeTransparent ? ImageProcessing.Fit.PAD : ImageProcessing.Fit.TRANSPARENT_PAD);
		 if (makeTransparent) {
			 // This runs on the scaled, padded image, so the padding added by scaling is processed
			 // too.
			 ImageProcessing.makeTransparent(scaled);
		 }
		 rc = scaled;
		} catch  (Exception any) {
			System.out.println("Can't load "+url);
			any.printStackTrace();
			rc = null;
		}
		return rc;		
	}

	/**
	 * Load, trim and scale an image from the resource folder.
	 * @param iName The name of the file to load.
	 * @return The loaded image.
	 */
	public static final BufferedImage loadTrimmedScaledImage(int width, int height, String iName) {
		BufferedImage imgBitmap = loadTrimmedImage(iName);
		// Scaling happens after trimming, so the trimmed bounds, not the original canvas, are
		// fitted to width by height.
		return ImageProcessing.scaledImage(imgBitmap, width, height, 
				ImageProcessing.Fit.TRANSPARENT_PAD);
	}
}
