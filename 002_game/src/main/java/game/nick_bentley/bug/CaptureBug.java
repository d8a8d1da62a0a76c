/*
 * An action naming which of the mover's bugs eats when several could. It carries only the bug
 * index and reads the bug's cells from either BugGame (int masks) or BugGameXL (long masks). Its
 * IDX is how BugGameXL.applyAction recognises it.
 */
package game.nick_bentley.bug;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

import java.util.Arrays;

public class CaptureBug extends AbstractActionInstance {

	final int bugId;

	public CaptureBug(int bugId) {
		this.bugId = bugId;
	}

	@Override
	public int fromCell(Domain resolver) {
		// Reports the bug's first cell as its origin, and toCell returns -1 because the action has
		// no destination.
		return keyCells(resolver)[0];
	}

	@Override
	public int toCell(Domain resolver) {
		return -1;
	}

	@Override
	public int[] keyCells(Domain resolver) {
		// 64 slots cover every bit of a long mask, and the array is trimmed to the real count on
		// return.
		int[] cells = new int[64];
		int count = 0;

		if (resolver instanceof BugGame) {
			BugGame game = (BugGame) resolver;
			int bug = game.bugs[bugId];
			for (int cell : BugGame.LIVE_CELLS) {
				if (BugGame.isSet(bug, cell)) {
					cells[count++] = cell;
				}
			}
		} else {
			BugGameXL game = (BugGameXL) resolver;
			long bug = game.bugs[bugId];
			for (int cell : game.liveCells) {
				if (BugGameXL.isSet(bug, cell)) {
					cells[count++] = cell;
				}
			}
		}
		return Arrays.copyOf(cells, count);
	}

	@Override
	public String notation(Domain resolver) {
		return "Bug #" + bugId + " eats";
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.REMOVE;
	}

	public static final int IDX = 110;

	@Override
	public int idx() {
		return IDX;
	}

}
