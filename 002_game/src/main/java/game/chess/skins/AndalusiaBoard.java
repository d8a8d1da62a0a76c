/*
 * Draws the board as lines between neighbouring live cells plus a small black dot on each live
 * cell, using positions that prepare fills into posns first. Each neighbour pair is drawn once,
 * and the adjacency layer is overridden with an empty body.
 */
package game.chess.skins;

import aiai.core.graphics.XYZ;
import aiai.core.world.topology.Topology;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import world.board.skin.GoBoard;

public final class AndalusiaBoard extends GoBoard
{
    @Override
	public void drawGrid(Graphics2D g2d,Topology t,int width, int height,Color lo,Color hi)
    {
        prepare(t,width, height);
        g2d.setStroke(new BasicStroke(2.0f));
        for (int cell : t.liveCells())
        {
            for (int ncell : t.neighbours()[cell])
            {
                // Skipping lower-numbered neighbours draws each shared line once rather than
                // twice.
                if (ncell < cell)
                    continue;
                XYZ sPos = posns.get(cell);
                XYZ ePos = posns.get(ncell);
                if ((sPos == null) || (ePos == null))
                    continue;
                g2d.setColor(Color.BLACK);
                g2d.drawLine(sPos.x+1, sPos.y+1, ePos.x+1, ePos.y+1);
            }
        }
        g2d.setColor(Color.BLACK);
        // Dot radius scales with spacing; 2*r+1 makes the diameter odd so it centres on the pixel.
        int r = spacing/16;
        for (int cell : t.liveCells())
        {
            XYZ pos = posns.get(cell);
            g2d.fillArc(pos.x-r, pos.y-r, 2*r+1, 2*r+1, 0, 360);
        }
    }

    @Override
	protected void drawAdjacencies(Graphics2D g2dBoard,Topology t,int width, int height, Color lo, Color hi)
    {
    }
}
