package game.walton.dale.throngs;

import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import world.board.skin.HexHexBoard;
import world.board.skin.components.Labels;

public class ThrongsBoard extends HexHexBoard {

	/**
	 * Compute all sizes and derived field values.
	 * @param topology
	 * @param width
	 * @param height
	 */
	private void prepare(Topology topology,int width, int height) {
		// Size from the shorter side so the board fits both ways; e.g. 600x800 gives maxFit 600,
		// margin 50, sz 500.
		final int maxFit = Math.min(width,height);
		final int marginOuter = maxFit/12;
		final int sz = maxFit - 2*marginOuter;
	
		// Rounds down to an even value and adds 1, so spacing is always odd; for 9 columns and sz
		// 500, 500/9.5 gives 52, then 53.
		spacing = (int)(sz/(this.cols+0.5))/2*2 + 1; 
		final Point mid = new Point();
		mid.setLocation(width/2, height/2);
	
		// Hex unit rounded down to even so that the halvings later come out exact.
		final int u = (int)(0.75*sz/(this.rows+2))/2*2;
	
		// dX is about u*sqrt(3) and dY is 1.5*u, both rounded down to even; u=20 gives dX 34 and
		// dY 30.
		this.dX = (int)(u*Math.sqrt(3))/2*2;
		this.dY = (u*3/2)/2*2;
	
	    final int frameSize = 3*(this.cellsPerSide*2-2)*dX/2;
	    final int oX = mid.x - frameSize/2;
	    final int oY = mid.y + (this.cellsPerSide-1)*dY;
	    // Provisional origin; it is replaced at the end once the extent of the live cells is
	    // known.
	    this.origin = new Point(oX, oY);
	
		// find the grid range covered by live cells so the board can be centred on them
		int minRow = Integer.MAX_VALUE;
		int maxRow = Integer.MIN_VALUE;
		int minCol = Integer.MAX_VALUE;
		int maxCol = Integer.MIN_VALUE;
		// If there are no live cells the bounds keep their MAX/MIN values, and the offsets below
		// then overflow.
		for (int cell : topology.liveCells()) {
			int[] gridPos = topology.getCell(cell).gridPos;
			minRow = Math.min(minRow,gridPos[1]);
			maxRow = Math.max(maxRow,gridPos[1]);
			minCol = Math.min(minCol,gridPos[0]);
			maxCol = Math.max(maxCol,gridPos[0]);
		}
		// Half the gap between the live span and the full grid; shifting by it centres the live
		// cells inside the frame.
		double colOffset = (minCol + maxCol - this.cols + 1)/2.0;
		double rowOffset = (minRow + maxRow - this.rows + 1)/2.0;
		this.origin = new Point((int)(oX-colOffset*this.dX),(int)(oY+rowOffset*this.dY));		
	}
	
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height) {
		this.prepare(t,width,height);
		List<XYZ> positions = new ArrayList<XYZ>();
		for (int row = 0; row < this.rows; row++)
			for (int col = 0; col < this.cols; col++) {
				Point pixel = pixel(this.dX,this.dY,this.origin, row, col);
				positions.add(new XYZ(pixel.x,pixel.y));
			}
		return positions;
	}	
	
	/**
	 * Typically, just before {@link #drawGrid(Graphics2D, Topology, int, int, Color, Color)}, paint the playing board
	 * to be used.
	 * @param g2dBoard
	 * @param t
	 * @param width
	 * @param height
	 * @param lo
	 * @param hi
	 */
	@Override
	public void drawBoard(Graphics2D g2dBoard,Topology t,int width,int height,Color lo,Color hi) {
		this.prepare(t,width,height);
		BufferedImage imgWood = new WoodTexture(width,height,lo,hi);
		Graphics2D g2d = (Graphics2D)imgWood.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		
		Color clrOff = new Color(0f,0f,0f,0f);
		Color clrOn = new Color(1.f,1.f,1.f,1f);
		BufferedImage imgClip = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dClip = (Graphics2D)imgClip.getGraphics();
		g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);			
		g2dClip.setPaint(clrOff);
		g2dClip.fillRect(0,0,width,width); // clear - all transparent
		
		g2dClip.setPaint(clrOn);
		// Hexagon radius is 1.25 times spacing, so neighbouring hexagons overlap and no cracks
		// show between cells.
		final int r = spacing*5/4;
		List<XYZ> positions = getPositions();
		
		// now iterate live cells and fill a hexagon on clipping image in white
		for (int cell : t.liveCells()) {
			// Relies on the positions stored by createPositions being indexed by cell number.
			final XYZ pos = positions.get(cell);
			final GeneralPath p = new GeneralPath();
			double x,y;
			double theta;
			int side = 0;
			// Starts at angle 0 and adds five more vertices at 60 degree steps; closePath supplies
			// the sixth edge.
			p.moveTo(pos.x+r,pos.y);
			for (int i=1; i<6; ++i) {
				side = i;
				theta = Math.PI*2*side/6;
				x = r*Math.cos(theta);
				y = r*Math.sin(theta);
				p.lineTo(pos.x+x,pos.y+y);
			}
			p.closePath();
			g2dClip.fill(p);
		}
		
		// use the clip image to keep the wood only under the live cells
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
		g2d.drawImage(imgClip,0,0,null);
		
		// draw clipped
		BufferedImage trimmed = imgWood;
		g2dBoard.drawImage(trimmed,(width-trimmed.getWidth())/2,(height-trimmed.getHeight())/2,null);		
	}

	@Override
	public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
		// cells are shaped by the board image; no separate grid is drawn
	}

	/**
	 * Draw the row and column labels on hexhex board.
	 * @param g2dBoard
	 * @param t
	 * @param width
	 * @param height
	 * @param lo
	 * @param hi
	 */
	@Override
	public void drawLabels(Graphics2D g2dBoard,Topology t,int width,int height,
			Color lo,Color hi) {
		// Arrange cells
		this.prepare(t,width,height);
		// rows and -1 are just outside the grid, so the labels sit beyond the edge cells.
		final Point tl = pixel(dX,dY,origin, this.rows,-1); // gets centre of cell outside top left corner
		final Point br = pixel(dX,dY,origin, -1,this.cols); // gets centre of cell outside bottom right corner
		final Point bl = pixel(dX,dY,origin, -1,0); // gets centre of cell outside bottom left corner
		
		// Assorted arithmetic
		final int cX = (dX)/2;
		final int cY = (2*(dY))/3;
		
		String[] labels = new String[this.cols];
		for (int x=0; x< this.cols; ++x)
			labels[x] = Character.toString((char)('a'+x)); 
		Font font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN,cX*2,cY*2, labels);
		// Each label set is drawn twice, the second offset by one pixel in the other colour,
		// giving a shadow.
		Labels.createLabels(g2dBoard, hi, font, cX*2, cY*2, bl.x - cX/2 , bl.y + cY/2, cX*2,0, 4, this.cellsPerSide-1, labels.length, labels);
		Labels.createLabels(g2dBoard, lo, font, cX*2, cY*2, bl.x - cX/2 - 1 , bl.y + cY/2- 1, cX*2, 0, 4, this.cellsPerSide-1, labels.length, labels);
		Labels.createLabels(g2dBoard, hi, font, cX*2, cY*2, tl.x + cX/2 , tl.y + cY/2, cX*2,0, 8, 0,this.cellsPerSide,labels);
		Labels.createLabels(g2dBoard, lo, font, cX*2, cY*2, tl.x + cX/2 - 1 , tl.y + cY/2- 1, cX*2, 0, 8,0,this.cellsPerSide,labels);
		labels = new String[this.rows];
		for (int y=0; y< this.rows; ++y)
			labels[y] = Integer.toString(y+1);
		font = FontUtilities.findBestFontForLabelList(g2dBoard, "Ariel", Font.PLAIN,cX*2,cY*2, labels);
		Labels.createLabels(g2dBoard, hi, font, cX*2, cY*2, bl.x - 2*cX - 2,bl.y-cY, cX, -dY,2, this.cellsPerSide-1,labels.length, labels);		
		Labels.createLabels(g2dBoard, lo, font, cX*2, cY*2, bl.x - 2*cX - 2 - 1,bl.y-cY - 1,cX, -dY, 2, this.cellsPerSide-1,labels.length, labels);		
		Labels.createLabels(g2dBoard, hi, font, cX*2, cY*2, br.x + 3,br.y-cY, cX, -dY,1, 0,this.cellsPerSide,labels);		
		Labels.createLabels(g2dBoard, lo, font, cX*2, cY*2, br.x + 3 - 1,br.y-cY - 1,cX, -dY, 1,0,this.cellsPerSide,labels);
	}
}
