/*
 * Draws stack images on demand and caches them in a Drawer under string keys. The stack is a long
 * in which each two-bit group, lowest first, gives one layer's colour. Each layer is drawn as a
 * flattened cylinder, bottom layer first, then a capped top face with an optional ball. A separate
 * path draws loose balls for players 1 and 2. Callers should look up images with the same key
 * methods that render uses to store them.
 */
package game.yamamoto.mitsudomoe;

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

public class StackPiece implements PieceSkin {
    /**
     * The four colour tables share one index, a layer's colour index, and give its fill, ball,
     * outline and top-face colours.
     */
    private static final Color[] PIECE_COLS = new Color[] { 
    	Colours.SILVER.getColour(), 
    	Colours.ANTIQUE_WHITE.getColour().darker(),
    	Colours.BLACK.getColour(),
    	Colours.RED.getColour()
    };
    private static final Color[] BALL_COLS = new Color[] {
        Colours.SILVER.getColour(), 
        Colours.ANTIQUE_WHITE.getColour(),
        Colours.BLACK.getColour(),
        Colours.RED.getColour()
    };
    private static final Color[] EDGE_COLS = new Color[] {
        Colours.BLACK.getColour(), 
        Colours.ANTIQUE_WHITE.getColour().darker().darker(),
        Colours.GRAPHITE.getColour().brighter(),
        Colours.SILVER.getColour()
    };
    private static final Color[] TOP_COLS = new Color[] {
        Colours.GRAPHITE.getColour(), 
        Colours.ANTIQUE_WHITE.getColour(),
        Colours.GRAPHITE.getColour(),
        Colours.MAROON.getColour()
    };

	/**
	 * No images are built here; render creates each stack image when it is first needed.
	 */
	@Override
	public int createGraphics(Topology t, int width, int height,
			Map<String, ImageSet> imageSets, int numPlayers,
			EnumSet<DisplayFlag> flags) {
		return width;
	}
	
	public static void render(Drawer drawer, long stack, int ht, boolean hasBall) {
	    // The key covers the stack bits, height and ball flag, so a drawer that already holds it
	    // skips all drawing.
	    String key = key(stack, ht, hasBall);
	    if (drawer.containsKey(key)) {
	        return;
	    }
		
        int w = drawer.cellSize();
        // Layer thickness shrinks as stacks grow past three, e.g. cell size 120 with height 2
        // gives 120*5/12/3 = 16 pixels.
        int h = w * 5/12 / Math.max(3, ht);
        BufferedImage piece = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = piece.createGraphics();
        int colour = (int)(1 + (stack >>> (2 * (ht - 1))));
        // Drawing starts at the bottom of the square image, and each layer moves dh up by one
        // thickness.
        int dh = piece.getHeight() - h;
        for (int p = 0; p < ht; p++) {
            // Layer p reads bits 2p and 2p+1 of stack, plus one; stack 6 (binary 110) with height
            // 2 gives index 3 for layer 0 and index 2 for layer 1.
            colour = (int)(1 + ((stack >>> (2 * p)) & 3));
            g2d.setColor(PIECE_COLS[colour]);
            g2d.fillOval(0, dh, w, h);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(0, dh, w, h);
            g2d.setColor(PIECE_COLS[colour]);
            // The rectangle covers the upper half of this layer's oval and outline, so only the
            // lower rim stays visible and the layer reads as a cylinder side.
            g2d.fillRect(0,  dh - h/2, w, h);
            dh -= h;
        }
        // After the loop, colour holds the top layer's index, so the cap and ball take that
        // layer's colours.
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0, dh, w, h);
        g2d.setColor(EDGE_COLS[colour]);
        g2d.drawOval(0, dh, w, h);
        g2d.setColor(PIECE_COLS[colour]);
        g2d.fillOval(w/4, dh + h/4, w/2, h/3);
        if (hasBall) {
            g2d.setColor(BALL_COLS[colour]);
            // The ball's diameter is half the cell, and its bottom sits at the middle of the top
            // face.
            g2d.fillOval(w/4, dh + h/2 - w/2, w/2, w/2);
            g2d.setColor(EDGE_COLS[colour]);
            g2d.drawOval(w/4, dh + h/2 - w/2, w/2, w/2);
        }
        // The offsets centre the image on the cell's point, raised by 3 pixels.
        ImageSet ps = new ImageSet(-piece.getWidth()/2, -piece.getHeight()/2 - 3, 16, piece);
        drawer.add(key, ps);		
	}
	
	public static final String key(long stack, int ht, boolean hasBall) {
		// Height is part of the key because the binary string drops leading zeros, e.g. stack 1
		// reads "1" at height 1 and at height 2; with a ball and stack 6 at height 2 the suffix is
		// "#2/110O".
		return StackPiece.class.getCanonicalName() + "#" + ht + "/" + Long.toBinaryString(stack) + (hasBall ? "O" : "");
	}
	public static final String ballKey(int who) {
		// Ball keys have no "/", so they never match a stack key.
		return StackPiece.class.getCanonicalName() + "#" + who;
	}
	public String[] displayKeys(Object state) {
		return null;
	}
	public static void renderBallsOnly(Drawer drawer) {
	    // Player numbers 1 and 2 index the colour tables directly.
	    for (int who = 1; who <= 2; who++) {
	        String key = ballKey(who); 
    	    if (drawer.containsKey(key)) {
    	        // Returning ends both iterations, so the two balls are created together in one
    	        // call.
    	        return;
    	    }
            
            int w = drawer.cellSize();
            // The thickness matches a stack of three or fewer layers, and dh is the bottom oval's
            // top, so a loose ball sits one layer lower than on a single-layer stack.
            int h = w * 5/12 / 3;
            BufferedImage piece = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = piece.createGraphics();
            int dh = piece.getHeight() - h;
            g2d.setColor(BALL_COLS[who]);
            g2d.fillOval(w/4, dh + h/2 - w/2, w/2, w/2);
            g2d.setColor(EDGE_COLS[who]);
            g2d.drawOval(w/4, dh + h/2 - w/2, w/2, w/2);
            ImageSet ps = new ImageSet(-piece.getWidth()/2, -piece.getHeight()/2 - 3, 16, piece);
            drawer.add(key, ps);        
	    }
	}
}
