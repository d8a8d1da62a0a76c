/*
 * Draws the Ramsey board as vertices spaced evenly round a circle rather than as a grid. init
 * reads the vertex count from the topology parameters and the margin and background colours from
 * the skin JSON. createPositions lays out the vertices and then the midpoint of every vertex pair.
 * drawBoard puts a dot on each vertex, and the grid and label passes draw nothing.
 */
package game.Ramsey;

import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

/**
 * The board has to be displayed very differently here from elsewhere, so we have to inherit
 * from BaseBoardSkin and override rather a lot.
 */
public class RamseyBoard extends BaseBoardSkin
{
	@SuppressWarnings("unchecked")
	@Override
	public void init(Object resolver, Object json)
	{
		Map<String,Object> defaults = mglDefaults();
		Topology topology;
		if (resolver instanceof Game)
		{
			Game dom = (Game)resolver;
			topology = dom.topology();
		}
		else
			topology = (Topology)resolver;
		cellsPerSide = (int)JSONUtilities.findLong(topology.parameters(), "size", mglDefaults());
		rows = cellsPerSide;
		cols = cellsPerSide;
		// An integer skinMargin is taken as pixels and a double as a fraction of the board; any
		// other value leaves the fraction at 0.12.
		Object o = JSONUtilities.searchValueForKey(json, "skinMargin");
		if (o instanceof Integer)
			marginPx = (Integer)o;
		else if (o instanceof Double)
			marginPct = (Double)o;
		else
			marginPct = 0.12;
		int temp = JSONUtilities.findInt(json, "skinBackgroundHi", defaults);
		bgHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "skinBackgroundLo", defaults);
		bgLo = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
		woodHi = new Color(temp);
		temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
		woodLo = new Color(temp);
	}

	@Override
	public int cellSize(Topology topology, int width, int height)
	{
		// the topology is circular so we need to use the both dimensions
		return Math.min(width, height);
	}	
	
	
	@Override
	public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		// draw a dot at each vertex of the graph
		List<XYZ> positions = createPositions(t, width, height);
		g2dBoard.setColor(Colours.WHITE_SMOKE.getColour());
		// The dot diameter is a twenty-fifth of the width, so a 500 px board gives 20 px dots,
		// shifted by r/2 to centre them on each vertex.
		int r = width/25;
		// Only the first cellCount positions are vertices; the entries after them are line
		// midpoints and get no dot.
		for (int cell = 0 ; cell < t.cellCount() ; ++cell)
		{
			XYZ pos = positions.get(cell);
			if (pos == null)
				continue;
			g2dBoard.fillOval(pos.x-r/2, pos.y-r/2, r, r);
		}
	}

	@Override
	public List<XYZ> createPositions(Topology t, final int width, final int height)
	{
		List<XYZ> positions = new ArrayList<XYZ>();
		// The radius is 24/50 of the smaller side, which leaves a small margin: a 600x400 area
		// gives a radius of 192.
		final int r = Math.min(width, height)*24/50;
		// Vertex p sits at angle p*2π/n, measured round the centre from the positive x axis.
		final double angle = 2*Math.PI/t.cellCount(); 
		for (int p = 0 ; p < t.cellCount() ; ++p)
		{
			positions.add(new XYZ((int)(width/2+r*Math.cos(p*angle)), (int)(height/2+r*Math.sin(p*angle))));
		}
		// calculate the position of each line 
		final int n = t.cellCount();
		// Midpoints are appended in x<y pair order, so for n vertices entry n onwards matches the
		// display ids that RamseyGame.init numbers the same way; n=4 adds the pairs
		// (0,1),(0,2),(0,3),(1,2),(1,3),(2,3) as entries 4 to 9.
		for (int p1 = 0 ; p1 <= n-1 ; ++p1)
		{
			final XYZ pos1 = positions.get(p1);
			for (int p2 = p1+1 ; p2 < n ; ++p2)
			{
				final XYZ pos2 = positions.get(p2);
				positions.add(new XYZ((pos1.x+pos2.x)/2, (pos1.y+pos2.y)/2));
			}
		}
		return positions;
	}

	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		// disabled
	}

	@Override
	protected void drawLabels(Graphics2D g2d, Topology t, int width, int height, Color colorDk, Color colorLt)
	{
		// disabled
	}
	
	@Override
	protected void drawInnerLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi)
	{
		// disabled
	}
}
