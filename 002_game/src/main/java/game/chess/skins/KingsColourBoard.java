/*
 * Draws the King's Colour hexagonal board and gives every cell's pixel centre. prepare converts
 * the canvas size into spacing, steps dX and dY, an origin and frame corners, which drawBoard and
 * createPositions both need, so each calls it first. drawBoard looks up the named wall cells
 * through the topology, marks them in a bit set, then fills each on-board hexagon either in one of
 * three shades or, for walls, in black with a shaded disc. Everything is rendered offscreen and
 * copied onto the target graphics in one step.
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
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

/**
 * A hexagonal board skin for King's Colour, with wall cells drawn in black
 * and marked by a coloured disc.
 * 
 */
public class KingsColourBoard extends BaseBoardSkin
{
	/**
	 * Wall cells given as topology cell descriptions; each is turned into a cell id when the board
	 * is drawn.
	 */
	private static final String[] WALLS =
	{
		 "b7","b8","b9","b10","c10","d9","e8","f7","f6","f5","f4","e4","d5","c6",
		 "h7","h8","h9","h10","i10","j9","k8","l7","l6","l5","l4","k4","j5","i6"
	};
	    
    /**
     * A shade is chosen by (col+2*row)%3; neighbours differ by 1 or 2 in col+2*row, so adjacent
     * cells never share a shade, walls included for their discs.
     */
    private static final Color [] colours =
	    {
	    	new Color(210,210,210),
	        new Color(128,140,128),
	        new Color(64,96,64)
	    };
    
    /**
     * Written by prepare and read by drawing and positioning, so prepare must run first whenever
     * the canvas size changes.
     */
    protected int spacing;
    protected int sz;
    protected int dX,dY;
    protected Point origin;
    protected Point []frame;
    
    protected Color boardHi;
    protected Color boardLo;

    public KingsColourBoard()
    {
        boardHi = new Color(225,220,85);
        boardLo = new Color(215,200,80);
    }

    /**
     * Board background colours come from the JSON, or from mglDefaults when a key is missing.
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
     * (400,500), row 2 col 3 is at (280,228).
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
        // Spacing is rounded down to even then incremented, so it is odd; 800 by 800 with 11 rows
        // gives 63 and sz 724.
        spacing = ((int)(sz/(rows + 0.5)))/2*2+1;
        sz = spacing*rows + spacing/2;

        // Rows run horizontally (x), columns vertically (y).
        Point mid = new Point();
        mid.setLocation(width/2, height/2);
        // Rounding unit, dY and dX down to even keeps half steps exact; 800 by 800 with 11 rows
        // gives unit 40, dY 68 and dX 60.
        final int unit = ((int)(0.75*(maxFit - 2*marginOuter)
        					/(rows + 2)))/2*2;
        dY = ((int)(unit*Math.sqrt(3.0)))/2*2;
        dX = ((unit*3)/2)/2*2;
        // Lowering the origin by half the board's vertical extent centres it vertically; the right
        // shift offsets the leftward drift of later rows.
        int frameSize = (3*(cellsPerSide*2-2)*dY)/2;
        int oY = mid.y + frameSize/2;
        int oX = mid.x + (cellsPerSide-1)*dX;
        origin = new Point(oX,oY);
        frame = new Point[6];
        // Corner points one step outside the extreme rows and columns.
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
        // Takes a twelfth of the smaller side as margin, wider than prepare uses, and scales the
        // even unit by 1.65.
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
        BufferedImage boardImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)boardImage.getGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setColor(Colours.STEEL_BLUE.getColour());
        g2d.fillRect(0,0,width,height);

        // cY reaches the side vertices and cX is the half height, giving hexagons whose edges meet
        // those of neighbours dX across and dY/2 up or down.
        int cX = dY/2;
        int cY = (dX*2)/3;
        Point vN  = new Point(-cY ,0);
        Point vNE = new Point(-cY/2,cX);
        Point vSE = new Point(cY/2,cX);
        Point vS  = new Point(cY,0);
        Point vSW = new Point(cY/2,-cX);
        Point vNW = new Point(-cY/2,-cX);

        // Sized by cell count so every wall id found from the names fits.
        BitSet walls = new BitSet(t.cellCount());
        for (final String name : WALLS)
        {
            walls.set(t.descriptionToCell(name).cellId);
        }
        
        // Diameter of the disc drawn on wall cells.
        int r = (spacing*4)/5;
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
	                // Converts grid coordinates to the cell id that the wall set is keyed by.
	                int cell = t.calcCellId(col,row);
	                // Wall cells invert the usual fill: the hexagon is black and its normal shade
	                // appears only as a disc.
	                if (walls.get(cell))
	                {
	                	g2d.setColor(Color.BLACK);
	                	g2d.fill(p);
	                    g2d.setColor(colours[(col+2*row)%3]);
	                	// Subtracting half the diameter centres the disc on the cell; with spacing
	                	// 63 it is 50 pixels wide.
	                	g2d.fillOval(pX - r / 2, pY - r / 2, r, r);
	                }
	                else
	                {
	                    g2d.setColor(colours[(col+2*row)%3]);
	                    g2d.fill(p);
	                }
	                // Every cell, wall or not, gets the same graphite outline.
	                g2d.setColor(Colours.GRAPHITE.getColour());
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
        for (int row=0;row<rows;row++)
            for (int col=0;col<cols;col++)
            {
                if (t.onBoard(col,row))
                {
                    Point pixel = pixel(dX,dY,origin,row,col);
                    positions.add(new XYZ(pixel.x, pixel.y));
                } else
                    positions.add(null);
            }
        return positions;
    }
}
