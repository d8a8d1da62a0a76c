/*
 * Supplies the queen images that the territory game draws for its two players, loading each
 * picture once, scaling it to the cell size and storing a full and a reduced copy in the shared
 * image map. The key() method ties the game's drawables to these entries: player n's image is
 * stored under key(n), and the reduced copy under key(n) followed by "x".
 */
package game.st.sterritory;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

class QueenPiece implements PieceSkin {

    private static final String[] FILENAMES = { null, "WHITE CHESS QUEEN.png", "BLACK CHESS QUEEN.png" };

    @Override
    public int createGraphics(Topology t, int cellSize, int availableW, Map<String, ImageSet> images, int minp, EnumSet<DisplayFlag> flags) {
        // When either size is 1 or less, nothing is loaded and 1 is returned instead of the cell
        // size.
        if (cellSize <= 1 || availableW <= 1)
            return 1;
        for (int i=1; i<FILENAMES.length; ++i) {
            String key = key(i);
            // Keys already in the map are kept, so repeated calls load nothing new; index 0 has no
            // file and never gets an entry.
            if (!images.containsKey(key) && FILENAMES[i]!=null) {
                try {
                    URL url = ResourceUtilities.locateResource(QueenPiece.class,FILENAMES[i]);
                    BufferedImage imgBitmap = ImageIO.read(url);
                    ImageProcessing.awaitLoad(imgBitmap);
                    BufferedImage img = ImageProcessing.scaledImage(imgBitmap, cellSize, availableW, ImageProcessing.Fit.TRANSPARENT_PAD);
                    ImageProcessing.makeTransparent(img);
                    images.put(key, new ImageSet(-cellSize / 2, -availableW / 2, 16, img));
                    images.put(key + "x", new ImageSet(-cellSize / 2, -availableW / 2, 16, ImageProcessing.shrimpify(img, 50)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cellSize;
    }
    public static String key(int who) { return QueenPiece.class.getSimpleName() + "#" + who; }

    @Override
    public String[] displayKeys(Object ofState) { return null; }
}
