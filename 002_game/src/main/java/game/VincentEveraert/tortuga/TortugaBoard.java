/*
 * Draws the game board as a hex-hex skin with four extra positions appended after the topology's
 * cells and a yellow background cut to the board frame. createPositions keeps the base positions
 * and adds, in order, two points at offsets (6,-2) and (6,-3) and two at (0,8) and (0,9). Tortuga
 * reads these as cellCount to cellCount+3 for player 1's reserve and count and then player 2's.
 * drawBoard paints the background into a separate image, masks it with the frame hexagon and
 * copies the result onto the board graphics.
 */
package game.VincentEveraert.tortuga;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.HexHexBoard;

public class TortugaBoard extends HexHexBoard
{

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        final List<XYZ> positions = super.createPositions(t, width, height);

        // The order of these additions fixes their cell numbers, so reordering them would move the
        // reserve pieces and counts shown by Tortuga.
        Point pixel = pixel(dX, dY, origin, 6, -2);            
        positions.add(new XYZ(pixel.x, pixel.y));       

        pixel = pixel(dX, dY, origin, 6, -3);            
        positions.add(new XYZ(pixel.x, pixel.y));   
        
        
        pixel = pixel(dX, dY, origin, 0, 8);            
        positions.add(new XYZ(pixel.x, pixel.y));       

        pixel = pixel(dX, dY, origin, 0, 9);            
        positions.add(new XYZ(pixel.x, pixel.y));   
        
        
        return positions;        
    }    
    
    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
       prepare(width, height);
       
        //------- draw the board background ------------------------------
        
       BufferedImage imgWood = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
       Graphics2D g2d = (Graphics2D) imgWood.getGraphics();
        
       // The whole image is filled first; the parts outside the frame are removed by the mask
       // below.
       g2d.setColor(new Color(200, 180, 0));

       g2d.fillRect(0, 0, width, height);
       
       
       g2d.setRenderingHint(
       RenderingHints.KEY_ANTIALIASING,
       RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setRenderingHint(
               RenderingHints.KEY_RENDERING,
               RenderingHints.VALUE_RENDER_QUALITY);
       
       
        Color clrOff = new Color(0f, 0f, 0f, 0f);
        Color clrOn = new Color(1f, 1f, 1f, 1f);
        

        //------- find frame clip -----------
       
            GeneralPath path = new GeneralPath();
            // The six frame corners are joined into one closed hexagon path.
            for (int f = 0; f < 6; f++)
            {
                if (f==0)
                    path.moveTo(
                            frame[0].x, 
                            frame[0].y);
                else
                    path.lineTo(
                            frame[f].x, 
                            frame[f].y);
            }
            path.closePath();

            BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dClip = (Graphics2D) imgClip.getGraphics();

            g2dClip.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

            g2dClip.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);


            // The mask starts fully transparent, and only the hexagon is painted opaque white.
            g2dClip.setPaint(clrOff);
            g2dClip.fillRect(0, 0, width, width);
            g2dClip.setPaint(clrOn);
            g2dClip.fill(path);

            //DST_IN keeps the background only where the clip image is opaque,
            //i.e. inside the frame.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN,1));
            g2d.drawImage(imgClip, 0, 0, null);                

    
      
        // Only the masked background is copied onto the board graphics.
        g2dBoard.drawImage(imgWood, 0, 0, null);        

    }      
}
