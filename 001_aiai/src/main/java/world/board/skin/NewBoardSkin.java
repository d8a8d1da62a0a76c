/*
 * Builds one background image for a rectangular board from a list of layer descriptions read from
 * JSON, and works out the cell size and cell pixel positions used to place pieces. init must run
 * first: it reads the grid dimensions from the topology and turns each "boardLayers" entry into a
 * Layer. createGraphics then takes geometry from a grid layer, draws the table layer as the base
 * image, paints every layer enabled by the display flags onto it, and stores the result under
 * "background". The drawing helpers share the rows, cols, cellSize and posns fields, so they rely
 * on that order.
 */
package world.board.skin;

import aiai.core.domain.game.Game;
import aiai.core.graphics.FeltTexture;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.board.skin.components.Grids;
import world.board.skin.components.Labels;

public class NewBoardSkin implements BoardSkin
//--------------------------------------------------------------------------------------------------
{
    /**
     * Chooses the texture drawTable uses; the "tableType" string must match a constant name
     * exactly, because valueOf throws on anything else.
     */
    private enum TableType {WOOD,FELT};

    /**
     * One layer parsed from a JSON object; its position and size are fractions of the full image,
     * turned into pixels inside createGraphics.
     */
    private static final class Layer
    //----------------------------------------------------------------------------------------------
    {

        /**
         * Offsets and size are fractions of the image: xOff 0.1 on a 600-pixel-wide image places
         * the layer at pixel 60, and width and height default to 1 so a layer without them spans
         * the whole image.
         */
        final double x;
        final double y;
        final double w;
        final double h;
        /**
         * Rotation in radians, used by AffineTransform.getRotateInstance; grid layers must keep it
         * at 0 because cellSize and calcPositions throw otherwise.
         */
        final double angle;
        /**
         * Shading colours read as packed int RGB values; a missing key gives 0, which is black.
         */
        final Color lo;
        final Color hi;
        /**
         * Selects both the drawing method in createGraphics and the display flag that must be
         * present for the layer to be painted.
         */
        final DisplayFlag type;
        /**
         * The raw JSON is kept so drawers can read their own keys, such as "boundaries",
         * "tableType", "thickness" or "colours".
         */
        final Object jsonParams;
        public Layer(Object json)
        {
            x=JSONUtilities.findDouble(json, "xOff",  0);
            y=JSONUtilities.findDouble(json, "yOff",  0);
            w=JSONUtilities.findDouble(json, "width",   1);
            h=JSONUtilities.findDouble(json, "height",  1);
            angle=JSONUtilities.findDouble(json, "angle",  0);
            lo = new Color(JSONUtilities.findInt(json, "colourLo",  0));
            hi = new Color(JSONUtilities.findInt(json, "colourHi",  0));
            // A missing "type" yields an empty name, which valueOf rejects with
            // IllegalArgumentException, so every layer entry needs a valid DisplayFlag name.
            type = DisplayFlag.valueOf(JSONUtilities.findString(json, "type",""));
            this.jsonParams=json;
        }
    }

    /**
     * Filled in init from the topology dimensions, cols from index 0 and rows from index 1.
     */
    protected int rows,cols;
    /**
     * Taken from the topology's "size" parameter, falling back to the larger of rows and cols.
     */
    protected int cellsPerSide;
    private List<Layer> layers = new ArrayList<Layer>();
    /**
     * Side length in pixels of one square cell, set by createGraphics from the grid layer and
     * returned by getCellSize.
     */
    protected int cellSize;
    /**
     * Pixel centre of each cell, indexed by cell number, with y measured up from the bottom of the
     * full image.
     */
    protected  List<XYZ> posns;

    @Override
    /**
     * Create the graphics with the supplied information.
     *
     * @param t the topology of the board
     * @param width the width to create it at
     * @param height the height to create it at
     * @param imageSets a map that we return the images that we create in
     * @param numPlayers the number of players
     * @param dispFlags flags that say what to display
     * @return the size of a cell
     */
    public int createGraphics(final Topology t, int width, int height,
                              final Map<String, ImageSet> imageSets,final int numPlayers,
                              EnumSet<DisplayFlag> dispFlags)
    //----------------------------------------------------------------------------------------------
    {
        // dw and dh are a layer's pixel offset, lw and lh its pixel size, recomputed for each
        // layer.
        int dw,dh,lw,lh;
        // First pass takes the board geometry from the grid layers; if there are several, the last
        // one wins.
        for (Layer l:layers)
        {
            if ((l.type==DisplayFlag.GRID)||(l.type==DisplayFlag.DIAMOND_GRID))
            {
                // For example, a width fraction of 0.8 on a 500-pixel image gives a 400-pixel
                // layer; the int cast truncates.
                lw=(int)(l.w*width);
                lh=(int)(l.h*height);
                dw=(int)(l.x*width);
                dh=(int)(l.y*height);

                cellSize=cellSize(t,lw,lh,l.angle);
                posns=calcPositions(t,dw,dh,lw,lh,height,l.angle);
            }
        }

        // Zero means no grid layer set the size, or the grid area is narrower than two pixels plus
        // one pixel per cell.
        if (cellSize==0) throw new UnsupportedOperationException("A grid is necessary for calculation " +
                                                                 "of board coordinates");

        // On very small boards the geometry is still computed and returned, but no image is put
        // into imageSets.
        if ((width<100)||(height<100))
        {
            System.out.println(width+"x"+height+" is too small for a board. Rendering will be skipped.");
            return cellSize; //don't try to do anything on too small a board.
        }

        BufferedImage limg=null;
        Graphics2D layer2d;
        // Second pass builds the base image from the table layer, at its scaled size; its offsets
        // are not applied and the last table layer wins.
        for (Layer l:layers)
        {
            if (l.type==DisplayFlag.TABLE)
            {
                lw=(int)(l.w*width);
                lh=(int)(l.h*height);
                limg=drawTable(t,lw,lh,l.lo,l.hi,l.jsonParams);
            }
        }

        if (limg==null)
        {
            throw new UnsupportedOperationException("Can't find a table (base board layer)");
        }

        // Every remaining layer is composited through this graphics onto the table image.
        Graphics2D g2d = limg.createGraphics();
        BufferedImage temp;
        for (Layer l:layers)
        {
                // Layers whose type is not among the display flags are not drawn at all.
                if (!dispFlags.contains(l.type)) continue;
                lw=(int)(l.w*width);
                lh=(int)(l.h*height);
                dw=(int)(l.x*width);
                dh=(int)(l.y*height);
                temp=null;

                // When this condition holds the layer draws straight onto the table image at its
                // origin, and its offset is not applied; otherwise it draws into its own
                // transparent image, which is placed at (dw, dh) below.
                if ((l.w==1.0)&&(lh==1))
                {
                   layer2d = g2d;
                }
                else
                {
                    temp= new BufferedImage(lw,lh,BufferedImage.TYPE_INT_ARGB);
                    layer2d = temp.createGraphics();
                }

                switch(l.type)
                {
                    case BOARD:
                    {
                        drawBoard(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);
                        break;
                    }
                    case GRID:   {drawGrid(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams,false); break;}
                    case ADJACENCIES:    {drawAdjacencies(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);break;}
                    case OUTER_LABELS: {drawOuterLabels(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);break;}
                    case INNER_LABELS:   {drawInnerLabels(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);break;}
                    case HANDICAPS:   {drawHandicaps(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);break;}
                    case SIDES:   {drawSides(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams);break;}
                    // Draws the grid with the diamond option; control then falls into the TABLE
                    // case's break.
                    case DIAMOND_GRID: {drawGrid(layer2d,t,lw,lh,l.lo,l.hi,l.jsonParams,true);}
                    case TABLE:        break;
                }

                if (temp==null) continue;

                // A rotated layer is turned about its centre and copied into a square canvas whose
                // side is lw times the square root of 2, so a 400-pixel layer gives a 565-pixel
                // canvas.
                if (l.angle!=0)
                {
                    AffineTransform tx = AffineTransform.getRotateInstance(l.angle, lw/2, lh/2);
                    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
                    BufferedImage rot = new BufferedImage((int)(lw*Math.sqrt(2.0)),
                                                          (int)(lw*Math.sqrt(2.0)),
                                                          BufferedImage.TYPE_INT_ARGB);
                    Graphics2D rot2d = rot.createGraphics();
                    rot2d.drawImage(op.filter(temp, null), 0, 0, null);
                    temp=rot;
                }
                g2d.drawImage(temp,dw,dh,null);
        }

        // The composed table image is the only image produced, stored under the key that
        // displayKeys returns.
        imageSets.put("background",new ImageSet(0,0,0,limg));
        return cellSize;
     }

    @Override
     /**
    * Get a set of keys to choose from the current images
    * @return keys to the appropriate images
    */
    public String[] displayKeys(Object state)
    //---------------------------------------------------------------------------------------
    {
        // The same single key is returned whatever the state, matching the one image
        // createGraphics stores.
        return new String[]{"background"};
    }

    @Override
    public void init(final Object resolver, Object json)
    //--------------------------------------------------------------------------------------
    {
        // The empty defaults map is passed to findList as the fallback for "boardLayers".
        Map<String, Object> defaults = mglDefaults();
        Topology t;
        // The resolver may be a Game, whose topology is used, or a Topology itself; any other type
        // fails the cast with ClassCastException.
        if (resolver instanceof Game)
        {
            Game g=(Game)resolver;
            t=g.topology();
        }
        else
            t=(Topology)resolver;

        rows=t.dimensions()[1];
        cols=t.dimensions()[0];
        cellsPerSide=JSONUtilities.findInt(t.parameters(), "size", Math.max(rows,cols));

        List<Object> list = JSONUtilities.findList(json,"boardLayers",defaults);
        for (Object o:list) layers.add(new Layer(o));
    }

    /**
     * Leaves a two-pixel margin and takes the smaller spacing so cells stay square: a 400x300 area
     * with 8 columns and 6 rows gives min(398/8, 298/6) = min(49, 49) = 49.
     */
    protected int cellSize(Topology t,int width,int height,double angle)
    //-----------------------------------------------------------------------------------------------------------
    {
        if (angle!=0) throw new UnsupportedOperationException("Rotated grids not supported yet");
        int spacingX;
        int spacingY;
        spacingX = (width-2)/cols;
        spacingY = (height-2)/rows;
        return Math.min(spacingX,spacingY);
    }

    protected  List<XYZ> calcPositions(Topology t,int dx,int dy,int width,int height,int realHeight,double angle)
    //----------------------------------------------------------------------------------------------------
    {
        if (angle!=0) throw new UnsupportedOperationException("Rotated grids not supported yet");
        posns = new ArrayList<XYZ>();
        // Centres the grid in the layer: with width 400, cellSize 49 and 8 columns the offset is
        // (400 - 392) / 2 = 4.
        int offsetX = (width - cellSize * cols) / 2 ;
        int offsetY = (height - cellSize * rows) / 2;
        for (int c = 0; c < t.cellCount(); c++)
        {
            int[] coords = t.getCell(c).gridPos;
            // Each cell's grid position is scaled to its pixel centre: column 2 in that example
            // gives 4 + dx + 98 + 24 = 126 + dx.
            int x = offsetX + dx + coords[0] * cellSize+ cellSize / 2;
            int y = offsetY + dy + coords[1] * cellSize+ cellSize / 2;
            // y is flipped against the full image height, not the layer height.
            posns.add(new XYZ(x, realHeight - y));
        }

        return posns;
    }

    /**
     * With boundaries on, the grid outlines cols by rows cells; with them off it starts half a
     * cell in and draws one fewer cell each way, so its lines run through the cell centres.
     */
    protected void drawGrid(Graphics2D g2dBoard,Topology t,int width,int height,Color lo, Color hi,Object json,boolean diamond)
    //--------------------------------------------------------------------------------------------------------------------
    {
        boolean showBoundaries=JSONUtilities.findBoolean(json, "boundaries", true);
        if (showBoundaries)
        {
            int offsetX = (width - cellSize * cols) / 2 ;
            int offsetY = (height - cellSize * rows) / 2 ;
            Grids.rectangleGrid(g2dBoard, width, height, offsetX, offsetY, cols, rows, cellSize, cellSize, null, lo, hi,diamond);
        }
        else
        {
            int offsetX = (width - cellSize * cols) / 2 + cellSize/2;
            int offsetY = (height - cellSize * rows) / 2 + cellSize/2;
            Grids.rectangleGrid(g2dBoard, width, height, offsetX, offsetY, cols-1, rows-1, cellSize, cellSize, null, lo, hi,diamond);
        }
    }

    @Override
    public String describeMe()
    //------------------------
    {
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "skin"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
    }

    @Override
    public Map<String,Object> mglDefaults()
    //-------------------------------------
    {
        Map<String, Object> defaults = new HashMap<String, Object>();
        return defaults;
    }

    /**
     * Returns a transparent ARGB image of the given size.
     */
    protected final static BufferedImage newImage(int width,int height)
    //-----------------------------------------------------------------------------------------------------
    {
        BufferedImage imgBoard;
        Graphics2D g2dBoard;
        imgBoard = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g2dBoard = imgBoard.createGraphics();
        g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return imgBoard;
    }

    protected BufferedImage drawTable(Topology t,int width, int height, Color bgLo, Color bgHi, Object params)
    //------------------------------------------------------------------------------------------------------------------
    {
        BufferedImage bgTexture;
        // A missing key defaults to FELT, and every constant other than WOOD produces the felt
        // texture.
        String type = JSONUtilities.findString(params, "tableType", "FELT");
        TableType tt = TableType.valueOf(type);
        switch (tt)
        {
            case WOOD:
            {
                bgTexture = new WoodTexture(width, height, bgLo, bgHi);
                break;
            }
            default:
            {
                bgTexture = FeltTexture.createArbitraryBackground(bgLo,bgHi, width, height);
                break;
            }
        }

        return  bgTexture;
    }
//--------------------------------------------------------------------------------------------------

    protected void drawAdjacencies(Graphics2D g2dBoard,Topology t,int width,int height,Color bgLo, Color bgHi,Object json)
    {
        // Only live cells start lines, but they may reach any neighbour that has a position.
        int[] liveCells=t.liveCells();
        for (int cell:liveCells)
        {
            XYZ cellPos=posns.get(cell);
            for (int ncell:t.neighbours()[cell])
            {
                XYZ nPos=posns.get(ncell);
                if (nPos==null) continue;

                // Halving with a shift: cells at x 100 and 200 give a midpoint of 150, then a
                // start at 125 and an end at 175, which is the middle half of the span.
                int midX=(cellPos.x + nPos.x)>>1;
                int midY=(cellPos.y + nPos.y)>>1;

                // draw only the middle half of the line between the two cells
                int sX=(cellPos.x + midX)>>1;
                int sY=(cellPos.y + midY)>>1;
                int eX=(midX + nPos.x)>>1;
                int eY=(midY + nPos.y)>>1;

                // The line is drawn three times: a highlight offset up-left, a shadow offset
                // down-right, and a blended centre line. The blend averages each colour channel
                // separately.
                g2dBoard.setColor(bgHi);
                g2dBoard.drawLine(sX-1, sY-1, eX-1, eY-1);
                g2dBoard.setColor(bgLo);
                g2dBoard.drawLine(sX+1, sY+1, eX+1, eY+1);
                g2dBoard.setColor(new Color((bgLo.getRed()+bgHi.getRed())/2, (bgLo.getGreen()+bgHi.getGreen())/2, (bgLo.getBlue()+bgHi.getBlue())/2));
                g2dBoard.drawLine(sX, sY, eX, eY);
            }
        }
    }

    @Override
    public int getCellSize()
    {
        return cellSize;
    }

    @Override
    public List<XYZ> getPositions()
    {
        return posns;
    }

    protected void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json)
    {
        // Computes its own square size from the layer instead of using cellSize: a 400x300 layer
        // with 8 columns and 6 rows gives 50, so a 400x300 wood panel is drawn at (0, 0).
        int size = Math.min(width / cols, height / rows);
        int w = size * cols;
        int h = size * rows;
        int oX = (width - w) / 2;
        int oY = (height - h) / 2;
        BufferedImage imgWood = new WoodTexture(w, h, lo, hi);
        g2dBoard.drawImage(imgWood, oX, oY, null);
    }

    protected void drawOuterLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json)
    //---------------------------------------------------------------------------------------------------------------
    {
        // Centres the labelled area the same way calcPositions centres the grid.
        int dx=(width-cols*cellSize)/2;
        int dy=(height-rows*cellSize)/2;
        Labels.labelSquareGrid(g2dBoard,cellSize,cellSize, cols, rows,240,dx,dy,cols*cellSize,height-cellSize/2+5);
    }

    protected void drawInnerLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json)
    {
        // The hints are set on the graphics passed in; when that is the shared table graphics they
        // stay in effect for the layers drawn after this one.
        g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

        for (int cell:t.liveCells())
        {
            XYZ posn=posns.get(cell);
            String label=t.cellToDescription(cell);
            // Each label is drawn three times, highlight offset up-left, shadow offset down-right
            // and a blended colour on top, to give an embossed look centred on the cell.
            BufferedImage high = FontUtilities.createTextImage(label, 0.6, hi,
                                                       cellSize, cellSize);
            BufferedImage front = FontUtilities.createTextImage(label, 0.6,  new Color((hi.getRed()+lo.getRed())/2, (hi.getGreen()+lo.getGreen())/2, (hi.getBlue()+lo.getBlue())/2),
                    cellSize, cellSize);
            BufferedImage low = FontUtilities.createTextImage(label, 0.6, lo,
                                                       cellSize, cellSize);
            g2dBoard.drawImage(high,posn.x-high.getWidth()/2-1,posn.y-high.getHeight()/2-1,null);
            g2dBoard.drawImage(low,posn.x-low.getWidth()/2+1,posn.y-low.getHeight()/2+1,null);
            g2dBoard.drawImage(front,posn.x-front.getWidth()/2,posn.y-front.getHeight()/2,null);
        }
    }



    protected void drawHandicaps(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi, Object json)
    {
    }

    protected void drawSides(Graphics2D g2dBoard, Topology top, int width, int height, Color lo, Color hi, Object json)
    {

        // The border width is a fraction of the smaller side: a 500x400 layer with the default
        // 0.01 gives 4 pixels.
        int thickness=(int)(Math.min(width,height)*JSONUtilities.findDouble(json,"thickness",0.01));
        // Uses the same square-size calculation as drawBoard, so the frame hugs the wood panel.
        int size = Math.min(width / cols, height / rows);
        int w = size * cols;
        int h = size * rows;
        int oX = (width - w) / 2;
        int oY = (height - h) / 2;
        // The list needs at least four numeric entries, used in order for the top, right, bottom
        // and left strips.
        List<Object> colours=JSONUtilities.findList(json,"colours",null);
        int[] TL={oX,oY};
        int[] TR={width-1-oX,oY};
        int[] BL={oX,height-1-oY};
        int[] BR={width-1-oX,height-1-oY};
        int[] ITL={oX+thickness,oY+thickness};
        int[] ITR={width-1-thickness-oX,thickness+oY};
        int[] IBL={thickness+oX,height-1-thickness-oY};
        int[] IBR={width-1-thickness-oX,height-1-thickness-oY};

        // Each strip is a quadrilateral from two outer corners to the matching inner corners, so
        // the four strips meet on the diagonals and form a mitred frame.
        int[][][] AREAS=
        {
                {TL,TR,ITR,ITL},
                {TR,BR,IBR,ITR},
                {BR,BL,IBL,IBR},
                {BL,TL,ITL,IBL},
        };

        for (int i=0;i<AREAS.length;i++)
        {
            g2dBoard.setPaint(new Color(((Number)colours.get(i)).intValue()));
            int[] x={AREAS[i][0][0], AREAS[i][1][0], AREAS[i][2][0], AREAS[i][3][0]};
            int[] y={AREAS[i][0][1], AREAS[i][1][1], AREAS[i][2][1], AREAS[i][3][1]};
            g2dBoard.fillPolygon(x,y,x.length);
        }




    }


}
