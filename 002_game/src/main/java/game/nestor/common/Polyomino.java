/*
 * A placeable shape: paths list direction indices walked from the origin through an orientation,
 * getIndex gives its slot, and key names a rendered image.
 */
package game.nestor.common;

import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

public interface Polyomino
{
	public abstract void render(BoardSkin skin, Drawer d, Topology topo, int colour,int[] op);
	public abstract void renderOff(BoardSkin skin, Drawer d, Topology topo, int colour,int[] op);
	
	String key(int colour,int ht,int[] op);
	
	int[][] getPaths();
	
	int[][] getOrientations();
	
	Polyomino[] allShapes();
	
	int getIndex();
}
