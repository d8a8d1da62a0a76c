/*
 * Paints the board image: a wood texture, the right half darkened by half-transparent black, and a
 * thin white band across the middle to split the top and bottom halves.
 */
package game.shobu;

import aiai.core.graphics.WoodTexture;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import world.board.skin.ChessBoard;

public class ShobuBoard extends ChessBoard
{

	
	
	public void drawBoard(Graphics2D g2d,Topology t,int w,int h,Color c1,Color c2)
	{
		prepare(t,w,h);
		BufferedImage imgWood = new WoodTexture(sW,sH,c1,c2);
		g2d.drawImage(imgWood,offsetX,offsetY,null);
		g2d.setColor(new Color(0,0,0,0x80));
		g2d.fillRect(w/2,0,w/2,h);
		int ropeSize = h/50;
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0,h/2-ropeSize/2,w,ropeSize);
	}
	
	
	
}
