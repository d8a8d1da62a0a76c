/*
 * Action for choosing to roll again, linked to the board cells roll/1 to roll/5 and to the R key.
 * It holds no fields.
 */
package game.CantStop;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

import java.awt.event.KeyEvent;

public class RollAgain extends AbstractActionInstance {
	public RollAgain() {
	}

	public <T extends Domain> int fromCell(T resolver) {
		return ((CantStopGame) resolver).topology().descriptionToCell("roll/1").cellId;
	}

	public <T extends Domain> int toCell(T resolver) {
		return ((CantStopGame) resolver).topology().descriptionToCell("roll/1").cellId;
	}

	/**
	 * The five cells of the roll panel; roll/1 is also the from and to cell.
	 */
	public int[] keyCells(Domain resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return new int[]{
				g.topology().descriptionToCell("roll/1").cellId,
				g.topology().descriptionToCell("roll/2").cellId,
				g.topology().descriptionToCell("roll/3").cellId,
				g.topology().descriptionToCell("roll/4").cellId,
				g.topology().descriptionToCell("roll/5").cellId,
		};
	}

	@Override
	public boolean isKeyCode(Domain resolver, int code) {
		// Only R selects it, whereas Stop and Bust also accept space.
		if (code == KeyEvent.VK_R) return true;
		return false;
	}

	public <T extends Domain> String notation(T resolver) {
		return "Roll Again";
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

}
