/*
 * A move that places a Polyomino with its origin at a cell, under an orientation array that maps
 * each path direction index to a topology direction. Its off-board source cell comes from the
 * game's offCell, and its notation adds one bracketed list of direction names per path.
 */
package game.nestor.common;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class AddShape extends Add {
	
	final Polyomino shape;
	final int[] operation;

	public AddShape(Polyomino shape,int cell,int[] operation)
	{
		super(cell);
		this.shape = shape;
		this.operation = operation;
	}
	
	@Override
	public int fromCell(Domain resolver) {
		// The cast means this action only works with a PolyStackingGame, which maps the shape and
		// orientation pair to its off-board tile.
		return ((PolyStackingGame)resolver).offCell(shape, operation);
	}
	
	@Override
	public String notation(Domain resolver)
	{
		Topology topology = ((Game)resolver).topology();
		StringBuilder sb = new StringBuilder();
		sb.append(shape);
		sb.append("@");
		sb.append(super.notation(resolver));
		for(int[]path : shape.getPaths())
		{
			sb.append("[");
			for(int dir : path)
			{
				sb.append(topology.directionName(operation[dir]));
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
		}
		return sb.toString();
	}


}
