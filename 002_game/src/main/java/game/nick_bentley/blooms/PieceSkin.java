package game.nick_bentley.blooms;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * Skin for the pieces in "Blooms" game.
 *
 */
public class PieceSkin extends BasePieceSkin {
    /**
     * The array index is the key suffix. Index 0 is the empty-board tile, 1..4 are the colour ids,
     * and 5..6 are the capture-pile images.
     */
    static final String[] IMAGES = { "board-tile.png", "yellow-piece.png", "black-piece.png", "red-piece.png", "grey-piece.png", "p1-cap-piece.png", "p2-cap-piece.png" };

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, final int numPlayers, EnumSet<DisplayFlag> flags) {
        // The smaller dimension is used so a hex fits both ways, and it is returned as the piece
        // size.
        int spacing = Math.min(width, height);

        for (int idx = 0; idx < IMAGES.length; ++ idx) {
            renderForHex(imageSets, spacing, idx);
        }

        return spacing;
    }

    private void renderForHex(Map<String,ImageSet> imageSets, int spacing, int idx) {
        // Half-width and half-height of a hex cell.
        double cX = spacing / 2;
        // For a pointy-top hex of width spacing, the centre-to-vertex distance is spacing / √3.
        // For example, spacing 60 gives cY ≈ 34.6.
        double cY = spacing / Math.sqrt(3.0);

        // Offsets of the hex corners from the centre
        Point2D vN = new Point2D.Double(0, -cY);
        Point2D vNE = new Point2D.Double(cX, -cY/2d);
        Point2D vSE = new Point2D.Double(cX, cY /2d);
        Point2D vS = new Point2D.Double(0, cY);
        Point2D vSW = new Point2D.Double(-cX, cY /2d);
        Point2D vNW = new Point2D.Double(-cX, -cY /2d);

        // so draw the natural shape
        GeneralPath clip = new GeneralPath();
        // Corners are offset by (cX, cY) so that the hex centre sits at the image centre.
        clip.moveTo(cX + vNW.getX(), cY + vNW.getY());
        clip.lineTo(cX + vN.getX(), cY + vN.getY());
        clip.lineTo(cX + vNE.getX(), cY + vNE.getY());
        clip.lineTo(cX + vSE.getX(), cY + vSE.getY());
        clip.lineTo(cX + vS.getX(), cY + vS.getY());
        clip.lineTo(cX + vSW.getX(), cY + vSW.getY());
        clip.closePath();

        try {
            // make the image
            URL url = ResourceUtilities.locateResource(getClass(), IMAGES[idx]);

            BufferedImage imgBitmap = ImageIO.read(url);
            // Trim it, then scale it to the hex size, truncating any overflow.
            BufferedImage imgTrimmed = ImageProcessing.trim(imgBitmap);
            // Dimensions are cast before doubling, so they match the clip image size.
            BufferedImage scaled = ImageProcessing.scaledImage(imgTrimmed, ((int) cX) * 2, ((int) cY) * 2, ImageProcessing.Fit.TRUNCATE);
            // Then clip it to the hex dimensions
            BufferedImage img = new BufferedImage((int) cX * 2, (int) cY * 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics();
            g2d.setClip(clip);
            g2d.drawImage(scaled, 0, 0, null);

            // The board tile is a single frame; pieces use 16 frames
            if (idx == 0) {
                imageSets.put(key(idx), new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 1, img));
            } else {
                imageSets.put(key(idx), new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img));

                // Define one we can use for showing potential moves...
                imageSets.put(key(idx) + "x", new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 100)));
            }
        } catch (IOException e) {
            // A missing resource only logs an error. No image set is added for that key.
            e.printStackTrace();
        }

    }

    public static String key(int idx) { return PieceSkin.class.getSimpleName() + "#" + idx; }
}
