/*
 * Draws two diamond-shaped counters, one ivory and one black, each half a cell wide, and registers
 * them in the shared image map under key(1) and key(2), which other code uses to look them up;
 * createGraphics returns the cell size unchanged.
 */
package game.LBM.implo;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class SquareCounterSkin extends BasePieceSkin {

	/**
	 * Indexed by owner number, so slot 0 stays null and only slots 1 and 2 are drawn.
	 */
	private static final Color[] COLOURS = new Color[3];
	static {
		COLOURS[1] = Colours.IVORY.getColour();
		COLOURS[2] = Colours.BLACK.getColour();
	}

	/**
	 * Allow us to create a specific image as an entry in the imageSets map.
	 */
	@Override
	public int createGraphics(Topology t, int cellSize, int steps, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		for (int i = 1; i <= 2; ++i)
		{
			BufferedImage image = squareImage(cellSize / 2, COLOURS[i]);
			// The negative half-size offsets centre the image on its anchor point.
			ImageSet imageSet = new ImageSet(-image.getWidth() / 2, -image.getHeight() / 2, 16, image);	
			imageSets.put(key(i), imageSet);
		}
		return cellSize;
	}
	
	/**
	 * Builds the simple class name, '#', then the owner, so owner 2 gives "SquareCounterSkin#2".
	 */
	public static String key(int owner)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(SquareCounterSkin.class.getSimpleName());
		sb.append("#");
		sb.append(owner);
		
		return sb.toString();
	}

	private static BufferedImage squareImage(int size, Color baseColour)
	{
		BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = result.createGraphics();
		g2d.setPaint(baseColour);
		GeneralPath path = new GeneralPath();
		// Joins the midpoints of the four edges, so the square is drawn turned 45 degrees; with
		// size 20 the corners are (10,0), (0,10), (10,20) and (20,10).
		path.moveTo(size/2, 0);
		path.lineTo(0, size/2);
		path.lineTo(size/2, size);
		path.lineTo(size, size/2);
		path.closePath();
		g2d.fill(path);
		return result;
	}

}
