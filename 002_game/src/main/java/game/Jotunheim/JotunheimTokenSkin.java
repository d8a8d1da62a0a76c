/*
 * Pre-renders token images for a board game skin, one per combination of owner, stack height,
 * prize state and a bit-packed style flag set. Each image goes into the shared image-set map under
 * a string from key. createGraphics reads each player's power to decide which variant bits are in
 * play, then walks nested loops over every combination and calls makePiece for each. makePiece
 * unpacks the owner and block-style index from the low flag bits, draws the matching shape on a
 * square transparent image, and stores it only when a shape was drawn.
 */
package game.Jotunheim;

import aiai.core.graphics.FileImage;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class JotunheimTokenSkin extends BasePieceSkin {

   /**
    * Drawing layer given to every ImageSet this skin creates.
    */
   private static final int TOKEN_LAYER = 17;
   
   /**
    * Power per player, indexed by player number from 1. The Circe cases read index 3-player, which
    * only lands in range for players 1 and 2.
    */
   final JotunheimPowers[] powers;
   
   JotunheimTokenSkin(JotunheimPowers[] powers)
   {
      super();
      this.powers = powers;
   }
   
   /**
    * Fills imageSets and returns the square cell spacing, the smaller of width and height; t and
    * flags are not read here.
    */
   @Override
   public int createGraphics(Topology t, int width, int height,Map<String,ImageSet> imageSets,int numPlayers, EnumSet<DisplayFlag> flags)
   {
      int spacing = Math.min(width,height);
      
      boolean wind = false;
      boolean mad = false;
      boolean tragic = false;
      boolean frozen = false;
      int maze_owner = 0;
            
      // Maze variant bits, used one at a time: index 0 adds nothing, and the other two set bit 9
      // or bit 8 of the packed flags.
      int daedalusFlags[] = {
            0,
            512,
            256
      };
      
      // Determine what power-released token styles will be needed
      int powerFlags[] = new int[numPlayers+1];
      for (int player = 1; player<=numPlayers; player++) {
         powerFlags[player] = powers[player].powerFlags;
         // Only whether each power is present matters, except for the maze powers, where the last
         // matching player number is kept as maze_owner.
         switch (powers[player]) {
         case DAEDALUS:
         case ARIADNE:
            maze_owner = player;
            break;
         case KHIONE:
            frozen = true;
            break;
         case ATE:
         case MANIAE:
            mad = true;
            break;
         case MELPOMENE:
            tragic = true;
            break;
         case AEOLUS:
         case AEOLUS_LULL:
         case AEOLUS_TURN:
            wind = true;
            break;
            
         case CIRCE:
            // Circe uses the opponent's flags
            powerFlags[player] = powers[3-player].powerFlags;
            break;
         default:
            // No extra flags..
         }
      }
      
      for (int who = 0; who<=numPlayers; who++)
      {
         // All players need basic token-set
         int G = (who>0 && (powerFlags[who] & 1)!=0)?2:1;
         // G doubles only when bit 0 of the player's powerFlags (borrowed under Circe) is set. M,
         // S and F double player sets when any player holds the matching power, while W also
         // doubles owner 0's set.
         int M = (who>0 && mad)?2:1;
         int S = (who>0 && tragic)?2:1;
         int F = (who>0 && frozen)?2:1;
         int W = wind?2:1;
         // makePiece stores nothing for tile owner 0 or for heights of 4 and above, so only
         // heights below 4 with a nonzero tile owner yield images.
         int H = who>0? 4:8;
         // One pass when no maze power is in play; otherwise one pass for each daedalusFlags
         // entry.
         int D = maze_owner==0? 1:daedalusFlags.length;
         for (int h = 0; h<H; h++)
         {
            // Only need drawing some token colours
            int T = h<4? numPlayers+1:1;
            for (int tileOwner = 0; tileOwner<T; tileOwner++)
            {
               // One set per block style of the tile owner's power
               for (int ts=0; ts<(tileOwner==0?1:powers[powers[tileOwner]==JotunheimPowers.CIRCE?3-tileOwner:tileOwner].styleOwnedBlocks().length); ts++)
               for (int g = 0; g<G; g++)
               {
                  // Players also need prize variants
                  int P = (who>0 && g==0)?2:1;
                  // The packed value keeps tileOwner in bits 0-1, ts in bits 2-3, g in bit 4, w in
                  // bit 5, m in bit 6, s in bit 7, the maze bits in 8-9 and f in bit 10. ts must
                  // stay below 4 to keep clear of bit 4. Example: tileOwner 2, ts 1, g 1 gives
                  // 2|4|16 = 22.
                  for (int w = 0; w<W; w++)
                  for (int m = 0; m<M; m++)
                  for (int s = 0; s<S; s++)
                  for (int d = 0; d<D; d++)
                  for (int f = 0; f<F; f++)
                  for (int p = 0; p<P; p++)
                      makePiece(imageSets,spacing,h,who,p==1,
                            (tileOwner | g*16 | w*32
                             | m*64 | s*128
                             | f*1024 | daedalusFlags[d]
                             | ts << 2),
                             maze_owner);
               }
            }
         }
      }
      return spacing;
   } 
   
   /**
    * Draws one token for the packed flags and stores it under key(flags,height,owner,isPrize); the
    * daedalus argument is not read here.
    */
   private void makePiece(Map<String,ImageSet> imageSets,int size,int height,int owner, boolean isPrize,
         int flags,int daedalus)
   {
      // Bits 0-1 give the tile owner. When it is 0, styles stays null and the tokenOwner check
      // below skips the switch.
      int tokenOwner = flags & 3;
      JotunheimTokenStyles styles[] = tokenOwner==0? null:
         powers[powers[tokenOwner]==JotunheimPowers.CIRCE?3-tokenOwner:tokenOwner].styleOwnedBlocks();
      
      Color TOWER_FILL[] = { Color.WHITE, Color.BLACK, Color.RED, Color.GREEN };
      Color TOWER_BORDER[] = { Color.DARK_GRAY, Color.LIGHT_GRAY, Color.BLACK, Color.BLACK };
      
      BufferedImage img_master      = new BufferedImage(size,size,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d_master        = (Graphics2D)img_master.getGraphics();         
      g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      // Sizes scale from dh, a sixth of the cell: for size 60, dh is 10 and manSize is 30, and
      // coins are 15 pixels wide at the top-left corner.
      int dh = (size/6);
      int manSize = size-3*dh;
      
      boolean imageRequired = false;
      // Bits 2-3 index the owner's style list, the same index ts had when packing.
      if (tokenOwner!=0 && height<4) 
         switch (styles[(flags&0xc)>>2])
         {
         case COIN:
            g2d_master.setColor(TOWER_FILL[tokenOwner]);
            g2d_master.fill(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            g2d_master.setColor(TOWER_BORDER[tokenOwner]);
            g2d_master.draw(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            imageRequired = true;
            break;
         case CUBE:
            g2d_master.setColor(TOWER_FILL[tokenOwner]);
            // The cube rises with height: for size 60 (dh 10), height 0 puts the 20-pixel square's
            // top at 60-20-2 = 38, and height 3 puts it at 60-50-2 = 8.
            g2d_master.fillRect(dh*2,size-(height+2)*dh-2, dh*2, dh*2);
            g2d_master.setColor(TOWER_BORDER[tokenOwner]);
            g2d_master.drawRect(dh*2,size-(height+2)*dh-2, dh*2, dh*2); 
            imageRequired = true;
            break;
         case COIN_ORTHO:
            {
            // Coin marked with an upright cross
            g2d_master.setColor(TOWER_FILL[tokenOwner]);
            g2d_master.fill(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            g2d_master.setColor(TOWER_BORDER[tokenOwner]);
            g2d_master.draw(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            // With dh 10, full is 15, half is 7 and off is 3, so both arms run from 3 to 12 and
            // cross at 7.
            int full = dh*3/2;
            int half = full/2;
            int off = dh*7/20;
            g2d_master.drawLine(off,half,full-off,half);
            g2d_master.drawLine(half,off,half,full-off);
            imageRequired = true;
            }
            break;

         case COIN_DIAG:
            {
            // Coin marked with a diagonal cross
            g2d_master.setColor(TOWER_FILL[tokenOwner]);
            g2d_master.fill(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            g2d_master.setColor(TOWER_BORDER[tokenOwner]);
            g2d_master.draw(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0, 360, Arc2D.OPEN));
            // With dh 10, off is 4 and full is 11, so the diagonals join (4,4) to (11,11) and
            // (4,11) to (11,4).
            int off = dh*9/20;
            int full = dh*3/2-off;
            g2d_master.drawLine(off,off,full,full);
            g2d_master.drawLine(off,full,full,off);
            imageRequired = true;
            }
            break;
            
         case COIN_SQUARE:
            {
            int coinSize = dh*3/2;
            g2d_master.setColor(TOWER_FILL[tokenOwner]);
            g2d_master.fillRect(0,0, coinSize,coinSize);
            g2d_master.setColor(TOWER_BORDER[tokenOwner]);
            g2d_master.drawRect(0,0, coinSize,coinSize);
            imageRequired = true;
            }
            break;

         case COIN_FEMALE:
            {
          g2d_master.setColor(TOWER_FILL[tokenOwner]);
          g2d_master.fill(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0,360, Arc2D.OPEN));
          g2d_master.setColor(TOWER_BORDER[tokenOwner]);
          g2d_master.draw(new Arc2D.Double(0, 0, 1.5*dh, 1.5*dh, 0,360, Arc2D.OPEN));
          // When size is a multiple of 6, half of manSize equals the coin diameter 1.5*dh, so the
          // face covers the coin drawn at the origin.
          Image face = FileImage.loadScaledImage((int)(manSize*0.5), (int)(manSize*0.5), "santorini/female200.png");
          g2d_master.drawImage(face, 0,0, null);
          imageRequired = true;
          }
          break;

          
         // Any other style leaves imageRequired false, so no entry is written.
         default:
            // No game piece at this level for this player
            break;
         }
      
      if (imageRequired) 
      {
         // Every variant keeps the full cell-sized canvas with offsets of minus half the size on
         // each axis, so shapes keep their corner positions.
         ImageSet imgSetA = new ImageSet(-size/2,-size/2,TOKEN_LAYER,img_master);
         imageSets.put(key(flags,height,owner,isPrize),imgSetA);
      }
   }
   
   /**
    * Builds the map key from the class simple name: owner 2 as prize, height 1 and flags 22 give
    * "JotunheimTokenSkin#2P/1(10110)". The prize marker needs a positive owner, and zero height or
    * flags are left out.
    */
   public static String key(int flags,int height,int owner,boolean isPrize)
   {
      StringBuilder sb = new StringBuilder();
      sb.append(JotunheimTokenSkin.class.getSimpleName());
      if (owner>0) { 
         sb.append("#").append(owner);
         if (isPrize) sb.append("P");
      }
      if (height>0) sb.append("/").append(height);
      if (flags>0) sb.append("(").append(Integer.toBinaryString(flags)).append(")");
      
      return sb.toString();

   }

}
