/*
 * Translate action that records a further cell, pushDest, and the successor state, alongside the
 * usual from and to cells.
 */
package game.Santorini.actions;

import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

import game.Santorini.state.SantoriniState;

public class SisyphusPush extends Translate {
	public static final int IDX = 1014;
	
	public final SantoriniState nextState;
	public final int pushDest;

	public SisyphusPush(long relhash, int from, int to, int pushDest, SantoriniState nextState) {
		super(relhash, from, to);
		this.nextState = nextState;
		this.pushDest = pushDest;
	}

	@Override public String notation(Domain resolver) {
		Topology t = ((Game)resolver).topology();
		// For cells a, b and c this reads "a->b=>c", without the "&" repeat of the destination
		// that Push adds.
		return t.cellToDescription(fromCell(resolver)) +
				"->" + t.cellToDescription(toCell(resolver)) + "=>" + t.cellToDescription(pushDest);
	}

	@Override public int idx() { return IDX; }
}
