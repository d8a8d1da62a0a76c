package game.crespo.herooj;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import world.board.skin.ChessBoard;

public class HeroojBoard extends ChessBoard
{
	private static final Color C_BG = new Color(120, 33, 33); // 0x782121
	private static final Color C_OUTER_L = new Color(144, 123, 128); // 0x907B80
	private static final Color C_OUTER_D = new Color(72, 61, 63); // 0x483D3F
	private static final Color C_INNER_L = new Color(145, 124, 111); // 0x917C6F
	private static final Color C_INNER_D = new Color(72, 62, 55); // 0x483E37
	private static final Color C_OUTER_LINE = new Color(92, 37, 75); // 0x5C254B
	private static final Color C_DIVIDER = new Color(204, 204, 204); // 0xCCCCCC

	/**
	 * Draws the checkered board with distinct colours for the two home rows
	 * and divider lines separating them from the inner rows.
	 */
	@Override
	public void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		prepare(t, width, height); // has to be called first to initialise values
		List<XYZ> positions = getPositions();

		g2d.setColor(C_BG);
		g2d.fillRect(offsetX, offsetY, sW, sH);

		for (int cell : t.liveCells())
		{
			// The cell's grid column and row; row 0 and row 7 are the two home rows drawn in the
			// outer colours.
			int[] g = t.getCell(cell).gridPos;
			// Equal column and row parity gives the dark square, so a1 (0,0) is dark.
			if ((g[0] & 0x1) == (g[1] & 0x1))
				g2d.setColor((g[1] == 0 || g[1] == 7) ? C_OUTER_D : C_INNER_D);
			else
				g2d.setColor((g[1] == 0 || g[1] == 7) ? C_OUTER_L : C_INNER_L);
	        XYZ pos = positions.get(cell);
	        g2d.fillRect(pos.x - spacing / 2, pos.y - spacing / 2, spacing, spacing);
	        // Home-row cells get a distinct outline; inner cells are outlined in the background
	        // colour so they read as separate squares.
	        g2d.setColor((g[1] == 0 || g[1] == 7) ? C_OUTER_LINE : C_BG);
			g2d.drawRect(pos.x - spacing / 2, pos.y - spacing / 2, spacing, spacing);
		}

		int x1 = positions.get(t.calcCellId(0, 0)).x - spacing / 2;
		int x2 = positions.get(t.calcCellId(7, 0)).x + spacing / 2;
		int y1 = positions.get(t.calcCellId(0, 1)).y - spacing / 2;
		int y2 = positions.get(t.calcCellId(0, 6)).y + spacing / 2;
		// Divider thickness is an even multiple of spacing/40, e.g. spacing 100 gives 4; below 40
		// it is 0 and no divider shows.
		int w = (spacing / 40) * 2;
		g2d.setColor(C_DIVIDER);
		// Dividers sit on the inner edges of rows 1 and 6, spanning columns 0 to 7.
		g2d.fillRect(x1, y1 - w / 2, x2 - x1, w);
		g2d.fillRect(x1, y2 - w / 2, x2 - x1, w);
	}

	@Override
	protected void drawGrid(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi)
	{
		// Cell outlines are already drawn in drawBoard.
	}
}
