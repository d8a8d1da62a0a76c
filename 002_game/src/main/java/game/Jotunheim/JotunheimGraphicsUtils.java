/*
 * Renders Jotunheim power cards as ARGB images. powerToImage picks one of three layouts: the plain
 * full card when the shown power is the current one; a card overlaid with a rotated red reason
 * label when the current power is MAN; or otherwise the shown power's card, passed through
 * shrimpify, above the current power's card, each at half height. singlePowerToImage draws the
 * framed card, the title, the key/value lines from inspectState and the description.
 * drawWrappedText centres fitted text inside a box for both.
 */
package game.Jotunheim;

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

public class JotunheimGraphicsUtils {
    public static BufferedImage powerToImage(JotunheimGame game, JotunheimPowers power,JotunheimPowers currentPower, int playerToRender, int cardW, int cardH, Color bgColour, Color titleColour, Color textColour) {
        // Only a matching power gets the primary rendering (isPrimary true); both other branches
        // pass false.
        if (power == currentPower) {
            return singlePowerToImage(game, power, playerToRender, cardW, cardH, bgColour, titleColour, textColour, true);
        } else {
            BufferedImage img=null;
            if (currentPower == JotunheimPowers.MAN) {


                // The overlay is 90% of card width and 70% of height, e.g. a 200x300 card gives a
                // 180x210 panel.
                int bodyW = 9 * cardW/10;
                int bodyH = 7*cardH/10;
                BufferedImage text = FontUtilities.createTextImage(getReason(game, playerToRender), 1.5, Colours.RED.getColour(), bodyW, bodyH);
                BufferedImage rtext = ImageProcessing.rotate(text, -Math.PI/4.0);
                BufferedImage temp = new BufferedImage(bodyW, bodyH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = temp.createGraphics();
                g2d.setColor(Colours.TRANSLUCENT_50.getColour());
                g2d.fillRect(0,0,temp.getWidth(),temp.getHeight());
                g2d.drawImage(rtext, (temp.getWidth()-rtext.getWidth())/2,(temp.getHeight()-rtext.getHeight())/2, null);

                img = singlePowerToImage(game, power, playerToRender, cardW, cardH, bgColour, titleColour, textColour, false);
                // Centred horizontally, and vertically within the lower four fifths below the
                // title band: for 300 high and a 210 panel, 60 + (240 - 210) / 2 = 75.
                img.createGraphics().drawImage(temp, (img.getWidth()-temp.getWidth())/2, cardH/5+(img.getHeight() * 4/5-temp.getHeight())/2, null);
            } else {
                img = new BufferedImage(cardW, cardH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = img.createGraphics();


                // The top half shows the shown power and the bottom half shows currentPower, each
                // rendered at cardH/2.
                BufferedImage oldImg = singlePowerToImage(game, power, playerToRender, cardW, cardH/2, bgColour, titleColour, textColour, false);
                oldImg = ImageProcessing.shrimpify(oldImg, 100);
                g2d.drawImage(oldImg, 0, 0, null);
                BufferedImage newImg = singlePowerToImage(game, currentPower, playerToRender, cardW, cardH/2, bgColour, titleColour, textColour, false);

                g2d.drawImage(newImg, 0, cardH/2, null);
            }
            return img;
        }
    }


    public static BufferedImage singlePowerToImage(JotunheimGame game, JotunheimPowers power, int playerToRender, int cardW, int cardH, Color bgColour, Color titleColour, Color textColour, boolean isPrimary)
    {
        BufferedImage img = new BufferedImage(cardW,cardH,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setColor(bgColour);
        RoundRectangle2D rect = new RoundRectangle2D.Float(0,0,cardW,cardH,50,50);
        g2d.fill(rect);
        int r = 1;
        // The frame is inset by r pixels so the glowing outline sits inside the filled rectangle.
        RoundRectangle2D frame = new RoundRectangle2D.Float(r,r,cardW-r*2,cardH-r*2,50,50);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.GOLD.getColour(), frame,1,cardW/20,2);
        // Divider sits 2 pixels above the bottom of the title band (cardH/5).
        Line2D line = new Line2D.Float(cardW/20, cardH/5-2, 19*cardW/20, cardH/5-2);
        ImageProcessing.drawWithGlowingOutline(g2d, Colours.GOLD.getColour(),line,1,cardW/20,2);
        // A power with an empty description yields only the frame and divider, with no title or
        // text.
        if (power.powerDescription.isEmpty())
            return img;
        // With no game there is no extra state, so the token list below stays empty.
        String extra = game == null ? null : power.inspectState(game, playerToRender, true);
        int titleHeight = cardH/5;
        // 0x2000: power flag and player state flag for the fist marker
        if (game != null && (power.flags & 0x2000) != 0) {
            BufferedImage heroFist = FileImage.loadScaledImage((int)(cardW * 0.2), (int)(cardW * 0.2), "santorini/fist200.png");
            // The same bit in the player's state flags switches the fist to its shrimpify form.
            if ((game.playerStateFlags[playerToRender] & 0x2000) != 0) {
                heroFist = ImageProcessing.shrimpify(heroFist, 50);
            }
            g2d.drawImage(heroFist, 9*cardW/10 - heroFist.getWidth()/2, (titleHeight - heroFist.getHeight())/2, null);
            // The title is narrowed to 70% of width so it clears the fist, which is centred at 90%
            // of card width.
            drawWrappedText(g2d, power.displayName, titleColour, cardW / 20, 0, (int) (cardW * 0.7), titleHeight);
        } else {
            drawWrappedText(g2d, power.displayName, titleColour, cardW / 20, 0, (int) (cardW * 0.9), titleHeight);
        }
         List<String> tokens = new ArrayList<>();
         // Splits on commas and drops empty pieces; "a=b" becomes "a: b", splitting only at the
         // first '='.
         for (String s: (extra == null ? new String[0] : extra.split(","))) {
             if (!s.isEmpty())
                tokens.add(String.join(": ", s.split("=", 2)));
         }
         // Each token line takes a tenth of card height from the description area, e.g. 2 tokens
         // leave 5/10 of cardH.
         int powerHeight = cardH * (7 - tokens.size())/10;
         int done = 0;
         for (String s: tokens) {
             // Lines stack upward from the bottom: with 2 tokens the first starts at cardH -
             // 2*cardH/10 and the second at cardH - cardH/10.
             drawWrappedText(g2d, s, Colours.GOLD.getColour(), cardW / 20, cardH - (cardH * (tokens.size() - done)/10), (int) (cardW * 0.9), (int) (cardH *0.1));
             done++;
         }
        drawWrappedText(g2d, power.powerDescription, textColour, cardW/20, cardH/4, (int) (cardW * 0.9), powerHeight);
        return img;
    }

    private static String getReason(JotunheimGame game, int playerToRender) {
        // Players are indexed 1 to numPlayers. The first other player with NYX gives LOST and with
        // CIRCE gives STOLEN; if neither is found, the result is DISABLED.
        for (int p = 1; p <= game.numPlayers; p++) {
            if (p != playerToRender) {
                switch (game.originalPowers[p]) {
                    case NYX:
                        return "LOST";
                    case CIRCE:
                        return "STOLEN";
                    default:
                        break;
                }
            }
        }
        return "DISABLED";
    }

    private static void drawWrappedText(Graphics2D g2d, String text, Color colour, int x, int y, int w, int h) {
        // The font is sized to fit the box, and the rendered image is centred in the w by h box at
        // (x, y).
        Font hfont = FontUtilities.bestFontForWrappedText(text, w, h);
        BufferedImage imgH = FontUtilities.createWrappedTextImage(text, hfont, colour, w, h, false);
        g2d.drawImage(imgH, x+(w-imgH.getWidth())/2, y+(h-imgH.getHeight())/2, null);
    }
}
