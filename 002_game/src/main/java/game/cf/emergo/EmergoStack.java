/*
 * Draws and caches piece images for Emergo stacks, using the drawer's cell size. Each bit of the
 * stack value picks the colour of one piece, with bit 0 at the bottom. A string key encodes the
 * stack's height and colour pattern, so each distinct stack is drawn only once.
 */
package game.cf.emergo;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class EmergoStack implements PieceSkin
{
  
  /**
   * Each array is indexed by one bit of the stack value: 0 picks the dark set and 1 picks the
   * light set.
   */
  private static final Color PIECE_COLS[] = 
    { Colours.SOFT_BLACK_3.getColour(), Colours.CREAM.getColour() };
  private static final Color EDGE_COLS[] = 
    { Colours.GRAY.getColour(), Colours.SILVER.getColour() };
  private static final Color TOP_COLS[] = 
    { Colours.GREY_30.getColour(), Colours.WHITE.getColour() };
  
  @Override
  public int createGraphics(Topology t, int width, int height, 
      Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
  {
    // No images are made here. Stack images are made on demand by render.
    return width;
  }
  
  public static void render(boolean isOrthogonalised, Drawer drawer, int stackHeight, int stack)
  {
    // If an image for this height and pattern is already registered, nothing is redrawn.
    String key = key(stackHeight, stack);
    
    if (drawer.containsKey(key))
      return;
    int w = drawer.cellSize();
    // Each disc is w / max(stackHeight + 1, 4) high. With w = 60 and a height of 2, that is 15.
    int h = w / Math.max(stackHeight + 1, 4);
    BufferedImage piece = new BufferedImage(w, w + 2, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = piece.createGraphics();
    // This is the y of the bottom disc. For an orthogonalised board, or a height of 3 or more, it
    // is w - h. Otherwise it is w/2 + stackHeight*h/2; with w = 60, h = 15 and a height of 1, that
    // gives 30 + 7 = 37.
    int dh = ((isOrthogonalised || stackHeight >= 3) ? w - h : w/2 + stackHeight * h / 2);
    int colour = 0;
    int pieces = stack;
    for (int p = 0; p < stackHeight; p++)
    {
      // Each pass draws the disc for bit p, fills the side band between discs, then moves up by
      // one disc height.
      colour = (pieces >> p) & 1;
      g2d.setColor(PIECE_COLS[colour]);
      g2d.fillOval(0, dh, w, h);
      g2d.setColor(EDGE_COLS[colour]);
      g2d.drawOval(0, dh, w, h);
      g2d.setColor(PIECE_COLS[colour]);
      g2d.fillRect(0, dh - (h/2), w, h);
      dh -= h;
    }

    // The top cap takes the colour of the highest piece. With a height of 0, colour stays 0.
    g2d.setColor(TOP_COLS[colour]);
    g2d.fillOval(0, dh, w, h);
    g2d.setColor(EDGE_COLS[colour]);
    g2d.drawOval(0, dh, w, h);
    // The offset centres the image horizontally and raises it so that half a cell stays below the
    // anchor point.
    ImageSet ps = new ImageSet(-piece.getWidth() / 2, -piece.getHeight() + (w / 2), 16, piece); 
    drawer.add(key, ps);
  }
  
  public static final String key(int stackHeight, int stack) 
  { 
    return EmergoStack.class.getCanonicalName() + "#" + format(stackHeight, stack);
  }
  
  private static String format(int stackHeight, int stack)
  {
    // The binary form is left-padded to 32 zeros and the last stackHeight digits are kept. A
    // height of 3 with stack 5 gives "101", and a height of 4 gives "0101".
    String padded = "00000000000000000000000000000000" + Integer.toBinaryString(stack);
    return padded.substring(padded.length() - stackHeight);
  }

  @Override
  public String[] displayKeys(Object state)
  {
    return null;
  }

}
