/*
 * A move that settles a tied district by naming which of the top-scoring players controls it.
 * Mapmaker.generateActions offers one Resolve per tied player, and applyAction recognises it by
 * IDX and then reads gid and owner. Because it points at no board cells, fromCell and toCell
 * return -1 and keyCells returns an empty array.
 */
package game.lafair;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.OptionOptions;
import aiai.core.action.hashless.AbstractActionInstance;
import aiai.core.domain.Domain;

/**
 * Assigns a tied cellgroup to one of the players sharing the highest vote total.
 */
public class Resolve extends AbstractActionInstance implements OptionOptions {

	final int gid;

	final int owner;

	public static final int IDX = 14;

	public Resolve(final int gid, final int owner) {
		this.gid = gid;
		this.owner = owner;
	}

	@Override
	public int fromCell(final Domain resolver) {
		return -1;
	}

	@Override
	public int toCell(final Domain resolver) {
		return -1;
	}

	@Override
	public String notation(final Domain resolver) {
		final Mapmaker game = (Mapmaker) resolver;
		game.topology();
		return "Resolve ->" + game.getPlayerName(this.owner);
	}

	@Override
	public int[] keyCells(final Domain resolver) {
		return new int[0];
	}

	@Override
	public ActionDisplayType displayType() {
		return ActionDisplayType.MODIFY;
	}

	@Override
	public int idx() {
		return IDX;
	}

	@Override
	public int choice() {
		return this.owner;
	}

}
