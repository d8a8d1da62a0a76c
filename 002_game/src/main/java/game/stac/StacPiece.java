package game.stac;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

/*********************************************************************************************************************
 * 
 * Draws stacks of discs, towers and the players' men for Stac.
 * 
 *********************************************************************************************************************
 */
public class StacPiece extends BasePieceSkin
  {
  /*********************************************************************************************************************
   * @see aiai.core.skin.Skin#createGraphics(aiai.core.world.topology.Topology, int, int, java.util.Map, int, java.util.EnumSet)
   *********************************************************************************************************************
   */
  @Override
  public int createGraphics(final Topology t, final int width, final int height, final Map<String,ImageSet> imageSets, final int numPlayers, final EnumSet<DisplayFlag> flags)
    {
    // Size is the smaller cell dimension
    final int size = Math.min(width, height);
    
    // Images are made for every man value (none, white, black) over heights 0 to 2 and for white
    // and black towers of height 3.
    for(int who=0; who<=2; ++who)
      {
      makePiece(imageSets, size, 1, 3, who);
      makePiece(imageSets, size, 2, 3, who);
      makePiece(imageSets, size, 0, 2, who);
      makePiece(imageSets, size, 0, 1, who);
      makePiece(imageSets, size, 0, 0, who);
      }
    
    return size;
    }

  /*****************************************************************
   * 
   * @param imageSets The map to add the image to
   * @param size The size of the cell (= size of piece)
   * @param towner 0:no tower, 1:white, 2:black
   * @param theight Tower height
   * @param who 0:no man, 1:white, 2:black
   *****************************************************************
   */
  private static void makePiece(final Map<String,ImageSet> imageSets, final int size, final int towner, final int theight, final int who)
    {
    // Custom colours for towers
    final Color[] TOWER_FILL =
      {
          Color.GRAY.brighter(),
          Color.WHITE,
          Color.BLACK.brighter()
      };
    final Color[] TOWER_SHADE =
      {
          Color.GRAY.darker(),
          Color.WHITE.darker(),
          Color.BLACK
      };
    final Color[] TOWER_BORDER =
      {
          Color.BLACK,
          Color.BLACK,
          Color.WHITE
      };
    
    // Make image and set up the graphics
    final BufferedImage imgMaster = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2dMaster = (Graphics2D)imgMaster.getGraphics();
    g2dMaster.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2dMaster.setRenderingHint(RenderingHints.KEY_RENDERING,    RenderingHints.VALUE_RENDER_QUALITY);
    
    // Height of one disc in the stack
    final int dh = size >> 3;
    
    if (theight > 0)
      {
      // Discs are stacked upward from the bottom, each a filled oval with a rectangle joining it
      // to the next.
      for(int i=0; i<theight; ++i)
        {
        g2dMaster.setColor(TOWER_FILL[towner]);
        g2dMaster.fillOval(0, size-(i*dh)-dh-2, size, dh);
        g2dMaster.setColor(TOWER_BORDER[towner]);
        g2dMaster.drawOval(0, size-(i*dh)-dh-2, size, dh);
        
        g2dMaster.setColor(TOWER_FILL[towner]);
        g2dMaster.fillRect(0, size-(i*dh)-dh-dh/2-2, size, dh);
        }
      
      // The shaded top ellipse caps the stack above the last disc.
      g2dMaster.setColor(TOWER_SHADE[towner]);
      g2dMaster.fillOval(0, size-(theight*dh)-dh-2, size, dh);
      g2dMaster.setColor(TOWER_BORDER[towner]);
      g2dMaster.drawOval(0, size-(theight*dh)-dh-2, size, dh);
      }
    if (who > 0)
      {
      // The man stands on top of the stack, half a disc plus its height above the bottom.
      final int manHeight = dh/2 + dh * theight;
      // Man size leaves room for a full three-disc tower plus half a disc; size 64 gives 64-4-24 =
      // 36.
      final int manSize = size - (dh/2) - (dh * 3);

      // Get the man image
      final URL url = ResourceUtilities.locateResource(StacPiece.class, "man_"+(who==1?"w":"b")+".png");
      final BufferedImage imgPiece;
      try
        {
        imgPiece = ImageIO.read(url);
        }
      catch (final IOException e)
        {
        e.printStackTrace();
        // If the man image cannot be read nothing is stored for this key.
        return;
        }
      
      // Scale the man to fit, preserving the aspect ratio
      final double scaleX = ((double)manSize) / imgPiece.getWidth(null);
      final double scaleY = ((double)manSize) / imgPiece.getHeight(null);
      System.out.println("Width: "+imgPiece.getWidth(null)+", height: "+imgPiece.getHeight(null));
      // Passing -1 to getScaledInstance keeps the aspect ratio, fixing whichever side needs the
      // larger reduction.
      final int w = (scaleX < scaleY ? manSize : -1);
      final int h = (scaleX < scaleY ? -1 : manSize);
      final Image scaled = imgPiece.getScaledInstance(w, h, Image.SCALE_SMOOTH);

      final int wBorder = (size - scaled.getWidth(null)) / 2;
      g2dMaster.drawImage(scaled, wBorder, size - scaled.getHeight(null)-manHeight, null);
      }
    
    // The negative offsets centre the image on the cell.
    final ImageSet imgSetA = new ImageSet(-size/2, -size/2, 16, imgMaster);
    imageSets.put(key(towner, theight, who), imgSetA);
    }
  
  /*********************************************************************************************************************
   * Create a key to identify a particular graphic for display.
   * 
   * @param towerOwner Integer identifying owner of top piece
   * @param towerHeight Integer identifying height
   * @param man Integer identifying man
   *********************************************************************************************************************
   */
  public static String key(final int towerOwner, final int towerHeight, final int man)
    {
    // 0, 1 and 2 mean none, white and black; values outside that range throw.
    final String[] LABELS = {"n","w","b"};
    
    final StringBuilder sb = new StringBuilder();
    sb.append(StacPiece.class.getSimpleName());
    sb.append("#");
    sb.append(LABELS[man]);
    sb.append("/");
    sb.append(LABELS[towerOwner]);
    // Example: a white man on a black tower of height 3 gives "StacPiece#w/b3".
    sb.append(towerHeight);
    return sb.toString();
    }
  }
