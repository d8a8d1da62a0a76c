/*
 * Draws the piece images for two players in four orientations each and stores them in the
 * image-set map passed in. For each player and direction it paints a filled square with a shaded
 * strip on one side. It then registers a plain copy, a copy with a lock icon over the square's
 * centre and, for player 1 only, a half-size copy. The static key method builds the map keys, so
 * any lookup must use the same player and direction numbers.
 */
package game.Skjuub;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SkjuubPieceSkin extends BasePieceSkin {
    /**
     * When true, a small arrow image is painted in the bottom-right corner of each piece square.
     */
    final boolean debug;

    public SkjuubPieceSkin(boolean addDebugText) {
        this.debug = addDebugText;
    }

    /**
     * All sizes come from the smaller of width and height; the topology, player count and flags
     * are not read. Example: width 90 and height 60 give spacing 60, an 80x80 canvas and 15x15
     * icons.
     */
    @Override
    public int createGraphics(Topology t, final int width, final int height, Map<String, ImageSet> imageSets,
            int numPlayers, EnumSet<DisplayFlag> flags) {
        // These arrays are indexed by player number 1 or 2, so slot 0 stays null and is never
        // read.
        Color[] fills = new Color[3];
        fills[1] = Colours.WHITE.getColour();
        fills[2] = Colours.BLACK.getColour();
        Color[] borders = new Color[3];
        borders[1] = Colours.GRAPHITE.getColour();
        borders[2] = Colours.SILVER.getColour();
        Color[] shaded = new Color[3];
        shaded[1] = Colours.GAINSBORO.getColour();
        shaded[2] = Colours.GRAPHITE.getColour();

        final int spacing = Math.min(width, height);
        // All five icons are scaled to a quarter of the spacing; the four arrows are drawn only
        // when debug is set.
        BufferedImage lockImage = FileImage.loadScaledImage(spacing / 4, spacing / 4, "Locked200.png");
        BufferedImage nimg = FileImage.loadScaledImage(spacing / 4, spacing / 4, "up200.png");
        BufferedImage simg = FileImage.loadScaledImage(spacing / 4, spacing / 4, "down200.png");
        BufferedImage wimg = FileImage.loadScaledImage(spacing / 4, spacing / 4, "left200.png");
        BufferedImage eimg = FileImage.loadScaledImage(spacing / 4, spacing / 4, "right200.png");

        // create two pieces sets and lock images
        for (int who = 1; who <= 2; ++who) {
            // rotated image sets
            for (int dirn = 0; dirn < 4; ++dirn) {
                // The canvas is a third larger than the square, so the shaded strip of width
                // spacing/3 fits beside it on any side.
                BufferedImage img = new BufferedImage(spacing * 4 / 3, spacing * 4 / 3, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                // centre tracks the middle of the main square, where the lock icon goes; lcentre
                // is the point whose negation becomes the image offset.
                int centreX = spacing * 2 / 3;
                int centreY = spacing * 2 / 3;
                int lcentreX = centreX;
                int lcentreY = centreY;
                switch (dirn) {
                // Direction 0 puts the strip below the square. With spacing 60 the square spans x
                // 10 to 70 and y 0 to 60, so its centre is (40,30) and the anchor is (40,50).
                case 0: {
                    g.setColor(fills[who]);
                    g.fillRect(spacing / 6, 0, spacing, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(spacing / 6, 0, spacing, spacing);
                    g.setColor(shaded[who]);
                    g.fillRect(spacing / 6, spacing, spacing, spacing / 3);
                    g.setColor(borders[who]);
                    g.drawRect(spacing / 6, spacing, spacing, spacing / 3);

                    lcentreY = spacing * 5 / 6;
                    centreY = spacing / 2;
                    if (debug)
                        g.drawImage(nimg, centreX + spacing / 2 - nimg.getWidth(),
                                centreY + spacing / 2 - nimg.getHeight(), nimg.getWidth(), nimg.getHeight(), null);
                }
                    break;
                // Direction 1 puts the strip on the left and shifts the square right by spacing/3,
                // so the centre moves to x = 5*spacing/6 and the anchor to x = spacing/2.
                case 1: {
                    g.setColor(fills[who]);
                    g.fillRect(spacing / 3, spacing / 6, spacing, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(spacing / 3, spacing / 6, spacing, spacing);
                    g.setColor(shaded[who]);
                    g.fillRect(0, spacing / 6, spacing / 3, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(0, spacing / 6, spacing / 3, spacing);

                    lcentreX = spacing / 2;
                    centreX = spacing * 5 / 6;
                    if (debug)
                        g.drawImage(eimg, centreX + spacing / 2 - eimg.getWidth(),
                                centreY + spacing / 2 - eimg.getHeight(), eimg.getWidth(), eimg.getHeight(), null);
                }
                    break;
                // Direction 2 mirrors direction 0: the strip is above and the square is pushed
                // down by spacing/3.
                case 2: {
                    g.setColor(fills[who]);
                    g.fillRect(spacing / 6, spacing / 3, spacing, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(spacing / 6, spacing / 3, spacing, spacing);
                    g.setColor(shaded[who]);
                    g.fillRect(spacing / 6, 0, spacing, spacing / 3);
                    g.setColor(borders[who]);
                    g.drawRect(spacing / 6, 0, spacing, spacing / 3);

                    lcentreY = spacing / 2;
                    centreY = spacing * 5 / 6;
                    if (debug)
                        g.drawImage(simg, centreX + spacing / 2 - simg.getWidth(),
                                centreY + spacing / 2 - simg.getHeight(), simg.getWidth(), simg.getHeight(), null);
                }
                    break;
                // Direction 3 mirrors direction 1: the strip is on the right and the square starts
                // at x 0.
                case 3: {
                    g.setColor(fills[who]);
                    g.fillRect(0, spacing / 6, spacing, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(0, spacing / 6, spacing, spacing);
                    g.setColor(shaded[who]);
                    g.fillRect(spacing, spacing / 6, spacing / 3, spacing);
                    g.setColor(borders[who]);
                    g.drawRect(spacing, spacing / 6, spacing / 3, spacing);

                    lcentreX = spacing * 5 / 6;
                    centreX = spacing / 2;
                    if (debug)
                        g.drawImage(wimg, centreX + spacing / 2 - wimg.getWidth(),
                                centreY + spacing / 2 - wimg.getHeight(), wimg.getWidth(), wimg.getHeight(), null);
                }
                    break;
                default:
                    break;
                }
                String key = key(who, dirn);
                imageSets.put(key, new ImageSet(-lcentreX, -lcentreY, 16, img));

                // The locked variant copies the finished piece first so the lock is drawn on top
                // of it, and it keeps the plain image's offset.
                BufferedImage lockedImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D lockedG = lockedImg.createGraphics();
                lockedG.drawImage(img, 0, 0, null);
                lockedG.drawImage(lockImage, centreX - lockImage.getWidth() / 2, centreY - lockImage.getHeight() / 2, null);
                imageSets.put(key + "x", new ImageSet(-lcentreX, -lcentreY, 16, lockedImg));

                // half-size, red-tinted last move image
                if (who == 1)
                    imageSets.put("no." + dirn + ".last", new ImageSet(-lcentreX / 2, -lcentreY / 2, 16,
                            ImageProcessing.filter(ImageProcessing.scaledImage(img, img.getWidth() / 2, img.getHeight() / 2,
                                    ImageProcessing.Fit.TRANSPARENT_PAD), Colours.RED.getColour())));
            } // dirn
        } // who

        // Returns the spacing that the images were built for.
        return spacing;
    }

    /**
     * Keys take the form class name, "#", player, "/", direction; for example, player 2 and
     * direction 3 give "SkjuubPieceSkin#2/3".
     */
    public static String key(int who, int dirn) {
        return SkjuubPieceSkin.class.getSimpleName() + "#" + who + "/" + dirn;
    }

}
