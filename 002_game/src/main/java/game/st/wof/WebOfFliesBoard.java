/*
 * Draws the Web of Flies board from the image named by the boardImage setting and maps each row
 * and column to a screen point on a skewed grid. prepare must run before any position or label is
 * computed: it caches the border that centres the scaled image, the two axis step vectors and the
 * bottom-left origin, so drawLabels and createPositions both call it first.
 */
package game.st.wof;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import world.board.skin.ImageBackgroundSkin;
import world.board.skin.components.Labels;

public class WebOfFliesBoard extends ImageBackgroundSkin
{
	private Point origin;
	
	private double x_dx, x_dy;
	private double y_dx, y_dy;
	private int wBorder;
	private int hBorder;
		
	@Override
	public void init(Object resolver, Object json)
	{
		String boardLocation = JSONUtilities.findString(json, "boardImage", "");

		// An empty setting stops initialisation, but a failed read is only printed and
		// initialisation continues.
		if(boardLocation.isEmpty())
			throw new IllegalArgumentException("Expected board file boardImage to be defined in the mgl file");

		URL url = ResourceUtilities.locateResource(WebOfFliesBoard.class, boardLocation);
		try {
			imgBitmap = ImageIO.read(url);
			ImageProcessing.awaitLoad(imgBitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		super.init(resolver, json);
	}


	@Override
	protected void prepare(int width, int height)
	{
		super.prepare(width, height);

		int w = (scaleX < scaleY) ? width : (int)(scaleFactor * imgBitmap.getWidth(null));
		int h = (scaleX < scaleY) ? (int)(scaleFactor * imgBitmap.getHeight(null)) : height;
		
		// Half the spare space centres the image: an 800-pixel width with a 600-pixel scaled image
		// gives wBorder 100, and the axis that limits scaling gets 0.
		wBorder = (width-w) >> 1;
		hBorder = (height-h) >> 1;

		// Screen step per column (x_) and per row (y_), fixed image-pixel offsets divided by six
		// and scaled; screen y grows downward, so the dy parts are subtracted from origin.y.
		x_dx = 1067.0 * scaleFactor / 6.0;
		x_dy = 215.0 * scaleFactor / 6.0;

		y_dx = 339.0 * scaleFactor / 6.0;
		y_dy = 1039.0 * scaleFactor / 6.0;

		// The origin sits on the bottom edge of the image area, 200 scaled image pixels right of
		// the border.
		int oX = (int)(200.0 * scaleFactor) + wBorder;
		int oY = height - (int)(0.0 * scaleFactor) - hBorder;
		origin = new Point(oX,oY);
	}
	

	@Override
	public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		// setup some cached values
		prepare(width, height);		

		int cellW = cellSize(t,width,height);
		int cellH = cellW * 2 / 3;
		
		// Top-left is reached by stepping every row from the origin, bottom-right by stepping
		// every column; letters then run along the bottom and top edges and numbers along the left
		// and right.
		Point tl = new Point((int)(origin.x + rows*y_dx),(int)(origin.y - rows*y_dy));
		Point br = new Point((int)(origin.x + cols*x_dx),(int)(origin.y - cols*x_dy));	
		Point bl = new Point(origin.x,origin.y);
				
		String [] labelsX = new String[cols];
		for(int x = 0; x < cols; x++)
			labelsX[x] = Character.toString((char) ('a'+x));

		Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cellW, cellH, labelsX); 		
		Labels.createShadowedLabels(g2dBoard,lo, hi,font,cellW,cellH,bl.x-cellW/2,bl.y+cellH,x_dx,-x_dy,4,cellsPerSide-1,labelsX.length,labelsX);			
		Labels.createShadowedLabels(g2dBoard,lo, hi,font,cellW,cellH,tl.x-cellW/2,tl.y+cellH,x_dx,-x_dy,8,0,cellsPerSide,labelsX);			
		
		String [] labelsY = new String[rows];
		for(int y = 0; y < rows; y++)
			labelsY[y] = Integer.toString(y+1);
		
		font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN, cellW, cellH, labelsY); 		
		Labels.createShadowedLabels(g2dBoard,lo, hi,font,cellW,cellH,bl.x-3*cellW/2,bl.y+3*cellH/4,y_dx,-y_dy,2,cellsPerSide-1,labelsY.length,labelsY);			
		Labels.createShadowedLabels(g2dBoard,lo, hi,font,cellW,cellH,br.x-3*cellW/4,br.y+3*cellH/4,y_dx,-y_dy,1,0,cellsPerSide,labelsY);			
}
	
	
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		// setup some cached values
		prepare(width, height);		

		List<XYZ> positions = new ArrayList<XYZ>();
		
		for(int row = 0; row < rows; row++)
		for(int col = 0; col < cols; col++)
		{
			// Off-board cells still add a null, keeping the list row-major with index
			// row*cols+col.
			if(t.onBoard(col, row))
			{
				// At scaleFactor 0.5, col 2 row 1 lands about 206 pixels right of and 122 above
				// the origin, truncated to whole pixels.
				int x = (int)(origin.x + col*x_dx + row*y_dx);
				int y = (int)(origin.y - col*x_dy - row*y_dy);

				positions.add(new XYZ(x, y));
			}
			else
				positions.add(null);
		}
		
		return positions;
	}
	
}
