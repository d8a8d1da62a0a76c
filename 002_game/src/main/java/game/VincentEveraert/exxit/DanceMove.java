/*
 * An Exxit dance action that holds only a start cell and a direction. Its end cell and key cells
 * are computed on request from the Exxit passed as resolver, through maxPathLength and the
 * topology's radials, so they follow the position at the time of the query. Exxit.applyAction
 * recognises it by IDX 1001 and reads cell and direction directly.
 */
package game.VincentEveraert.exxit;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

import java.util.Arrays;

public class DanceMove implements ActionInstance
{
	final int cell;
	final int direction;
	
	/**
	 ** Construct a DanceMove
	 */

	public DanceMove(int cell, int direction)
	{
		this.cell = cell;
		this.direction = direction;
	}
	
	public int priority() { return 0; }
	public boolean isPass() { return false; }
	public boolean isSwapSides() { return false; }

	public <T extends Domain> boolean isKeyCell(T resolver, int queryCell)
	{
		// A linear search over keyCells, which is recomputed on every call.
		for (int c : keyCells(resolver))
			if (c == queryCell)
				return true;
		return false;
	}

	public <T extends Domain> boolean isKeyCode(T resolver, int code) { return false; }
	public <T extends Domain> int fromCell(T resolver) { return cell; }
	
	public <T extends Domain> int toCell(T resolver)
	{
		Exxit exxit = (Exxit)resolver;
		int max = exxit.maxPathLength(cell, direction);
		int[] ray = exxit.topology().radials()[cell][direction];
		// The last cell the stack reaches, which is the first cell off the tiles if the path meets
		// one.
		return ray[max - 1];
	}

	public <T extends Domain> int[] keyCells(T resolver)
	{
		Exxit exxit = (Exxit)resolver;
		int max = exxit.maxPathLength(cell, direction);
		int[] ray = exxit.topology().radials()[cell][direction];
		// Copies the max cells the stack passes over and uses the one extra slot for the start
		// cell: max 2 gives {ray[0], ray[1], cell}.
		int[] all = Arrays.copyOf(ray, max+1);
		all[all.length-1] = cell;
		return all;
	}

	public <T extends Domain> long relativeHash(T resolver) { return -1; }
	
	public <T extends Domain> String notation(T resolver)
	{
		Exxit exxit = (Exxit)resolver;
		return exxit.topology().cellToDescription(cell) + " dances " + exxit.topology().directionName(direction);
	}
	
	//-------------------------------------------------------------------------
	
	public ActionDisplayType displayType() { return ActionDisplayType.TRANSLATE; }
	public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }
	
	//-------------------------------------------------------------------------

	public static final int IDX = 1001;
	public int idx() { return IDX; }
}
