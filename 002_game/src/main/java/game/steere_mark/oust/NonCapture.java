/*
 * Places a stone on an empty cell away from the mover's stones; it has no source cell, so fromCell
 * is -1, and its notation names the target cell.
 */
package game.steere_mark.oust;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class NonCapture extends AbstractActionInstance
{
	public NonCapture(int cell) { this.cell = cell; }
	
	@Override public int fromCell(Domain resolver) { return -1; }
	@Override public int toCell(Domain resolver) { return this.cell; }
	
	@Override public String notation(Domain resolver) { return ((Game) resolver).topology().cellToDescription(toCell(resolver)); }
	
	@Override public ActionDisplayType displayType() { return ActionDisplayType.ADD; }
	
	public int cell() { return this.cell; }
	
	final int cell;
	/**
	 * Selects the branch of OustGame.applyAction that places the stone and then passes the turn.
	 */
	public static final int IDX = 0;
	
	@Override public int idx() { return NonCapture.IDX; }
}
