/*
 * Paints the board background as two nested squares on an offscreen image, then draws that image
 * at the board's offset plus margin.
 */
package game.jli.abrana;

import aiai.core.graphics.Colours;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.RectangleBoard;

public class AbranaBoard extends RectangleBoard
{
	@Override
	protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		Color[] colours=new Color[]{Colours.GOLD.getColour().darker(),Colours.SEAGREEN.getColour()};
		prepare(t,width,height);
		int size=t.dimensions()[0];
		BufferedImage imgConcentric=new BufferedImage(spacing*size,spacing*size,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dConc=imgConcentric.createGraphics();
		for(int i=0; i<colours.length; ++i)
		{
			// Each square shrinks by one spacing per side: size 8 gives a square 8 spacings wide
			// at offset 0, then one 6 wide at offset one spacing.
			int rw=(size-i*2)*spacing, off=(imgConcentric.getWidth()-rw)/2;
			g2dConc.setColor(colours[i]);
			g2dConc.fillRect(off,off,rw,rw);
		}
		g2d.drawImage(imgConcentric,offsetX+marginX,offsetY+marginY,null);
	}
}
