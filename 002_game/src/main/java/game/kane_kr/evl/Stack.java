package game.kane_kr.evl;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.piece.PieceSkin;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Map;

/**
 * Skin that draws a stack of discs whose colours come from the bits of an int, caching each image
 * in the Drawer under key().
 */
public class Stack implements PieceSkin {

    /**
     * Indexed by colour code 1 or 2; index 0 is unused and null, so only codes 1 and 2 may be
     * looked up.
     */
    private static final Color[] 
            PIECE_COLS = {
                null,
                Colours.BLACK.getColour(), 
                Colours.WHITE.getColour()
            },
            EDGE_COLS = {
                null,
                Colours.SILVER.getColour(), 
                Colours.SILVER.getColour()
            },
            TOP_COLS = {
                null,
                Colours.GRAPHITE.getColour(), 
                Colours.SILVER.getColour()
            };

    @Override
    public int createGraphics(Topology t, int width, int height, 
            Map<String, ImageSet> imageSets, int numPlayers, 
            EnumSet<DisplayFlag> flags) {
        // Nothing is pre-rendered here; images are built on demand in render().
        return width;
    }

	/**
	 * Bit p of stack gives the colour of the p-th piece from the bottom: 0 is black, 1 is white.
	 * Images are built once per key and reused.
	 */
	public static void render(Drawer drawer, int stack, int stackHeight) {
		String key = key(stack,stackHeight);
		if (drawer.containsKey(key)) {
			return;
		}
		// Width is 4/5 of the cell.
		final int w = drawer.cellSize() * 4/5;
		// Room for 5 pieces drawn in perspective.
		final int h = w/5;
		// The canvas is 5 disc-heights tall, so stacks taller than about four pieces draw past the
		// top edge. For a 50px cell, w is 40 and h is 8, giving a 40x40 image.
		BufferedImage piece = new BufferedImage(w, h*5, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = piece.createGraphics();
		// Draw from the bottom up.
		int dh = piece.getHeight() - h;
		// Stays 0 when stackHeight is 0, which would index the null slot of the colour tables
		// below.
		int colour = 0;
		for (int p = 0; p < stackHeight; ++p) {
			// Get colour of piece. 
			colour = (1+((stack >> p)&1));
			// Draw an oval at current level.
			g2d.setColor(PIECE_COLS[colour]);
			g2d.fillOval(0, dh, w, h);
			g2d.setColor(EDGE_COLS[colour]);
			g2d.drawOval(0, dh, w, h);
			// Draw inside-part of disc.
			g2d.setColor(PIECE_COLS[colour]);
			// This rectangle covers the upper half of the oval below, joining the levels into a
			// solid column.
			g2d.fillRect(0,dh-h/2,w,h);
			// "Step upwards" - decrement y by h.
			dh -= h;
		}
		// Draw a top oval.
		g2d.setColor(TOP_COLS[colour]);
		// The top face takes the colour of the last piece drawn.
		g2d.fillOval(0, dh, w, h);
		g2d.setColor(EDGE_COLS[colour]);
		g2d.drawOval(0, dh, w, h);
		// Negative offsets centre the image on the cell.
		final ImageSet ps = new ImageSet(-piece.getWidth()/2,-piece.getHeight()/2,16,piece);
		drawer.add(key,ps);
	}

	public static final String key(int stack, int stackHeight) {
		// For example, stack 5 of height 3 gives "...Stack#3/5"; bits above stackHeight still
		// change the key.
		return Stack.class.getCanonicalName() + "#" + stackHeight +"/"+stack;
	}

    @Override
    public String[] displayKeys(Object state) {
        return null;
    }
}
