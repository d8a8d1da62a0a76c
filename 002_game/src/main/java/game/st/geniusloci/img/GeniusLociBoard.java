/*
 * Maps a hex grid drawn on a background image to screen pixels, so that pieces and coordinate
 * labels line up with the picture at any panel size. prepare works out the margins, the row and
 * column steps and the origin from the scale held by the superclass. cellSize, drawLabels and
 * createPositions each call prepare first and then place cells through pixel.
 */
package game.st.geniusloci.img;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.ImageBackgroundSkin;
import world.board.skin.components.Labels;

public class GeniusLociBoard extends ImageBackgroundSkin
{
    /**
     * These fields are recomputed by prepare on every public call. origin is the pixel of row 0,
     * column 0; dX is the column step and dY the row step; wBorder and hBorder are the side
     * margins.
     */
    private Point origin;
    private int wBorder;
    private int hBorder;
    private int dX;
    private int dY;
    
    /**
     * Each row up moves half a column right and dY up, which skews the grid into hexes. With
     * origin (100,900), dX 356 and dY 308, row 2 column 1 gives x = 100+356+356 = 812 and y =
     * 900-616 = 284.
     */
    private final static Point pixel(int dX, int dY, Point origin, int row, int col)
    {
        int x = origin.x+col*dX+row*dX/2;
        int y = origin.y-row*dY;
        return new Point(x,y);
    }
    
    protected void prepare(int width,int height)
    {
        super.prepare(width, height);
        // When scaleX is smaller, the full panel width and the scaled image height are used;
        // otherwise the scaled image width and the full height. The borders split the leftover
        // space in two, with >>1 halving it.
        int w = (int)(scaleX<scaleY?width:scaleFactor * imgBitmap.getWidth());
        int h = (int)(scaleX<scaleY?scaleFactor * imgBitmap.getHeight():height);
        wBorder = (width - w) >> 1;
        hBorder = (height - h) >> 1;
        // u is 206 image pixels after scaling. dX is u times root 3 and dY is 1.5u, each truncated
        // to an even number so that dX/2 in pixel loses nothing; at scaleFactor 1 this gives dX
        // 356 and dY 308.
        int u = (int)(206*scaleFactor);
        dX = ((int)(u*Math.sqrt(3)))/2*2;
        dY = (((u*3)/2)/2)*2;
        // The origin lies 100 scaled image pixels from the left and 232 from the bottom, plus the
        // borders. Screen y grows downward, so oY is measured back from height.
        int oX = (int)(100*scaleFactor)+wBorder;
        int oY  = height - (int)(232*scaleFactor) - hBorder;
        origin = new Point(oX,oY);
    }
    
    public int cellSize(Topology topology, int width, int height)
    {
        prepare(width,height);
        // At scaleFactor 1 this is 308.
        return Math.min(dX,dY);
    }

    public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        prepare(width,height);
        // The anchors lie one step outside the grid: tl is above the top row and left of column 0,
        // br is below row 0 and right of the last column, and bl is below column 0.
        Point tl = pixel(dX, dY, origin, rows, -1);
        Point br = pixel(dX, dY, origin, -1, cols);
        Point bl = pixel(dX, dY, origin, -1, 0);
        int cX = dX/2;
        int cY = dY*2/3;

        String[] labelsX =  new String[cols];
        for(int x=0; x<cols; x++) labelsX[x] = Character.toString((char)('a'+x));

        // Top and bottom letters
        Font font = FontUtilities.findBestFontForLabelList(g2dBoard,"Ariel",Font.PLAIN,cX*2, cY*2, (Object[])labelsX);
        // Each label set is drawn in hi and then in lo one pixel up and left, so hi shows as an
        // edge around lo.
        Labels.createLabels(g2dBoard,hi,font,cX*2, cY*2, bl.x-cX/2, bl.y+cY/2,cX*2,0,4,cellsPerSide-1,labelsX.length,(Object[])labelsX);
        Labels.createLabels(g2dBoard,lo,font,cX*2, cY*2, bl.x-cX/2-1, bl.y+cY/2-1,cX*2,0,4,cellsPerSide-1,labelsX.length,(Object[])labelsX);

        Labels.createLabels(g2dBoard,hi,font,cX*2, cY*2, tl.x+cX/2, tl.y+cY/2,cX*2,0,8,0,cellsPerSide,(Object[])labelsX);
        Labels.createLabels(g2dBoard,lo,font,cX*2, cY*2, tl.x+cX/2-1, tl.y+cY/2-1,cX*2,0,8,0,cellsPerSide,(Object[])labelsX);

        // Row 0 is labelled 1.
        String[] labelsY =  new String[rows];
        for(int y=0; y<rows; y++) labelsY[y] = Integer.toString(y+1);

        font = FontUtilities.findBestFontForLabelList(g2dBoard,"Ariel",Font.PLAIN,cX*2, cY*2, (Object[])labelsY);
        // Left and right numbers
        Labels.createLabels(g2dBoard,hi,font,cX*2,cY*2,bl.x-2*cX-2, bl.y-cY,cX,-dY,2,cellsPerSide-1,labelsY.length,(Object[])labelsY);
        Labels.createLabels(g2dBoard,lo,font,cX*2,cY*2,bl.x-2*cX-2-1, bl.y-cY-1,cX,-dY,2,cellsPerSide-1,labelsY.length,(Object[])labelsY);

        // Numbers step cX right and dY up per row, the same skew that pixel uses, so each number
        // stays beside its row.
        Labels.createLabels(g2dBoard,hi,font,cX*2,cY*2,br.x+3, br.y-cY,cX,-dY,1,0,cellsPerSide,(Object[])labelsY);
        Labels.createLabels(g2dBoard,lo,font,cX*2,cY*2,br.x+3-1, br.y-cY-1,cX,-dY,1,0,cellsPerSide,(Object[])labelsY);
    }

    public List<XYZ> createPositions(Topology t,int width,int height)
    {
        // The list has rows*cols entries in row-major order, at index row*cols+col. Cells that
        // onBoard rejects get null, so every later entry keeps its index.
        List<XYZ> positions = new ArrayList<XYZ>();
        prepare(width,height);
       
        for(int row=0;row<rows;row++)
        {
          for(int col=0;col<cols;col++)
          {
              if(t.onBoard(col,row))
              {
                  Point pixel = pixel(dX,dY,origin,row,col);
                  positions.add(new XYZ(pixel.x,pixel.y));
              }
              else
              { 
                  positions.add(null);
              }
          }
        }

        return positions;
    }

}
