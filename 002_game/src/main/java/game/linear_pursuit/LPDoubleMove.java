/*
 * Represents a move along a path of cells, from the moving piece's start through any intermediate
 * cells to its destination. LPGame.applyAction uses only the first and last cells, while
 * LPGameDrawer traces the whole path.
 */
package game.linear_pursuit;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class LPDoubleMove implements ActionInstance {

	/**
	 * The path in visiting order; LPGame builds it with either 2 or 3 cells.
	 */
	final int[] cells;
	
	
	public final static int IDX = 1001;
	
	public LPDoubleMove(int... positions) {
		this.cells = positions;
	}

	@Override
	public int fromCell(Domain resolver) {
		return cells[0];
	}

	@Override
	public int toCell(Domain resolver) {
		return cells[cells.length-1];
	}

	@Override
	public String notation(Domain resolver) {
		LPGame game = (LPGame)resolver;
		Topology t = game.topology();
		int fromCell = fromCell(resolver);
		int toCell = toCell(resolver);
		// Only the endpoints appear in the notation, so intermediate cells are not visible in it.
		return t.cellToDescription(fromCell)+"-"+t.cellToDescription(toCell);
	}

	@Override
	public ActionDisplayType displayType() {		
		return ActionDisplayType.COMPOSITE;
	}

	@Override
	public int idx() {
		return IDX;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public boolean isPass() {
		return false;
	}

	@Override
	public boolean isSwapSides() {
		return false;
	}

	@Override
	public <T extends Domain> boolean isKeyCell(T resolver, int cell) {
		// Any cell on the path counts as a key cell; negative entries never match.
		for (int c :keyCells(resolver)) {
			if (c >= 0 && c == cell) {
				return true;
			}
		}
		return false;
	}

	@Override
	public <T extends Domain> int[] keyCells(T resolver) {
		// A copy is returned so callers cannot change the move's path.
		return cells.clone();
	}

	@Override
	public <T extends Domain> boolean isKeyCode(T resolver, int code) {
		return false;
	}

	@Override
	public <T extends Domain> long relativeHash(T resolver) {
		return -1;
	}

	@Override
	public ActionDisplayStyle displayStyle() {
		return ActionDisplayStyle.DEFAULT;
	}
}
