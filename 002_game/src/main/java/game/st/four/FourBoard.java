/*
 * Draws the Four board skin: a felt table, a 9.5-cell wooden board, a 9 by 9 grid, coordinate
 * labels and three captions, and supplies screen positions for a 20 by 14 grid of display cells.
 * prepare recomputes the cell spacing, the centring offsets and the board's top-left corner from
 * the given width and height. Every drawing and position method shown calls prepare first, so the
 * shared fields always match the current size and the methods can be called in any order.
 */
package game.st.four;

import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

/**
 * Board skin: a wooden play board with labels, set on a felt table, plus the
 * display positions for the whole (larger) display area.
 */

public class FourBoard extends BaseBoardSkin
{
  /**
   * The spacing is always odd, set by cellSize.
   */
  private int spacing;
  private int sW, sH;                                     // Display area size
  private int offsetX, offsetY, marginX, marginY;         // Board is centered
  private final int playBoardRows = 11, playBoardCols=11; // Maximum Play area

  public FourBoard() {
    super();
  }

  int sWboard,sHboard,tlX,tlY;
  
  public void prepare(int width, int height)
  {    
    spacing = cellSize(null, width, height);
    
    sW = spacing * Constants.DISPLAY_WIDTH;
    sH = spacing * Constants.DISPLAY_HEIGHT;  
    
    // Gotta center the board
    offsetX = (width - sW) >> 1; 
    offsetY = (height - sH) >> 1;
    marginX = spacing/4; marginY = spacing/4;  
        
    // The board is 9.5 cells square, 332 px when spacing is 35.
    sWboard = spacing * 9 + spacing / 2; 
    sHboard = spacing * 9 + spacing / 2; 
    // The corner sits two cells in from the display area's left edge. tlY is measured so the
    // board's bottom lies two cells above the display area's bottom; at 800 by 600 this gives tlX
    // = 120 and tlY = 143.
    tlX = offsetX + 2 * spacing; 
    tlY = height - sHboard - offsetY - 2 * spacing;
  }

  // Size of a square cell, but note we have an extra square for labels
  public int cellSize(Topology doNotUse, int width, int height) 
  {
    // Leaving a small margin (around 10%) around the whole thing
    int spacingX = (int)((double)width * 0.90 / (Constants.DISPLAY_WIDTH + 0.5));
    // (n/2)*2+1 turns an even 36 into 37 and leaves an odd 35 as 35. For 800 by 600, X gives
    // 720/20.5 → 35 and Y gives 540/14.5 → 37, so the spacing is 35.
    spacingX = (spacingX / 2) * 2 + 1;  // Make 'spacing' odd so that grid squares are centered
    int spacingY = (int)((double)height * 0.90 / (Constants.DISPLAY_HEIGHT + 0.5));
    spacingY = (spacingY / 2) * 2 + 1;  
    return Math.min(spacingX, spacingY);
  }

  public void drawBoard(Graphics2D g2dBoard, Topology doNotUse, int width, int height, Color xlo, Color xhi) 
  {
    prepare(width,height);
    // Colours for the board
    Color lo = new Color(215,200,80), hi=new Color(225,220,85);
      
    BufferedImage imgRealBoard = new WoodTexture(sWboard, sHboard, lo, hi); 
    g2dBoard.drawImage(imgRealBoard, tlX, tlY, null);
  }
  
  public void drawGrid(Graphics2D g2dBoard, Topology doNotUse, int width, int height, Color lo, Color hi) {
    prepare(width,height);
    // The 9 by 9 grid starts a quarter cell inside the board's corner.
    Grids.rectangleGrid(g2dBoard, sWboard, sHboard, tlX + spacing/4, tlY + spacing/4, 9, 
                            9, spacing, spacing, null, lo, hi, false);
  }
    
  public void drawLabels(Graphics2D g2dBoard, Topology doNotUse, int width, int height, Color lo, Color hi) {
    prepare(width,height);
    // Labelling is in 'display' coordinates
    Labels.labelSquareGrid(g2dBoard, spacing, spacing, playBoardCols, playBoardRows, 240, tlX - 2 * spacing + spacing/4, tlY + spacing/4, 
        tlX + spacing * playBoardCols - 2 * spacing + spacing/4,tlY + spacing *  playBoardCols + spacing);
    String labelLP = "Last Piece";
    Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, spacing * 10, spacing, labelLP);
    g2dBoard.setFont(font);
    g2dBoard.drawString(labelLP,tlX - spacing + spacing/4, tlY - spacing);
    String labelP1 = "Player 2 pieces";
    g2dBoard.drawString(labelP1, tlX + playBoardCols * spacing + spacing/4, tlY - 2*spacing - spacing/4);
    String labelP2 = "Player 1 pieces";
    g2dBoard.drawString(labelP2, tlX + playBoardCols * spacing + spacing/4, tlY + (playBoardRows + 1) * spacing - spacing/2);
  }
    
  public List<XYZ> createPositions(Topology doNotUse, int width, int height) 
  {
    List<XYZ> positions = new ArrayList<XYZ>();
    prepare(width,height);
    for (int row = 0; row < Constants.DISPLAY_HEIGHT; row++) {
      for (int col = 0; col < Constants.DISPLAY_WIDTH; col++) {
        int x = offsetX + marginX + (col * spacing) + spacing/2;
        // Rows count upward from the bottom, and entries are added row by row, so index = row*20 +
        // col. At 800 by 600, cell 0 is at (75, 520).
        int y = height - offsetY - marginY - (row * spacing) - spacing/2;
        positions.add(new XYZ(x, y));
      }
    }  
    // The list always has 20 * 14 = 280 entries, whatever the topology argument.
    return positions;
  }
  
  public BufferedImage drawTable(Topology doNotUse, int width, int height, Color lo, Color hi) {
    return FeltTexture.createArbitraryBackground(Color.BLACK, Color.DARK_GRAY, width, height);
  }    
}
