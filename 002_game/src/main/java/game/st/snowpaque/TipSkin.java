/*
 * Draws the six arm-end sprites used for cells with one occupied neighbour: a narrow jagged wedge
 * pointing toward that side. Its static draw and key hide CentreSkin's, so its images are stored
 * under TipSkin keys, while kochLine and the size constants come from CentreSkin.
 */
package game.st.snowpaque;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

public class TipSkin extends CentreSkin {


    @Override
    public int createGraphics(Topology t,int width,int height,Map<String, ImageSet> imageSets,int numPlayers,EnumSet<DisplayFlag> flags){
        int spacing = Math.min(width,height);
        int radius = spacing/2;

        // Only single-bit masks are built, so no image exists for a zero mask or for combined
        // masks.
        draw(imageSets,width*2,height*2,radius,NW);
        draw(imageSets,width*2,height*2,radius,NE);
        draw(imageSets,width*2,height*2,radius,E);
        draw(imageSets,width*2,height*2,radius,SE);
        draw(imageSets,width*2,height*2,radius,SW);
        draw(imageSets,width*2,height*2,radius,W);

        return spacing;
    }


    /**
     * Defined against +ve x-axis.
     * 
     */
    private static void draw(Map<String, ImageSet> imageSets,int width,int height,int radius, int sides) {

        BufferedImage img_master = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)img_master.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

        GeneralPath path = new GeneralPath();
        path.setWindingRule(GeneralPath.WIND_NON_ZERO);

        // A base angle of -75° gives NE, and each case rotates it by a multiple of 60°; any other
        // mask keeps the NE angle.
        double angle = -5*Math.PI/12d;    // 0=+x-axis (right)
        switch(sides) {
            case NW:  angle+=5*Math.PI/3;  break;
            case NE:  angle+=0;  break;
            case E:   angle+=Math.PI/3;  break;
            case SE:  angle+=2*Math.PI/3;  break;
            case SW:  angle+=3*Math.PI/3;  break;
            case W:   angle+=4*Math.PI/3;  break;
            default:    break;
        }

        // The wide end is two points at JOIN_SIZE, 30° apart, for example -75° and -45° for NE.
        double endX = width /2+JOIN_SIZE*radius*Math.cos(angle);
        double endY = height/2+JOIN_SIZE*radius*Math.sin(angle);
        angle += Math.PI/6d;
        double startX  = width /2+JOIN_SIZE*radius*Math.cos(angle);
        double startY  = height/2+JOIN_SIZE*radius*Math.sin(angle);
        // The narrow point lies at BASE_SIZE opposite the start point, for example 135° for NE, so
        // the wedge crosses the centre.
        angle += Math.PI;
        double oppX = width/2+BASE_SIZE*radius*Math.cos(angle);
        double oppY = height/2+BASE_SIZE*radius*Math.sin(angle);
        //
        path.moveTo(startX, startY);
        // Each long side is split in half before kochLine so both halves get their own jagged
        // detail; the lineTo back to start leaves the wide end straight.
        kochLine(path,startX,startY,(startX+oppX)/2d,(startY+oppY)/2d,0);
        kochLine(path,(startX+oppX)/2d,(startY+oppY)/2d,  oppX,  oppY,0);
        kochLine(path,oppX,oppY,(oppX+endX)/2d,(oppY+endY)/2d,0);
        kochLine(path,(oppX+endX)/2d,(oppY+endY)/2d,  endX,  endY,0);
        path.lineTo(startX, startY);
        
//gradient!
        Point2D centre = new Point2D.Float(width/2, height/2);
        float[] dists = {0.1f,0.5f,1.0f};
        Color clr_a = Color.WHITE;
        Color clr_b = new Color(200,200,255);
        Color clr_c = new Color(100,100,255);
        Color[] colours = {clr_a,clr_b,clr_c};
        RadialGradientPaint rgp = new RadialGradientPaint(centre,radius,dists,colours);
        g2d.setPaint(rgp);
        g2d.fill(path);
        
        ImageSet imgSetA = new ImageSet(
                -width/2,
                -height/2,
                16,
                img_master
        );

        // The unqualified key here resolves to TipSkin.key, giving keys such as "TipSkin#1/4" for
        // E.
        imageSets.put(
                key(1,sides),
                imgSetA
        );
    }

    
    
    public static String key(int who,int sides) {
        return TipSkin.class.getSimpleName()+"#"+who+"/"+sides;
    }


}
