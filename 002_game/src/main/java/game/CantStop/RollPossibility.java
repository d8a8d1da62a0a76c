/*
 * Action standing for one entry of the game's roll table, labelled with the rolled dice.
 */
package game.CantStop;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

import java.util.Arrays;

public class RollPossibility extends AbstractActionInstance {
	/**
	 * Index into the game's rollTable.rolls, which RollTable sorts by descending frequency.
	 */
	final int roll;

	public RollPossibility(int roll) {
		this.roll = roll;
	}

	public <T extends Domain> int fromCell(T resolver) {
		// -1 for both from and to: this action has no board cell.
		return -1;
	}

	public <T extends Domain> int toCell(T resolver) {
		return -1;
	}

	public <T extends Domain> String notation(T resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return "Rolled " + Arrays.toString(g.rollTable.rolls[roll].dice);
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

}
