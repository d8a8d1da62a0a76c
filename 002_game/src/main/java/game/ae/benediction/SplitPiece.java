/*
 * A Translate move that carries count pieces from the given piece's cell to another cell and
 * records the blessed and enemy flags for notation.
 */
package game.ae.benediction;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class SplitPiece extends Translate
{
	final Piece piece;
	final int count;
	final boolean blessed;
	final boolean enemy;

	public SplitPiece(Piece piece, int to, int count, boolean blessed, boolean enemy)
	{
		super(piece.cell, to);
		this.piece = piece;
		this.count = count;
		this.blessed = blessed;
		this.enemy = enemy;
	}
	
	@Override
	public String notation(Domain resolver)
	{
		Topology topology = ((Game)resolver).topology();
		// Renders from-count-to, then X if enemy and ! if blessed, so count 2 with both flags
		// reads from-2-toX!.
		return topology.cellToDescription(fromCell(resolver)) + "-" + count + "-" + topology.cellToDescription(toCell(resolver)) + (enemy ? "X" : "") + (blessed ? "!" : "");
	}
}
