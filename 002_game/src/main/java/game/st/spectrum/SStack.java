/*
 * Draws and caches the image for each Spectrum stack value. A value keeps up to seven colour bits
 * in its low bits and the owner above them. render builds a key from the value and returns at once
 * if the drawer already holds that key. Otherwise it lists the set colours in drawing order and
 * paints them bottom-up as numbered cylinders into a new image stored under that key.
 * Spectrum.drawables calls render before adding an item under key, so the image exists when the
 * key is drawn.
 */
package game.st.spectrum;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

public class SStack implements PieceSkin
{
	/**
	 * Seven colours indexed by colour bit 0 to 6; the constructor picks one of the two tables, so
	 * a colour keeps its slot in either.
	 */
	private final Color[] PIECE_COLS;
	
	private static final Color[] PRIMARY_PIECE_COLS = 
			{
					Colours.RED.getColour(),
					Colours.ORANGE.getColour(),
					Colours.YELLOW.getColour(),
					Colours.GREEN.getColour(),
					Colours.BLUE.getColour(),
					Colours.INDIGO.getColour(),
					Colours.ELECTRIC_VIOLET.getColour()
					};
	
	private static final Color[] ALT_PIECE_COLS = 
			{
					new 	Color(0, 255, 0), 
					new		Color(0, 221, 0),
					new 	Color(0, 187, 0),	
					new 	Color(0, 153, 0),
					new 	Color(0, 119, 0),
					new 	Color(0, 85, 0),
					new 	Color(0, 51, 0)
			};
	
	private static final Color EDGE_COL = Colours.GRAY.getColour();
	
	SStack(boolean radioactiveSlimeStacking)
	{
		PIECE_COLS = radioactiveSlimeStacking ? ALT_PIECE_COLS : PRIMARY_PIECE_COLS;
	}
	
	/**
	 * Nothing to do (stacks are pre-drawn for specific arrangements)
	 */
	@Override
	public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
	{
		return width;
	}
	
	public void render(Drawer drawer, int stack, boolean scalePieces)
	{
		String key = key(stack);
		if(drawer.containsKey(key)) return;

		//Bit-order here is backwards so...
		int[] cols = new int[7];
		int cidx = 0;
		// A HIGH-owned stack lists its colours from bit 0 upward, so its lowest colour is painted
		// at the bottom; LOW-owned and unowned stacks list from bit 6 down. Example: red and
		// yellow (0b101) give [0, 2] for HIGH, otherwise [2, 0].
		if(stack >> 7 == Spectrum.HIGH)
		{
			for(int c = 0; c < 7; c++)
				if((stack & 1<< c) != 0) cols[cidx++] = c; 
		}
		else
		{
			for(int c = 6; c >= 0; c--)
			if((stack & (1<< c)) != 0) cols[cidx++] = c; 
		}

			
		render(drawer, key, Arrays.copyOf(cols, cidx), scalePieces);
	}
	
	private final void render(Drawer drawer, String key, int[] colours, boolean scalePieces)
	{
		int stackHeight = colours.length;
		int w = drawer.cellSize() * 9 / 10;
		// Piece height shrinks for tall stacks but is at most a quarter of w: a cell of 100 gives
		// w 90, h 22 for up to three pieces and h 11 for seven.
		int h = w/Math.max(stackHeight+1, 4); 
		BufferedImage piece = new BufferedImage(w, w + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = piece.createGraphics();
		int dh = stackHeight >= 3 ? w - h : w/2 + (stackHeight*h)/2;
		int colour = 0;
		for(int p = 0; p < stackHeight; p++)
		{
			colour = colours[p];
			// With scaling on, size follows the fourth root of (colour + 1)/7, so colour 0 is
			// about 0.61 of full size and colour 6 is full size.
			int ww = scalePieces ? (int) (w * Math.sqrt(Math.sqrt((colour + 1)/7.0))) : w;
			int hh = scalePieces ? (int) (h * Math.sqrt(Math.sqrt((colour + 1)/7.0))) : h;
			g2d.setColor(PIECE_COLS[colour]); g2d.fillOval((w-ww)/2, dh, ww, hh);
			g2d.setColor(EDGE_COL); g2d.drawOval((w-ww)/2, dh, ww, hh);
			g2d.setColor(PIECE_COLS[colour]); g2d.fillRect((w-ww)/2, dh - hh/2, ww, hh);
			g2d.setColor(PIECE_COLS[colour].darker()); g2d.fillOval((w-ww)/2, dh - hh, ww, hh);
			g2d.setColor(EDGE_COL); g2d.drawOval((w-ww)/2, dh - hh, ww, hh);
	
			BufferedImage labelImg = FontUtilities.createTextImage(Integer.toString(colour + 1), 0.7, Colours.BLACK.getColour(), hh, hh);
			g2d.drawImage(labelImg, (w - labelImg.getWidth()) / 2, dh + (hh - labelImg.getHeight()) / 2, null);
			dh -= hh; 
		}
		
		ImageSet ps = new ImageSet(-piece.getWidth()/2, (-piece.getHeight() + w/2), 16, piece);
		drawer.add(key, ps);
	}	
	
	public final String key(int stack)
	{
		return SStack.class.getCanonicalName() + "#" + format(stack);
	}
	
	private String format(int stack)
	{
		String[] cols = {"R","O","Y","G","B","I","V"};
		StringBuilder sb = new StringBuilder();
		int coloursInStack = Integer.bitCount(stack & 127);
		// The direction prefix appears only for two or more colours, since one piece draws the
		// same either way; owner 1 gives UP_, any other owner DOWN_.
		if(coloursInStack > 1) sb.append((stack >> 7 == 1)? "UP_" : "DOWN_");
		for(int c = 0; c < 7; c++)
			if((stack & (1<< c)) != 0) sb.append(cols[c]);
			
		return sb.toString();
	}

	@Override
	public String[] displayKeys(final Object state)
	{
		return null;
	}
}
