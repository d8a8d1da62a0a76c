/*
 * Lays out and paints a hex-hex board whose playing area is shifted right, leaving the left
 * quarter of the width free for a side table. prepare derives the spacing, origin and frame
 * corners from the panel size. createPositions and drawBoard both call it first, so the geometry
 * they read matches the current size. createPositions then appends sixteen extra positions in two
 * columns by eight rows, which the game uses for its reserve and capture displays.
 */
package game.nestor.adaptoid;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.List;

import world.board.skin.HexHexBoard;

public class AdaptoidBoard extends HexHexBoard
{
    @Override
    protected void prepare(int trueW, int height)
    {
        // The board is centred in the remaining three quarters, so mid.x is offset by tableSpace
        // below.
        int tableSpace = trueW /4;          // reserve 1/4 of width for captured pieces display
        int width = trueW - tableSpace;
        int mx = Math.min( width, height );
        int margin = mx/100;
        int sz = mx - 2*margin;
        // The disc size is forced odd by halving, doubling and adding one.
        int halfDCos = (int)(sz / (cols+0.5));
        spacing = halfDCos/2 * 2 + 1;
        // u is rounded down to an even number, so dX and dY come out even too. For example, with
        // rows = 7 and mx = 800: u = (int)(0.75*784/9) = 65, which becomes 64; dX =
        // (int)(64*1.732) = 110; dY = 96.
        int u = (int)(0.75*(mx - 2*margin)/(rows+2))/2*2;
        dX = (int)(u*Math.sqrt(3))/2*2;  // spacing horizontally
        dY = u*3/2/2*2;            // spacing vertically
        Point mid = new Point();
        mid.setLocation(tableSpace + width/2, height/2 );
        int oX = mid.x - (cellsPerSide + cellsPerSide/2 -1)*dX;
        int oY = mid.y + (cellsPerSide-1)*dY;
        origin = new Point( oX, oY );
        frame = new Point[6];
        // The six corners use row and column indices one step outside the cells (-1 and rows), so
        // the frame surrounds the outermost cells.
        frame[0] = pixel( dX, dY, origin, rows, -1);
        frame[1] = pixel( dX, dY, origin, rows, cellsPerSide-1);
        frame[2] = pixel( dX, dY, origin, cellsPerSide-1, 2*cellsPerSide-1);
        frame[3] = pixel( dX, dY, origin, -1, 2*cellsPerSide-1);
        frame[4] = pixel( dX, dY, origin, -1, cellsPerSide-1);
        frame[5] = pixel( dX, dY, origin, cellsPerSide-1, -1);
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
    {
        prepare(width,height);
        // fill in the playing area with a solid colour
        List<XYZ> positions = createPositions(t, width,height);
        GeneralPath p = new GeneralPath();
        // The black backing hexagon is traced through the six corner cells in order round the
        // board, so it depends on those descriptions existing in the topology.
        XYZ pos = positions.get(t.descriptionToCell("a4").cellId);
        p.moveTo(pos.x,pos.y);
        pos = positions.get(t.descriptionToCell("a7").cellId);
        p.lineTo(pos.x,pos.y);
        pos = positions.get(t.descriptionToCell("d7").cellId);
        p.lineTo(pos.x,pos.y);
        pos = positions.get(t.descriptionToCell("g4").cellId);
        p.lineTo(pos.x,pos.y);
        pos = positions.get(t.descriptionToCell("g1").cellId);
        p.lineTo(pos.x,pos.y);
        pos = positions.get(t.descriptionToCell("d1").cellId);
        p.lineTo(pos.x,pos.y);
        p.closePath();
        g2dBoard.setColor(Color.BLACK);
        g2dBoard.fill(p);
        // Each live cell gets a disc slightly wider than the spacing (17/16), so neighbouring
        // discs just touch or overlap.
        int r = spacing * 17/16;
        g2dBoard.setColor( Colours.AQUA.getColour() );
        for (int cell : t.liveCells())
        {
            pos = positions.get( cell );
            // Extra table positions may be indexed by cells in other lists, so a missing position
            // is skipped rather than drawn.
            if( pos != null )
                g2dBoard.fillOval( pos.x - r/2, pos.y - r/2, r, r);
        }
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        prepare(width,height);
        List<XYZ> positions = super.createPositions(t, width,height);
        // Row-major order puts entry 2*row+col of the appended block at x = dX*col + dX/2 and y =
        // dY*row + dY/2, near the top-left of the panel.
        for( int row=0; row < 8; row++)
            for( int col=0; col < 2; col++)
                positions.add( new XYZ( dX*col + dX/2, dY*row + dY/2 ) );
        return positions;
    }

}
