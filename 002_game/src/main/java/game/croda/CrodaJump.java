/*
 * Describes a capture sequence: the start cell, the cell of each piece taken in order, and the
 * cell landed on after each take, so the two arrays have the same length. The game builds these in
 * addLongestOnly and applies them in applyAction by matching IDX.
 */
package game.croda;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;

public final class CrodaJump implements ActionInstance {
	final int from;
	final int[] captures;
	final int[] landings;
	/**
	 * Tells jumps apart from steps in the switch statements of the game and the drawer.
	 */
	public static final int IDX = 1002;

	public CrodaJump(int from, int[] captures, int[] landings) {
		// Keeps the arrays as passed; addLongestOnly passes fresh copies, so later reuse of the
		// scratch arrays cannot change them.
		this.from = from;
		this.captures = captures;
		this.landings = landings;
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
		// Only the start and the final landing are key cells, not intermediate landings or
		// captured cells.
		return (cell == from || cell == this.toCell(resolver));
	}

	@Override
	public <T extends Domain> boolean isKeyCode(T resolver, int code) {
		return false;
	}

	@Override
	public <T extends Domain> int fromCell(T resolver) {
		return from;
	}

	@Override
	public <T extends Domain> int toCell(T resolver) {
		// The game only creates jumps with at least one capture, so landings is not empty here.
		return landings[landings.length-1];
	}

	@Override
	public <T extends Domain> int[] keyCells(T resolver) {
		return new int[] { fromCell(resolver), toCell(resolver) };
	}

	@Override
	public <T extends Domain> long relativeHash(T resolver) {
		return -1L;
	}

	@Override
	public <T extends Domain> String notation(T resolver) {
		CrodaGame game = (CrodaGame) resolver;
		StringBuilder sb = new StringBuilder();
		// Writes the start cell, then 'x' and each landing, so a double capture gives three cell
		// names joined by 'x'.
		sb.append(game.cellName(from));
		for (int cell : landings) {
			sb.append('x').append(game.cellName(cell));
		}
		return sb.toString();
	}

	@Override
	public ActionDisplayStyle displayStyle() {
		return ActionDisplayStyle.DEFAULT;
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.TRANSLATE;
	}

	@Override
	public int idx() {
		return IDX;
	}

}
