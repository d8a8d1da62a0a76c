/*
 * Builds chess piece images for every colour index by loading a white and a black bitmap per piece
 * type and recolouring copies for the other players. createGraphics scales each pair to the cell
 * size and gives index 1 the white image and index 2 the black one unchanged. For the remaining
 * indices it recolours a copy of the light or dark version, chosen by how bright their colour is.
 * Each image is stored under key(who, what), where what is one of the piece constants.
 */
package world.piece.skin.chess;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import world.piece.skin.BasePieceSkin;

public class ChessImageSkin extends BasePieceSkin
{

  /**
   * Default colour for each player index; the length of the colour array decides how many player
   * indices get images.
   */
  private static final Color[] COLOURS = new Color[]{Colours.GRAY.getColour(), Colours.IVORY.getColour(),
                                                     Colours.DARK_BROWN.getColour(), Colours.GREEN.getColour(),
                                                     Colours.RED.getColour(), Colours.YELLOW.getColour(),
                                                     Colours.BLUE.getColour(), Colours.ORANGE.getColour(),
                                                     Colours.PURPLE.getColour(), Colours.DEEP_PINK.getColour(),
                                                     Colours.BROWN.getColour(), Colours.SILVER.getColour()};

  /**
   * The piece constants double as indices into PIECE_IMAGES and as the what part of key.
   */
  public static final int KING = 0;
  public static final int QUEEN = 1;
  public static final int ROOK = 2;
  public static final int BISHOP = 3;
  public static final int KNIGHT = 4;
  public static final int PAWN = 5;

  private static final String FOLDER = "images/";
  private static final String[]  PIECE_IMAGES = {"CHESS KING.png", "CHESS QUEEN.png", "CHESS ROOK.png",
                                                 "CHESS BISHOP.png",
                                                 "CHESS KNIGHT.png", "CHESS PAWN.png"};
  /**
   * Only the WHITE and BLACK prefixes are used to build file names, such as images/WHITE CHESS
   * KING.png.
   */
  private static final String[]  PLAYER_NAMES = {"NEUTRAL ", "WHITE ", "BLACK "};

  private final Color[] colours;

  public ChessImageSkin()
  {
    this(COLOURS);
  }

  public ChessImageSkin(Color[] colours)
  {
    // Stored as given; its length decides which player indices are drawn.
    this.colours = colours;
  }

  @Override
  public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
                            EnumSet<DisplayFlag> flags)
  {

    // Degenerate cell sizes return 1 without adding any images.
    if (width <= 1 || height <= 1) return 1;
    for (int what = 0; what < PIECE_IMAGES.length; what++)
    {
      String filenameL = FOLDER + PLAYER_NAMES[1] + PIECE_IMAGES[what];
      String filenameD = FOLDER + PLAYER_NAMES[2] + PIECE_IMAGES[what];
      try
      {

        URL lightUrl = ResourceUtilities.locateResource(getClass(), filenameL);
        BufferedImage lightBitmap = ImageIO.read(lightUrl);
        ImageProcessing.awaitLoad(lightBitmap);
        BufferedImage lightImg = ImageProcessing.scaledImage(lightBitmap, width, height,
                                                             ImageProcessing.Fit.TRANSPARENT_PAD);

        ImageProcessing.makeTransparent(lightImg);

        URL darkUrl = ResourceUtilities.locateResource(getClass(), filenameD);
        BufferedImage darkBitmap = ImageIO.read(darkUrl);
        ImageProcessing.awaitLoad(darkBitmap);
        BufferedImage darkImg = ImageProcessing.scaledImage(darkBitmap, width, height,
                                                            ImageProcessing.Fit.TRANSPARENT_PAD);

        ImageProcessing.makeTransparent(darkImg);

        // The light and dark images are loaded once per piece type and reused for every player
        // index; indices 1 and 2 wrap those same image objects directly.
        for (int who = 0; who < colours.length; who++)
        {
          String key = key(who, what);
          boolean isLight = Colours.isBright(colours[who]);

          switch (who)
          {

            case 1:
            {
              imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, lightImg));
              break;
            }
            case 2:
            {
              imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, darkImg));
              break;
            }
            // Other indices work on a deep copy so the shared white and black images stay
            // unaltered; a bright colour passes its RGBA to changeLightPixels on the white image's
            // copy, otherwise to changeDarkPixels on the black image's copy.
            default:
            {
              if (isLight)
              {
                BufferedImage pieceImg = ImageProcessing.deepCopy(lightImg);
                ImageProcessing.changeLightPixels(pieceImg, width, height,
                                                  new int[]{colours[who].getRed(), colours[who].getGreen(),
                                                            colours[who].getBlue(), colours[who].getAlpha()});
                imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, pieceImg));
              }
              else
              {
                BufferedImage pieceImg = ImageProcessing.deepCopy(darkImg);
                ImageProcessing.changeDarkPixels(pieceImg, width, height,
                                                 new int[]{colours[who].getRed(), colours[who].getGreen(),
                                                           colours[who].getBlue(), colours[who].getAlpha()});
                imageSets.put(key, new ImageSet(-width / 2, -height / 2, 16, pieceImg));
              }
              break;
            }
          }

        }
      }
      catch (IOException e)
      {
        // A failed read skips that piece type for all players, and the loop carries on with the
        // next type.
        e.printStackTrace();
      }
    }

    return width;
  }

  public static final String key(int who, int what)
  {
    // Uses @ as the separator, e.g. ChessImageSkin@2/0 for index 2's king.
    return ChessImageSkin.class.getSimpleName() + "@" + who + "/" + what;
  }

}
