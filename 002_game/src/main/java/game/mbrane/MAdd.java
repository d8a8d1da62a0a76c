/*
 * Places a numbered counter: an Add whose notation is prefixed by the value and whose source cell
 * is the off-board palette slot cellCount + value.
 */
package game.mbrane;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public final class MAdd extends Add {
	final int value;

	public MAdd(int cell, int add) {
		super(cell);
		value = add;
	}

	@Override
	public String notation(Domain resolver) {
		return value + "-" + super.notation(resolver);
	}

	@Override
	public int fromCell(Domain resolver) {
		MBrane game = (MBrane) resolver;
		int base = game.topology().cellCount();
		return base + value;
	}

}
