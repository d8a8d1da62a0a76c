/*
 * Draws the Chameleon board. After prepare computes the cell positions, each live cell is filled
 * as a cellSize square coloured from ChameleonGame.GREENS: 1 green, 2 red, 3 yellow. A swirl image
 * is then read and drawn over cell cellCount()/2. If reading it fails the stack trace is printed
 * and the coloured squares remain.
 */
package game.huntoon.chameleon;

import aiai.core.graphics.XYZ;
import aiai.core.utility.ResourceUtilities;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import world.board.skin.RectangleBoard;

public class ChameleonBoard extends RectangleBoard {
	protected void drawBoard(Graphics2D g2d, Topology t, int width, int height, Color lo, Color hi) {
		prepare(t, width, height);
		for(int cell : t.liveCells()) {
			switch (ChameleonGame.GREENS[cell]) {
			case 1: g2d.setColor(Color.GREEN); break;
			case 2: g2d.setColor(Color.RED);   break;
			case 3: g2d.setColor(Color.YELLOW);break;
			default: break;
			}
			// Recall that y=0 is the TOP
			XYZ pos = posns.get(cell);
			// Offsets by half a cell so the square is centred on the cell's position.
			g2d.fillRect(pos.x-cellSize/2,pos.y-cellSize/2,cellSize,cellSize) ;
		}
		try {
			URL url = ResourceUtilities.locateResource(getClass(), "swirl.png");
			BufferedImage imgBitmap = ImageIO.read(url);
			XYZ pos = posns.get(t.cellCount()/2);
			g2d.drawImage(imgBitmap, pos.x - cellSize / 2, pos.y - cellSize / 2, cellSize, cellSize, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
