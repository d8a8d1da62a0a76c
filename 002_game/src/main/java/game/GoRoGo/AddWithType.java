package game.GoRoGo;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * Specialization of <b>Add</b> that records the type of the new piece.
 * <p>
 * When the piece is a Henge piece, its notation is prefixed with "H".
 */
public class AddWithType extends Add {

	final int type; 
	public AddWithType (int cell, int type) { super(cell); this.type=type; }
	
	@Override
	public String notation(Domain resolver) {
		// Henge placements get an "H" prefix so they read differently from an own-piece placement
		// on the same cell.
		return (type==GoRoGo.T_NEUTRAL) ? ("H"+super.notation(resolver)) : super.notation(resolver);
		}

	}
