/*
 * Loads and scales the Hermetica piece images and stores them in the shared image-set map under
 * string keys. Piece kinds are single-bit flags, so a sum of distinct flags equals their bitwise
 * OR, and key() turns it into a binary string. Adding X selects a variant passed through
 * ImageProcessing.shrimpify. LOOKUP maps a player and a small index to a flag. createGraphics
 * loads every image inside one try block, so the first failing resource stops all later images
 * from being added. The method still returns the spacing after such a failure.
 */
package game.hermetica;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class HermeticaTileSkins extends BasePieceSkin
{  
  static final String WATERMARK = "Watermark";
  /**
   * Each constant is a distinct power of two, so combinations such as FIRE_1 + SHIELD_1 (16 + 4 =
   * 20) stay unique.
   */
  static final int ADEPT_1 = 1;
  static final int ADEPT_2 = 2;
  static final int SHIELD_1 = 4;
  static final int SHIELD_2 = 8;
  static final int FIRE_1 = 16;
  static final int FIRE_2 = 32;
  static final int WATER_1 = 64;
  static final int WATER_2 = 128;
  static final int EARTH_1 = 256;
  static final int EARTH_2 = 512;
  static final int WALL = 1024;
  static final int X = 2048;
  
  /**
   * Builds the map key for a flag combination; for example FIRE_1 + SHIELD_2 = 24 gives
   * "HermeticaTileSkins#11000".
   */
  public static String key(int type)
  {
    return HermeticaTileSkins.class.getSimpleName() + "#" + Integer.toBinaryString(type); 
  }
  
  // ----------- Lookups and Imagesets ----------------------------------------

  static final int LOOKUP[][] = new int[3][7];
  
  static { 
    // The row is the player and the column an index from 1 to 6; row 0 and column 0 stay 0, and
    // index 6 gives WALL for both players.
    LOOKUP[1][1] = ADEPT_1;
    LOOKUP[1][5] = SHIELD_1;
    LOOKUP[1][6] = WALL;
    LOOKUP[1][2] = WATER_1;
    LOOKUP[1][3] = FIRE_1;
    LOOKUP[1][4] = EARTH_1;
    LOOKUP[2][1] = ADEPT_2;
    LOOKUP[2][5] = SHIELD_2;
    LOOKUP[2][6] = WALL;
    LOOKUP[2][2] = WATER_2;
    LOOKUP[2][3] = FIRE_2;
    LOOKUP[2][4] = EARTH_2;
  }

  //-------------------------------------------------------------------------

  @Override
  public int createGraphics(final Topology t, final int width, final int height,
      final Map<String, ImageSet> imageSets, final int numPlayers,
      final EnumSet<DisplayFlag> flags) {
    // Returned as the spacing, for example 64 for a 64 by 80 area.
    final int spacing = Math.min(width, height);

    try {
      // black
      addPiece(imageSets, key(ADEPT_1), "pieces/player1/Adept.png", width, height);
      addPiece(imageSets, key(SHIELD_1), "pieces/player1/Shield.png", width, height);
      addPiece(imageSets, key(EARTH_1), "pieces/player1/Earth.png", width, height);
      addPiece(imageSets, key(WATER_1), "pieces/player1/Water.png", width, height);
      addPiece(imageSets, key(FIRE_1), "pieces/player1/Fire.png", width, height);
      addPiece(imageSets, key(FIRE_1 + SHIELD_1), "pieces/player1/Fire_Shield.png", width, height);
      addPiece(imageSets, key(FIRE_1 + SHIELD_2), "pieces/player1/Fire_EnemyShield.png", width, height);
      addPiece(imageSets, key(FIRE_1 + WALL), "pieces/player1/Fire_Wall.png", width, height);
      // black wasted
      addDisabledPiece(imageSets, key(ADEPT_1 + X), "pieces/player1/Adept_x.png", width, height);
      addDisabledPiece(imageSets, key(SHIELD_1 + X), "pieces/player1/Shield.png", width, height);
      addDisabledPiece(imageSets, key(EARTH_1 + X), "pieces/player1/Earth_x.png", width, height);
      addDisabledPiece(imageSets, key(WATER_1 + X), "pieces/player1/Water_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_1 + X), "pieces/player1/Fire_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_1 + SHIELD_1 + X), "pieces/player1/Fire_Shield_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_1 + SHIELD_2 + X), "pieces/player1/Fire_EnemyShield_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_1 + WALL + X), "pieces/player1/Fire_Wall_x.png", width, height);
      // white
      addPiece(imageSets, key(ADEPT_2), "pieces/player2/Adept.png", width, height);
      addPiece(imageSets, key(SHIELD_2), "pieces/player2/Shield.png", width, height);
      addPiece(imageSets, key(EARTH_2), "pieces/player2/Earth.png", width, height);
      addPiece(imageSets, key(WATER_2), "pieces/player2/Water.png", width, height);
      addPiece(imageSets, key(FIRE_2), "pieces/player2/Fire.png", width, height);
      addPiece(imageSets, key(FIRE_2 + SHIELD_2), "pieces/player2/Fire_Shield.png", width, height);
      addPiece(imageSets, key(FIRE_2 + SHIELD_1), "pieces/player2/Fire_EnemyShield.png", width, height);
      addPiece(imageSets, key(FIRE_2 + WALL), "pieces/player2/Fire_Wall.png", width, height);
      // white wasted
      addDisabledPiece(imageSets, key(ADEPT_2 + X), "pieces/player2/Adept_x.png", width, height);
      addDisabledPiece(imageSets, key(SHIELD_2 + X), "pieces/player2/Shield.png", width, height);
      addDisabledPiece(imageSets, key(EARTH_2 + X), "pieces/player2/Earth_x.png", width, height);
      addDisabledPiece(imageSets, key(WATER_2 + X), "pieces/player2/Water_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_2 + X), "pieces/player2/Fire_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_2 + SHIELD_2 + X), "pieces/player2/Fire_Shield_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_2 + SHIELD_1 + X), "pieces/player2/Fire_EnemyShield_x.png", width, height);
      addDisabledPiece(imageSets, key(FIRE_2 + WALL + X), "pieces/player2/Fire_Wall_x.png", width, height);
      // ui and wall
      addPiece(imageSets, "1", "pieces/ui/1.png", width, height);
      addPiece(imageSets, "2", "pieces/ui/2.png", width, height);
      addPiece(imageSets, "3", "pieces/ui/3.png", width, height);
      addPiece(imageSets, key(WALL), "pieces/ui/Wall.png", width, height);
      addDisabledPiece(imageSets, key(WALL + X), "pieces/ui/Wall.png", width, height);
      addPiece(imageSets, WATERMARK, "pieces/ui/Watermark.png", width, height);
    }
    catch (final Exception e) {
      e.printStackTrace();
    }

    return spacing;
  }

  //-------------------------------------------------------------------------

  private void addPiece(final Map<String, ImageSet> imageSets, final String key, final String resfile, 
      final int width, final int height) throws IOException{
    // Locates the resource, reads it, waits for the load, makes it transparent, and scales it to
    // width by height with transparent padding. The result is stored under key, replacing any
    // earlier entry with that key.
    final URL url = ResourceUtilities.locateResource(getClass(), resfile);
    final BufferedImage imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
    ImageProcessing.makeTransparent(imgBitmap);
    final BufferedImage img = ImageProcessing.scaledImage
        (imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
    final ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
    imageSets.put(key, imgSetC);
  }
  
  /**
   * Follows the same steps as addPiece, except that the stored image is first passed through
   * ImageProcessing.shrimpify with 150.
   */
  private void addDisabledPiece(final Map<String, ImageSet> imageSets, final String key, final String resfile,
      final int width, final int height) throws IOException{
    final URL url = ResourceUtilities.locateResource(getClass(),resfile);
    final BufferedImage imgBitmap = ImageProcessing.awaitLoad(ImageIO.read(url));
    ImageProcessing.makeTransparent(imgBitmap);
    final BufferedImage img = ImageProcessing.scaledImage
        (imgBitmap, width, height, ImageProcessing.Fit.TRANSPARENT_PAD);
    final ImageSet imgSetC = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, ImageProcessing.shrimpify(img, 150));
    imageSets.put(key, imgSetC);
  }

  //-------------------------------------------------------------------------

}
