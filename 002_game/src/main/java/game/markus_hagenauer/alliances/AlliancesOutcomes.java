/*
 * Builds one set of piece images for each of the three colours. Each image is a full-size disc of
 * that colour with half-width discs in the colours that players 1 and 2 ally with it, placed
 * either side. Images go into the shared map under keys from key(colour, owner). Owner 0 shows
 * both allied discs, 1 shows only player 1's and 2 shows only player 2's.
 */
package game.markus_hagenauer.alliances;

import aiai.core.graphics.DiscImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class AlliancesOutcomes extends BasePieceSkin {

    /*
     * Renders each colour's disc together with the smaller discs of the player colours allied to it.
     */
    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> map, int nPlayers, EnumSet<DisplayFlag> flags) {
        // The smaller of width and height is returned to the caller as the spacing.
        int spacing = Math.min(width,height);
        for (int colour = 1; colour <= 3; colour++) {
            BufferedImage main = new DiscImage(width, AlliancesGame.PIECE_COLOUR[colour]);
            int p1Colour = AlliancesGame.PLAYER_ALLIANCES[1][colour];
            int p2Colour = AlliancesGame.PLAYER_ALLIANCES[2][colour];
            BufferedImage imgP1 = new DiscImage(width/2, AlliancesGame.PIECE_COLOUR[p1Colour]);
            BufferedImage imgP2 = new DiscImage(width/2, AlliancesGame.PIECE_COLOUR[p2Colour]);
            // The canvas is twice the cell width so the allied discs can stick out on both sides.
            // For width 40 and height 40 it is 80 wide, the main disc spans x 20..60, and the
            // 20-wide allied discs sit at x 10..30 and 50..70, 10 pixels down.
            BufferedImage pieceImage = new BufferedImage(2*width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = pieceImage.createGraphics();
            g2d.drawImage(imgP1, width/4, height/4, null);
            g2d.drawImage(imgP2, width*5/4, height/4, null);
            // The main disc is drawn last here, so it covers the inner halves of both allied
            // discs.
            g2d.drawImage(main, width/2, 0, null);
            // Negative half-size offsets centre the doubled-width image on the cell.
            map.put(key(colour,0), new ImageSet(-pieceImage.getWidth()/2, -pieceImage.getHeight()/2, 16, pieceImage));
            g2d.dispose();
            BufferedImage pieceImageP1 = new BufferedImage(2*width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dP1 = pieceImageP1.createGraphics();
            // In the single-owner variants the main disc goes down first, so the allied disc is
            // drawn on top of it.
            g2dP1.drawImage(main, width/2, 0, null);
            g2dP1.drawImage(imgP1, width/4, height/4, null);
            map.put(key(colour,1), new ImageSet(-pieceImageP1.getWidth()/2, -pieceImageP1.getHeight()/2, 16, pieceImageP1));
            g2dP1.dispose();
            BufferedImage pieceImageP2 = new BufferedImage(2*width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dP2 = pieceImageP2.createGraphics();
            g2dP2.drawImage(main, width/2, 0, null);
            g2dP2.drawImage(imgP2, width*5/4, height/4, null);
            map.put(key(colour,2), new ImageSet(-pieceImageP2.getWidth()/2, -pieceImageP2.getHeight()/2, 16, pieceImageP2));
            g2dP2.dispose();
        }
        return spacing;
    }

    /*
     * Supply a key for required image.
     * NB 3 x 'colours', plus a number for ownership.
     */
    public static String key(int who, int owner) {
        // For example, key(2, 1) gives "AlliancesOutcomes#2/1".
        return AlliancesOutcomes.class.getSimpleName()+"#"+who+"/"+owner;
    }

}
