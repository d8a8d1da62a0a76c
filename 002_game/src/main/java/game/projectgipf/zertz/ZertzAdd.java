/*
 * Places a coloured ball on a cell, reporting as its source a pseudo-cell past the end of the
 * board that is chosen by colour.
 */
package game.projectgipf.zertz;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class ZertzAdd extends Add {

	private static final String[] COLOURS = {"", "W", "G", "B", "X"};

	final int colour;

	public ZertzAdd(int cell, int colour) {
		super(cell);
		this.colour = colour;
	}

	@Override
	public int fromCell(Domain resolver) {
		ZertzGame game = (ZertzGame) resolver;
		// For example, a board length of 37 and colour 2 give 37 + 6 + 1 = 44.
		return game.board.length + 3*colour + 1;
	}

	@Override
	public String notation(Domain resolver) {
		return COLOURS[colour] + ((Game)resolver).topology().cellToDescription(toCell(resolver));
	}
}
