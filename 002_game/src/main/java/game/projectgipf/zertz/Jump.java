/*
 * A Zertz capture move that records three cells: the start, the captured cell and the destination.
 * Its notation is the from and to cells joined by "-", followed by "x" and the captured cell, each
 * written as the game topology describes it. The move is displayed as a translation.
 */
package game.projectgipf.zertz;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

/**
 * Jumping in Zertz is capturing.
 */
public class Jump extends AbstractActionInstance {

	final int from;
	/**
	 * notation passes this value to cellToDescription, so it holds a cell index rather than a
	 * count.
	 */
	final int captures;
	final int to;

	public Jump(int from, int captures, int to) {
		this.from = from;
		this.captures = captures;
		this.to = to;
	}

	@Override
	public <T extends Domain> int fromCell(T resolver) {
		return from;
	}

	@Override
	public <T extends Domain> int toCell(T resolver) {
		return to;
	}

	@Override
	public <T extends Domain> String notation(T resolver) {
		final ZertzGame game = (ZertzGame) resolver;
		return new StringBuilder()
			.append(game.topology().cellToDescription(from))
			.append("-")
			.append(game.topology().cellToDescription(to))
			.append("x")
			.append(game.topology().cellToDescription(captures))
			.toString();
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.TRANSLATE;
	}

}
