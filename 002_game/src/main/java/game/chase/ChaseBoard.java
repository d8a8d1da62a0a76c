package game.chase;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Labels;

/**
 * Chase board skin ...
 *
 */
public class ChaseBoard extends BaseBoardSkin {

    int sz   ;
    int dX   ;
    int dY   ;

    /**
     * pixel position of cell (row 0, col 0)
     */
    Point origin ;

    /**
     * corners of the board frame
     */
    Point[] frame ;

    /**
     * pixel centre of a cell on the skewed hex grid
     */
    static private Point pixel(final int dX, final int dY, Point origin, final int row, final int col) {
        // Each row up shifts the cell half a column right, which skews the grid into a rhombus;
        // e.g. dX=40 puts row 2, col 0 at origin.x+40.
        int x = origin.x + col * dX + (row * dX)/2 ;
        // Rows grow upward on screen, so y falls as the row rises.
        int y = origin.y - row * dY ;
        return (new Point(x,y)) ;
    }


    private void prepare(int width, int height) {
        // The board is wider than it is tall, so only two thirds of the width counts against the
        // height.
        int maxFit = Math.min(width*2/3,height) ;
        int marginOuter = maxFit / 12 ;
        int spacing = maxFit - 2 * marginOuter ;
        // (rounding everything to even for less headaches)
        sz = spacing ;
        // Packs cols cells plus the half-cell row skew into the spacing.
        sz =  (int)(sz / (cols + 0.5)) ;
        sz = sz / 2 * 2 ; // round to even
        sz++ ;
        // This sz is overwritten before it is used for cell pixels; dX and dY below set the cell
        // layout.
        sz = sz * cols + sz/2 ;

        Point boardCentre = new Point() ;
        boardCentre.setLocation(width/2, height/2) ;

        // Hex unit from the usable height shared over rows plus one cell of margin above and
        // below, e.g. maxFit 600, margin 50, rows 11 gives 0.75*500/13, which is 28.
        int u = (int)((0.75 * (maxFit - 2*marginOuter)) / (rows + 2)) ;
        // round to even
        u = u/2*2 ;
        // A hex is sqrt(3) units wide and 1.5 units per row in height; both are rounded down to
        // even so the halves taken later stay whole.
        dX = (int)(u * Math.sqrt(3.0)) ;
        dX = dX/2*2 ;
        dY = u * 3/2 ;
        dY = dY/2*2 ;

        // Centres the board across, allowing for the half-column shift that builds up over the
        // rows.
        int originX = boardCentre.x - (cols + (rows-1)/2) / 2 * dX ;
        int originY = boardCentre.y + dY * ((rows-1)/2) ;

        origin = new Point(originX , originY ) ;

        frame = new Point[4] ;
        // Frame corners sit one cell beyond the playing area on every side, so the edge strokes
        // pass outside the outer hexes.
        frame[0] = pixel(dX,dY,origin,rows,-1) ;
        frame[1] = pixel(dX,dY,origin,rows,cols) ;
        frame[2] = pixel(dX,dY,origin,-1,cols) ;
        frame[3] = pixel(dX,dY,origin,-1,-1) ;
        }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo , Color hi)
        {
        // clear area to silver colour. could be fancier and add wood graphic or resize/redraw on window resize
        prepare(width,height) ;
        g2dBoard.setColor(Colours.SILVER.getColour());
        g2dBoard.fillRect(0,0,width,height);
        }

    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo , Color hi)
        {
        prepare(width,height) ;
        // draw grid offset
        final int cX = dX/2 ;
        // dY is 1.5 units, so cY is one unit, the distance from centre to top vertex.
        final int cY = dY * 2/3 ;
        // Hex vertices clockwise from the top; the edge code indexes into this order.
        Point[] c = new Point[]
            {
            new Point(0, -cY),
            new Point(cX,-cY/2) ,
            new Point(cX, cY/2) ,
            new Point(0, cY) ,
            new Point(-cX, cY/2) ,
            new Point(-cX, -cY/2)
            } ;
        g2dBoard.setPaint(hi);
        // draw grid lines as hexes ...
        for (int row = 0; row < rows ; row++)
            {
            for (int col=0; col < cols ; col++)
               {
               // Topology takes (col,row), while pixel takes (row,col).
               if (!t.onBoard(col,row)) continue;
               // if on board, draw the edges ...
               Point px = pixel(dX,dY,origin,row,col) ;
               // First pass shifted one pixel right and up in the hi colour, then a lo pass below,
               // giving an embossed line.
               int pX = px.x+1 ;
               int pY = px.y-1 ;
               // draw in whole-hex form

               // full W edge
               g2dBoard.drawLine(pX+c[4].x,pY+c[4].y,pX+c[5].x,pY+c[5].y) ;
               // full NW edge
               g2dBoard.drawLine(pX+c[5].x,pY+c[5].y,pX+c[0].x,pY+c[0].y) ;
               // full NE edge
               g2dBoard.drawLine(pX+c[0].x,pY+c[0].y,pX+c[1].x,pY+c[1].y) ;
               // full E edge
               g2dBoard.drawLine(pX+c[1].x,pY+c[1].y,pX+c[2].x,pY+c[2].y) ;
               // SE edge only when that neighbour is off the board
               if (!t.onBoard(col+1,row-1))
                   {
                   g2dBoard.drawLine(pX+c[2].x,pY+c[2].y,pX+c[3].x,pY+c[3].y) ;
                   }
               // SW edge only when that neighbour is off the board
               if (!t.onBoard(col,row-1))
                   {
                   g2dBoard.drawLine(pX+c[3].x,pY+c[3].y,pX+c[4].x,pY+c[4].y) ;
                   }
               }
            }

        g2dBoard.setPaint(lo);
        // draw grid lines as hexes ...
        for (int row = 0; row < rows ; row++)
            {
            for (int col=0; col < cols ; col++)
               {
               if (!t.onBoard(col,row)) continue;

               Point px = pixel(dX,dY,origin,row,col) ;
               int pX = px.x ;
               int pY = px.y-2 ;
               // draw in whole-hex form
               // full W edge
               g2dBoard.drawLine(pX+c[4].x,pY+c[4].y,pX+c[5].x,pY+c[5].y) ;
               // full NW edge
               g2dBoard.drawLine(pX+c[5].x,pY+c[5].y,pX+c[0].x,pY+c[0].y) ;
               // full NE edge
               g2dBoard.drawLine(pX+c[0].x,pY+c[0].y,pX+c[1].x,pY+c[1].y) ;
               // full E edge
               g2dBoard.drawLine(pX+c[1].x,pY+c[1].y,pX+c[2].x,pY+c[2].y) ;
               // SE edge only when that neighbour is off the board
               if (!t.onBoard(col+1,row-1))
                   {
                   g2dBoard.drawLine(pX+c[2].x,pY+c[2].y,pX+c[3].x,pY+c[3].y) ;
                   }
               // SW edge only when that neighbour is off the board
               if (!t.onBoard(col,row-1))
                   {
                    g2dBoard.drawLine(pX+c[3].x,pY+c[3].y,pX+c[4].x,pY+c[4].y) ;
                   }
               }
            }
        // fill the hex of the topological centre cell in black
        XYZ centre = posns.get(t.cellCount()/2) ;
        System.out.println("" + centre.x + "," + centre.y) ;
        GeneralPath p = new GeneralPath() ;
        p.moveTo(centre.x+c[0].x,centre.y+c[0].y);
        for (int i=1;i<=5;i++)
            {
            p.lineTo(centre.x+c[i].x,centre.y+c[i].y) ;
            }
        p.closePath();
        g2dBoard.setPaint(Color.BLACK);
        g2dBoard.fill(p);
        }

        @Override
        public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color colorDk , Color colorLt)
            {
            prepare(width,height) ;
            // draw grid offset
            final int cX = dX/2 ;
            final int cY = dY * 2/3 ;

            // draw labels near each end of the board
            Point tl = pixel(dX,dY,origin,rows,-1) ;
            Point br = pixel(dX,dY,origin,-1,cols) ;
            Point bl = pixel(dX,dY,origin,-1,0) ;

            // find a font that fits the column letters
            String[] labelsX = new String[cols] ;
            for (int x=0;x<cols;x++) labelsX[x] = Character.toString((char)('a'+x)) ;
            Font font = FontUtilities.findBestFontForLabelList(g2dBoard,"Ariel", Font.PLAIN,2*cX,2*cY,labelsX) ;
            // Each label is drawn twice, light then dark one pixel up and left, giving a shadowed
            // look.
            Labels.createLabels(g2dBoard,colorLt, font,2*cX,2*cY,bl.x-cX/2,bl.y+cY/2,2*cX,0,4,labelsX);
            Labels.createLabels(g2dBoard,colorDk, font,2*cX,2*cY,bl.x-cX/2-1,bl.y+cY/2-1,2*cX,0,4,labelsX);
            Labels.createLabels(g2dBoard,colorLt, font,2*cX,2*cY,tl.x+cX/2,tl.y+cY/2,2*cX,0,8,labelsX);
            Labels.createLabels(g2dBoard,colorDk, font,2*cX,2*cY,tl.x+cX/2-1,tl.y+cY/2-1,2*cX,0,8,labelsX);
            String[] labelsY = new String[rows] ;
            for (int y=0;y<rows;y++) labelsY[y] = Integer.toString(y+1) ;
            font = FontUtilities.findBestFontForLabelList(g2dBoard,"Ariel", Font.PLAIN,2*cX,2*cY,labelsY) ;
            // Row labels step cX across and -dY up per row, which follows the skew of the left
            // edge.
            Labels.createLabels(g2dBoard,colorLt, font,2*cX,2*cY,bl.x-2*cX - 2,bl.y - cY,cX,-dY,2,labelsY);
            Labels.createLabels(g2dBoard,colorDk, font,2*cX,2*cY,bl.x-2*cX - 2-1,bl.y - cY-1,cX,-dY,2,labelsY);

            Labels.createLabels(g2dBoard,colorLt, font,2*cX,2*cY,br.x + 3,br.y - cY,cX,-dY,1,labelsY);
            Labels.createLabels(g2dBoard,colorDk, font,2*cX,2*cY,br.x + 3-1,br.y - cY-1,cX,-dY,1,labelsY);

            }

    @Override
    public void drawHandicaps(Graphics2D g2dBoard, Topology t, int width, int height, Color lo , Color hi)
        {
        }

    @Override
    public void drawSides(Graphics2D g2dBoard, Topology t, int width, int height, Color lo , Color hi)
        {
        prepare(width,height);
        // draw two edges in white, two in black ...
        Stroke stroke = new BasicStroke(9f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND) ;
        g2dBoard.setStroke(stroke);

        // White marks the top and bottom edges and black the two sides, following the frame corner
        // order 0 to 3.
        g2dBoard.setPaint(Color.WHITE);
        // top edge, 0 - 1
        g2dBoard.drawLine(frame[0].x,frame[0].y,frame[1].x,frame[1].y) ;
        // bottom edge, 2 - 3
        g2dBoard.drawLine(frame[2].x,frame[2].y,frame[3].x,frame[3].y) ;
        // side edges
        g2dBoard.setPaint(Color.BLACK);
        g2dBoard.drawLine(frame[3].x,frame[3].y,frame[0].x,frame[0].y) ;
        g2dBoard.drawLine(frame[1].x,frame[1].y,frame[2].x,frame[2].y) ;
        }

    @Override
    public List<XYZ> createPositions(Topology t, int width , int height) {
        prepare(width,height) ;
        // cell-to-pixels here ...
        // we want a big array that maps first to last, as single-dimensional
        List<XYZ> positions = new ArrayList<>() ;
        // Row-major order with null for off-board cells keeps the list index equal to
        // row*cols+col.
        for (int row=0; row <rows; row++)
            {
            for (int col=0; col < cols ; col++)
                {
                if (!t.onBoard(col, row))
                    {
                    positions.add(null) ;
                    continue;
                    }
                Point px = pixel(dX,dY,origin,row,col) ;
                positions.add(new XYZ(px.x,px.y)) ;
                }
            }
        return positions;
    }

    @Override
    public int cellSize(Topology topology, int width, int height)
        {
        int r = topology.dimensions()[1] ;
        int maxFit = Math.min(width*2/3,height) ;
        int marginOuter = maxFit / 12 ;
        // Repeats the hex unit from prepare without needing a call to it; keep the two in step.
        int u = (int)((0.75 * (maxFit - 2*marginOuter)) / (r + 2)) ;
        // round to even
        u = u/2*2 ;
        // Roughly the hex width (sqrt(3) units), slightly under so pieces fit inside the cell.
        return (int)(1.65 * u) ;
        }


    }
