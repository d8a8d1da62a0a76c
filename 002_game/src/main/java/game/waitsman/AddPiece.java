/*
 * Represents placing one of the mover's off-board pieces of a given shape onto a board cell. Its
 * source is the off-board slot that Proteus reserves for that shape, and its notation puts the
 * shape name before the base notation.
 */
package game.waitsman;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddPiece extends Add {

	final int shape;

	/**
	 * Proteus.applyAction switches on this value to tell piece placement apart from other actions.
	 */
	public final static int IDX = 101;

	public AddPiece( final int cell, final int shape ) {
		super( cell );
		this.shape = shape;
	}

	/*
	 * (non-Javadoc)
	 * @see aiai.core.action.hashless.Add#notation(aiai.core.domain.Domain)
	 */
	@Override
	public String notation( final Domain dom ) {
		return Proteus.pieceDescription( shape ) + " " + super.notation( dom );
	}

	/*
	 * (non-Javadoc)
	 * @see aiai.core.action.hashless.Add#fromCell(aiai.core.domain.Domain)
	 */
	@Override
	public int fromCell( final Domain dom ) {
		// The cast requires a Proteus domain; on a 9-cell board, shape 2 gives slot 9 + 2 - 1 =
		// 10.
		return ((Proteus)dom).offPiece( shape );
	}

	/*
	 * (non-Javadoc)
	 * @see aiai.core.action.ActionInstance#idx()
	 */
	@Override
	public int idx() {
		return IDX;
	}

}
