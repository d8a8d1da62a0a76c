/*
 * An Add action for a cell that differs only by appending "+Leg" to its notation and by reporting
 * index 8002.
 */
package game.nestor.adaptoid;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddLeg extends Add {
	public static final int IDX = 8002;

	public AddLeg(int cell) {
		super(cell);
	}
	
	@Override
	public String notation(Domain resolver) {
		return super.notation(resolver) + "+Leg";
	}

	@Override
	public int idx() {
		return IDX;
	}
}
