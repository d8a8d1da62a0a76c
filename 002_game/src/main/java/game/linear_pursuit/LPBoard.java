/*
 * Draws the Linear Pursuit board as two concentric rings of cells on a wood-textured disc. init
 * reads the cell count and colours from the topology and skin JSON. createPositions lays out the
 * outer ring (cells 0..15) and the inner ring (16..31) on circles whose radii scale with the
 * smaller panel side, and drawBoard uses those same positions to draw connection lines and cell
 * dots. Outer cells where LPGame.INITIAL holds no piece get no position and are never drawn.
 */
package game.linear_pursuit;

import aiai.core.domain.game.Game;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

public class LPBoard extends BaseBoardSkin {

	/**
	 * Left empty, so this board draws no grid of its own; the rings come from drawBoard.
	 */
	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height,
			Color lo, Color hi) {
	}

	@Override
	protected void drawLabels(Graphics2D g2d, Topology t, int width, int height, 
			Color colorDk, Color colorLt) {
	}

	@Override
	public void init(Object resolver, Object json) {
		Map<String,Object> defaults = mglDefaults();
		
		// The resolver may be a whole Game or a bare Topology; either way the topology's "size"
		// parameter sets the cells per side.
		Topology topology =  (resolver instanceof Game) ? ((Game)resolver).topology() : (Topology)resolver;
		// Topology determines the necessary size of the board.
		cellsPerSide = (int)JSONUtilities.findLong(topology.parameters(), "size", mglDefaults());
		rows = cellsPerSide;
		cols = cellsPerSide;
		
		// An Integer skinMargin is taken as a pixel margin and a Double as a fraction of the size;
		// anything else falls back to a 12% margin.
		Object o = JSONUtilities.searchValueForKey(json, "skinMargin") ;
		if (o instanceof Integer) {
			marginPx = ((Integer)o).intValue();
		} else if (o instanceof Double) {
			marginPct = ((Double)o).doubleValue();
		} else {
			marginPct = 0.12;
		}		
		int temp = JSONUtilities.findInt(json, "skinBackgroundHi", defaults);
		bgHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "skinBackgroundLo", defaults);
		bgLo = new Color(temp);

		temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
		woodHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
		woodLo = new Color(temp);
	}

	
	/**
	 * Cells are sized like pieces, so a 650-pixel side gives 650/13 = 50.
	 */
	@Override
	public int cellSize(Topology t, int width, int height) {
		return pieceRadius(width,height);
	}
	/**
	 * Draw the connections and then the cells.
	 */
	@Override
	public void drawBoard(Graphics2D g2d, Topology t, 
			int width, int height, Color lo, Color hi) {
		List<XYZ> positions = createPositions(t, width, height);
		int r = pieceRadius(width,height);
		// Diameters of the two wood discs: for a 650-pixel square the outer is 299*2 = 598 and the
		// inner 234*2 = 468, so offX is 26 and offXi is 91, which centres both.
		int oD = outerRadius(width, height) * 2;
		int	iD = innerRadius(width, height) * 2;
		int offX = (width-oD)/2;
		int offY = (height-oD) / 2;
		int offXi = (width-iD)/2;
		int offYi = (height-iD) / 2;   
		
		BufferedImage imgWoodLt = new WoodTexture(iD, iD, new Color(215,200,80), new Color(225,220,85));
		BufferedImage imgWoodDk = new WoodTexture(oD, oD, new Color(180,140,0), new Color(200,160,0));
		// The dark disc is drawn first and the lighter inner disc over it, each clipped to its
		// circle; the clip is cleared afterwards so later drawing is not cut off.
		g2d.setClip(new Ellipse2D.Float(offX, offY, oD, oD));
		g2d.drawImage(imgWoodDk, offX, offY,null);
		g2d.setClip(new Ellipse2D.Float(offXi, offYi, iD, iD));
		g2d.drawImage(imgWoodLt, offXi, offYi,null);
		g2d.setClip(null);
		
		g2d.setColor(Color.BLACK);
		// Lines start from inner cells only, since CONNECTIONS is filled just for 16..31, and each
		// pair is drawn once by keeping only the higher-numbered end.
		for (int cell=LPGame.RING_SIZE; cell < t.cellCount(); ++cell)
		{
			XYZ pos = positions.get(cell);
			if (pos==null) {
				continue;
			}
			for (int step : LPGame.CONNECTIONS[cell]) {
				if (step > cell) {
					XYZ pos2 = positions.get(step);
					g2d.drawLine(pos.x, pos.y, pos2.x, pos2.y);
				}
			}
		}
		g2d.setColor(Color.BLACK);
		for (int cell=0; cell < t.cellCount(); ++cell)
		{
			XYZ pos = positions.get(cell);
			if (pos!=null) {
				// r is used here as the dot's diameter, centred on the cell position.
				g2d.fillOval(pos.x-r/2,  pos.y-r/2,  r, r);
			}			
		}
	}

	private static int pieceRadius(int width, int height) {
		return Math.min(width, height) / 13;
	}
	
	@Override
	public List<XYZ> createPositions(Topology t, int width, int height)
	{
		List<XYZ> positions = new ArrayList<XYZ>();
		int rOuter = outerRadius(width, height);
		int rInner = innerRadius(width, height);
		// Both rings share one angular step: with 32 cells it is 4π/32 = π/8, so 16 cells span a
		// full turn, starting at π/2, which is straight below the centre in screen coordinates.
		double angle = 4*Math.PI / t.cellCount();
		double angleStart = Math.PI/2;
		for (int p=0; p < LPGame.RING_SIZE; ++p)
		{
			double theta = angleStart + p * angle;
			// Outer cells with no starting piece (4 and 12) get null so the drawing loops skip
			// them, while the list index still equals the cell number.
			if (LPGame.INITIAL[p]==0){
				positions.add(null);
			}
			else {

				positions.add(new XYZ((int)(width/2 + rOuter*Math.cos(theta)), 
						(int)(height/2 + rOuter*Math.sin(theta))));
			}
		}
		for (int p=0; p < LPGame.RING_SIZE; ++p)
		{
			double theta = angleStart + p * angle;
			positions.add(new XYZ((int)(width/2 + rInner*Math.cos(theta)), 
					(int)(height/2 + rInner*Math.sin(theta))));
		}
		return positions;
	}

	private static int innerRadius(int width, int height) {
		return Math.min(width, height)*36/100;
	}

	private static int outerRadius(int width, int height) {
		return Math.min(width, height)*46/100;
	}


}
