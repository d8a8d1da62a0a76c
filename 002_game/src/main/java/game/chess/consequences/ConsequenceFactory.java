/*
 * Builds a consequence from a JSON-style definition by matching its "consequence" value without
 * regard to case. A missing or unrecognised value yields NoOp rather than an error.
 */
package game.chess.consequences;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

public final class ConsequenceFactory {

	public static final Consequence create(Object definition, final Topology topology) {
		String consequenceType = JSONUtilities.findString(definition, "consequence", "");
		switch (consequenceType.toLowerCase()) {
		case "explodeoncapture":
			return new ExplodeOnCapture();
		case "firedemonpassive":
			return new FireDemonPassive(definition);
		default:
			return new NoOp();
		}
	}

}
