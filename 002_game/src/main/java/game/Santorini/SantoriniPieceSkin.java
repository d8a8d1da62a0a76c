/*
 * Pre-renders Santorini worker images for each combination of decorations the chosen powers can
 * need, and stores each image in the shared map under a name built from owner, height and a flag
 * bitmask. createGraphics first scans the players' powers to decide which decoration variants
 * exist. It then enumerates every combination in nested loops and passes each one to makePiece,
 * which draws the layers and files the image under key. key is public, so the same name can be
 * rebuilt from the same bitmask.
 */
package game.Santorini;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SantoriniPieceSkin extends BasePieceSkin {
  /**
   * Indexed by player number from 1; createGraphics never reads slot 0.
   */
  final SantoriniPowers[] powers;
  
  /**
   * Indexed by owner; slot 0 is never loaded because makePiece only draws for owner > 0.
   */
  private final static String[] PIECES = {
      "",
      "man_p1.png",
      "man_p2.png",
      "man_p3.png"
  };

  SantoriniPieceSkin(final SantoriniPowers[] powers) {
    this.powers = powers;
  }

  @Override
  public int createGraphics(final Topology topology, final int width,
      final int height, final Map<String, ImageSet> imageSets,
      final int numPlayers, final EnumSet<DisplayFlag> flags) {
    // Images are square, so the smaller cell side is used and returned.
    final int spacing = Math.min(width, height);

    // find which piece decorations the chosen powers need
    boolean mad = false;
    boolean tragic = false;
    boolean frozen = false;
    int maze_owner = 0;

    // Slot 0 stays zero, so the first variant adds no daedalus bit; slots 1 and 2 add bit 9 or bit
    // 8.
    int[] daedalusFlags = new int[3];
    daedalusFlags[1] = 1 << 9;
    daedalusFlags[2] = 1 << 8;

    // The flags are copied per player so that CIRCE can take another player's flags without
    // changing powers.
    final int[] powerFlags = new int[numPlayers + 1];
    for (int player = 1; player <= numPlayers; player++) {
      powerFlags[player] = powers[player].powerFlags;
      // Bit 0x20000 in any one player's flags turns on arrow variants for every player.
      if ((powerFlags[player] & 0x20000) != 0)
        mad = true;
      switch (powers[player]) {
      case DAEDALUS:
      case ARIADNE:
        maze_owner = player;
        break;
      case AGAMEMNON:
      case MELPOMENE:
        tragic = true;
        break;
      case KHIONE_FREEZE:
        frozen = true;
        break;
      case CIRCE:
        // 3 - player maps player 1 to 2 and player 2 to 1, so Circe's pieces use the other
        // player's flags, such as the female bit.
        powerFlags[player] = powers[3 - player].powerFlags;
        break;
      }
    }

    for (int who = 0; who <= numPlayers; who++) {
      // A count of 2 makes a variant with the decoration off and one with it on; who 0 always gets
      // 1.
      final int femaleCount = who > 0 && (powerFlags[who] & 0x0001) != 0 ? 2
          : 1;
      final int arrowsCount = who > 0 && mad ? 2 : 1;
      final int tragicCount = who > 0 && tragic ? 2 : 1;
      final int highlightCount = who > 0 && frozen ? 2 : 1;
      final int heightCount = who > 0 ? 4 : 8;
      // Once any player owns a maze power, every owner gets all three daedalus variants.
      final int daedalusCount = maze_owner == 0 ? 1 : daedalusFlags.length;

      for (int level = 0; level < heightCount; level++) {
        // Levels 4 to 7 occur only for who 0, and only with tile owner 0.
        final int tileOwnerCount = level < 4 ? numPlayers + 1 : 1;
        for (int tileOwner = 0; tileOwner < tileOwnerCount; tileOwner++) {
          // The style count comes from the tile owner's power, or from the other player's power
          // when the tile owner is CIRCE.
          final int styleCount = tileOwner == 0 ? 1 : powers[
              powers[tileOwner] == SantoriniPowers.CIRCE ? 3 - tileOwner : tileOwner]
                  .styleOwnedBlocks().length;

          // Bit layout: tile owner in bits 0-1, style from bit 2, female 16, arrows 64, tragic
          // 128, daedalus 256 or 512, highlight 1024. For example, tile owner 2 with female and
          // arrows gives 2|16|64 = 82.
          for (int style = 0; style < styleCount; style++)
            for (int female = 0; female < femaleCount; female++)
              for (int arrows = 0; arrows < arrowsCount; arrows++)
                for (int tragicIndex = 0; tragicIndex < tragicCount; tragicIndex++)
                  for (int daedalus =
                      0; daedalus < daedalusCount; daedalus++)
                    for (int highlight = 0; highlight < highlightCount; highlight++)
                      makePiece(imageSets, spacing, level, who,
                          tileOwner | female * 16 | arrows * 64
                          | tragicIndex * 128 | highlight * 1024
                          | daedalusFlags[daedalus] | style << 2,
                          maze_owner);
        }
      }
    }
    return spacing;
  }

  /**
   * Draws and stores an image only when owner > 0. The tile owner, style and daedalus bits change
   * only the key, not the drawing.
   */
  private final static void makePiece(final Map<String, ImageSet> imageSets, final int size,
      final int height, final int owner, final int flags, final int daedalus) {
    final BufferedImage img_master = new BufferedImage(size, size,
        BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
    g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
    
    // For size 60: dh = 10 and manSize = 30.
    final int dh = size / 6;
    final int manSize = size - dh*3;
    if (owner > 0) {
      if ((flags & (1 << 10)) != 0) {
        g2d_master.setColor(Color.CYAN);
        // With size 60 and height 0, the cyan block spans x 10 to 50 and y 28 to 58, behind the
        // man.
        g2d_master.fillRect(dh, size - (height+3) * dh - 2, dh * 4, dh * 3);
      }

      // Each building level lifts the man by one dh.
      final int manHeight = dh * height;
      final BufferedImage imgPiece =
          FileImage.loadScaledImage(size, manSize ,"santorini/" + PIECES[owner]);
      // Centres the scaled man horizontally; the man's bottom sits manHeight above the image's
      // bottom edge.
      int wBorder = (size-imgPiece.getWidth(null))/2; 
      g2d_master.drawImage(imgPiece, wBorder, size - imgPiece.getHeight(null) - manHeight, null);

      if ((flags & (1 << 4)) != 0) {
        final BufferedImage femaleImg = FileImage.loadScaledImage(
            (int) (manSize*0.5), (int) (manSize*0.5), "santorini/female200.png");
        g2d_master.drawImage(femaleImg, (size - femaleImg.getWidth()) / 2,
            (int) (size - femaleImg.getHeight() - manSize*0.05 - manHeight), null);
      }

      if ((flags & (1 << 7)) != 0) {
        final String[] FACES = new String[4];
        FACES[1] = "santorini/tragic_face_p1.png";
        FACES[2] = "santorini/tragic_face_p2.png";
        FACES[3] = "santorini/tragic_face_p3.png";

        final BufferedImage faceImg = FileImage.loadScaledImage((int) (manSize*0.4), (int) (manSize*0.4),
            FACES[owner]);
        // The face is placed relative to the man's top edge, a tenth of manSize down.
        g2d_master.drawImage(faceImg, (size - faceImg.getWidth()) / 2,
            (int) (size - imgPiece.getHeight() + manSize*0.1 - manHeight), null);
      }

      if ((flags & (1 << 6)) != 0) {
        final String[] ARROWS = new String[4];
        ARROWS[1] = "santorini/arrow_gold200.png";
        ARROWS[2] = "santorini/arrow_olive200.png";
        ARROWS[3] = "santorini/arrow_slate200.png";
        final BufferedImage arrowImg = FileImage.loadScaledImage((int) (manSize*0.6), (int) (manSize*0.6),
            ARROWS[owner]);
        g2d_master.drawImage(arrowImg, (size - arrowImg.getWidth()) / 2,
            size - imgPiece.getHeight() - manHeight, null);
      }
      
      // The -size/2 offsets centre the image on its drawing point.
      final ImageSet imageSet = new ImageSet(-size / 2,
          -size / 2, 16, img_master);
      imageSets.put(key(flags, height, owner), imageSet);
    }
  }

  /**
   * Zero parts are left out. For example, owner 1, height 2 and flags 82 give
   * "SantoriniPieceSkin#1/2(1010010)".
   */
  public static String key(final int flags, final int height, final int owner) {
    final StringBuilder sb = new StringBuilder();
    sb.append(SantoriniPieceSkin.class.getSimpleName());
    if (owner > 0)
      sb.append("#").append(owner);
    if (height > 0)
      sb.append("/").append(height);
    if (flags > 0)
      sb.append("(").append(Integer.toBinaryString(flags)).append(")");
    return sb.toString();
  }
}
