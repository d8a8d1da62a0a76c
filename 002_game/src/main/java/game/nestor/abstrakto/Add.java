/*
 * Represents one placement action, identified by its anchor cell. For display, the move starts
 * from the owner's supply slot for the tile kind at that cell. Its notation is the topology's text
 * for the cell.
 */
package game.nestor.abstrakto;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Add extends AbstractActionInstance {

	final int cell;

	public static final int IDX = 0;
	
	public Add(int cell) {
		this.cell = cell;
	}
	
	@Override
	public int fromCell(final Domain resolver) {
		AbstraktoGame game = (AbstraktoGame) resolver;
		// The tile kind comes from the target cell's parity, so the source always matches the
		// supply that doAdd decrements.
		return game.offset(game.getOwner(), game.classify(this.cell));
	}

	@Override
	public int toCell(final Domain resolver) {
		return this.cell;
	}
	
	@Override
	public String notation(Domain resolver) {
		return ((Game) resolver).topology().cellToDescription(toCell(resolver));
	}
	
	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.ADD;
	}
	
	@Override
	public int idx() {
		return IDX;
	}
}
