/*
 * Action announcing a bust, shown on the board cells stop/1 to stop/5 and selected with B or
 * space. It holds no fields, so every instance behaves the same.
 */
package game.CantStop;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

import java.awt.event.KeyEvent;

public class Bust extends AbstractActionInstance {
	public Bust() {
	}

	public <T extends Domain> int fromCell(T resolver) {
		return ((CantStopGame) resolver).topology().descriptionToCell("stop/1").cellId;
	}

	public <T extends Domain> int toCell(T resolver) {
		return ((CantStopGame) resolver).topology().descriptionToCell("stop/1").cellId;
	}

	/**
	 * The same five stop cells that Stop uses, so both actions point at one panel.
	 */
	public int[] keyCells(Domain resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return new int[]{
				g.topology().descriptionToCell("stop/1").cellId,
				g.topology().descriptionToCell("stop/2").cellId,
				g.topology().descriptionToCell("stop/3").cellId,
				g.topology().descriptionToCell("stop/4").cellId,
				g.topology().descriptionToCell("stop/5").cellId,
		};
	}

	@Override
	public boolean isKeyCode(Domain resolver, int code) {
		// VK_SPACE is matched by Stop as well.
		if (code == KeyEvent.VK_B || code == KeyEvent.VK_SPACE) return true;
		return false;
	}

	public <T extends Domain> String notation(T resolver) {
		return "Bust!";
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

}
