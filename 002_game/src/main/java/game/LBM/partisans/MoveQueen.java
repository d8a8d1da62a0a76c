/*
 * Queen move between two cells; keeps the queen's slot index apart from the fixed action index 1.
 */
package game.LBM.partisans;

import aiai.core.action.hashless.Translate;

public class MoveQueen extends Translate
{
	final int idx;
	public static final int IDX = 1;
	
	public MoveQueen(final int idx, final int from, final int to)
	{
		super(from, to);
		this.idx = idx;
	}

	@Override
	public int idx()
	{
		return IDX;
	}
}
