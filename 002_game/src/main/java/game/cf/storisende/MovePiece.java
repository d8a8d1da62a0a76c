/*
 * A Translate from one position to another that also carries a piece index and a distance.
 */
package game.cf.storisende;

import aiai.core.action.hashless.Translate;

public class MovePiece extends Translate
{
	final int pidx;
	final int distance;

	public MovePiece(int from, int to, int pidx, int distance)
	{
		super(from, to);
		this.pidx = pidx;
		this.distance = distance;
	}
}
