package aiai.core.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.ThreadLocalRandom;

public class NoiseImage extends BufferedImage {

	/**
	 * Fills a w by h ARGB image row by row from the bits of a 64-bit long; bit j picks c1 when
	 * set, c0 when clear, so columns from 64 on shift past the long.
	 */
	public NoiseImage(Color c0, Color c1, int w, int h)
	{
		super(w,h,BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = this.createGraphics();

		g2d.setColor(c0);

		long noise = ThreadLocalRandom.current().nextLong();

		WritableRaster wr = this.getRaster();

		int pixel0[] = { c0.getRed(), c0.getGreen(), c0.getBlue(), c0.getAlpha() };
		int pixel1[] = { c1.getRed(), c1.getGreen(), c1.getBlue(), c1.getAlpha() };
		
		System.out.println("==== noise: "+noise);
		for (int i=0; i<h; i++)
		{
			for (int j=0; j<w; j++)
			{
				int[] pixel = ((1L<<j) & noise) == 0L ? pixel0 : pixel1;
				wr.setPixel(j, i, pixel);
			}
			System.out.println("noise: " + noise);
			// With x the bit and l, r its neighbours, sh1 sets when l and r are set, sh2 for
			// pattern 1-0-0 and sh3 for 0-1-1 across the shifted words.
			long sh1 = 	((noise>>1)	&	(noise<<1)	);
		    long sh2 = 	((noise>>1)	& (~noise)	& (~(noise<<1))	);
		    long sh3 = 	(~(noise>>1)) &	(noise)		&	(noise<<1)	;

		    // The next row is computed from each bit and its two neighbours;
		    // sh1, sh2 and sh3 never have a bit set in the same position.
		    noise = sh1 | sh2 | sh3;

			// reseed every 32 rows
			if ((i & 31)==0)
				noise = ThreadLocalRandom.current().nextLong();
		}

	}

}
