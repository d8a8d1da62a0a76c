/*
 * Placement action that adds a piece to one of six board layers and prefixes its notation with
 * that layer's name.
 */
package game.naylor;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddPiece extends Add
{
	final int layer;

	public AddPiece(int layer, int to)
	{
		super(to);
		this.layer = layer;
	}

	@Override
	public String notation(Domain context)
	{
		return Fibonacci.LAYER_NAMES[layer] + " " + super.notation(context);
	}
}
