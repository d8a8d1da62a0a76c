/*
 * Action that applies the pidx-th legal dice pairing of the current roll in a CantStopGame. Its
 * cells are found by the topology descriptions "perm<n>/k", with n = pidx + 1. Its label comes
 * from the game's legalPermutations list, and the key '1' + pidx selects it.
 */
package game.CantStop;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

public class ApplyRollAction extends AbstractActionInstance {
	/**
	 * Zero-based index into legalPermutations(); the board row and key digit are numbered one
	 * higher.
	 */
	final int pidx;

	public ApplyRollAction(int pidx) {
		this.pidx = pidx;
	}

	public <T extends Domain> int fromCell(T resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return g.topology().descriptionToCell("perm" + (pidx + 1) + "/1").cellId;
	}

	public <T extends Domain> int toCell(T resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return g.topology().descriptionToCell("perm" + (pidx + 1) + "/1").cellId;
	}

	/**
	 * The four cells perm<n>/1 to perm<n>/4 of this option's row; the first is also the from and
	 * to cell.
	 */
	public int[] keyCells(Domain resolver) {
		CantStopGame g = (CantStopGame) resolver;
		return new int[]{g.topology().descriptionToCell("perm" + (pidx + 1) + "/1").cellId,
				g.topology().descriptionToCell("perm" + (pidx + 1) + "/2").cellId,
				g.topology().descriptionToCell("perm" + (pidx + 1) + "/3").cellId,
				g.topology().descriptionToCell("perm" + (pidx + 1) + "/4").cellId,};
	}

	/**
	 * FIRST sums dice 0 and 1, LAST sums dice 2 and 3, and ALL gives both. For example, dice
	 * {1,2,3,6} with ALL give "Climb 3+Climb 9". Any other type gives "??".
	 */
	public <T extends Domain> String notation(T resolver) {
		CantStopGame g = (CantStopGame) resolver;
		int[] roll = g.legalPermutations().get(pidx).dice;
		switch (g.legalPermutations().get(pidx).type) {
		case LegalPermutation.FIRST:
			return "Climb " + (roll[0] + roll[1]);
		case LegalPermutation.LAST:
			return "Climb " + (roll[2] + roll[3]);
		case LegalPermutation.ALL:
			return "Climb " + (roll[0] + roll[1]) + "+Climb " + (roll[2] + roll[3]);
		default:
			return "??";
		}
	}

	@Override
	public boolean isKeyCode(Domain resolver, int code) {
		// pidx 0 matches the character '1', and pidx 2 matches '3'.
		if (code == '1' + pidx) return true;
		return false;
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

}
