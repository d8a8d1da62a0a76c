/*
 * Draws a stack of discs in which bit p of stack picks the colour of layer p, with bit 0 as the
 * bottom. Each stack gets two cached images in the Drawer. One has gold edges and is keyed by
 * key(). The other has normal edges and is keyed with an "x" suffix. createGraphics and
 * displayKeys do no rendering. Images are only made on demand through render.
 */
package game.VincentEveraert.exxit;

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

public class StackSkin implements PieceSkin
{
    // grey then red
    private static final Color[] PIECE_COLS = new Color[]{Colours.DIM_GRAY.getColour(), Colours.FIREBRICK.getColour()};
    private static final Color[] EDGE_COLS = {Colours.BLACK.getColour(), Colours.MAROON.getColour()};
    private static final Color[] TOP_COLS = {Colours.GRAPHITE.getColour(), Colours.FIREBRICK.getColour().darker()};

    @Override
    public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers, EnumSet<DisplayFlag> flags)
    {
        return width;
    }

    public static void render(final Drawer drawer, final int stackHeight, final int stack)
    {
        // gold halo
        render(true,drawer,stackHeight,stack);
        // actual image
        render(false,drawer,stackHeight,stack);
    }

    private static void render(final boolean isActive, final Drawer drawer, final int stackHeight,final int stack)
    {
        // The gold version takes the plain key and the normal version adds "x", so the two never
        // overwrite each other.
        final String key= key(stackHeight,stack)+(isActive?"":"x");
        // An image that is already cached under this key is not redrawn.
        if (drawer.containsKey(key))
            return;

        // render piece
        int w = 7*drawer.cellSize() / 10;
        // Layer height shrinks as the stack grows, but never exceeds a quarter of w. For a
        // 100-pixel cell, w=70. A height of 2 gives h=70/4=17, and a height of 5 gives 70/6=11.
        int h = w/Math.max(stackHeight+1,4);
        final BufferedImage piece = new BufferedImage(w,w+2,BufferedImage.TYPE_INT_ARGB);

        // draw the pieces
        final Graphics2D g2d = piece.createGraphics();

        // Drawing starts at the bottom and moves up by h for each layer.
        int dh = w-h;
        int colour=0,pieces=stack;
        for (int p=0;p<stackHeight;p++)
        {
            colour = ((pieces>>p)&0x01);
            g2d.setColor(PIECE_COLS[(colour)]);
            g2d.fillOval(0,dh,w,h);
            g2d.setColor(isActive?Colours.GOLD.getColour():EDGE_COLS[colour]);
            g2d.drawOval(0,dh,w,h);
            g2d.setColor(PIECE_COLS[colour]);
            // The rectangle covers from half a layer above this oval to half a layer below it,
            // which joins the ovals into one cylinder.
            g2d.fillRect(0,dh-h/2,w,h);
            dh-=h;
        }
        // top piece
        g2d.setColor(TOP_COLS[colour]);
        g2d.fillOval(0,dh,w,h);
        g2d.setColor(isActive?Colours.GOLD.getColour():EDGE_COLS[colour]);
        g2d.drawOval(0,dh,w,h);

        // For w=70 the image is 70x72, so the offsets are -35 and -72+35=-37.
        final ImageSet ps=new ImageSet(-piece.getWidth()/2, -piece.getHeight()+w/2,16, piece);
        drawer.add(key,ps);
    }

    public static final String key(final int stackHeight,final int stack)
    {
        return StackSkin.class.getCanonicalName()+"#"+format(stackHeight, stack);
    }

    private static String format(final int stackHeight, final int stack)
    {
        // The string is left-padded with zeros and then cut to the last stackHeight bits. For
        // example stack=5 with stackHeight=4 gives "0101". Bits above stackHeight are dropped,
        // which matches what the loop draws.
        final String s = "00000000000000000000000000000000" + Integer.toBinaryString(stack);
        return s.substring(s.length()-stackHeight);
    }

    @Override
    public String[] displayKeys(Object state)
    {
        return null;
    }
}
