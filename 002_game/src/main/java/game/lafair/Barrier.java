/*
 * An action that places a barrier on the edge between two cells. fromCell and toCell report the
 * cell pair, and keyCells returns both cells. notation renders the pair as two topology
 * descriptions joined by a slash, so the domain it receives must be a Mapmaker.
 */
package game.lafair;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class Barrier extends AbstractActionInstance {
	final int cell,neighbour,eidx;
	public static final int IDX=0;
	public Barrier(final int cell, final int neighbour,final int eidx) {
		this.cell=cell;
		this.neighbour=neighbour;
		this.eidx=eidx;
	}
	@Override public int fromCell(Domain resolver) { return cell; }
	@Override public int toCell(Domain resolver) { return neighbour; }

	@Override
	public String notation(Domain resolver) {
		final Mapmaker game = (Mapmaker)resolver;
		final Topology t = game.topology();
		return ""+t.cellToDescription(cell)+'/'+t.cellToDescription(neighbour);
	}
	@Override public int[] keyCells(Domain resolver) { return new int[] {cell,neighbour}; }

	@Override public ActionDisplayType displayType() { return ActionDisplayType.ADD; }
	public int cell() { return cell; }
	/**
	 * Every Barrier reports the same index, IDX, which is zero.
	 */
	@Override public int idx() { return IDX; }
}
