/*
 * Draws a board from a single bitmap scaled to fit 90% of the drawing area in its tighter
 * dimension, and maps logical cells onto the bitmap's pixels. init loads the image once. cellSize,
 * drawBoard, drawLabels and createPositions each start by calling prepare with the current width
 * and height. prepare fills the shared scale factor, scaled cell steps and origin, which pixel
 * then turns into screen points. The image must have loaded before any of these calls, since
 * prepare reads its size.
 */
package game.Imphexion;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.BaseBoardSkin;
import world.board.skin.components.Labels;

/**
 * It is unlikely that our hex cells will align neatly with pixels on an image, so we will use
 * the skin to apply a transform with just a scaling factor.
 *
 */
public class InpHeXionBoard extends BaseBoardSkin
{
	static private final int IX=0, IY=1;
	// Pixel position of logical cell [0,0] in the image
	private static final int[] BOARD_O_COORDS = {  133, 941 };
	// Pixel delta per logical cell for columns and rows
	private static final int[] BOARD_COL_DELTA = { 156,   0 }; // "col" is east
	private static final int[] BOARD_ROW_DELTA = {  78, 134 }; // "row" is north
	private BufferedImage imgBitmap = null;
	
	/**
	 * Maps a logical cell to a screen point: each column adds one column step and each row adds
	 * one row step, with the y parts subtracted because screen y grows downward while rows count
	 * north. With cdX=78, cdY=0, rdX=39, rdY=67 and origin (201,539), row 1 col 2 gives
	 * (201+156+39, 539-67) = (396,472). Row or column -1, or one past the last, gives points just
	 * outside the board, which drawLabels uses as anchors.
	 */
	private static final Point pixel(int cdX, int cdY, int rdX,int rdY, Point origin, int row, int col)
	{
		int x = origin.x + col*cdX + row*rdX;
		int y = origin.y - col*cdY - row*rdY; // y increases south
		return new Point(x,y);
	}
	@Override
	public void init(Object resolver, Object json)
	{
		super.init(resolver, json);
		final URL url = ResourceUtilities.locateResource(this.getClass(), "inpHeXion.png");
		try
		{
			// A failed read is only printed; imgBitmap stays null and is reported by the check
			// below rather than thrown from init.
			imgBitmap = ImageIO.read(url);
			ImageProcessing.awaitLoad(imgBitmap);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(imgBitmap == null)
		{
			System.err.println("Could not load resource "+url.toString());
			return;
		}
	}
	/**
	 * Written by prepare and valid only for the width and height given to its latest call, so
	 * every caller runs prepare first.
	 */
	private int cdX, cdY, rdX, rdY;
	private Point origin;
	private double scaleX,scaleY,scaleFactor;
	/**
	 * Given board size, how much to scale, and where to place.
	 * @param width
	 * @param height
	 */
	void prepare(int width, int height)
	{
		// Each axis scale fits 90% of that side, and the smaller one wins so the whole image fits.
		// A 1000x1000 image in 800x600 gives scaleX 0.72, scaleY 0.54, scaleFactor 0.54.
		scaleX = 0.9 * width / imgBitmap.getWidth(null);
		scaleY = 0.9 * height / imgBitmap.getHeight(null);
		scaleFactor = Math.min(scaleX,scaleY);
		cdX = (int)(BOARD_COL_DELTA[IX] *scaleFactor);
		cdY = (int)(BOARD_COL_DELTA[IY] *scaleFactor);
		rdX = (int)(BOARD_ROW_DELTA[IX] *scaleFactor);
		rdY = (int)(BOARD_ROW_DELTA[IY] *scaleFactor);
		// When width limits, the placed image is 90% of the width and its height follows the
		// factor; otherwise the reverse. In the example w = h = 540, giving borders of 130 and 30
		// that centre it.
		int w = scaleX<scaleY ? (int)(0.9*width) : (int)(scaleFactor*imgBitmap.getWidth(null));
		int h = scaleX<scaleY ? (int)(scaleFactor*imgBitmap.getHeight(null)) : (int)(0.9*height);
		int wBorder = (width-w)>>1;
		int hBorder = (height-h)>>1;
		
		int oX = (int)(BOARD_O_COORDS[IX] * scaleFactor) + wBorder;
		// Origin y is measured up from the image bottom and placed above the lower border: 600 -
		// (int)((1000-941)*0.54) - 30 = 539, while x = (int)(133*0.54) + 130 = 201.
		int oY = height - (int)((imgBitmap.getHeight(null)-BOARD_O_COORDS[IY])*scaleFactor)-hBorder;
		origin = new Point(oX,oY);
	}
	/**
	 * smaller of the scaled column step and the scaled row height
	 */
	@Override
	public int cellSize(Topology topology, int width, int height)
	{
		// c-r transform => uncompressed size good selector for cellSize
		prepare(width,height);
		// In the 0.54 example these are 84 and 72, so 72 is returned.
		int w = (int)(BOARD_COL_DELTA[IX]*scaleFactor);
		int h = (int)(BOARD_ROW_DELTA[IY]*scaleFactor);
		return  w<h ? w : h;
	}
	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(width,height);
		Point mid = new Point();
		g2dBoard.setColor(Color.WHITE);
		g2dBoard.fillRect(0,0,width,height);
		// Passing -1 for one side makes getScaledInstance keep the aspect ratio, so only the
		// limiting side is fixed at 90%; the borders below centre whatever size comes back.
		int w = scaleX<scaleY ? (int)(0.9*width) : -1;
		int h = scaleX<scaleY ? -1 : (int)(0.9*height);

		Image scaled = imgBitmap.getScaledInstance(w, h, Image.SCALE_SMOOTH);
		System.out.println("Scaled. Now "+scaled.getWidth(null)+"x"+scaled.getHeight(null));
		int wBorder = (width-scaled.getWidth(null))/2;
		int hBorder = (height-scaled.getHeight(null))/2;
		
		mid.setLocation(width/2, height/2);
		g2dBoard.drawImage(scaled,wBorder,hBorder,null);
	}
	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		// No grid is drawn; the bitmap laid down by drawBoard is the only board artwork.
		return;
	}
	
	@Override
	public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(width,height);
		// Labels sit half a column step left and a quarter row height lower than their anchor
		// cells, since Yoff is negative and is subtracted from y.
		int Xoff = cdX/2;
		int Yoff = -rdY/4;
		/* Columns */
		{
			String[] labelsX = new String[cols];
			for(int x=0; x<cols; x++)
			{
				labelsX[x] = Character.toString((char) ('a'+x));
			}
			Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cdX, rdY, labelsX);
			// Column letters are anchored one row south of row 0, then again one row north of the
			// last row, stepping one column per label.
			Point bl = pixel(cdX,cdY,rdX,rdY,origin,-1,0);
			Labels.createLabels(g2dBoard, hi, font, cdX, rdY, bl.x-Xoff, bl.y-Yoff, cdX, -cdY, 4, labelsX);
			// Each label set is drawn twice, the lo copy one pixel left and up over the hi copy.
			Labels.createLabels(g2dBoard, lo, font, cdX, rdY, bl.x-Xoff-1, bl.y-Yoff-1, cdX, -cdY, 4, labelsX);
			Point tl = pixel(cdX,cdY,rdX,rdY,origin,rows,0);
			Labels.createLabels(g2dBoard, hi, font, cdX, rdY, tl.x-Xoff, tl.y-Yoff, cdX, -cdY, 8, labelsX);
			Labels.createLabels(g2dBoard, lo, font, cdX, rdY, tl.x-Xoff-1, tl.y-Yoff-1, cdX, -cdY, 8, labelsX);
		}
		/* Rows */
		{
			String[] labelsY = new String[rows];
			for(int y=0; y<rows; y++)
			{
				labelsY[y] = Integer.toString(y+1);
			}
			Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cdX, rdY, labelsY);
			// Row numbers are anchored one column west of column 0, then one column east of the
			// last column, stepping one row per label.
			Point bl = pixel(cdX,cdY,rdX,rdY,origin,0,-1);
			Labels.createLabels(g2dBoard, hi, font, cdX, rdY, bl.x-Xoff, bl.y-Yoff, rdX, -rdY, 2, labelsY);
			Labels.createLabels(g2dBoard, lo, font, cdX, rdY, bl.x-Xoff-1, bl.y-Yoff-1, rdX, -rdY, 2, labelsY);
			Point br = pixel(cdX,cdY,rdX,rdY,origin,0,cols);
			Labels.createLabels(g2dBoard, hi, font, cdX, rdY, br.x-Xoff, br.y-Yoff, rdX, -rdY, 1, labelsY);
			Labels.createLabels(g2dBoard, lo, font, cdX, rdY, br.x-Xoff-1, br.y-Yoff-1, rdX, -rdY, 1, labelsY);
		}
		return;
	}
	/* Places to draw pieces */
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		prepare(width,height);		
		// One entry per cell in row-major order, index row*cols + col, with null for off-board
		// cells so indices still match cell numbers.
		List<XYZ> positions = new ArrayList<XYZ>();
		for(int row=0; row<rows; row++)
		{
			for(int col=0; col < cols; col++)
			{
				// onBoard takes the column first, then the row.
				if(t.onBoard(col,row))
				{
					Point pixel = pixel(cdX,cdY,rdX,rdY,origin,row,col);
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
