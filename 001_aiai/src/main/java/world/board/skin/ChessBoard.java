package world.board.skin;

import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.components.Grids;

/**
 * A checkered board of light and dark wooden squares, the bottom left square dark.
 */
public class ChessBoard extends RectangleBoard
	{
	@Override
	protected void drawBoard(final Graphics2D g2d, final Topology t, final int width, final int height, final Color lo, final Color hi)
		{
		this.prepare(t, width, height);
		final BufferedImage imgWood = Grids.checkeredBoard(this.marginX, this.marginY, this.sW, this.sH, this.cols, this.rows, this.spacing, this.spacing);
		g2d.drawImage(imgWood, this.offsetX, this.offsetY, null);
		}
	}
