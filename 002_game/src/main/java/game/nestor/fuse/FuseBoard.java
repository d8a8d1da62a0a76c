/*
 * Paints the board onto a square off-screen image and then draws that image at the prepared offset
 * plus margin. The image has a one-cell border ring in a light colour around a blue interior, and
 * its four corner cells are cleared to transparent.
 */
package game.nestor.fuse;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

public class FuseBoard extends RectangleBoard
{
    @Override
    public void drawBoard(Graphics2D g2d, Topology topology, int width, int height, Color boardColour, Color labelColour)
    {
        prepare(topology, width, height);

        // Both image sides use only the first dimension, so the image is square even if the
        // topology is not.
        int size = topology.dimensions()[0];
        BufferedImage image = new BufferedImage(spacing*size, spacing*size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2dd = image.createGraphics();
        g2dd.setColor(Colours.ALICE_BLUE.getColour());
        g2dd.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2dd.setColor(Colours.BLUE.getColour());
        g2dd.fillRect(spacing, spacing, image.getWidth()-(2*spacing), image.getHeight()-(2*spacing));
        // The Clear composite writes fully transparent pixels, so the four corner squares show
        // whatever lies beneath the drawn image.
        g2dd.setComposite(AlphaComposite.Clear);
        g2dd.fillRect(0, 0, spacing, spacing);
        g2dd.fillRect(image.getWidth()-spacing, 0, spacing, spacing);
        g2dd.fillRect(0, image.getHeight()-spacing, spacing, spacing);
        g2dd.fillRect(image.getWidth()-spacing, image.getHeight()-spacing, spacing, spacing);
        g2dd.dispose();
        g2d.drawImage(image, offsetX+marginX, offsetY+marginY, null);
    }
}
