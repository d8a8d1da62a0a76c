/*
 * Maps a definition's "constraint" value, matched without regard to case, to a rule object. Unlike
 * the consequence factory, a missing or unknown value throws UnsupportedOperationException with
 * the definition in the message.
 */
package game.chess.constraint;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

public final class ConstraintFactory {

	public static final Constraint createConstraint(Object definition, final Topology topology) {
		String constraintType = JSONUtilities.findString(definition, "constraint", "");
		switch (constraintType.toLowerCase()) {
		case "nofacingkings":
			return new NoFacingKings();
		case "nofacingkingsandalusia":
			return new NoFacingKingsAndalusia();
		case "nopawndropcheckmate":
			return new NoPawnDropCheckmate();
		case "nopawndroponfirstonlastrank":
			return new NoPawnDropOnFirstOnLastRank();
		case "nopawndropwithfriendlypawnonfile":
			return new NoPawnDropWithFriendlyPawnOnFile();
		case "nodropunlessmoves":
			return new NoDropUnlessMoves();
		case "filterlionexchanges":
			return new FilterLionExchanges();
		case "dropfilecountlimit":
			// This is the only rule that reads further settings, so it alone is handed the
			// definition.
			return new DropFileCountLimit(definition, topology);
		default:
			throw new UnsupportedOperationException("Definition does not contain a valid constraint: " + definition);
		}
	}

}
