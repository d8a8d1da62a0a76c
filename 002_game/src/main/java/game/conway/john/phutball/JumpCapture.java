/*
 * A jump move for the ball that records the direction index taken and the ray of cells it passes
 * over.
 */
package game.conway.john.phutball;

import aiai.core.action.hashless.Translate;

public class JumpCapture extends Translate 
{
	final int []via;
	final int dirn;
	
	public JumpCapture(int from,final int to,final int dirn,final int [] via)
	{
		super(from,to);
		this.via = via;
		this.dirn = dirn;
	}
}
