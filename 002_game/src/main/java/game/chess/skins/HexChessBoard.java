/*
 * Draws a hexagonal board of hexagon cells in three shades and gives every cell's pixel centre.
 * prepare turns the canvas size into spacing, the step sizes dX and dY, an origin and a six-point
 * frame; drawBoard and createPositions both call it first and place cells with pixel, so drawn
 * cells and piece positions agree. Cells are filtered by the topology's onBoard, and the board is
 * rendered into an offscreen image before being copied onto the target graphics.
 */
package game.chess.skins;

import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

/**
 * A skin for a hexagonal chess board with three-coloured cells.
 * 
 */
public class HexChessBoard extends BaseBoardSkin
{
    /**
     * Shades are picked by (col+2*row)%3; one column over adds 1, one row over adds 2, and the
     * row-forward column-back diagonal adds 1, so no two neighbours share a shade.
     */
    private static final Color [] colours =
	    {
	    	new Color(210,210,210),
	        new Color(128,140,128),
	        new Color(64,96,64)
	    };
    
    /**
     * Layout state written by prepare: odd spacing, fitted size, horizontal and vertical steps,
     * origin and frame corners.
     */
    protected int spacing;
    protected int sz;
    protected int dX,dY;
    protected Point origin;
    protected Point []frame;
    
    protected Color   boardHi;
    protected Color   boardLo;

    public HexChessBoard()
    {
        boardHi = new Color(225,220,85);
        boardLo = new Color(215,200,80);
    }

    /**
     * Colours absent from the JSON fall back to the values mglDefaults supplies.
     */
    @Override
	public void init(Object resolver,Object json)
    {
    	super.init(resolver,json);
        Map<String,Object> defaults = mglDefaults();
        int temp = JSONUtilities.findInt(json,"boardBackgroundHi",defaults);
        boardHi = new Color(temp);
        temp = JSONUtilities.findInt(json,"boardBackgroundLo",defaults); 
        boardLo = new Color(temp);
    }

    @Override
	public Map<String,Object> mglDefaults()
    {
        Map<String,Object> defaults = super.mglDefaults();
        Color lo = new Color(215,200,80);
        Color hi = new Color(225,220,85);
        defaults.put("boardBackgroundHi",Integer.valueOf(hi.getRGB()));
        defaults.put("boardBackgroundLo",Integer.valueOf(lo.getRGB()));
        return defaults;
    }


    /**
     * Each row moves left by dX and up by dY/2, each column up by dY; with dX 60, dY 68 and origin
     * (400,500), row 2 col 3 lands at (280,228).
     */
    protected final static Point pixel(int dX,int dY,Point origin,int row,int col)
    {
        int y = origin.y - col*dY-row*dY/2;
        int x = origin.x - row*dX;
        return new Point(x,y);
    }

    protected void prepare(int width, int height)
    {
        int maxFit = Math.min(width, height);
        final int marginOuter = maxFit/20;
        sz = maxFit - 2*marginOuter;
        // Rounding down to even and adding one keeps spacing odd; an 800 by 800 canvas with 11
        // rows gives 720/11.5 = 62, so 63, and sz becomes 724.
        spacing = ((int)(sz/(rows + 0.5)))/2*2+1;
        sz = spacing*rows + spacing/2;

        // Rows run horizontally (x), columns vertically (y).
        Point mid = new Point();
        mid.setLocation(width/2, height/2);
        // Unit, dY and dX are each rounded down to even so half steps stay whole; the same canvas
        // gives unit 40, dY 68 (from 69.28) and dX 60.
        final int unit = ((int)(0.75*(maxFit - 2*marginOuter)
        					/(rows + 2)))/2*2;
        dY = ((int)(unit*Math.sqrt(3.0)))/2*2;
        dX = ((unit*3)/2)/2*2;
        // The origin is lowered by half the board's vertical extent to centre it on mid, and
        // shifted right by cellsPerSide-1 row steps since rows move left.
        int frameSize = (3*(cellsPerSide*2-2)*dY)/2;
        int oY = mid.y + frameSize/2;
        int oX = mid.x + (cellsPerSide-1)*dX;
        origin = new Point(oX,oY);
        frame = new Point[6];
        // Six corners one step beyond the extreme rows and columns, outlining the hexagonal board.
        frame[0] = pixel(dX,dY,origin,rows,-1);
        frame[1] = pixel(dX,dY,origin,rows,cellsPerSide-1);
        frame[2] = pixel(dX,dY,origin,cellsPerSide-1,2*cellsPerSide-1);
        frame[3] = pixel(dX,dY,origin,-1,2*cellsPerSide-1);
        frame[4] = pixel(dX,dY,origin,-1,cellsPerSide-1);
        frame[5] = pixel(dX,dY,origin,cellsPerSide-1,-1);
    }



    @Override
	public int cellSize(Topology topology, int width, int height)
    {
        // Uses a twelfth of the smaller side as margin, not prepare's twentieth, and scales the
        // even unit by 1.65; 800 by 800 with 11 rows gives unit 38 and size 62.
        final int maxFit = Math.min(width, height);
        final int marginOuter = maxFit/12;
        final int unit = ((int)(0.75*(maxFit - 2*marginOuter)
							/(rows + 2)))/2*2;
        return (int)(unit*1.65);
    }
    
    @Override
	public void drawBoard(Graphics2D g2dBoard,Topology t,int width, int height,Color lo, Color hi)
    {
        prepare(width, height);
        // Drawing happens offscreen and is copied onto the target in one step at the end.
        BufferedImage boardImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)boardImage.getGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setColor(Colours.STEEL_BLUE.getColour());
        g2d.fillRect(0,0,width,height);

        // cY = 2dX/3 reaches the left and right vertices and cX = dY/2 is the half height, so with
        // dX about 1.5 unit and dY about unit times root three, each cell is a near-regular
        // hexagon of circumradius unit whose edges meet its neighbours'.
        int cX = dY/2;
        int cY = (dX*2)/3;
        Point vN  = new Point(-cY ,0);
        Point vNE = new Point(-cY/2,cX);
        Point vSE = new Point(cY/2,cX);
        Point vS  = new Point(cY,0);
        Point vSW = new Point(cY/2,-cX);
        Point vNW = new Point(-cY/2,-cX);

        for (int row=0;row<rows;row++)
            for (int col=0;col<cols;col++)
            {
            	if (t.onBoard(col,row))
            	{
	                Point pixel = pixel(dX,dY,origin,row,col);
	                int pX = pixel.x;
	                int pY = pixel.y;
	                GeneralPath p = new GeneralPath();
	                p.moveTo(pX+vNW.x,pY+vNW.y);
	                p.lineTo(pX+vN.x,pY+vN.y);
	                p.lineTo(pX+vNE.x,pY+vNE.y);
	                p.lineTo(pX+vSE.x,pY+vSE.y);
	                p.lineTo(pX+vS.x,pY+vS.y);
	                p.lineTo(pX+vSW.x,pY+vSW.y);
	                p.closePath();
	                g2d.setColor(colours[(col+2*row)%3]);                
	                g2d.fill(p);
	                g2d.setColor(Color.BLACK);
	                g2d.draw(p);
            	}
            }
    	g2dBoard.drawImage(boardImage,0,0,null);
    }

    @Override
	public void drawGrid(Graphics2D g2dBoard,Topology t,int width, int height,Color lo, Color hi)
    {}

    @Override
	public void drawLabels(Graphics2D g2dBoard,Topology t,int width, int height,Color lo, Color hi)
    {
        // No labels are drawn on this board.
    }

    @Override
    public List<XYZ> createPositions(Topology t, int width, int height)
    {
        prepare(width, height);
        List<XYZ> positions = new ArrayList<XYZ>();
        // Off-board slots get null, so the list index is always row*cols+col.
        for (int row=0;row<rows;row++)
        {
            for (int col=0;col<cols;col++)
            {
                if (t.onBoard(col,row))
                {
                    Point pixel = pixel(dX,dY,origin,row,col);
                    positions.add(new XYZ(pixel.x, pixel.y));
                } else
                    positions.add(null);
            }
        }
        return positions;
    }
}
