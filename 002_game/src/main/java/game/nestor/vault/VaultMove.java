/*
 * Carries a from-to move for VaultGame together with the moving piece's index, its destination
 * coordinates and a search priority.
 */
package game.nestor.vault;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

public class VaultMove extends Translate
{
	/**
	 * Index into VaultGame's piece arrays; x and y are written there by applyAction.
	 */
	final int id;
	final int x;
	final int y;
	final int priority;

	public VaultMove(final int priority, final int from, final int to, final int id, final int x, final int y)
	{
		super(from, to);
		this.id = id;
		this.x = x;
		this.y = y;
		this.priority = priority;
	}

	@Override
	public String notation(final Domain resolver)
	{
		final Topology t = ((VaultGame) resolver).topology();
		return t.cellToDescription(getFrom()) + "-" + t.cellToDescription(getTo());
	}

	@Override
	public int priority()
	{
		return priority;
	}
}
