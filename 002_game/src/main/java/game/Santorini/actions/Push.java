/*
 * Translate action that also records pushDest, a further cell tied to the move's destination, and
 * carries the successor state.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.state.SantoriniState;

public class Push extends Translate {
	public static final int IDX = 1013;
	
	public final SantoriniState nextState;
	public final int pushDest;

	public Push(long relhash, int from, int to, int pushDest, SantoriniState nextState) {
		super(relhash, from, to);
		this.nextState = nextState;
		this.pushDest = pushDest;
	}

	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		String dest = t.cellToDescription(toCell(resolver));
		// For cells a, b and c this reads "a->b&b=>c": the destination is repeated so that the
		// second arrow starts from it.
		return t.cellToDescription(fromCell(resolver)) +
				"->" + dest + "&" + dest + "=>" + t.cellToDescription(pushDest);
	}

	@Override public int idx() { return IDX; }
}
