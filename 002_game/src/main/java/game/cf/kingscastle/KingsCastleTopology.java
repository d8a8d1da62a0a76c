/*
 * Shapes a rhombic grid of cells into a hexagonal board, optionally without its six corner cells
 * or its centre cell. setDimensions builds a square grid from the size setting. setAdjacencies
 * then unlinks every cell whose column plus row falls outside a band, which leaves a hexagon.
 */
package game.cf.kingscastle;

import aiai.core.utility.json.JSONUtilities;

import java.util.Map;

import world.topology.Hex;

/**
* <p>
* Class: KingsCastleTopology.<br>
* </p>
*/
public class KingsCastleTopology extends Hex {
	
	private boolean	isCornerless;
	private boolean isCentreless;

	@Override
	public void init(Object resolver, Object mgl) {
		// Both flags are read before super.init, so they already hold their values while the base
		// initialisation runs.
		isCornerless=JSONUtilities.findBoolean(mgl,"cornerless",false);
		isCentreless=JSONUtilities.findBoolean(mgl,"centreless",false);
		super.init(resolver, mgl);
		}
	
	@Override
	protected void setDimensions(Object mgl) {
		Map<String,Object>	defaults=mglDefaults();
		int size=(int)JSONUtilities.findLong(mgl,"size",defaults);
		// Size 5 makes the default grid 9 by 9, or 81 cells; explicit rows or cols settings still
		// override these defaults.
		defaults.put("rows",2*size-1);
		defaults.put("cols",2*size-1);
		int rows=(int)JSONUtilities.findLong(mgl,"rows",defaults);
		int cols=(int)JSONUtilities.findLong(mgl,"cols",defaults);
		parameters.put("rows",rows);
		parameters.put("cols",cols);
		parameters.put("size",size);
		this.dimensions=new int[] { cols,rows };
		this.cellCount=1;
		for (int d : this.dimensions) this.cellCount*=d;
		}
		
	@Override
	public void setAdjacencies() {
		super.setAdjacencies();

		// For 9 by 9, lower is 4 and upper is 12, so two triangles of 10 cells each are cut,
		// leaving 61 cells. The six corners then work out to (row 8, col 0), (8, 4), (0, 4), (0,
		// 8), (4, 0) and (4, 8), and cellCount/2 is 40, which is row 4, col 4.
		int lower=(dimensions[0]<dimensions[1] ? dimensions[0] : dimensions[1])/2;
		int upper=dimensions[0]+dimensions[1]-lower-2;
		// Drop the cells which don't count. That is, those cells which
		// have too low or too high "uv-coordinates".
		for (int cell=0; cell<cellCount; cell++) {
			int closeness=cell%dimensions[0]+cell/dimensions[0];
			if ((closeness<lower) || (closeness>upper))
				unlink(cell);
			}
		
		if (isCornerless)
			for (int cell=0; cell<cellCount; cell++) {
				int row=cell/dimensions[0];
				int col=cell%dimensions[0];
				int closeness=col+row;
				boolean isTop=row==dimensions[1]-1;
				boolean isBot=row==0;
				boolean isUL=col==0;
				boolean isLR=col==dimensions[0]-1;
				boolean isLL=closeness==lower;
				boolean isUR=closeness==upper;
				boolean isCorner=isTop && (isUL || isUR);
				isCorner|=isBot && (isLL || isLR);
				isCorner|=isLL && isUL;
				isCorner|=isLR && isUR;
				if (isCorner) {
					System.out.println("Unlinking corner cell "+cell);
					unlink(cell);
					}
				}
		
		if (isCentreless) {
			unlink(cellCount/2);
			}
		
		}
}
