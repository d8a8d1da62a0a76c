/*
 * Renders hexagonal piece images into the shared map of image sets. For each of three styles,
 * indexed by who, it paints one filled and outlined hexagon as a master image. Style 0 is stored
 * plain. Styles 1 and 2 each get eleven pulse variants, each a fresh copy of the master with
 * glowing lines drawn between corners of a smaller inset hexagon. Every entry is stored under a
 * string built by key, so a lookup must use the same who/type/rotation triple.
 */
package game.pulse;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class PulsePieceSkin extends BasePieceSkin {
    @Override
    public int createGraphics(Topology t, int width, int height, final Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        // Returned as the spacing; for a 64x48 area it is 48.
        int spacing = Math.min(width,height);
        // fills and edges are indexed by style (who), while pulse is indexed by pulse type.
        Colours[] fills = {Colours.SILVER,Colours.WHITE,Colours.BLACK};
        Colours[] edges = {Colours.SILVER,Colours.ALICE_BLUE,Colours.GRAPHITE};
        Colours[] pulse = {Colours.GREEN,Colours.BLUE,Colours.RED};

        for (int who=0; who<=2; ++who)
        {
            int ch = width/2;
            int cw = height/2;
            // draw a hexagon
            int dw = (int)(height * Math.sqrt(3d)/4);
            // Corners run clockwise from the upper-left; corner 1 is the top point and corner 4
            // the bottom point, both on column ch.
            int[][] points =
            {
                    { ch-dw, height/4 },
                    { ch,    0 },
                    { ch+dw, height/4 },
                    { ch+dw, 3*height/4 },
                    { ch,    height },
                    { ch-dw, 3*height/4 },
            };
            // Inset amounts for the inner hexagon, using integer division: dw 27 gives iw =
            // 27/5*3/2 = 7, and height 64 gives ih = 6.
            int ih = height/10;
            int iw = dw/5*3/2;
            int[][] inner =
           {
                    { ch-dw+iw, height/4 + ih },
                    { ch, ih*3/2 },
                    { ch+dw-iw, height/4 + ih },
                    { ch+dw-iw, 3*height/4 - ih },
                    { ch, height - ih*3/2 },
                    { ch-dw+iw, 3*height/4 - ih },
                };

            BufferedImage imgMaster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = imgMaster.createGraphics();
            final GeneralPath path = new GeneralPath();
            path.moveTo(points[0][0],points[0][1]);
            for(int i = 1; i< points.length; i++) {
                path.lineTo(points[i][0], points[i][1]);
            }
            path.closePath();
            g2d.setColor(fills[who].getColour());
            g2d.fill(path);
            g2d.setColor(edges[who].getColour());
            g2d.draw(path);

            // Style 0 has no pulse lines, so only the plain hexagon is stored, under key(0,0,0).
            if (who==0)
            {
                // add an empty piece
                final ImageSet imgSet = new ImageSet(-ch, -cw, 16, imgMaster);
                imageSets.put(key(who,0,0),imgSet);
                continue;
            }
            // pairs of inner-hexagon corners to join, per pulse type and rotation
            int[][][] linePairs = new int[][][]
            {
                    new int[6][],
                    new int[3][],
                    new int[2][]
            };
            int i=0;
            linePairs[1][i++] = new int[]{0,1,3,4};
            linePairs[1][i++] = new int[]{1,2,4,5};
            linePairs[1][i++] = new int[]{2,3,5,0};
            
            i=0;
            linePairs[0][i++] = new int[]{0,1}; // sides
            linePairs[0][i++] = new int[]{1,2};
            linePairs[0][i++] = new int[]{2,3};
            linePairs[0][i++] = new int[]{3,4};
            linePairs[0][i++] = new int[]{4,5};
            linePairs[0][i++] = new int[]{5,0};

            i=0;
            linePairs[2][i++] = new int[]{0,1,2,3,4,5};
            linePairs[2][i++] = new int[]{1,2,3,4,5,0};

            for(int type=0; type<3; ++type)
            {
                int rot=0;
                for(int [] pts : linePairs[type])
                {
                    // Each variant starts from a new copy of the master, so lines drawn for
                    // earlier rotations are not carried over.
                    BufferedImage img = ImageProcessing.deepCopy(imgMaster);
                    Graphics2D g2d2 = img.createGraphics();

                    for(int off=0;off<pts.length;off += 2)
                    {
                        Line2D line = new Line2D.Float(inner[pts[off]][0],inner[pts[off]][1],inner[pts[off+1]][0], inner[pts[off+1]][1]);
                        ImageProcessing.drawWithGlowingOutline(g2d2, pulse[type].getColour(), line, 1, dw/2, 2);
                    }
                    // add the piece

                    ImageSet imgSet = new ImageSet(-ch, -cw, 16, img);
                    // rot counts the entries in the type's row, so keys for styles 1 and 2 cover
                    // type 0 rotations 0..5, type 1 rotations 0..2 and type 2 rotations 0..1.
                    imageSets.put(key(who,type,rot),imgSet);
                    ++rot;
                }
            }
        }

        return spacing;
    }
    /**
     * Builds the lookup string as the simple class name, '#', who, '/', sides, '/', rotation;
     * key(1,2,1) gives "PulsePieceSkin#1/2/1". createGraphics passes the pulse type as sides.
     */
    public static String key(int who,int sides,int rotation)
    {
        return new StringBuilder().append(PulsePieceSkin.class.getSimpleName()).append("#").append(who).append("/").append(sides).append("/").append(rotation).toString();
    }


}
