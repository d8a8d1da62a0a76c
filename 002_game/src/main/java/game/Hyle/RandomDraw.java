/*
 * Defines the chance action that draws one colour from the bag. colour is 1-based as in
 * HyleColours, and the target is the hold slot just past the board cells, so the resolver must be
 * a HyleGame.
 */
package game.Hyle;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.standard.AbstractActionInstance;
import aiai.core.domain.Domain;

public class RandomDraw extends AbstractActionInstance {
	final int colour;

	public RandomDraw(long relhash, int colour) {
		super(relhash);
		this.colour = colour;
	}

	@Override
	public <T extends Domain> int fromCell(T resolver) {
		return -1;
	}

	@Override
	public <T extends Domain> int toCell(T resolver) {
		return ((HyleGame) resolver).topology().cellCount();
	}

	@Override
	public <T extends Domain> String notation(T resolver) {
		return "Draw " + HyleColours.nameFromIndex(colour);
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.ADD;
	}
}
