/*
 * A ball move that also records the throwing piece's cell, which KfGame.applyAction removes; IDX
 * 102 identifies it.
 */
package game.st.frogball;

import aiai.core.action.standard.Translate;

public class Throw extends Translate {
	final int frogCell;
	public final static int IDX = 102;

	public Throw(final long relhash, final int from, final int to, final int frogCell) {
		super(relhash, from, to);
		this.frogCell = frogCell;
	}
	
	@Override
	public int idx() {
		return IDX;
	}
}
