/*
 * Renders Santorini power cards as ARGB images. powerToImage picks a layout: a single primary card
 * when the shown power equals the current one; a card overlaid with a translucent panel and a
 * diagonal red reason word when the current power is MAN (unless the original power is PHILOTES
 * with extended state present); otherwise a split card with the shown power on top and the current
 * power below. singlePowerToImage draws each card, and drawWrappedText fits and centres every text
 * block in its box.
 */
package game.Santorini;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FileImage;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for rendering Santorini power cards.
 */
public class SantoriniGraphicsUtils
{

   public static BufferedImage powerToImage(
      SantoriniGame game,
      SantoriniPowers power,
      SantoriniPowers currentPower,
      int playerToRender,
      int cardW,
      int cardH,
      Color bgColour,
      Color titleColour,
      Color textColour
   )
   {
      // Only this path passes isPrimary as true.
      if ( power == currentPower) // no need for compound power
      {
         return singlePowerToImage(game,power,playerToRender,cardW,cardH,bgColour,titleColour,textColour,true);
      }
      BufferedImage img = null;
      // The overlay is used when the player's power became MAN, except when their original power
      // is PHILOTES and they have extended state, which falls through to the split card.
      if ( currentPower == SantoriniPowers.MAN && ( game.originalPowers[playerToRender] != SantoriniPowers.PHILOTES || game.extendedPlayerState[playerToRender] == null) ) // superceded card
      {
         // 1: what is the reason for being superceded
         int bodyW = cardW * 9 / 10;
         // The overlay panel is 90% of the card width and 70% of its height, e.g. a 300x400 card
         // gives a 270x280 panel.
         int bodyH = cardH * 7 / 10;
         BufferedImage text = FontUtilities.createTextImage(getReason(game,playerToRender),1.5,Colours.RED.getColour(),bodyW,bodyH);
         BufferedImage rtext = ImageProcessing.rotate(text,-Math.PI/4);
         BufferedImage temp = new BufferedImage(bodyW,bodyH,BufferedImage.TYPE_INT_ARGB);
         Graphics2D g2d = temp.createGraphics();
         g2d.setColor(Colours.TRANSLUCENT_50.getColour());
         g2d.fillRect(0,0,temp.getWidth(),temp.getHeight());
         // The reason text is rotated a quarter turn anticlockwise and centred on the translucent
         // panel.
         g2d.drawImage(rtext,(temp.getWidth()-rtext.getWidth())/2,(temp.getHeight()-rtext.getHeight())/2,null);
         img = singlePowerToImage(game,power,playerToRender,cardW,cardH,bgColour,titleColour,textColour,false);
         // The panel is centred within the lower four fifths, below the title band of cardH/5; for
         // cardH 400 with a 280 panel, y = 80 + (320-280)/2 = 100.
         img.createGraphics().drawImage(
            temp,
            (img.getWidth()-temp.getWidth())/2,
            cardH/5+(img.getHeight()*4/5-temp.getHeight())/2,
            null
         );
      }
      else // compound card
      {
         img = new BufferedImage(cardW,cardH, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g2d = img.createGraphics();
         // Both halves are rendered at half height, so cardH/2 and the title band scale down with
         // them.
         BufferedImage oldImg = singlePowerToImage(game,power,playerToRender,cardW,cardH/2,bgColour,titleColour,textColour,false);
         oldImg = ImageProcessing.shrimpify(oldImg,100);
         g2d.drawImage(oldImg,0,0,null);
         BufferedImage newImg = singlePowerToImage(game,currentPower,playerToRender,cardW,cardH/2,bgColour,titleColour,textColour,false);
         g2d.drawImage(newImg,0,cardH/2,null);
      }
      return img;
   }

   public static BufferedImage singlePowerToImage(
      SantoriniGame game,
      SantoriniPowers power,
      int playerToRender,
      int cardW,
      int cardH,
      Color bgColour,
      Color titleColour,
      Color textColour,
      boolean isPrimary)
   {
      BufferedImage img = new BufferedImage(cardW, cardH, BufferedImage.TYPE_INT_ARGB);
      // 1. draw normal UI components for player (gold outline, border, and desc.)
      Graphics2D g2d = img.createGraphics();
      g2d.setColor(bgColour);
      java.awt.geom.RoundRectangle2D rect = new java.awt.geom.RoundRectangle2D.Float(0,0,cardW, cardH, 50, 50);
      g2d.fill(rect);
      int r = 1;
      java.awt.geom.RoundRectangle2D frame = new java.awt.geom.RoundRectangle2D.Float(r, r, cardW - 2 * r, cardH - 2 * r, 50, 50);
      ImageProcessing.drawWithGlowingOutline(g2d, Colours.GOLD.getColour(), frame, r, cardW / 20, 2);
      Line2D line = new Line2D.Float(cardW/20,cardH/5-2,19*cardW/20,cardH/5-2);
      ImageProcessing.drawWithGlowingOutline(g2d,Colours.GOLD.getColour(),line,1,cardW/20,2);
      // With an empty description, only the background, frame and title rule are drawn.
      if ( !power.powerDescription.isEmpty() )
      {
         // Without a game there is no state to inspect, so no tokens are drawn.
         String extra = game == null ? null : power.inspectState(game,playerToRender,true);
         int titleHeight = cardH/5;
         // 0x2000: hero flag
         if ( game != null && (power.flags & 0x2000) != 0 )
         {
            BufferedImage heroFist = FileImage.loadScaledImage((int)(cardW*0.2),(int)(cardW*0.2),"santorini/fist200.png");
            if ( (game.playerStateFlags[playerToRender] & 0x2000) != 0 ) heroFist = ImageProcessing.shrimpify(heroFist,50);
            g2d.drawImage(heroFist,cardW*9/10-heroFist.getWidth()/2,(titleHeight-heroFist.getHeight())/2,null);
            drawWrappedText(g2d,power.displayName,titleColour,cardW/20,0,(int)(cardW*0.7),titleHeight);
         }
         else
         {
            drawWrappedText(g2d,power.displayName,titleColour,cardW/20,0,(int)(cardW*0.9),titleHeight);
         }

         List<String> tokens = new ArrayList<String>();
         for (String s : extra==null ? new String[0] : extra.split(",") )
         {
            if ( !s.isEmpty())
            {
               // Each comma-separated entry is split at its first '=', so "a=b=c" becomes "a:
               // b=c"; an entry without '=' stays unchanged.
               tokens.add(String.join(": ", s.split("=", 2)));
            }
         }
         // Each token takes a tenth of the card height from the description and is stacked at the
         // bottom. With cardH 400 and two tokens, the description box is 200 tall from y=100, and
         // the tokens sit at y=320 and y=360.
         int powerHeight = cardH*(7-tokens.size())/10;
         int done = 0;
         for ( String s : tokens )
         {
            drawWrappedText(g2d, s, Colours.GOLD.getColour(), cardW/20, cardH-cardH*(tokens.size()-done)/10,(int)(cardW*0.9),(int)(cardH*0.1));
            done++;
         }
         drawWrappedText(g2d, power.powerDescription, textColour, cardW/20, cardH/4, (int)(cardW*0.9), powerHeight);

      }
      return img;
   }

   /**
    * Fetches a string for a Santorini player as to why the power on their card is not what it should be.
    */
   private static String getReason(SantoriniGame game, int playerToRender)
   {
      // Players are indexed from 1. The first other player whose original power is NYX or CIRCE
      // decides the word; if there is none, the result is "DISABLED".
      for ( int p = 1; p <= game.numPlayers; p++)
      {
         if ( p == playerToRender ) continue;
         switch(game.originalPowers[p])
         {
            case NYX: return "LOST";
            case CIRCE: return "STOLEN";
            default: break;
         }
      }
      return "DISABLED";
   }

   private static void drawWrappedText(Graphics2D g2d, String text, Color colour, int x, int y, int w, int h)
   {
      // The font is chosen to fit the box, and the resulting image is centred in it both ways.
      Font hfont = FontUtilities.bestFontForWrappedText(text,w,h);
      BufferedImage imgH = FontUtilities.createWrappedTextImage(text,hfont,colour,w,h,false);
      g2d.drawImage(imgH,
         x + (w-imgH.getWidth())/2,
         y + (h-imgH.getHeight())/2,
         null);
   }
}
