/*
 * Represents placing one off-board tile onto a board cell, with the tile packed as colour shifted
 * left by two and shape in the low two bits; Proteus.applyAction recognises it by IDX.
 */
package game.waitsman;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddTile extends Add {

	final int tile; // colour and shape

	public final static int IDX = 100;

	public AddTile( final int cell, final int tile ) {
		super( cell );
		this.tile = tile;
	}

	/*
	 * (non-Javadoc)
	 * @see aiai.core.action.hashless.Add#notation(aiai.core.domain.Domain)
	 */
	@Override
	public String notation( final Domain dom ) {
		return Proteus.tileDescription( tile ) + " " + super.notation( dom );
	}

	/* (non-Javadoc)
	 * @see aiai.core.action.hashless.Add#fromCell(aiai.core.domain.Domain)
	 */
	@Override
	public int fromCell( final Domain dom ) {
		// Unpacks the tile: tile 9 gives shape 9 & 3 = 1 and colour 9 >> 2 = 2, which select that
		// tile's off-board slot.
		final int shape = tile & 3;
		final int colour = tile >> 2;
		return ((Proteus)dom).offTile( colour, shape );
	}

	@Override
	public int idx() {
		return IDX;
	}
}
