/*
 * Renders a board of pentagon and heptagon cells and maps cell indices to screen points. prepare
 * derives spacing, per-step offsets and an origin from the panel size and the cols and rows
 * counts. pixel uses those fields to place each cell, so prepare must run before any pixel call;
 * drawBoard and createPositions each call it first. drawBoard fills and outlines pentagons, then
 * draws heptagons over them. createPositions yields one point per cell index, and drawAdjacencies
 * draws links between neighbouring cells using the posns list.
 */
package game.kane_kr.evl;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.BaseBoardSkin;

public class EvlBoard extends BaseBoardSkin
{
    // Sizing etc.
    private int spacing;
    /**
     * Filled by prepare: dX and dY are the screen steps per column and per row, and origin is
     * where column 0, row 0 lands before the per-shape nudge in pixel.
     */
    private java.awt.Point  dX, dY, origin;

    public int cellSize(Topology topology, int width, int height)
    {
        // Leaves a 1/25 margin on each side of the shorter panel edge and splits the rest over
        // cols; e.g. a 500×400 panel with 8 columns gives margin 16 and (400 - 32) / 8 = 46.
        int   maxFit = Math.min(width, height); 
        int   marginOuter = maxFit / 25; 

        //  Total width available for the board
        int   sz = (maxFit - 2 * marginOuter) / cols;
        
        return sz;
    }


    //  Get the pixel position for a particular (live) cell index
    private java.awt.Point pixel(Topology t, int cell)
    {
        // gridPos holds (col, row), which the coordinate overload turns into a point.
        var  coords = t.getCell(cell).gridPos;
        return pixel(coords[0], coords[1]);
    }



    //  Work out visuals (set private internal fields)
    private void  prepare(int width, int height)
    {
        // Same margin as cellSize, but spacing divides the board width by cols*5/4 in integer
        // maths: with the 400-high panel and 8 columns that is 368 / 10 = 36.
        int   maxFit = Math.min(width, height); 
        int   marginOuter = maxFit / 25; 

        //  Total width / height available for the board
        int   sz = maxFit - 2 * marginOuter;
        
        //  Gap between cells 
        spacing = sz / (cols * 5 / 4);
        
        // Mid point of drawing area
        java.awt.Point  mid = new java.awt.Point();
        // The origin centres the cols×rows grid on this midpoint, and its y is mirrored against
        // height so that pixel can subtract row offsets and put row 0 at the bottom.
        mid.setLocation(width/2, height/2);
        
        //  +^ offsets from one axial grid position to the next
        dX = new java.awt.Point(spacing * 119/100, 0);
        // Column steps are 119% of spacing across and row steps 74% of it upward; spacing 36 gives
        // dX = (42, 0) and dY = (0, 26).
        dY = new java.awt.Point(0, spacing *  74/100);
            
        //  Origin for drawing the grid from, on screen
        origin = new java.awt.Point(spacing/2  + mid.x -  (cols * dX.x + rows * dY.x ) / 2, 
                                    height  - (spacing/2  + mid.y -  (cols * dX.y + rows * dY.y ) / 2));
 }


    //  Pixel position for a cell in given location 
    private java.awt.Point pixel(int col, int row)
    {
        // Heptagon rows are nudged by 35/200 of a row step, down for low ones and up for the rest;
        // pentagons shift right by 66% of a column step when left and 34% otherwise, which brings
        // the two pentagons of a pair closer together. With dY.y 26 and dX.x 42 the nudges are 4,
        // 27 and 14 pixels.
        boolean  isHeptagon = EvlTopology.isHeptagon(col, row);
        boolean  isLow = EvlTopology.isLow(col, row);
        boolean  isLeft = EvlTopology.isLeft(col, row);
        
        // Columns advance right and rows upward, hence the subtraction from origin.y; the dX.y and
        // dY.x terms are zero as prepare sets them.
        int   x = origin.x + col * dX.x + row * dY.x; 
        int   y = origin.y - row * dY.y - col * dX.y ; 
        
        //  Heptagons : offset half size up/down
        if (isHeptagon)
        {
            if (isLow)
                y += dY.y * 35/200;
            else
                y -= dY.y * 35/200;
        }
        else
        {
            if (isLeft)
                x += dX.x * 66/100;
            else
                x += dX.x * 34/100;
        }        
        return new java.awt.Point(x, y);    
    }    


    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        // Refreshes spacing and origin for this panel size before any shape is placed.
        prepare(width, height);

        Stroke   stroke = new BasicStroke(3.0f);
        g2dBoard.setStroke(stroke);

        // Heptagons get 135% of half the spacing and pentagons exactly half, so spacing 36 gives
        // radii 24 and 18; heptagons are drawn in the second loop so their larger outlines sit
        // over the pentagons.
        int heptRadius = (spacing/2) * 135/100;
        int pentRadius = (spacing/2) * 100/100;

        //  LIVE pentagons, coloured and outlined
        for (int cell : t.liveCells())
        {
            var  coords = t.getCell(cell).gridPos;            
            if (EvlTopology.isHeptagon(coords[0], coords[1]))
                continue;

            java.awt.Point centre = pixel(t, cell);
            GeneralPath   path = new GeneralPath();
            // Left pentagons put their first vertex at angle π, pointing left, and the others at
            // 0, pointing right; each later vertex adds 72°, and the sine is subtracted because
            // screen y grows downward.
            double  initialAngle = (EvlTopology.isLeft(coords[0], coords[1]) ? Math.PI : 0);
            for (int v = 0; v < 5; v++)
            {
                double  angle = (initialAngle + v * 2 * Math.PI / 5);
                double  dx = Math.cos(angle);
                double  dy = Math.sin(angle);
                
                if (v == 0)
                    path.moveTo(centre.x + dx * pentRadius, centre.y - dy * pentRadius);
                else
                    path.lineTo(centre.x + dx * pentRadius, centre.y - dy * pentRadius);
            }
            path.closePath();
            // Pentagons take the second palette entry, heptagons the first.
            g2dBoard.setColor(CELL_COLS[1]);  
            g2dBoard.fill(path);
            g2dBoard.setColor(Color.BLACK);
            g2dBoard.draw(path);                
        }


        //  LIVE heptagons, coloured and outlined
        for (int cell : t.liveCells())
        {
            var  coords = t.getCell(cell).gridPos;            
            if (! EvlTopology.isHeptagon(coords[0], coords[1]))
                continue;

            java.awt.Point centre = pixel(t, cell);
            GeneralPath   path = new GeneralPath();
            // Low heptagons put a vertex straight up (π/2), the others straight down (3π/2),
            // stepping by a seventh of a turn.
            double  initialAngle = (EvlTopology.isLow(coords[0], coords[1]) ? Math.PI/2 : 3*Math.PI/2);
            for (int v = 0; v < 7; v++)
            {
                double  angle = (initialAngle + v * 2 * Math.PI / 7);
                double  dx = Math.cos(angle);
                double  dy = Math.sin(angle);
                
                if (v == 0)
                    path.moveTo(centre.x + dx * heptRadius, centre.y - dy * heptRadius);
                else
                    path.lineTo(centre.x + dx * heptRadius, centre.y - dy * heptRadius);
            }
            path.closePath();
            g2dBoard.setColor(CELL_COLS[0]);  
            g2dBoard.fill(path);
            g2dBoard.setColor(Color.BLACK);
            g2dBoard.draw(path);                
        }        
    }

    protected final static Color CELL_COLS[] =
    {
        new Color(255, 194, 122),       // Parchment near edge
        new Color( 205, 68, 0),     // Superman suit
        new Color( 237, 117, 22),   // Mars                     
        new Color( 253, 161, 67),   // Mid way between superman / mars
           
    };

    protected Color getColourForCell(int orientation)
    {
        // orientation indexes CELL_COLS directly, so only 0 to 3 are valid and anything else
        // throws ArrayIndexOutOfBoundsException.
        return CELL_COLS[orientation];
    }

    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
    }


    public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
    }


    public List<XYZ>  createPositions(Topology t, int width, int height)
    {
        // Work out visuals
        prepare(width, height);

        // The list has one entry per cell index, null for dead cells, so a position is found by
        // cell id and drawAdjacencies can skip dead neighbours by that null.
        List<XYZ>  positions = new  ArrayList<>();
        for (int cell = 0; cell < t.cellCount(); ++cell)
        {
            if (!t.deadCells()[cell]) 
            {
                java.awt.Point     pixel = pixel(t, cell);
                positions.add( new XYZ(pixel.x, pixel.y)); 
            }
            else
                positions.add(null);      
        }

        return positions;
    }

    protected void drawAdjacencies(final Graphics2D g2dBoard, final Topology t, final int width, final int height, 
                                                final Color lo, final Color hi)
    {
        // Each link is drawn from every live cell to each neighbour that has a position.
        for (int cell : t.liveCells())
        {
            // Dead cells are null
            XYZ  cellPos = posns.get(cell);
            var     coords = t.getCell(cell).gridPos;            
            for (int ncell : t.neighbours()[cell])
            {
                var  nPos = posns.get(ncell);
                if (nPos == null)
                    continue;
                    
                int    sX = cellPos.x;
                int    sY = cellPos.y;
                int    eX = nPos.x;
                int    eY = nPos.y;
                    
                g2dBoard.setColor(java.awt.Color.WHITE);
                g2dBoard.drawLine(sX-1, sY-1, eX-1, eY-1);
                // Three lines give a shaded link: white offset up-left, black or red offset
                // down-right depending on whether the cell's row is even (heptagon) or odd
                // (pentagon), and gray on the centre line.
                g2dBoard.setColor( coords[1]%2 == 0  ? Color.BLACK : Color.RED);
                g2dBoard.drawLine(sX+1, sY+1, eX+1, eY+1);
                g2dBoard.setColor(Color.GRAY);
                g2dBoard.drawLine(sX, sY, eX, eY);
            }

        }
    }
    
}

// End of file.
