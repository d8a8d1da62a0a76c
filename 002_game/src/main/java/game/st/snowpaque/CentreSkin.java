/*
 * Builds the sprites that SnowpaqueGame.drawables selects by key: a jagged hexagon with an arm
 * pushed out on each side named in a six-bit mask. createGraphics calls draw once for each
 * supported mask. draw traces the outline, fills it with a white-to-blue radial gradient and
 * stores the image in the shared map under key(1, sides). kochLine is the recursive edge builder
 * that TipSkin also uses.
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

import world.piece.skin.BasePieceSkin;

public class CentreSkin extends BasePieceSkin {

    /**
     * Hexagon corner distance as a fraction of the cell radius; JOIN_SIZE, twice as large, is how
     * far arms reach.
     */
    static final double BASE_SIZE = 0.6;
    static final double JOIN_SIZE = 1.2;
    
    /**
     * Bit i marks the hexagon side that pass i of the loop in draw produces.
     */
    static final int NW = 0x01;
    static final int NE = 0x02;
    static final int  E = 0x04;
    static final int SE = 0x08;
    static final int SW = 0x10;
    static final int  W = 0x20; 
    
    @Override
    public int createGraphics(Topology t,int width,int height,Map<String, ImageSet> imageSets,int numPlayers,EnumSet<DisplayFlag> flags){
        // Sprites use a canvas twice the cell size so that arms reaching 1.2 × radius still fit.
        // For example, width=height=40 gives radius 20, an 80×80 canvas, hexagon corners 12 px
        // from the centre and arm tips 24 px from it.
        int spacing = Math.min(width,height);
        int radius = spacing/2;
        
        // Eighteen masks are built: no sides, each single side, the three opposite pairs, the six
        // pairs two sides apart and the two alternating triples. Masks with neighbouring sides set
        // get no image.
        draw(imageSets,width*2,height*2,radius,0);
        draw(imageSets,width*2,height*2,radius,NW);
        draw(imageSets,width*2,height*2,radius,NE);
        draw(imageSets,width*2,height*2,radius,E);
        draw(imageSets,width*2,height*2,radius,SE);
        draw(imageSets,width*2,height*2,radius,SW);
        draw(imageSets,width*2,height*2,radius,W);
        draw(imageSets,width*2,height*2,radius,NW+SE);
        draw(imageSets,width*2,height*2,radius,NE+SW);
        draw(imageSets,width*2,height*2,radius, E+W);
        draw(imageSets,width*2,height*2,radius,NW+E);
        draw(imageSets,width*2,height*2,radius,NE+SE);
        draw(imageSets,width*2,height*2,radius, E+SW);
        draw(imageSets,width*2,height*2,radius,SE+W);
        draw(imageSets,width*2,height*2,radius,NW+SW);
        draw(imageSets,width*2,height*2,radius,NE+W);
        draw(imageSets,width*2,height*2,radius,NW+E+SW);
        draw(imageSets,width*2,height*2,radius,NE+SE+W);
        
        // The returned spacing is the smaller cell side, not the doubled canvas size.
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

        // Starts at the corner at -150°, and each pass advances 60° and draws the side ending
        // there. Screen y grows downward, so pass 0 runs from -150° to -90° (straight up), the
        // upper-left side named by NW's bit 0, and the outline goes clockwise on screen.
        double angle = -5*Math.PI/6d;    // 0=+x-axis (right)
        for (int i=0; i<6; i++) {
            double startX = width /2+(        BASE_SIZE*radius*Math.cos(angle));
            double startY = height/2+(        BASE_SIZE*radius*Math.sin(angle));
            angle += Math.PI/3d;
            double endX   = width /2+(int)(   BASE_SIZE*radius*Math.cos(angle)); 
            double endY   = height/2+(int)(   BASE_SIZE*radius*Math.sin(angle));
            if (i==0) {
                // kochLine only appends lineTo, so the path has to be positioned here before the
                // first side.
                path.moveTo(startX, startY);
            }
            // For an arm, the side breaks out to two points at JOIN_SIZE, 30° and 15° back from
            // the side's end corner, for example -120° and -105° on the NW side. The straight
            // lineTo between them forms the arm's blunt tip.
            if ((sides&1<<i)!=0) {
                double sideAngle = angle-Math.PI/6d;
                double s1X  = width /2+(JOIN_SIZE*radius*Math.cos(sideAngle));
                double s1Y  = height/2+(JOIN_SIZE*radius*Math.sin(sideAngle));
                sideAngle += Math.PI/12d;
                double s2X  = width /2+(JOIN_SIZE*radius*Math.cos(sideAngle));
                double s2Y  = height/2+(JOIN_SIZE*radius*Math.sin(sideAngle));
                //
                kochLine(path,startX,startY,s1X,s1Y,0);
                path.lineTo(s2X,s2Y);
                kochLine(path,s2X,s2Y,  endX,  endY,0);
            }
            else {
                kochLine(path,startX,startY,  endX,  endY,0);
            }
        }
        
//gradient!
        Point2D centre = new Point2D.Float(width/2, height/2);
        float[] dists = {0.1f,0.5f,1.0f};
        Color clr_a = Color.WHITE;
        Color clr_b = new Color(200,200,255);
        Color clr_c = new Color(100,100,255);
        Color[] colours = {clr_a,clr_b,clr_c};
        // Beyond radius the paint stays the outer blue, so arm tips past the hexagon take the
        // darkest colour.
        RadialGradientPaint rgp = new RadialGradientPaint(centre,radius,dists,colours);
        g2d.setPaint(rgp);
        g2d.fill(path);
        
        
        // Negative offsets of half the canvas put the image's centre on the cell's anchor point.
        ImageSet imgSetA = new ImageSet(
                -width/2,
                -height/2,
                16,
                img_master
        );

        // Any existing entry with the same key is replaced.
        imageSets.put(
                key(1,sides),
                imgSetA
        );
    }

    
    
    static void kochLine(GeneralPath path,double startX,double startY,double endX,double endY,int depth){
        // This is the squared length, so the stop below fires for segments shorter than √10, about
        // 3.16 px.
        double dist = Math.abs((endX-startX)*(endX-startX)
                              +(endY-startY)*(endY-startY)
                              );
        // Called with depth 0, recursion goes two levels deep, so one call appends at most 16
        // segments.
        if (dist<10d || depth>1) {
            path.lineTo(endX,endY);
            return;
        }

        double deltaX = (endX-startX);
        double deltaY = (endY-startY);
        double segLenX = deltaX/3d;
        double segLenY = deltaY/3d;
        
        double spikeMultiplier = 1.5;
        
        // new vertices to build the line against: 2, 3 and 4
        double x2 = startX+segLenX;
        double y2 = startY+segLenY;
        // The spike point sits on the perpendicular through the midpoint, at 1.5 times a regular
        // Koch spike height (√3/2 × one third). It lies left of the direction of travel on screen,
        // so on draw's clockwise outline the spikes point outward. For example, a segment from
        // (0,0) to (30,0) peaks at (15, -13.0).
        double x3 = ((startX+endX)/2d)+Math.sqrt(3d)/2d*segLenY*spikeMultiplier;
        double y3 = ((startY+endY)/2d)-Math.sqrt(3d)/2d*segLenX*spikeMultiplier;
        double x4 = endX-segLenX;
        double y4 = endY-segLenY;
        
        kochLine(path,startX,startY,x2,y2,depth+1);
        kochLine(path,x2,    y2,    x3,y3,depth+1);
        kochLine(path,x3,    y3,    x4,y4,depth+1);
        kochLine(path,x4,    y4,  endX,endY,depth+1);
        
    }
    
    public static String key(int who,int sides) {
        // Sides is written in decimal, so key(1, NW+SW) gives "CentreSkin#1/17".
        return CentreSkin.class.getSimpleName()+"#"+who+"/"+sides;
    }

}
