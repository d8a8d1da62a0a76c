package game.chess;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import game.chess.piece.Piece;
import game.chess.skins.SkinFileOption;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/**
 * ChessPieceSkin
 *
 */
public final class ChessPieceSkin extends BasePieceSkin {
    /** A map of raw images */
    private static final Map<String, WeakReference<BufferedImage>> rawImages = new HashMap<>();

    /** The piece this skin is for. */
    private final Piece piece;

    /** The options used in image creation */
    private final SkinFileOption options;

    /**
     * Create a piece skin
     *
     * @param piece   the piece
     * @param options the options used in image creation */
    public ChessPieceSkin(final Piece piece, final SkinFileOption options) {
        this.piece = piece;
        this.options = options;
    }

    /**
     * @see world.piece.skin.BasePieceSkin#createGraphics(
     *          aiai.core.world.topology.Topology,
     *          int,
     *          int,
     *          java.util.Map,
     *          int,
     *          java.util.EnumSet)
     */
    @Override
    public int createGraphics(final Topology t,
                              final int width,
                              final int height,
                              final Map<String, ImageSet> imageSets,
                              final int numPlayers,
                              final EnumSet<DisplayFlag> flags) {
        // Sizes of 1 pixel or less are treated as not ready; 1 is returned and nothing is built.
        if ((width <= 1) || (height <= 1)) {
            return 1;
        }

        // Images are made on demand by makeImage rather than here.
        return width;
    }

    /**
     * Create the Image for rendering.
     *
     * @param cellSize   the size of the cell to render into
     * @param who        the player ID
     * @param idx        the index to start from in the variations
     * @return the image set
     */
    public ImageSet makeImage(final int cellSize, final int who, final int idx) {
        try {
            final String filename = this.options.filename(who, idx);
            if (filename == null) {
                return null;
            }

            // getImage returns null when the resource can't be found; no image set is made then.
            BufferedImage imgBitmap = this.getImage(filename);
            if (imgBitmap == null) {
                return null;
            }

            // perform background, if used...
            final String backfile = this.options.backgroundImage(who, idx);
            if (backfile != null) {
                final BufferedImage temp = imgBitmap;

                // The background is deep-copied before the piece is drawn onto it, so the cached
                // raw background is never changed.
                final BufferedImage background = this.getImage(backfile);
                if (background == null) {
                    return null;
                }
                imgBitmap = ImageProcessing.deepCopy(background);
                imgBitmap.createGraphics().drawImage(temp, 0, 0, null);
            }

            final BufferedImage img =
                    ImageProcessing.scaledImageWithFlip(
                        imgBitmap,
                        (int) (cellSize * this.options.scaleFactor(who, idx)),
                        this.options.rotateImage(who, idx));

            // Recolouring works on the scaled copy, so the shared raw images keep their original
            // colours.
            if (this.options.changeColours(who, idx)) {
                ImageProcessing
                .changeLightAndDarkPixels(img,
                        this.options.pieceColour(who, idx, this.piece.isRoyal())
                                    .asColourArray(),
                        this.options.borderColour(who, idx, this.piece.isRoyal())
                                    .asColourArray());
            }

            return new ImageSet(-img.getWidth() / 2,
                                -img.getHeight() / 2,
                                16,
                                img,
                                this.options.allowFlipping(idx));
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the required (input) image for the piece, caching into memory.
     *
     * @param filename  the image filename
     * @return the image required, or null if the resource can't be found.
     * @throws IOException if it can't be read.
     */
    private BufferedImage getImage(final String filename) throws IOException {
        final WeakReference<BufferedImage> cached = rawImages.get(filename);

        if (cached != null) {
            final BufferedImage image = cached.get();

            if (image != null) {
                return image;
            }
        }

        final URL url = ResourceUtilities.locateResource(this.getClass(), filename);
        if (url == null) {
            System.out.println("Can't find resource " + filename);
            return null;
        }

        final BufferedImage imgBitmap = ImageIO.read(url);
        ImageProcessing.awaitLoad(imgBitmap);

        rawImages.put(filename, new WeakReference<>(imgBitmap));

        return imgBitmap;
    }

    /**
     * @param who  the player ID
     * @param idx  the image set index
     * @return the image set key for this piece
     */
    public String key(final int who, final int idx) {
        // An out-of-range set index falls back to set 0 in the key, though the filename is still
        // looked up with the original index.
        return this.piece.name()
                    + "." + this.options.filename(who, idx)
                    + "/" + who + ((idx < this.options.numberOfSets()) ? idx : 0);
    }

    /**
     * @param idx   the image set index
     * @param size  the thumbnail size
     * @return the thumbnail image, or null if unavailable
     */
    public final BufferedImage thumbnail(final int idx, final int size) {
        // Thumbnails always use player 1's file and skip the shared raw-image cache.
        if (idx >= this.options.numberOfSets()) {
            return null;
        }

        try {
            final String filename = this.options.filename(1, idx);
            if (filename == null) {
                return null;
            }

            final URL url = ResourceUtilities.locateResource(this.getClass(), filename);
            if (url == null) {
                System.out.println("Can't find resource " + filename);
                return null;
            }

             final BufferedImage imgBitmap = ImageIO.read(url);
             ImageProcessing.awaitLoad(imgBitmap);

            // The thumbnail fills 90% of the requested size, e.g. 100 becomes 90, padded with
            // transparency.
            return ImageProcessing.scaledImage(imgBitmap,
                                               (size * 9) / 10,
                                               (size * 9) / 10,
                                               ImageProcessing.Fit.TRANSPARENT_PAD);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
