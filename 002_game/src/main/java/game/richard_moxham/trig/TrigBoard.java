/*
 * Renders the static Trig board on an offscreen image filled with steel blue. Every on-board hex
 * is filled with one of three tile colours and outlined in black, and playable cells get a dot.
 * The finished image is copied onto the supplied board graphics.
 */
package game.richard_moxham.trig;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import world.board.skin.HexHexBoard;

public class TrigBoard extends HexHexBoard {
  
  /**
   * Chosen by (row*2+col)%3. Index 0 is the spacer tile colour, because the same sum being
   * divisible by 3 marks spacer cells.
   */
  private static final Color[] TILE_COLOURS = { 
      new Color(250, 250, 200), 
      new Color(250, 225, 250), 
      new Color(175, 250, 175) 
  };
  
  @Override
  public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) { 
    prepare(width, height); // Cache bounds etc
    
    BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = (Graphics2D)boardImage.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);  
    g2d.setColor(Colours.STEEL_BLUE.getColour());
    g2d.fillRect(0,0,width,height);
    
    // cX is the hexagon's half-width and cY its centre-to-vertex height. For example, dX 40 and dY
    // 30 give cX 20, cY 20 and a dot radius of 2.
    final int cX = dX/2;
    final int cY = dY*2/3;
    final int r = Math.min(cX, cY)/10;
      
    // Hexagon vertex offsets from the cell centre
    Point vN = new Point( 0,  -cY); 
    Point vNE= new Point(cX, -cY/2);
    Point vSE= new Point(cX,  cY/2);
    Point vS = new Point( 0,   cY);
    Point vSW= new Point(-cX, cY/2);
    Point vNW= new Point(-cX,-cY/2);
    g2d.setPaint(Color.BLACK);
    for ( int row=0; row<rows; row++ ) {
      for ( int col=0; col<cols; col++ ) {
        if ( t.onBoard(col,row) ) {
          // Create the hexagon
          Point pixel = pixel(dX, dY, origin, row, col);
          int pX = pixel.x, pY=pixel.y;
          GeneralPath p = new GeneralPath();
          p.moveTo(pX + vNW.x, pY + vNW.y);
          p.lineTo(pX + vN.x, pY + vN.y);
          p.lineTo(pX + vNE.x, pY + vNE.y);
          p.lineTo(pX + vSE.x, pY + vSE.y);
          p.lineTo(pX + vS.x, pY + vS.y);
          p.lineTo(pX + vSW.x, pY + vSW.y);
          p.closePath();
          boolean isCentre = row==rows/2 && col==cols/2;
          boolean isSpacer = ( row*2+col ) % 3 == 0;
          // The centre cell is not drawn, so the background colour shows through.
          if (!isCentre) {
            g2d.setColor(TILE_COLOURS[(row*2+col)%3]);
            g2d.fill(p);
            g2d.setColor(Color.BLACK);
            g2d.draw(p);
            if (!isSpacer) {
              g2d.fillOval(pX-r, pY-r, 2*r, 2*r);
            }
          }
        }
      }
    }
    g2dBoard.drawImage(boardImage,0,0,null);
  }
}
