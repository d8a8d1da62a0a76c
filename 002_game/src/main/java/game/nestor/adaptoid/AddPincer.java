/*
 * An Add action for a cell that differs only by appending "+Pincer" to its notation and by
 * reporting index 8001.
 */
package game.nestor.adaptoid;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddPincer extends Add {
	public static final int IDX = 8001;

	public AddPincer(int cell) {
		super(cell);
	}
	
	@Override
	public String notation(Domain resolver) {
		return super.notation(resolver) + "+Pincer";
	}
	
	@Override
	public int idx() {
		return IDX;
	}
}
