/*
 * Describes placing one piece of a given type and rotation from the mover's off-board stock onto a
 * target cell. The target cell comes from the constructor, and the source comes from the game's
 * off-board slot for the current mover and type. keyCells and isKeyCell are derived from these two
 * cells.
 */
package game.pulse;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class AddPulsePiece implements ActionInstance
{
	final int cell;
	final int type;
	final int rotation;
	
	public static final int IDX = 9003;
	
	public AddPulsePiece(int cell, int type, int rotation)
	{
		this.cell = cell;
		this.type = type;
		this.rotation = rotation;
	}

	@Override
	public String notation(Domain resolver) {
		// The text is the target cell's description, then the colour, then the rotation label. For
		// example, type 1 with rotation 2 ends in "Blue W-E".
		return ((Game)resolver).topology().cellToDescription(toCell(resolver)) + " " + PulseGame.PIECE_COLOURS[type] + " " + PulseGame.PIECE_ROTATONS[type][rotation];
	}

	@Override
	public int fromCell(Domain resolver) {
		// The result depends on which player is moving when this is called, so the same action
		// reports a different source for each player.
		return ((PulseGame)resolver).cellForPiece(((PulseGame)resolver).mover, type);
	}

	@Override
	public int toCell(Domain resolver) {
		return cell;
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.ADD;
	}
	
	public int cell() { return cell; }

	@Override public int idx() { return IDX; }
	
	@Override
	public int priority() 
		{ return 10; }
	
	@Override
	public boolean isPass() { return false; }

	@Override
	public boolean isSwapSides() { return false; }

	@Override
	public int[] keyCells(Domain resolver) {
		int fromCell = fromCell(resolver);
		int toCell = toCell(resolver);
		// A value of -1 means there is no cell. When the source and target are the same cell, it
		// is listed only once.
		if (fromCell == -1 && toCell == -1)
			return new int[0];
		else
			if (fromCell == -1)
				return new int[] { toCell };
			else
				if (toCell == -1 || fromCell == toCell)
					return new int[] { fromCell };
				else
					return new int[] { fromCell, toCell };
	}

	@Override
	public boolean isKeyCell(Domain resolver, int testCell) {
		for (int keyCell : keyCells(resolver))
			if (keyCell == testCell)
				return true;
		return false;
	}

	@Override
	public boolean isKeyCode(Domain resolver, int code) { return false; }
	@Override
	public long relativeHash(Domain resolver) { return -1L; }
	@Override
	public ActionDisplayStyle displayStyle() { return ActionDisplayStyle.DEFAULT; }

}
