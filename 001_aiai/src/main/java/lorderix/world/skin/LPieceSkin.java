/*
 * Pre-renders one image for each player and each L-piece orientation, and stores it in the
 * caller's image map under a key built from the owner and the orientation name. displayKeys
 * rebuilds that key from a piece's state, so its lookups succeed only for images that
 * createGraphics has put in the map.
 */
package lorderix.world.skin;

import aiai.core.graphics.AgentColour;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import lorderix.world.piece.LPiece;

import world.piece.skin.BasePieceSkin;

public class LPieceSkin extends BasePieceSkin
{
	/**
	 * Indexed by orientation number; the same index selects the OUTLINE and OFFSET rows and the
	 * name used in keys and labels.
	 */
	public static final String orientNames[] = { "Ur","Ul","Dr","Dl",
												  "Ru","Rd","Lu","Ld"};
	
	// polygon outline per orientation: { x coords }, { y coords } in square units
	public static final int OUTLINE[][][] = new int[][][] {
		{ // # 0: 'Ur'
			{ 0,0,1,1,2,2 }, { 0,3,3,1,1,0 } },
		{ // # 1: 'Ul'
			{ 0,0,-1,-1,-2,-2 }, { 0,3,3,1,1,0 } },
		{ // # 2: 'Dr'
			{ 0,0,1,1,2,2 }, { 0,-3,-3,-1,-1,0 } },
		{ // # 3: 'Dl'
			{ 0,0,-1,-1,-2,-2 }, { 0,-3,-3,-1,-1,0 } },
		{ // # 4: 'Ru'
			{ 0,3,3,1,1,0 }, { 0,0,1,1,2,2 } },
		{ // # 5: 'Rd'
			{ 0,3,3,1,1,0 }, { 0,0,-1,-1,-2,-2 } },
		{ // # 6: 'Lu'
			{ 0,-3,-3,-1,-1,0 }, { 0,0,1,1,2,2 } },
		{ // # 7: 'Ld'
			{ 0,-3,-3,-1,-1,0 }, { 0,0,-1,-1,-2,-2 } },
	};

	/**
	 * Per-orientation shift in square units that makes 2.5 plus the offset a whole number, so the
	 * piece's corner lands on a square boundary; for example, 'Ur' gives 2.5-0.5=2 for x.
	 */
	public static final double OFFSET[][] = new double[][] {
			{-0.5,-0.5}, { 0.5,-0.5},
			{-0.5, 0.5}, { 0.5, 0.5},
			{-0.5,-0.5}, {-0.5, 0.5},
			{ 0.5,-0.5}, { 0.5, 0.5}, 
	};

	@Override
	public int createGraphics(Topology t, int width, int height, Map<String,ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		AgentColour agents[] = AgentColour.values();
		
		// build pieces (at 5x size of a square)
		int maxAgents = (numPlayers > 0) ? numPlayers : agents.length-1;
		for (int who = 1 ; who <= maxAgents ; who++)
		for (int ornt = 0 ; ornt < LPiece.NUM_ORIENTS ; ornt++)
		{
			BufferedImage biPiece = new BufferedImage(5*width,5*width, BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D g2d = (Graphics2D) biPiece.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
			
			g2d.setColor(agents[who].pieceColour);
			int x[] = new int[6]; int y[] = new int[6];
			for (int i = 0 ; i < 6 ; i++)			
			{
				// The cast truncates the sum before scaling, and these sums are always whole
				// numbers. Y is subtracted so that model-up becomes screen-down: for 'Ur', vertex
				// (0,3) maps to x=2*width and y=(2.5+0.5-3)*height=0.
				x[i] = (int)(2.5+OFFSET[ornt][0]+OUTLINE[ornt][0][i])*width;
				y[i] = (int)(2.5-OFFSET[ornt][1]-OUTLINE[ornt][1][i])*height;
			}
			g2d.fillPolygon(x, y,x.length);
			
			FontMetrics fm = g2d.getFontMetrics();
			String str = orientNames[ornt];
			Rectangle2D rect = fm.getStringBounds(str, g2d);
			g2d.setColor(agents[who].lowlightColour);
			// The label is drawn one pixel lower in the lowlight colour, then again on top in the
			// foreground colour, which gives it a shadow.
			g2d.drawString(str,5*width/2-(int) (rect.getWidth()/2), 5*width/2+(int)(rect.getHeight()/2)+1);
			g2d.setColor(agents[who].fgColour());
			g2d.drawString(str,5*width/2-(int) (rect.getWidth()/2), 5*width/2+(int)(rect.getHeight()/2));
			
			ImageSet isPiece = new ImageSet(-5*width/2,-5*height/2,16,biPiece);
			imageSets.put(key(who,ornt), isPiece);
		}
		
		return width;
	}
	
	@Override
	public String[] displayKeys(Object state)
	{
		LPiece p = (LPiece) state;
		// An owner or orientation that createGraphics did not render yields a key that is absent
		// from the map.
		return new String[] { key(p.owner(),p.orient) }; 
	}
	
	public static String key(int who, int ornt)
	{
		// For example, key(1,0) gives "LPieceSkin#1/Ur"; an orientation outside 0..7 throws
		// ArrayIndexOutOfBoundsException.
		return LPieceSkin.class.getSimpleName()+"#"+who+"/"+orientNames[ornt];
	}
}
